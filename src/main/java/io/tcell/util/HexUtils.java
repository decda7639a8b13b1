package io.tcell.util;

public class HexUtils {

  private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  // Lower-case hex, two characters a byte.
  public static String encodeHex(byte[] bytes) {
    char[] hex = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
      hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
    }
    return new String(hex);
  }

  // Throws IllegalArgumentException on an odd length or a character that is not a hex digit.
  public static byte[] decodeHex(String hex) {
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException("Odd number of hex digits");
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int high = Character.digit(hex.charAt(2 * i), 16);
      int low = Character.digit(hex.charAt(2 * i + 1), 16);
      if (high < 0 || low < 0) {
        throw new IllegalArgumentException("Not a hex digit at index " + 2 * i);
      }
      bytes[i] = (byte) ((high << 4) | low);
    }
    return bytes;
  }

}
