/*
 * Checks that a wrapper around a response whose output stream is refused can flush its internals
 * without error when nothing was written through it.
 */
package io.tcell.webapp;

import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class AddJsAgentScriptServletResponseWrapperTest {
    @Test
    public void nothingIsWrittenAfterSendErrorWhenNothingIsHeldBack() throws Exception {
        // A container response after sendError, as on Jetty and Undertow: any write is refused.
        HttpServletResponse closed = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getOutputStream")) {
                        throw new IllegalStateException("Closed");
                    }
                    // Every other call on the proxied response answers null.
                    return null;
                });
        AddJsAgentScriptServletResponseWrapper wrapper = new AddJsAgentScriptServletResponseWrapper(closed, "<script></script>", null, "/nope");
        // The test passes only if this returns without throwing, since nothing is asserted
        // afterwards.
        wrapper.ensureInternalsFlushed();
    }
}
