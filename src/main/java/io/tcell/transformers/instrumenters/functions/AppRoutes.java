/*
 * Normalizes detected application routes and passes them to the native agent through
 * reportRouteInfo. The legacy entry points turn a single method and URI into sets, drop null URIs,
 * and send empty type maps with a fresh, mutable metadata map. routeDetected passes the
 * framework's type maps and metadata straight through, but first rewrites each URI so that
 * Spring-style {name:regex} tokens become plain {name} placeholders.
 */
package io.tcell.transformers.instrumenters.functions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AppRoutes {
    public interface NativeAgentAccess {
        public void reportRouteInfo(String destination, String controllerMethod, Set httpMethods, Set uris, Map pathVariableTypes, Map requestParamTypes, Map requestParamRequireds, Set requestContentTypes, Map metadata);
    }

    private final NativeAgentAccess nativeAccess;

    public AppRoutes(NativeAgentAccess nativeAccess) {
        this.nativeAccess = nativeAccess;
    }

    public void appRoutesSensorEventLegacyMulti(final Set<String> httpMethods, final Set<String> uris, String destination) throws Exception {
        final Set<String> validURIs = new HashSet<String>();
        // A null URI set becomes an empty set instead of failing, and null entries are skipped, so
        // the agent never receives a null URI.
        if (uris != null){
            for (String s: uris)
                if (s != null)
                    validURIs.add(s);
        }
        nativeAccess.reportRouteInfo(destination, null, httpMethods, validURIs,
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptySet(),
                new HashMap<Object, Object>());
    }

    public void appRoutesSensorEventLegacy(final String httpMethod, final String uri, String destination) throws Exception {
        // A null URI reports nothing at all. A null method is passed on as a null set rather than
        // an empty one.
        if (null==uri)
            return;

        Set<String> httpMethods = null==httpMethod ? null : Collections.singleton(httpMethod);
        appRoutesSensorEventLegacyMulti(httpMethods, Collections.singleton(uri), destination);
    }

    public void routeDetected(String destination, String controllerMethod, Set httpMethods, Set uris, Map pathVariableTypes, Map requestParamTypes, Map requestParamRequireds, Set requestContentTypes, Map metadata) {
        nativeAccess.reportRouteInfo(destination, controllerMethod, httpMethods, dePatternURITokens(uris),
                pathVariableTypes, requestParamTypes, requestParamRequireds, requestContentTypes, metadata);
    }

    /** Required because Spring uses RegEx in URI templates instead of pure parameter names */
    static String dePatternURITokens(final String uri) {
        if (null==uri || uri.indexOf(':')==-1)
            return uri;

        // For example, "/users/{id:[0-9]+}/x" becomes "/users/{id}/x". The check above skips the
        // regex for URIs without ':', because every token this pattern matches contains one.
        return SPRING_URL_TOKEN_PATTERN.matcher(uri).replaceAll("{$1}");
    }

    static Set<?> dePatternURITokens(final Set<?> uris) {
        // Both uris and its elements must be non-null. Each element goes through toString, and
        // URIs that normalize to the same text collapse into one set entry.
        Set<String> result = new HashSet<String>(uris.size());
        for (Object uri : uris)
            result.add(dePatternURITokens(uri.toString()));

        return result;
    }

    /**
     * Group 1 captures the token name up to the first ':'. The lazy tail then consumes the regex
     * part up to the first following '}', and the whole token is replaced by the name alone.
     */
    private static final Pattern SPRING_URL_TOKEN_PATTERN = Pattern.compile("\\{([^:}]+?):.+?}");

}
