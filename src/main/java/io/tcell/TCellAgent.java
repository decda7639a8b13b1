/*
 * Keeps an application's security policies loaded: at construction it applies policies from an
 * optional preload file and then from a per-app cache file, and as a Runnable it then fetches
 * policies from the native agent in a loop. Every path ends in processPoliciesResponse, which
 * passes feature enablements and each supported policy's JSON to the PolicyLoader. Only fetched
 * policies are written back to the cache; preloaded and cached ones are applied without caching.
 * The run loop waits updateRate milliseconds after a good fetch and sleepIfFailed milliseconds
 * after a failed one, and records the failure state in a flag.
 */
package io.tcell;

import com.fasterxml.jackson.databind.JsonNode;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.appsensor.NativeAgent;
import io.tcell.cache.CouldNotWriteToFilecacheException;
import io.tcell.cache.TCellPolicyFilesystemCache;
import io.tcell.configuration.TCellAgentConfiguration;
import io.tcell.http.responses.PolicyResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class TCellAgent implements Runnable {
    private int updateRate;
    private NativeAgent nativeAgent;
    private final PolicyLoader policyLoader;
    private TCellPolicyFilesystemCache tcellPolicyCache = null;

    /**
     * Set when a fetch throws and cleared by the next successful fetch; isPolicyUpdateFailing
     * reports it.
     */
    private boolean policyUpdateFailing;
    /**
     * Retry delay in milliseconds after a failed fetch; the default of 15000 is logged as 15
     * seconds.
     */
    private long sleepIfFailed;
    private static final int DEFAULT_SLEEP_IF_FAILED = 15000;

    static Logger logger = Logger.getLogger(TCellAgent.class);

    public TCellAgent(TCellAgentConfiguration conf,
                      NativeAgent nativeAgent,
                      PolicyLoader policyLoader,
                      File policyPreloadFile,
                      File cacheFolder,
                      int updateRate) {
        this(conf, nativeAgent, policyLoader, policyPreloadFile, cacheFolder, updateRate, DEFAULT_SLEEP_IF_FAILED);
    }


    public TCellAgent(TCellAgentConfiguration conf,
                      NativeAgent nativeAgent,
                      PolicyLoader policyLoader,
                      File policyPreloadFile,
                      File cacheFolder,
                      int updateRate,
                      long sleepIfFailed) {

        logger.info("Initializing TCellAgent Object");

        this.nativeAgent = nativeAgent;
        this.policyLoader = policyLoader;

        // Only an existing regular file is preloaded; a null path, a missing file or a directory
        // is skipped without logging.
        if (policyPreloadFile != null && policyPreloadFile.exists() && !policyPreloadFile.isDirectory()) {
            logger.info("Reading from preload policy file.");
            try {
                byte[] preloadBytes = Files.readAllBytes(policyPreloadFile.toPath());
                PolicyResponse response = nativeAgent.updatePolicies(preloadBytes);
                // Offline processing loads these policies but does not write them to the cache.
                processOfflinePolicies(response.policies, response.enablements);
            } catch (IOException e) {
                logger.error("Could not parse policy file for preloading", e);
            }
        }

        if (cacheFolder != null) {
            // One cache file per app, so an appId of "abc" reads and writes "tcell.cache.abc"
            // inside cacheFolder.
            String cacheFilename = "tcell.cache." + conf.appId;
            logger.info("Initial read from cache: " + cacheFolder + "/" +
                                        cacheFilename);

            File cacheFile = new File(cacheFolder, cacheFilename);
            tcellPolicyCache = new TCellPolicyFilesystemCache(cacheFile);
            // This runs after the preload, so a policy present in both sources ends up with the
            // cached version loaded last.
            JsonNode cachedTcellPolicy = tcellPolicyCache.get();
            if (cachedTcellPolicy != null) {
                try {
                    // The cached JSON is turned back into UTF-8 bytes so it goes through the
                    // native agent the same way as the preload bytes.
                    PolicyResponse response = nativeAgent.updatePolicies(cachedTcellPolicy.toString().getBytes("UTF-8"));
                    processOfflinePolicies(response.policies, response.enablements);
                } catch (IOException ioe) {
                    logger.info("Could not read from cache!");
                }
            }
        }

        this.updateRate = updateRate;
        this.sleepIfFailed = sleepIfFailed;
    }

    @Override
    public void run() {
        // Thread.interrupted clears the interrupt flag, so an interrupt seen here ends the loop
        // only once.
        while (!Thread.interrupted()) {
            try {
                try {
                    this.requestPolicies();
                } catch (Throwable t) {
                    logger.warn("Sleeping " + (this.sleepIfFailed / 1000L) + " seconds before trying again. Error message: " + t.getMessage(), t);
                    this.policyUpdateFailing = true;
                    Thread.sleep(this.sleepIfFailed);
                    continue;
                }
                if (this.policyUpdateFailing) {
                    logger.info("Successfully updated policies after failure");
                    this.policyUpdateFailing = false;
                }
                // updateRate is a delay in milliseconds.
                Thread.sleep(this.updateRate);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Does nothing when no cache folder was given; write failures are logged here so the remaining
     * policies are still loaded.
     */
    private void cachePolicyByType(String policyType, JsonNode policyJson) {
        if (tcellPolicyCache != null) {
            try {
                tcellPolicyCache.persist(policyType, policyJson);
            } catch (CouldNotWriteToFilecacheException fce) {
                logger.error("Error writing cache ",fce);
            }
        }
    }

    public void processOfflinePolicies(JsonNode policies, LibTCellAgent.FeatureEnablements enablements) {
        processPoliciesResponse(policies, enablements, false);
    }

    public void processPoliciesResponse(JsonNode policies, LibTCellAgent.FeatureEnablements enablements, boolean cacheResults) {
        // A null policy set returns before the enablements are updated, so they stay as they were.
        if (policies == null)
            return;

        policyLoader.enablementsUpdated(enablements);

        // Only names returned by getSupportedPolicies are looked up; any other keys in the
        // response are ignored.
        for (String policyName : policyLoader.getSupportedPolicies()) {
            if (policies.has(policyName)) {
                try {
                    JsonNode policyJson = policies.get(policyName);
                    if (policyJson != null) {
                        policyLoader.loadPolicy(policyName, policyJson.toString());
                        if (cacheResults)
                            cachePolicyByType(policyName, policyJson);
                    }
                } catch (Exception e) {
                    logger.error("Failed to load " + policyName + " policy: ", e);
                }
            }
        }

    }

    public void requestPolicies() throws IOException {
        if (this.nativeAgent != null) {
            PolicyResponse response = nativeAgent.sendPoliciesRequest();
            JsonNode policies = response.getPolicies();
            logger.debug("Received policies from server: " + policies);
            // Only this online path caches what it loads.
            processPoliciesResponse(policies, response.getEnablements(), true);
        } else {
            // Without a native agent this logs and returns normally, so run counts the attempt as
            // a success.
            logger.error("Attempt to fetch policies without native agent (missing native agent should only happend if" +
                                         "policy fetching is disabled in conf).");
        }
    }

    public boolean isPolicyUpdateFailing() {
        return policyUpdateFailing;
    }
}
