package io.tcell.transformers.instrumenters.tomcat.feature;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class RouteInstrumentation extends InstrumentationList {
  public RouteInstrumentation() {
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod(
                "addWrapper(org.apache.tomcat.util.http.mapper.Mapper$ContextVersion,java.lang.String,java.lang.Object,boolean,boolean)")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        "if ($3 instanceof org.apache.catalina.core.StandardWrapper && ($2.endsWith(\"/*\") || !$2.contains(\"*\")) && !\"/\".equals($2)) {"
                            + "org.apache.catalina.core.StandardWrapper w = (org.apache.catalina.core.StandardWrapper) $3;"
                            + "String p = $2.isEmpty() ? \"/\" : $2;"
                            + "if (w.getServletContext() != null) {"
                            + Hook.AppRoutes.invoke(
                                "appRoutesSensorEventLegacyMulti",
                                null,
                                "java.util.Collections.singleton(w.getServletContext().getContextPath() + p)",
                                "w.getServletClass()")
                            + "}"
                            + "}")
                    .wrapInExceptionHandler()
                    .build())
            .build());

    // Clearing the servlet path before mapping leaves it null unless one of the two matchers below
    // records a path for this request.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("internalMapWrapper")
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(
                        Hook.RequestStateRepo.invoke("setServletPath", "null"))
                    .wrapInExceptionHandler()
                    .build())
            .build());

    // $3 is the mapping data filled in by the exact match. An empty wrapper path becomes "/".
    // Context path "/app" with wrapper path "/login" gives "/app/login". Nothing is set when the
    // match left no wrapper or no wrapper path.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("internalMapExactWrapper")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "if ($3.wrapper != null && $3.wrapperPath != null) {"
                                + "String p = \"\".equals($3.wrapperPath.toString()) ? \"/\" : $3.wrapperPath.toString();"
                                + "%s"
                                + "}",
                            Hook.RequestStateRepo.invoke("setServletPath", "$3.contextPath + p")))
                    .wrapInExceptionHandler()
                    .build())
            .build());

    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("internalMapWildcardWrapper")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        String.format(
                            "if ($4.wrapper != null && $4.wrapperPath != null) {"
                                + "%s"
                                + "}",
                            Hook.RequestStateRepo.invoke(
                                "setServletPath",
                                "$4.contextPath + $4.wrapperPath.toString() + \"/*\"")))
                    .wrapInExceptionHandler()
                    .build())
            .build());
  }
}
