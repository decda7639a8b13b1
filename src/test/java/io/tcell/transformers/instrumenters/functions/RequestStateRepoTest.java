/*
 * Sets a URI path variable map and an auth principal in RequestStateRepo, clears the request info,
 * then checks that both getters return null, so neither value survives clearing.
 */
package io.tcell.transformers.instrumenters.functions;

import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

public class RequestStateRepoTest {
    @Test
    public void pathVariablesAndPrincipalDoNotOutliveTheirRequest() {
        RequestStateRepo.setRequestUriVariables(Collections.singletonMap("id", "<script>"));
        RequestStateRepo.setAuthPrincipal("alice");
        RequestStateRepo.clearRequestInfo();
        assertNull(RequestStateRepo.getRequestUriVariables());
        assertNull(RequestStateRepo.getAuthPrincipal());
    }
}
