/*
 * Injects code before the start method of WildFly's Undertow HandlerService. The code logs a trace
 * line and reports "WildFly" to the applicationFrameworkInfo hook. The version is taken from the
 * org.wildfly.extension.undertow package's implementation version rather than from a version
 * class.
 */
package io.tcell.transformers.instrumenters.wildfly.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instrumentation which will be used for getting the details of WildFly instance
 */
public class AgentDetailsInstrumentation extends InstrumentationList {
    public AgentDetailsInstrumentation() {
        // The payload first declares a local Package variable so that the hook argument can refer
        // to it. Package.getPackage returns null for a package unknown to the caller's class
        // loader, and the conditional then reports a null version instead of throwing.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/wildfly/extension/undertow/handlers/HandlerService")
                .addTargetMethod("start")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                LogSourceGen.trace("Agent Details Instrumentation - org/wildfly/extension/undertow/handlers/HandlerService start - before")
                                        + "Package undertowPackage = Package.getPackage(\"org.wildfly.extension.undertow\");"
                                        + Hook.ServerAgent.invoke("applicationFrameworkInfo", "\"WildFly\"", "undertowPackage == null ? null : undertowPackage.getImplementationVersion()"))
                        .wrapInExceptionHandler()
                        .build()
                ).ignoreInTest()
                .build()
        );
    }
}
