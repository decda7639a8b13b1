/*
 * Builder-style configuration document. The constructor seeds the applications list with one entry
 * from an app id and API key. Each with-method sets one flag and returns the same instance, so
 * calls can be chained. Every other field stays null until assigned.
 */
package io.tcell.configuration;

import java.util.ArrayList;
import java.util.List;

public class ConfigApiV2 {

    public List<ConfigApplicationApiV2> applications = new ArrayList<>();

    public Boolean update_policy;
    public Boolean push_enablements;
    public Boolean demo_mode;
    public Boolean log_enabled;
    public LogLevel log_level;

    /**
     * Package-private, so code outside this package cannot name the type of the public log_level
     * field.
     */
    enum LogLevel {
        Off, Error, Warn, Info, Debug, Trace;
    }

    public String log_destination;
    public String api_url;
    public String input_url;
    public String js_agent_url;
    public String js_agent_api_url;
    public String cache_dir;
    public String log_dir;
    public String log_filename;
    public Integer log_file_max_size_mb;
    public String preload_policy_filename;
    public String host_identifier;


    public ConfigApiV2(String appId, String apiKey) {
        applications.add(new ConfigApplicationApiV2(appId, apiKey));
    }

    public ConfigApiV2 withLoggingDisabled() {
        log_enabled = false;
        return this;
    }

    public ConfigApiV2 withDemoMode() {
        demo_mode = true;
        return this;
    }
}
