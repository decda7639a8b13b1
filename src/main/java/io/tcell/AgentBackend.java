package io.tcell;

import java.util.Set;

/**
 * Sink for agent events, diagnostics and exceptions. Each add method carries the arguments of its
 * event class's constructor. Package info arrives as a set.
 */
public interface AgentBackend {

    void addServerAgentPackagesEvent(Set<PackageInfo> serverAgentPackagesEvent);

    void addAppConfigSettingEvent(String _package, String section, String prefix, String name, String value);

    void addAppRouteSensorEvent(String uri, String method, Set<String> params, String destination, String rid);

    void addCanarySensorEvent(String id, String remoteAddr, String uri, String sid);

    void addServerAgentDetailsEvent(String user, String group, String app_framework, String app_framework_version, String language, String language_version);

    public void writeDiagnostics(String diagnostics);

    void addInjectionEvent(String[] commands, int[] argCounts, String fullCmd, String remoteAddr, String rid, String sid,
                                  String uid, String uri, String m, boolean blocked,
                                  String[]... decomposedMatches);

    void reportException(Exception e);
}
