package io.tcellagent.hooks.v0.frameworks.play.v2_3;

/**
 * Stand-in for the vendor's hooks library, which cannot be had here: the agent instruments these
 * methods to take a Play 2.3 application's session and user ids for the request.
 */
public class TCellSettings {
    public static void setSessionId(Object playRequest, String sessionId) {
    }

    public static void setUserId(Object playRequest, String userId) {
    }
}
