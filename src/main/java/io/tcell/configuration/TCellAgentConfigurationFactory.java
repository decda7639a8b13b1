/*
 * Builds the agent's configuration object from a JSON file that sits beside the agent jar, and
 * keeps one shared instance. getConfiguration finds the file and calls
 * readAgentConfigurationFromJSON, first rejecting unknown properties and, if one turns up, reading
 * again leniently. The reader starts from the defaults of createAgentConfiguration, which already
 * hold environment values. It then overlays the first application entry of a version 1 document
 * and runs the character validator on company, app id and API key. HMAC keys come from
 * hmacKeyBytesFromString, fed either an explicit key or the app id.
 */
package io.tcell.configuration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.tcell.TCellEnvironmentParameter;
import io.tcell.util.HexUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class TCellAgentConfigurationFactory {
    /**
     * Cached result shared by all callers; it stays null while loading fails, so each later call
     * tries the load again.
     */
    private static TCellAgentConfiguration configSingleton = null;

    /**
     *
     * @return a singleton copy of the Java agent configuration
     */
    public static TCellAgentConfiguration getConfiguration() {
        try {
            if(configSingleton == null) {
                URL urlToJar = TCellAgentConfiguration.class.getProtectionDomain().getCodeSource().getLocation();
                // The directory holding the agent jar, decoded from the URL. For example,
                // "/opt/my%20app/agent.jar" becomes "/opt/my app".
                String pathToJar = new File(urlToJar.toURI()).getParent();

                // The leading slash does not make the name absolute: File(parent, child) resolves
                // it under the jar's directory, so the file is read from beside the jar.
                File configFile = new File(pathToJar, "/tcell_agent.config");
                try {
                    // The first pass rejects unknown properties. Only an
                    // UnrecognizedPropertyException leads to the second, lenient pass, which reads
                    // the file again and accepts unknown keys, so a stray key is reported but does
                    // not stop the agent.
                    configSingleton = readAgentConfigurationFromJSON(Files.readAllBytes(configFile.toPath()), false);
                } catch(UnrecognizedPropertyException upe) {
                    upe.printStackTrace();
                    configSingleton = readAgentConfigurationFromJSON(Files.readAllBytes(configFile.toPath()), true);
                }
            }

        } catch(Exception e) {
            // Any other failure, such as a missing file, malformed JSON or a rejected value, is
            // only printed, and the method then returns null.
            e.printStackTrace();
        }


        return configSingleton;
    }

    /**
     * Parses a file into a Jackson tree with comments allowed, without version handling, defaults
     * or validation.
     */
    public static JsonNode configurationFileAsJSONObject(File file) throws IOException {
        byte[] data = FileUtils.readFileToByteArray(file);
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        return mapper.readTree(data);
    }

    /**
     * Turns a key string into bytes. A non-empty string made only of hex digits is decoded by
     * HexUtils; any other string, or one whose decoding throws, yields its own bytes in the
     * platform default charset. For example "0a1b" is hex-decoded while "app-1" is not, because of
     * the dash. An empty string fails the regex and gives an empty array.
     */
    public static byte[] hmacKeyBytesFromString(String hmacKeyStr) {
        if(hmacKeyStr.matches("\\p{XDigit}+")) {
            //string contains only hex digits

            try {
                return HexUtils.decodeHex(hmacKeyStr);
            } catch(Exception e) {
                return hmacKeyStr.getBytes();
            }
        } else {
            return hmacKeyStr.getBytes();
        }
    }

    /**
     * Builds the baseline that the file reader overlays: environment parameters supply app id, API
     * key, log directory and, when set, the two URLs; the rest comes from a fresh
     * AgentConfigurationV1.Application or from fixed values.
     */
    public static TCellAgentConfiguration createAgentConfiguration(){
        TCellAgentConfiguration app;

        app = new TCellAgentConfiguration();
        AgentConfigurationV1.Application defaults = new AgentConfigurationV1.Application();

        //New defaults
        app.uuid = UUID.randomUUID().toString();
        // The Application defaults below replace these two values.
        app.fetchPoliciesFromTCell = true;
        app.instrumentForEvents = true;
        app.version = 1;
        app.appId = TCellEnvironmentParameter.AppId.getValue();
        app.apiKey = TCellEnvironmentParameter.ApiKey.getValue();

        //Defaults from the application configuration object
        app.enabled = defaults.enabled;
        app.fetchPoliciesFromTCell = defaults.fetch_policies_from_tcell;
        app.instrumentForEvents = defaults.instrument_for_events;
        // An environment URL wins; otherwise the Application default applies. The same rule holds
        // for the input URL below.
        app.tcellApiUrl = TCellEnvironmentParameter.APIUrl.getValue() != null ? TCellEnvironmentParameter.APIUrl.getValue() : defaults.tcell_api_url;
        app.tcellInputUrl = TCellEnvironmentParameter.InputRestUrl.getValue() != null ? TCellEnvironmentParameter.InputRestUrl.getValue() : defaults.tcell_input_url;

        // Without an app id in the environment, hmacKey stays null here and the file reader
        // derives it later.
        if(app.appId != null) app.hmacKey = hmacKeyBytesFromString(app.appId);
        app.demomode = defaults.demomode;

        app.useWebsockets = false;  //not configurable here
        app.proxyPort = defaults.proxy_port;
        app.disable_axis2 = defaults.disable_axis2;
        app.inspect_json_posts = false;
        app.request_body_xxe_inspection = false;
        app.tomcat_specific_redirects = false;
        app.servlet_partial_pages = true;
        app.enable_nonstandard_csp = false;

        app.loggingDirectory = TCellEnvironmentParameter.AgentLogHome.getValue();

        //Logging is hard-coded to ENABLED
        app.loggingEnabled = true;
        app.loggingLevel = "INFO";

        return app;
    }

    /**
     * Reads the agent config from an array of bytes.
     *
     * @param data                     the data to parse as json
     * @param ignoreUnknownProperties  indicates whether to ignore unknown properties and changes parsing behavior
     * @return                         object populated with the agent configuration parsed from the given byte data
     *
     * @throws Exception
     */
    public static TCellAgentConfiguration readAgentConfigurationFromJSON(byte[] data, boolean ignoreUnknownProperties) throws Exception
    {
        AgentConfigurationV1 confV1;
        TCellAgentConfiguration app = null;

        ObjectMapper mapper = new ObjectMapper();

        // Comments in the JSON are accepted, as in configurationFileAsJSONObject.
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);

        JsonNode root = mapper.readTree(data);

        // Defaults, including environment values, are taken at this moment; the file only
        // overrides them.
        app = createAgentConfiguration();

        // A missing version yields 0, which falls through to the unsupported-version exception.
        app.version = root.path("version").asInt(0);

        if (app.version == 1)
        {
            // unknown properties might be allowed or not, depending on the caller
            ObjectReader reader = mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, !ignoreUnknownProperties)
                    .readerFor(AgentConfigurationV1.class);

            // Binding from the already parsed tree avoids a second parse. In strict mode an
            // unknown key throws UnrecognizedPropertyException, which getConfiguration catches to
            // retry.
            confV1 = reader.readValue(root);

            // An empty applications array skips the loop, so the defaults come back unchanged
            // apart from version.
            for (AgentConfigurationV1.Application application : confV1.applications)
            {
                // Do not override values that are already set by environment variables - those have higher precedence
                app.appId = app.appId != null && !app.appId.isEmpty() ? app.appId : application.app_id;
                app.apiKey = app.apiKey != null && !app.apiKey.isEmpty() ? app.apiKey : application.api_key;

                // An empty environment value counts as unset above, so the file's value is used.
                // Both ids must end up non-null for the entry to be applied.
                if (app.appId != null && app.apiKey != null)
                {
                    app.enabled = application.enabled;
                    app.fetchPoliciesFromTCell = application.fetch_policies_from_tcell;

                    app.preloadPolicyFilename = application.preload_policy_filename;

                    app.instrumentForEvents = application.instrument_for_events;

                    // An environment variable keeps precedence over the file.
                    app.tcellApiUrl = TCellEnvironmentParameter.APIUrl.getValue() != null ? app.tcellApiUrl : application.tcell_api_url;
                    app.tcellInputUrl = TCellEnvironmentParameter.InputRestUrl.getValue() != null ? app.tcellInputUrl : application.tcell_input_url;

                    app.js_agent_api_base_url = application.js_agent_api_base_url;
                    app.js_agent_url = application.js_agent_url;

                    app.proxyHost = application.proxy_host;
                    app.proxyPort = application.proxy_port;

                    app.proxyUsername = application.proxy_username;
                    app.proxyPassword = application.proxy_password;

                    // Optional Boolean flags missing from the file fall back to false here and in
                    // the similar lines below.
                    app.useWebsockets = application.use_websockets != null ? application.use_websockets : false;

                    // An explicit key from the file replaces any key derived from the environment
                    // app id and marks the key as specified.
                    if(application.hmac_key != null) {
                        app.hmacKey = hmacKeyBytesFromString(application.hmac_key);
                        app.hmacKeySpecified = true;
                    }

                    //If they don't provide an hmac keyString, generate one from the app id
                    if(app.hmacKey == null) {
                        // Reached only when neither the file nor an environment app id produced a
                        // key; app.appId is non-null here because of the check above.
                        app.hmacKey = hmacKeyBytesFromString(app.appId);
                    }

                    app.demomode = application.demomode;
                    app.enable_event_sources = application.enable_event_sources != null ? application.enable_event_sources : false;

                    // Merely setting the old safe-mode option aborts parsing.
                    if(application.hipaaSafeMode != null) {
                        throw new Exception("[tCell.io] Safe mode is no longer supported. All data sent to tCell servers is encrypted on input and at rest.");
                    }

                    if(application.host_identifier != null) {app.hostIdentifier = application.host_identifier;}
                    //-- support several payload option names, in order of precedence --
                    if (application.allow_unencrypted_appfirewall_payloads != null) {
                        app.allow_payloads = application.allow_unencrypted_appfirewall_payloads;
                    } else if(application.allow_unencrypted_appsensor_payloads != null){
                        app.allow_payloads = application.allow_unencrypted_appsensor_payloads;
                    } else if(application.allow_payloads != null) {
                        // If none of the three keys is present, allow_payloads keeps its earlier
                        // value.
                        app.allow_payloads = application.allow_payloads;
                    }

                    app.disable_axis2 = application.disable_axis2;
                    app.inspect_json_posts = application.inspect_json_posts != null ? application.inspect_json_posts : false;
                    app.request_body_xxe_inspection = application.request_body_xxe_inspection != null ? application.request_body_xxe_inspection : false;
                    app.password_hmac_key = application.password_hmac_key;
                    app.do_not_instrument = application.do_not_instrument;
                    app.jvmagent_servlet_filter_diag = application.jvmagent_servlet_filter_diag;

                    // When output_filter_position is set, it decides servlet_partial_pages and
                    // overrides the file's servlet_partial_pages: "first" gives true and "last"
                    // gives false. The match is case-sensitive, so "First" throws. Without it, the
                    // file's servlet_partial_pages is used, or true.
                    if (application.output_filter_position == null) {
                        if(application.servlet_partial_pages != null) {
                            app.servlet_partial_pages = application.servlet_partial_pages;
                        } else {
                            app.servlet_partial_pages = true;
                        }
                    } else {
                        if (!"first".equals(application.output_filter_position) && !"last".equals(application.output_filter_position)) {
                            throw new Exception("Invalid value for output_filter_position, must be \"first\" or \"last\", was " + application.output_filter_position);
                        }
                        app.servlet_partial_pages = "first".equals(application.output_filter_position);
                    }

                    app.tomcat_specific_redirects = application.tomcat_specific_redirects != null ? application.tomcat_specific_redirects : false;

                    app.enable_nonstandard_csp = application.enable_nonstandard_csp != null ? application.enable_nonstandard_csp : false;

                    // A null or empty list leaves session_identifiers as it was.
                    if(application.session_identifiers != null && application.session_identifiers.length > 0) {
                        app.session_identifiers = new TCellAgentConfiguration.SessionIdentifier[application.session_identifiers.length];

                        // A null entry, a type other than "cookie" or a missing name aborts parsing
                        // of the whole file.
                        for(int i = 0; i < app.session_identifiers.length; i++) {
                            AgentConfigurationV1.SessionIdentifier sessionIdentifier = application.session_identifiers[i];
                            if(sessionIdentifier == null) {
                                throw new Exception("session_identifiers contained null");
                            }

                            app.session_identifiers[i] = new TCellAgentConfiguration.SessionIdentifier();
                            app.session_identifiers[i].type = sessionIdentifier.type;
                            app.session_identifiers[i].name = sessionIdentifier.name;

                            // The type check is exact and case-sensitive, so only "cookie" passes.
                            if("cookie".equals(app.session_identifiers[i].type) == false || app.session_identifiers[i].name == null) {
                                throw new Exception("invalid session_identifiers type or name field");
                            }
                        }
                    }

                    // log_dir replaces the environment log directory even when it is null.
                    app.loggingDirectory = application.log_dir;
                    // Without logging_options, logging is forced on at INFO; with them, enabled
                    // and level come straight from the file.
                    if(application.logging_options != null) {
                        app.loggingOptions = application.logging_options;
                        app.loggingEnabled = application.logging_options.enabled;
                        app.loggingLevel = application.logging_options.level;

                        // A missing filename keeps the earlier loggingFilename.
                        if(application.logging_options.filename != null) {
                            app.loggingFilename = application.logging_options.filename;
                        }

                        app.loggingCustomFile = application.logging_options.custom_file;

                    } else {
                        app.loggingEnabled = true;
                        app.loggingLevel = "INFO";
                    }

                    app.company = application.company;

                    app.enableOutputFilter = application.enable_output_filter;
                    app.disable_servlet_filter_instrumentation = application.disable_servlet_filter_instrumentation;

                    // reverse_proxy and its header keep their existing values when the file omits
                    // them.
                    app.reverse_proxy = application.reverse_proxy != null ? application.reverse_proxy : app.reverse_proxy;
                    app.reverse_proxy_ip_address_header = application.reverse_proxy_ip_address_header != null ? application.reverse_proxy_ip_address_header : app.reverse_proxy_ip_address_header;

                    app.max_csp_header_bytes = application.max_csp_header_bytes;

                    app.logFileAccess = application.log_file_access;

                    // Throws InvalidCharacterInConfigurationException on the first character of
                    // company, app id or API key that is not in the validator's allowed set; null
                    // fields are skipped.
                    TCellAgentConfigurationValidator.validateConfiguration(app);
                }
                else {
                    boolean isPlural = app.appId == null && app.apiKey == null;
                    // For example, a missing app_id alone gives "Missing required field app_id.",
                    // a missing api_key alone gives "Missing required field api_key.", and both
                    // missing give "Missing required fields app_id and api_key."
                    String errorMessage = String.format("Missing required %s %s%s", isPlural ? "fields" : "field", app.appId == null ? "app_id" : "api_key", isPlural ? " and api_key." : ".");
                    throw new Exception(errorMessage);
                }

                // Only the first application in the file is parsed.
                break;
            }
        } else {
            // Any version other than 1, such as 2 or a missing value, is rejected.
            throw new Exception("Unsupported application version in configuration: " + app.version);
        }

        return app;
    }
}
