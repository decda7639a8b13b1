/*
 * Per-application entry of the V2 configuration, holding keys, payload and header options, session
 * identifiers and proxy details. The constructor sets only app_id and api_key, so every other
 * field starts null, session_identifiers included.
 */
package io.tcell.configuration;

import java.util.List;

public class ConfigApplicationApiV2 {
    public String app_id;
    public String api_key;
    public String hmac_key;
    public String password_hmac_key;
    public Boolean allow_payloads;
    public Boolean allow_log_payloads;
    public Boolean log_file_access;
    /**
     * Integer here, whereas Application holds the same setting as a Long.
     */
    public Integer max_header_size;
    public Boolean enable_json_body_inspection;
    public Boolean reverse_proxy;
    public String reverse_proxy_ip_address_header;
    public List<SessionIdentifier> session_identifiers;
    public String proxy_host;
    public String proxy_username;
    public String proxy_password;
    public Integer proxy_port;

    public ConfigApplicationApiV2(String app_id, String api_key) {
        this.app_id = app_id;
        this.api_key = api_key;
    }
}
