package io.tcell.transformers.instrumenters.wildfly;

import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.wildfly.feature.AgentDetailsInstrumentation;

/**
 * Instrumentation list which will be used for feature implementation
 * single instrumentation list per feature
 */
public class WildflyInstrumentation extends InstrumentationList {
  /**
   * WildFly registers only agent details.
   */
  public WildflyInstrumentation() {
    addInstrumentation(new AgentDetailsInstrumentation());
  }
}
