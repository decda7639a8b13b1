/*
 * Routes log messages to a native agent once one is registered through the static setNativeAgent,
 * which all Logger instances of this class loader share. Until then only ERROR messages are
 * printed to standard output, and everything else is dropped.
 */
package io.tcell;

import io.tcell.appsensor.NativeAgent;
import io.tcell.log.Level;

public class Logger {

    private static volatile NativeAgent nativeAgent;

    // factory methods
    public static Logger getLogger(Class clazz) {
        return LoggerFactory.getLogger(clazz);
    }

    public static void setNativeAgent(NativeAgent nativeAgent) {
        Logger.nativeAgent = nativeAgent;
    }

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    public void error(Exception throwable) {
        log(Level.ERROR, null, throwable);
    }

    public void debug(Throwable throwable) {
        log(Level.DEBUG, "", throwable);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public void trace(Throwable throwable) {
        log(Level.TRACE, "", throwable);
    }

    public void trace(String message) {
        log(Level.TRACE, message, null);
    }

    public void debug(String message, Throwable throwable) {
        log(Level.DEBUG, message, throwable);
    }

    public boolean isDebugEnabled() {
        // Always true, so callers cannot use it to skip building debug messages.
        return true;
    }

    private final void log(Level level, String message, Throwable throwable) {
        // Read once so a concurrent setNativeAgent cannot change the agent between the check and
        // its use.
        final NativeAgent agent = nativeAgent;
        if (agent != null) {
            // The logger name prefixes the message, so a logger for io.tcell.EventSanitizer given
            // "x" sends "io.tcell.EventSanitizer - x". A null message appears as "null".
            agent.logMessage(level, name + " - " + message, throwable);
        } else {
            if (level == Level.ERROR) {
                // The fallback prints neither the logger name nor the throwable.
                System.out.println("[tCell Agent] ERROR: " + message);
            }
        }
    }

}
