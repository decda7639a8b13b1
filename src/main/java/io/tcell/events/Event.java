/*
 * Base for all events. It holds the event_type given by the subclass, which defaults to UNKNOWN,
 * plus a source and an offset starting at zero.
 */
package io.tcell.events;

import java.io.Serializable;

public class Event implements Serializable {

    public Event() {
        this("UNKNOWN");
    }

    public Event(String eventType) {
        this.event_type = eventType;
    }

    public String event_type;
    @Sanitization(SanitizationType.EVENT_SOURCE)
    public String source;
    public long offset = 0L;
}
