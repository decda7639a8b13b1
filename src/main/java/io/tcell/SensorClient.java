/*
 * Reports the agent's host process details and its resolved configuration to the native agent as
 * one batch of events. sendConfigEvents first adds a server details event (user, group, language
 * "java" and the running JVM's version), then one setting event per configuration field, each
 * built by tcellSettingsEvent, which also logs the pair at info level. The native agent and
 * configuration are supplied at construction and are only read here.
 */
package io.tcell;

import io.tcell.appsensor.NativeAgent;
import io.tcell.configuration.TCellAgentConfiguration;
import io.tcell.events.AppConfigSettingEvent;
import io.tcell.events.Event;
import io.tcell.events.ServerAgentDetailsEvent;

import java.util.ArrayList;
import java.util.List;

public class SensorClient {

    private Logger logger = Logger.getLogger(SensorClient.class);

    private final NativeAgent nativeAgent;
    private final TCellAgentConfiguration conf;

    public SensorClient(NativeAgent nativeAgent, TCellAgentConfiguration conf) {
        this.nativeAgent = nativeAgent;
        this.conf = conf;
    }

    /**
     * A null value is turned into the text "null", so every setting event and log line carries a
     * non-null value; each event is tagged with "tcell" and "config".
     */
    private AppConfigSettingEvent tcellSettingsEvent(String setting, String value) {
        if (value == null) {
            value = "null";
        }
        logger.info("tCell Config '" + setting + "'=='" + value + "'");
        return new AppConfigSettingEvent("tcell", "config", null, setting, value);
    }

    /**
     * The list order is fixed: server details first, then the settings as written here, all handed
     * over in a single sendSanitizedEvents call. Booleans pass through String.valueOf, so false
     * becomes "false"; conf.loggingOptions must be non-null or reading enabled and level throws
     * NullPointerException.
     */
    public void sendConfigEvents() {
        final List<Event> events = new ArrayList<>();
        final ServerAgentDetailsEvent sade = new ServerAgentDetailsEvent();
        sade.setUser(TCellSystemInformation.getUsername());
        sade.setGroup(TCellSystemInformation.getGid());
        sade.language = "java";
        sade.language_version = System.getProperty("java.version");
        events.add(sade);

        events.add(tcellSettingsEvent("config_filename", conf.tcellConfigFilePath));
        events.add(tcellSettingsEvent("tcell_home", conf.basePath));
        events.add(tcellSettingsEvent("reverse_proxy", String.valueOf(conf.reverse_proxy)));
        events.add(tcellSettingsEvent("reverse_proxy_ip_address_header", conf.reverse_proxy_ip_address_header));
        events.add(tcellSettingsEvent("hmac_key_present", String.valueOf(conf.hmacKeySpecified)));
        events.add(tcellSettingsEvent("allow_payloads", String.valueOf(conf.allow_payloads)));
        events.add(tcellSettingsEvent("tcell_agent_use_native_lib", String.valueOf(conf.tcellAgentUseNativeLib)));
        events.add(tcellSettingsEvent("logging_enabled", String.valueOf(conf.loggingOptions.enabled)));
        events.add(tcellSettingsEvent("logging_level", conf.loggingOptions.level));
        events.add(tcellSettingsEvent("logging_directory", conf.logDir));
        events.add(tcellSettingsEvent("disable_axis2", String.valueOf(conf.disable_axis2)));
        // This value is the constant "true", not read from conf.
        events.add(tcellSettingsEvent("native_lib_loaded", "true"));
        nativeAgent.sendSanitizedEvents(events);
    }
}
