/*
 * Remembers, across all instances, which route and database-column combinations have been seen, so
 * each combination counts as new only once until clear() runs.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import java.util.concurrent.ConcurrentHashMap;

public class DataDiscoveryModel<T> {

    /**
     * Static, so every instance and thread shares one set of seen keys; only the keys matter.
     */
    private static final ConcurrentHashMap<Long, Boolean> accessHashes = new ConcurrentHashMap<Long, Boolean>();

    public boolean markAccessed(String route, String db, String schema, String table, String column) {
        if (db == null || db.trim().isEmpty()) {
            db = "*";
        } else {
            db = db.toLowerCase();
        }
        if (schema == null || schema.trim().isEmpty()) {
            schema = "*";
        } else {
            schema = schema.toLowerCase();
        }
        // route, table and column must be non-null; a null or blank db or schema becomes "*", so
        // null and empty give the same key. Route keeps its case; the other parts are lowercased.
        int firstPart = route.hashCode() ^ db.toLowerCase().hashCode() ^ schema.toLowerCase().hashCode();
        int secondPart = table.toLowerCase().hashCode() ^ column.toLowerCase().hashCode();
        // Masking to 32 bits before shifting keeps a negative firstPart from sign-extending over
        // secondPart: a firstPart of -1 fills only the upper half.
        long hash = ((0xffffffffL & firstPart) << 32) | (0xffffffffL & secondPart);
        // if not already in access hashes then mark it as it should only be queued once
        return accessHashes.put(hash, Boolean.TRUE) == null;
    }

    public void clear() {
        accessHashes.clear();
    }

}
