/*
 * Gives each of the six logging methods of Tomcat's JULI DirectJDKLog its own injected prologue,
 * which can rewrite the call's arguments before anything is logged. Each prologue first asks the
 * logger whether that level is enabled, then checks the DataExposure enablement hint. Only when
 * both hold does it replace $args with the array returned by inspectLogParameters. The six
 * registrations differ only in the target method name and the matching isXxxEnabled check.
 */
package io.tcell.transformers.instrumenters.loggers;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

// Inspects the arguments of each logging method of Tomcat's DirectJDKLog
public class TomcatDirectJdkLog extends InstrumentationList {
    /**
     * Every hook call here passes positions 0 and 1, where the message and the optional throwable
     * sit in these methods' parameters.
     */
    public TomcatDirectJdkLog() {

        // isDebugEnabled() is called unqualified, so it runs on the logger instance being entered.
        // The && stops evaluation when debug is off, which leaves the arguments untouched and the
        // hint never queried.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("debug")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isDebugEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // Trace has the same shape: the level check runs before the hint, so disabled trace calls
        // pay only for isTraceEnabled().
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("trace")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isTraceEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());


        // Info calls go through the hook only while isInfoEnabled() is true; otherwise $args keeps
        // its original values.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("info")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isInfoEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());


        // Warn mirrors the others. The (Object[]) cast is needed because the hook's result is
        // assigned straight back to the argument array.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("warn")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isWarnEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // Error calls reach the hook only when isErrorEnabled() holds and the hint is true.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("error")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isErrorEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // Fatal is the last of the six and is gated by isFatalEnabled() in the same way.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/juli/logging/DirectJDKLog")
                .addTargetMethod("fatal")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if (isFatalEnabled() && " + Hook.DataExposure.invokeEnablementHint() + ") {" +
                                "$args = (Object[]) " + Hook.DataExposure.invoke("inspectLogParameters",
                                "$args", "Integer.valueOf(0)", "Integer.valueOf(1)") + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());
    }
}
