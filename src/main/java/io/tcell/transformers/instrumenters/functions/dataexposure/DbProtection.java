/*
 * A database-column protection that stores its db, schema, table and field names as given and
 * writes them to an exposure event of type "db".
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import io.tcell.events.DataExposureEvent;

import java.util.Map;
import java.util.Set;

public class DbProtection extends Protection {

    private String dbName;
    private String schemaName;
    private String tableName;
    private String fieldName;


    public DbProtection(String rule, Map<String, Set<String>> actions, String dbName, String schemaName, String tableName, String fieldName) {
        super(rule, actions);
        this.dbName = dbName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.fieldName = fieldName;
    }

    /**
     * Names go to the event unchanged; when built by checkDbProtections, db is "*" and the others
     * keep the caller's case.
     */
    @Override
    public void writeToEvent(DataExposureEvent ev) {
        ev.rule = rule;
        ev.type = "db";
        ev.db = dbName;
        ev.schema = schemaName;
        ev.table = tableName;
        ev.field = fieldName;
    }

}
