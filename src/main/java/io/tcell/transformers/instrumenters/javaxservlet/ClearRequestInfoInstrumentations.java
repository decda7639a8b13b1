/*
 * Generates snippets that clear the stored per-request info at the start of the outermost
 * instrumented call on a thread. They are guarded by a ThreadLocal field fetched by name from the
 * request-state class, and the finally snippet releases that guard.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;

public class ClearRequestInfoInstrumentations extends InstrumentationList {

  private static final String FIRST_CLEAR_INFO_INSTRUMENTER_FIELD =
      "TCELL_CLEAR_INFO_INSTRUMENTER";

  private static final String FIRST_CLEAR_INFO_INSTRUMENTER_FIELD_KEY =
      '"' + FIRST_CLEAR_INFO_INSTRUMENTER_FIELD +  '"';

  public static final FieldInjection constantInjection =
      FieldInjection.Builder.create(
          ThreadLocal.class.getName(),
          FIRST_CLEAR_INFO_INSTRUMENTER_FIELD,
          String.format("(%s) %s", ThreadLocal.class.getName(),
              SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef",
                  FIRST_CLEAR_INFO_INSTRUMENTER_FIELD_KEY))

      ).build();

  /**
   * Only the call that moves the guard from null to $0 does the clearing, so a nested instrumented
   * call does not wipe data that the outer call has already stored.
   */
  public static final CodeInjection beforeInjection =
      CodeInjection.Builder.withPayload(
          "if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_CLEAR_INFO_INSTRUMENTER_FIELD, "null", "$0")
              + ") {"
              + Hook.RequestStateRepo.invoke("clearRequestInfo")
              + "}"
      ).wrapInExceptionHandler().build();

  /**
   * Returns the guard to null so that the next request on this thread clears the info again.
   */
  public static final CodeInjection finallyInjection =
      CodeInjection.Builder.withPayload(
          SourceGen.compareAndSetFirstInstrumenter(FIRST_CLEAR_INFO_INSTRUMENTER_FIELD, "$0", "null") + ";"
      ).wrapInExceptionHandler().build();

}
