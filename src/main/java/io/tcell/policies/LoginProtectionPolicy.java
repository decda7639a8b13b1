/*
 * Data holder for a login policy; LoginSensorFunctions reads the login_success and login_failed
 * flags to decide which login events to report.
 */
package io.tcell.policies;

public class LoginProtectionPolicy {
    public String policy_id;
    public String v;
    public PolicyData data;

    public static class PolicyData {
        public PolicyDataOptions options;
    }

    public static class PolicyDataOptions {
        public boolean session_hijacking_enabled;
        public boolean login_failed_enabled;
        public boolean login_success_enabled;
    }
}
