package io.tcellagent.hooks.v0.login;

/**
 * Stand-in for the vendor's hooks library, which cannot be had here: only what the agent's
 * instrumentation names.
 */
public enum LoginStatus {
    SUCCESS("login-success"), FAILURE("login-failure");

    private final String value;

    LoginStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
