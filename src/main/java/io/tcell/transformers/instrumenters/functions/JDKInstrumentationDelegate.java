package io.tcell.transformers.instrumenters.functions;

/**
 * Class :
 * <p>
 * Default delegate for JDK instrumentation hooks; every hook is a no-op that allows the operation.
 */
public class JDKInstrumentationDelegate {
    /**
     * Each hook returns the value meaning "proceed": false for "not blocked", true for "allowed".
     */
    public static void sqlException(Exception e) {}

    public static boolean processBuilderStart(ProcessBuilder pb) {
        return false;
    }

    public static boolean fileOpen(Object path, String openingClass, String mode) {
        return true;
    }

}
