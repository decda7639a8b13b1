/*
 * Generates snippets that register the class loader of the instrumented object's class through
 * addWebAppClassLoader on the outermost instrumented call of each thread. They use a ThreadLocal
 * guard field: it is taken from null to $0 before the call and returned to null in the finally
 * snippet.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.SourceGen;

public class ClassLoaderInstrumentation {

  private static final String FIRST_CLASS_LOADING_INSTRUMENTER_FIELD =
      "TCELL_CLASS_LOADING_INSTRUMENTER";

  private static final String FIRST_CLASS_LOADING_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_CLASS_LOADING_INSTRUMENTER_FIELD +  '"';

  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_CLASS_LOADING_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_CLASS_LOADING_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * The guard means that nested instrumented calls on one thread register the loader only once for
   * each outermost call.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          "if (" + SourceGen.compareAndSetFirstInstrumenter(
              FIRST_CLASS_LOADING_INSTRUMENTER_FIELD, "null", "$0") + ") { "
          + Hook.ClassLoader.invoke("addWebAppClassLoader", "getClass().getClassLoader()")
          + "}"
      ).wrapInExceptionHandler().build();

  /**
   * Releasing the guard lets the next request on this thread register the loader again.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
          SourceGen.compareAndSetFirstInstrumenter(FIRST_CLASS_LOADING_INSTRUMENTER_FIELD, "$0", "null")
          + ";"
      ).wrapInExceptionHandler().build();

}
