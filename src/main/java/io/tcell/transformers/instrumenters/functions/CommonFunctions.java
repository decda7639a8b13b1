/*
 * Builds Java source snippets, as strings, that get injected into instrumented methods: guarded
 * try/catch wrappers, and debug print statements that are only produced in debug mode. It also
 * picks the client IP that is reported with events.
 */
package io.tcell.transformers.instrumenters.functions;

public class CommonFunctions {
    /**
     * Read once when the class is initialized; only a property value equal to "true", ignoring
     * case, turns debug on, and an absent property gives false.
     */
    public static boolean DEBUG =
            System.getProperty("io.tcell.instrumentation.DEBUG") != null &&
                    System.getProperty("io.tcell.instrumentation.DEBUG").equalsIgnoreCase("true");

    /**
     * Result shape, e.g. conditionals "x != null" and code "f(x);" give if(x != null){try{f(x);}
     * catch (Exception e) { }}, so the injected code's exceptions are silently swallowed unless
     * DEBUG, where they are printed. conditionals must be a boolean expression and code complete
     * statements.
     */
    public static String safeCodeWrap(final String conditionals, final String code) {
        String safeCode = "if(" + conditionals + "){try{" + code;

        if (DEBUG) {
            safeCode += "} catch(Exception e){System.err.println(\"[tcell] ***TCELL Exception***\"); System.err.println(e); e.printStackTrace(); }";
        } else {
            safeCode += "} catch (Exception e) { }";
        }

        safeCode += "}";
        return safeCode;

    }

    /**
     * Unlike the two-argument form, this always prints the caught exception with its label,
     * whatever DEBUG is.
     */
    public static String safeCodeWrap(final String label, final String conditionals, final String code) {
        String safeCode = "if(" + conditionals + "){try{" + code;

        safeCode += "}catch(Exception e){System.err.println(\"[tcell][" + label + "] ***TCELL Exception***\"); System.err.println(e); e.printStackTrace(); }";

        safeCode += "}";
        return safeCode;

    }

    /**
     * Returns an empty string outside debug mode so callers can concatenate it unconditionally;
     * messageString lands inside a string literal unescaped, so it must not contain double quotes.
     */
    public static String debugTitle(final String messageString) {
        if (DEBUG) {
            return "System.out.println(\"[tcell] ******* " + messageString + " **********\");";
        }
        return "";
    }

    public static String debugString(final String messageString) {
        if (DEBUG) {
            return "System.out.println(\"[tcell] " + messageString + "\");";
        }
        return "";
    }

    /**
     * messageCode is a Java expression evaluated at runtime by println, not literal text.
     */
    public static String debugCode(final String label, final String messageCode){
        if (DEBUG) {
            return "System.out.print(\"[tcell] " + label +"= \");System.out.println(" + messageCode + ");";
        }
        return "";

    }

    public static String debugCode(final String messageCode) {
        if (DEBUG) {
            return "System.out.print(\"[tcell] \");System.out.println(" + messageCode + ");";
        }
        return "";
    }

    /**
     * Gets the client IP
     *
     * @param xForwardedForHeader The reverse proxy header value
     * @param remoteAddr The remote address of the request
     * @return The address; in reverse proxy mode the header is used when present,
     * otherwise the remote address. Only the part before the first comma is returned.
     */
    public static String getClientIp(String xForwardedForHeader, String remoteAddr) {
        String clientIp;
        if (ServerAgent.isReverseProxy()) {
            clientIp = (xForwardedForHeader != null && !xForwardedForHeader.isEmpty()) ?
                    xForwardedForHeader : remoteAddr;
        } else {
            clientIp = remoteAddr;
        }

        if (clientIp != null) {
            int commaInClientIp = clientIp.indexOf(",");
            if (commaInClientIp >= 0) {
                clientIp = clientIp.substring(0, commaInClientIp);
            }
        }

        return clientIp;
    }


}
