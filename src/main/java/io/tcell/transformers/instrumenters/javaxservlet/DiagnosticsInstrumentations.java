/*
 * Generates diagnostic snippets around the request handling method. The outermost call on a
 * thread, recognised by moving a ThreadLocal guard from null to $0, asks diagnostics to become
 * active. While diagnostics are active, every call, nested or not, reports the instrumented
 * object's class, the second argument's class and the request URI. The finally snippet calls done
 * only for the call that releases the guard.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;

public class DiagnosticsInstrumentations extends InstrumentationList {

  private static final String FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD =
      "TCELL_DIAGNOSTICS_INSTRUMENTER";

  private static final String FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD +  '"';

  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * The tracing block sits outside the guard, so nested calls also add their classes to the
   * traversal. The URI is null when the first argument is not an HTTP request.
   */
  public static final CodeInjection BEFORE_INJECTION =
      CodeInjection.Builder.withPayload(

          "if (" + SourceGen.compareAndSetFirstInstrumenter(
                    FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD,
                    "null",
                    "$0")
                + ") { "
          + Hook.Diagnostics.invoke("tryToBecomeActive")
          + "}"

          + "if (" + Hook.Diagnostics.invokeReturnBoolean("isActive") + ")" + "{"
          + "String uri = ($1 instanceof javax.servlet.http.HttpServletRequest) "
              + "? ((javax.servlet.http.HttpServletRequest) $1).getRequestURI() : null;"
          + Hook.Diagnostics.invoke("traverseRequestStack", "$0.getClass()", "$2.getClass()", "uri")
          + "}"

      ).wrapInExceptionHandler().build();

  /**
   * done runs only when the guard goes from $0 back to null, which happens once per outermost
   * call, and only if diagnostics are active at that point.
   */
  public static final CodeInjection FINAL_INJECTION =
      CodeInjection.Builder.withPayload(
          "if (" + SourceGen.compareAndSetFirstInstrumenter(
                      FIRST_DIAGNOSTICS_INSTRUMENTER_FIELD,
                      "$0",
                      "null")
                + ") { "
                + "if (" + Hook.Diagnostics.invokeReturnBoolean("isActive") + ") {"
                  + Hook.Diagnostics.invoke("done")
                + "}"
            + "}"

      ).wrapInExceptionHandler().build();

}
