/*
 * Turns each agent event into a queued record instead of calling anything directly. addEvent
 * offers an Object array of the current time in milliseconds, the event class name and the
 * constructor arguments to the shared BlockingQueue, from which a consumer builds the events.
 * Diagnostics become io.tcell.sensors.DiagnosticsMessage records, and exceptions go to
 * EventChannel.
 */
package io.tcell;

import java.util.Set;
import java.util.concurrent.BlockingQueue;

public class ReflectingAgentBackend implements AgentBackend {

    /**
     * Queue shared with the consumer; protected so subclasses can reach it.
     */
    protected final BlockingQueue<Object> channel;

    public ReflectingAgentBackend(BlockingQueue<Object> channel) {
        this.channel = channel;
    }

    public void addServerAgentPackagesEvent(Set<PackageInfo> packageInfo) {
        addEvent("io.tcell.events.ServerAgentPackagesEvent", packageInfo);
    }

    public void addAppConfigSettingEvent(String _package, String section, String prefix,
                                         String name, String value) {
        addEvent("io.tcell.events.AppConfigSettingEvent",
                _package, section, prefix, name, value);
    }

    public void addAppRouteSensorEvent(String uri, String method, Set<String> params, String destination, String rid) {
        addEvent("io.tcell.events.AppRouteSensorEvent",
                uri, method, params, destination, rid);
    }

    public void addCanarySensorEvent(String id, String remoteAddr, String uri, String sid) {
        // The record carries id, uri, remoteAddr, sid in that order.
        addEvent("io.tcell.events.CanarySensorEvent", id, uri, remoteAddr, sid);
    }

    @Override
    public void addServerAgentDetailsEvent(String user, String group, String app_framework,
        String app_framework_version, String language,
        String language_version) {
        addEvent("io.tcell.events.ServerAgentDetailsEvent",
            user, group, app_framework, app_framework_version, language, language_version);
    }

    public void addInjectionEvent(String[] commands, int[] argCounts, String fullCmd, String remoteAddr,
                                  String rid, String sid, String uid, String uri,
                                  String m, boolean blocked,
                                  String[]... decomposedMatches) {
        // blocked is boxed to a Boolean and decomposedMatches is stored as one String[][] element
        // of the argument array.
        addEvent("io.tcell.events.CommandInjectionEvent", commands, argCounts, fullCmd, remoteAddr, rid, sid, uid, uri, m, blocked , decomposedMatches);
    }

    protected void addEvent(String className, Object... constructorArgs) {
        // offer never blocks: on a full bounded queue it returns false and the event is dropped,
        // since the result is not checked. The timestamp marks enqueue time, not when the event is
        // built.
        channel.offer(new Object[] {System.currentTimeMillis(), className, constructorArgs});
    }

    public void writeDiagnostics(String diagnostics) {
        addEvent("io.tcell.sensors.DiagnosticsMessage", diagnostics);
    }

    public void reportException(Exception e) {
        EventChannel.reportException(e);
    }
}
