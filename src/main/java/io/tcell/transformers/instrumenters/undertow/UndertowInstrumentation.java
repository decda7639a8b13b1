package io.tcell.transformers.instrumenters.undertow;

import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.undertow.feature.AgentDetailsInstrumentation;
import io.tcell.transformers.instrumenters.undertow.feature.ResponseHeaderInstrumentation;

/**
 * Registers the Undertow feature instrumentations: the response header check and the agent details.
 */
public class UndertowInstrumentation extends InstrumentationList {

  public UndertowInstrumentation() {
    addInstrumentation(new ResponseHeaderInstrumentation());

    addInstrumentation(new AgentDetailsInstrumentation());
  }
}
