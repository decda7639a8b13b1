/*
 * Event of type login, built fluently. The constructor fixes the success flag, and each chained
 * method sets one private field and returns the same instance; getters read the fields back.
 * Fields left unset stay null. headerKeys starts as an empty list and accumulates entries across
 * calls.
 */
package io.tcell.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginEvent extends Event {

    private boolean loginSuccess;
    private String userAgent;
    private String referrer;
    private String remoteAddr;

    private List<String> headerKeys = new ArrayList<>();

    private String userId;
    private String requestUri;
    private String session;
    private Boolean userValid;
    private String password;


    /**
     * Only the success flag is required. It is a primitive, so it is always true or false, never
     * null.
     */
    public LoginEvent(boolean loginSuccess) {
        super("login");
        this.loginSuccess = loginSuccess;
    }

    public LoginEvent userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public LoginEvent referrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public LoginEvent remoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
        return this;
    }

    /**
     * Appends rather than replaces, so calling it twice keeps both batches, duplicates included; a
     * null array throws NullPointerException.
     */
    public LoginEvent headerKeys(String[] headerKeys) {
        this.headerKeys.addAll(Arrays.asList(headerKeys));
        return this;
    }

    public LoginEvent userId(String userId) {
        this.userId = userId;
        return this;
    }

    public LoginEvent requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public LoginEvent session(String session) {
        this.session = session;
        return this;
    }

    /**
     * Takes a boxed Boolean, so the value may stay null, which is distinct from false, and
     * isUserValid then returns that null.
     */
    public LoginEvent userValid(Boolean userValid) {
        this.userValid = userValid;
        return this;
    }

    public LoginEvent password(String password) {
        this.password = password;
        return this;
    }

    public boolean isLoginSuccessful() {
        return loginSuccess;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    /**
     * Returns the event's own list, so a caller that modifies it changes the event.
     */
    public List<String> getHeaderKeys() {
        return headerKeys;
    }

    public String getUserId() {
        return userId;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getSession() {
        return session;
    }

    public Boolean isUserValid() {
        return userValid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Leaves out password and session, so neither value appears in the string.
     */
    @Override
    public String toString() {
        return "LoginEvent{" +
                "loginSuccess?='" + loginSuccess + '\'' +
                ", userAgent='" + userAgent + '\'' +
                ", referrer='" + referrer + '\'' +
                ", remoteAddr='" + remoteAddr + '\'' +
                ", headerKeys=" + headerKeys +
                ", userId='" + userId + '\'' +
                ", requestUri='" + requestUri + '\'' +
                ", userValid=" + userValid +
                '}';
    }
}
