/*
 * Produces Java source text for other instrumentations to inject into servlet code; the text adds
 * the headers returned by the Headers hook to an HTTP response. checkHeadersForRequest emits the
 * full fragment: trace logging, instanceof-guarded casts, the locals declared by setRequestVars,
 * then applyHeaders guarded by a per-request attribute. The fragments declare locals with fixed
 * names such as tcellReq, tcellRsp, requestPath, sessionId and headerList. They must therefore be
 * spliced in this order, and only once per scope.
 */
package io.tcell.transformers.instrumenters.common;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.Hook;

public class ResponseHeaderInstrumentation {
    public static final String FIRST_HEADERS_INSTRUMENTER_FIELD = "TCELL_FIRST_HEADERS_INSTRUMENTER";
    /**
     * Wraps the field name in double quotes so it can be inserted into generated code as a string
     * literal key.
     */
    public static final String FIRST_HEADERS_INSTRUMENTER_FIELD_KEY = "\"" + FIRST_HEADERS_INSTRUMENTER_FIELD + "\"";

    /**
     * Sets the maximum number of leading characters compared when deciding whether a header value
     * is already present on the response.
     */
    private static final int HEADER_CHAR_COMPARISON_LIMIT = 30;

    public static String checkHeadersForRequest(String httpServletRequestObj, String httpServletResponseObj)
    {
        // The instanceof checks make the fragment a no-op for non-HTTP request or response
        // objects. A missing "io.tcell.headers.applied" attribute reads as false through
        // "true".equals. Setting the attribute after applying the headers makes any later pass
        // over the same request skip the headers. setRequestVars is emitted before the flag check,
        // so its locals are declared even when headers are skipped.
        String code = LogSourceGen.traceValue("Headers enabled?", Hook.Headers.invokeEnablementHint())
                + LogSourceGen.traceValue("Instrumented class", "getClass().getName()")
                + LogSourceGen.traceValue("Request object", httpServletRequestObj)
                + LogSourceGen.traceValue("Response object", httpServletResponseObj)
                + "if (" + Hook.Headers.invokeEnablementHint() + " && "
                + httpServletRequestObj + " instanceof javax.servlet.http.HttpServletRequest && "
                + httpServletResponseObj + " instanceof javax.servlet.http.HttpServletResponse) {"
                + "javax.servlet.http.HttpServletRequest tcellReq = (javax.servlet.http.HttpServletRequest) "
                + httpServletRequestObj + ";"
                + "javax.servlet.http.HttpServletResponse tcellRsp = (javax.servlet.http.HttpServletResponse) "
                + httpServletResponseObj + ";"
                + "boolean headersApplied = \"true\".equals(tcellReq.getAttribute(\"io.tcell.headers.applied\"));"
                + setRequestVars("tcellReq")
                + "if (!headersApplied) {"
                + applyHeaders("tcellRsp", "containsHeader", "addHeader", "getHeaders", "sessionId", 
                        "tcellReq.getMethod()", "requestPath", "null")
                + "tcellReq.setAttribute(\"io.tcell.headers.applied\", \"true\");"
                + "}}";
        return code;
    }
    
    /**
     * The emitted code reads a variable named tcellReq, which checkHeadersForRequest declares just
     * before. For URI "/app/login" with query "a=1", requestPath becomes "/app/login?a=1".
     * getSession(false) never creates a session, so sessionId stays null when the request has
     * none.
     */
    public static String setRequestVars(String httpServletRequestObj) {
        String code = "String requestPath = tcellReq.getRequestURI();"
                + "if (tcellReq.getQueryString() != null) {"
                + "requestPath += \"?\" + tcellReq.getQueryString();"
                + "}"
                + "String sessionId = null;"
                + "if (tcellReq.getSession(false) != null) {"
                + "sessionId = tcellReq.getSession(false).getId();"
                + "}";

        return code;
    }
    
    /**
     * Each Map.Entry from the hook is a header name and value. A name absent from the response is
     * added directly. Otherwise, the new value is added only if it matches no existing value of
     * that name. The object and method names are parameters, so the same fragment can drive any
     * header API with contains/add/get-all calls of these shapes.
     */
    public static String applyHeaders(String headerObj, String containsHeaderApi, String addHeaderApi,
            String getHeadersApi, String sessionId, String requestMethod, String requestPath, String routeId) {
        // For each existing value, testLength is the smallest of 30, the existing length and the
        // new length, and a match means the new value starts with that many leading characters of
        // the existing value. Existing "max-age=31536000" and new "max-age=31536000;
        // includeSubDomains" give testLength 16; the prefix matches, so continue skips to the next
        // header. An empty existing value gives testLength 0 and matches any new value.
        String code = ""
                + LogSourceGen.trace("Applying tCell headers")
                + "boolean sessionIdSet = " + sessionId + " != null;"
                + LogSourceGen.traceValue("Session ID set?", "sessionIdSet")
                + LogSourceGen.traceValue("Request Method", requestMethod)
                + LogSourceGen.traceValue("Request Path", requestPath)
                + LogSourceGen.traceValue("Route ID", routeId)
                + "java.util.List headerList = (java.util.List) "
                + Hook.Headers.invoke("getHeaders", requestMethod, requestPath, sessionId, routeId)
                + "if (headerList != null && !headerList.isEmpty()) {"
                + "for (int j = 0; j < headerList.size(); j++) {"
                + "java.util.Map.Entry header_entry = (java.util.Map.Entry)headerList.get(j);"
                + "String headerName = (String)header_entry.getKey();"
                + LogSourceGen.traceValue("Processing potential header", "headerName")
                + "String headerValue = (String)header_entry.getValue();"
                + LogSourceGen.traceValue("Potential header value", "headerValue")
                + "boolean hasHeaderName = " + headerObj + "." + containsHeaderApi + "(headerName);"
                + "if (!hasHeaderName) {"
                + LogSourceGen.trace("Response does not contain the header name, adding header")
                + headerObj + "." + addHeaderApi + "(headerName, headerValue);"
                + "} else { "
                + LogSourceGen.trace("Comparing existing header values to potential header value")
                + "java.util.Collection existingValues = " + headerObj + "." + getHeadersApi + "(headerName);"
                + "boolean headerValueExists = false;"
                + "java.util.Iterator tcellIt = existingValues.iterator();"
                + "while (tcellIt.hasNext()) {"
                + "String currentValue = (String) tcellIt.next();"
                + LogSourceGen.traceValue("Checking existing header value", "currentValue")
                + "int testLength = java.lang.Math.min(" + HEADER_CHAR_COMPARISON_LIMIT
                + ", java.lang.Math.min(currentValue.length(), headerValue.length()));"
                + "if (headerValue.startsWith(currentValue.substring(0, testLength))) {"
                + "headerValueExists = true;"
                + LogSourceGen.trace("Potential header value is the same (up to the character limit) as an existing value, skipping")
                + "break;"
                + "}"
                + "}"
                + "if (headerValueExists) {"
                + "continue;"
                + "}"
                + LogSourceGen.trace("Response has different values for the given header, adding new value")
                + headerObj + "." + addHeaderApi + "(headerName, headerValue);"
                + "}"
                + "}"
                + "} else {"
                + LogSourceGen.trace("No headers to add")
                + "}";

        return code;
    }
}
