package io.tcell.configuration;

import io.tcell.exceptions.InvalidCharacterInConfigurationException;

/**
 * Restricts identifier-like configuration values to a fixed character set.
 */
public class TCellAgentConfigurationValidator {

    /**
     * Allows the 26 upper-case letters, the 26 lower-case letters, the 10 digits, and the
     * characters '_', '-' and '='. That is 65 entries, and the order does not matter.
     */
    public static final char[] standardAndDash = new char[] {
            'E', 'e', 'X', 's', 'x', '8', '4', 'n', '9', 'N',
            'j', 'y', 'T', 'Y', 't', 'J', 'u', 'U', 'f', 'F',
            'A', 'a', '5', 'm', 'M', 'I', 'i', 'v', '_', 'G',
            '6', '1', 'V', 'q', 'Q', 'L', 'b', 'g', 'B', 'l',
            'P', 'p', '0', '2', 'C', 'H', 'c', 'W', 'h', '7',
            'r', 'K', 'w', 'R', '3', 'k', 'O', 'D', 'Z', 'o',
            'z', 'S', 'd', '-', '=' };



    /**
     * Validates the configuration. Throws InvalidCharacterInConfigurationException if any of the following fields in
     * TCellAgentConfiguration contain an invalid character:
     * 1) appId
     * 2) apiKey
     * 3) company
     * @param conf The configuration
     * @throws InvalidCharacterInConfigurationException
     */
    public static void validateConfiguration(TCellAgentConfiguration conf) throws InvalidCharacterInConfigurationException {
        // Check company field for invalid characters if defined
        validate(conf.company, standardAndDash);

        // Check appId field for invalid characters
        validate(conf.appId, standardAndDash);

        // Check apiKey field for invalid characters
        validate(conf.apiKey, standardAndDash);
    }

    /**
     * Validates that a given string only contains characters from the allowedCharacters array.
     * @param value The configuration value to check
     * @param allowedCharacters The array of allowed characters
     * @throws InvalidCharacterInConfigurationException
     */
    private static void validate(String value, char[] allowedCharacters) throws InvalidCharacterInConfigurationException {
        // An absent value is not checked. An empty string passes because it has no characters to
        // reject.
        if (value == null) {
            return;
        }
        // Stops at the first character outside the set and throws with that character.
        for (char c : value.toCharArray()) {
            TCellAgentConfigurationValidator.isCharacterValid(c, allowedCharacters);
        }
    }

    /**
     * Throws InvalidCharacterInConfigurationException if the character value is not in the allowedCharacters array.
     * Otherwise returns true.
     * @param c Character to check
     * @param allowedCharacters An array of allowed characters
     * @return true if no exception is thrown.
     * @throws InvalidCharacterInConfigurationException
     */
    private static boolean isCharacterValid(char c, char[] allowedCharacters) throws InvalidCharacterInConfigurationException {
        // Linear scan over the allowed set for every character checked. The true result is never
        // used by validate; only the exception matters.
        for (char allowed : allowedCharacters) {
            if (c == allowed) {
                return true;
            }
        }
        throw new InvalidCharacterInConfigurationException(c);
    }
}
