/*
 * Registers instrumentations that splice generated Java source into servlet containers and HTTP
 * encoders, so that a header list fetched from Hook.Headers is added to the outgoing response.
 * Every payload comes from setHeadersCode, which takes snippets for a guard condition, code that
 * sets hasHeaderName, code that adds the header, and optionally code run first when the name
 * already exists. The snippets share locals declared by the generated block (header_name,
 * header_value, hasHeaderName), so every snippet passed in must use exactly those names. Request
 * method, path, route id and session id are read through Hook.RequestStateRepo. Each run ends by
 * invoking setHeadersApplied, which the three-argument overload tests through areHeadersApplied
 * before running.
 */
package io.tcell.transformers.instrumenters.response;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.FieldInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

/**
 * The constructor registers the target list; the static injections and helpers only build source
 * strings and touch nothing at runtime in this class.
 */
public class ResponseHeadersInstrumentationList extends InstrumentationList {

    /**
     * Used as the name of the field injected into target classes and, quoted, as the key passed to
     * getFirstInstrumenterRef.
     */
    private static final String FIRST_HEADERS_INSTRUMENTER_FIELD = "TCELL_FIRST_HEADERS_INSTRUMENTER";
    /**
     * Wrapped in escaped double quotes so the name appears as a string literal argument in the
     * generated source rather than as an identifier.
     */
    private static final String FIRST_HEADERS_INSTRUMENTER_FIELD_KEY = "\"" + FIRST_HEADERS_INSTRUMENTER_FIELD + "\"";
    /**
     * Declares a ThreadLocal field whose initializer casts the result of getFirstInstrumenterRef
     * for this key; the Jetty and Catalina registrations inject an identical definition built
     * inline.
     */
    public static final FieldInjection constantInjection = FieldInjection.Builder.
        create(ThreadLocal.class.getName(),
                FIRST_HEADERS_INSTRUMENTER_FIELD,
                String.format("(%s) %s", ThreadLocal.class.getName(),
                SourceGen.invoke(
                        Hook.RequestStateRepo.getClassName(),
                        "getFirstInstrumenterRef",
                        FIRST_HEADERS_INSTRUMENTER_FIELD_KEY)))
        .build();

    /**
     * Caps how many leading characters compareToExistingValuesCode compares: for two 100-character
     * values only the first 30 are checked, so values differing after character 30 count as
     * already present.
     */
    private static final int HEADER_CHAR_COMPARISON_LIMIT = 30;

    /**
     * $0, $1 and $2 are the target call's receiver and first two arguments;
     * compareAndSetFirstInstrumenter with (null, $0) runs unconditionally before the guard, and
     * the three-argument overload adds the areHeadersApplied test ahead of the instanceof checks.
     */
    public static final CodeInjection beforeInjection = CodeInjection.Builder.withPayload(
        SourceGen.compareAndSetFirstInstrumenter(FIRST_HEADERS_INSTRUMENTER_FIELD, "null", "$0") + ";" +
        CommonFunctions.debugTitle("Setting CSP Headers (default_serv)") +
        setHeadersCode(
            "$1 instanceof javax.servlet.http.HttpServletRequest && $2 instanceof javax.servlet.http.HttpServletResponse",
            "hasHeaderName = ((javax.servlet.http.HttpServletResponse) $2).getHeader(header_name) != null;",
            "((javax.servlet.http.HttpServletResponse) $2).addHeader(header_name, header_value);")
        ).wrapInExceptionHandler()
        .build();

    /**
     * Here the compareAndSetFirstInstrumenter call with ($0, null) sits after both instanceof
     * checks, so short-circuit && evaluates it only for a servlet request/response pair; the
     * four-argument overload has no areHeadersApplied test, and duplicates are skipped by prefix
     * comparison instead.
     */
    public static final CodeInjection afterInjection = CodeInjection.Builder.withPayload( 
        CommonFunctions.debugTitle("Setting CSP Headers (default_serv)") +
        setHeadersCode(
            "($1 instanceof javax.servlet.http.HttpServletRequest) && ($2 instanceof javax.servlet.http.HttpServletResponse) && " + 
                SourceGen.compareAndSetFirstInstrumenter(FIRST_HEADERS_INSTRUMENTER_FIELD, "$0", "null") ,
            "hasHeaderName = ((javax.servlet.http.HttpServletResponse) $2).getHeader(header_name) != null;",
            "((javax.servlet.http.HttpServletResponse) $2).addHeader(header_name, header_value);",
            compareToExistingValuesCode("((javax.servlet.http.HttpServletResponse) $2)"))
        ).wrapInExceptionHandler()
        .build();

