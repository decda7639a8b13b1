/*
 * Builds the service call tables that instrumented code relies on, with one row per Hook constant
 * in Hook.values() order, and publishes them through ServiceCallTables.INSTANCE and SourceGen's
 * index maps. For each hook, it loads the hook class from the system class loader and stores the
 * supplied service instance. It creates an enablement flag starting at true and passes it to the
 * service when the class offers injectEnablementHint. It then sorts the class's public declared
 * methods by SourceGen method key to form that hook's method row. updateEnablements later changes
 * those flags by hook.
 */
package io.tcell.transformers.instrumenters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ServiceCallTableInitializer {
    /**
     * Turned on only by main, which prints every table row.
     */
    private static boolean PRINT_DIAGNOSTICS = false;

    /**
     * Maps hook class name to row index; kept after construction so updateEnablements can find
     * each hook's flag.
     */
    private final Map<String, Integer> serviceIndices = new HashMap<>();
    private final AtomicBoolean[] enablementHints;

    public ServiceCallTableInitializer(Map<Hook, Object> instances) throws Exception {
        this(instances, true);
    }

    private ServiceCallTableInitializer(Map<Hook, Object> instances, boolean injectEnablementHints) throws Exception {
        final HashMap<String, Integer> methodIndices = new HashMap<>();
        int serviceIndex = 0;
        final AtomicReferenceArray<Object> serviceInstances = new AtomicReferenceArray<>(Hook.values().length);
        enablementHints = new AtomicBoolean[Hook.values().length];
        Method[][] serviceMethods = new Method[Hook.values().length][];
        // A hook's row index is its position in Hook.values(); a hook absent from instances gets a
        // null service entry.
        for (Hook hook : Hook.values()) {
            serviceIndices.put(hook.getClassName(), serviceIndex);
            Object serviceInstance = instances.get(hook);
            serviceInstances.set(serviceIndex, serviceInstance);
            enablementHints[serviceIndex] = new AtomicBoolean(true);
            // Loaded and initialized through the system class loader; a class that cannot be found
            // there throws out of the constructor.
            Class c = Class.forName(hook.getClassName(), true, ClassLoader.getSystemClassLoader());
            if (injectEnablementHints) { //skipped when only printing diagnostics
                try {
                    AtomicBoolean enablementHint = enablementHints[serviceIndex];
                    // getMethod finds only public methods, inherited ones included. The flag
                    // passed here is the same object that updateEnablements later sets.
                    c.getMethod("injectEnablementHint", AtomicBoolean.class).invoke(serviceInstance, enablementHint);
                } catch (NoSuchMethodException e) {
                    //service takes no enablement hint
                }
            }
            Method[] orig = c.getDeclaredMethods();
            ArrayList<Method> methods = new ArrayList<>();
            for (Method m : orig) {
                if (Modifier.isPublic(m.getModifiers())) {
                    methods.add(m);
                }
            }
            // Sorting by key makes each method's index depend only on the names and parameter
            // counts of the public methods, not on the order getDeclaredMethods returns, except
            // among methods that share a key.
            Collections.sort(methods, new Comparator<Method>() {
                @Override
                public int compare(Method o1, Method o2) {
                    return SourceGen.getMethodKey(o1.getName(), o1.getParameterTypes().length)
                        .compareTo(SourceGen.getMethodKey(o2.getName(), o2.getParameterTypes().length));
                }
            });
            serviceMethods[serviceIndex] = methods.toArray(new Method[0]);
            int methodIndex = 0;
            for (Method m : methods) {
                // Keyed by hook class and method key. A key seen again in this hook, with the same
                // name and arity, keeps the last index written.
                methodIndices.put(
                    SourceGen.getServiceMethodKey(hook.getClassName(), m.getName(), m.getParameterTypes().length), methodIndex);
                methodIndex++;
            }
            serviceIndex++;
        }

        if (PRINT_DIAGNOSTICS) {
            // Inverts serviceIndices so the services print in row order.
            TreeMap<Integer, String> sortedServices = new TreeMap<>();
            for (Map.Entry<String, Integer> serviceEntry : serviceIndices.entrySet()) {
                sortedServices.put(serviceEntry.getValue(), serviceEntry.getKey());
            }
            for (Map.Entry<Integer, String> serviceEntry : sortedServices.entrySet()) {
                // Each service lists its own table, in index order.
                Method[] methods = serviceMethods[serviceEntry.getKey()];
                for (int i = 0; i < methods.length; i++) {
                    System.out.printf("[%s][%s] %s.%s\n",
                        serviceEntry.getKey(), i, serviceEntry.getValue(),
                        SourceGen.getMethodKey(methods[i].getName(), methods[i].getParameterTypes().length));
                }
            }
        }

        initializeServiceCallTables(serviceInstances, enablementHints, serviceMethods, serviceIndices, methodIndices);
    }

    /**
     * The flag object is shared with the service and the published tables, so a change takes
     * effect without republishing anything.
     */
    public void updateEnablements(Map<Hook, Boolean> enablements) {
        for (Map.Entry<Hook, Boolean> entry : enablements.entrySet()) {
            enablementHints[serviceIndices.get(entry.getKey().getClassName())].set(entry.getValue());
        }
    }

    private static void initializeServiceCallTables(AtomicReferenceArray<Object> serviceInstances,
                                                   AtomicBoolean[] enablementHints,
                                                   Method[][] serviceMethods,
                                                   Map<String, Integer> serviceIndices,
                                                   Map<String, Integer> methodIndices) throws ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        // Loads the tables class through the system class loader, builds it with its first
        // declared constructor and sets its static INSTANCE. The index maps are then published on
        // SourceGen.
        Class c = Class.forName("io.tcell.transformers.instrumenters.ServiceCallTables", true, ClassLoader.getSystemClassLoader());
        Object instance = c.getDeclaredConstructors()[0].newInstance(serviceInstances, enablementHints, serviceMethods);
        c.getField("INSTANCE").set(null, instance);
        SourceGen.serviceIndices = serviceIndices;
        SourceGen.serviceMethodIndices = methodIndices;
    }

    /**
     * Prints the table layout without calling injectEnablementHint; every service entry is null
     * because the instance map is empty.
     */
    public static void main(String[] args) {
        PRINT_DIAGNOSTICS = true;
        try {
            new ServiceCallTableInitializer(Collections.<Hook, Object>emptyMap(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
