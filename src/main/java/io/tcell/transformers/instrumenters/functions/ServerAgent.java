/*
 * Gives instrumented server code access to the agent: framework name and version go to the backend
 * as server details, and package URLs go to the loader. The reverse-proxy flag is static, so each
 * construction overwrites it for all instances and the static isReverseProxy returns the last
 * value set.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;

import java.net.URL;

/**
 * Agent functions exposed to instrumented server code.
 */
public class ServerAgent {

    /**
     * Interface to loader package access
     */
    public interface NativeAgentAccess {
        void registerPackage(URL url);
    }

    private final AgentBackend agentBackend;
    private final NativeAgentAccess nativeAgentAccess;
    private final String reverseProxyHeaderName;
    private ProcessEnvironmentInfo processEnvironmentInfo;
    private static boolean isReverseProxy = true;

    public ServerAgent(AgentBackend agentBackend, NativeAgentAccess nativeAgentAccess, ProcessEnvironmentInfo processInfo,
                       boolean isReverseProxy, String reverseProxyHeaderName) {
        this.agentBackend = agentBackend;
        this.nativeAgentAccess = nativeAgentAccess;
        this.processEnvironmentInfo = processInfo;
        ServerAgent.isReverseProxy = isReverseProxy;
        this.reverseProxyHeaderName = reverseProxyHeaderName;
    }

    public static boolean isReverseProxy(){
        return isReverseProxy;
    }

    public String getReverseProxyHeaderName() {
        return reverseProxyHeaderName;
    }

    public void applicationFrameworkInfoTomcat(String info) {
        // Splits only at the first slash, so "Server/1.2/b" gives name "Server" and version
        // "1.2/b"; text with no slash yields one part and nothing is reported.
        String[] parsedInfo = info.split("/", 2);
        if (parsedInfo.length == 2) {
            applicationFrameworkInfo(parsedInfo[0], parsedInfo[1]);
        }
    }

    public void applicationFrameworkInfo(String name, String version) {
        agentBackend.addServerAgentDetailsEvent(null, null, name, version, null, null);
    }

    /**
     * Utility function to notify the loader about a package.
     *
     * @param url URL of package
     */
    public void registerPackage(URL url) {
        this.nativeAgentAccess.registerPackage(url);
    }
}
