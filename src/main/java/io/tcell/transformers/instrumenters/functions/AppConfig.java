/*
 * Forwards Tomcat context configuration settings to the agent backend as app-config events, one
 * call per setting.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;

public class AppConfig {

    private final AgentBackend agentBackend;

    public AppConfig(AgentBackend backend) {
        this.agentBackend = backend;
    }

    public void tomcatConfigContext(String serviceName, String engineDomain, String hostName, String contextName, String name, String value) {
         // The resource type joins four names with newlines. For example, service "Catalina",
         // domain "d", host "localhost" and context "/app" give "Catalina\nd\nlocalhost\n/app".
         String resourceType = serviceName + "\n" +
                engineDomain + "\n" +
                hostName + "\n" +
                contextName;
         agentBackend.addAppConfigSettingEvent("Tomcat", "context", resourceType, name, value);
    }
}
