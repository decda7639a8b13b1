/*
 * Turns a data exposure policy into lookup structures built once in the constructor: the routes
 * needing response body inspection, whether log instrumentation is needed, and two indexes of
 * database rules, one keyed by lowercased dotted paths and one by JPA entity paths. The check
 * methods then answer per-access questions from these structures and from the retained policy:
 * database columns, request variables by context, and the session id framework variable. Each
 * check returns Protection objects, or null when no rule applies.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import io.tcell.policies.DataExposurePolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all data exposure policy data and answers what type of API hooks should be added and where.
 * Also checks whether data being read from DB is protected and has some specific flags enabled (data discovery, or setting in response body)
 */
public class DataExposureHookConfig {
    /**
     * Kept after construction because isEnabled and the request and framework checks read the
     * policy arrays directly.
     */
    DataExposurePolicy.DataExposurePolicyData policyData;

    /**
     * Holds route ids, or "*" when a contributing rule lists none, for session id, request and
     * database rules whose body sink has actions.
     */
    public Set<String> routesWithBodyInspectionNeeded;
    public boolean logInstrumentationEnabled;
    public boolean hasDbProtections; // true if there's at least one non-JPA DB protection path present in policy
    public boolean isDataDiscoveryEnabled;

    /**
     * Keys are lowercased "db.schema.table.field" strings with "*" for any list a rule leaves
     * null; each list keeps its rules in policy order, so two rules on one path both stay.
     */
    private Map<String, List<DataExposurePolicy.Rule>> databaseProtections = new HashMap<String, List<DataExposurePolicy.Rule>>();
    /**
     * Holds only expansions whose schema is exactly "_JPA"; keys are built from the policy strings
     * as written, not lowercased.
     */
    private Map<DbRulePath, List<DataExposurePolicy.Rule>> jpaProtections = new HashMap<DbRulePath, List<DataExposurePolicy.Rule>>();


    public DataExposureHookConfig(DataExposurePolicy.DataExposurePolicyData policyData) {
        this.policyData = policyData;
        isDataDiscoveryEnabled = policyData.data_discovery != null && policyData.data_discovery.database_enabled;

        routesWithBodyInspectionNeeded = new HashSet<String>();
        // Session id protections count only when their body action set is non-empty.
        if (policyData.session_id_protections != null && policyData.session_id_protections.body != null && !policyData.session_id_protections.body.isEmpty()) {
            // no route ids means all routes are protected
            routesWithBodyInspectionNeeded.addAll(Arrays.asList(policyData.session_id_protections.route_ids != null ? policyData.session_id_protections.route_ids : new String[]{"*"}));
        }
        routesWithBodyInspectionNeeded.addAll(routesForSink(policyData.request_protections, "body"));
        routesWithBodyInspectionNeeded.addAll(routesForSink(policyData.db_protections, "body"));
        // True when any session id, request or database rule has a non-empty log action set; route
        // ids do not matter here.
        logInstrumentationEnabled = policyData.session_id_protections != null && policyData.session_id_protections.log != null && !policyData.session_id_protections.log.isEmpty()
                || !routesForSink(policyData.request_protections, "log").isEmpty()
                || !routesForSink(policyData.db_protections, "log").isEmpty();

        if (policyData.db_protections != null) {
            String[] all = {"*"};
            for (DataExposurePolicy.Rule dbRule : policyData.db_protections) {
                // Expands each rule over the cross product of its lists, using "*" for a null
                // list. A rule with databases null, schemas ["Public"], tables ["Users", "Orders"]
                // and fields null yields "*.public.users.*" and "*.public.orders.*".
                for (String db : dbRule.databases != null ? dbRule.databases : all) {
                    for (String schema : dbRule.schemas != null ? dbRule.schemas : all) {
                        for (String table : dbRule.tables != null ? dbRule.tables : all) {
                            for (String field : dbRule.fields != null ? dbRule.fields : all) {
                                String path = (db + "." + schema + "." + table + "." + field).toLowerCase();
                                // The "_JPA" comparison is case-sensitive, so a schema written
                                // "_jpa" lands in databaseProtections instead.
                                List<DataExposurePolicy.Rule> rules = schema.equals(JpaInspector.JPA_SCHEMA)
                                        ? jpaProtections.get(new DbRulePath(db, schema, table, field)) : databaseProtections.get(path);
                                if (rules == null) {
                                    rules = new ArrayList<DataExposurePolicy.Rule>();
                                    if (schema.equals(JpaInspector.JPA_SCHEMA)) {
                                        jpaProtections.put(new DbRulePath(db, schema, table, field), rules);
                                    } else {
                                        databaseProtections.put(path, rules);
                                    }
                                }
                                rules.add(dbRule);
                            }
                        }
                    }
                }
            }
            // Counts only non-JPA paths; when db_protections is null the flag keeps its default
            // false.
            hasDbProtections = databaseProtections.size() > 0;
        }
    }

    /**
     * True when discovery is on, or the policy has any database or request rule, any
     * body-inspection route or log instrumentation; otherwise false.
     */
    public boolean isEnabled() {
        return isDataDiscoveryEnabled
                || (policyData.db_protections != null && policyData.db_protections.length > 0)
                || (policyData.request_protections != null && policyData.request_protections.length > 0)
                || !routesWithBodyInspectionNeeded.isEmpty()
                || logInstrumentationEnabled;
    }

