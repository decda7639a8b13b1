/*
 * Before log4j's Category.forcedLog runs, this hands its argument array to the DataExposure
 * inspectLogParameters hook and replaces the arguments with what the hook returns. It does so only
 * when the hook's enablement hint is true.
 */
package io.tcell.transformers.instrumenters.loggers;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class Log4jInstrumentations extends InstrumentationList {
    public Log4jInstrumentations() {
        // Positions 2 and 3 are where the message and the throwable sit among forcedLog's four
        // parameters, which is why they differ from the Tomcat logger's 0 and 1.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/log4j/Category")
                .addTargetMethod("forcedLog")
                .injectBeforeMethod(CodeInjection.Builder.
                        withPayload("if (" + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(2)", "Integer.valueOf(3)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());
    }
}
