/*
 * Generates source for a request-handling hook that decides whether a request body must be cached
 * and, if so, replaces the request argument with a caching wrapper loaded through the web app's
 * class loader. A ThreadLocal constant field, looked up by key from the request state repo, acts
 * as a slot. The before payload claims it by compare-and-set from null to the instrumented
 * instance ($0), and its body runs only when that claim succeeds. The finally payload swaps the
 * slot back from $0 to null.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;

public class RequestCachingInjection extends InstrumentationList {
  private static final String FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD =
      "TCELL_REQUEST_CACHING_INSTRUMENTER";

  /**
   * The field name wrapped in double quotes so it appears as a string literal in the generated
   * call, e.g. TCELL_REQUEST_CACHING_INSTRUMENTER becomes "TCELL_REQUEST_CACHING_INSTRUMENTER"
   * with the quotes included.
   */
  private static final String FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD_KEY =
      "\"" + FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD + "\"";

  /**
   * Declares a ThreadLocal field on the target class whose initializer casts the result of
   * getFirstInstrumenterRef, called with the quoted key, to ThreadLocal; both payloads below use
   * this field as their slot.
   */
  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(ThreadLocal.class.getName(), FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD,
          String.format(
              "(%s) %s",
              ThreadLocal.class.getName(),
                  SourceGen.invoke(
                      Hook.RequestStateRepo.getClassName(),
                      "getFirstInstrumenterRef",
                      FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD_KEY))).build();

  /**
   * Caching is chosen when patches are enabled and the client looks suspicious, or when AppSensor
   * is enabled, the method is POST, PATCH or PUT in any letter case, and inspectPostBody accepts
   * the content type. For example, a "post" with AppSensor on and an accepted content type is
   * wrapped, while a GET can only be wrapped through the patches branch. Assigning to $1 replaces
   * the argument, so the rest of the method and the payloads placed after this one see the
   * wrapper; nothing is wrapped when no web app class loader comes back.
   */
  static final CodeInjection beforeInjection = CodeInjection.Builder
      .withPayload(
          "if ($1 instanceof javax.servlet.http.HttpServletRequest && " + SourceGen
              .compareAndSetFirstInstrumenter(
                  FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD, "null", "$0")
              + ") {"
              // The request is wrapped in a caching wrapper when patches or AppSensor need to read its body.
              + "String reverseProxyHeader = (String) "
                  + Hook.ServerAgent.invoke("getReverseProxyHeaderName")
              + "String reverseProxyHeaderValue = " + "((javax.servlet.http.HttpServletRequest) $1)"
                  +".getHeader(reverseProxyHeader);"
              // Extract the information from the HttpServletRequest
              + "String method = ((javax.servlet.http.HttpServletRequest) $1).getMethod();"
              + "String uriPath = ((javax.servlet.http.HttpServletRequest) $1).getRequestURI();"
              + "boolean isSuspicious = "
                  // Check the socket address, together with the reverse proxy header value if there is one.
                  + Hook.Patches.invokeReturnBoolean(
                      "isIpSuspiciousHint",
                          "$1.getRemoteAddr()", //<--the socket address
                          "reverseProxyHeaderValue",
                          "method",
                          "uriPath") + ";"
              + "boolean patchesNeedsCaching = " + Hook.Patches.invokeEnablementHint() + " && isSuspicious;"
              + "boolean appsensorNeedsCaching = " + Hook.AppSensor.invokeEnablementHint()
                  + "                                 && (\"post\".equalsIgnoreCase(method) || \"patch\".equalsIgnoreCase(method) || \"put\".equalsIgnoreCase(method)) && "
                      + Hook.AppSensor.invokeReturnBoolean(
                          "inspectPostBody",
                          "$1.getContentType()") + ";"
                  + "  if (patchesNeedsCaching || appsensorNeedsCaching) { "
                      + "    ClassLoader tcellWebAppLoader = (ClassLoader) "
                          + Hook.ClassLoader.invoke(
                              "getWebAppClassLoader",
                                  "getClass().getClassLoader()")
                          + "     if (tcellWebAppLoader != null) {"
                      + "       Class cachingServletClass = Class.forName(\"io.tcell.webapp.CachingHttpServletRequestWrapper\", true, tcellWebAppLoader);"
                      + "       $1 = cachingServletClass.getConstructor(new Class[] {Class.forName(\"javax.servlet.http.HttpServletRequest\")}).newInstance(new Object[] {$1});"
                      + "       java.lang.reflect.Method cacheGetter = cachingServletClass.getMethod(\"getCachingInputStream\", new Class[0]);"
                            // Whenever a request is cached, notify the request state repo.
                              + Hook.RequestStateRepo.invoke(
                                "setRequestCached",
                                    "(java.io.InputStream) cacheGetter.invoke($1, new Object[0])")
                       + "     }"
                + "  }"
              + "}").wrapInExceptionHandler().build();

  /**
   * Runs the compare-and-set in reverse, with $0 as the expected value and null as the new one,
   * undoing the before payload's claim at the end of the call.
   */
  public static final CodeInjection finallyInjection = CodeInjection.Builder
      .withPayload(
          "" + SourceGen.compareAndSetFirstInstrumenter(
              FIRST_REQUEST_CACHING_INSTRUMENTER_FIELD, "$0", "null") + ";")
      .wrapInExceptionHandler().build();
}
