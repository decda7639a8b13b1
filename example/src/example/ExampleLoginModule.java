/*
 * Checks a JAAS login against a single fixed user name and password: initialize keeps the callback
 * handler, and login asks it for both values and throws on any mismatch. commit, abort and logout
 * only report success, so no principal or credential is ever added to the subject.
 */
package example;

import java.util.Map;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/** The JAAS login module of example/jaas.conf: one user, alice, with the password wonderland. */
public class ExampleLoginModule implements LoginModule {
    private CallbackHandler callbackHandler;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            // Any handler failure, an unsupported callback included, is turned into a plain
            // LoginException carrying the original exception's text.
            callbackHandler.handle(new Callback[]{name, password});
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        // FailedLoginException is a LoginException, so callers that catch LoginException handle a
        // wrong password and a handler failure alike.
        if (!"alice".equals(name.getName()) || !"wonderland".equals(new String(password.getPassword()))) {
            throw new FailedLoginException("Wrong user name or password");
        }
        return true;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public boolean abort() {
        return true;
    }

    @Override
    public boolean logout() {
        return true;
    }
}
