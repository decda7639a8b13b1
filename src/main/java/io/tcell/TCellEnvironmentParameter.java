/*
 * Maps each agent setting to the environment variable that supplies it, and reads that variable on
 * demand. getValue calls System.getenv every time, so nothing is cached and an unset variable
 * yields null.
 */
package io.tcell;

public enum TCellEnvironmentParameter {
    AgentHome("TCELL_AGENT_HOME"),
    AgentConfig("TCELL_AGENT_CONFIG"),
    AgentLogHome("TCELL_AGENT_LOG_DIR"),
    AppId("TCELL_AGENT_APP_ID"),
    ApiKey("TCELL_AGENT_API_KEY"),
    HostIdentifier("TCELL_AGENT_HOST_IDENTIFIER"),
    @Deprecated AllowUnencryptedAppsensorPayloads("TCELL_AGENT_ALLOW_UNENCRYPTED_APPSENSOR_PAYLOADS"),
    @Deprecated AllowUnencryptedAppfirewallPayloads("TCELL_AGENT_ALLOW_UNENCRYPTED_APPFIREWALL_PAYLOADS"),
    @Deprecated AllowUnencryptedAppfirewallPayloadsLogging("TCELL_AGENT_ALLOW_UNENCRYPTED_APPFIREWALL_PAYLOADS_LOGGING"),
    AllowPayloads("TCELL_AGENT_ALLOW_PAYLOADS"),
    @Deprecated UseNativeLib("TCELL_AGENT_USE_NATIVE_LIB"),
    Demomode("TCELL_DEMOMODE"),
    DisableAxis2("TCELL_AGENT_DISABLE_AXIS2"),
    InputRestUrl("TCELL_INPUT_URL"),
    APIUrl("TCELL_API_URL"),
    ServletFilterDiagnostics("TCELL_JVMAGENT_SERVLET_FILTER_DIAG"),
    @Deprecated UseNativeAppFirewall("TCELL_USE_NATIVE_APP_FIREWALL"),
    LOG_LEVEL("TCELL_AGENT_LOG_LEVEL"),
    LOG_ENABLED("TCELL_AGENT_LOG_ENABLED"),
    LOG_FILENAME("TCELL_AGENT_LOG_FILENAME");

    private final String paramName;

    TCellEnvironmentParameter(String paramName) {
        this.paramName = paramName;
    }

    public String getParameterName() {
        return paramName;
    }

    public String getValue() {
        return System.getenv(paramName);
    }

    /**
     * True only when both the app id and the API key variables are set; only null is checked.
     * Example: TCELL_AGENT_APP_ID set but TCELL_AGENT_API_KEY unset gives false.
     */
    public static boolean checkSufficientConfiglessEnv() {
        return (AppId.getValue() != null && ApiKey.getValue() != null);
    }
}
