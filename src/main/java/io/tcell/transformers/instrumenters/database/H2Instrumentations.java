/*
 * After each cursor move on H2's JdbcResultSet, the current row number is reported to the request
 * state as a database row accessed. Reporting happens only when AppSensor is enabled and
 * large-database-results tracking is on. The && short-circuits, so isLargeDbResultsEnabled is not
 * called when the enablement hint is false.
 */
package io.tcell.transformers.instrumenters.database;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.TCellInstrumentation.InstrumentationType;

public class H2Instrumentations extends InstrumentationList {
    public H2Instrumentations() {
        // getRow() is read after the move has happened. Under JDBC it returns 0 when there is no
        // current row, so a next() that runs past the last row reports 0.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Class)
                .addTargetClassName("org/h2/jdbc/JdbcResultSet")
                .addTargetMethod("next")
                .addTargetMethod("last")
                .addTargetMethod("relative")
                .addTargetMethod("absolute")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(""
                                + "if (" + Hook.AppSensor.invokeEnablementHint() + " && " +
                                Hook.AppSensor.invokeReturnBoolean("isLargeDbResultsEnabled") +
                                ") {" +
                                Hook.RequestStateRepo.invoke("setRequestDatabaseRowAccessed", "Integer.valueOf(getRow())")
                                + "}")
                        .wrapInExceptionHandler()
                        .build())
                .build());

    }
}
