/*
 * Carries a policy JSON tree, feature enablements and a list of error strings. The three-argument
 * constructor sets all three. The no-argument constructor leaves them null, so the public fields
 * must be assigned afterwards.
 */
package io.tcell.http.responses;

import com.fasterxml.jackson.databind.JsonNode;

import io.tcell.appsensor.LibTCellAgent;

import java.util.List;

public class PolicyResponse {
    public static class Data {
        public String header;
    }
    public JsonNode policies;
    public LibTCellAgent.FeatureEnablements enablements;
    /**
     * Set only through the three-argument constructor, so it stays null after the no-argument
     * constructor.
     */
    private List<String> errors;

    public PolicyResponse() {
    }

    public PolicyResponse(final JsonNode policyJson, final LibTCellAgent.FeatureEnablements enablements, List<String> errors) {
        this.policies = policyJson;
        this.enablements = enablements;
        this.errors = errors;
    }

    public JsonNode getPolicies() { return policies; }
    public LibTCellAgent.FeatureEnablements getEnablements() { return enablements; }
    public List<String> getErrors() { return errors; }
}
