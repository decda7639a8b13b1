/*
 * Routes every constructed java.sql.SQLException to AppSensor through two instrumentations that
 * must both be applied. Each SQLException constructor calls
 * JDKInstrumentationDelegate.sqlException reflectively, and the delegate's method is instrumented
 * to pass its argument to the hook. The reflective lookup through the system class loader is used
 * because code in a JDK class cannot refer directly to a class from the application class path.
 */
package io.tcell.transformers.instrumenters.database;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.TCellInstrumentation.InstrumentationType;

public class JdbcInstrumentations extends InstrumentationList {

    public JdbcInstrumentations() {
        // Hook SQLException constructors.  The delegate is invoked reflectively through the system class loader;
        // the delegate itself is instrumented separately below.
        addInstrumentation(TCellInstrumentation.Builder.withType(InstrumentationType.Class)
                .addTargetClassName("java/sql/SQLException")
                .setAfterAllConstructorsInjection(CodeInjection.Builder
                        .withPayload("Class.forName(\"io.tcell.transformers.instrumenters.functions.JDKInstrumentationDelegate\", true, ClassLoader.getSystemClassLoader()).getMethod(\"sqlException\", new Class[]{Exception.class}).invoke(null, new Object[]{$0});")
                        .wrapInExceptionHandler().build())
                .build());
        // Here $1 is the exception that the constructor payload passed as $0, that is, the newly
        // built SQLException. Without this second instrumentation, the reflective call still runs,
        // but nothing reaches AppSensor.
        addInstrumentation(TCellInstrumentation.Builder.withType(InstrumentationType.Class)
                .addTargetClassName("io/tcell/transformers/instrumenters/functions/JDKInstrumentationDelegate")
                .setTargetMethod("sqlException")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload("" + Hook.AppSensor.invoke("sqlException", "$1"))
                        .wrapInExceptionHandler().build())
                .build());
    }

}
