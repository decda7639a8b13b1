/*
 * After any constructor of a class instrumented under Jetty's Handler interface target, reports a
 * legacy application route. The route has a null HTTP method, and the handler's runtime class name
 * serves as both its path and its destination. Failures in the hook call are caught by the
 * exception wrapper.
 */
package io.tcell.transformers.instrumenters.jetty.feature;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class RouteInstrumentation extends InstrumentationList {

    public RouteInstrumentation() {
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.eclipse.jetty.server.Handler")
                .setAfterAllConstructorsInjection(CodeInjection.Builder.withPayload(
                        Hook.AppRoutes.invoke("appRoutesSensorEventLegacy",
                                "null",
                                "getClass().getName()",
                                "getClass().getName()"
                        )).wrapInExceptionHandler().build())
                .build());
    }

}
