/*
 * Checks outgoing HTTP redirects against the native agent. When the shared enablement flag is set,
 * it builds the route id from the current request context and resolves the client IP, then lets
 * the native agent decide. A blocked redirect is rewritten to "/", pointing the response at the
 * site root; otherwise, and whenever disabled, the Location value is returned unchanged.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.util.RouteUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class HTTPRedirect {

    /**
     * Off until injectEnablementHint supplies the flag that the instrumentation keeps up to date.
     */
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);

    private final NativeAgentAccess nativeAccess;

    public HTTPRedirect(NativeAgentAccess nativeAgentAccess) {
        this.nativeAccess = nativeAgentAccess;
    }

    public void injectEnablementHint(AtomicBoolean enablementHint)
    {
        this.enablementHint = enablementHint;
    }

    /**
     * Returns this object so injected code can hold one instance and call processHttpRedirect on
     * it.
     */
    public Object getHttpRedirectInstance() {
        return this;
    }

    /**
     *
     * @param locationHeader expected header location
     * @param localServerName the name of the local server.
     * @param remoteHost The host from request
     * @param reverseProxyHeaderValue
     * @param path
     * @param method
     * @param status
     * @return "/" if the redirect is blocked; otherwise, the location header unchanged.
     */
    public String processHttpRedirect(String locationHeader, String localServerName,
            String remoteHost, String reverseProxyHeaderValue, String path,
            String method, Integer status) {

        if (!enablementHint.get()) {
            return locationHeader;
        }

        TCellRequestContext ctx =
                RequestStateRepo.getTCellRequestContext();

        // The same path is passed as both path and path alias, and the client IP prefers the
        // reverse proxy header only in reverse proxy mode.
        boolean isBlocked = nativeAccess.isRedirectBlocked(locationHeader, localServerName,
                method,
                RouteUtils.buildRouteId(ctx.method, ctx.routeUrl, ctx.servlet, null),
                ctx.sessionId,
                CommonFunctions.getClientIp(reverseProxyHeaderValue, remoteHost),
                ctx.userId,
                path, //pathAlias?
                path,
                status
        );

        if (isBlocked) {
            return "/";
        }

        return locationHeader;
    }

    public interface NativeAgentAccess {

        boolean isRedirectBlocked(String locationHeader, String localServerName,
                                String method, String routeId, String sessionId,
                                String clientIP, String userId, String path, String pathAlias, Integer statusCode);
    }

}
