/*
 * Forwards every agent event straight to a NativeAgentAccess callback instead of building it here.
 * Each event is named by a fully qualified event class name, and its values are passed as the
 * constructor arguments for that class, in the order each add method lists them. Diagnostics and
 * exceptions go to their own callback methods. The only state is the access object given to the
 * constructor, and every method is a single pass-through call.
 */
package io.tcell;

import java.util.Set;

public class NativeAgentBackend implements AgentBackend {

    /**
     * Callback that receives the events; sendEvent gets the event class name followed by that
     * event's values as an Object array.
     */
    public interface NativeAgentAccess {
        void sendEvent(String className, Object... constructorArgs);
        void reportDiagnostic(String s);
        void reportException(Exception e);
    }

    private final NativeAgentAccess nativeAgentAccess;

    public NativeAgentBackend(NativeAgentAccess nativeAgentAccess) {
        this.nativeAgentAccess = nativeAgentAccess;
    }

    public void addServerAgentPackagesEvent(Set<PackageInfo> packageInfo) {
        // The whole set travels as one constructor argument rather than one event per package.
        nativeAgentAccess.sendEvent("io.tcell.events.ServerAgentPackagesEvent", packageInfo);
    }

    public void addAppConfigSettingEvent(String _package, String section, String prefix,
                                         String name, String value) {
        nativeAgentAccess.sendEvent("io.tcell.events.AppConfigSettingEvent",
                _package, section, prefix, name, value);
    }

    public void addAppRouteSensorEvent(String uri, String method, Set<String> params, String destination, String rid) {
        nativeAgentAccess.sendEvent("io.tcell.events.AppRouteSensorEvent",
                uri, method, params, destination, rid);
    }

    public void addCanarySensorEvent(String id, String remoteAddr, String uri, String sid) {
        // Values are passed as id, remoteAddr, uri, sid, matching this method's parameter order.
        nativeAgentAccess.sendEvent("io.tcell.events.CanarySensorEvent", id, remoteAddr, uri, sid);
    }

    @Override
    public void addServerAgentDetailsEvent(String user, String group, String app_framework,
        String app_framework_version, String language,
        String language_version) {
        nativeAgentAccess.sendEvent("io.tcell.events.ServerAgentDetailsEvent",
            user, group, app_framework, app_framework_version, language, language_version);
    }

    public void addInjectionEvent(String[] commands, int[] argCounts, String fullCmd, String remoteAddr,
                                  String rid, String sid, String uid, String uri,
                                  String m, boolean blocked,
                                  String[]... decomposedMatches) {
        // Because several arguments precede it, decomposedMatches (a String[][]) lands as a single
        // element of the Object array, and blocked is boxed to a Boolean.
        nativeAgentAccess.sendEvent("io.tcell.events.CommandInjectionEvent", commands, argCounts, fullCmd, remoteAddr, rid, sid, uid,
                uri, m, blocked, decomposedMatches);
    }

    public void writeDiagnostics(String diagnostics) {
        // Diagnostics bypass sendEvent and carry no event class name.
        nativeAgentAccess.reportDiagnostic(diagnostics);
    }

    public void reportException(Exception e) {
        nativeAgentAccess.reportException(e);
    }
}
