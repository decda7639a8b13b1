/*
 * Event of type as, built either empty and then filled through setters, or through the
 * all-argument constructor. Both paths run the no-argument constructor first, so cnt starts at 1.
 * The uri field carries a STRIP_URI sanitization marker, and the optional meta object holds extra
 * detail such as header lists and sizes. Some setters use names that differ from their fields:
 * setIp writes remote_addr and setRou writes rid.
 */
package io.tcell.events;

import java.util.List;

public class AppSensorEvent extends Event {

    public String dp;
    public String param;
    public int cnt;
    public String m;
    @Sanitization(SanitizationType.STRIP_URI)
    public String uri;
    public String data;
    public String rid;
    public String payload;
    public String sid;
    public String uid;
    public String pattern;
    public String full_uri;
    public String remote_addr;
    public AppSensorEventMeta meta;


    public AppSensorEvent() {
        super("as");
        // Sets the count to one by default, so a single occurrence needs no setCnt call.
        this.cnt = 1;
    }

    /**
     * The rou argument is stored in rid and remoteAddr in remote_addr. This constructor never sets
     * meta, so it stays null.
     */
    public AppSensorEvent(String dp, String param, String uri, String remoteAddr, String rou, String data, String m, String payload, String sid, String uid, String pattern, String fullUri) {
        this();
        this.dp = dp;
        this.param = param;
        this.uri = uri;
        this.remote_addr = remoteAddr;
        this.rid = rou;
        this.data = data;
        this.m = m;
        this.payload = payload;
        this.sid = sid;
        this.uid = uid;
        this.pattern = pattern;
        this.full_uri = fullUri;
    }


    public void setDp(String dp) {
        this.dp = dp;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setCnt(int c) {
        this.cnt = c;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setIp(String remoteAddr) {
        this.remote_addr = remoteAddr;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setRou(String rou) {
        this.rid = rou;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setFullUri(String fullUri) {
        this.full_uri = fullUri;
    }

    /**
     * Optional detail block. Its numeric fields are Long objects, so unset values stay null rather
     * than zero.
     */
    public static class AppSensorEventMeta {
        public String jpath;
        public String l;
        public Long sz;
        public Long code;
        public Long rows;
        public List<Header> h;
        public Long num_headers;
        public List<HeaderSize> summary;

        public AppSensorEventMeta() {
        }
    }

    public static class Header {
        public String n;
        public String v;
    }

    public static class HeaderSize {
        public String n;
        public Long s;
    }
}
