/*
 * Where a login event came from, each constant with its short id.
 */
package io.tcell.events;

public enum LoginEventSource {
    LoginHook("hook"),
    SpringSecurity("spring"),
    JaasLogin("jaas"),
    HudsonLogin("hudson");

    private final String id;

    LoginEventSource(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
}
