/*
 * Gives each Tomcat request a tracking id attribute and a fresh HashMap attribute. Both are set
 * before the connector Request's finishRequest and before the HTTP/1.1 and AJP processors'
 * prepareRequest. The id is a random UUID string created only when the attribute is absent, so an
 * id already set on the same request survives. The map is replaced with a new empty one every
 * time.
 */
package io.tcell.transformers.instrumenters.tomcat;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class TomcatRequestInstrumentationList extends InstrumentationList {
  public TomcatRequestInstrumentationList() {
    // On the connector Request, getRequest() and getContext() must both be non-null; without a
    // context the attributes are not touched.
    CodeInjection addBaseHashMapAndTidInRequest = CodeInjection.Builder.withPayload(
      "if (getRequest() != null && getContext() != null) { " +
      " if(getRequest().getAttribute(\"io.tcell.agent.request.tid\")==null) { " +
                   "     getRequest().setAttribute(\"io.tcell.agent.request.tid\",java.util.UUID.randomUUID().toString()); " +
                   " } " +
      " getRequest().setAttribute(\"io.tcell.agent.request.baseHashMap\", new java.util.HashMap());" +
      "}"
    ).wrapInExceptionHandler().build();

    addInstrumentation(TCellInstrumentation.Builder
      .withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("org/apache/catalina/connector/Request")
      .addFixedDependency("org.apache.coyote.Request")
      .setTargetMethod("finishRequest")
      .injectBeforeMethod(addBaseHashMapAndTidInRequest)
      .build()
    );

    // The processor payload runs the same steps but checks only getRequest(). It is shared by the
    // two processor instrumentations below.
    CodeInjection addBaseHashMapAndTidInProcessor = CodeInjection.Builder.withPayload(
      "if (getRequest() != null) {" +
        "if(getRequest().getAttribute(\"io.tcell.agent.request.tid\")==null) {" +
             "   getRequest().setAttribute(\"io.tcell.agent.request.tid\",java.util.UUID.randomUUID().toString());" +
        "}" +
        "getRequest().setAttribute(\"io.tcell.agent.request.baseHashMap\", new java.util.HashMap());" +
      "}"
    ).wrapInExceptionHandler().build();
    addInstrumentation(TCellInstrumentation.Builder
      .withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("org/apache/coyote/http11/AbstractHttp11Processor")
      .addFixedDependency("org.apache.coyote.ActionCode")
      .setTargetMethod("prepareRequest")
      .injectBeforeMethod(addBaseHashMapAndTidInProcessor)
      .build()
    );
    // AJP reuses the same injection; unlike the HTTP/1.1 entry, it declares no fixed dependency.
    addInstrumentation(TCellInstrumentation.Builder
      .withType(TCellInstrumentation.InstrumentationType.Class)
      .addTargetClassName("org/apache/coyote/ajp/AbstractAjpProcessor")
      .setTargetMethod("prepareRequest")
      .injectBeforeMethod(addBaseHashMapAndTidInProcessor)
      .build()
    );
  }
}
