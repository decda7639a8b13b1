/*
 * Polls the native agent for policies on its own thread and hands them to a PolicyLoader. run
 * loops until interrupted: each pass calls requestPolicies, which fetches a PolicyResponse and
 * passes its policy JSON and feature enablements to processPoliciesResponse. That method notifies
 * enablement listeners, then loads each supported policy found in the response. A failing pass
 * sets policyUpdateFailing and waits sleepIfFailed before retrying, and the next successful pass
 * clears the flag.
 */
package io.tcell;

import com.fasterxml.jackson.databind.JsonNode;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.appsensor.NativeAgent;
import io.tcell.http.responses.PolicyResponse;

import java.io.IOException;

public class PolicyUpdater implements Runnable {

    private int updateRate;
    private NativeAgent nativeAgent;
    private final PolicyLoader policyLoader;

    private boolean policyUpdateFailing;
    private long sleepIfFailed;

    private static final int DEFAULT_SLEEP_IF_FAILED = 15000;
    private static final int DEFAULT_UPDATE_RATE = 1000;
    private static final int DEMO_MODE_UPDATE_RATE = 0;

    private static Logger logger = Logger.getLogger(PolicyUpdater.class);

    /**
     * Passthrough Constructor
     */
    public PolicyUpdater(NativeAgent nativeAgent, PolicyLoader policyLoader, boolean demoMode) {
        // Demo mode polls with no pause (0 ms), otherwise every 1000 ms; after a failure it waits
        // 15000 ms in both cases.
        this(nativeAgent, policyLoader, demoMode ? DEMO_MODE_UPDATE_RATE : DEFAULT_UPDATE_RATE, DEFAULT_SLEEP_IF_FAILED);
    }

    public PolicyUpdater(NativeAgent nativeAgent, PolicyLoader policyLoader, int updateRate, long sleepIfFailed) {
        logger.info("Initializing PolicyUpdater Object");
        this.nativeAgent = nativeAgent;  // may be null
        this.policyLoader = policyLoader;
        this.updateRate = updateRate;
        this.sleepIfFailed = sleepIfFailed;
    }

    public void run() {
        // Thread.interrupted clears the interrupt flag; an interrupt during either sleep ends the
        // loop through the break below.
        while (!Thread.interrupted()) {
            try {
                try {
                    requestPolicies();

                } catch (Throwable t) {
                    // Integer division: 15000 ms is logged as "15 seconds", and 1500 ms as "1".
                    logger.warn("Sleeping " + sleepIfFailed/1000 + " seconds before trying again. Error message: " + t.getMessage(), t) ;
                    policyUpdateFailing = true;
                    Thread.sleep(sleepIfFailed);
                    // Skips the normal pause, so after a failure the next attempt follows
                    // sleepIfFailed alone.
                    continue;
                }

                if (policyUpdateFailing) {
                    logger.info("Successfully updated policies after failure");
                    policyUpdateFailing = false;
                }
                Thread.sleep(updateRate);

            } catch (InterruptedException e) {
                break;
            }
        }
    }

    public void processPoliciesResponse( final JsonNode policies, LibTCellAgent.FeatureEnablements enablements) {
        // A response without policies leaves enablements unchanged as well.
        if (policies == null) return;
        policyLoader.enablementsUpdated(enablements);
        // Only names the loader supports are read; other keys in the response are ignored.
        for (String policyName : policyLoader.getSupportedPolicies()) {
            if (policies.has(policyName)) {
                try {
                    JsonNode policyJson = policies.get(policyName);

                    if (policyJson != null) {
                        // The node is written back to JSON text; a failure here is logged and the
                        // remaining policies are still loaded.
                        policyLoader.loadPolicy(policyName, policyJson.toString());
                    }
                } catch (Exception e) {
                    logger.error("Failed to load " + policyName + " policy: ", e);
                }
            }
        }
    }

    public void requestPolicies() throws IOException {
        // Without a native agent this logs and returns normally, so run keeps polling at
        // updateRate and never sets the failure flag.
        if (nativeAgent != null) {
            PolicyResponse response = nativeAgent.pollNewPolicies();
            JsonNode policies = response.getPolicies();
            logger.debug("Received policies from server: " + policies);
            processPoliciesResponse(policies, response.getEnablements());
        } else {
            logger.error("Attempt to fetch policies without native agent (missing native agent should only happend if"  +
                    "policy fetching is disabled in conf).");
        }
    }

    public boolean isPolicyUpdateFailing() {
        return policyUpdateFailing;
    }
}
