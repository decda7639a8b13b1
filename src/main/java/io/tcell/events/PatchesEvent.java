/*
 * Event of type patches. Whichever constructor is used, action defaults to blocked. The full
 * constructor stores method in m and contentSize in sz.
 */
package io.tcell.events;

import java.util.List;
import java.util.Map;

public class PatchesEvent extends Event {

    public PatchesEvent() {
        super("patches");
    }

    /**
     * The payload list is stored by reference, so later changes to it show up in the event.
     */
    public PatchesEvent(String method, String patches_pid, String rule_id, String regex_pid, List<Map<String, String>> payload, String remoteAddr, String uri, Long contentSize) {
        super("patches");
        this.m = method;
        this.patches_pid = patches_pid;
        this.rule_id = rule_id;
        this.regex_pid = regex_pid;
        this.payload = payload;
        this.remote_addr = remoteAddr;
        this.uri = uri;
        this.sz = contentSize;
    }

    public String action = "blocked";
    public String remote_addr;
    @Sanitization(SanitizationType.STRIP_URI)
    public String uri;
    public String m;
    public Long sz; // The length of the request content.
    public String regex_pid;
    public String rule_id;
    public String patches_pid;
    public List<Map<String, String>> payload;
}
