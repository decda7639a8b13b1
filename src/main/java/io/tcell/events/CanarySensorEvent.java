/*
 * Event of type canary that records a canary id, remote address, uri and session id; Jackson
 * ignores unknown properties when reading it.
 */
package io.tcell.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CanarySensorEvent extends Event {

    public String canaryId;
    public String remoteAddr;
    @Sanitization(SanitizationType.STRIP_URI)
    public String uri;
    public String sid;

    public CanarySensorEvent() {
        super("canary");
    }

    /**
     * Calls super directly rather than this(), so it sets event_type exactly as the no-argument
     * constructor does.
     */
    public CanarySensorEvent(String id, String remoteAddr, String uri, String sid) {
        super("canary");
        this.canaryId = id;
        this.remoteAddr = remoteAddr;
        this.uri = uri;
        this.sid = sid;
    };

    public void setCanaryId(String id) {
        this.canaryId = id;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    /**
     * Writes the uri field despite the different method name; that field carries the STRIP_URI
     * marker.
     */
    public void setDocumentUri(String uri) {
        this.uri = uri;
    }

    public void setSessionId(String sid) {
        this.sid = sid;
    }
}
