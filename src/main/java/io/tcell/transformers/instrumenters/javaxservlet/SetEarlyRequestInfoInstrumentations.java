/*
 * Records basic request facts in the request state repo at the start of an instrumented
 * request-handling call. It uses a slot: a ThreadLocal constant field, looked up by name, is
 * claimed in the before payload by compare-and-set from null to $0. The finally payload swaps it
 * back from $0 to null. The recording runs only when the claim succeeds.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;

public class SetEarlyRequestInfoInstrumentations extends InstrumentationList {
  private static final String TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER =
      "TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER";
  /**
   * Quoted copy of the field name, used as a string literal key in the generated lookup call.
   */
  private static final String TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER_KEY =
      "\"" + TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER + "\"";

  /**
   * Declares the ThreadLocal slot on the target class, initialised by casting what
   * getFirstInstrumenterRef returns for the quoted key.
   */
  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
              ThreadLocal.class.getName(),
              TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER,
              String.format(
                  "(%s) %s",
                  ThreadLocal.class.getName(),
                  SourceGen.invoke(
                      Hook.RequestStateRepo.getClassName(),
                      "getFirstInstrumenterRef",
                      TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER_KEY)))
          .build();

  /**
   * Runs only when $1 is an HTTP servlet request and the slot claim succeeds. It passes to
   * setRequestInfo the method, the full URL, the URI, the instrumented class name, the header
   * names, user-agent, referer, the value of the configured reverse-proxy header and the socket
   * address. It then records the X-RTC-SCANID and X-RTC-REQUESTID header values. The work
   * directory is read from the ServletContext.TEMPDIR attribute only when getServletContext
   * returns non-null.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
              "if ($1 instanceof javax.servlet.http.HttpServletRequest && "
                  + SourceGen.compareAndSetFirstInstrumenter(TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER, "null", "$0")
                  + ") {"
                  + "    javax.servlet.http.HttpServletRequest tcellReq = $1;"
                  + "    String reverseProxyHeader = (String) "
                  +        Hook.ServerAgent.invoke("getReverseProxyHeaderName")
                  // Record the request info as early as possible in the request.
                  + Hook.RequestStateRepo.invoke(
                        "setRequestInfo",
                            "tcellReq.getMethod()",
                            "null",
                            "null",
                            "tcellReq.getRequestURL().toString()",
                            "tcellReq.getRequestURI()",
                            "getClass().getName()",
                            "tcellReq.getHeaderNames()",
                            "tcellReq.getHeader(\"user-agent\")",
                            "tcellReq.getHeader(\"referer\")",
                            "tcellReq.getHeader(reverseProxyHeader)",
                            "tcellReq.getRemoteAddr()")
                        // Record the Rapid7 scan and request ids from their headers.
                  + Hook.RequestStateRepo.invoke(
                        "setRapid7ScanId",
                            "tcellReq.getHeader(\"X-RTC-SCANID\")")
                  + Hook.RequestStateRepo.invoke(
                        "setRapid7RequestId",
                            "tcellReq.getHeader(\"X-RTC-REQUESTID\")")
                  // The servlet context may be missing
                  + "javax.servlet.ServletContext sctx = tcellReq.getServletContext();"
                  + "if (sctx != null) { "
                  + "    java.lang.Object servletWorkDir = sctx.getAttribute(javax.servlet.ServletContext.TEMPDIR);"
                  + Hook.RequestStateRepo.invoke(
                        "setServletWorkDirectory",
                            "servletWorkDir")
                  + "}"
                  + "}")
          .wrapInExceptionHandler()
          .build();

  /**
   * Runs the compare-and-set in reverse, with $0 expected and null as the new value, undoing the
   * before payload's claim when the call ends.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
              ""
                  + SourceGen.compareAndSetFirstInstrumenter(TCELL_SET_EARLY_REQ_INFO_INSTRUMENTER, "$0", "null")
                  + ";")
          .wrapInExceptionHandler()
          .build();
}