    /**
     * Makes the same ($0, null) call as the after payload, but outside any condition, so it does
     * not depend on the argument types.
     */
    public static final CodeInjection finallyInjection = CodeInjection.Builder.withPayload(
        SourceGen.compareAndSetFirstInstrumenter(FIRST_HEADERS_INSTRUMENTER_FIELD, "$0", "null") + ";")
        .wrapInExceptionHandler().build();
   

    /**
     * Seven targets are registered. Jetty's sendResponse reads the _response field, and a header
     * name that is already present is only added when no existing value matches by prefix.
     * HttpServletResponse.reset clears headers under the servlet API, so the after payload re-adds
     * them without the areHeadersApplied test. The Undertow error payload refers to the method's
     * response variable by name, and the doErrorDispatch payload calls the response's own methods.
     * The Catalina finishResponse payload uses the three-argument overload, so it is skipped once
     * headers are applied.
     */
    public ResponseHeadersInstrumentationList() {

        /**
         * org.eclipse.jetty.server.HttpChannel
         * 
         * method: sendResponse
         */
        addInstrumentation(TCellInstrumentation.Builder
                .withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/eclipse/jetty/server/HttpChannel")
            .addTargetClassName("org/eclipse/jetty/server/AbstractHttpConnection")
            .addTargetClassName("org/eclipse/jetty/server/HttpConnection")
            .addFixedDependency("org.eclipse.jetty.server.Response")
            .addFixedDependency("org.eclipse.jetty.http.HttpHeader")
            .addTargetMethod("sendResponse")
            .injectConstantField(FieldInjection.Builder.create(ThreadLocal.class.getName(),
                FIRST_HEADERS_INSTRUMENTER_FIELD,
                String.format("(%s) %s", ThreadLocal.class.getName(),
                SourceGen.invoke(
                        Hook.RequestStateRepo.getClassName(),
                        "getFirstInstrumenterRef",
                        FIRST_HEADERS_INSTRUMENTER_FIELD_KEY)))
                .build())
            .injectBeforeMethod(
                CodeInjection.Builder
                    .withPayload(
                        setHeadersCode(
                            "true",
                            "hasHeaderName = _response.getHeader(header_name) != null;", 
                            "_response.addHeader(header_name, header_value);",
                            compareToExistingValuesCode("_response")))
                    .wrapInExceptionHandler()
                    .build())
            .build());

        /**
         * javax.servlet.http.HttpServletResponse
         * 
         * method: reset
         */
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Interface)
            .addTargetClassName("javax.servlet.http.HttpServletResponse")
            .addTargetMethod("reset")
            .injectAfterMethod(
                CodeInjection.Builder
                    .withPayload(
                        setHeadersCode(
                            "true",
                            "hasHeaderName = containsHeader(header_name);",
                            "addHeader(header_name, header_value);",
                            compareToExistingValuesCode("this")))
                    .wrapInExceptionHandler()
                    .build())
                .build());

        /**
        *  io.undertow.servlet.spec.RequestDispatcherImpl
        * 
        * method: error
       */
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/undertow/servlet/spec/RequestDispatcherImpl")
            .addTargetMethod("error")
            .injectBeforeMethod(
                CodeInjection.Builder
                    .withPayload(
                        setHeadersCode(
                            "response instanceof javax.servlet.http.HttpServletResponse",
                            "hasHeaderName = ((javax.servlet.http.HttpServletResponse)response).containsHeader(header_name);",
                            "((javax.servlet.http.HttpServletResponse)response).addHeader(header_name, header_value);",
                            compareToExistingValuesCode("((javax.servlet.http.HttpServletResponse)response)")))
                    .wrapInExceptionHandler()
                    .build())
                .build());

        /**
         * io.undertow.servlet.spec.HttpServletResponseImpl
         * 
         * method: doErrorDispatch
         */
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("io/undertow/servlet/spec/HttpServletResponseImpl")
            .addTargetMethod("doErrorDispatch")
            .injectBeforeMethod(
            CodeInjection.Builder
                .withPayload(
                    setHeadersCode(
                        "true",
                        "hasHeaderName = containsHeader(header_name);",
                        "addHeader(header_name, header_value);",
                        compareToExistingValuesCode("this")))
                .wrapInExceptionHandler()
                .build())
            .build());
            
        // The Netty 3 payload matches DefaultHttpResponse by exact class name, so subclasses are
        // skipped; both snippets declare their own block-local response, and it is gated by
        // areHeadersApplied. In the Netty 4 registration that follows, the fourth argument is an
        // add call rather than a prefix comparison, so an existing name gets add followed by set.
        // Both are marked ignoreInTest.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("org/jboss/netty/handler/codec/http/HttpMessageEncoder")
            .addTargetMethod("encode")
            .injectBeforeMethod(CodeInjection.Builder.withPayload(
                setHeadersCode(
                    "true",
                    "if (msg != null && msg.getClass().getName().equals(\"org.jboss.netty.handler.codec.http.DefaultHttpResponse\")) {" +
                     "org.jboss.netty.handler.codec.http.DefaultHttpResponse response = " +
                     "(org.jboss.netty.handler.codec.http.DefaultHttpResponse)msg;" + 
                     "hasHeaderName = response.getHeader(header_name) != null;" + 
                     "}",
                    "if (msg != null && msg.getClass().getName().equals(\"org.jboss.netty.handler.codec.http.DefaultHttpResponse\")) {" +
                    "org.jboss.netty.handler.codec.http.DefaultHttpResponse response = " +
                    "(org.jboss.netty.handler.codec.http.DefaultHttpResponse)msg;" + 
                    "response.addHeader(header_name, header_value);" +
                    "}"
                ))
                .wrapInExceptionHandler()
                .build()).ignoreInTest().build());

        /*
         * io/netty/handler/codec/http/HttpObjectEncoder
         * method: encode
         */
        addInstrumentation(TCellInstrumentation.Builder
        .withType(TCellInstrumentation.InstrumentationType.Class)
        .addTargetClassName("io/netty/handler/codec/http/HttpObjectEncoder")
        .addTargetMethod("encode")
        .injectBeforeMethod(CodeInjection.Builder.withPayload(
                setHeadersCode(
                    "$2 instanceof io.netty.handler.codec.http.HttpResponse",
                    "hasHeaderName = ((io.netty.handler.codec.http.HttpResponse) $2).headers().getHeader(header_name) != null;" , 
                    "((io.netty.handler.codec.http.HttpResponse) $2).headers().set(header_name, header_value);",
                    "((io.netty.handler.codec.http.HttpResponse) $2).headers().add(header_name, header_value);"))
                    .wrapInExceptionHandler()
            .build()).ignoreInTest().build());

        /*
        * org.apache.catalina.connector.Response 
        * 
        * method: finishResponse
        */
        addInstrumentation(TCellInstrumentation.Builder
               .withType(TCellInstrumentation.InstrumentationType.Class)
           .addTargetClassName("org/apache/catalina/connector/Response")
           .addFixedDependency("org.apache.catalina.connector.Request")
        	.addFixedDependency("org.apache.coyote.Response")
        	.addFixedDependency("org.apache.coyote.Request")
        	.addFixedDependency("javax.servlet.ServletRequest")
        	.addFixedDependency("javax.servlet.ServletResponse")
           .addTargetMethod("finishResponse")
            .injectConstantField(FieldInjection.Builder.create(ThreadLocal.class.getName(),
                FIRST_HEADERS_INSTRUMENTER_FIELD,
                String.format("(%s) %s", ThreadLocal.class.getName(),
                SourceGen.invoke(
                        Hook.RequestStateRepo.getClassName(),
                        "getFirstInstrumenterRef",
                        FIRST_HEADERS_INSTRUMENTER_FIELD_KEY)))
                .build())
            .injectBeforeMethod(
               CodeInjection.Builder
                   .withPayload(
                       CommonFunctions.debugTitle("Setting CSP Headers (c)") +
                       setHeadersCode(
                           "true",
                           "hasHeaderName = containsHeader(header_name);",
                           "addHeader(header_name, header_value);"))
                   .wrapInExceptionHandler()
                   .build())
               .build()
               );
    }

    /**
     * With the empty fourth argument, the else branch reduces to the add snippet, so a header name
     * that is already present still receives the new value.
     */
    private static String setHeadersCode(
        String enableCondition,
        String setHasHeaderNameFunctionCode, 
        String addHeaderFunctionCode) {

        // The negated areHeadersApplied check is placed before the caller's condition, so
        // short-circuit && evaluates the caller's condition, including any side effects, only
        // while headers are not yet applied.
        return setHeadersCode(
            //only applies the headers if they have not been applied yet
            "!" + Hook.RequestStateRepo.invokeReturnBoolean("areHeadersApplied") + " && " +  
            enableCondition,
            setHasHeaderNameFunctionCode,
            addHeaderFunctionCode,
            "");//pass empty string: no comparison against existing values
    }

    /**
     * The four-argument overload adds no areHeadersApplied test; callers that need one must put it
     * in enableCondition.
     */
    private static String setHeadersCode(
        String enableCondition,
        String setHasHeaderNameFunctionCode, 
        String addHeaderFunctionCode,
        String compareToExistingValuesCode) {
                        
        // setHeadersApplied sits inside the outer if but outside the non-empty list check, so it
        // is invoked even when getHeaders returns null or an empty list. getHeaders receives the
        // session id before it is replaced by the hmac result, which is fetched reflectively from
        // a class loaded through the system class loader. Each list element must be a Map.Entry
        // with String key and value, or the casts throw inside the generated code.
        String code = "if (" 
            + Hook.Headers.invokeEnablementHint() 
            + " && "  
            + enableCondition + ") {" +

            "String tcell_tid = null;" +
            "String tcell_sid = null;" +
            "String tcell_uid = null;" +
            "String tcell_method = \"\";" +
            "String tcell_path = \"\";" +
            "String tcell_rid = null;" +

            cspVariableSettingCode() +

            "java.util.List headerList = (java.util.List) " + 
            Hook.Headers.invoke("getHeaders", "tcell_method", "tcell_path", "tcell_sid", "tcell_rid") +

            "if (headerList != null && !headerList.isEmpty()) {" +
                
                "java.lang.Class c = Class.forName(\"io.tcell.TCellAgentRepository\", true, ClassLoader.getSystemClassLoader());" +
                "if (tcell_sid != null) {" +
                "tcell_sid = (String)c.getMethod(\"hmac\", new java.lang.Class[] { String.class }).invoke(null, new Object[]{ tcell_sid });" +
                "}" +

                "for (int j = 0; j < headerList.size(); j++) {" +
                    "java.util.Map.Entry header_entry = (java.util.Map.Entry)headerList.get(j);" + 
                    "String header_name = (String)header_entry.getKey();" +
                    "String header_value = (String)header_entry.getValue();" +
                    "boolean hasHeaderName = false;" +

                    setHasHeaderNameFunctionCode +
                    
                    "if (!hasHeaderName) {" +
                        addHeaderFunctionCode +
                    "} else { " +//value exists
                    compareToExistingValuesCode + 
                    addHeaderFunctionCode +
                    "}" +
                "}" +
            "}" +
            Hook.RequestStateRepo.invoke("setHeadersApplied") +
            "}";

        return code;
    }

    // skips adding the header when an existing value starts with the same prefix
    private static String compareToExistingValuesCode(String responseObject) {
        // The generated continue targets the header loop in setHeadersCode, so this snippet is
        // only valid inside that loop. For example, existing "max-age=31536000" and new
        // "max-age=0" give testLength min(30, min(16, 9)) = 9, and "max-age=0" does not start with
        // "max-age=3", so the header is added. An existing empty value gives testLength 0, and
        // that always matches, so the header is skipped.
        String code = "java.util.Collection existingValues = "+ responseObject +
        ".getHeaders(header_name);" +
        "boolean headerValueExists = false;" +
        "java.util.Iterator tcellIt = existingValues.iterator();" +
        "while (tcellIt.hasNext()) {" +
            "String currentValue = (String) tcellIt.next();" + 
            //setting limit of comparison, in case value is very long for performance reasons
            "int testLength = java.lang.Math.min("+ HEADER_CHAR_COMPARISON_LIMIT +
            ", java.lang.Math.min(currentValue.length(), header_value.length()));" +
            "if (header_value.startsWith(currentValue.substring(0, testLength))) {" +
                "headerValueExists = true;" +
                "break;" +
            "}" +
        "}" +
        "if (headerValueExists) {" + 
            "continue;" +
        "}";
        return code;
    }

    /**
     * Fills the locals declared by setHeadersCode; since tcell_rid is declared null just before,
     * buildRouteId always runs, with the method and a null second argument.
     */
    private static String cspVariableSettingCode(){
        // Each invoke result is concatenated directly before the next assignment, so the generated
        // source compiles only if those helpers emit a trailing semicolon.
        String code = 	
        "tcell_method = (String) " + Hook.RequestStateRepo.invoke("getRequestMethod") + 
        "tcell_path = (String) " + Hook.RequestStateRepo.invoke("getRequestUriPath") + 
        "if (tcell_rid == null) {" +
        "tcell_rid = (String) "+ Hook.RequestStateRepo.invoke("buildRouteId", "tcell_method", "null") +
        "}" +
        "tcell_sid = (String) " + Hook.RequestStateRepo.invoke("getRequestSessionId");

        return code;		
    }    
}
