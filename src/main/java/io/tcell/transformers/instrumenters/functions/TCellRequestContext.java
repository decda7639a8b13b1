/*
 * Mutable per-request record whose public fields are written and read directly by
 * RequestStateRepo, which keeps one instance per thread and reuses it across requests.
 */
package io.tcell.transformers.instrumenters.functions;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

/**
 * Diagnostic instrumentation data for a single request.
 */
public class TCellRequestContext {
    public String sessionId;
    public String userId;
    public String routeUrl;
    public String uri;
    public String uriPath;
    public String method;
    public String servlet;
    public String servletPath;
    public Object authPrincipal;
    public String remoteAddr;
    public String userAgentHeader;
    public String refererHeader;
    public String reverseProxyHeader;
    /**
     * Holds header names only; the values of selected headers are kept in the separate header
     * fields.
     */
    public String[] headerKeys;
    /**
     * Holds the largest row count reported for the request, not a running total.
     */
    public int maxDbRowsAccessed;
    public Map<String, String> soapParameters;
    public Map<String, String[]> additionalPostParams;
    public InputStream cachedDataInputStream;
    public boolean blockedByPatches;
    public Path servletWorkDirectory;
    public Map uriVariables;
    public String rapid7ScanId;
    public String rapid7RequestId;

}
