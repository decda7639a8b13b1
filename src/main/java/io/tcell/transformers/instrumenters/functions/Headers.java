package io.tcell.transformers.instrumenters.functions;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Headers {
    private final NativeAgentAccess nativeAgentAccess;
    public Headers(NativeAgentAccess nativeAgentAccess) {
        this.nativeAgentAccess = nativeAgentAccess;
    }

    /**
     * Returns response headers of a given request, or an empty list if there are none.
     * @param sessionId
     * @param routeId
     */
    public List<Map.Entry<String, String>> getHeaders(String method, String path,
                                                      String sessionId, String routeId) {
        // A null result from native becomes an immutable empty list, so callers must not modify
        // the returned list.
        List<Map.Entry<String, String>> headers = nativeAgentAccess.getHeaders(method, path, sessionId, routeId);
        if (headers != null) {
            return headers;
        }
        return Collections.emptyList();
    }

    public interface NativeAgentAccess {
        List<Map.Entry<String, String>> getHeaders(String method, String path, String sessionId, String routeId);
    }
}
