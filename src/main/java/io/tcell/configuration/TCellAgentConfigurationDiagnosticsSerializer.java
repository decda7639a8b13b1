/*
 * Converts a TCellAgentConfiguration into an ordered list of name/value Parameters for
 * diagnostics. Primitive fields become text through String.valueOf, secrets are masked by redact,
 * and arrays, lists and nested logging options are flattened into single strings by small helpers.
 * getSerializableForm reads the wrapped configuration each time it is called, so changes made
 * after construction show up in later calls.
 */
package io.tcell.configuration;

import io.tcell.json.Parameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class TCellAgentConfigurationDiagnosticsSerializer {

    /**
     * Non-null, as the constructor enforces; no shown code reassigns it.
     */
    private TCellAgentConfiguration config;
    /**
     * A fixed mask length, so a masked value never reveals the secret's real length.
     */
    private static final int REDACTED_LENGTH = 5;

    public TCellAgentConfigurationDiagnosticsSerializer(TCellAgentConfiguration config) {
        // Fails fast with NullPointerException here rather than later, inside getSerializableForm.
        this.config = Objects.requireNonNull(config);
    }

    /**
     * Builds a new ArrayList on each call, so the parameters keep this insertion order. String
     * fields are passed through as-is and may be null, while String.valueOf on a null boxed field
     * such as max_csp_header_bytes gives the text "null". apiKey, proxyPassword, password_hmac_key
     * and hmacKey go through redact, so their contents never appear in the output.
     */
    public Collection<Parameter> getSerializableForm(){
        Collection<Parameter> params = new ArrayList<>();
        params.add(new Parameter("version",String.valueOf(config.version )));
        params.add(new Parameter("eventBatchSizeLimit",String.valueOf(config.eventBatchSizeLimit )));
        params.add(new Parameter("eventTimeLimitSeconds",String.valueOf(config.eventTimeLimitSeconds )));
        params.add(new Parameter("appId",config.appId));
        // For example, "abc123" becomes "*****", and a null key stays null.
        params.add(new Parameter("apiKey",  redact(config.apiKey)));
        params.add(new Parameter("enabled",String.valueOf(config.enabled )));
        params.add(new Parameter("readOnly",String.valueOf(config.readOnly )));
        params.add(new Parameter("fetchPoliciesFromTCell",String.valueOf(config.fetchPoliciesFromTCell )));
        params.add(new Parameter("preloadPolicyFilename",config.preloadPolicyFilename));
        params.add(new Parameter("instrumentForEvents",String.valueOf(config.instrumentForEvents )));
        params.add(new Parameter("tcellApiUrl",config.tcellApiUrl));
        params.add(new Parameter("tcellInputUrl",config.tcellInputUrl));
        params.add(new Parameter("proxyHost",config.proxyHost));
        params.add(new Parameter("proxyPort",String.valueOf(config.proxyPort )));
        params.add(new Parameter("proxyUsername",config.proxyUsername));
        params.add(new Parameter("proxyPassword",redact(config.proxyPassword)));
        params.add(new Parameter("useWebsockets",String.valueOf(config.useWebsockets )));
        params.add(new Parameter("js_agent_api_base_url",config.js_agent_api_base_url));
        params.add(new Parameter("js_agent_url",config.js_agent_url));
        params.add(new Parameter("loggingEnabled",String.valueOf(config.loggingEnabled )));
        params.add(new Parameter("loggingLevel",config.loggingLevel));
        params.add(new Parameter("loggingFilename",config.loggingFilename));
        params.add(new Parameter("loggingCustomFile",config.loggingCustomFile));
        params.add(new Parameter("loggingDirectory",config.loggingDirectory));
        params.add(new Parameter("loggingRollDaily",String.valueOf(config.loggingRollDaily )));
        params.add(new Parameter("hmacKey",getHmacKey()));
        params.add(new Parameter("hostIdentifier",config.hostIdentifier));
        // Flattened by getSession_identifiers into a single bracketed string.
        params.add(new Parameter("session_identifiers",getSession_identifiers()));
        params.add(new Parameter("uuid",config.uuid));
        params.add(new Parameter("company",config.company));
        params.add(new Parameter("enableOutputFilter",String.valueOf( config.enableOutputFilter)));
        params.add(new Parameter("disable_servlet_filter_instrumentation", String.valueOf(config.disable_servlet_filter_instrumentation)));
        params.add(new Parameter("allow_payloads",String.valueOf(config.allow_payloads )));
        params.add(new Parameter("max_csp_header_bytes",String.valueOf(config.max_csp_header_bytes )));
        params.add(new Parameter("demomode",String.valueOf( config.demomode)));
        params.add(new Parameter("jvmagent_servlet_filter_diag",config.jvmagent_servlet_filter_diag));
        params.add(new Parameter("servlet_partial_pages",String.valueOf(config.servlet_partial_pages )));
        params.add(new Parameter("tomcat_specific_redirects",String.valueOf(config.tomcat_specific_redirects )));
        params.add(new Parameter("enable_nonstandard_csp",String.valueOf(config.enable_nonstandard_csp )));
        params.add(new Parameter("enable_event_sources",String.valueOf(config.enable_event_sources )));
        params.add(new Parameter("request_body_xxe_inspection",String.valueOf(config.request_body_xxe_inspection )));
        params.add(new Parameter("password_hmac_key",redact(config.password_hmac_key)));
        // A null list is reported as "[]".
        params.add(new Parameter("do_not_instrument",getDoNotInstrumentList()));
        params.add(new Parameter("logFileAccess",String.valueOf(config.logFileAccess )));
        params.add(new Parameter("reverse_proxy",String.valueOf(config.reverse_proxy )));
        params.add(new Parameter("reverse_proxy_ip_address_header",config.reverse_proxy_ip_address_header));
        params.add(new Parameter("disable_axis2",String.valueOf(config.disable_axis2 )));
        params.add(new Parameter("inspect_json_posts",String.valueOf(config.inspect_json_posts )));
        params.add(new Parameter("basePath",config.basePath));
        params.add(new Parameter("tcellConfigFilePath",config.tcellConfigFilePath));
        params.add(new Parameter("logDir",config.logDir));
        params.add(new Parameter("loggingOptions",getLoggingOptions()));
        params.add(new Parameter("hmacKeySpecified",String.valueOf(config.hmacKeySpecified )));
        params.add(new Parameter("tcellAgentUseNativeLib",String.valueOf(config.tcellAgentUseNativeLib )));
        // String.valueOf on a null Boolean yields the text "null" rather than null.
        params.add(new Parameter("allow_unencrypted_appfirewall_payloads_logging",String.valueOf(config.allow_unencrypted_appfirewall_payloads_logging )));

        return params;

    }

    /**
     * Null stays null, so an absent secret stays distinguishable from a present one. Any non-null
     * input becomes exactly REDACTED_LENGTH asterisks: both a six-character password and a
     * 40-character key give "*****".
     */
    private static String redact(String input){
        if(input== null){
            return null;
        }

        char[] array = new char[REDACTED_LENGTH];
        Arrays.fill(array,'*');
        return new String(array);
    }

    private String getHmacKey(){
        // The bytes are decoded as UTF-8 only to hand redact a non-null string; the decoded text
        // is discarded, and only the mask is returned.
        return config.hmacKey == null ? null : redact(new String(config.hmacKey, StandardCharsets.UTF_8));
    }

    /**
     * Each entry becomes "type=...&name=..." inside List.toString brackets. Example: one
     * identifier with type "header" and name "sid" gives "[type=header&name=sid]". A null array
     * gives "[]", and a null element in the array throws NullPointerException when its fields are
     * read.
     */
    private String getSession_identifiers(){
        List<String> identifiers = new ArrayList<>();

        if(config.session_identifiers!= null) {
            for (int i = 0; i < config.session_identifiers.length; i++) {
                TCellAgentConfiguration.SessionIdentifier currentIdentifier = config.session_identifiers[i];
                identifiers.add("type=" + currentIdentifier.type + "&name=" + currentIdentifier.name);

            }
        }

        return identifiers.toString();
    }

    private String getLoggingOptions(){
        // Uses LoggingOption.toString, so the value spans several lines.
        return config.loggingOptions == null ? null : config.loggingOptions.toString();
    }

    private String getDoNotInstrumentList(){
        // A null list and an empty list both yield "[]", so the two cases look the same in the
        // output.
        return config.do_not_instrument == null ? Collections.EMPTY_LIST.toString() : config.do_not_instrument.toString();
    }
}
