/*
 * Gathers request and response details after server error handling in Tomcat, Undertow and Jetty
 * and passes them to the AppSensor hook's processHttpRequestResponse. The payloads are Java source
 * text assembled from shared fragments and hook invocation strings. For Tomcat's
 * ErrorReportValve.invoke, a thread-local marker field tracks which instance is first on the
 * current thread. The before step claims the marker and zeroes the database row count, the after
 * step inspects the request only when it still holds the marker, and the finally step clears it.
 * Undertow and Jetty get only an after step, limited to an internal server error status, that
 * reads their own request objects.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Only the Tomcat entry uses the marker. constantInjection adds a ThreadLocal field fetched from
 * the request state repo's getFirstInstrumenterRef. beforeInjection moves it from null to this,
 * but only for servlet requests while AppSensor is enabled. afterInjection and finallyInjection
 * both move it from this back to null. When the after step has already cleared it, the finally
 * compare finds null and changes nothing.
 */
public class AppSensorInstrumentations extends InstrumentationList 
{
    /**
     * Names the field injected into the target class, and the next constant quotes it to serve as
     * the key for getFirstInstrumenterRef.
     */
    private static final String FIRST_APPSENSOR_INSTRUMENTER_FIELD = "TCELL_FIRST_APPSENSOR_INSTRUMENTER";
    /**
     * Wrapped in double quotes so it can be pasted into generated source as a string literal. The
     * Java value therefore includes the quote characters around
     * TCELL_FIRST_APPSENSOR_INSTRUMENTER.
     */
    private static final String FIRST_APPSENSOR_INSTRUMENTER_KEY = "\"" + FIRST_APPSENSOR_INSTRUMENTER_FIELD + "\"";

    //Common code shared between tomcat and jetty environments
    public static final String extractRequestParametersForAppSensorCode =
      "String remoteAddr = tcell_req.getRemoteAddr();"
    + "String queryString = tcell_req.getQueryString();"
    + "String uri = tcell_req.getRequestURL().toString();"
    + "if (queryString != null && queryString.equals(\"\") == false) { uri = uri + \"?\" + queryString; }"
    + "String encoding = tcell_req.getCharacterEncoding();"
    + "if (encoding == null) {"
    + "  encoding = \"UTF-8\";"
    + "  try {"
    + "    tcell_req.setCharacterEncoding(encoding);"
    + "  } catch (Exception e) {}"
    + "}"
    + "java.util.Map parameterMap = tcell_req.getParameterMap();"
    + "java.util.Map urivars = (java.util.Map) " + Hook.RequestStateRepo.invoke("getRequestUriVariables") + ";";

    //Reads the cached request stream into postBody; shared by tomcat, jetty and undertow
    public static final String collectPostBody =
    "  StringBuilder buf = new StringBuilder();"
    + "  java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, encoding));"
    + "  String line = null;"
    + "  while ((line = r.readLine()) != null) {"
    + "    buf.append(line);"
    + "  }"
    + "  postBody = buf.toString();";

