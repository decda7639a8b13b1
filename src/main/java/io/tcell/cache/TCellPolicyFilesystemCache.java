/*
 * Keeps one JSON object of policies, keyed by policy type, in memory and in a single UTF-8 file.
 * get loads the whole file into that object. persist adds or replaces one entry and rewrites the
 * whole file from the object.
 */
package io.tcell.cache;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.tcell.Logger;
import io.tcell.appsensor.LibTCellAgent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TCellPolicyFilesystemCache {
    public final static String ENCODING = "UTF-8";

    private File file;
    /**
     * Shared state for get and persist: the document last read or written, and the one serialized
     * on each write.
     */
    private ObjectNode lastTCellPolicyJson = null;

    static Logger logger = Logger.getLogger(TCellPolicyFilesystemCache.class);

    public TCellPolicyFilesystemCache(File file) {
        this.file = file;
    }

    public JsonNode get() {
        try {
            if (file.exists()) {
                logger.debug("Fetching Entire Policy From Cache");
                    String policyString = FileUtils.readFileToString(file, ENCODING).trim();
                    // The top-level JSON must be an object; anything else fails the cast, and that
                    // is caught below like a read error.
                    lastTCellPolicyJson = (ObjectNode)LibTCellAgent.serializer.readTree(policyString);
            }
            else {
                logger.debug("No policy cache found");
            }
        } catch (Exception e) {
            logger.error("Could not read filecache");
            logger.debug("Could not read filecache", e);
        }
        // After a failed or skipped read, this returns whatever was held before, which is null
        // until something is read or persisted.
        return lastTCellPolicyJson;
    }


    public void persist(String policyType, JsonNode policyJson) throws CouldNotWriteToFilecacheException {

        // Skips the write when policyChanged reports no difference.
        if (!policyChanged(policyJson)) {
            return;
        }

        if (lastTCellPolicyJson == null) {
            lastTCellPolicyJson = JsonNodeFactory.instance.objectNode();
        }

        try {
            // The in-memory object is changed before the write, so it keeps the new entry even if
            // writing the file fails.
            lastTCellPolicyJson.set(policyType, policyJson);
            String policyString = lastTCellPolicyJson.toString();
            logger.debug("Persisting Policy to Cache");
            try {
                FileUtils.write(file, policyString, ENCODING);
            } catch (IOException e) {
                logger.error("Could not write filecache");
                logger.debug("Could not write filecache", e);
                throw new CouldNotWriteToFilecacheException(e.getMessage());
            }

        } catch (Exception je) {
            logger.error("Could not create json to write to filecache");
            logger.debug("Could not create json to write to filecache", je);
            throw new CouldNotWriteToFilecacheException(je.getMessage());
        }
    }

    private boolean policyChanged(JsonNode policyJson) {
        // With nothing read or persisted yet, every policy counts as changed; otherwise the
        // serialized policyJson is compared with the serialized whole cached object.
        if (lastTCellPolicyJson == null) {
            return true;
        } else {
            String currentPolicyString = policyJson.toString();
            return !currentPolicyString.equals(lastTCellPolicyJson.toString());
        }
    }
}
