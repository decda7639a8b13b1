/*
 * Three Axis2 instrumentations are registered here. After AxisEngine.receive, the request's route
 * URL is recorded as "service.operation". AxisServlet.doPost stores the first servlet instance for
 * the thread in a thread-local AtomicReference and clears it in a finally block. After
 * AxisService.addOperation, the new operation is reported to AppRoutes as a route in the same
 * "service.operation" form. The doPost marker is the shared state that the Axiom getText
 * instrumentation checks, so element text is reported only while a doPost on that thread has
 * stored itself.
 */
package io.tcell.transformers.instrumenters.axis2;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.TCellInstrumentation.InstrumentationType;

import java.util.concurrent.atomic.AtomicReference;

public class Axis2Instrumentations extends InstrumentationList {

    /**
     * Serves as the name of the constant field injected into each target class, and in quoted form
     * as the lookup key.
     */
    public static String TCELL_SOAP_INSTRUMENTER = "TCELL_SOAP_INSTRUMENTER";
    /**
     * Wraps the name in double quotes so it can be spliced into generated source as a string
     * literal argument to getFirstInstrumenterRef.
     */
    public static String TCELL_SOAP_INSTRUMENTER_KEY = String.format("\"%s\"", TCELL_SOAP_INSTRUMENTER);

    public Axis2Instrumentations() {
        // The payload runs after receive, so it sees the service and operation that receive
        // resolved on its first argument. If either is still null, no route is set. For example,
        // service "Echo" and operation "echoString" give the route "Echo.echoString".
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Class)
                .addTargetClassName("org/apache/axis2/engine/AxisEngine")
                .addTargetMethod("receive")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(
                                "if ($1.getAxisService() != null && $1.getAxisOperation() != null) {" +
                                "java.lang.StringBuilder routeUrlBuilder = new java.lang.StringBuilder();" +
                                "routeUrlBuilder.append($1.getAxisService().getName());" +
                                "routeUrlBuilder.append(\".\");" +
                                "routeUrlBuilder.append($1.getAxisOperation().getName());" +
                                Hook.RequestStateRepo.invoke("setRequestRouteUrl", "routeUrlBuilder.toString()") +
                                "}")
                        .wrapInExceptionHandler()
                        .build())
                .ignoreInTest()
                .build());

        // The finally payload clears the holder only when it still holds this exact instance. An
        // inner doPost whose compareAndSet(null, $0) failed therefore leaves the outer servlet in
        // place. When the enablement hint was false, nothing was stored, so the finally compare
        // fails and changes nothing.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Class)
                .addTargetClassName("org/apache/axis2/transport/http/AxisServlet")
                .addTargetMethod("doPost")

                // Thread-local reference holding the first servlet instance that handles the current request.
                .injectConstantField(FieldInjection.Builder.create(
                        ThreadLocal.class.getName(),
                        TCELL_SOAP_INSTRUMENTER,
                        String.format("(%s) %s", ThreadLocal.class.getName(), SourceGen.invoke(
                                Hook.RequestStateRepo.getClassName(),
                                "getFirstInstrumenterRef",
                                TCELL_SOAP_INSTRUMENTER_KEY)))
                        .build()
                )

                // Only the first servlet invocation stores itself; the finally block clears it again.
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                "if (" + Hook.AppSensor.invokeEnablementHint() + ") {" +
                                String.format("((%s) %s.get()).compareAndSet(null, $0);",
                                        AtomicReference.class.getName(), TCELL_SOAP_INSTRUMENTER) +
                                "}")
                        .wrapInExceptionHandler()
                        .build())
                .injectFinally(CodeInjection.Builder
                        .withPayload(String.format(""
                                        + "((%s) %s.get()).compareAndSet($0, null);",
                                AtomicReference.class.getName(),
                                TCELL_SOAP_INSTRUMENTER))
                        .wrapInExceptionHandler()
                        .build())

                .ignoreInTest()
                .build());

        // Here $0 is the AxisService and $1 the operation being added. The route string is built
        // the same way as in the receive payload, so registered routes match the route URLs
        // recorded for requests.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Class)
                .addTargetClassName("org/apache/axis2/description/AxisService")
                .addTargetMethod("addOperation")
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(""
                                + Hook.AppRoutes.invoke("appRoutesSensorEventLegacyMulti",
                                null,
                                "java.util.Collections.singleton($0.getName() + \".\" + $1.getName())", null))
                        .wrapInExceptionHandler()
                        .build())
                .ignoreInTest()
                .build());
    }
}
