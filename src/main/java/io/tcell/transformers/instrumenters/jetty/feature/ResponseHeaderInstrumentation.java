/*
 * Applies the shared response-header check just before Jetty writes a response. The first entry
 * targets sendResponse on HttpChannel or AbstractHttpConnection, and the second targets send on
 * HttpConnection. Both trace the call and then pass request and response expressions, evaluated
 * inside the instrumented object, to the common header helper.
 */
package io.tcell.transformers.instrumenters.jetty.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class ResponseHeaderInstrumentation extends InstrumentationList {

    public ResponseHeaderInstrumentation() {
        // Both class names go into one instrumentation, and the payload reaches the request and
        // response through getRequest() and getResponse() on the instrumented object. Jetty's
        // Response and HttpHeader are declared as fixed dependencies for the injected code, and
        // any exception it throws is caught by the wrapper.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class).addTargetClassName("org/eclipse/jetty/server/HttpChannel")
                .addTargetClassName("org/eclipse/jetty/server/AbstractHttpConnection")
                .addFixedDependency("org.eclipse.jetty.server.Response")
                .addFixedDependency("org.eclipse.jetty.http.HttpHeader")
                .addTargetMethod("sendResponse")
                .injectBeforeMethod(CodeInjection.Builder.withPayload(
                        LogSourceGen.trace("Header Instrumentation - Jetty HttpChannel/AbstractHttpConnection sendResponse - before")
                            + io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.checkHeadersForRequest("getRequest()", "getResponse()")
                ).wrapInExceptionHandler().build()).build());

        /* HttpConnection reaches the request and response through its _channel field; its send
           methods write the response, and the headers are applied once per request */
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class).addTargetClassName("org/eclipse/jetty/server/HttpConnection")
                .addFixedDependency("org.eclipse.jetty.server.Response")
                .addFixedDependency("org.eclipse.jetty.http.HttpHeader")
                .addTargetMethod("send")
                .injectBeforeMethod(CodeInjection.Builder.withPayload(
                        LogSourceGen.trace("Header Instrumentation - Jetty HttpConnection sendResponse - before")
                            + io.tcell.transformers.instrumenters.common
                            .ResponseHeaderInstrumentation.checkHeadersForRequest("_channel.getRequest()", "_channel.getResponse()")
                ).wrapInExceptionHandler().build()).build());
    }

}
