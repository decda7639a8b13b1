/*
 * Generates snippets that replace the response argument with a wrapper loaded from the web-app
 * class loader, for HTTP requests with redirect checks enabled. The wrapper receives the server
 * name, client address, proxy header value, request path with query, method and a redirect
 * instance. A ThreadLocal guard held by the outermost call stops nested calls from wrapping the
 * response twice, and the finally snippet releases it.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.SourceGen;

public class HttpRedirectInjections {

  private static final String FIRST_REDIRECT_INSTRUMENTER_FIELD =
      "TCELL_REDIRECT_INSTRUMENTER";

  private static final String FIRST_REDIRECT_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_REDIRECT_INSTRUMENTER_FIELD +  '"';

  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_REDIRECT_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_REDIRECT_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * fromString joins the path and the query, e.g. /login with query next=/home gives
   * /login?next=/home. Assigning to $2 changes the response that the method body sees. If no
   * web-app loader is found for this class's loader, nothing is wrapped. The wrapper is built by
   * reflection, and its seven-argument constructor must match these parameter types in this order.
   */
  static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          "if ($1 instanceof javax.servlet.http.HttpServletRequest && "
          + Hook.HTTPRedirect.invokeEnablementHint()
          + ") {"
          + " if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_REDIRECT_INSTRUMENTER_FIELD, "null", "$0")
          +   ") { "
          + "     String localServer = $1.getServerName(); "
          + "     String remoteAddr = $1.getRemoteAddr(); "
          + "      String reverseProxyHeaderName = (String) " + Hook.ServerAgent.invoke(
                 "getReverseProxyHeaderName")
          + "      String reverseProxyHeaderValue = $1.getHeader(reverseProxyHeaderName); "
          + "      String fromString = $1.getRequestURI(); "
          + "      String queryString = $1.getQueryString(); "
          + "      if (queryString != null) { "
          + "        fromString += '?' + queryString; "
          + "      }"
          + "     String method = $1.getMethod(); "
          + "     Object redirectInstance = " + Hook.HTTPRedirect.invoke("getHttpRedirectInstance")
          + "     ClassLoader tcellWebAppLoader = (ClassLoader) " + Hook.ClassLoader.invoke(
                 "getWebAppClassLoader", "getClass().getClassLoader()")
          + "     if (tcellWebAppLoader != null) { "
          + "       $2 = (javax.servlet.http.HttpServletResponse) Class.forName("
          +         "\"io.tcell.webapp.RedirectServletResponseWrapper\", true, tcellWebAppLoader)"
          +         ".getConstructor(new Class[]{"
          +           "javax.servlet.http.HttpServletResponse.class, String.class, String.class,"
          +           " String.class, String.class, String.class, Object.class})."
          +         "       newInstance(new Object[] {$2, localServer, remoteAddr, reverseProxyHeaderValue, fromString, "
          +           "method, redirectInstance});"
          + "     } "
          + " } "
          + "} "
          ).wrapInExceptionHandler().build();

  /**
   * Clears the guard so that the next request on this thread is wrapped again.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
          SourceGen.compareAndSetFirstInstrumenter(FIRST_REDIRECT_INSTRUMENTER_FIELD, "$0", "null") + ";"
      ).wrapInExceptionHandler().build();

}
