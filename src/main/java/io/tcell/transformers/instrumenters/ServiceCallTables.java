/*
 * Holds the published service call tables: per-hook service instances, enablement flags and method
 * rows, all indexed by the hook's row number.
 */
package io.tcell.transformers.instrumenters;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ServiceCallTables {
    public static volatile ServiceCallTables INSTANCE; //set by ServiceCallTableInitializer

    /**
     * Entries are set at construction and are null for hooks that were given no service.
     */
    public final AtomicReferenceArray<Object> serviceInstances;
    public final AtomicBoolean[] enablementHints;
    public final Method[][] serviceCallMethods;

    public ServiceCallTables(AtomicReferenceArray<Object> serviceInstances, AtomicBoolean[] enablementHints,
                             Method[][] serviceCallMethods) {
        this.serviceInstances = serviceInstances;
        this.enablementHints = enablementHints;
        this.serviceCallMethods = serviceCallMethods;
    }
}
