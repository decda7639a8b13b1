/*
 * Per-application settings held in public fields. The Boolean and Long fields are objects, so null
 * marks a value that was never given, while session_identifiers starts as an empty list.
 */
package io.tcell.configuration;

import java.util.LinkedList;
import java.util.List;

public class Application {
    public String app_id;
    public String api_key;
    public String hmac_key;
    public String password_hmac_key;
    public Boolean allow_payloads;
    public Boolean allow_log_payloads;
    public Boolean log_file_access;
    public Long max_header_size;
    public Boolean enable_json_body_inspection;
    public Boolean reverse_proxy;
    public String reverse_proxy_ip_address_header;
    public List<SessionIdentifier> session_identifiers = new LinkedList<>();
}
