/*
 * Holds the version-1 agent configuration: a top-level version plus an array of application
 * entries, each with nested session identifiers and logging options. All fields are public and
 * mutable. Fields with initializers keep that default when nothing assigns them, while the other
 * boxed fields stay null, so "not given" stays distinct from false or zero.
 */
package io.tcell.configuration;

import java.util.List;

public class AgentConfigurationV1 {

    // implicitly defaults to null
    public Integer version;
    /**
     * Null when no applications were given; no empty array is created.
     */
    public Application[] applications;

    /**
     * Boxed types let null mean "not given", whereas the initialized fields start with their
     * defaults.
     */
    public static class Application {
        public String app_id;
        public String api_key;

        // custom defaults
        public Boolean enabled = true;
        public Boolean fetch_policies_from_tcell = true;
        public Boolean instrument_for_events = true;
        public String tcell_api_url = "https://us.agent.tcell.insight.rapid7.com/api/v1";
        public String tcell_input_url = "https://us.input.tcell.insight.rapid7.com/api/v1";

        // implicitly defaults to null
        public String js_agent_api_base_url;
        public String js_agent_url;
        public String proxy_host;

        // default to 443
        public Integer proxy_port = 443;

        public String proxy_username;
        public String proxy_password;
        public Boolean use_websockets;

        public String hmac_key;

        public Boolean enable_event_sources;

        public Boolean demomode = false;

        public Boolean hipaaSafeMode;

        public String host_identifier;
        /**
         * Uses this file's SessionIdentifier, a separate type from
         * TCellAgentConfiguration.SessionIdentifier with the same two fields.
         */
        public SessionIdentifier[] session_identifiers;
        public String log_dir;
        /**
         * Null by default, unlike TCellAgentConfiguration.loggingOptions, which starts as a new
         * instance.
         */
        public LoggingOption logging_options;

        public Boolean reverse_proxy = true;
        public String reverse_proxy_ip_address_header = "X-Forwarded-For";

        public String preload_policy_filename;

        public Boolean disable_axis2 = true;
        public String jvmagent_servlet_filter_diag;
        public Boolean tomcat_specific_redirects;
        public Long max_csp_header_bytes;
        public Boolean enable_nonstandard_csp;
        public String output_filter_position;
        public Boolean inspect_json_posts;
        public Boolean request_body_xxe_inspection;

        public Boolean allow_payloads;

        public String password_hmac_key;
        public String company;
        public Boolean allow_unencrypted_appsensor_payloads;
        public Boolean enable_output_filter = false;
        public Boolean disable_servlet_filter_instrumentation = false;
        public Boolean servlet_partial_pages;

        public Boolean allow_unencrypted_appfirewall_payloads_logging;
        public Boolean allow_unencrypted_appfirewall_payloads;
        public List<String> do_not_instrument;
        public Boolean log_file_access = false;

    }

    public static class SessionIdentifier {
        public String name;
        public String type;
    }

    /**
     * Defaults are enabled true and level "INFO"; filename and custom_file start null.
     */
    public static class LoggingOption {
        public Boolean enabled = true;
        public String level = "INFO";
        public String filename;
        public String custom_file;

        /**
         * Builds a multi-line string with a line break before most fields;
         * TCellAgentConfiguration.toString and the diagnostics serializer embed this text. With
         * defaults it shows enabled=true, level='INFO', filename='null', custom_file='null'.
         */
        @Override
        public String toString() {
            return "LoggingOption{" +
                    "\nenabled=" + enabled +
                    ", level='" + level + '\'' +
                    "\n, filename='" + filename + '\'' +
                    "\n, custom_file='" + custom_file + '\'' +
                    "\n" +
                    '}' +
                    '\n';
        }
    }
}
