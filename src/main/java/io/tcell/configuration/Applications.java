/*
 * Holds one application apart from any further ones; AgentConfig.getApplication reads only first.
 */
package io.tcell.configuration;

import java.util.List;

public class Applications {

    public Application first;
    public List<Application> rest;


}