    /**
     * Expects $1 to be the servlet request and $2 the response, and splices fragments in the order
     * they depend on. The parameter fragment declares remoteAddr, uri, encoding, parameterMap and
     * urivars, setting UTF-8 on a request with no encoding before parameters are read. inputStream
     * is declared before collectPostBody reads it. The body is read only for POST, PATCH or PUT
     * requests whose content type the hook accepts and whose stream is cached. Cookies go into a
     * name-to-list map, so cookies a=1 and a=2 become a mapped to [1, 2]; with no cookies the map
     * stays null.
     */
    private static final String requestInspectionPayload = new StringBuilder()
           .append("javax.servlet.http.HttpServletRequest tcell_req = (javax.servlet.http.HttpServletRequest) $1;")
           .append("String method = tcell_req.getMethod();")
           .append(extractRequestParametersForAppSensorCode)
           .append("java.util.HashMap headerMap = new java.util.HashMap();")
           .append("java.util.Enumeration headerEnum = tcell_req.getHeaderNames();")
           .append("while (headerEnum.hasMoreElements()) {")
           .append("  String h = (String) headerEnum.nextElement();")
           .append("  if (!\"cookie\".equalsIgnoreCase(h)) {")
           .append("   java.util.Enumeration headerValues = tcell_req.getHeaders(h);")
           .append("   if (headerValues != null) {")
           .append("     headerMap.put(h, java.util.Collections.list(headerValues));")
           .append("   }")
           .append(" }")
           .append("}")
           .append("String routeUrl = (String) ").append(Hook.RequestStateRepo.invoke("getRequestRouteUrl"))
           .append("String routeId = (String) ").append(Hook.RequestStateRepo.invoke("buildRouteId", "method", "routeUrl"))
           .append("String reverseProxyHeader = (String) ").append(Hook.ServerAgent.invoke("getReverseProxyHeaderName"))
           .append("String reverseProxyHeaderValue = tcell_req.getHeader(reverseProxyHeader);")
           .append("int statusCode = ((javax.servlet.http.HttpServletResponse) $2).getStatus();")
           .append("String contentLengthResponseHeaderValue = ((javax.servlet.http.HttpServletResponse) $2).getHeader(\"Content-Length\");")
           .append("String postBody = null;")
           .append("if (")
           .append("(\"post\".equalsIgnoreCase(method) || \"patch\".equalsIgnoreCase(method) || \"put\".equalsIgnoreCase(method)) &&")
           .append(Hook.AppSensor.invokeReturnBoolean("inspectPostBody", "tcell_req.getContentType()"))
           .append(" && " + Hook.RequestStateRepo.invokeReturnBoolean("isRequestCached") + ")")
           .append(" {")
           .append("java.io.InputStream inputStream = (java.io.InputStream) ").append(Hook.RequestStateRepo.invoke("getRequestCachedStream"))
           .append(collectPostBody)
           .append("}")
           .append("javax.servlet.http.Cookie[] cookies = tcell_req.getCookies();")
           .append("java.util.HashMap cookieMap = null;")
           .append("if (cookies != null) {")
           .append("   cookieMap = new java.util.HashMap();")
           .append("   for (int i = 0; i < cookies.length; i++) {")
           .append("     java.util.List cookieList = (java.util.List) cookieMap.get(cookies[i].getName());")
           .append("     if (cookieList == null) {")
           .append("       cookieList = new java.util.ArrayList();")
           .append("       cookieMap.put(cookies[i].getName(), cookieList);")
           .append("     }")
           .append("     cookieList.add(cookies[i].getValue());")
           .append("   }")
           .append("}")
           .append(Hook.AppSensor.invoke("processHttpRequestResponse", "reverseProxyHeaderValue", "remoteAddr", "method", "uri", "routeId", "queryString",
                                "tcell_req.getHeader(\"User-Agent\")", "parameterMap", "headerMap", "cookieMap", "postBody", "urivars",
                                "java.lang.Integer.valueOf(statusCode)",
                                "java.lang.Integer.valueOf(tcell_req.getContentLength())", "contentLengthResponseHeaderValue"))
           .append(Hook.AppSensor.invoke("checkDatabaseRowsAccessed"))
           .toString();

