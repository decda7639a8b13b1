/*
 * Answers inline block questions for incoming requests by asking an InlineAppSensor about the
 * client IP, method and path. All three checks return false without consulting the sensor unless
 * the injected enablement flag is true, and that flag starts false. Two checks read the "status"
 * entry returned by getBlockStatus: one accepts only "Suspicious", the other also accepts
 * "Blocked". isRequestBlocked sends the split query and body parameters, headers, cookies and JSON
 * body to shouldBlockRequest. On a block it marks the current request as blocked in the request
 * state.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;
import io.tcell.sensors.AppSensorPack;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Patches {

    private static volatile Object NULL_SENSOR_MATCH_KEY = new Object();
    private final boolean inspectJsonPosts;
    private final AgentBackend agentBackend;
    private final InlineAppSensor inlineAppSensor;
    /**
     * Per-instance flag; injectEnablementHint swaps in a shared AtomicBoolean, so its holder can
     * switch every check on or off without touching this object.
     */
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);


    public Patches(AgentBackend agentBackend, InlineAppSensor inlineAppSensor, boolean inspectJsonPosts) {
        this.agentBackend = agentBackend;
        this.inlineAppSensor = inlineAppSensor;
        this.inspectJsonPosts = inspectJsonPosts;
    }

    /**
     * Returns the constructor value; none of the checks in this class read it.
     */
    public boolean inspectJsonPosts() {
        return inspectJsonPosts;
    }

    public void injectEnablementHint(AtomicBoolean sharedHint) {
        this.enablementHint = sharedHint;
    }

    public boolean isIpSuspiciousHint(String remoteAddr, String reverseProxyHeader,
                               String method, String uriPath) {
        if (!enablementHint.get()) {
            return false;
        }

        String ip = CommonFunctions.getClientIp(reverseProxyHeader, remoteAddr);
        Map<String, Object> blockStatus = this.inlineAppSensor.getBlockStatus(ip, method, uriPath);
        // A null status map, or any status other than "Suspicious" (including "Blocked"), gives
        // false here.
        if (blockStatus != null && "Suspicious".equals(blockStatus.get("status"))) {
            return true;
        } else {
            return false;
        }
    }

    // True when the client ip/path is either blocked or suspicious.
    public boolean getIpPathSuspiciousOrBlocked(String remoteAddr, String reverseProxyHeader,
                                  String method, String uriPath, String uri, Integer contentSize) {
        if (!enablementHint.get()) {
            return false;
        }

        String ip = CommonFunctions.getClientIp(reverseProxyHeader, remoteAddr);

        Map<String, Object> blockStatus = this.inlineAppSensor.getBlockStatus(ip, method, uriPath);
        // A null map is treated as neither blocked nor suspicious, so the request passes.
        if (blockStatus != null) {
            String status = (String) blockStatus.get("status");
            if ("Blocked".equals(status)) {
                return true;
            }
            if ("Suspicious".equals(status)) {
                return true;
            }
        }
        return false;
    }

    public boolean isRequestBlocked(String remoteAddr, String reverseProxyHeader,
                                    String method, String uriPath, String uri,
                                    String queryString, Map bodyParameterMap, Map headers,
                                    Map cookies, String jsonPostBody, Integer contentSize) {
        if (!enablementHint.get()) {
            return false;
        }
        String ip = CommonFunctions.getClientIp(reverseProxyHeader, remoteAddr);

        // split the body parameters and query string into query and post parameter maps
        AppSensorPack pack = new AppSensorPack();
        pack.processParameterMapQueryStringSplit(bodyParameterMap, queryString);

        // Only the maps built by the pack are sent; the raw bodyParameterMap and query string are
        // not passed on.
        Map<String, Object> blockStatus = this.inlineAppSensor.shouldBlockRequest(ip, method,
                        uriPath, uri, pack.queryParameterMap, pack.postParameterMap, headers, cookies,
                        jsonPostBody);

        // Any non-null result counts as a block; the map's contents are not inspected.
        if (blockStatus != null) {
            // mark the request as blocked, only once
            if (!RequestStateRepo.getBlockedByPatches()) {
                // This method never clears the flag, so a request stays marked even if a later
                // call on it returns false.
                RequestStateRepo.setBlockedByPatches();
            }
            return true;
        } else {
            return false;
        }
    }

    public interface InlineAppSensor {
        /**
         * The checks above read the "status" entry of the returned map as a String.
         */
        Map<String, Object> getBlockStatus(String sourceAddr, String httpMethod, String uriRaw);
        Map<String, Object> shouldBlockRequest(String sourceAddr, String httpMethod, String uriRaw,
                                               String reqUri, Map getParameterMap, Map bodyParameterMap,
                                               Map headers, Map cookies, String jsonPostBody);
    }
}
