/*
 * Injects code before Undertow's start method that logs a trace line and passes "Undertow" and
 * Version.getVersionString() to the server agent's applicationFrameworkInfo hook.
 */
package io.tcell.transformers.instrumenters.undertow.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instrumentation which will be used for getting the details of Undertow instance
 */
public class AgentDetailsInstrumentation extends InstrumentationList {
  public AgentDetailsInstrumentation() {
    // Version is a fixed dependency because the injected source names it. The version string is
    // read when start runs, not when this rule is built.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("io/undertow/Undertow")
      .addFixedDependency("io.undertow.Version")
      .addTargetMethod("start")
      .injectBeforeMethod(CodeInjection.Builder
        .withPayload(
          LogSourceGen.trace("Agent Details Instrumentation - io/undertow/Undertow start - before")
          + Hook.ServerAgent.invoke("applicationFrameworkInfo", "\"Undertow\"", "io.undertow.Version.getVersionString()"))
        .wrapInExceptionHandler()
        .build()
      ).build()
    );
  }
}
