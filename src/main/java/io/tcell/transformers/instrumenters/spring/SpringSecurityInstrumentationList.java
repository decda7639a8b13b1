/*
 * Reports Spring Security login attempts and CSRF failures through agent hooks.
 * AuthenticationManager.authenticate stores the principal in request state before it runs. The
 * failure and success handlers read that principal back to name the user in the login event, and
 * the finally block of AbstractAuthenticationProcessingFilter.doFilter clears it again. Both
 * handler hooks share a ThreadLocal-typed constant field, claim it through
 * compareAndSetFirstInstrumenter, and report only when that call succeeds, releasing it in a
 * finally block. CsrfException constructors report each new instance.
 */
package io.tcell.transformers.instrumenters.spring;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class SpringSecurityInstrumentationList extends InstrumentationList {
    /**
     * Name of the field injected into each instrumented handler class; it also serves as the
     * lookup key.
     */
    private static final String FIRST_LOGIN_INSTRUMENTER_FIELD = "TCELL_FIRST_LOGIN_INSTRUMENTER";
    /**
     * The same name wrapped in double quotes, so it can be spliced into generated source as a
     * string literal argument.
     */
    private static final String FIRST_LOGIN_INSTRUMENTER_KEY = "\"" + FIRST_LOGIN_INSTRUMENTER_FIELD + "\"";

    /**
     * Declares a ThreadLocal field named by FIRST_LOGIN_INSTRUMENTER_FIELD, initialized by casting
     * the result of getFirstInstrumenterRef called with the quoted key. The failure and success
     * handler instrumentations both inject this same FieldInjection, so both request the reference
     * under one key.
     */
    public static final FieldInjection constantInjection =
            FieldInjection.Builder.create(ThreadLocal.class.getName(),
                    FIRST_LOGIN_INSTRUMENTER_FIELD,
                    String.format("(%s) %s",
                            ThreadLocal.class.getName(),
                            SourceGen.invoke(Hook.RequestStateRepo.getClassName(), "getFirstInstrumenterRef", FIRST_LOGIN_INSTRUMENTER_KEY)
                    )).build();


    /**
     * Registers five instrumentations: two login-handler hooks, one on authenticate, one on the
     * filter's doFilter and one on CsrfException constructors.
     */
    public SpringSecurityInstrumentationList() {
        // Shared release step for both handler hooks. The before-payloads call
        // compareAndSetFirstInstrumenter with (null, $0), and this finally payload calls it with
        // ($0, null). Each claim is thus paired with a release when the handler method exits,
        // including by an exception.
        CodeInjection finallyInjection = CodeInjection.Builder
                .withPayload(SourceGen.compareAndSetFirstInstrumenter(FIRST_LOGIN_INSTRUMENTER_FIELD, "$0", "null") + ";")
                .wrapInExceptionHandler()
                .build();

        // On onAuthenticationFailure (request $1, exception $3), the payload builds a login event
        // only when the claim succeeds. The user comes from the stored principal: the UserDetails
        // username, otherwise toString, otherwise null. The session ID comes from configured
        // cookies, with an existing session as the fallback. validUser is FALSE only for
        // UsernameNotFoundException and null for any other exception, and the first argument false
        // marks a failed attempt. The test class is a Spring implementation of this interface.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.springframework.security.web.authentication.AuthenticationFailureHandler")
                .addTargetMethod("onAuthenticationFailure")
                .injectConstantField(constantInjection)
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(   LogSourceGen.trace("Login Instrumentation - Spring AuthenticationFailureHandler onAuthenticationFailure - before") +
                                LogSourceGen.traceValue("Instrumented class", "getClass().getName()") +
                                "if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_LOGIN_INSTRUMENTER_FIELD, "null", "$0") + ") { " +
                                    LogSourceGen.trace("Reporting login") +
                                    "StringBuffer requestUrlBuf = $1.getRequestURL();" +
                                    "String requestUrl = requestUrlBuf == null ? null : requestUrlBuf.toString();" +
                                    SpringFrameworkInstrumentationList.doConfiguredSessionIdLookup +
                                    "if (sessionIdValue == null) { " +
                                    "javax.servlet.http.HttpSession sessionObj = $1.getSession(false); " +
                                    "sessionIdValue = sessionObj == null ? null : sessionObj.getId(); " +
                                    "}" +
                                    LogSourceGen.traceValue("Found session ID?", "Boolean.valueOf(sessionIdValue != null)") +
                                    "Object principal = " + Hook.RequestStateRepo.invoke("getAuthPrincipal") +
                                    "String user = principal instanceof org.springframework.security.core.userdetails.UserDetails ? ((org.springframework.security.core.userdetails.UserDetails) principal).getUsername() : (principal != null ? principal.toString() : null);" +
                                    "Boolean validUser = ($3 instanceof org.springframework.security.core.userdetails.UsernameNotFoundException) ? Boolean.FALSE : null;" +
                                    "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
                                    Hook.Login.invoke("springSecurityLogin", "Boolean.valueOf(false)", "$1.getHeader(\"User-Agent\")", "$1.getHeader(\"Referer\")", "$1.getHeader(reverseProxyHeader)", "$1.getRemoteAddr()", "java.util.Collections.list($1.getHeaderNames()).toArray(new String[0])", "user", "requestUrl", "sessionIdValue", "validUser") +
                                "}"
                        )
                        .wrapInExceptionHandler()
                        .build())
                .injectFinally(finallyInjection)
                .setTestClass("org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler")
                .build());

        // Mirrors the failure hook for onAuthenticationSuccess, with the same claim, user and
        // session steps. It differs only in passing true as the first argument and Boolean.TRUE
        // for validUser.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.springframework.security.web.authentication.AuthenticationSuccessHandler")
                .addTargetMethod("onAuthenticationSuccess")
                .injectConstantField(constantInjection)
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(   LogSourceGen.trace("Login Instrumentation - Spring AuthenticationSuccessHandler onAuthenticationSuccess - before") +
                                    LogSourceGen.traceValue("Instrumented class", "getClass().getName()") +
                                    "if (" + SourceGen.compareAndSetFirstInstrumenter(FIRST_LOGIN_INSTRUMENTER_FIELD, "null", "$0") + ") { " +
                                    LogSourceGen.trace("Reporting login") +
                                    "StringBuffer requestUrlBuf = $1.getRequestURL();" +
                                    "String requestUrl = requestUrlBuf == null ? null : requestUrlBuf.toString();" +
                                    SpringFrameworkInstrumentationList.doConfiguredSessionIdLookup +
                                    "if (sessionIdValue == null) { " +
                                    "javax.servlet.http.HttpSession sessionObj = $1.getSession(false); " +
                                    "sessionIdValue = sessionObj == null ? null : sessionObj.getId(); " +
                                    "}" +
                                    LogSourceGen.traceValue("Found session ID?", "Boolean.valueOf(sessionIdValue != null)") +
                                    "Object principal = " + Hook.RequestStateRepo.invoke("getAuthPrincipal") +
                                    "String user = principal instanceof org.springframework.security.core.userdetails.UserDetails ? ((org.springframework.security.core.userdetails.UserDetails) principal).getUsername() : (principal != null ? principal.toString() : null);" +
                                    "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
                                    Hook.Login.invoke("springSecurityLogin", "Boolean.valueOf(true)", "$1.getHeader(\"User-Agent\")", "$1.getHeader(\"Referer\")", "$1.getHeader(reverseProxyHeader)", "$1.getRemoteAddr()", "java.util.Collections.list($1.getHeaderNames()).toArray(new String[0])", "user", "requestUrl", "sessionIdValue", "Boolean.TRUE") +
                                    "}"
                        )
                        .wrapInExceptionHandler()
                        .build())
                .injectFinally(finallyInjection)
                .setTestClass("org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler")
                .build());

        // Records the principal being authenticated so the login hooks above can report the user
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Interface)
                .addTargetClassName("org.springframework.security.authentication.AuthenticationManager")
                .addTargetMethod("authenticate")
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(Hook.RequestStateRepo.invoke("setAuthPrincipal", "$1.getPrincipal()"))
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // The finally payload sets the stored principal to null whenever doFilter exits, normally
        // or by an exception. The principal saved by the authenticate hook therefore does not
        // outlive the filter call.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/security/web/authentication/AbstractAuthenticationProcessingFilter")
                .addTargetMethod("doFilter")
                .injectFinally(CodeInjection.Builder
                        .withPayload("" + Hook.RequestStateRepo.invoke("setAuthPrincipal", "null"))
                        .wrapInExceptionHandler()
                        .build())
                .build());

        // Runs after each constructor and passes the new exception ($0) to the csrfException hook,
        // so every CsrfException created is reported, whether or not it is later thrown.
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/springframework/security/web/csrf/CsrfException")
                .setAfterAllConstructorsInjection(CodeInjection.Builder.withPayload("" + Hook.AppSensor.invoke("csrfException", "$0")).build())
                .build());
    }

    private String wrapInVariableInitializations(String code) {
        return code;
    }
}
