/*
 * Delivers policy JSON by policy name to registered listeners and remembers the latest JSON for
 * each name. init must run before register, because each DeserializingPolicyFactory captures the
 * ObjectMapper and service map that init builds; init then registers the "canaries" policy itself.
 * Registering a factory adds one InjectingPolicyListener per injection target. When loadPolicy
 * runs, each listener deserializes the JSON through the factory for that name, checks its
 * policy_id and passes the object to the target's injectPolicy method by reflection. Feature
 * enablements follow a separate path to EnablementsListeners.
 */
package io.tcell;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.util.PolicyMapperFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyLoader  {
    private ObjectMapper policyMapper;
    private Map<Hook, Object> serviceInstances;
    /**
     * Sorted names the updater looks for in a server response; starts with "canaries" and grows
     * whenever addPolicyListener sees a new name.
     */
    private Set<String> supportedPolicies = new TreeSet<String>() {
        {
            add("canaries");
        }
    };

    public void init(Map<Hook, Object> serviceInstances) throws Exception {
        this.policyMapper = new PolicyMapperFactory().create();
        // Copied into a concurrent map, so later changes to the caller's map are not seen by
        // factories created after this.
        this.serviceInstances = new ConcurrentHashMap<Hook, Object>(serviceInstances);
        // Hook.Canaries is both the service and the only injection target for the canaries policy.
        register("canaries", Hook.Canaries,  "io.tcell.policies.CanariesPolicy", Hook.Canaries);
    }

    private final ConcurrentHashMap<String, List<PolicyListener>> policyListeners = new ConcurrentHashMap<String, List<PolicyListener>>();
    private final ArrayList<EnablementsListener> enablementsListeners = new ArrayList<EnablementsListener>();
    private final ConcurrentHashMap<String, String> latestPoliciesCache = new ConcurrentHashMap<String, String>();
    private final Map<String, DeserializingPolicyFactory> policyFactories =  new ConcurrentHashMap<String, DeserializingPolicyFactory>();

    private void registerPolicyFactory(String policyName, DeserializingPolicyFactory factory) throws Exception {
        Map<Class, Object> injectionTargets = factory.getInjectionTargets();
        Class policyClass = factory.getPolicyClass();
        // One listener per target class; the factory is stored afterwards, but listeners only look
        // it up when a policy arrives.
        for(Map.Entry<Class, Object> injectionTarget :  injectionTargets.entrySet()) {
            addPolicyInjectionTarget(policyName,  policyClass, injectionTarget.getKey(), injectionTarget.getValue());
        }
        this.policyFactories.put(policyName, factory);
    }

    void register(String policyName, Hook service, String policyClassName, Hook... injectionTargets) throws Exception {
        this.registerPolicyFactory(policyName,
                new DeserializingPolicyFactory(policyMapper, serviceInstances, service, policyClassName, injectionTargets));
    }

    public interface EnablementsListener {
        void enablementsUpdated(LibTCellAgent.FeatureEnablements enablements);
    }

    public interface PolicyListener {
        void newPolicy(String policyType, String policyJson) throws Exception;
    }

    public Collection<String> getSupportedPolicies() {
        return this.supportedPolicies;
    }

    public void loadPolicy(final String policyName, final String policyJson) throws Exception {
        // The cache is updated before notifying, so getLatestPolicy returns the new JSON even if a
        // listener throws; such an exception stops the remaining listeners and reaches the caller.
        latestPoliciesCache.put(policyName, policyJson);
        notifyPolicyListeners(policyName, policyJson);
    }

    private void addPolicyInjectionTarget(String policyName, Class policyClass, final Class injectionTargetClass, final Object injectionTargetInstance) throws Exception {
        PolicyListener l = new InjectingPolicyListener(injectionTargetClass, injectionTargetInstance);
        addPolicyListener(policyName, l);
    }

    public void addPolicyListener(String policyName, PolicyListener listener) {
        // On the first listener for a name, the name becomes supported; putIfAbsent followed by
        // get makes two concurrent first registrations add to the same list.
        List<PolicyListener> listeners = policyListeners.get(policyName);
        if (listeners == null) {
            supportedPolicies.add(policyName);
            policyListeners.putIfAbsent(policyName, new ArrayList<PolicyListener>());
            listeners = policyListeners.get(policyName);
        }

        listeners.add(listener);
    }

    private void notifyPolicyListeners(String policyName, String policyJson) throws Exception {
        List<PolicyListener> listeners = policyListeners.get(policyName);

        // A policy name with no listeners is cached but otherwise ignored.
        if (listeners != null) {
            for (PolicyListener listener : listeners) {
                listener.newPolicy(policyName, policyJson);
            }
        }
    }

    public String getLatestPolicy(String policyName) {
        return latestPoliciesCache.get(policyName);
    }

    public void addEnablementsListener(EnablementsListener listener) {
        enablementsListeners.add(listener);
    }

    public void enablementsUpdated(LibTCellAgent.FeatureEnablements enablements) {
        // Listeners are called in the order they were added, on the caller's thread.
        for (EnablementsListener listener : enablementsListeners) {
            listener.enablementsUpdated(enablements);
        }
    }

    /**
     * Listener that turns policy JSON into a policy object and hands it to one target object.
     */
    class InjectingPolicyListener  implements PolicyListener {
        private final Class targetClass;
        private final Object targetObj;


        public InjectingPolicyListener(final Class c, final Object obj) {
            this.targetClass = c;
            this.targetObj = obj;
        }

        public void newPolicy(String policyName, String policyJson) throws Exception {
            // The factory is looked up by name at notification time; without one, nothing happens.
            DeserializingPolicyFactory factory = policyFactories.get(policyName);
            if (factory != null) {
                Object policyObj = factory.fromJSON(policyJson);
                if (policyObj != null ) {
                    // The target class must have a public injectPolicy whose parameter type is
                    // exactly the policy class, or NoSuchMethodException reaches loadPolicy's
                    // caller.
                    targetClass.getMethod("injectPolicy", factory.getPolicyClass()).invoke(targetObj, policyObj);
                }
            }
        }
    }

    static class DeserializingPolicyFactory {
        private final ObjectMapper policyMapper;
        private Class policyClass;
        private Map<Class, Object> injectionTargets;
        private Object serviceInstance;

        public DeserializingPolicyFactory(ObjectMapper policyMapper, Map<Hook, Object> serviceInstances, Hook service, String policyClassName, Hook... injectionTargets) throws Exception {
            this.policyMapper  = policyMapper;
            this.serviceInstance = serviceInstances.get(service);
            // Loaded through the system class loader; a missing class makes register, and so init,
            // throw.
            this.policyClass = ClassLoader.getSystemClassLoader().loadClass(policyClassName);
            this.injectionTargets = new HashMap<Class, Object>();

            for(int i = 0 ; i < injectionTargets.length; i++) {
                // Each hook's class is loaded and initialized through the system class loader and
                // mapped to its instance, which is null if the map has no entry for that hook; two
                // hooks naming the same class keep the later instance.
                this.injectionTargets.put(Class.forName(injectionTargets[i].getClassName(), true, ClassLoader.getSystemClassLoader()), serviceInstances.get(injectionTargets[i]));
            }
        }

        public Object getServiceInstance() {
            return serviceInstance;
        }

        public Class getPolicyClass() {
            return policyClass;
        }

        public Map<Class, Object> getInjectionTargets() {
            return injectionTargets;
        }

        public Object fromJSON(String jsonString) throws Exception {
            // Jackson mapping failures propagate as exceptions before any validation.
            Object policy = policyMapper.readValue(jsonString, policyClass);
            try {
                // The policy class needs a public field named policy_id; a missing field or a null
                // value both end in an exception, so no policy is injected.
                String policyId = (String) policy.getClass().getField("policy_id").get(policy);
                if (policyId == null) {
                    throw new Exception("Policy did not have policy_id field");
                }
                return policy;
            } catch (IllegalAccessException | NoSuchFieldException e) {
                // Only the message of the reflection error is kept, not the exception itself.
                throw new Exception("Validation error " + e.getMessage());
            }
        }
    }
}
