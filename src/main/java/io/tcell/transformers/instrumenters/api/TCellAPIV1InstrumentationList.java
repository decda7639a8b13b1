/*
 * Registers code injections on the v1 hook API classes, routing login events, credential checks,
 * session and user id changes, and Play 2.5 request inspection and route timing into the agent's
 * internal hooks. The constructor is the only member: it builds each TCellInstrumentation through
 * its builder and adds it with the inherited addInstrumentation. Each payload is Java source text
 * run at the start of the target method. Most payloads use the target's parameters by name, while
 * the two Play 2.5 entries read them by position with $1, $2 and so on. All payloads are wrapped
 * in an exception handler, and only the entries before the Play 2.5 ones set an error label.
 */
package io.tcell.transformers.instrumenters.api;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

public class TCellAPIV1InstrumentationList extends InstrumentationList {
    public TCellAPIV1InstrumentationList() {
        // Targets the nine-parameter instrumentedRegisterLoginEvent and is the only entry here
        // marked ignoreInTest. Its hook call matches the v0 one: eleven arguments, with the
        // literal null in the fourth and last positions.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/login/LoginReporter")
                .setTargetMethod("io.tcellagent.hooks.v1.login.LoginReporter.instrumentedRegisterLoginEvent(io.tcellagent.hooks.v1.login.LoginStatus,java.lang.String,java.lang.String,java.lang.String,java.lang.String," +
                        "java.lang.String[],java.lang.String,java.lang.String,java.lang.Boolean)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Instrumentation Start") +
                                Hook.Login.invoke("loginHookCalled",
                                        "event.getValue()",
                                        "userAgent",
                                        "referrer",
                                        "null",
                                        "remoteAddr",
                                        "headerKeys",
                                        "userId",
                                        "documentUri",
                                        "session",
                                        "userValid",
                                        "null"
                                )
                        )
                        // will log but catch exception if there is one
                        .setErrorLabel("TCell JavaAPI Instrumentation")
                        .wrapInExceptionHandler().build())
                .ignoreInTest()
                .build());
        // The ten-parameter overload adds a trailing String to the signature, and its payload
        // passes the password argument in the last hook position where the nine-parameter overload
        // passes null. Both overloads live in the same class, so the full parameter list in
        // setTargetMethod is the only thing that separates this entry from the previous one.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/login/LoginReporter")
                .setTargetMethod("io.tcellagent.hooks.v1.login.LoginReporter.instrumentedRegisterLoginEvent(io.tcellagent.hooks.v1.login.LoginStatus,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String[],java.lang.String,java.lang.String,java.lang.Boolean,java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Instrumentation Start") +
                                Hook.Login.invoke("loginHookCalled",
                                        "event.getValue()",
                                        "userAgent",
                                        "referrer",
                                        "null",
                                        "remoteAddr",
                                        "headerKeys",
                                        "userId",
                                        "documentUri",
                                        "session",
                                        "userValid",
                                        "password"
                                )
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation")
                                .wrapInExceptionHandler().build())
                .build());
        // The credentials method here is registerLoginCredentials rather than loginCredentials,
        // but the canaries call and its five arguments are unchanged. The error label names the
        // method so its failures can be told apart from the login event ones.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/login/LoginReporter")
                .setTargetMethod("io.tcellagent.hooks.v1.login.LoginReporter.registerLoginCredentials(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Login Credentials Instrumentation Start") +
                                Hook.Canaries.invoke("loginCredentialsCheck", "username", "password", "remoteAddr", "documentUri", "sessionId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell registerLoginCredentials JavaAPI Instrumentation")
                                .wrapInExceptionHandler().build())
                .build());
        // Plain v1 setters forward their single String argument to the request state store
        // unchanged. setSessionId goes to setRequestSessionId here, and setUserId goes to
        // setRequestUserId in the next entry.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v1.TCellSettings.setSessionId(java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings Session ID Instrumentation Start") +
                                Hook.RequestStateRepo.invoke("setRequestSessionId", "sessionId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation: Session Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v1.TCellSettings.setUserId(java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings User ID Instrumentation Start") +
                                Hook.RequestStateRepo.invoke("setRequestUserId", "userId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation: User Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // The v1 Play 2.3 class is named TCellPlay23Settings, but the payload matches the v0 one.
        // It casts playRequest to a Play request and acts only if the tcell_ctx_id tag is present.
        // It parses that tag with Integer.valueOf, so a tag of "7" gives 7, and stores sessionId
        // under the quoted key frameworkSessionId for that context id. The wrapping brace only
        // closes correctly if the generated hook call ends in a semicolon.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/frameworks/play/v2_3/TCellPlay23Settings")
                .setTargetMethod("io.tcellagent.hooks.v1.frameworks.play.v2_3.TCellPlay23Settings.setSessionId(java.lang.Object,java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings Session ID Instrumentation Start") +
                                "play.api.mvc.Request req = (play.api.mvc.Request)playRequest;" +
                                "if (req.tags().isDefinedAt(\"tcell_ctx_id\")) {" +
                                "Integer tcell_ctx_id = Integer.valueOf((java.lang.String)req.tags().apply(\"tcell_ctx_id\"));" +
                                Hook.RequestStateRepo.invoke("putNettyRequestProperty", "tcell_ctx_id", "\"frameworkSessionId\"", "sessionId") +
                                "}"
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCellPlay23Settings JavaAPI Instrumentation: Session Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // Uses the same guard and parsing as the entry above, with userId stored under
        // frameworkUserId; a request without the tag leaves nothing recorded.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/frameworks/play/v2_3/TCellPlay23Settings")
                .setTargetMethod("io.tcellagent.hooks.v1.frameworks.play.v2_3.TCellPlay23Settings.setUserId(java.lang.Object,java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings User ID Instrumentation Start") +
                                "play.api.mvc.Request req = (play.api.mvc.Request)playRequest;" +
                                "if (req.tags().isDefinedAt(\"tcell_ctx_id\")) {" +
                                "Integer tcell_ctx_id = Integer.valueOf((java.lang.String)req.tags().apply(\"tcell_ctx_id\"));" +
                                Hook.RequestStateRepo.invoke("putNettyRequestProperty", "tcell_ctx_id", "\"frameworkUserId\"", "userId") +
                                "}"
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCellPlay23Settings JavaAPI Instrumentation: User Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // The target is given by the bare name inspect instead of a full signature. The payload
        // first copies arguments $1 to $11 into typed locals, which fixes the expected argument
        // order: proxy header, remote address, method, URI, route URL, query string, user agent,
        // parameter map, status code, request length and response length header. The route id is
        // built from method and route URL and cast to String, relying on the invoke text ending in
        // its own semicolon because the next call follows with no separator.
        // processHttpRequestResponse then gets fifteen arguments, including four literal null
        // slots, with both int values boxed through Integer.valueOf, so statusCode 404 becomes
        // Integer 404.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/frameworks/play/v2_5/RequestResponseInspection")
                .setTargetMethod("inspect")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("String reverseProxyHeader = $1;" +
                                "String remoteAddress = $2;" +
                                "String method = $3;" +
                                "String uri = $4;" +
                                "String routeUrl = $5;" +
                                "String queryString = $6;" +
                                "String userAgentHeader = $7;" +
                                "java.util.Map parameterMap = $8;" +
                                "int statusCode = $9;" +
                                "int requestContentLength = $10;" +
                                "String responseLengthHeader = $11;" +
                                "String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId", "method", "routeUrl") +
                                Hook.AppSensor.invoke("processHttpRequestResponse",
                                        "reverseProxyHeader", "remoteAddress", "method", "uri", "routeId", "queryString", "userAgentHeader", "parameterMap", "null", "null",
                                        "null", "null",
                                        "Integer.valueOf(statusCode)", // response status code
                                        "Integer.valueOf(requestContentLength)",
                                        "responseLengthHeader"
                                )
                        ).wrapInExceptionHandler().build())
                .build());
        // reportRouteTiming takes method, route URL and a long duration named ns by position. The
        // route id comes from the same buildRouteId call with the same two inputs as in inspect.
        // The long is boxed with Long.valueOf before reaching the metrics routeTiming hook.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v1/frameworks/play/v2_5/RequestResponseInspection")
                .setTargetMethod("reportRouteTiming")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("String method = $1;" +
                                "String routeUrl = $2;" +
                                "long ns = $3;" +
                                "String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId", "method", "routeUrl") +
                                Hook.Metrics.invoke("routeTiming", "routeId", "Long.valueOf(ns)")
                        )
                        .wrapInExceptionHandler().build())
                .build());
    }

}
