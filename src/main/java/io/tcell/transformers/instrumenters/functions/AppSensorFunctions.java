/*
 * Gathers request and response data for application-sensor inspection and hands it to the native
 * agent. Most entry points return at once while enablementHint is false. There are two reporting
 * paths. In the first, processHttpRequest caches a partial AppSensorPack keyed by the servlet
 * request object, and processHttpResponse later removes it, merges in the response data and
 * reports it. In the second, processHttpRequestResponse builds and reports a whole pack in one
 * call. Exception and database-row events read the current TCellRequestContext from
 * RequestStateRepo. Extra post parameters are stored in that same context by
 * putAdditionalPostParameter(s), and processHttpRequestResponse merges them in and clears them.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.sensors.AppSensorPack;
import io.tcell.util.RouteUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppSensorFunctions {

    public static interface NativeAgentAccess {
        /** Sensor pack data: type,ReqBody,FullRequestMapValues,ServletRequestParamMapValues,RequestUriParamMapValues,RequestCookieMapValues,Dynamic,UserAgentHeaderValue,RemoteAddr,ServletUri,Method,Route,UID,SID,TID,ResponseCode,ReqLength,ResponseLength */
        public void inspectRequestResponse(String type, String reqBody, Map fullRequestMapValues, Map servletRequestParamMapValues, Map requestUriParamMapValues, Map requestCookieMapValues, Map<String,List<String>> dynamic, String userAgentHeaderValue, String remoteAddr, String servletUri, String method, String route, String uid, String sid, String tid, int responseCode, int reqLength, int responseLength);

        /** Reports an exception or database sensor event */
        public void inspectErrorOrDatabaseSensor(final String type, final String reqBody, final String requestURI, final String remoteAddr, final String routeID, final String impactedRows, final String method, final String exceptionStackTrace, final String sessionID, final String userID, final String additionalParams, final String servletUri);
    }

    public static final String
            XSS = "xss",
            SQLI = "sqli",
            CMDI = "cmdi",
            FIVE_HUNDRED_ERROR = "500",
            CONTENT_LENGTH = "cntLen",
            LOGIN_FAILED = "lgnFlr",
            LOGIN_SUCCESS = "lgnSccss";



    /**
     * Holds request-phase packs between processHttpRequest and processHttpResponse, keyed by the
     * servlet request object's equals/hashCode. An entry stays until a response for the same key
     * arrives, or until a later request overwrites it.
     */
    private final ConcurrentHashMap<Object, AppSensorPack> requestResponseCache = new ConcurrentHashMap<Object, AppSensorPack>();

    private final NativeAgentAccess nativeAccess;

    /**
     * Fixed at construction. The XML flag, by contrast, is a shared AtomicBoolean whose value can
     * change while the agent runs.
     */
    private final boolean inspectJsonPosts;

    private final AtomicBoolean xmlBodyInspectionEnabled;

    /**
     * Starts as a private false flag, so all sensing is off until injectEnablementHint installs a
     * shared flag. It is volatile so the swapped-in reference is seen by other threads.
     */
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);

    public AppSensorFunctions(NativeAgentAccess nativeAccess, boolean inspectJsonPosts, AtomicBoolean xmlBodyInspectionEnabled) {
        this.nativeAccess = nativeAccess;
        this.inspectJsonPosts = inspectJsonPosts;
        this.xmlBodyInspectionEnabled = xmlBodyInspectionEnabled;
    }

    public void injectEnablementHint(AtomicBoolean hint) {
        this.enablementHint = hint;
    }

    /**
     * Matching uses lowercase prefixes. For example, "Application/JSON; charset=UTF-8" matches
     * "application/json", so the result is true when the hint and inspectJsonPosts are both on.
     * XML types also need xmlBodyInspectionEnabled.
     */
    public boolean inspectPostBody(final String contentType) {
        if (null==contentType)
            return false;

        final String lowerCaseType = contentType.toLowerCase();
        return enablementHint.get() && (
                (xmlBodyInspectionEnabled.get() && (lowerCaseType.startsWith("application/xml") || lowerCaseType.startsWith("text/xml"))) ||
                        (inspectJsonPosts && lowerCaseType.startsWith("application/json")));
    }

    public boolean isLargeDbResultsEnabled() {
        return enablementHint.get();
    }

    public void processHttpRequest(Object servletRequest, final String reverseProxyHeader, final String remoteAddr, final String method, final String uri, final String routeUrl, final String queryString, final String userAgentHeader, final Map bodyParameterMap, final Map uriParameterMap, final int requestContentLength) {
        if (!enablementHint.get()) return;

        AppSensorPack partialPack = new AppSensorPack();
        // The client IP comes from the reverse-proxy header or the remote address. Headers,
        // cookies and the raw body are null on this path.
        populateAppSensorPackWithRequestData(partialPack, CommonFunctions.getClientIp(reverseProxyHeader, remoteAddr), method, uri, routeUrl, queryString, userAgentHeader, bodyParameterMap, null, null, null, uriParameterMap, requestContentLength);
        // complete=false, so the pack is only cached until the matching processHttpResponse call.
        handlePartialAppSensorPack(servletRequest, partialPack, false);
    }

    public void processHttpResponse(Object servletRequest, final String method, final String uri, final int responseCode, final String responseHeaderValueContentLength, final String sessionId, final String userId) {
        if (!enablementHint.get()) return;

        AppSensorPack partialPack = new AppSensorPack();
        populateAppSensorPackWithResponseData(partialPack, method, uri, responseCode, responseHeaderValueContentLength, sessionId, userId);
        // complete=true, so the cached request-phase pack, if any, is merged with this one and
        // reported.
        handlePartialAppSensorPack(servletRequest, partialPack, true);
    }

    public void csrfException(Exception ex) {
        if (!enablementHint.get()) return;

        postExceptionEvent("excsrf", ex);
    }

    public void sqlException(Exception ex) {
        if (!enablementHint.get()) return;

        postExceptionEvent("exsql", ex);
    }

    private void postExceptionEvent(String type, Exception ex) {
        // This needs a TCellRequestContext for the current request. The full stack trace is sent
        // as text, and the request URI fills both the requestURI and servletUri arguments.
        TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
        String route = RouteUtils.buildRouteId(reqContext.method, reqContext.routeUrl, reqContext.servlet, null);
        StringWriter stringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(stringWriter));
        String details = stringWriter.toString();
        nativeAccess.inspectErrorOrDatabaseSensor(type, null, reqContext.uri, CommonFunctions.getClientIp(reqContext.reverseProxyHeader, reqContext.remoteAddr), route, null, reqContext.method, details, reqContext.sessionId, reqContext.userId, null, reqContext.uri);
    }

    public void checkDatabaseRowsAccessed() {
        if (!enablementHint.get()) return;

        TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
        // Unlike the exception events, this passes null for requestURI and sends the URI only as
        // servletUri.
        String route = RouteUtils.buildRouteId(reqContext.method, reqContext.routeUrl, reqContext.servlet, null);
        // impactedRows is sent as the plain count, e.g. maxDbRowsAccessed 1200 gives "1200".
        nativeAccess.inspectErrorOrDatabaseSensor("dbmaxrows", null, null, CommonFunctions.getClientIp(reqContext.reverseProxyHeader, reqContext.remoteAddr), route, String.valueOf(reqContext.maxDbRowsAccessed), reqContext.method, null, reqContext.sessionId, reqContext.userId, null, reqContext.uri);
    }

    public void processHttpRequestResponse(final String reverseProxyHeader,
                                           final String remoteAddr,
                                           final String method,
                                           final String uri,
                                           String route,
                                           final String queryParams,
                                           final String userAgentHeader,
                                           final Map<String,String[]> postParameters,
                                           final Map<String,List<String>> headers,
                                           final Map<String,List<String>> cookies,
                                           final String requestBody,
                                           final Map uriParams,
                                           final int statusCode,
                                           final int requestContentLength,
                                           final String responseHeaderValueContentLength) throws Exception {
        //Check if blocked by patches, ignore this event
        if (RequestStateRepo.getBlockedByPatches()) {
            return;
        }

        if (!enablementHint.get()) return;

        AppSensorPack partialPack = new AppSensorPack();
        populateAppSensorPackWithRequestData(partialPack, CommonFunctions.getClientIp(reverseProxyHeader, remoteAddr), method, uri, route, queryParams, userAgentHeader, postParameters, headers, cookies, requestBody, uriParams, requestContentLength);
        // Null method, URI, session and user are passed here, so the request-side values set above
        // are kept. Session and user still fall back to the request context.
        populateAppSensorPackWithResponseData(partialPack, null, null, statusCode, responseHeaderValueContentLength, null, null);


        // Read and cleared before reporting, so parameters added by putAdditionalPostParameter(s)
        // are sent only once and are not reused by a later call on the same context.
        Map<String,String[]> postParams = getAndClearAdditionalPostParameters();

        Map<String, List<String>> listValuedPostParameters;
        if (postParams == null) {
            listValuedPostParameters = partialPack.postParameterMap;
        } else {
            // Merges the extra parameters with the pack's own post parameters. For example, pack
            // {a:[1]} plus extra {a:[2,3], b:[4]} gives {a:[1,2,3], b:[4]}.
            listValuedPostParameters = mergeListAndArrayMaps(partialPack.postParameterMap, postParams);
        }

        // The raw request body argument is sent as is. Every other field comes from the populated
        // pack.
        nativeAccess.inspectRequestResponse(partialPack.type.name(), requestBody, listValuedPostParameters, partialPack.queryParameterMap, partialPack.uriParameterMap, partialPack.cookieParameterMap, partialPack.headers, partialPack.userAgentHeader, partialPack.remoteAddr, partialPack.uri, partialPack.method, partialPack.route, partialPack.uid, partialPack.sid, partialPack.tid, partialPack.statusCode, partialPack.requestContentLength, partialPack.responseContentLength);
    }

    static Map<String, List<String>> mergeListAndArrayMaps(Map<String, List<String>> m1, Map<String, String[]> m2) {
        // Only the outer map is copied. For keys already in m1, the existing lists are appended to
        // in place, so those lists must support addAll.
        Map<String, List<String>> result = new HashMap<String, List<String>>(m1);

        for (Map.Entry<String, String[]> e : m2.entrySet()) {
            List<String> s = result.get(e.getKey());

            if (s != null) {
                // we have some existing items
                s.addAll(Arrays.asList(e.getValue()));
            } else {
                // no existing items in result map.  we can push values as is.
                result.put(e.getKey(), new ArrayList<String>(Arrays.asList(e.getValue())));
            }
        }

        return result;
    }

    public void putAdditionalPostParameter(String key, String value) {
        if (!enablementHint.get()) return;

        // The map is created lazily on first use. Each value is appended by copying into a new
        // array one slot longer, so ["a"] plus "b" becomes ["a","b"].
        TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
        String[] s = null;
        if (reqContext.additionalPostParams == null) {
            reqContext.additionalPostParams = new HashMap<String, String[]>();
        } else {
            s = reqContext.additionalPostParams.get(key);
        }
        if (s == null) {
            // no existing items in result map.  we can push values as is.
            reqContext.additionalPostParams.put(key, new String[]{value});
        } else {
            // we have some existing items
            String[] merged=new String[s.length+1];
            System.arraycopy(s, 0, merged, 0, s.length);
            merged[merged.length-1] = value;
            reqContext.additionalPostParams.put(key, merged);
        }
    }

    public void putAdditionalPostParameters(Map<String, String[]> stringStringMap) {
        if (!enablementHint.get()) return;

        TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
        if (reqContext.additionalPostParams == null) {
            // The first call copies the given map itself. Later calls merge it into the existing
            // map, so values for repeated keys accumulate.
            reqContext.additionalPostParams = new HashMap<String, String[]>(stringStringMap);
        } else {
            reqContext.additionalPostParams = mergeArrayMaps(reqContext.additionalPostParams, stringStringMap);
        }
    }

    static Map<String, String[]> mergeArrayMaps(Map<String, String[]> m1, Map<String, String[]> m2) {
        // m1 is not modified. Keys present in both maps get a new concatenated array, for example
        // {k:["x"]} plus {k:["y","z"], j:["w"]} gives {k:["x","y","z"], j:["w"]}. The arrays of
        // new keys are shared with m2.
        Map<String, String[]> result = new HashMap<String, String[]>(m1);

        for (Map.Entry<String, String[]> e : m2.entrySet()) {
            String[] s = result.get(e.getKey());

            if (s != null) {
                // we have some existing items
                String[] merged=new String[s.length + e.getValue().length];

                System.arraycopy(s, 0, merged, 0, s.length);
                System.arraycopy(e.getValue(), 0, merged, s.length, e.getValue().length);

                result.put(e.getKey(), merged);
            } else {
                // no existing items in result map.  we can push values as is.
                   result.put(e.getKey(), e.getValue());
            }
        }

        return result;
    }

    private Map<String, String[]> getAndClearAdditionalPostParameters() {
        TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
        final Map<String, String[]> postParams=reqContext.additionalPostParams;
        // Returns null when nothing was added for this request.
        reqContext.additionalPostParams = null;
        return postParams;
    }

    private void handlePartialAppSensorPack(Object servletRequest, AppSensorPack partialPack, boolean complete) {
        if (complete) {
            // remove makes the cached pack single-use. If no request-phase pack was cached, for
            // example because the hint was off at that time, the response-only pack is reported on
            // its own.
            final AppSensorPack pack = requestResponseCache.remove(servletRequest);

            AppSensorPack finalPack;
            if (pack != null) {
                pack.mergeResponseData(partialPack);
                finalPack = pack;
            } else {
                finalPack = partialPack;
            }

            nativeAccess.inspectRequestResponse(finalPack.type.name(), finalPack.requestBody, finalPack.postParameterMap, finalPack.queryParameterMap, finalPack.uriParameterMap, finalPack.cookieParameterMap, finalPack.headers, finalPack.userAgentHeader, finalPack.remoteAddr, finalPack.uri, finalPack.method, finalPack.route, finalPack.uid, finalPack.sid, finalPack.tid, finalPack.statusCode, finalPack.requestContentLength, finalPack.responseContentLength);

        } else {
            // put replaces any earlier pack cached for an equal request object.
            requestResponseCache.put(servletRequest, partialPack);
        }
    }

    private void populateAppSensorPackWithRequestData(AppSensorPack partialPack, final String remoteAddr, final String method, final String uri, final String routeUrl, final String queryString, final String userAgentHeader, final Map<String, String[]> bodyParameterMap, final Map<String, List<String>> headers, final Map<String, List<String>> cookies, final String requestBody, final Map uriParameterMap, final int requestContentLength) {
        partialPack.setRemoteAddr(remoteAddr);
        // Body parameters and the query string are passed together so that AppSensorPack can
        // separate the two sources.
        partialPack.processParameterMapQueryStringSplit(bodyParameterMap,queryString);
        partialPack.requestBody = requestBody;
        partialPack.headers = headers;
        partialPack.cookieParameterMap = cookies;
        partialPack.setUriParameterMap(uriParameterMap);
        partialPack.setUserAgentHeader(userAgentHeader);
        partialPack.setMethod(method);
        partialPack.setUri(uri);
        partialPack.setRequestContentLength(requestContentLength);

        partialPack.setRoute(routeUrl);
    }

    private void populateAppSensorPackWithResponseData(AppSensorPack partialPack, final String method, final String uri, final int responseCode, final String responseHeaderValueContentLength, final String sessionId, final String userId) {
        partialPack.setStatusCode(responseCode);
        // -1 is kept when the header is missing or is not a valid integer, for example "abc" or
        // "".
        int responseContentLength = -1;
        if( uri != null ) {
            partialPack.setUri( uri );
        }
        if( method != null ) {
            partialPack.setMethod( method );
        }
        if( sessionId != null ) {
            partialPack.setSid( sessionId );
        }
        if( userId != null ) {
            partialPack.setUid( userId );
        }
        if( responseHeaderValueContentLength != null ) {
            try {
                responseContentLength = Integer.parseInt(responseHeaderValueContentLength);
            }
            catch (NumberFormatException e) {
                // do nothing
            }
        }
        // Session and user ids fall back to the request context only when the caller did not
        // supply them. Any exception while reading the context is ignored, so the status code and
        // length are still set.
        try {
            TCellRequestContext reqContext = RequestStateRepo.getTCellRequestContext();
            if( partialPack.sid == null && reqContext.sessionId != null) {
                partialPack.setSid( reqContext.sessionId );
            }
            if( partialPack.uid == null && reqContext.userId != null ) {
                partialPack.setUid( reqContext.userId );
            }
        }
        catch (Exception e) {
            // do nothing
        }
        partialPack.setResponseContentLength(responseContentLength);
    }
}
