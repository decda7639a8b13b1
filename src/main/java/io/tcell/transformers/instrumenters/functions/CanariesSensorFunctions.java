/*
 * Keeps the canary credential tokens taken from the canaries policy, and reports a canary sensor
 * event when a login uses one of them. injectPolicy replaces TCellAgentRepository.canariesCreds
 * with a new map from token value to canary id, and loginCredentialsCheck asks
 * TCellAgentRepository.getCredCanary for a match.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;
import io.tcell.TCellAgentRepository;
import io.tcell.policies.CanariesPolicy;

import java.util.HashMap;

public class CanariesSensorFunctions {

    private final AgentBackend agentBackend;

    public CanariesSensorFunctions(AgentBackend backend) {
        this.agentBackend = backend;
    }

    public void injectPolicy(CanariesPolicy canariesPolicy) {
        // A null policy or null data leaves the existing credentials untouched. A policy whose
        // token list is null or empty replaces them with an empty map.
        if (null != canariesPolicy && null != canariesPolicy.data) {
            final HashMap<String, String> creds = new HashMap<String, String>();

            if (null != canariesPolicy.data.tokens) {
                for (final CanariesPolicy.CanaryToken canary : canariesPolicy.data.tokens) {
                    // Only tokens of type "cred" with both an id and a token value are kept. When
                    // two tokens share a value, the last one's id wins.
                    if (null != canary.tokenType && canary.tokenType.equals("cred") && null != canary.id && null != canary.token) {
                        creds.put(canary.token, canary.id);
                    }
                }
            }

            // The repository map is replaced in a single assignment rather than updated entry by
            // entry.
            TCellAgentRepository.canariesCreds = creds;
        }
    }

    public void loginCredentialsCheck(String userName, String userPassword, String clientAddr, String requestUri, String sessionId) {
        final String uid = TCellAgentRepository.getCredCanary(userName, userPassword);
        if (null != uid) {
            // An event is sent only when the credentials match a canary, and it carries that
            // canary's id.
            agentBackend.addCanarySensorEvent(uid, clientAddr, requestUri, sessionId);
        }
    }


}