    /**
     * Runs after doErrorDispatch and returns at once unless the first argument is
     * INTERNAL_SERVER_ERROR. It differs from the servlet payload in several ways. routeId is built
     * from the full request URL, and cookies map each name to one String rather than a list. The
     * query is appended whenever it is non-null, so an empty query leaves uri ending in ?. The
     * response length is passed as text, and checkDatabaseRowsAccessed is not called. encoding
     * comes from getRequestCharset and is declared just before collectPostBody reads it.
     */
    private static final String undertowErrorHandler =
      new StringBuilder()
           .append("if ($1 != io.undertow.util.StatusCodes.INTERNAL_SERVER_ERROR){")
           .append("   return;")
           .append("}")
           .append("io.undertow.server.HttpServerExchange exchange = exchange;")
           .append("String xForwardedFor = null;")
           .append("String remoteAddr = exchange.getSourceAddress().getAddress().toString().replace(\"/\", \"\");")
           .append("String method = exchange.getRequestMethod().toString();")
           .append("String uri = (String) exchange.getRequestURL();")
           .append("String routeId = (String) ").append(Hook.RequestStateRepo.invoke("buildRouteId", "method", "uri"))
           .append("String queryString = exchange.getQueryString();")
           .append("String userAgentHeader = exchange.getRequestHeaders().getFirst(\"User-Agent\");")
           .append("java.util.Map/*<String,String[]>*/ parameterMap = exchange.getQueryParameters();")
           .append("java.util.Map/*<String,List<String>>*/ headers = new java.util.HashMap();")
           .append("java.util.Map/*<String,List<String>>*/ cookies = new java.util.HashMap();")
           .append("String postBody = null;")
           .append("if (")
           .append("(\"post\".equalsIgnoreCase(method) || \"patch\".equalsIgnoreCase(method) || \"put\".equalsIgnoreCase(method)) &&")
           .append(Hook.AppSensor.invokeReturnBoolean("inspectPostBody", "exchange.getRequestHeaders().getFirst(\"Content-Type\")"))
           .append(" && " + Hook.RequestStateRepo.invokeReturnBoolean("isRequestCached") + ")")
           .append(" {")
           .append("java.io.InputStream inputStream = (java.io.InputStream) ").append(Hook.RequestStateRepo.invoke("getRequestCachedStream"))
           .append("String encoding = exchange.getRequestCharset();")
           .append(collectPostBody)
           .append("}")
           .append("java.util.Map uriMap = (java.util.Map) ").append(Hook.RequestStateRepo.invoke("getRequestUriVariables"))
           .append(";int statusCode = exchange.getStatusCode();")
           .append("int requestContentLength = (int) exchange.getRequestContentLength();")
           .append("String responseHeaderValueContentLength = java.lang.String.valueOf(exchange.getResponseContentLength());")
           .append("io.undertow.util.HeaderMap headerMap = exchange.getRequestHeaders();")
           .append("java.util.Iterator headerNamesIt = headerMap.getHeaderNames().iterator();")
           .append("java.util.Iterator headerValuesIt = headerMap.iterator();")
           .append("while (headerNamesIt.hasNext())")
           .append("{")
           .append("  String headerName = headerNamesIt.next().toString();")
           .append("  if (!\"cookie\".equalsIgnoreCase(headerName)) {")
           .append("    java.util.List headerValue = headerMap.get(headerName);")
           .append("    headers.put(headerName, headerValue);")
           .append("  }")
           .append("}")
           .append("java.util.Map cookieMap = exchange.getRequestCookies();")
           .append("java.util.Iterator cookieIt = cookieMap.entrySet().iterator();")
           .append("while (cookieIt.hasNext())")
           .append(" {")
           .append("  java.util.Map.Entry e = cookieIt.next();")
           .append("  io.undertow.server.handlers.Cookie cookie = e.getValue();")
           .append("  cookies.put(e.getKey(), (String) cookie.getValue());")
           .append("}")
           .append("String reverseProxyHeader = (String) ")
           .append(Hook.ServerAgent.invoke("getReverseProxyHeaderName"))
           .append("xForwardedFor = headerMap.getFirst(reverseProxyHeader);")
           .append("uri = (queryString == null) ? uri : uri + \"?\" +  queryString;")
           .append(Hook.AppSensor.invoke("processHttpRequestResponse", "xForwardedFor", "remoteAddr", "method", "uri", "routeId", "queryString",
                                "userAgentHeader", "parameterMap", "headers", "cookies", "postBody", "uriMap",
                                "java.lang.Integer.valueOf(statusCode)", 
                                "java.lang.Integer.valueOf(requestContentLength)", "responseHeaderValueContentLength"))
           .toString();

