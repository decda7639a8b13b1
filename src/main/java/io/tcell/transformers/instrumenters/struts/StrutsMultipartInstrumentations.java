/*
 * After a Struts multipart request handler processes a request, its text form fields are passed to
 * the app sensor as extra POST parameters.
 */
package io.tcell.transformers.instrumenters.struts;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class StrutsMultipartInstrumentations extends InstrumentationList {
  public StrutsMultipartInstrumentations() {
    // getTextElements() is unqualified, so it is called on the instrumented handler itself. The
    // test class names the concrete implementation used to check this interface injection.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("org.apache.struts.upload.MultipartRequestHandler")
            .addTargetMethod("handleRequest")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                        Hook.AppSensor.invoke("putAdditionalPostParameters", "getTextElements()"))
                    .wrapInExceptionHandler()
                    .build())
            .setTestClass("org.apache.struts.upload.CommonsMultipartRequestHandler")
            .build());
  }
}
