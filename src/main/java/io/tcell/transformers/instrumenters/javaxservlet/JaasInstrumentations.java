/*
 * Registers two class instrumentations for JAAS authentication. LoginContext.login reports a
 * successful login after it returns, and reports a failed login before rethrowing a
 * LoginException. NameCallback.getName records the name it returns as the request user id.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JaasInstrumentations extends InstrumentationList {

  /**
   * The catch payload wraps only the report in an exception handler and appends the rethrow
   * outside it. A failing report therefore cannot swallow the LoginException ($e), and the caller
   * still sees the login fail. In the callback, $_ is the value that getName returns.
   */
  public JaasInstrumentations() {
    // login
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("javax/security/auth/login/LoginContext")
            .addTargetMethod("login")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                    "" + Hook.Login.invoke("jaasLogin", "Boolean.valueOf(true)", null))
                    .wrapInExceptionHandler().build()
            )
            .injectCatchException("javax.security.auth.login.LoginException",
                CodeInjection.Builder.withPayload(CodeInjection.Builder.withPayload("" + Hook.Login.invoke("jaasLogin", "Boolean.valueOf(false)", null))
                    .wrapInExceptionHandler().build().getCodeToInject() + "throw $e;").build()
            )
            .build()
    );

    // callback
    addInstrumentation(
        TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("javax/security/auth/callback/NameCallback")
            .addTargetMethod("getName")
            .injectAfterMethod(
                CodeInjection.Builder
                    .withPayload("" + Hook.RequestStateRepo.invoke("setRequestUserId", "$_"))
                    .wrapInExceptionHandler().build()
            )
            .build()
    );

  }

}
