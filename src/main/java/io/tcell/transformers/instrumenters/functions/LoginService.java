/*
 * Turns login events from several entry points into one report to a native agent. Each public
 * method collects the user agent, referrer, forwarded header, remote address, header names, user
 * id, URI, session and validity flag, either from its own arguments or from the current request
 * context, and passes them to reportLogin. reportLogin stores any given session id on the request
 * state. It then resolves a client IP from the forwarded header and remote address and sends
 * everything to the NativeAgentAccess supplied at construction.
 */
package io.tcell.transformers.instrumenters.functions;

import java.util.Objects;

public class LoginService {
    private NativeAgentAccess nativeAgentAccess;

    public LoginService(NativeAgentAccess nativeAgentAccess) {
        // requireNonNull makes a missing agent access fail here, at construction, rather than at
        // the first login report.
        this.nativeAgentAccess = Objects.requireNonNull(nativeAgentAccess);
    }

    public void jaasLogin(boolean loginSuccess, Boolean userValid) {
        // Every value except the two flags comes from the context stored for the current request;
        // no password is available on this path, so null is sent.
        TCellRequestContext tctx = RequestStateRepo.getTCellRequestContext();
        reportLogin(loginSuccess,
                tctx.userAgentHeader, tctx.refererHeader, tctx.reverseProxyHeader, tctx.remoteAddr,
                tctx.headerKeys, tctx.userId,tctx.uri, tctx.sessionId, userValid, null);
    }

    public void loginHookCalled(String loginType, String userAgent, String referrer,
                    String xForwardedForHeader, String remoteAddr, String[] headerKeys,
                    String userId, String uri, String session, Boolean userValid, String password) {
        boolean loginSuccess = false;
        // The match ignores case, so "Login-Success" counts as success; any other type, including
        // null, is reported as a failed login.
        if ("login-success".equalsIgnoreCase(loginType)) {
            loginSuccess = true;
        }
        // This is the only entry point that forwards a password; all the others pass null.
        reportLogin(loginSuccess, userAgent, referrer, xForwardedForHeader, remoteAddr,
                    headerKeys, userId, uri, session, userValid, password);
    }

    public void springSecurityLogin(boolean loginSuccess, String userAgent, String referrer,
                            String xForwardedForHeader, String remoteAddr, String[] headerKeys,
                            String userId, String uri, String session, Boolean userValid) {
        reportLogin(loginSuccess, userAgent, referrer, xForwardedForHeader, remoteAddr,
                        headerKeys, userId, uri, session, userValid, null);
    }

    public void hudsonLogin(boolean loginSuccess, String userAgent, String referrer,
                           String xForwardedForHeader, String remoteAddr, String[] headerKeys,
                           String userId, String uri, String session, Boolean userValid) {
        reportLogin(loginSuccess, userAgent, referrer, xForwardedForHeader, remoteAddr,
                headerKeys, userId, uri, session, userValid, null);
    }

    private void reportLogin(boolean loginSuccess, String userAgent, String referrer,
                             String xForwardedForHeader, String remoteAddr, String[] headerKeys,
                             String userId, String uri, String session, Boolean userValid, String password) {
        // No new session is created here; the session id is only recorded when one is given.
        if (session != null) {
            // When session is null this method leaves whatever id the request state already holds
            // untouched.
            RequestStateRepo.setRequestSessionId(session);
        }
        // The native side receives only this resolved IP, never the raw forwarded header or remote
        // address.
        String clientIp = CommonFunctions.getClientIp(xForwardedForHeader, remoteAddr);
        nativeAgentAccess.reportLogin(loginSuccess, userAgent, referrer, clientIp,
                headerKeys, userId, uri, session, userValid, password);
    }

    public interface NativeAgentAccess {
        void reportLogin(boolean success, String userAgent, String referrer, String clientIp, String[] headerKeys,
                         String userId, String uri, String session, Boolean userValid, String password);
    }
}
