/*
 * Hooks Tomcat's catalina Response so that response headers are checked for the current request
 * just before finishResponse. The class gets a constant ThreadLocal field, and the header-check
 * code is emitted by the common ResponseHeaderInstrumentation. That class shares this one's simple
 * name, so it is written fully qualified.
 */
package io.tcell.transformers.instrumenters.tomcat.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class ResponseHeaderInstrumentation extends InstrumentationList {
  public ResponseHeaderInstrumentation() {
    // The constant field holds the ThreadLocal obtained from
    // RequestStateRepo.getFirstInstrumenterRef under the common field key. It is created once per
    // instrumented class, not per call. The fixed dependencies are the request, response and
    // servlet types that the generated check code refers to. getRequest() and getResponse() are
    // passed as source text and resolve on the instrumented Response.
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/apache/catalina/connector/Response")
            .addFixedDependency("org.apache.catalina.connector.Request")
            .addFixedDependency("org.apache.coyote.Response")
            .addFixedDependency("org.apache.coyote.Request")
            .addFixedDependency("javax.servlet.ServletRequest")
            .addFixedDependency("javax.servlet.ServletResponse")
            .addTargetMethod("finishResponse")
            .injectConstantField(
                FieldInjection.Builder.create(
                        ThreadLocal.class.getName(),
                        io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.FIRST_HEADERS_INSTRUMENTER_FIELD,
                        String.format(
                            "(%s) %s",
                            ThreadLocal.class.getName(),
                            SourceGen.invoke(
                                Hook.RequestStateRepo.getClassName(),
                                "getFirstInstrumenterRef",
                                io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.FIRST_HEADERS_INSTRUMENTER_FIELD_KEY)))
                    .build())
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(
                        LogSourceGen.trace(
                                "Header Instrumentation - Tomcat finishResponse - before")
                            + io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation
                                .checkHeadersForRequest("getRequest()", "getResponse()"))
                    .wrapInExceptionHandler()
                    .build())
            .build());
  }
}
