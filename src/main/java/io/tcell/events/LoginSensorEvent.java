/*
 * Event of kind "login" describing one login attempt: the request's user agent, referrer, address,
 * header names, document URI and session, plus the user id, whether the user was valid, and a
 * password id. Unknown JSON properties are ignored when it is read. The full constructor also sets
 * the inherited source field to the id of the origin, such as a LoginEventSource id. toString
 * leaves out source and password_id.
 */
package io.tcell.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginSensorEvent extends Event {
    public String event_name;
    public String user_agent;
    public String referrer;
    public String remote_addr;
    public String[] header_keys;
    public String user_id;
    public String document_uri;
    public String session;
    /**
     * A Boolean rather than boolean, so it can stay null when validity is not set.
     */
    public Boolean user_valid;
    public String password_id;

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public void setUser_agent(String user_agent) {
        this.user_agent = user_agent;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void setRemote_addr(String remote_addr) {
        this.remote_addr = remote_addr;
    }

    public void setHeader_keys(String[] header_keys) {
        this.header_keys = header_keys;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setDocument_uri(String document_uri) {
        this.document_uri = document_uri;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setUser_valid(Boolean user_valid) {
        this.user_valid = user_valid;
    }

    /**
     * The method name differs from the setter pattern used above, but it writes password_id.
     */
    public void setPasswordId(String user_password_id) {
        this.password_id = user_password_id;
    }

    public LoginSensorEvent() {
        super("login");
    }

    /**
     * The user_password argument is stored into password_id.
     */
    public LoginSensorEvent(String eventSourceId, String event_name, String user_agent, String referrer, String remote_addr, String[] header_keys, String user_id, String document_uri, String session, Boolean user_valid, String user_password) {
        super("login");
        // source is not declared here; it is inherited from Event.
        this.source = eventSourceId;
        this.event_name = event_name;
        this.user_agent = user_agent;
        this.referrer = referrer;
        this.remote_addr = remote_addr;
        this.header_keys = header_keys;
        this.user_id = user_id;
        this.document_uri = document_uri;
        this.session = session;
        this.user_valid = user_valid;
        this.password_id = user_password;
    }

    /**
     * Header names are printed through Arrays.toString, so a null array prints as null.
     */
    public String toString() {
        return "LoginSensorEvent{" +
                "event_name='" + event_name + '\'' +
                ", user_agent='" + user_agent + '\'' +
                ", referrer='" + referrer + '\'' +
                ", remote_addr='" + remote_addr + '\'' +
                ", header_keys=" + Arrays.toString(header_keys) +
                ", user_id='" + user_id + '\'' +
                ", document_uri='" + document_uri + '\'' +
                ", session='" + session + '\'' +
                ", user_valid=" + user_valid +
                '}';
    }
}
