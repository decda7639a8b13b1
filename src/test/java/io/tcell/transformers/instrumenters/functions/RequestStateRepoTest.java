package io.tcell.transformers.instrumenters.functions;

import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

public class RequestStateRepoTest {
    @Test
    public void pathVariablesDoNotOutliveTheirRequest() {
        RequestStateRepo.setRequestUriVariables(Collections.singletonMap("id", "<script>"));
        RequestStateRepo.clearRequestInfo();
        assertNull(RequestStateRepo.getRequestUriVariables());
    }
}
