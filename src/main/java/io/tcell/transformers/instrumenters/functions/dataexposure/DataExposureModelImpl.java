/*
 * Keeps a separate value-to-protections map for each thread, so data added on a thread is visible
 * only to that thread until cleared.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the fact that there's a single thread in single request.
 *
 */
public class DataExposureModelImpl implements DataExposureModel {

    /**
     * initialValue creates the map on a thread's first get, so getProtectedData never returns
     * null.
     */
    private final ThreadLocal<Map<String, List<Protection>>> protectedData = new ThreadLocal<Map<String, List<Protection>>>() {
        @Override
        protected Map<String, List<Protection>> initialValue() {
            return new HashMap<String, List<Protection>>();
        }
    };



    /**
     * Appends rather than replaces: the same value reported twice keeps every protection in its
     * list, duplicates included.
     */
    @Override
    public void putProtectedData(String value, Protection variable) {
        Map<String, List<Protection>> valuesToProtections = getProtectedData();
        List<Protection> protections = valuesToProtections.get(value);
        if (protections == null) {
            protections = new ArrayList<Protection>();
            valuesToProtections.put(value, protections);
        }
        protections.add(variable);
    }

    /**
     * Empties only the calling thread's map; the map object stays attached to the thread.
     */
    @Override
    public void clearProtectedData() {
        getProtectedData().clear();
    }

    @Override
    public Map<String, List<Protection>> getProtectedData() {
        return protectedData.get();
    }


}
