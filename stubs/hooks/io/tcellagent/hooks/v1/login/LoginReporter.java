package io.tcellagent.hooks.v1.login;

/**
 * Stand-in for the vendor's hooks library, which cannot be had here: the agent instruments these
 * methods to report logins, reading their parameters by name (compile with debug info).
 */
public class LoginReporter {
    public static void instrumentedRegisterLoginEvent(LoginStatus event, String userId, String userAgent, String referrer,
                                                      String remoteAddr, String[] headerKeys, String documentUri,
                                                      String session, Boolean userValid) {
    }

    public static void instrumentedRegisterLoginEvent(LoginStatus event, String userId, String userAgent, String referrer,
                                                      String remoteAddr, String[] headerKeys, String documentUri,
                                                      String session, Boolean userValid, String password) {
    }

    public static void registerLoginCredentials(String username, String password, String remoteAddr, String documentUri, String sessionId) {
    }
}