    //Inject a constant that will allow us to detect the first instrumenter to encounter a request.
    //This is to capture the db load.
    public static final FieldInjection constantInjection = FieldInjection.Builder.create(ThreadLocal.class.getName(),
        FIRST_APPSENSOR_INSTRUMENTER_FIELD,
        String.format("(%s) %s", ThreadLocal.class.getName(), SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef", FIRST_APPSENSOR_INSTRUMENTER_KEY))).build();

    //Logic before the method executes.
    public static final CodeInjection beforeInjection = CodeInjection.Builder.withPayload(
    "if ($1 instanceof javax.servlet.http.HttpServletRequest && " + Hook.AppSensor.invokeEnablementHint() + ")"
    + " {"
    + "if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_APPSENSOR_INSTRUMENTER_FIELD, "null", "$0") + ")"
    + " {"
    + Hook.RequestStateRepo.invoke("zeroDatabaseRowsAccessed")
    + "}"
    + "}").wrapInExceptionHandler().build();

    //Logic after the method executes for tomcat, except for undertow errors.
    //Check if this was the FIRST_APPSENSOR_INSTRUMENTER - if it is, perform processHttpRequestResponse logic.
    public static final CodeInjection afterInjection = CodeInjection.Builder.withPayload(
      "if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_APPSENSOR_INSTRUMENTER_FIELD, "$0", "null") + ") {"
      + requestInspectionPayload
      + "}").wrapInExceptionHandler().build();

    //Logic in the finally block (executes on both success and failure) for tomcat, except for undertow errors.
    // - clear the thread local for FIRST_APPSENSOR_INSTRUMENTER if it is the current instrumenter
    public static final CodeInjection finallyInjection = CodeInjection.Builder.withPayload(
                                "" + SourceGen.compareAndSetFirstInstrumenter(FIRST_APPSENSOR_INSTRUMENTER_FIELD, "$0", "null") + ";"
                                ).wrapInExceptionHandler().build();

    //Instrument undertow's doErrorDispatch() for errors.
    //If internal server error, capture the information.
    //Don't maintain the FIRST_APPSENSOR_INSTRUMENTER here.
    private static final CodeInjection exceptionHandlerUndertow =
      CodeInjection.Builder.withPayload(""
          + undertowErrorHandler
                                ).wrapInExceptionHandler().build();

    //Instrument jetty for errors - inspect the request when the response status is 500.
    private static final CodeInjection exceptionHandlerJetty =
      CodeInjection.Builder.withPayload("if ($3 instanceof javax.servlet.http.HttpServletRequest && $4 instanceof javax.servlet.http.HttpServletResponse) {"
          + "int statusCode = ((javax.servlet.http.HttpServletResponse) $4).getStatus();"
          + "if (statusCode == 500) {"
          + requestInspectionPayload.replace("$1", "$3").replace("$2", "$4")
          + "}"
          + "}"
                                ).wrapInExceptionHandler().build();

    /**
     * Each entry targets one class and method by its slash-separated name. Tomcat's
     * ErrorReportValve.invoke gets the field, before, after and finally steps together, which the
     * marker protocol needs. Undertow's HttpServletResponseImpl.doErrorDispatch and Jetty's
     * ErrorHandler.handle get only after steps and never touch the marker. The Jetty step reuses
     * the servlet payload with every $1 and $2 in its text rewritten to $3 and $4, so any fragment
     * added to that payload is rewritten too.
     */
    public AppSensorInstrumentations()
    {
        //Tomcat
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/catalina/valves/ErrorReportValve")
            .setTargetMethod("invoke")
            .injectConstantField(constantInjection)
            .injectBeforeMethod(beforeInjection)
            .injectAfterMethod(afterInjection)
            .injectFinally(finallyInjection)
            .build());

        //Undertow
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/undertow/servlet/spec/HttpServletResponseImpl")
            .setTargetMethod("doErrorDispatch")
            .injectAfterMethod(exceptionHandlerUndertow)
            .build());

        //Jetty
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/eclipse/jetty/server/handler/ErrorHandler")
            .setTargetMethod("handle")
            .injectAfterMethod(exceptionHandlerJetty)
            .build());
        
    }
}
