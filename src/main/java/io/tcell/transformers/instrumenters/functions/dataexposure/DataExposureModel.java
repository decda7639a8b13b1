/*
 * Contract for a store mapping a value to the protections covering it, with read, append and
 * clear.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import java.util.List;
import java.util.Map;

public interface DataExposureModel {
    Map<String, List<Protection>> getProtectedData();

    public abstract void putProtectedData(String value, Protection variable);

    void clearProtectedData();
}
