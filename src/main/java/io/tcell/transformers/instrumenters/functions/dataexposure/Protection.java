/*
 * Base for protections: holds the rule id and the action sets per sink, and leaves writing event
 * details to each subclass.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import io.tcell.events.DataExposureEvent;

import java.util.Map;
import java.util.Set;

public abstract class Protection {
    protected String rule;
    private Map<String, Set<String>> actions;

    public Protection(String rule, Map<String, Set<String>> actions) {
        this.rule = rule;
        this.actions = actions;
    }

    public abstract void writeToEvent(DataExposureEvent ev);

    /**
     * Returns null when the sink has no entry.
     */
    public Set<String> getActions(String sink) {
        return actions.get(sink);
    }

}
