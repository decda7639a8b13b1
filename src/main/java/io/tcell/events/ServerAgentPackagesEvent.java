/*
 * Event of type server_agent_packages that holds a set of PackageInfo stored by reference; the
 * class carries both the Flush and Ensure markers.
 */
package io.tcell.events;

import io.tcell.PackageInfo;

import java.util.Set;

@Flush
@Ensure
public class ServerAgentPackagesEvent extends Event {
    public ServerAgentPackagesEvent() {
        super("server_agent_packages");
    }

    public Set<PackageInfo> packages;

    public ServerAgentPackagesEvent(Set<PackageInfo> packageInfo) {
        this();
        this.packages = packageInfo;
    }
}
