/*
 * Adds one class-level instrumentation on Jetty's org/eclipse/jetty/server/Server doStart,
 * injecting code before the method body that logs a trace line and then calls the ServerAgent
 * hook's applicationFrameworkInfo.
 */
package io.tcell.transformers.instrumenters.jetty.feature;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.TCellInstrumentation.InstrumentationType;

public class AgentDetailsInstrumentation extends InstrumentationList {
    public AgentDetailsInstrumentation() {
    	// The payload is source text, so the escaped "\"Jetty\"" becomes a string literal and
    	// getVersion() is evaluated inside the instrumented doStart.
    	addInstrumentation(
    			TCellInstrumentation.Builder
	    	        .withType(InstrumentationType.Class)
	    	        .addTargetClassName("org/eclipse/jetty/server/Server")
    			    .addTargetMethod("doStart")
	    			.injectBeforeMethod(
	    					CodeInjection.Builder
	                        .withPayload(
	                        		LogSourceGen.trace("Agent Details Instrumentation - org/eclipse/jetty/server/Server doStart - before")
	                            + Hook.ServerAgent.invoke("applicationFrameworkInfo", "\"Jetty\"", "getVersion()"))
	    	                .wrapInExceptionHandler()
	                        .build())
	                  .build());
    }

}
