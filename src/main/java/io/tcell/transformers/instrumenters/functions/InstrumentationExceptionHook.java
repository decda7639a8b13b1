/*
 * Forwards exceptions raised inside instrumentation to EventChannel, reporting each distinct stack
 * trace only once for as long as the class is loaded.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.EventChannel;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class InstrumentationExceptionHook {

    private static ConcurrentHashMap<Integer, Boolean> seenExceptionHashCodes = new ConcurrentHashMap<>();

    public static void reportException(Exception e) {

        String message = e.getMessage();
        Throwable cause = e.getCause();
        // Only the immediate cause's message and trace are passed on; deeper causes are dropped.
        reportException(e.getClass().getName(), message, e.getStackTrace(),
                cause == null ? null : cause.getMessage(),
                cause == null ? null : cause.getStackTrace());
    }

    public static void reportException(String exceptionClass, String message, StackTraceElement[] trace) {
        reportException(exceptionClass, message, trace, null, null);
    }

    public static void reportException(String exceptionClass, String message, StackTraceElement[] trace,
                                       String causeMessage, StackTraceElement[] causeTrace) {
        // The dedup key is the trace's deep hash code, so the same trace with another class or
        // message is not reported again; the map is never cleared.
        if (seenExceptionHashCodes.putIfAbsent(Arrays.deepHashCode(trace), Boolean.TRUE) == null) {

            //only report it if we haven't seen it before.
            EventChannel.reportException("Exception in instrumentation (" + exceptionClass +
                    "): " + message, trace, causeMessage, causeTrace);
        }
    }
}
