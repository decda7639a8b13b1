/*
 * Injects hook calls at the end of three methods of the webapp delegate class. Each call is
 * guarded by the DataExposure enablement hint, so the delegate's own result stands when that hint
 * is false. One call replaces the returned protected data, one forwards the method's two arguments
 * for exposure reporting, and one overrides the route's response-body inspection flag. Every
 * payload is wrapped by the builder's exception handler.
 */
package io.tcell.transformers.instrumenters.tcellwebapp;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class TCellWebappDataExposureInstrumentations extends InstrumentationList {
  public TCellWebappDataExposureInstrumentations() {
    // Runs after getProtectedData returns. Here $_ is the return value, so when the hint holds,
    // the hook's result replaces whatever the delegate produced.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/tcell/transformers/instrumenters/functions/WebappClassesInstrumentationDelegate")
            .setTargetMethod("getProtectedData")
            .injectAfterMethod(CodeInjection.Builder.withPayload("if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                    "$_ = " + Hook.DataExposure.invoke("getProtectedData") +
                    "}").wrapInExceptionHandler().build())
            .build());
    // Passes the delegate's first and second arguments ($1, $2) through to the hook and leaves the
    // return value as it is.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/tcell/transformers/instrumenters/functions/WebappClassesInstrumentationDelegate")
            .setTargetMethod("reportDataExposed")
            .injectAfterMethod(CodeInjection.Builder.withPayload("if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                    Hook.DataExposure.invoke("reportDataExposed", "$1", "$2") +
                    "}").wrapInExceptionHandler().build())
            .build());
    // The hook result is cast to Boolean and unboxed into $_, so the hook must return a Boolean
    // for the override to take effect.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/tcell/transformers/instrumenters/functions/WebappClassesInstrumentationDelegate")
            .setTargetMethod("isResponseBodyInspectionEnabledForRoute")
            .injectAfterMethod(CodeInjection.Builder.withPayload("if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                    "Boolean isEnabled = (Boolean) " + Hook.DataExposure.invoke("isResponseBodyInspectionEnabledForRoute") +
                    "$_ = isEnabled.booleanValue();" +
                    "}").wrapInExceptionHandler().build())
            .build());
  }
}
