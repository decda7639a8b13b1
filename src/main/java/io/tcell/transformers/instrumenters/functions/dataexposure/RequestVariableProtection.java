/*
 * A protection for a request variable in a named context, written to an event of type "req" with
 * the rule, context and variable name.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import io.tcell.events.DataExposureEvent;

import java.util.Map;
import java.util.Set;

public class RequestVariableProtection extends Protection {
    private final String variableName;
    private final String context;

    public RequestVariableProtection(String rule, Map<String, Set<String>> actions, String context, String varName) {
        super(rule, actions);
        this.context = context;
        this.variableName = varName;
    }

    /**
     * The variable name is the policy's spelling as passed by checkRequestProtection, not the name
     * that was looked up.
     */
    @Override
    public void writeToEvent(DataExposureEvent ev) {
        ev.rule = rule;
        ev.type = "req";
        ev.context = context;
        ev.variable = variableName;
    }
}
