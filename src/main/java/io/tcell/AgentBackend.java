package io.tcell;

import java.util.Set;

/**
 * Sink for agent events, diagnostics and exceptions. Every event except the server package event
 * takes the app ID as a plain string. Package info arrives as a set.
 */
public interface AgentBackend {

    void addServerAgentPackagesEvent(Set<PackageInfo> serverAgentPackagesEvent);

    void addAppConfigSettingEvent(String appID, String config_setting, String remediation, String expected, String actual);

    void addAppRouteSensorEvent(String appID, String method, Set<String> sinks, String source, String in);

    void addCanarySensorEvent(String appID, String in, String param, String canaryType);

    void addServerAgentDetailsEvent(String appID, String hostname, String agentVersion, String agentName, String OS, String systemInformation);

    public void writeDiagnostics(String diagnostics);

    void addInjectionEvent(String[] params, int[] types, String appID, String filter, String context, String in,
                                  String queryString, String body, String userContext, boolean isBlocked,
                                  String[]... logTypes);

    void reportException(Exception e);
}
