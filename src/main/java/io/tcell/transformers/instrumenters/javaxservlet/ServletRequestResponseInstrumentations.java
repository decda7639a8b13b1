/*
 * Registers three hook points for request processing: the service method of HttpServlet and
 * several servlet containers, doFilter on Filter implementations, and Tomcat's
 * ErrorReportValve.invoke. For each one, it builds a list of before payloads, a list of finally
 * payloads and a set of constant fields from the sibling injection classes, then adds one built
 * instrumentation to this list. Before order matters, because request caching replaces the request
 * argument for the payloads after it. The class loader and request-info payloads open first and
 * close last. The diagnostics flag adds one payload to each list.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.AddJsAgentScriptInjections;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;

public class ServletRequestResponseInstrumentations extends InstrumentationList {
  /**
   * All three hook points are registered on every construction; the flag only decides whether
   * diagnostics payloads join each list.
   */
  public ServletRequestResponseInstrumentations(boolean servletFilterDiagnosticsEnabled) {
    instrumentServletOrJettyHandler(servletFilterDiagnosticsEnabled);
    instrumentFilter(servletFilterDiagnosticsEnabled);
    instrumentErrorValve(servletFilterDiagnosticsEnabled);
  }

  /**
   * Hooks service(HttpServletRequest,HttpServletResponse) on the classes named in
   * newProcessRequestResponseInstrumentationBuilder.
   */
  private void instrumentServletOrJettyHandler(boolean servletFilterDiagnosticsEnabled) {
    final ArrayList<CodeInjection> beforeInstrumentations =  new ArrayList<>();

    // Request caching comes ahead of the IP blocking, script, metrics, redirect, session and
    // AppSensor payloads, so when it wraps $1 they all receive the caching wrapper; class loader
    // and request-info clearing come before everything.
    beforeInstrumentations.addAll(
        Arrays.asList(
            ClassLoaderInstrumentation.beforeInjection,
            ClearRequestInfoInstrumentations.beforeInjection,
            RequestCachingInjection.beforeInjection,
            BlockIpInjections.beforeInjection,
            AddJsAgentScriptInjections.beforeInjection,
            MetricsInjections.beforeInjection,
            HttpRedirectInjections.beforeInjection,
            JavaxServletSessionInstrumentationList.beforeInjection,
            AppSensorInstrumentations.beforeInjection,
            ResponseHeaderInstrumentation.beforeInjection));

    // Arrays.asList gives a fixed-size list, so both lists are ArrayLists that the diagnostics
    // branch can extend.
    final ArrayList<CodeInjection> finallyInstrumentations = new ArrayList<>();

    // Diagnostics is appended after every other before payload but enters the finally list ahead
    // of the others, so it is last in and first out; with the flag on, the before list holds 11
    // entries ending with BEFORE_INJECTION, and the finally list holds 9 starting with
    // FINAL_INJECTION.
    if (servletFilterDiagnosticsEnabled) {
      beforeInstrumentations.add(DiagnosticsInstrumentations.BEFORE_INJECTION);
      finallyInstrumentations.add(DiagnosticsInstrumentations.FINAL_INJECTION);
    }

    // This path uses the servlet-specific script finally payload, while the filter and valve paths
    // use the general one.
    finallyInstrumentations.addAll(
        Arrays.asList(
            BlockIpInjections.finallyInjection,
            AddJsAgentScriptInjections.finallyServletInjection,
            MetricsInjections.finallyInjection,
            HttpRedirectInjections.finallyInjection,
            AppSensorInstrumentations.finallyInjection,
            RequestCachingInjection.finallyInjection,
            ClearRequestInfoInstrumentations.finallyInjection,
            ClassLoaderInstrumentation.finallyInjection));

    // The session, script and response-header payloads bring no constant field of their own. In
    // the after step, AppSensor comes before the response headers.
    addInstrumentation(
        newProcessRequestResponseInstrumentationBuilder()
            .injectConstantField(ClassLoaderInstrumentation.constantInjection)
            .injectConstantField(ClearRequestInfoInstrumentations.constantInjection)
            .injectConstantField(RequestCachingInjection.constantInjection)
            .injectConstantField(BlockIpInjections.constantInjection)
            .injectConstantField(MetricsInjections.constantInjection)
            .injectConstantField(HttpRedirectInjections.constantInjection)
            .injectConstantField(AppSensorInstrumentations.constantInjection)
            .injectConstantField(DiagnosticsInstrumentations.constantInjection)
            .injectBeforeMethod(beforeInstrumentations.toArray(new CodeInjection[]{}))
            .injectAfterMethod(AppSensorInstrumentations.afterInjection,
              ResponseHeaderInstrumentation.afterInjection)
            .injectFinally(finallyInstrumentations.toArray(new CodeInjection[]{}))
            .build() );
  }

  /**
   * Hooks the three-argument doFilter on classes implementing javax.servlet.Filter, matched as an
   * interface type.
   */
  private void instrumentFilter(boolean servletFilterDiagnosticsEnabled) {
    final ArrayList<CodeInjection> beforeInstrumentations =  new ArrayList<>();

    // Unlike the servlet path, this list records early request info right after clearing and has
    // no redirect or session payloads.
    beforeInstrumentations.addAll(
        Arrays.asList(
            ClassLoaderInstrumentation.beforeInjection,
            ClearRequestInfoInstrumentations.beforeInjection,
            SetEarlyRequestInfoInstrumentations.beforeInjection,
            RequestCachingInjection.beforeInjection,
            BlockIpInjections.beforeInjection,
            AddJsAgentScriptInjections.beforeInjection,
            MetricsInjections.beforeInjection,
            AppSensorInstrumentations.beforeInjection,
            ResponseHeaderInstrumentation.beforeInjection));

    final ArrayList<CodeInjection> finallyInstrumentations = new ArrayList<>();

    if (servletFilterDiagnosticsEnabled) {
      beforeInstrumentations.add(DiagnosticsInstrumentations.BEFORE_INJECTION);
      finallyInstrumentations.add(DiagnosticsInstrumentations.FINAL_INJECTION);
    }

    // For class loader, clearing, early request info and request caching, this order is the exact
    // reverse of their before order.
    finallyInstrumentations.addAll(
        Arrays.asList(
            BlockIpInjections.finallyInjection,
            AddJsAgentScriptInjections.finallyInjection,
            MetricsInjections.finallyInjection,
            AppSensorInstrumentations.finallyInjection,
            RequestCachingInjection.finallyInjection,
            SetEarlyRequestInfoInstrumentations.finallyInjection,
            ClearRequestInfoInstrumentations.finallyInjection,
            ClassLoaderInstrumentation.finallyInjection));

    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("javax.servlet.Filter")
            .setTargetMethod("doFilter(javax.servlet.ServletRequest,javax.servlet.ServletResponse,javax.servlet.FilterChain)")
            .injectConstantField(ClassLoaderInstrumentation.constantInjection)
            .injectConstantField(RequestCachingInjection.constantInjection)
            .injectConstantField(ClearRequestInfoInstrumentations.constantInjection)
            .injectConstantField(SetEarlyRequestInfoInstrumentations.constantInjection)
            .injectConstantField(BlockIpInjections.constantInjection)
            .injectConstantField(MetricsInjections.constantInjection)
            .injectConstantField(AppSensorInstrumentations.constantInjection)
            .injectConstantField(DiagnosticsInstrumentations.constantInjection)
            .injectBeforeMethod(beforeInstrumentations.toArray(new CodeInjection[] {}))
            .injectAfterMethod(AppSensorInstrumentations.afterInjection,
              ResponseHeaderInstrumentation.afterInjection)
            .injectFinally(finallyInstrumentations.toArray(new CodeInjection[] {}))
            .build());
  }

  /**
   * Hooks ErrorReportValve.invoke, which takes Tomcat's connector Request and Response rather than
   * the servlet interfaces; no class loader payloads and no request caching before payload are
   * registered here.
   */
  private void instrumentErrorValve(boolean servletFilterDiagnosticsEnabled) {
    final ArrayList<CodeInjection> beforeInstrumentations =  new ArrayList<>();

    // BlockIpInjections.finallyInjection is listed here as well as in the finally list, so the
    // slot is released right after the block check and again when the call ends.
    beforeInstrumentations.addAll(
            Arrays.asList(
                ClearRequestInfoInstrumentations.beforeInjection,
                SetEarlyRequestInfoInstrumentations.beforeInjection,
                // The valve's parameters are Tomcat's own Request and Response classes, which the
                // request caching and script injection wrappers cannot stand in for. So the valve
                // blocks what it sees without the body, then releases the slot for the servlet,
                // which inspects again with the cached body.
                BlockIpInjections.beforeInjection,
                BlockIpInjections.finallyInjection,
                MetricsInjections.beforeInjection,
                AppSensorInstrumentations.beforeInjection));

    final ArrayList<CodeInjection> finallyInstrumentations = new ArrayList<>();

    // Same placement as the other paths: last among the before payloads, first among the finally
    // ones.
    if (servletFilterDiagnosticsEnabled) {
      beforeInstrumentations.add(DiagnosticsInstrumentations.BEFORE_INJECTION);
      finallyInstrumentations.add(DiagnosticsInstrumentations.FINAL_INJECTION);
    }

    finallyInstrumentations.addAll(
        Arrays.asList(
            BlockIpInjections.finallyInjection,
            AddJsAgentScriptInjections.finallyInjection,
            MetricsInjections.finallyInjection,
            AppSensorInstrumentations.finallyInjection,
            RequestCachingInjection.finallyInjection,
            SetEarlyRequestInfoInstrumentations.finallyInjection,
            ClearRequestInfoInstrumentations.finallyInjection));

    // The class name here uses slashes while the method signature uses dotted names; only
    // AppSensor runs after the method, with no response-header payload.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/catalina/valves/ErrorReportValve")
            .setTargetMethod("invoke(org.apache.catalina.connector.Request,org.apache.catalina.connector.Response)")
            .injectConstantField(RequestCachingInjection.constantInjection)
            .injectConstantField(ClearRequestInfoInstrumentations.constantInjection)
            .injectConstantField(SetEarlyRequestInfoInstrumentations.constantInjection)
            .injectConstantField(BlockIpInjections.constantInjection)
            .injectConstantField(MetricsInjections.constantInjection)
            .injectConstantField(AppSensorInstrumentations.constantInjection)
            .injectConstantField(DiagnosticsInstrumentations.constantInjection)
            .injectBeforeMethod(beforeInstrumentations.toArray(new CodeInjection[] {}))
            .injectAfterMethod(AppSensorInstrumentations.afterInjection)
            .injectFinally(finallyInstrumentations.toArray(new CodeInjection[] {}))
            .build());
  }

  /**
   * Returns a new composite builder on each call, targeting one service signature across five
   * classes: HttpServlet, Stapler, both Jersey ServletContainer classes and JspServlet.
   */
  private static TCellInstrumentation.CompositeBuilder newProcessRequestResponseInstrumentationBuilder() {
    return new TCellInstrumentation.CompositeBuilder(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("javax/servlet/http/HttpServlet")
            .addTargetClassName("org/kohsuke/stapler/Stapler")
            .addTargetClassName("com/sun/jersey/spi/container/servlet/ServletContainer")
            .addTargetClassName("org/apache/jasper/servlet/JspServlet")
            .addTargetClassName("org/glassfish/jersey/servlet/ServletContainer")
            .addTargetMethod("service(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)"));
  }
}
