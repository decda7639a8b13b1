/*
 * Generates snippets that time each outermost request on a thread. The before snippet stores a
 * nanoTime start as a string request attribute. The finally snippet runs in the call that releases
 * the ThreadLocal guard; it reads the start back, reports the elapsed time for the route, and
 * records a session sighting when a user is known.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.SourceGen;

public class MetricsInjections {

  private static final String FIRST_METRICS_INSTRUMENTER_FIELD =
      "TCELL_METRICS_INSTRUMENTER";

  private static final String FIRST_METRICS_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_METRICS_INSTRUMENTER_FIELD +  '"';

  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_METRICS_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_METRICS_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * The start is stored as a decimal string under io.tcell.timing_start so that the finally
   * snippet can parse it back. Because the attribute lives on the request, it can be read outside
   * this stack frame.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          "if ($1 instanceof javax.servlet.http.HttpServletRequest && "
          + SourceGen.compareAndSetFirstInstrumenter(
                        FIRST_METRICS_INSTRUMENTER_FIELD, "null", "$0")
          + ") { "
          +   "$1.setAttribute(\""
          +     "io.tcell.timing_start"
          +   "\", Long.valueOf(System.nanoTime()).toString());"
          + "}"
      ).wrapInExceptionHandler().build();

  /**
   * A null or empty route id falls back to "*". Elapsed time is the current nanoTime minus the
   * stored start, e.g. a start of 1000 and a current value of 251000 give 250000 ns. seenSessionId
   * is called only if a user id was recorded or the container reports a principal.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
          "if (" +
              SourceGen.compareAndSetFirstInstrumenter(
                  FIRST_METRICS_INSTRUMENTER_FIELD, "$0", "null")
          + ") { "
          + "javax.servlet.http.HttpServletRequest req = (javax.servlet.http.HttpServletRequest) $1;"
          + "String routeUrl = (String) " + Hook.RequestStateRepo.invoke("getRequestRouteUrl")
          + "String method = req.getMethod();"
          + "String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId", "method", "routeUrl")
          + "if (routeId == null || routeId.isEmpty()) {"
          + "routeId = \"*\";"
          + "}"
          + "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName")
          + "if (" + Hook.RequestStateRepo.invokeReturnBoolean("hasRequestUserId") + " || "
          + "req.getUserPrincipal() != null" + ") {"
          +   Hook.Metrics.invoke("seenSessionId",
                  "req.getHeader(\"User-Agent\")",
                  "req.getHeader(reverseProxyHeader)",
                  "req.getRemoteAddr()"
              )
          +"}"
          + Hook.Metrics.invoke("routeTiming",
                  "routeId",
                  "Long.valueOf(System.nanoTime() - (Long.valueOf((String) req.getAttribute(\""
                      + "io.tcell.timing_start"
                  + "\"))).longValue())"
          )
          + "}"
      ).wrapInExceptionHandler().build();

}
