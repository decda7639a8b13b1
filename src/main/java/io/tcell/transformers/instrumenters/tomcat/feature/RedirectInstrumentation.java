/*
 * Lets the redirect hook inspect and rewrite Tomcat's Location header before a response goes out.
 * Two injection points carry the same logic. One sits at the coyote Response, before headers are
 * sent, and reads MIME headers by index. The other sits at the catalina Response, before
 * finishResponse, and uses the servlet-style header methods. Each gathers the Location value,
 * server name, method, remote address, reverse proxy header value, request URI and status, then
 * passes them to processHttpRedirect. It writes the returned string back only when it differs from
 * the original.
 */
package io.tcell.transformers.instrumenters.tomcat.feature;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

public class RedirectInstrumentation extends InstrumentationList {
  public RedirectInstrumentation() {
    // findHeader returns -1 when there is no Location header, and then the whole block is skipped.
    // The header name used for the reverse proxy value comes from the agent at run time, so the
    // value is read from whichever header is configured. The replacement is written into the
    // existing MessageBytes at the same index, so the header keeps its position and no second
    // Location header is added. The debug lines emit trace output around the lookup.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/coyote/Response")
            .addTargetMethod("sendHeaders")
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(
                        "   int locationHeaderIdx = this.getMimeHeaders().findHeader(\"Location\", 0);"
                            + CommonFunctions.debugTitle("Tomcat Redirect (sendHeaders)")
                            + "   if (locationHeaderIdx != -1) {"
                            + CommonFunctions.debugTitle("LOCATION FOUND")
                            + "      String locationHeader = this.getMimeHeaders().getValue(locationHeaderIdx).toString();"
                            + "      String localServer = this.getRequest().serverName().toString();"
                            + CommonFunctions.debugCode("locationHeader", "locationHeader")
                            + CommonFunctions.debugCode("localServer", "localServer")
                            + "      String method = this.getRequest().method().toString();"
                            + "      String remoteAddr = this.getRequest().remoteAddr().toString();"
                            + "      String reverseProxyHeaderName = (String) "
                            + Hook.ServerAgent.invoke("getReverseProxyHeaderName")
                            + "      String reverseProxyHeaderValue = this.getRequest().getHeader(reverseProxyHeaderName);"
                            + "      String fromString = this.getRequest().requestURI().toString();"
                            + "      int status = this.getStatus();"
                            + "      String headerReplace = (String)"
                            + Hook.HTTPRedirect.invoke(
                                    "processHttpRedirect",
                                    "locationHeader",
                                    "localServer",
                                    "remoteAddr",
                                    "reverseProxyHeaderValue",
                                    "fromString",
                                    "method",
                                    "Integer.valueOf(status)")
                            + "      if (!locationHeader.equals(headerReplace)) {"
                            + "          this.getMimeHeaders().getValue(locationHeaderIdx).setString(headerReplace);"
                            + "      }   "
                            + "      }")
                    .wrapInExceptionHandler()
                    .build())
            .build());

    // This mirrors the coyote payload, but reads values through containsHeader, getHeader and the
    // servlet request accessors. When the hook's result differs from the original, it replaces the
    // header through setHeader. It runs before finishResponse, so the header can still be changed
    // at that point.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/catalina/connector/Response")
            .addTargetMethod("finishResponse")
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(
                        ""
                            + CommonFunctions.debugTitle("Tomcat Redirect (c)")
                            + "   if (containsHeader(\"Location\")) {"
                            + CommonFunctions.debugTitle("LOCATION FOUND")
                            + "      String locationHeader = this.getHeader(\"Location\");"
                            + "      String localServer = this.getRequest().getServerName();"
                            + CommonFunctions.debugCode("locationHeader", "locationHeader")
                            + CommonFunctions.debugCode("localServer", "localServer")
                            + "      String method = this.getRequest().getMethod();"
                            + "      String reverseProxyHeaderName = (String) "
                            + Hook.ServerAgent.invoke("getReverseProxyHeaderName")
                            + "      String reverseProxyHeaderValue = this.getRequest().getHeader(reverseProxyHeaderName);"
                            + "      String remoteAddr = this.getRequest().getRemoteAddr();"
                            + "      String fromString = this.getRequest().getRequestURI();"
                            + "      int status = this.getStatus();"
                            + "      String headerReplace = (String)"
                            + Hook.HTTPRedirect.invoke(
                                    "processHttpRedirect",
                                    "locationHeader",
                                    "localServer",
                                    "remoteAddr",
                                    "reverseProxyHeaderValue",
                                    "fromString",
                                    "method",
                                    "Integer.valueOf(status)")
                            + "      if (!locationHeader.equals(headerReplace)) {"
                            + "          this.setHeader(\"Location\",headerReplace);"
                            + "      }   "
                            + "      }")
                    .wrapInExceptionHandler()
                    .build())
            .build());
  }
}
