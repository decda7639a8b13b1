/*
 * A name and an id_type, both plain strings, kept in per-application session_identifiers lists.
 */
package io.tcell.configuration;

public class SessionIdentifier {

    public String name;
    public String id_type;

}
