/*
 * Policy id plus a data block holding an array of canary tokens, each with an id, a token type and
 * a token string.
 */
package io.tcell.policies;

public class CanariesPolicy {
    public static class CanaryToken {
        public String id;
        public String tokenType;
        public String token;
    }

    public static class Data {
        public CanaryToken[] tokens;
    }

    public String policy_id;
    public Data data;
}
