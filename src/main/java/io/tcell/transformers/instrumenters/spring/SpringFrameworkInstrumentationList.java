/*
 * Registers Spring MVC instrumentations that record per-request session and route data and report
 * application routes as handlers are registered. Each addInstrumentation call pairs a target class
 * and method with a CodeInjection. The payload is Java source assembled from strings, where $1, $2
 * and $3 are the target method's arguments and $e is the caught exception. The DispatcherServlet
 * hooks store the session ID and matched route for each request. The three handler-mapping hooks
 * store the matched route for a request or pass route metadata to the AppRoutes hook. The cookie
 * lookup snippet is spliced into the dispatch hook here and into the Spring Security login hooks.
 */
package io.tcell.transformers.instrumenters.spring;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

/**
 * Every instrumentation is added in the constructor, so an instance holds its full list once
 * built; the class declares nothing but the shared snippet and that constructor.
 */
public class SpringFrameworkInstrumentationList extends InstrumentationList {

    // Injected source that reads the session ID from the first configured session cookie found on $1
    public static final String doConfiguredSessionIdLookup =
            "String[][] sessionIdentifiers = (String[][]) Class.forName(\"io.tcell.TCellAgentRepository\", true, ClassLoader.getSystemClassLoader()).getMethod(\"getSessionIdentifiers\", new Class[0]).invoke(null, new Object[0]);" +
            "javax.servlet.http.Cookie[] cookies = $1.getCookies();" +
            "String sessionIdValue = null;" +
            "if (cookies != null) {" +
            "for (int sessionIdIdx = 0; sessionIdIdx < sessionIdentifiers.length; sessionIdIdx++) {" +
            "if (sessionIdValue != null) { break; }" +
            "String sessionIdType = sessionIdentifiers[sessionIdIdx][0];String sessionIdName = sessionIdentifiers[sessionIdIdx][1];" +
            "for (int cookieIdx = 0; cookieIdx < cookies.length; cookieIdx++) {if (sessionIdName.equals(cookies[cookieIdx].getName())) {sessionIdValue = cookies[cookieIdx].getValue();break;}}" +
            "}}";

