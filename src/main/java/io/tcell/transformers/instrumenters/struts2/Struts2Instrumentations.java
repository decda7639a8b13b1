/*
 * Reports Struts 2 action routes in two places: whenever an ActionConfig is constructed and
 * whenever PackageConfig.addActionConfig runs. Each report is a one-element route set paired with
 * the action's class name. A third injection, on ActionProxyFactory.createActionProxy, records the
 * request route.
 */
package io.tcell.transformers.instrumenters.struts2;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class Struts2Instrumentations extends InstrumentationList {
  public Struts2Instrumentations() {
    // After any ActionConfig constructor, the payload scans the public methods of the new object
    // for a getName with no parameters. It invokes the first match reflectively, reports the
    // result with $0.getClassName() as the handler, then breaks out of the loop. If no such method
    // exists, nothing is reported.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName(
                "com/opensymphony/xwork2/config/entities/ActionConfig")
            .setAfterAllConstructorsInjection(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "java.lang.reflect.Method[] methods = $0.getClass().getMethods();"
                                + "for (int i = 0; i < methods.length; i++) {"
                                + "if (\"getName\".equals(methods[i].getName())"
                                + " && (methods[i].getParameterTypes().length == 0)) {"
                                + "%s"
                                + "break;"
                                + "}"
                                + "}",
                            Hook.AppRoutes.invoke(
                                    "appRoutesSensorEventLegacyMulti",
                                    null,
                                    "java.util.Collections.singleton(methods[i].invoke($0, new Object[0]))",
                                    "$0.getClassName()")))
                    .wrapInExceptionHandler()
                    .build())
            .isPrivateMethod()
            .build());

    // $1 is the action name, which becomes the route, and $2 is the added config, which supplies
    // the class name.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("com/opensymphony/xwork2/config/entities/PackageConfig")
            .setTargetMethod("addActionConfig")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        Hook.AppRoutes.invoke(
                                "appRoutesSensorEventLegacyMulti",
                                null,
                                "java.util.Collections.singleton($1)",
                                "$2.getClassName()"))
                    .wrapInExceptionHandler()
                    .build())
            .ignoreInTest()
            .build());


    // The second argument of createActionProxy becomes the request route after each call.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("com.opensymphony.xwork2.ActionProxyFactory")
            .addTargetMethod("createActionProxy")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        Hook.RequestStateRepo.invoke("setRequestRouteUrl", "$2"))
                    .wrapInExceptionHandler()
                    .build())
            .setTestClass("com.opensymphony.xwork2.DefaultActionProxyFactory")
            .build());
  }
}
