/*
 * Event of kind "fingerprint" holding a request's user agent, IP address, session id and user id.
 */
package io.tcell.events;

public class HTTPFingerprintSensorEvent extends Event {
    public String ua;
    public String ip;
    public String sid;
    
    /**
     * Of these fields only uid carries the HMAC sanitization type.
     */
    @Sanitization(SanitizationType.HMAC)
    public String uid;

    public HTTPFingerprintSensorEvent() {
        super("fingerprint");
    }

    public HTTPFingerprintSensorEvent(String ua, String ip, String sid, String uid) {
        this();
        this.ua = ua;
        this.ip = ip;
        this.sid = sid;
        this.uid = uid;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
