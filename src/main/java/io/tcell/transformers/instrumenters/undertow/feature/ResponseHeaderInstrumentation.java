/*
 * Adds one instrumentation that runs code before the error method of Undertow's servlet
 * RequestDispatcherImpl. The code it runs joins a trace log line with the shared response header
 * check, which is built against the names request and response.
 */
package io.tcell.transformers.instrumenters.undertow.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instruments undertow's RequestDispatcher
 * On error
 */
public class ResponseHeaderInstrumentation extends InstrumentationList {

  public ResponseHeaderInstrumentation() {
    // The payload strings are joined with + into one block, wrapped by wrapInExceptionHandler.
    addInstrumentation(TCellInstrumentation.Builder
        .withType(TCellInstrumentation.InstrumentationType.Class)
        .addTargetClassName("io/undertow/servlet/spec/RequestDispatcherImpl")
        .addTargetMethod("error")
        .injectBeforeMethod(CodeInjection.Builder
            .withPayload(LogSourceGen.trace("Header Instrumentation - Undertow error - before")
            +
            io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.checkHeadersForRequest("request", "response"))
            .wrapInExceptionHandler()
            .build())
        .build());
  }
}
