package io.tcell.transformers.instrumenters.stripes;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Reports Stripes URL bindings as routes when they are registered, and records the matched binding
 * path on each request.
 */
public class StripesRouteInstrumentations extends InstrumentationList {
  public StripesRouteInstrumentations() {
    // After addBinding, the binding path ($2) is reported as a one-element route set, tagged with
    // the name from $1.getName().
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("net/sourceforge/stripes/controller/UrlBindingFactory")
            .setTargetMethod("addBinding")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "java.util.Set url = java.util.Collections.singleton($2.getPath());%s",
                            Hook.AppRoutes.invoke(
                                "appRoutesSensorEventLegacyMulti", "null", "url", "$1.getName()")))
                    .wrapInExceptionHandler()
                    .build())
            .build());

    // After getBindingPrototype returns, the matched binding's path ($_) becomes the request
    // route. A null result means no binding matched, so nothing is recorded. Stripes looks up
    // bindings again for the URLs it builds (redirects, forwards, links), so only the first binding
    // of a request is recorded, while the request has no route yet.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("net/sourceforge/stripes/controller/UrlBindingFactory")
            .setTargetMethod("getBindingPrototype")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "if ($_ != null && %s == null) {%s}",
                            Hook.RequestStateRepo.invokeNoSemicolon("getRequestRouteUrl"),
                            Hook.RequestStateRepo.invoke("setRequestRouteUrl", "$_.getPath()")))
                    .wrapInExceptionHandler()
                    .build())
            .build());
  }
}
