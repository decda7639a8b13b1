/*
 * Registers injected code for Tomcat's two startup classes, Catalina and Tomcat. Before each
 * class's start method runs, the code logs a trace line and passes "Tomcat" and the ServerInfo
 * server number to the server agent's applicationFrameworkInfo hook. The payload is Java source
 * text built from strings.
 */
package io.tcell.transformers.instrumenters.tomcat.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instrumentation which will be used for getting the details of Tomcat instance
 */
public class AgentDetailsInstrumentation extends InstrumentationList {
    public AgentDetailsInstrumentation() {
        // Because the payload is source text, "\"Tomcat\"" becomes a string literal in the
        // injected code, and getServerNumber() runs only when start executes. ServerInfo is listed
        // as a fixed dependency because that code calls it.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/catalina/startup/Catalina")
                .addFixedDependency("org.apache.catalina.util.ServerInfo")
                .addTargetMethod("start")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                LogSourceGen.trace("Agent Details Instrumentation - org/apache/catalina/startup/Catalina start - before")
                                        + Hook.ServerAgent.invoke("applicationFrameworkInfo", "\"Tomcat\"", "org.apache.catalina.util.ServerInfo.getServerNumber()"))
                        .wrapInExceptionHandler()
                        .build()
                ).build()
        );
        // This is the same payload aimed at the embedded Tomcat class. Only the trace text
        // differs, so logs show which start method fired.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/apache/catalina/startup/Tomcat")
                .addFixedDependency("org.apache.catalina.util.ServerInfo")
                .addTargetMethod("start")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                LogSourceGen.trace("Agent Details Instrumentation - org/apache/catalina/startup/Tomcat start - before")
                                        + Hook.ServerAgent.invoke("applicationFrameworkInfo", "\"Tomcat\"", "org.apache.catalina.util.ServerInfo.getServerNumber()"))
                        .wrapInExceptionHandler()
                        .build()
                ).build());
    }
}
