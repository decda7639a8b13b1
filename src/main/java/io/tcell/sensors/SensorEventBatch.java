/*
 * Groups an event array with a uuid and a hostname; the array reference is stored as passed.
 */
package io.tcell.sensors;

import io.tcell.events.Event;

public class SensorEventBatch {
    public Event[] events;
    public String uuid;
    public String hostname;
    public SensorEventBatch(Event[] events, String uuid, String hostname) {
        this.events = events;
        this.uuid = uuid;
        this.hostname = hostname;
    }
}