    /**
     * A rule contributes only when its action set for the sink is non-empty; null route_ids
     * contribute "*". A null rules array gives an immutable empty set.
     */
    private Set<String> routesForSink(DataExposurePolicy.Rule[] rules, String sink) {
        if (rules == null) {
            return Collections.emptySet();
        }
        HashSet<String> routes = new HashSet<String>();
        for (DataExposurePolicy.Rule rule : rules) {
            Set<String> actionsForSink = rule.actions != null ? rule.actions.get(sink) : null;
            if (actionsForSink != null && !actionsForSink.isEmpty()) {
                routes.addAll(Arrays.asList(rule.route_ids != null ? rule.route_ids : new String[]{"*"}));
            }
        }
        return routes;
    }

    /**
     * Probes eight paths from most general to most specific and returns protections for the first
     * with rules, so a rule on "*.*.*.*" answers every column even when a more specific rule
     * exists. The db segment is always "*", so only rules without a database list are reachable.
     * Null names become "*"; with schema "Public", table "Users" and column "Email" the last probe
     * is "*.public.users.email". Returns null, not an empty array, when nothing matches.
     */
    public Protection[] checkDbProtections(String schemaName, String tableName, String columnName) {
        DbProtection[] protections = null;

        String schema = schemaName != null ? schemaName.toLowerCase() : "*";
        String table = tableName != null ? tableName.toLowerCase() : "*";
        String column = columnName != null ? columnName.toLowerCase() : "*";

        List<DataExposurePolicy.Rule> rules = null;
        String[] pathsToTry = {"*.*.*.*",
                "*." + schema + ".*.*",
                "*.*." + table + ".*",
                "*." + schema + "." + table + ".*",
                "*.*.*." + column,
                "*." + schema + ".*." + column,
                "*.*." + table + "." + column,
                "*." + schema + "." + table + "." + column
        };

        for (String path:pathsToTry) {
            rules = databaseProtections.get(path);
            if (rules != null) {
                break;
            }
        }

        if (rules != null) {
            protections = new DbProtection[rules.size()];
            for (int i = 0; i < rules.size(); i++) {
                // Each DbProtection gets "*", the db segment looked up, as its db name and keeps the
                // names in the case the caller passed.
                protections[i] = new DbProtection(rules.get(i).id, rules.get(i).actions, "*", schemaName, tableName, columnName);
            }
        }

        return protections;
    }

    /**
     * Protections for JPA entities, keyed by [db, _JPA, entity_name, field_name].
     *
     * @return the JPA protection rules by rule path
     */
    public Map<DbRulePath, List<DataExposurePolicy.Rule>> getJpaProtections() {
        return jpaProtections;
    }

    /**
     * Returns the live internal map, not a copy.
     */
    public Map<String, List<DataExposurePolicy.Rule>> getDbProtections() {
        return databaseProtections;
    }

    /**
     * Collects, in their policy case, the variable names of every request rule whose context
     * equals the argument exactly; every request rule needs a non-null variable_context, and
     * matching ones non-null variables. Names repeated across rules collapse in the set; no match
     * gives an empty set.
     */
    public Set<String> getProtectedRequestVariables(String context) {
        Set<String> names = null;
        if (policyData.request_protections == null) {
            return Collections.emptySet();
        }
        for (DataExposurePolicy.Rule r : policyData.request_protections) {
            if (r.variable_context.equals(context)) {
                if (names == null) {
                    names = new HashSet<String>();
                }
                for (String var : r.variables) {
                    names.add(var);
                }
            }
        }
        return names == null ? Collections.<String>emptySet() : names;
    }

    /**
     * Matches the context exactly and the name ignoring case, returning a protection for the first
     * hit in policy order; it carries the policy's spelling, so "EMAIL" matching rule variable
     * "email" records "email".
     */
    public Protection checkRequestProtection(String context, String name) {
        if (policyData.request_protections == null) {
            return null;
        }
        for (DataExposurePolicy.Rule r : policyData.request_protections) {
            if (context.equals(r.variable_context)) {
                for (String v : r.variables) {
                    if (v.equalsIgnoreCase(name)) {
                        return new RequestVariableProtection(r.id, r.actions, r.variable_context, v);
                    }
                }
            }
        }
        return null;
    }

    public Protection checkFrameworkProtections(String variableName) {
        if ("session_id".equals(variableName) && policyData.session_id_protections != null && (
                (policyData.session_id_protections.body != null && !policyData.session_id_protections.body.isEmpty())
                        || (policyData.session_id_protections.log != null && !policyData.session_id_protections.log.isEmpty()))) {
            // Both sinks are put in the map even when one of them is null, so getActions on that
            // sink returns null.
            HashMap<String, Set<String>> actions = new HashMap<String, Set<String>>();
            actions.put("body", policyData.session_id_protections.body);
            actions.put("log", policyData.session_id_protections.log);
            return new FrameworkVariableProtection(policyData.session_id_protections.id, actions, "session_id");
        }
        return null;
    }
}
