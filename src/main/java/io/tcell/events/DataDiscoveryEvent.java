/*
 * Event of kind "discovery" naming the database, schema, table and fields a route touched, along
 * with the user and session.
 */
package io.tcell.events;

public class DataDiscoveryEvent extends Event {
    public String rid;
    public String uid;
    public String sid;
    public String type;
    public String db;
    public String schema;
    public String table;
    public String[] fields;
    
    public DataDiscoveryEvent() {
        super("discovery");
    }

    public DataDiscoveryEvent(String routeId, String userId, String sessionId, String db, String schema, String table, String[] fields) {
        this();
        this.rid = routeId;
        this.sid = sessionId;
        this.uid = userId;
        // Always "db" for this constructor, whatever the arguments.
        this.type = "db";
        this.db = db;
        this.schema = schema;
        this.table = table;
        this.fields = fields;
    }
}
