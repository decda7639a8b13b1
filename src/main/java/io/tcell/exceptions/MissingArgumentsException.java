/*
 * Checked exception with no message or fields, thrown to signal absent arguments.
 */
package io.tcell.exceptions;

public class MissingArgumentsException extends Exception {
}
