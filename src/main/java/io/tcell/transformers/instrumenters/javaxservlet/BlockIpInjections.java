/*
 * Generates source that is injected around a servlet-style method whose first two arguments are
 * the request and the response, so that blocked clients get a 403 before the method body runs. A
 * ThreadLocal field, fetched from the request-state class by a quoted name, serves as a guard. The
 * before snippet proceeds only if it can move the guard from null to $0, so only the outermost
 * instrumented call on a thread does the check, and the finally snippet moves it back. A quick
 * verdict on IP and path gates the costlier collection of headers, cookies and body for the full
 * decision.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.SourceGen;

public class BlockIpInjections {

  private static final String FIRST_BLOCKED_IP_INSTRUMENTER_FIELD =
      "TCELL_BLOCKED_IP_INSTRUMENTER";

  /**
   * Wrapped in double quotes so that it reads as a string literal inside the generated source,
   * e.g. TCELL_BLOCKED_IP_INSTRUMENTER becomes "TCELL_BLOCKED_IP_INSTRUMENTER".
   */
  private static final String FIRST_BLOCKED_IP_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_BLOCKED_IP_INSTRUMENTER_FIELD +  '"';

  /**
   * The initializer casts to ThreadLocal whatever getFirstInstrumenterRef returns for the quoted
   * key, so every snippet in this class uses the same guard for this name.
   */
  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_BLOCKED_IP_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_BLOCKED_IP_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * Runs only for HTTP requests, only when the enablement hint holds and only when the guard is
   * taken. Headers and cookies are collected only if getIpPathSuspiciousOrBlocked is true. Each
   * header except cookie maps to a list of its values, and cookies are grouped by name so that
   * duplicate names keep every value. A JSON POST body is read only when inspection is on and the
   * request is cached; its lines are joined without line breaks, and the stream is then reset so
   * the method can read it again. If isRequestBlocked agrees, a 403 is sent, the guard is released
   * and the method returns early.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          "if ($1 instanceof javax.servlet.http.HttpServletRequest && "
          + Hook.Patches.invokeEnablementHint()
          + ") { "
          + " if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_BLOCKED_IP_INSTRUMENTER_FIELD,
              "null", "$0") + ") { "
          + "   String reverseProxyHeader = (String) "  + Hook.ServerAgent.invoke(
              "getReverseProxyHeaderName")
          + "   String reverseProxyHeaderValue = ((javax.servlet.http.HttpServletRequest) $1)"
          +     ".getHeader(reverseProxyHeader); "
          + "   String uriPath = ((javax.servlet.http.HttpServletRequest) $1).getRequestURI(); "
          + "   String uri = ((javax.servlet.http.HttpServletRequest) $1).getRequestURL()"
          +     ".toString(); "
          + "   int contentSize = ((javax.servlet.http.HttpServletRequest) $1).getContentLength(); "
          + "   String routeUrl = (String) " + Hook.RequestStateRepo.invoke("getRequestRouteUrl")
          + "   String method = ((javax.servlet.http.HttpServletRequest) $1).getMethod(); "
          + "   String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId",
              "method", "routeUrl")
          + "   Boolean blockStatus = (Boolean) " + Hook.Patches.invoke("getIpPathSuspiciousOrBlocked",
              "$1.getRemoteAddr()", "reverseProxyHeaderValue", "method", "uriPath", "uri",
              "Integer.valueOf(contentSize)")
          + "   if (blockStatus.booleanValue()) { "
          + "    javax.servlet.http.HttpServletRequest tcell_req = (javax.servlet.http.HttpServletRequest) $1;"
          +      AppSensorInstrumentations.extractRequestParametersForAppSensorCode
          + "    java.util.HashMap headerMap = new java.util.HashMap();    "
          + "    java.util.HashMap cookieMap = new java.util.HashMap();    "
          + "    java.util.Enumeration headerNames = tcell_req.getHeaderNames();    "
          + "    if (headerNames != null) {    "
          + "        while (headerNames.hasMoreElements()) {    "
          + "            String headerName = (String) headerNames.nextElement();    "
          + "            if (!\"cookie\".equalsIgnoreCase(headerName)) {    "
          + "                java.util.Enumeration headerEnum = tcell_req.getHeaders(headerName);    "
          + "                if (headerEnum != null) {    "
          + "                    headerMap.put(headerName, java.util.Collections.list(tcell_req.getHeaders(headerName)));    "
          + "                }    "
          + "            }    "
          + "        }    "
          + "    }    "
          + "    javax.servlet.http.Cookie[] cookies = tcell_req.getCookies();    "
          + "    if (cookies != null) {    "
          + "        for (int i=0; i < cookies.length; i++) {    "
          + "            java.util.List l = (java.util.List) cookieMap.get(cookies[i].getName());    "
          + "            if (l == null) {    "
          + "                l = new java.util.ArrayList();    "
          + "                cookieMap.put(cookies[i].getName(), l);    "
          + "            }    "
          + "            l.add(cookies[i].getValue());    "
          + "        }    "
          + "    }    "
          + "    String postBody = null;    "
          + "    if (\"post\".equalsIgnoreCase(method) && tcell_req.getContentType() != null && tcell_req.getContentType().toLowerCase().startsWith(\"application/json\") && "
          +   Hook.Patches.invokeReturnBoolean("inspectJsonPosts") + " && "
          +   Hook.RequestStateRepo.invokeReturnBoolean("isRequestCached") + ") {    "
          + "        java.io.InputStream inputStream = tcell_req.getInputStream();"
          + "  StringBuilder buf = new StringBuilder();"
          + "  java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, encoding));"
          + "  String line = null;"
          + "  while ((line = r.readLine()) != null) {"
          + "    buf.append(line);"
          + "  }"
          + "  postBody = buf.toString();"
          + "        try { inputStream.reset(); } catch (java.io.IOException ioe) {}    "
          + "    }    "
          + "    if (" + Hook.Patches.invokeReturnBoolean("isRequestBlocked", "remoteAddr",
              "reverseProxyHeaderValue", "method", "uriPath", "uri", "queryString", "parameterMap",
              "headerMap", "cookieMap", "postBody", "Integer.valueOf(contentSize)")
          + ") {     "
          + "        ((javax.servlet.http.HttpServletResponse) $2).sendError(403); "
          + SourceGen.compareAndSetFirstInstrumenter(FIRST_BLOCKED_IP_INSTRUMENTER_FIELD, "$0", "null")
          + ";        return; "
          + "    } "
          + "   }  } "
          + "}"
          ).wrapInExceptionHandler().build();

  /**
   * Passes $0 as the expected holder and null as the new value, so the guard is freed by the call
   * that took it and the next request on this thread can take it again.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
              SourceGen.compareAndSetFirstInstrumenter(FIRST_BLOCKED_IP_INSTRUMENTER_FIELD, "$0", "null")
          + ";"
      ).wrapInExceptionHandler().build();


}
