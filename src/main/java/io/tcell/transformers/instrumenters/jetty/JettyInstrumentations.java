/*
 * Registers code that runs after every constructor of classes matched by the Jetty Handler
 * interface name. The code reports one route event per HTTP verb through the AppRoutes hook,
 * naming the concrete handler class.
 */
package io.tcell.transformers.instrumenters.jetty;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JettyInstrumentations extends InstrumentationList {
    public JettyInstrumentations() {
        // getClass() is evaluated inside the new instance, so both class-name arguments give the
        // runtime class rather than Handler. The loop sends four events, one each for get, post,
        // put and delete.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.eclipse.jetty.server.Handler")
                .setAfterAllConstructorsInjection(
                        CodeInjection.Builder.withPayload(
                                "String[] methods = new String[] {\"get\", \"post\", \"put\", \"delete\"};" +
                                        "for (int i = 0; i < methods.length; i++) {" +
                                        Hook.AppRoutes.invoke("appRoutesSensorEventLegacy", "methods[i]",
                                                "getClass().getName()", "getClass().getName()") +
                                        "}")
                                .wrapInExceptionHandler()
                                .build()
                ).build());
    }
}
