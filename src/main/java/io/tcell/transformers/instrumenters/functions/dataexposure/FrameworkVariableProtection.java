/*
 * A protection for a framework variable, such as the session id, that writes the rule and the
 * variable name to an event of type "fw".
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import io.tcell.events.DataExposureEvent;

import java.util.Map;
import java.util.Set;

public class FrameworkVariableProtection extends Protection {
    private final String variableName;

    public FrameworkVariableProtection(String rule, Map<String, Set<String>> actions, String varName) {
        super(rule, actions);
        this.variableName = varName;
    }

    @Override
    public void writeToEvent(DataExposureEvent ev) {
        ev.rule = rule;
        ev.type = "fw";
        ev.variable = variableName;
    }
}
