/*
 * Adds configured response headers to Netty 4.x HTTP responses by injecting code before
 * HttpObjectEncoder.encode. The generated source comes from the shared
 * ResponseHeaderInstrumentation.applyHeaders helper, bound to Netty's header API.
 */
package io.tcell.transformers.instrumenters.netty.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Apply/create customized response headers on Netty 4.x http responses
 *
 */
public class ResponseHeaderInstrumentation extends InstrumentationList {

  public ResponseHeaderInstrumentation() {
    // The payload first writes trace lines for the headers hint, the class and $2. It changes
    // headers only when the hint is on and $2 is an HttpResponse, so other encoded objects pass
    // through unchanged. applyHeaders receives source text: the headers() expression plus the
    // method names contains, add and getAll, which it uses to check, add and read header values.
    // The four "null" strings are also passed as source text. Errors go to the exception handler.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
        .addTargetClassName("io/netty/handler/codec/http/HttpObjectEncoder")
        .addTargetMethod("encode")
        .injectBeforeMethod(
            CodeInjection.Builder.withPayload(

                LogSourceGen.trace("Header Instrumentation - Netty 4.x encode - before") +
                LogSourceGen.traceValue("Headers enabled?", Hook.Headers.invokeEnablementHint()) +
                LogSourceGen.traceValue("Instrumented class", "getClass().getName()") +
                LogSourceGen.traceValue("Response object", "$2") +

                "if ("+ Hook.Headers.invokeEnablementHint() + " && $2 instanceof io.netty.handler.codec.http.HttpResponse) {" +
                io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.applyHeaders(
                    "((io.netty.handler.codec.http.HttpResponse) $2).headers()",
                    "contains", "add", "getAll",
                    "null", "null", "null", "null") +
                "}"

            )
            .wrapInExceptionHandler()
            .build()
        )
        .ignoreInTest()
        .build()
    );
  }

}
