/*
 * Stops Jira's gzip filter from turning on compression when a tcell response wrapper sits anywhere
 * in the chain of servlet response wrappers. Code injected before the private activateGzip method
 * returns early, so the rest of that method is skipped.
 */
package io.tcell.transformers.instrumenters.jira;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instrument Jira's com.atlassian.gzipfilter.SelectingResponseWrapper
 * <p/>
 * Gzip is not activated when the response is already wrapped by a tcell response wrapper.
 */
public class JiraInstrumentations extends InstrumentationList {

  public JiraInstrumentations() {

    // Starting from getResponse(), the payload unwraps each HttpServletResponseWrapper layer and
    // returns once a layer's class name starts with "io.tcell". It stops at the first response
    // that is not such a wrapper, and gzip then proceeds as usual. Failures in the payload go to
    // the exception handler.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
        .addTargetClassName("com/atlassian/gzipfilter/SelectingResponseWrapper")
        .addTargetMethod("activateGzip")
        .isPrivateMethod()
        .ignoreInTest()
        .injectBeforeMethod(CodeInjection.Builder
            .withPayload("javax.servlet.ServletResponse res = getResponse();" +
                "while(res instanceof javax.servlet.http.HttpServletResponseWrapper) {" +
                "   if (res.getClass().getName().startsWith(\"io.tcell\")) {" +
                "       return;" +
                "   }" +
                "   res = ((javax.servlet.http.HttpServletResponseWrapper) res).getResponse();" +
                "}")
            .wrapInExceptionHandler()
            .build()
        ).build()
    );

  }

}
