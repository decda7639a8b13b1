/*
 * Replaces a sensitive string with the hex-encoded HMAC-SHA256 of its bytes under the given key,
 * so equal inputs under one key give equal digests.
 */
package io.tcell.util;

import io.tcell.EventChannel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SanitizerUtils {

  public static String sanitizeString(String sensitiveString, byte[] hmacKey) {
    // A null input stays null, even when the key is also null.
    if (sensitiveString == null) {
      return null;
    }
    // hmac key can be not set, in this case return question mark
    if (hmacKey == null) {
      return "?";
    }
    try {
      SecretKeySpec secretKey = new SecretKeySpec(hmacKey, "HmacSHA256");
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(secretKey);
      // getBytes encodes with the platform default charset.
      byte[] result = mac.doFinal(sensitiveString.getBytes());
      return HexUtils.encodeHex(result);
    } catch (NoSuchAlgorithmException e) {
      // These failures are reported to the event channel, not thrown, and control falls through to
      // the "?" result below.
      EventChannel.reportException(new Exception("Exception during sanitization: " + e.getMessage(), e));
    } catch (InvalidKeyException e) {
      EventChannel.reportException(new Exception("Exception during sanitization: " + e.getMessage(), e));
    } catch (NullPointerException e) {
      EventChannel.reportException(new Exception("Exception during sanitization: " + e.getMessage(), e));
    }
    return "?";
  }

}
