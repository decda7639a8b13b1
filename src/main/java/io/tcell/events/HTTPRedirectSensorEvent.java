/*
 * Event of kind "redirect" describing one HTTP redirect: target, source URI and domain, client
 * address, method, status code, and route and session ids. Unknown JSON properties are ignored
 * when it is read. Setters use camel-case names and write the snake-case public fields.
 */
package io.tcell.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HTTPRedirectSensorEvent extends Event {
    public String to;

    /**
     * Only the source URI carries the STRIP_URI sanitization type.
     */
    @Sanitization(SanitizationType.STRIP_URI)
    public String from;

    public String from_domain;
    public String remote_addr;
    public String method;
    public String rid;
    public String sid;
    public int status_code;

    public HTTPRedirectSensorEvent() {
        super("redirect");
    }

    public HTTPRedirectSensorEvent(String to, String from, String fromDomain, String remoteAddr, String method, String rid, String sid, int statusCode) {
        this();
        this.to = to;
        this.from = from;
        this.from_domain = fromDomain;
        this.remote_addr = remoteAddr;
        this.method = method;
        this.rid = rid;
        this.sid = sid;
        this.status_code = statusCode;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromDomain(String fromDomain) {
        this.from_domain = fromDomain;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remote_addr = remoteAddr;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setStatusCode(int statusCode) {
        this.status_code = statusCode;
    }

    public void setRouteId(String rid) {
        this.rid = rid;
    }

    public void setSessionId(String sid) {
        this.sid = sid;
    }
}
