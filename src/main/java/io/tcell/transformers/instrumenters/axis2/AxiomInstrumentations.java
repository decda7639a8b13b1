/*
 * Reports each XML element's local name and returned text to AppSensor as an additional post
 * parameter whenever OMElementImpl.getText runs. Reporting happens only while the current thread's
 * SOAP instrumenter holder contains a value. The doPost instrumentation in Axis2Instrumentations
 * sets and clears that holder, so text read on a thread where no servlet has been stored is not
 * reported.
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

public class AxiomInstrumentations extends InstrumentationList {
    public AxiomInstrumentations() {
        // The injected field is looked up with the same quoted key that the AxisServlet
        // instrumentation uses. The after-method payload casts the field's get() result to
        // AtomicReference and passes getLocalName() and $_, the text getText returned.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(InstrumentationType.Class)
                .addTargetClassName("org/apache/axiom/om/impl/llom/OMElementImpl")
                .addTargetMethod("getText")
                .injectConstantField(FieldInjection.Builder.create(
                        ThreadLocal.class.getName(),
                        Axis2Instrumentations.TCELL_SOAP_INSTRUMENTER,
                        String.format("(%s) %s", ThreadLocal.class.getName(), SourceGen.invoke(
                                Hook.RequestStateRepo.getClassName(),
                                "getFirstInstrumenterRef",
                                Axis2Instrumentations.TCELL_SOAP_INSTRUMENTER_KEY)))
                        .build()
                )
                .injectAfterMethod(CodeInjection.Builder
                        .withPayload(String.format(""
                                        + "if (((%s) %s.get()).get() != null) { %s }",
                                AtomicReference.class.getName(),
                                Axis2Instrumentations.TCELL_SOAP_INSTRUMENTER,
                                Hook.AppSensor.invoke("putAdditionalPostParameter", "getLocalName()", "$_")
                        )).wrapInExceptionHandler()
                        .build())
                .build());
    }
}
