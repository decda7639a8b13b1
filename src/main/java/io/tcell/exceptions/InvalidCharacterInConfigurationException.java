/*
 * Checked exception whose message names the one offending character in a configuration.
 */
package io.tcell.exceptions;

public class InvalidCharacterInConfigurationException extends Exception {
	public InvalidCharacterInConfigurationException(char invalidCharacter) {
		super("Invalid character " + invalidCharacter);
	}
}
