package io.tcell.transformers.instrumenters.tomcat;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class Tomcat7ServletRouteInstrumentations extends InstrumentationList {
  public Tomcat7ServletRouteInstrumentations() {
    // `Wrapper`s represent actual servlets. This is where we see the servlets being added to the mapper.
    // Joins the base context path and the mapped path to give the absolute path of the route.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("addWrapper(org.apache.tomcat.util.http.mapper.Mapper$ContextVersion,java.lang.String,java.lang.Object,boolean,boolean)")
            .injectAfterMethod(
                    CodeInjection.Builder.withPayload(
                            "if ($3 instanceof org.apache.catalina.core.StandardWrapper && ($2.endsWith(\"/*\") || !$2.contains(\"*\")) && !\"/\".equals($2)) {" +
                                    "org.apache.catalina.core.StandardWrapper w = (org.apache.catalina.core.StandardWrapper) $3;" +
                                    "String p = $2.isEmpty() ? \"/\" : $2;" +
                                    "if (w.getServletContext() != null) {" +
                                    Hook.AppRoutes.invoke("appRoutesSensorEvent",null,"java.util.Collections.singleton(w.getServletContext().getContextPath() + p)",null,"w.getServletClass()") +
                                    "}" +
                                    "}"
                    )
                            .wrapInExceptionHandler()
                            .build()
            ).build()
    );

     // Stores null before mapping starts, so a path stays recorded only if one of the matcher
     // hooks below sets it during this mapping.
     addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
             .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
             .isPrivateMethod()
             .setTargetMethod("internalMapWrapper")
             .injectBeforeMethod(
                     CodeInjection.Builder.withPayload("" + Hook.RequestStateRepo.invoke("setServletPath","null"))
                             .wrapInExceptionHandler()
                             .build()
             ).build()
     );

    // $3 holds the mapping result, and both wrapper and wrapperPath are non-null only on a match.
    // Context "/shop" with wrapperPath "/login" records "/shop/login"; an empty wrapperPath
    // records "/shop/".
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("internalMapExactWrapper")
            .injectAfterMethod(
                    CodeInjection.Builder.withPayload("if ($3.wrapper != null && $3.wrapperPath != null) {" +
                    	"String p = \"\".equals($3.wrapperPath.toString()) ? \"/\" : $3.wrapperPath.toString();" +
                            Hook.RequestStateRepo.invoke("setServletPath","$3.contextPath + p")+
                            "}")
                            .wrapInExceptionHandler()
                            .build()
            ).build()
    );

    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/tomcat/util/http/mapper/Mapper")
            .isPrivateMethod()
            .setTargetMethod("internalMapWildcardWrapper")
            .injectAfterMethod(
                    CodeInjection.Builder.withPayload("if ($4.wrapper != null && $4.wrapperPath != null) {" +
                        Hook.RequestStateRepo.invoke("setServletPath","$4.contextPath + $4.wrapperPath.toString() + \"/*\"") +
                        "}")
                            .wrapInExceptionHandler()
                            .build()
            ).build()
    );
      
  }
}
