/*
 * Proxy host, port and credentials, all null until assigned.
 */
package io.tcell.configuration;

public class ProxyConfig {
    public String proxy_host;
    public String proxy_username;
    public String proxy_password;
    public Integer proxy_port;
}