    /**
     * Registers five instrumentations: two on DispatcherServlet (doService and doDispatch) and
     * three on handler-mapping registration and lookup methods.
     */
    public SpringFrameworkInstrumentationList() {
        // Before doService runs, the payload logs the parameter map and, only when no session ID
        // is stored for the request yet, copies the ID of an existing HttpSession.
        // getSession(false) keeps the hook from creating a session, and the null check means an ID
        // recorded earlier is never overwritten. The catch injection turns a
        // NestedServletException whose message contains "Blocked by TCell" into a 403 sent on $2
        // and returns normally. Every other exception, including one of that type without the
        // message, is rethrown unchanged.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/web/servlet/DispatcherServlet")
                .setTargetMethod("doService")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(CommonFunctions.debugTitle("Spring Session Instrumentation Start")
                                + CommonFunctions.debugCode("Spring Parameter Map", "request.getParameterMap()")
                                + "if (" + Hook.RequestStateRepo.invokeNoSemicolon("getRequestSessionId") + " == null) {"
                                + "javax.servlet.http.HttpSession session = request.getSession(false);"
                                + "if (session != null) { "
                                + "String sessionId = session.getId();"
                                + Hook.RequestStateRepo.invoke("setRequestSessionId","sessionId")
                                + "}"
                                + "}"
                        )
                        .setErrorLabel("Spring Session Start")
                        .wrapInExceptionHandler()
                        .build())
                .injectCatchException("java.lang.Exception", CodeInjection.Builder
                        .withPayload("if (org.springframework.web.util.NestedServletException.class.isAssignableFrom($e.getClass()) && $e.getMessage() != null && $e.getMessage().contains(\"Blocked by TCell\")) { $2.sendError(403); return; }" +
                                "throw $e;"
                        )
                        .build())
                .build());


        // After lookupHandlerMethod returns, the request attributes Spring sets for the matched
        // handler can be read. The payload stores the best matching pattern as the route URL and
        // the URI template variables map in request state. For a mapping "/users/{id}" hit by
        // "/users/7", routeUrl becomes "/users/{id}" and the map holds id=7. The UrlPathHelper
        // values go only to debug output, and a missing attribute is stored as null.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/web/servlet/handler/AbstractHandlerMethodMapping")
                .setTargetMethod("lookupHandlerMethod")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload("org.springframework.web.util.UrlPathHelper pathhelper = new org.springframework.web.util.UrlPathHelper();"
                                + CommonFunctions.debugCode("getLookupPathForRequest", "(String) request.getAttribute(org.springframework.web.servlet.HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE)")
                                + CommonFunctions.debugCode("--", "pathhelper.getLookupPathForRequest(request)")
                                + CommonFunctions.debugCode("getServletPath", "pathhelper.getServletPath(request)")
                                + "String routeUrl = (String) request.getAttribute(org.springframework.web.servlet.HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);"
                                + Hook.RequestStateRepo.invoke("setRequestRouteUrl", "routeUrl")
                                + Hook.RequestStateRepo.invoke("setRequestUriVariables", "request.getAttribute(org.springframework.web.servlet.HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE)")
                        )
                        .setErrorLabel("Spring Session End")
                        .wrapInExceptionHandler()
                        .build())
                .build());
        // Before registerHandlerMethod runs (handler $1, method $2, mapping $3), the payload
        // reports a route only when $3 is a RequestMappingInfo and $2 a java.lang.reflect.Method.
        // Pattern segments of the form {name} longer than two characters give path-parameter
        // names, so "/users/{id}" gives id and "{}" is skipped. Each @RequestParam or
        // @PathVariable argument maps to its type under the annotation value, or under the
        // discovered parameter name when that value is empty. A Map-typed @RequestParam only sets
        // request_params_is_map, and a Map-typed @PathVariable maps every pattern name to String.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/web/servlet/handler/AbstractHandlerMethodMapping")

                .addFixedDependency("org.springframework.web.bind.annotation.RequestMapping")
                .addFixedDependency("org.springframework.web.servlet.mvc.condition.RequestCondition")
                .addFixedDependency("org.springframework.web.bind.annotation.RequestParam")
                .addFixedDependency("org.springframework.web.bind.annotation.PathVariable")
                .addFixedDependency("org.springframework.core.LocalVariableTableParameterNameDiscoverer")
                .addFixedDependency("org.springframework.util.StringUtils")
                .setTargetMethod("registerHandlerMethod")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload("if ($3 instanceof org.springframework.web.servlet.mvc.method.RequestMappingInfo) {" +
                                "java.lang.String destination = $1.toString();" +
                                "org.springframework.web.servlet.mvc.method.RequestMappingInfo tSpringMapping = (org.springframework.web.servlet.mvc.method.RequestMappingInfo) $3;" +
                                "org.springframework.core.LocalVariableTableParameterNameDiscoverer nameDiscoverer = new org.springframework.core.LocalVariableTableParameterNameDiscoverer();" +
                                "java.util.Set requestMethods = tSpringMapping.getMethodsCondition().getMethods();" +
                                "" +
                                "java.util.Set requestMethodStrs = new java.util.HashSet();" +
                                "java.util.Iterator methodIt = requestMethods.iterator();" +
                                "while (methodIt.hasNext()) {" +
                                    "requestMethodStrs.add(methodIt.next().toString());" +
                                "}" +
                                "" +
                                "java.util.Set uris = new java.util.HashSet();" +
                                "java.util.Set pathParamsFromPattern = new java.util.HashSet();" +
                                "java.util.Iterator urlPatternIt = tSpringMapping.getPatternsCondition().getPatterns().iterator();" +
                                "while (urlPatternIt.hasNext()) {" +
                                    "java.lang.String urlPattern = (java.lang.String) urlPatternIt.next();" +
                                    "java.lang.String[] tokens = org.springframework.util.StringUtils.tokenizeToStringArray(urlPattern, \"/\", true, true);" +

                                    "for (int i = 0; i < tokens.length; i++) {" +
                                        "if (tokens[i].length() > 2 && tokens[i].startsWith(\"{\") && tokens[i].endsWith(\"}\")) {" +
                                            "pathParamsFromPattern.add(tokens[i].substring(1, tokens[i].length() - 1));" +
                                        "}" +
                                    "}" +

                                    "uris.add(urlPattern);" +
                                "}" +
                                "" +
                                "if ($2 instanceof java.lang.reflect.Method) {" +
                                    "java.lang.reflect.Method method = (java.lang.reflect.Method) $2;" +
                                    "java.lang.Class[] types = method.getParameterTypes();" +
                                    "java.lang.annotation.Annotation[][] paramAnns = method.getParameterAnnotations();" +
                                    "java.lang.String[] methodParamNames = nameDiscoverer.getParameterNames(method);" +
                                    "" +
                                    "java.util.Map pathVariableTypes = new java.util.HashMap();" +
                                    "java.util.Map requestParameterTypes = new java.util.HashMap();" +
                                    "java.util.Map requestParamRequireds = new java.util.HashMap();" +
                                    "java.util.Map metadata = new java.util.HashMap();" +
                                    "boolean pathVarsAreInsideAMap = false;" +
                                    "for (int i = 0; i < paramAnns.length; i++) { " +
                                        " java.lang.annotation.Annotation[] anns = paramAnns[i];" +
                                        "for (int j = 0; j < anns.length; j++) {" +
                                            "java.lang.annotation.Annotation ann = anns[j];" +
                                            "if (ann.annotationType().getName().equals(\"org.springframework.web.bind.annotation.RequestParam\")) {" +
                                                 "org.springframework.web.bind.annotation.RequestParam rp = (org.springframework.web.bind.annotation.RequestParam) ann;" +
                                                 "if (java.util.Map.class.isAssignableFrom(types[i])) {" +
                                                        "metadata.put(\"request_params_is_map\", Boolean.TRUE);" +
                                                 "} else {" +
                                                        "java.lang.String paramName;" +
                                                        "if (rp.value() == null || rp.value().equals(\"\")) { paramName = methodParamNames[i]; } else { paramName = rp.value(); }" +
                                                        "requestParameterTypes.put(paramName, types[i]);" +
                                                        "requestParamRequireds.put(paramName, Boolean.valueOf(rp.required()));" +
                                                 "}" +
                                            "} else if (ann.annotationType().getName().equals(\"org.springframework.web.bind.annotation.PathVariable\")) {" +
                                                "org.springframework.web.bind.annotation.PathVariable pv = (org.springframework.web.bind.annotation.PathVariable) ann;" +
                                                "if (java.util.Map.class.isAssignableFrom(types[i])) {" +
                                                    "pathVarsAreInsideAMap = true;" +
                                                    "} else {" +
                                                    "java.lang.String paramName;" +
                                                    "if (pv.value() == null || pv.value().equals(\"\")) { paramName = methodParamNames[i]; } else { paramName = pv.value(); }" +
                                                     "pathVariableTypes.put(paramName, types[i]);" +
                                                "}" +
                                            "}" +
                                        "}" +
                                    "}" +
                                    "if (pathVarsAreInsideAMap) {" +
                                        "for (java.util.Iterator iterator = pathParamsFromPattern.iterator(); iterator.hasNext(); )" +
                                        "{" +
                                            "Object next = iterator.next();" +
                                            "pathVariableTypes.put(next, java.lang.String.class);" +
                                        "}" +
                                    "}" +
                                    "java.lang.String methodName = method.getName();" +
                                    Hook.AppRoutes.invoke("routeDetected", "destination", "methodName", "requestMethodStrs", "uris", "pathVariableTypes", "requestParameterTypes", "requestParamRequireds", "java.util.Collections.emptySet()", "metadata") +
                                "}" +
                            "}"
                        )
                        .setErrorLabel("Spring Route")
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // After registerHandler(String, Object) records a URL handler, the payload reports the
        // single path urlPath. The HTTP methods are the handler's supported methods when it is a
        // WebContentGenerator returning a non-null array; otherwise methods stays null and is
        // passed as null. The handler is named by $2 itself when it is a bean-name String, else by
        // its class name, so registering "/home" with a controller instance reports that
        // controller's class name.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/web/servlet/handler/AbstractUrlHandlerMapping")
                .addFixedDependency("org.springframework.web.servlet.support.WebContentGenerator")
                .addFixedDependency("javax.servlet.http.HttpServletRequest")
                .addFixedDependency("javax.servlet.http.HttpServletResponse")
                .setTargetMethod("org.springframework.web.servlet.handler.AbstractUrlHandlerMapping.registerHandler(java.lang.String,java.lang.Object)")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(
                                "java.util.HashSet methods = null;" +
                                "java.util.HashSet uris = new java.util.HashSet(java.util.Arrays.asList(new String[] { urlPath }));" +
                                "if(handler instanceof org.springframework.web.servlet.support.WebContentGenerator) {" +
                                    "   String[] supportedMethods = ((org.springframework.web.servlet.support.WebContentGenerator)handler).getSupportedMethods();" +
                                    "   if (supportedMethods != null) methods = new java.util.HashSet(java.util.Arrays.asList(supportedMethods));" +
                                " }" +
                                Hook.AppRoutes.invoke("appRoutesSensorEventLegacyMulti", "methods", "uris", "$2 instanceof String ? (String) $2 : $2.getClass().getName()") +
                                ""
                        )
                        .setErrorLabel("Spring Route(2)")
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // Before doDispatch, the payload reads the best matching pattern attribute from the first
        // argument and stores it as the route URL; restOfTheUrl feeds only debug output. After
        // doDispatch, if no session ID is stored yet, the configured cookie lookup runs first, and
        // the ID of an existing HttpSession is the fallback, again without creating a session. The
        // result is stored even when null, so a request with neither cookie nor session records
        // null.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/web/servlet/DispatcherServlet")
                .addFixedDependency("org.springframework.web.servlet.HandlerMapping")
                .setTargetMethod("doDispatch")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                "String restOfTheUrl = (String) request.getAttribute(org.springframework.web.servlet.HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);" +
                                "String routeUrl = (String) $1.getAttribute(org.springframework.web.servlet.HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);" +
                                Hook.RequestStateRepo.invoke("setRequestRouteUrl", "routeUrl") +
                                CommonFunctions.debugCode("  bestmatch(1)", "restOfTheUrl")
                        )
                        .wrapInExceptionHandler()
                        .build())
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(
                                "String restOfTheUrl = (String) request.getAttribute(org.springframework.web.servlet.HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);" +
                                        CommonFunctions.debugCode("  bestmatch(2)", "restOfTheUrl") +
                                        "if (" + Hook.RequestStateRepo.invokeNoSemicolon("getRequestSessionId") + " == null) { " +
                                            doConfiguredSessionIdLookup +
                                            "if (sessionIdValue == null) {" +
                                            "javax.servlet.http.HttpSession session = request.getSession(false); " +
                                            "if (session != null) { sessionIdValue = session.getId(); }" +
                                            "}" +
                                        Hook.RequestStateRepo.invoke("setRequestSessionId", "sessionIdValue") +
                                        "}"
                        )
                        .wrapInExceptionHandler()
                        .build())
                .build());
    }


}
