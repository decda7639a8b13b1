/*
 * Event of kind "dlp" carrying the rule, the place and variable where data was found, the database
 * location, and route, user and session ids.
 */
package io.tcell.events;

public class DataExposureEvent extends Event {
    public String type;
    public String rid;
    public String uid;
    public String sid;
    public String rule;
    public String found_in;
    public String variable;
    public String context;
    public String db;
    public String schema;
    public String table;
    public String field;

    public DataExposureEvent() {
        super("dlp");
    }

    /**
     * Arguments are stored field by field in the same order as declared; any may be null.
     */
    public DataExposureEvent(String type, String rid, String uid, String sid, String rule, String found_in, String variable, String context, String db, String schema, String table, String field) {
        this();
        this.type = type;
        this.rid = rid;
        this.uid = uid;
        this.sid = sid;
        this.rule = rule;
        this.found_in = found_in;
        this.variable = variable;
        this.context = context;
        this.db = db;
        this.schema = schema;
        this.table = table;
        this.field = field;
    }

    /**
     * Lists every field except type; null values appear as 'null'.
     */
    public String toString() {
        return "DataExposureEvent{" +
                "rid='" + rid + '\'' +
                ", uid='" + uid + '\'' +
                ", sid='" + sid + '\'' +
                ", rule='" + rule + '\'' +
                ", found_in='" + found_in + '\'' +
                ", variable='" + variable + '\'' +
                ", context='" + context + '\'' +
                ", db='" + db + '\'' +
                ", schema='" + schema + '\'' +
                ", table='" + table + '\'' +
                ", field='" + field + '\'' +
                '}';
    }
}
