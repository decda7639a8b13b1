/*
 * Reports route timings and session sightings to a native agent. Route timings always go through,
 * converted from nanoseconds to whole milliseconds, with "?" standing in for a missing route id.
 * Session sightings are sent only while the enablement flag is set, and only when the current
 * request context holds a non-empty session id. The flag is static, so injecting one AtomicBoolean
 * switches session reporting for every instance at once.
 */
package io.tcell.transformers.instrumenters.functions;

import java.util.concurrent.atomic.AtomicBoolean;

public class MetricsHook {
    /**
     * Starts false, so seenSessionId does nothing until a flag that is set to true is injected.
     */
    private static AtomicBoolean enablementHint = new AtomicBoolean(false);
    public static final long metricFromNsDivisor = 1_000_000; // report route timing sent in ms;
    private final NativeAgentAccess nativeAccess;

    public MetricsHook(NativeAgentAccess nativeAccess) {
        this.nativeAccess = nativeAccess;
    }

    public static void injectEnablementHint(AtomicBoolean enablementHint) {
        // Keeps the caller's AtomicBoolean itself rather than its current value, so later changes
        // made by its holder take effect here at once.
        MetricsHook.enablementHint = enablementHint;
    }

    private static boolean isSessionHijackingEnabled() {
        return enablementHint.get();
    }

    public void routeTiming(String routeId, long timingNs) {
        reportRouteAccessed(routeId, timingNs);
    }

    public void seenSessionId(String userAgent, String xForwardedFor, String remoteAddr) {
        if (!isSessionHijackingEnabled()) {
            return;
        }
        TCellRequestContext ctx = RequestStateRepo.getTCellRequestContext();
        String sessionId = ctx.sessionId;
        String userId = ctx.userId;
        String clientIp = CommonFunctions.getClientIp(xForwardedFor, remoteAddr);
        reportSeenSessionId(sessionId, userId, userAgent, clientIp);
    }

    void reportRouteAccessed(String route, long timingNs) {
        // Null and empty ids are both reported under the same "?" route. The later division
        // truncates, so 2,999,999 ns is sent as 2 ms.
        if (route == null || "".equals(route)) {
            route = "?";
        }
        // get ms time interval in resolution of milliseconds
        nativeAccess.reportRouteTiming(route, timingNs/metricFromNsDivisor);
    }

    void reportSeenSessionId(String sessionId, String userId, String userAgent, String ip) {
        // Without a session id nothing is sent; null user id, user agent or IP are sent as empty
        // strings, so the native side never receives null for them.
        if (sessionId == null || "".equals(sessionId)) {
            return;
        }
        if (userId == null) {
            userId = "";
        }
        if (userAgent == null) {
            userAgent = "";
        }
        if (ip == null) {
            ip = "";
        }

        nativeAccess.reportSessionMetric(sessionId, userId, userAgent, ip);
    }

    public interface NativeAgentAccess {

        void reportRouteTiming(String routeId, Long timingMs); // in milliseconds
        void reportSessionMetric(String sessionId, String username, String userAgent, String ip);
    }
}
