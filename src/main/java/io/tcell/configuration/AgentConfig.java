/*
 * Mutable holder for the agent's resolved settings. The endpoint, log, JVM and proxy
 * sub-configurations are created eagerly, so callers can set their fields without null checks. The
 * Boolean and Integer flags stay null until assigned.
 */
package io.tcell.configuration;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class AgentConfig {

    public enum SendMode {
        Normal, Demo;

        public boolean isDemo() { return equals(Demo); }
    }

    public String agent_version;
    public UUID agent_uuid;

    public SendMode send_mode;

    public String host_identifier;
    public String cache_dir;
    public String preload_policy_filename;


    public EndpointConfig endpoint_config = new EndpointConfig();

    public Applications applications;

    public List<String> disabled_instrumentation = new LinkedList<>();

    public Boolean enabled;
    public Boolean instrument;
    public Boolean update_policy;
    public Boolean push_enablements;

    public Integer max_routes;

    public LogConfig log_config = new LogConfig();

    public JvmConfig jvm_config = new JvmConfig();

    public ProxyConfig proxy_config = new ProxyConfig();

    /**
     * Assumes applications has been set; if it is null, this throws NullPointerException. Only the
     * first entry is returned, and the rest list is never consulted.
     */
    public Application getApplication() {
        return applications.first;
    }

}
