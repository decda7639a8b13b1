/*
 * Turns login notifications from several sources (JAAS, a generic login hook, Spring Security,
 * Hudson) into login sensor events. Each entry point forwards to postSensorEvent with its source
 * id. That method records the session id and drops the event unless the policy enables its
 * outcome; otherwise it adds the client IP and a short password id and hands everything to the
 * backend. The policy sits in a volatile field and is read once per event.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;
import io.tcell.events.LoginEventSource;
import io.tcell.policies.LoginProtectionPolicy;
import io.tcell.util.SanitizerUtils;

@SuppressWarnings("unused")
public class LoginSensorFunctions {

    /**
     * Maps a password and user id to a short identifier that the event carries instead of the
     * password.
     */
    public interface PasswordIdGenerator {
        String generateId(String password, String userId);
    }
    private final AgentBackend agentBackend;
    private final PasswordIdGenerator passwordIdGenerator;
    private volatile LoginProtectionPolicy policy;

    public LoginSensorFunctions(AgentBackend agentBackend, final String appId, final byte[] passwordHmacKey) {
        this.agentBackend = agentBackend;
        this.passwordIdGenerator = new PasswordIdGenerator() {
            @Override
            public String generateId(String password, String userId) {
                // No id without a key or a non-empty password; every source except loginHookCalled
                // passes null, so only that path can yield one.
                if (passwordHmacKey == null || password == null || password.isEmpty())
                    return null;
                // The hashed input is "appId:password:userId"; with no user id the trailing colon
                // stays, as in "a:p:".
                StringBuilder b = new StringBuilder();
                b.append(appId).append(":");
                b.append(password).append(":");
                if (userId != null)
                    b.append(userId);
                final int hexCharsToUse = 8; // keep only the first 8 hex chars of the keyed hash
                // Relies on the sanitizer output being at least 8 characters long.
                return SanitizerUtils.sanitizeString(b.toString(), passwordHmacKey).substring(0, hexCharsToUse);
            }
        };
    }

    public void injectPolicy(LoginProtectionPolicy policy) {
        // A policy missing data or options is stored as null, which lets postSensorEvent read the
        // option flags without further null checks.
        if (policy == null || policy.data == null || policy.data.options == null) {
            this.policy = null;
        } else {
            this.policy = policy;
        }
    }

    /**
     * Takes client details, user and session from the current request context instead of from
     * arguments, and passes no password.
     */
    public void jaasLogin(String event, Boolean userValid) throws Exception {
        final TCellRequestContext ctx = RequestStateRepo.getTCellRequestContext();
        postSensorEvent(LoginEventSource.JaasLogin.getId(), event, ctx.userAgentHeader,
                ctx.refererHeader, ctx.reverseProxyHeader, ctx.remoteAddr,
                ctx.headerKeys, ctx.userId, ctx.uri, ctx.sessionId, userValid, null);
    }

    public void loginHookCalled(String event, String userAgent, String referrer,
                                String xForwardedForHeader, String remoteAddr,
                                String[] headerKeys, String userId, String uri,
                                String session, Boolean userValid, String password) {
        postSensorEvent(LoginEventSource.LoginHook.getId(), event, userAgent, referrer,
                xForwardedForHeader, remoteAddr, headerKeys, userId, uri, session, userValid, password);
    }

    public void springSecurityLogin(String event, String userAgent, String referrer,
                                    String xForwardedForHeader, String remoteAddr,
                                    String[] headerKeys, String userId, String uri,
                                    String session, Boolean userValid) {
        postSensorEvent(LoginEventSource.SpringSecurity.getId(), event, userAgent, referrer,
                xForwardedForHeader, remoteAddr, headerKeys, userId, uri, session, userValid, null);
    }

    public void hudsonLogin(String event, String userAgent, String referrer,
                            String xForwardedForHeader, String remoteAddr,
                            String[] headerKeys, String userId, String uri,
                            String session, Boolean userValid) {
        postSensorEvent(LoginEventSource.HudsonLogin.getId(), event, userAgent, referrer,
                xForwardedForHeader, remoteAddr, headerKeys, userId, uri, session, userValid, null);
    }

    private void postSensorEvent(String eventSource, String event, String userAgent, String referrer,
                                 String xForwardedForHeader, String remoteAddr, String[] headerKeys,
                                 String userId, String uri, String session, Boolean userValid, String password) {
        // The session id is recorded before the policy check, so it is set even when no event is
        // sent.
        if (session != null) {
            RequestStateRepo.setRequestSessionId(session);
        }

        // A single read means a concurrent injectPolicy cannot swap the policy between the null
        // check and the flag reads.
        LoginProtectionPolicy currentPolicy = this.policy; // read once
        if (currentPolicy == null) {
            return;
        }
        // Only the exact events "login-success" and "login-failure" are reported, each behind its
        // own option flag; any other event name is dropped.
        if (("login-success".equals(event) && currentPolicy.data.options.login_success_enabled)
                || ("login-failure".equals(event) && currentPolicy.data.options.login_failed_enabled)) {
            String clientIp = CommonFunctions.getClientIp(xForwardedForHeader, remoteAddr);
            String passwordId = this.passwordIdGenerator.generateId(password, userId);
            agentBackend.addLoginSensorEvent(eventSource, event, userAgent, referrer,
                    clientIp, headerKeys, userId, uri, session, userValid, passwordId);
        }
    }
}
