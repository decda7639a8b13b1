/*
 * Holds one diagnostic message string in a final field set at construction.
 */
package io.tcell.sensors;

public class DiagnosticsMessage {
    public final String message;

    public DiagnosticsMessage(final String message) {
        this.message = message;
    }
}
