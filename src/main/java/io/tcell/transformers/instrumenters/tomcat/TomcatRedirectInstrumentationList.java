/*
 * Lets the redirect hook inspect and rewrite the Location header before a Tomcat response goes
 * out. It does this at two points: the low-level coyote Response before sendHeaders, and the
 * connector Response before finishResponse. Both payloads find the Location header and gather the
 * server name, method, client address, reverse-proxy header value, request URI and status. They
 * pass these to processHttpRedirect and write back the returned string only when it differs from
 * the original. Responses without a Location header are left untouched.
 */
package io.tcell.transformers.instrumenters.tomcat;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

public class TomcatRedirectInstrumentationList extends InstrumentationList {
  /**
   * Both payloads pass arguments to processHttpRedirect in the same order: location, local server,
   * remote address, proxy header value, request URI, method, status.
   */
  public TomcatRedirectInstrumentationList() {
    // The coyote level holds headers and request fields as byte-based values, so each is read
    // through toString(). findHeader searches from index 0 and returns -1 when Location is absent;
    // the same index is reused to overwrite the value in place.
    addInstrumentation(TCellInstrumentation.Builder
      .withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("org/apache/coyote/Response")
      .addTargetMethod("sendHeaders")
      .injectBeforeMethod(
        CodeInjection.Builder.withPayload(
          "   int locationHeaderIdx = this.getMimeHeaders().findHeader(\"Location\", 0);" +
          CommonFunctions.debugTitle("Tomcat Redirect (sendHeaders)") +
          "   if (locationHeaderIdx != -1) {" +
            CommonFunctions.debugTitle("LOCATION FOUND") +
          "      String locationHeader = this.getMimeHeaders().getValue(locationHeaderIdx).toString();" +
          "      String localServer = this.getRequest().serverName().toString();" +
          CommonFunctions.debugCode("locationHeader", "locationHeader") +
          CommonFunctions.debugCode("localServer", "localServer") +
          "      String method = this.getRequest().method().toString();" +
          "      String remoteAddr = this.getRequest().remoteAddr().toString();" +
          "      String reverseProxyHeaderName = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
          "      String reverseProxyHeaderValue = this.getRequest().getHeader(reverseProxyHeaderName);" +
          "      String fromString = this.getRequest().requestURI().toString();" +
          "      int status = this.getStatus();" +
          "      String headerReplace = (String)" + Hook.HTTPRedirect.invoke(
            "processHttpRedirect",
            "locationHeader",
            "localServer",
            "remoteAddr",
            "reverseProxyHeaderValue",
            "fromString",
            "method",
            "Integer.valueOf(status)"
          ) +
          "      if (!locationHeader.equals(headerReplace)) {" +
          "          this.getMimeHeaders().getValue(locationHeaderIdx).setString(headerReplace);" +
          "      }" +
          "      " +
          "   }" +
          ""
        ).wrapInExceptionHandler().build()
      )
      .build()
    );

    // The connector level uses servlet-style accessors that already return String, and the
    // rewritten value is written back with setHeader. The reverse-proxy header name comes from the
    // server agent hook, so which request header is read depends on agent configuration. The
    // status is boxed with Integer.valueOf before being passed.
    addInstrumentation(TCellInstrumentation.Builder
      .withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("org/apache/catalina/connector/Response")
      .addTargetMethod("finishResponse")
      .injectBeforeMethod(
        CodeInjection.Builder.withPayload(
          "" +
          CommonFunctions.debugTitle("Tomcat Redirect (c)") +
          "   if (containsHeader(\"Location\")) {" +
            CommonFunctions.debugTitle("LOCATION FOUND") +
          "      String locationHeader = this.getHeader(\"Location\");" +
          "      String localServer = this.getRequest().getServerName();" +
          CommonFunctions.debugCode("locationHeader", "locationHeader") +
          CommonFunctions.debugCode("localServer", "localServer") +
          "      String method = this.getRequest().getMethod();" +
          "      String reverseProxyHeaderName = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
          "      String reverseProxyHeaderValue = this.getRequest().getHeader(reverseProxyHeaderName);" +
          "      String remoteAddr = this.getRequest().getRemoteAddr();" +
          "      String fromString = this.getRequest().getRequestURI();" +
          "      int status = this.getStatus();" +
          "      String headerReplace = (String)" + Hook.HTTPRedirect.invoke(
            "processHttpRedirect",
            "locationHeader",
            "localServer",
            "remoteAddr",
            "reverseProxyHeaderValue",
            "fromString",
            "method",
            "Integer.valueOf(status)"
          ) +
          "      if (!locationHeader.equals(headerReplace)) {" +
          "          this.setHeader(\"Location\",headerReplace);" +
          "      }" +
          "      " +
          "   }" +
          ""
        ).wrapInExceptionHandler().build()
      )
      .build()
    );
  }
}
