/*
 * Holds agent-wide static state, including the servlet filter flag, HMAC key, session identifiers,
 * app id, login sensor flag and canary credentials, along with helpers that use it. hmac delegates
 * to SanitizerUtils with the stored or given key. getCredCanary derives a token from the username,
 * password and appId and looks it up in canariesCreds. get and getString read static fields of
 * this class by name through the system class loader. init starts the long-poll runnable once, on
 * a daemon thread.
 */
package io.tcell;

import io.tcell.util.HexUtils;
import io.tcell.util.SanitizerUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TCellAgentRepository  {

    /**
     * volatile so a change made on one thread is seen by request threads reading it.
     */
    public static volatile boolean disableServletFilterInstrumentation = false;
    public static byte[] hmacKey;
    /**
     * Starts as an empty array, so callers get no identifiers rather than null.
     */
    public static String[][] sessionIdentifiers = new String[0][0];

    public static boolean getDisableServletFilterInstrumentation() {
        return disableServletFilterInstrumentation;
    }

    public static void setDisableServletFilterInstrumentation(boolean disable) {
        disableServletFilterInstrumentation = disable;
    }

    public TCellAgentRepository(){
    }

    public static String appId = null;

    public static String[][] getSessionIdentifiers() {
        return sessionIdentifiers;
    }

    /**
     * Uses whatever hmacKey currently holds; the overload below takes the key explicitly.
     */
    public static String hmac(String sensitiveString) {
        return SanitizerUtils.sanitizeString(sensitiveString, hmacKey);
    }

    public static String hmac(String sensitiveString, byte[] key) {
        return SanitizerUtils.sanitizeString(sensitiveString, key);
    }

    public static boolean loginSensorEnabled = false;

    public static HashMap<String, String> canariesCreds;

    public static String getCredCanary(String username, String password) {

        // Any missing input or unset state gives null, as does a token with no entry.
        if (appId == null || username == null  || password == null || canariesCreds == null) {
            return null;
        }

        try {
            // The hex SHA-1 of "canary::" plus appId becomes the HMAC-SHA256 key below.
            String canarySaltString = "canary::" + appId;
            MessageDigest canaryDigest = MessageDigest.getInstance("SHA-1");
            canaryDigest.update(canarySaltString.getBytes("UTF-8"));
            byte[] canaryDigestBytes = canaryDigest.digest();
            String canarySha1String = HexUtils.encodeHex(canaryDigestBytes);
            // getBytes() uses the platform charset, so non-ASCII usernames can give different keys
            // on different JVMs. An empty username makes SecretKeySpec throw
            // IllegalArgumentException, and null is returned.
            SecretKeySpec key1 = new SecretKeySpec(username.getBytes(), "HmacSHA512");
            Mac mac1 = Mac.getInstance("HmacSHA512");
            mac1.init(key1);
            byte[] passwordhmac = mac1.doFinal(password.getBytes());
            // The SHA-512 HMAC is 128 hex characters; only the first 62 are kept.
            String passwordhmacString = HexUtils.encodeHex(passwordhmac).substring(0,62);
            SecretKeySpec key2 = new SecretKeySpec(canarySha1String.getBytes(), "HmacSHA256");
            Mac mac2 = Mac.getInstance("HmacSHA256");
            mac2.init(key2);
            // The HMAC-SHA256 hex output, 64 characters, is the lookup key in canariesCreds.
            byte[] tokenHmacBytes = mac2.doFinal((username + passwordhmacString).getBytes());
            String tokenHmacString = HexUtils.encodeHex(tokenHmacBytes);
            return  canariesCreds.get(tokenHmacString);
        } catch (UnsupportedEncodingException uee) {
            System.err.println(uee);
        } catch (NoSuchAlgorithmException nsa) {
            System.err.println(nsa);
        } catch (InvalidKeyException ike) {
            System.err.println(ike);
        } catch (IllegalArgumentException iae) {
            System.err.println(iae);
        }

        // Each caught failure is printed to stderr and then falls through to here.
        return null;
    }

    public static String getString(String fieldName) {
        try {
            // Going through the system class loader reads that loader's copy of these fields,
            // which can differ from this class's own when it was loaded elsewhere; a non-String
            // field throws ClassCastException, which is not caught.
            return (String) ClassLoader.getSystemClassLoader().loadClass("io.tcell.TCellAgentRepository")
                    .getDeclaredField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    public static Object get(String fieldName) {
        try {
            return ClassLoader.getSystemClassLoader().loadClass("io.tcell.TCellAgentRepository")
                    .getDeclaredField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            return null;
        }
    }

    private static volatile Runnable longPoller;
    /**
     * Once a poller is stored, later calls start nothing; the daemon flag keeps the thread from
     * holding the JVM open.
     */
    public static void init(Runnable longPoller) {
        if (TCellAgentRepository.longPoller == null) {
            TCellAgentRepository.longPoller = longPoller;
            final Thread t = new Thread(longPoller);
            t.setDaemon(true);
            t.start();
        }
    }
}
