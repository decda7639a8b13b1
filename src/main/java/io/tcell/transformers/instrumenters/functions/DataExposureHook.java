/*
 * Tracks sensitive values seen during a request, checks log messages for them, and reports
 * first-time database access for data discovery. The current policy lives in configHolder as one
 * DataExposureHookConfig snapshot that each method reads once; setPolicy replaces it and refreshes
 * enablementHint. Request-side calls (parameters, cookies, headers, framework variables, JDBC
 * columns, JPA entities) store values with their Protection in model, and inspectLogParameters
 * later finds those values in log messages to redact them or report events. Discovery calls build
 * schema/table/column keys, keep only those discoveryModel marks as new for the route, and send
 * one event per table.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.AgentBackend;
import io.tcell.events.DataExposureEvent;
import io.tcell.policies.DataExposurePolicy;
import io.tcell.transformers.instrumenters.functions.dataexposure.DataDiscoveryModel;
import io.tcell.transformers.instrumenters.functions.dataexposure.DataExposureHookConfig;
import io.tcell.transformers.instrumenters.functions.dataexposure.DataExposureModel;
import io.tcell.transformers.instrumenters.functions.dataexposure.DataExposureModelImpl;
import io.tcell.transformers.instrumenters.functions.dataexposure.DbProtection;
import io.tcell.transformers.instrumenters.functions.dataexposure.DbRulePath;
import io.tcell.transformers.instrumenters.functions.dataexposure.JpaInspector;
import io.tcell.transformers.instrumenters.functions.dataexposure.Protection;
import io.tcell.util.RouteUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("unused")
public class DataExposureHook {

    /**
     * Orders discovery keys by their first three slots (database, schema, table) and ignores the
     * column slot, so keys of one table compare equal; doDataDiscovery relies on this to group
     * columns. A null slot sorts before any string. Example: {"*","s","t","a"} and
     * {"*","s","t","b"} compare as 0.
     */
    private static final Comparator<String[]> discoveryKeyComparator = new Comparator<String[]>() {
        @Override
        public int compare(String[] o1, String[] o2) {
            for (int i = 0; i < 3; i++)
                if (o1[i] != o2[i]) {
                    if (o1[i] == null)
                        return -1;
                    if (o2[i] == null)
                        return 1;
                    int val = o1[i].compareTo(o2[i]);
                    if (val != 0)
                        return val;
                }
            return 0;
        }
    };

    private final AgentBackend agentBackend;

    /**
     * Held atomically so each method takes one consistent snapshot; null means no policy, and
     * methods that check for null then do nothing.
     */
    private final AtomicReference<DataExposureHookConfig> configHolder = new AtomicReference<DataExposureHookConfig>();

    public DataExposureModel model = new DataExposureModelImpl();

    public DataDiscoveryModel discoveryModel = new DataDiscoveryModel();

    private static final String redactionString = "[tcell redacted]";

    public DataExposureHook(AgentBackend agentBackend) {
        this.agentBackend = agentBackend;
    }

    public void injectPolicy(DataExposurePolicy policy) {
        setPolicy(policy != null ? policy.data : null);
    }

    /**
     * Captures whether discovery was on before the swap, so that switching discovery off, or
     * dropping the policy, clears discoveryModel and a later re-enable starts from an empty
     * record.
     */
    public void setPolicy(DataExposurePolicy.DataExposurePolicyData policyData) {
        boolean dataDiscoveryWasEnabled = configHolder.get() != null && configHolder.get().isDataDiscoveryEnabled;
        if (policyData != null)
            configHolder.set(new DataExposureHookConfig(policyData));
        else
            configHolder.set(null);
        if (dataDiscoveryWasEnabled && (configHolder.get() == null || !configHolder.get().isDataDiscoveryEnabled))
             // reset built discovery data
            discoveryModel.clear();
        // The hint object may be one shared through injectEnablementHint, so this write is what
        // other holders of that flag observe.
        enablementHint.set(configHolder.get() != null && configHolder.get().isEnabled());
    }

    /**
     * Volatile so a swap made by injectEnablementHint is seen by other threads; a hint injected
     * after setPolicy keeps its own value until the next setPolicy call writes to it.
     */
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);

    public void injectEnablementHint(AtomicBoolean sharedHint) {
        enablementHint = sharedHint;
    }

    /**
     * Coarse check: true when any route needs body inspection, whatever route the current request
     * is on.
     */
    public boolean isResponseBodyInspectionEnabled() {
        final DataExposureHookConfig config = configHolder.get();
        return config != null && !config.routesWithBodyInspectionNeeded.isEmpty();
        // careful to look at actual route when calling isResponseBodyInspectionEnabledForRoute()
    }

    /**
     * "*" in the route set matches every route; otherwise the current request's route id is built
     * from method, route URL and servlet and looked up exactly, which needs a request context from
     * RequestStateRepo.
     */
    public boolean isResponseBodyInspectionEnabledForRoute() {
        final DataExposureHookConfig config = configHolder.get();
        if (config != null && !config.routesWithBodyInspectionNeeded.isEmpty()) {
            if (config.routesWithBodyInspectionNeeded.contains("*"))
                return true;
            TCellRequestContext context = RequestStateRepo.getTCellRequestContext();
            String routeId = RouteUtils.buildRouteId(context.method, context.routeUrl, context.servlet, null);
            return config.routesWithBodyInspectionNeeded.contains(routeId);
        }
        return false;
    }

    public Set<String> getHeadersToInspect() {
        DataExposureHookConfig config = configHolder.get();
        if (config != null)
            return config.getProtectedRequestVariables("header");
        else
            return Collections.emptySet();
    }

    public Set<String> getCookiesToInspect() {
        DataExposureHookConfig config = configHolder.get();
        if (config != null)
            return config.getProtectedRequestVariables("cookie");
        else
            return Collections.emptySet();
    }

    public boolean inspectsRequestBody() {
        DataExposureHookConfig config = configHolder.get();
        return (config != null) && !config.getProtectedRequestVariables("form").isEmpty();
    }

    /**
     * Requires a policy to be set, since config is used without a null check. The protection is
     * looked up once per parameter name, and every value of a multi-valued parameter is stored
     * under it; names without a protection store nothing.
     */
    public void inspectParameters(Map<String, String[]> parameters) {
        DataExposureHookConfig config = configHolder.get();
        for (Map.Entry<String, String[]> e : parameters.entrySet()) {
            Protection entity = config.checkRequestProtection("form", e.getKey());
            for (String val : e.getValue()) {
                if (entity != null)
                    model.putProtectedData(val, entity);
            }
        }
    }

    /**
     * Same precondition as inspectParameters; each protected cookie stores its one value.
     */
    public void inspectCookies (Map<String, String> cookies) {
        DataExposureHookConfig config = configHolder.get();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            Protection entity = config.checkRequestProtection("cookie", e.getKey());
            if (entity != null)
                model.putProtectedData(e.getValue(), entity);
        }
    }

    /**
     * Same precondition; every value of a protected header, repeated values included, is stored.
     */
    public void inspectHeaders(Map<String, List<String>> headers) {
        DataExposureHookConfig config = configHolder.get();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            Protection entity = config.checkRequestProtection("header", e.getKey());
            for (String val : e.getValue()) {
                if (entity != null)
                    model.putProtectedData(val, entity);
            }
        }
    }

    /**
     * Builds the event from foundIn and the current request's session, user and route ids, lets
     * the Protection fill in rule and location details, then passes each field to the backend. The
     * argument must be a Protection, since it is cast without a check.
     */
    public void reportDataExposed(String foundIn, Object protectedDataReportingEntity) {
        DataExposureEvent dataExposureEvent = new DataExposureEvent();
        TCellRequestContext context = RequestStateRepo.getTCellRequestContext();
        Protection entity = (Protection) protectedDataReportingEntity;

        // set ids
        dataExposureEvent.found_in = foundIn;
        dataExposureEvent.sid = context.sessionId;
        dataExposureEvent.uid = context.userId;
        dataExposureEvent.rid = RouteUtils.buildRouteId(context.method, context.routeUrl, context.servlet, null);

        // fill in details from the protection reporting entity
        entity.writeToEvent(dataExposureEvent);

        agentBackend.addDataExposureEvent(dataExposureEvent.type, dataExposureEvent.rid, dataExposureEvent.uid,
                dataExposureEvent.sid, dataExposureEvent.rule, dataExposureEvent.found_in, dataExposureEvent.variable,
                dataExposureEvent.context, dataExposureEvent.db, dataExposureEvent.schema, dataExposureEvent.table,
                dataExposureEvent.field);
    }

    /**
     * Runs only when the policy enables log instrumentation and the model holds data; the argument
     * at messageParameterIdx must be a String. Each stored value found as a substring is handled
     * by the log actions of every Protection stored for it. Example: message "token abc12 used"
     * with stored value "abc12" and action redact becomes "token ", then redactionString, then "
     * used". The array is changed in place and returned.
     */
    public Object[] inspectLogParameters(Object[] args, int messageParameterIdx, int throwableParameterIdx) {
        DataExposureHookConfig config = configHolder.get();
        if (config != null && config.logInstrumentationEnabled) {
            Map<String, List<Protection>> protectedData = model.getProtectedData();
            if (protectedData != null && !protectedData.isEmpty()) {
                for (Map.Entry<String, List<Protection>> e : protectedData.entrySet()) {
                    // The message is re-read for each entry, so once a value is redacted, later
                    // entries only match text that survives the redaction.
                    if (((String) args[messageParameterIdx]).contains(e.getKey())) {
                        for (Protection entity : e.getValue()) {
                            for (String action : entity.getActions("log"))
                                switch (action) {
                                    case "redact":
                                        args[messageParameterIdx] = ((String) args[messageParameterIdx]).replace(e.getKey(), redactionString);
                                        break;
                                    case "event":
                                        // An event fires once per matching Protection, even when
                                        // that Protection also redacts.
                                        reportDataExposed("log", entity);
                                        break;
                                    case "hash":
                                        // hashing is not applied to log messages
                                        break;
                                }
                        }
                    }

                }
            }
        }

        return args;
    }

    public void setProtectedVariable(String variableName, String value) {
        // Values that are null or shorter than 5 characters are never stored: "1234" is skipped,
        // "12345" is kept.
        if (value != null && value.length() >= 5) {
            DataExposureHookConfig config = configHolder.get();
            if (config != null) {
                Protection entity = config.checkFrameworkProtections(variableName);
                if (entity != null) {
                    model.putProtectedData(value, entity);
                }
            }
        }
    }

    public void clearProtectedData() {
        model.clearProtectedData();
    }

    /**
     * Exposes the model's map from value to Protection list through an unchecked cast to
     * List<Object>; a null map yields an empty one.
     */
    public Map<String, List<Object>> getProtectedData() {
        Object data = model.getProtectedData();
        return data == null ? Collections.<String, List<Object>>emptyMap() : (Map<String, List<Object>>) data;
    }

    /**
     * Builds one key per result-set column, using 1-based JDBC indices: the database slot is
     * always "*", followed by schema, table and column from the metadata. dbColumnAccessed calls
     * this on each column read, so every column of the result set is offered for discovery, not
     * only the one read.
     */
    private void doDataDiscovery(ResultSet rs) throws SQLException {
        ResultSetMetaData resultSetMetaData = rs.getMetaData();
        ArrayList<String[]> keys = new ArrayList<String[]>();
        for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
            String[] key = new String[] {
                    "*",
                    resultSetMetaData.getSchemaName(i),
                    resultSetMetaData.getTableName(i),
                    resultSetMetaData.getColumnName(i)
            };
            keys.add(key);
        }
        doDataDiscovery(keys);
    }

    private void doDataDiscovery(Collection<String[]> keys) {
        TCellRequestContext ctx = RequestStateRepo.getTCellRequestContext();
        String routeId = RouteUtils.buildRouteId(ctx.method, ctx.routeUrl, ctx.servlet, null);
        String sessionId = ctx.sessionId;
        String userId = ctx.userId;

        // Only keys that discoveryModel marks as new for this route go on to be reported.
        ArrayList<String[]> newAccesses = new ArrayList<String[]>();
        for (String[] key : keys)
            if (discoveryModel.markAccessed(routeId, key[0], key[1], key[2], key[3]))
                newAccesses.add(key);

        if (newAccesses.isEmpty())
            return;

        // Sorting by database, schema and table puts columns of one table next to each other for
        // the grouping loop below.
        Collections.sort(newAccesses, discoveryKeyComparator);

        // fire and condense
        Set<String> columnsOfEvent = null;

        String[] lastKey = null;
        // Runs one step past the end, where key is null, so the last group is flushed. Example:
        // new keys (s,t,a), (s,t,b), (s,u,c) give one event for table t with columns {a,b} and one
        // for table u with {c}.
        for (int i = 0; ; i++) {
            String[] key = i < newAccesses.size() ? newAccesses.get(i) : null;
            // A group ends when the key moves to another table or the list runs out; the event
            // uses the previous key's database, schema and table.
            if (lastKey != null && (key == null || discoveryKeyComparator.compare(key, lastKey) != 0)) {
                agentBackend.addDataDiscoveryEvent(routeId, userId, sessionId, lastKey[0], lastKey[1], lastKey[2],
                        columnsOfEvent.toArray(new String[0]));
                lastKey = null;
            }

            if (key != null) {
                if (lastKey == null)
                    columnsOfEvent = new HashSet<String>();
                // Columns go into a HashSet, so duplicates collapse and their order in the event
                // is not fixed.
                columnsOfEvent.add(key[3]);
                lastKey = key;
            }

            // Reached with lastKey null only past the end, after the flush above and with no key
            // to open a new group.
            if (lastKey == null)
                break;
        }
    }


    /**
     * Discovery runs first when enabled. Then, if the policy has database protections, the column
     * is resolved to its index (a label goes through findColumn, any other argument must be an
     * Integer), its schema, table and name are checked against the protections, and the value's
     * toString is stored under each matching Protection. A null value stores nothing.
     */
    public void dbColumnAccessed(ResultSet rs, Object columnIdxOrLabel, Object returnVal) throws SQLException {
        DataExposureHookConfig config = configHolder.get();
        if (config != null) {
            if (config.isDataDiscoveryEnabled)
                doDataDiscovery(rs);

            if (config.hasDbProtections) {
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int columnIndex;
                String columnName;
                if (columnIdxOrLabel instanceof String) {
                    columnIndex = rs.findColumn((String) columnIdxOrLabel);
                    columnName = rs.getMetaData().getColumnName(columnIndex);
                } else {
                    columnIndex = ((Integer) columnIdxOrLabel).intValue();
                    columnName = rs.getMetaData().getColumnName(columnIndex);
                }
                Protection[] protectedEntity = config.checkDbProtections(
                        rsMetaData.getSchemaName(columnIndex),
                        rsMetaData.getTableName(columnIndex),
                        columnName);
                if (protectedEntity != null && returnVal != null) {
                    // hang onto data for snooping on the response body
                    for (Protection protection : protectedEntity) {
                        model.putProtectedData(returnVal.toString(), protection);
                    }
                }
            }
        }
    }

    /**
     * Returns at once when the Access class could not be loaded. Marking the pseudo-key ("*",
     * "_JPA", class name, "") per route makes the field inspection run once per entity class per
     * route; the discovered paths then pass through doDataDiscovery, which reads four slots per
     * key and groups them by table.
     */
    public void entityCreated(Class entityClass, Class entityAnnotationClass, Class transientFieldAnnotationClass,
                              Class accessAnnotation, Enum propertyAccessType, Enum fieldAccessType, Class[] idAnnotationClasses) throws Exception {
        if (accessAnnotation == null)
            return;
        TCellRequestContext ctx = RequestStateRepo.getTCellRequestContext();
        String routeId = RouteUtils.buildRouteId(ctx.method, ctx.routeUrl, ctx.servlet, null);
        DataExposureHookConfig config = configHolder.get();
        if (config != null && config.isDataDiscoveryEnabled) {
            if (discoveryModel.markAccessed(routeId, "*", "_JPA", entityClass.getName(), "")) {
                Collection<String[]> paths = JpaInspector.discoverPersistentFieldsAndProperties(entityClass, entityAnnotationClass,
                        accessAnnotation, propertyAccessType, fieldAccessType, idAnnotationClasses, transientFieldAnnotationClass);

                doDataDiscovery(paths);
            }
        }
    }

    /**
     * Accepts one entity or any Iterable of them, such as a getResultList result. For each entity,
     * JpaInspector finds the values at the protected JPA paths, and each value is stored once per
     * rule at its path as a DbProtection carrying the rule's id and actions and the path's
     * database, schema, table and field.
     */
    public void entityAccessed(Object entityOrIterableOfEntities, Class entityAnnotationClass,
                               Class transientFieldAnnotationClass, Class accessAnnotation, Enum propertyAccessType, Enum fieldAccessType, Class[] idAnnotationClasses) throws Exception {
        if (accessAnnotation == null)
            return;
        // find protection matches at locations
        DataExposureHookConfig config = configHolder.get();
        if (config != null && config.hasDbProtections && entityOrIterableOfEntities != null)
        {
            Iterable<Object> entities;
            if (entityOrIterableOfEntities instanceof Iterable) {
                entities = (Iterable<Object>) entityOrIterableOfEntities;
            } else {
                entities = Collections.singleton(entityOrIterableOfEntities);
            }

            for (Object entity : entities) {
                Map<DbRulePath, List<DataExposurePolicy.Rule>> jpaProtectionRules = config.getJpaProtections();
                Map<DbRulePath, String> pathsToValues = JpaInspector.findProtectedValues(jpaProtectionRules.keySet(), entity,
                        entityAnnotationClass, accessAnnotation, fieldAccessType, idAnnotationClasses);

                // split up into individual values for caching
                for (Map.Entry<DbRulePath, String> pathToValue : pathsToValues.entrySet()) {
                    DbRulePath path = pathToValue.getKey();
                    for (DataExposurePolicy.Rule rule : jpaProtectionRules.get(pathToValue.getKey())) {
                        DbProtection protection = new DbProtection(rule.id, rule.actions, path.db, path.schema, path.table, path.field);
                        model.putProtectedData(pathToValue.getValue(), protection);
                    }
                }
            }
        }
    }

}
