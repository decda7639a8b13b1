/*
 * Plain data holders for a data-exposure policy. The top-level object carries an id, a v string
 * and a data section, which groups one session-id rule, arrays of request and database rules, and
 * a data-discovery switch. The types hold no logic beyond toString, which prints arrays through
 * Arrays.toString so their contents show rather than array identities.
 */
package io.tcell.policies;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class DataExposurePolicy {
    public String policy_id;
    public String v;
    public DataExposurePolicyData data;

    public static class DataExposurePolicyData {
        public Rule session_id_protections;
        public Rule[] request_protections;
        public Rule[] db_protections;
        public DataDiscovery data_discovery;

        @Override
        public String toString() {
            return "DataExposurePolicyData{" +
                    "session_id_protections=" + session_id_protections +
                    ", request_protections=" + Arrays.toString(request_protections) +
                    ", db_protections=" + Arrays.toString(db_protections) +
                    ", data_discovery=" + data_discovery +
                    '}';
        }
    }

    /**
     * One protection rule, with route, variable and database/schema/table/field targets side by
     * side; toString prints scope, route ids, actions and the target arrays but leaves out id,
     * body and log.
     */
    public static class Rule {
        public String id;
        public String scope;
        public String[] route_ids;
        public Set<String> body;
        public Set<String> log;
        /**
         * DataExposureHook.entityAccessed passes this map whole into DbProtection, and log
         * handling later looks up action names such as redact, event and hash.
         */
        public Map<String, Set<String>> actions;
        public String variable_context;
        public String[] variables;
        public String[] databases;
        public String[] tables;
        public String[] schemas;
        public String[] fields;

        @Override
        public String toString() {
            return "Rule{" +
                    "scope='" + scope + '\'' +
                    ", route_ids=" + Arrays.toString(route_ids) +
                    ", actions=" + actions +
                    ", variable_context='" + variable_context + '\'' +
                    ", variables=" + Arrays.toString(variables) +
                    ", databases=" + Arrays.toString(databases) +
                    ", tables=" + Arrays.toString(tables) +
                    ", schemas=" + Arrays.toString(schemas) +
                    ", fields=" + Arrays.toString(fields) +
                    '}';
        }
    }

    public static class DataDiscovery {
        public boolean database_enabled;

        @Override
        public String toString() {
            return "DataDiscovery{" +
                    "database_enabled=" + database_enabled +
                    '}';
        }
    }
}
