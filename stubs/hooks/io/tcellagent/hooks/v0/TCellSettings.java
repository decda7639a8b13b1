package io.tcellagent.hooks.v0;

/**
 * Stand-in for the vendor's hooks library, which cannot be had here: the agent instruments these
 * methods to take the application's session and user ids for the current request.
 */
public class TCellSettings {
    public static void setSessionId(String sessionId) {
    }

    public static void setUserId(String userId) {
    }
}
