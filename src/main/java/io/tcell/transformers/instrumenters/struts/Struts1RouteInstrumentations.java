/*
 * Registers two injections into implementations of the Struts 1 ModuleConfig interface. The first
 * reports each action path as an app route as configs are added. The second records the path of
 * the action config that lookup returns as the current request's route. Both payloads run after
 * the target method and sit inside an exception handler.
 */
package io.tcell.transformers.instrumenters.struts;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class Struts1RouteInstrumentations extends InstrumentationList {
  public Struts1RouteInstrumentations() {
    // Each action config added to a module is reported as a route named by its action path. A null
    // argument is skipped. The trace output is emitted before the null check, so it appears even
    // when nothing is reported.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("org.apache.struts.config.ModuleConfig")
            .addTargetMethod("addActionConfig")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        LogSourceGen.trace(
                                "Route Instrumentation - Struts1 ModuleConfig addActionConfig - after")
                            + String.format(
                                "org.apache.struts.config.ActionConfig config = $1;if (config != null) {%s%s}",
                                LogSourceGen.traceValue("ActionConfig path", "config.getPath()"),
                                Hook.AppRoutes.invoke(
                                    "appRoutesSensorEventLegacyMulti",
                                    null,
                                    "java.util.Collections.singleton(config.getPath())",
                                    null)))
                    .wrapInExceptionHandler()
                    .build())
            .build());


    // After findActionConfig returns, the returned config ($_) supplies the request route from its
    // path, and a null result records nothing. Unlike the add hook, this payload writes no trace
    // output. It sets the route on every non-null lookup, with no check for a route already
    // recorded.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("org.apache.struts.config.ModuleConfig")
            .addTargetMethod("findActionConfig")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "org.apache.struts.config.ActionConfig config = $_;if (config != null) {%s}",
                            Hook.RequestStateRepo.invoke("setRequestRouteUrl", "config.getPath()")))
                    .wrapInExceptionHandler()
                    .build())
            .build());
  }
}
