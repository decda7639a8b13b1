/*
 * Builds the snippet that records session and request details for the current request, plus an
 * instrumentation on Servlet.init that reports default routes and starts path discovery. The
 * before snippet sets a session id only when none is stored yet. It then passes the method,
 * session id, user, URL, URI, servlet class, headers, user agent, referer, proxy header value and
 * client address to setRequestInfo.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

public class JavaxServletSessionInstrumentationList extends InstrumentationList {

  /**
   * Session identifiers come from the agent repository as pairs whose second entry is a cookie
   * name, and the repository is loaded through the system class loader. Pairs are tried in order
   * and the first matching cookie wins, e.g. with pairs for A then B and both cookies present, A's
   * value is used. With no cookies or no match, the id of an existing HttpSession is taken.
   * getSession(false) does not create a session, so the id stays null when there is none.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          CommonFunctions.debugTitle("Javax Session Instrumentation Start")
          + "if (" + Hook.RequestStateRepo.invokeNoSemicolon("getRequestSessionId")
          + " == null) {"
          +   "String[][] sessionIdentifiers = (String[][]) "
          +     "Class.forName(\"io.tcell.TCellAgentRepository\", true, ClassLoader.getSystemClassLoader()).getMethod(\"getSessionIdentifiers\", new Class[0]).invoke(null, new Object[0]);"
          +   "javax.servlet.http.Cookie[] cookies = $1.getCookies();"
          +   "String sessionIdValue = null;"
          +   "if (cookies != null) {"
          +     "for (int sessionIdIdx = 0; sessionIdIdx < sessionIdentifiers.length; sessionIdIdx++) {"
          +       "if (sessionIdValue != null) { break; }"
          +       "String sessionIdType = sessionIdentifiers[sessionIdIdx][0];"
          +       "String sessionIdName = sessionIdentifiers[sessionIdIdx][1];"
          +       "for (int cookieIdx = 0; cookieIdx < cookies.length; cookieIdx++) {"
          +         "if (sessionIdName.equals(cookies[cookieIdx].getName())) {"
          +           "sessionIdValue = cookies[cookieIdx].getValue();"
          +           "break;"
          +         "}"
          +       "}"
          +     "}"
          +   "}"
          +   "if (sessionIdValue == null) {"
          +     "javax.servlet.http.HttpSession httpSession = $1.getSession(false);"
          +     "sessionIdValue = httpSession != null ? httpSession.getId() : null;"
          +   "}"
          +   Hook.RequestStateRepo.invoke("setRequestSessionId", "sessionIdValue")
          + "}"
          + "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName")
          + Hook.RequestStateRepo.invoke(
                "setRequestInfo",
                "$1.getMethod()",
                Hook.RequestStateRepo.invokeNoSemicolon("getRequestSessionId"),
                "$1.getRemoteUser()",
                "$1.getRequestURL().toString()",
                "$1.getRequestURI()",
                "getClass().getName()",
                "$1.getHeaderNames()",
                "$1.getHeader(\"user-agent\")",
                "$1.getHeader(\"referer\")",
                "$1.getHeader(reverseProxyHeader)",
                "$1.getRemoteAddr()"
        )
      ).setErrorLabel("Javax Setting Request ID").wrapInExceptionHandler().build();

  /**
   * Before init runs, each of get, post, put, delete and head is reported together with the
   * servlet's class name, passed twice. After init, file path discovery is started.
   */
  public JavaxServletSessionInstrumentationList() {
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("javax.servlet.Servlet")
            .addTargetMethod("init(javax.servlet.ServletConfig)")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(
                "String[] methods = new String[] {\"get\", \"post\", \"put\", \"delete\", \"head\"};"
                + "for (int i = 0; i < methods.length; i++) {"
                + Hook.AppRoutes.invoke("appRoutesSensorEventLegacy", "methods[i]",
                    "getClass().getName()", "getClass().getName()")
                + "}").wrapInExceptionHandler().build()
            ).injectAfterMethod(
                CodeInjection.Builder.withPayload("" + Hook.FileAccess.invoke("startPathDiscovery"))
            .wrapInExceptionHandler().build()
        ).build()
      );
  }

}
