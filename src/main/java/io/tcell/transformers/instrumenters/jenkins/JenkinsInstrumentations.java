/*
 * Reports Jenkins form logins by injecting code before the success and failure callbacks of
 * AuthenticationProcessingFilter2. Both payloads start with the shared request-extraction snippet,
 * derive a user name from an authentication principal, and look up the agent's reverse-proxy
 * header name. They then call the login hook with the same argument order. Only the success flag,
 * the principal's source and the final argument differ between them.
 */
package io.tcell.transformers.instrumenters.jenkins;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JenkinsInstrumentations extends InstrumentationList {

    /**
     * Expects the target method's first argument to be the servlet request. A null request URL
     * buffer yields a null requestUrl. getSession(false) leaves a request without a session
     * sessionless, giving a null session id; otherwise the id is read through a reflective getId
     * call. principal and user are declared null here, so each payload appended after this string
     * must assign them rather than redeclare them.
     */
    private static final String commonPayload = "StringBuffer requestUrlBuf = $1.getRequestURL();" +
        "String requestUrl = requestUrlBuf == null ? null : requestUrlBuf.toString();" +
        "Object sessionObj = $1.getSession(false);" +
        "String session = sessionObj == null ? null : (String) sessionObj.getClass().getMethod(\"getId\", new Class[0]).invoke(sessionObj, new Object[0]);" +
        "Object principal = null;" +
        "String user = null;";
    public JenkinsInstrumentations() {
        // On success the third argument's principal is used. A UserDetails principal gives its
        // username, any other non-null principal gives its toString(), and null stays null. The
        // header names are copied into a String array, and the final argument is Boolean.TRUE.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("hudson/security/AuthenticationProcessingFilter2")
            .addTargetMethod("onSuccessfulAuthentication")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(
                commonPayload +
                "principal = $3.getPrincipal();" +
                "user = principal instanceof org.acegisecurity.userdetails.UserDetails " +
                    "? ((org.acegisecurity.userdetails.UserDetails) principal).getUsername() : (principal != null ? principal.toString() : null);" +
                "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
                Hook.Login.invoke("hudsonLogin",
                        "Boolean.valueOf(true)",
                        "$1.getHeader(\"User-Agent\")",
                        "$1.getHeader(\"Referer\")",
                        "$1.getHeader(reverseProxyHeader)",
                        "$1.getRemoteAddr()",
                        "java.util.Collections.list($1.getHeaderNames()).toArray(new String[0])",
                        "user",
                        "requestUrl",
                        "session",
                        "Boolean.TRUE")
            ).wrapInExceptionHandler().build())
            .ignoreInTest()
            .build());
        // On failure the principal comes from the third argument's getAuthentication(), which may
        // be null and then leaves user null. The success flag is false and the final argument is
        // null instead of Boolean.TRUE.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("hudson/security/AuthenticationProcessingFilter2")
            .addTargetMethod("onUnsuccessfulAuthentication")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(
                commonPayload +
                "principal = $3.getAuthentication() != null ? $3.getAuthentication().getPrincipal() : null;" +
                "user = principal instanceof org.acegisecurity.userdetails.UserDetails " +
                    "? ((org.acegisecurity.userdetails.UserDetails) principal).getUsername() : (principal != null ? principal.toString() : null);" +
                "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
                Hook.Login.invoke("hudsonLogin",
                        "Boolean.valueOf(false)",
                        "$1.getHeader(\"User-Agent\")",
                        "$1.getHeader(\"Referer\")",
                        "$1.getHeader(reverseProxyHeader)",
                        "$1.getRemoteAddr()",
                        "java.util.Collections.list($1.getHeaderNames()).toArray(new String[0])",
                        "user",
                        "requestUrl",
                        "session",
                        "null")
            ).wrapInExceptionHandler().build())
            .ignoreInTest()
            .build());
    }
}
