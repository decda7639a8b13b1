/*
 * Lets a policy stop ProcessBuilder.start through two injections. Before start runs, the injected
 * code loads JDKInstrumentationDelegate through the system class loader and calls its
 * processBuilderStart reflectively, passing the builder itself. The delegate method is given a
 * prefix that asks the command injection hook and returns true when the hook reports a block.
 */
package io.tcell.transformers.instrumenters.javalang;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/*
 * Command injection instrumentation before java.lang.ProcessBuilder.start; a blocked
 * start returns a BlockedProcess instead.
 */
public class ProcessBuilderInstrumentations extends InstrumentationList {

    /**
     * A null or FALSE answer lets start continue. TRUE builds the replacement Process through its
     * public no-argument constructor, which is also looked up reflectively.
     */
    private static final String PAYLOAD_FOR_PROCESSBUILDER = "java.lang.Class clz = Class.forName(\"io.tcell.transformers.instrumenters.functions.JDKInstrumentationDelegate\", true, ClassLoader.getSystemClassLoader());"
    + "java.lang.reflect.Method method = clz.getMethod(\"processBuilderStart\", new Class[]{java.lang.ProcessBuilder.class});"
    + "Boolean blocked = (Boolean) method.invoke(null, new Object[]{$0});"
    + "if (blocked != null &&  Boolean.TRUE.equals(blocked)) {"
    + "    java.lang.Class bpClz = Class.forName(\"io.tcell.transformers.instrumenters.javalang.BlockedProcess\", true, ClassLoader.getSystemClassLoader());"
    + "    java.lang.reflect.Constructor cons = bpClz.getConstructor(new Class[0]);"
    + "    return (Process) cons.newInstance(new Object[0]);"
    + "}";

    /**
     * Relies on the variable blocked, which is declared by the hook call placed before it. When
     * nothing is blocked it falls through to the delegate's own body.
     */
    public static final String PAYLOAD_FOR_DELEGATE = "if (blocked != null && Boolean.TRUE.equals(blocked)) {    return true;}";

    public ProcessBuilderInstrumentations() {
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("java/lang/ProcessBuilder")
            .setTargetMethod("start")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(PAYLOAD_FOR_PROCESSBUILDER).wrapInExceptionHandler().build())
            .build());
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/tcell/transformers/instrumenters/functions/JDKInstrumentationDelegate")
            .setTargetMethod("processBuilderStart")
            .injectBeforeMethod(CodeInjection.Builder.withPayload("Boolean blocked = (Boolean) " + Hook.CommandInjection.invoke("processBuilderStart", "$1") + PAYLOAD_FOR_DELEGATE).wrapInExceptionHandler().build())
            .build());
    }
}
