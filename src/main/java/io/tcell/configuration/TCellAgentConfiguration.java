/*
 * Holds the agent's resolved runtime configuration as public mutable fields, each starting from
 * the default written beside it. SensorClient reads several of these fields to build setting
 * events, and TCellAgentConfigurationDiagnosticsSerializer turns the whole object into name/value
 * pairs. toString prints every field on its own line and masks secrets.
 */
package io.tcell.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * With ignoreUnknown, Jackson skips JSON properties that have no matching field instead of failing
 * the whole deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCellAgentConfiguration {

    /**
     * Log level options.
     */
    public enum LogLevel {
        /**
         * Constants are declared from OFF to TRACE; loggingLevel is a String, so nothing here ties
         * its value to this enum.
         */
        OFF, ERROR, WARN, INFO, DEBUG, TRACE;
    };

    public int version = 0;
    public int eventBatchSizeLimit = 50;
    public int eventTimeLimitSeconds = 15;

    public String appId;
    public String apiKey;
    /**
     * A primitive that starts false, unlike AgentConfigurationV1.Application.enabled, which
     * defaults to true.
     */
    public boolean enabled;
    public boolean readOnly = false;

    public boolean fetchPoliciesFromTCell = true;
    public String preloadPolicyFilename = null;
    public boolean instrumentForEvents = true;

    public String tcellApiUrl;
    public String tcellInputUrl;

    public String proxyHost;
    /**
     * Starts at 0 as a primitive, whereas the version-1 proxy_port defaults to 443.
     */
    public int proxyPort;
    public String proxyUsername;
    public String proxyPassword;
    public boolean useWebsockets = false;

    public String js_agent_api_base_url;
    public String js_agent_url;

    public boolean loggingEnabled = true;
    public String loggingLevel = "INFO";
    public String loggingFilename = "tcell.log";
    public String loggingCustomFile;

    public String loggingDirectory;

    public boolean loggingRollDaily;

    /**
     * Raw key bytes; hmacKeySpecified is a separate flag that nothing here derives from this
     * array, so whatever fills the object must set both consistently.
     */
    public byte[] hmacKey;
    public String hostIdentifier;
    public SessionIdentifier[] session_identifiers;

    /**
     * Starts with a fixed default string until assigned.
     */
    public String uuid = "ABCD-ABCD-ABCD-ABCD";
    public String company;

    public boolean enableOutputFilter = false;
    public boolean disable_servlet_filter_instrumentation;
    public boolean allow_payloads = true;
    /**
     * Boxed so null can mean "not set"; toString and the serializer print it as "null".
     */
    public Long max_csp_header_bytes;
    public boolean demomode;
    public String jvmagent_servlet_filter_diag;
    public boolean servlet_partial_pages;
    public boolean tomcat_specific_redirects;
    public boolean enable_nonstandard_csp;
    public boolean enable_event_sources;
    public boolean request_body_xxe_inspection;
    public String password_hmac_key;
    public List<String> do_not_instrument;
    public boolean logFileAccess = false;

    /**
     * The serializer prints each entry as type and name; toString prints only whether the array is
     * present.
     */
    public static class SessionIdentifier {
        public String type;
        public String name;
    }


    public boolean reverse_proxy = true;
    public String reverse_proxy_ip_address_header = "X-Forwarded-For";
    public boolean disable_axis2 = true;
    public boolean inspect_json_posts;
    public String cacheDir;

    public String basePath;

    // File paths
    public String tcellConfigFilePath;
    public String logDir;
    /**
     * Created eagerly so SensorClient can read enabled and level without a null check; the
     * serializer still checks for null, since the field can be reassigned.
     */
    public AgentConfigurationV1.LoggingOption loggingOptions = new AgentConfigurationV1.LoggingOption();


    /**
     * Starts false and is set independently of hmacKey.
     */
    public boolean hmacKeySpecified = false;
    public boolean tcellAgentUseNativeLib = false;

    /**
     * Boxed, so it may stay null; both toString and the serializer then print "null".
     */
    public Boolean allow_unencrypted_appfirewall_payloads_logging;

    /**
     * Concatenates one line per field. apiKey, proxyPassword and password_hmac_key print as
     * '<redacted>' when non-null and as '' when null; for example, apiKey "abc" prints
     * apiKey='<redacted>'. hmacKey and session_identifiers print "<redacted>" or nothing, never
     * their contents. loggingOptions embeds that object's multi-line text.
     */
    @Override
    public String toString() {
        return  "tCell Agent Configuration: \n"
                + "config version=" + version + '\n'
                + "eventBatchSizeLimit=" + eventBatchSizeLimit + '\n'
                + "eventTimeLimitSeconds=" + eventTimeLimitSeconds + '\n'
                + "appId='" + appId + '\'' + '\n'
                + "apiKey='" + (apiKey == null ? "" : "<redacted>") + '\'' + '\n'
                + "enabled=" + enabled + '\n'
                + "readOnly=" + readOnly + '\n'
                + "fetchPoliciesFromTCell=" + fetchPoliciesFromTCell + '\n'
                + "preloadPolicyFilename='" + preloadPolicyFilename + '\'' + '\n'
                + "instrumentForEvents=" + instrumentForEvents + '\n'
                + "tcellApiUrl='" + tcellApiUrl + '\'' + '\n'
                + "tcellInputUrl='" + tcellInputUrl + '\'' + '\n'
                + "proxyHost='" + proxyHost + '\'' + '\n'
                + "proxyPort=" + proxyPort + '\n'
                + "proxyUsername='" + proxyUsername + '\'' + '\n'
                + "proxyPassword='" + (proxyPassword == null ? "" : "<redacted>") + '\'' + '\n'
                + "useWebsockets=" + useWebsockets + '\n'
                + "js_agent_api_base_url='" + js_agent_api_base_url + '\'' + '\n'
                + "js_agent_url='" + js_agent_url + '\'' + '\n'
                + "loggingEnabled=" + loggingEnabled + '\n'
                + "loggingLevel='" + loggingLevel + '\'' + '\n'
                + "loggingFilename='" + loggingFilename + '\'' + '\n'
                + "loggingCustomFile='" + loggingCustomFile + '\'' + '\n'
                + "loggingDirectory='" + loggingDirectory + '\'' + '\n'
                + "loggingRollDaily=" + loggingRollDaily + '\n'
                + "hmacKey=" + ((hmacKey == null) ? "\n" : "<redacted>\n")
                + "hostIdentifier='" + hostIdentifier + '\'' + '\n'
                + "session_identifiers=" + ((session_identifiers == null) ? "\n" : "<redacted>\n")
                + "uuid='" + uuid + '\'' + '\n'
                + "company='" + company + '\'' + '\n'
                + "enableOutputFilter=" + enableOutputFilter + '\n'
                + "disable_servlet_filter_instrumentation=" + disable_servlet_filter_instrumentation + '\n'
                + "allow_payloads=" + allow_payloads + '\n'
                + "max_csp_header_bytes=" + max_csp_header_bytes + '\n'
                + "demomode=" + demomode + '\n'
                + "jvmagent_servlet_filter_diag='" + jvmagent_servlet_filter_diag + '\'' + '\n'
                + "servlet_partial_pages=" + servlet_partial_pages + '\n'
                + "tomcat_specific_redirects=" + tomcat_specific_redirects + '\n'
                + "enable_nonstandard_csp=" + enable_nonstandard_csp + '\n'
                + "enable_event_sources=" + enable_event_sources + '\n'
                + "request_body_xxe_inspection=" + request_body_xxe_inspection + '\n'
                + "password_hmac_key='" + (password_hmac_key == null ? "" :  "<redacted>") + '\'' + '\n'
                + "reverse_proxy=" + reverse_proxy + '\n'
                + "reverse_proxy_ip_address_header='" + reverse_proxy_ip_address_header + '\'' + '\n'
                + "disable_axis2=" + disable_axis2 + '\n'
                + "inspect_json_posts=" + inspect_json_posts + '\n'
                + "basePath='" + basePath + '\'' + '\n'
                + "tcellConfigFilePath='" + tcellConfigFilePath + '\'' + '\n'
                + "logDir='" + logDir + '\'' + '\n'
                + "loggingOptions=" + loggingOptions + '\n'
                + "hmacKeySpecified=" + hmacKeySpecified + '\n'
                + "tcellAgentUseNativeLib=" + tcellAgentUseNativeLib + '\n'
                + "allow_unencrypted_appfirewall_payloads_logging=" + allow_unencrypted_appfirewall_payloads_logging + '\n'
                + "cacheDir=" + cacheDir + '\n';
    }
}
