/*
 * Holds one warning message string in a final field set at construction.
 */
package io.tcell.sensors;

public class WarningMessage {
    public final String message;

    public WarningMessage(final String message) {
        this.message = message;
    }
}
