/*
 * Registers code injections on the v0 hook API classes so that calls an application makes into
 * that API are forwarded to the agent's internal hooks. The constructor builds each
 * TCellInstrumentation through its builder and hands it to the inherited addInstrumentation; this
 * class stores nothing itself. Every entry names a target class in slash-separated form and a
 * target method by dotted signature. Its payload is Java source text run at the start of that
 * method inside an exception handler. The payload uses the target method's own parameters by name,
 * so it only compiles where those identifiers are in scope.
 */
package io.tcell.transformers.instrumenters.api;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.functions.CommonFunctions;

public class TCellAPIInstrumentationList extends InstrumentationList {
    public TCellAPIInstrumentationList() {
        // The login event hook receives eleven arguments built from the target's parameters.
        // event.getValue() is evaluated inside the target method on its login status argument, and
        // the fourth and eleventh positions are the literal null, so nothing is sent there. The
        // class in addTargetClassName is the same class as in the signature, written with slashes
        // instead of dots, and the parameter types listed must match the real method, so the two
        // strings have to be kept in step.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/login/LoginReporter")
                .setTargetMethod("io.tcellagent.hooks.v0.login.LoginReporter.instrumentedRegisterLoginEvent(io.tcellagent.hooks.v0.login.LoginStatus,java.lang.String,java.lang.String,java.lang.String,java.lang.String," +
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
                .build());
        // Credential reports go to the canaries hook's loginCredentialsCheck with username,
        // password, remoteAddr, documentUri and sessionId in that order. These identifiers must be
        // parameter names of the five-String loginCredentials method for the payload to compile.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/login/LoginReporter")
                .setTargetMethod("io.tcellagent.hooks.v0.login.LoginReporter.loginCredentials(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Login Credentials Instrumentation Start") +
                                Hook.Canaries.invoke("loginCredentialsCheck", "username", "password", "remoteAddr", "documentUri", "sessionId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation")
                                .wrapInExceptionHandler().build())
                .build());
        // The plain settings setters copy their single argument straight into the request state
        // store: setSessionId passes sessionId to setRequestSessionId. The distinct error labels
        // tell this entry and the user id one apart.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v0.TCellSettings.setSessionId(java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings Session ID Instrumentation Start") +
                                Hook.RequestStateRepo.invoke("setRequestSessionId", "sessionId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation: Session Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // Same shape as the session id entry, forwarding userId to setRequestUserId.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v0.TCellSettings.setUserId(java.lang.String)")
                .injectBeforeMethod(
                        CodeInjection.Builder.withPayload("" +
                                CommonFunctions.debugTitle("TCell JavaAPI Settings User ID Instrumentation Start") +
                                Hook.RequestStateRepo.invoke("setRequestUserId", "userId")
                        )
                                // will log but catch exception if there is one
                                .setErrorLabel("TCell JavaAPI Instrumentation: User Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // In the Play 2.3 settings class the first argument arrives as an Object named playRequest
        // and is cast to a Play request so its tags can be read. A value is stored only when the
        // request carries a tcell_ctx_id tag. That tag's string is parsed with Integer.valueOf, so
        // "42" becomes 42, and a non-numeric tag throws inside the handler. The key is written as
        // \"frameworkSessionId\" so the generated code holds a string literal, while tcell_ctx_id
        // and sessionId stay unquoted because they name variables. The closing "}" only forms
        // valid source if invoke returns a complete statement ending in a semicolon.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/frameworks/play/v2_3/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v0.frameworks.play.v2_3.TCellSettings.setSessionId(java.lang.Object,java.lang.String)")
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
                                .setErrorLabel("TCell JavaAPI Instrumentation: Session Id Set")
                                .wrapInExceptionHandler().build())
                .build());
        // Mirrors the session id entry, storing userId under the frameworkUserId key for the same
        // context id; without the tag nothing is recorded.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("io/tcellagent/hooks/v0/frameworks/play/v2_3/TCellSettings")
                .setTargetMethod("io.tcellagent.hooks.v0.frameworks.play.v2_3.TCellSettings.setUserId(java.lang.Object,java.lang.String)")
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
                                .setErrorLabel("TCell JavaAPI Instrumentation: User Id Set")
                                .wrapInExceptionHandler().build())
                .build());
    }

}
