/*
 * Holds the agent's endpoint addresses as parsed URL objects, each null until assigned.
 */
package io.tcell.configuration;

import java.net.URL;

public class EndpointConfig {

    public URL api_url;
    public URL input_url;
    public URL js_agent_url;
    public URL js_agent_api_url;

}
