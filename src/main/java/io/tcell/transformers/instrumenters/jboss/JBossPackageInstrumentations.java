/*
 * Registers a class instrumentation that injects code after every constructor of the JBoss VFS
 * VirtualFile class, so that jar files opened through the virtual file system are reported to the
 * server agent as packages.
 */
package io.tcell.transformers.instrumenters.jboss;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JBossPackageInstrumentations extends InstrumentationList {

    public JBossPackageInstrumentations() {

        // The payload runs only when the first constructor argument is non-null and ends in
        // ".jar". It then resolves the physical file's URL, traces it, and passes it to the
        // agent's registerPackage hook. Exceptions are handled by the wrapper, and the injection
        // is skipped in tests.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/jboss/vfs/VirtualFile")
                .setAfterAllConstructorsInjection(CodeInjection.Builder.withPayload(
                        "if ($1 != null && $1.endsWith(\".jar\")) {" +
                                "java.net.URL fileURL = getPhysicalFile().toURL();" +
                                LogSourceGen.traceValue("VirtualFile physical URL", "fileURL") +
                                Hook.ServerAgent.invoke("registerPackage", "fileURL") +
                                "}")
                        .wrapInExceptionHandler()
                        .build()
                ).ignoreInTest()
                .build());

    }

}
