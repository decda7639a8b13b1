/*
 * Instruments classes implementing the MySQL driver's RowData interface. After each
 * cursor-positioning call, the current row number is reported to the request state. Reporting
 * happens only when AppSensor and large-database-results tracking are enabled.
 */
package io.tcell.transformers.instrumenters.database;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.TCellInstrumentation.InstrumentationType;

public class MysqlInstrumentations extends InstrumentationList {
    public MysqlInstrumentations() {
        // isDynamic() is tested first, so row data reporting true skips both hook calls.
        // getCurrentRowNumber() is read after the move. Because the target is an interface,
        // setTestClass names the concrete RowDataStatic class used when testing this
        // instrumentation.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Interface)
                .addTargetClassName("com.mysql.jdbc.RowData")
                .addTargetMethod("next")
                .addTargetMethod("setCurrentRow")
                .addTargetMethod("beforeLast")
                .addTargetMethod("getAt")
                .addTargetMethod("moveRowRelative")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(""
                                + "if (!isDynamic() && " + Hook.AppSensor.invokeEnablementHint() + " && " +
                                Hook.AppSensor.invokeReturnBoolean("isLargeDbResultsEnabled") +
                                ") {" +
                                Hook.RequestStateRepo.invoke("setRequestDatabaseRowAccessed", "Integer.valueOf(getCurrentRowNumber())")
                                + "}")
                        .wrapInExceptionHandler()
                        .build())
                .setTestClass("com.mysql.jdbc.RowDataStatic")
                .build());

    }
}
