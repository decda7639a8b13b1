/*
 * Groups the Jetty feature instrumentations for routes, agent details and response headers into
 * one list, added in that order.
 */
package io.tcell.transformers.instrumenters.jetty;

import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.jetty.feature.AgentDetailsInstrumentation;
import io.tcell.transformers.instrumenters.jetty.feature.ResponseHeaderInstrumentation;
import io.tcell.transformers.instrumenters.jetty.feature.RouteInstrumentation;

public class JettyInstrumentation extends InstrumentationList {

    public JettyInstrumentation() {
        addInstrumentation(new RouteInstrumentation());

        addInstrumentation(new AgentDetailsInstrumentation());
        addInstrumentation(new ResponseHeaderInstrumentation());
    }

}
