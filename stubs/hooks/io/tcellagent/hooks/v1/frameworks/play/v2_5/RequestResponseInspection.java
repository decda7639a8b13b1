package io.tcellagent.hooks.v1.frameworks.play.v2_5;

import java.util.Map;

/**
 * Stand-in for the vendor's hooks library, which cannot be had here: the agent instruments these
 * methods to inspect a Play 2.5 request and its timing.
 */
public class RequestResponseInspection {
    public static void inspect(String reverseProxyHeader, String remoteAddress, String method, String uri, String routeUrl,
                               String queryString, String userAgentHeader, Map parameterMap, int statusCode,
                               int requestContentLength, String responseLengthHeader) {
    }

    public static void reportRouteTiming(String method, String routeUrl, long ns) {
    }
}
