/*
 * Event of type server_agent_details that describes user, group, framework and language, each with
 * versions where applicable. The class carries both the Flush and Ensure markers. The full
 * constructor runs the no-argument one first, so the type is always set.
 */
package io.tcell.events;

@Flush
@Ensure
public class ServerAgentDetailsEvent extends Event {
    public ServerAgentDetailsEvent() {
        super("server_agent_details");
    }

    public String user;
    public String group;
    public String app_framework;
    public String app_framework_version;
    public String language;
    public String language_version;

    public ServerAgentDetailsEvent(String user,
                                   String group,
                                   String app_framework,
                                   String app_framework_version,
                                   String language,
                                   String language_version
    ) {
        this();
        this.user = user;
        this.group = group;
        this.app_framework = app_framework;
        this.app_framework_version = app_framework_version;
        this.language = language;
        this.language_version = language_version;
    }

    /**
     * Setters exist only for user, group and the framework fields. language and language_version
     * can be set only through the constructor or directly as public fields.
     */
    public void setUser(String user) {
        this.user = user;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setAppFramework(String app_framework) {
        this.app_framework = app_framework;
    }

    public void setAppFrameworkVersion(String app_framework_version) {
        this.app_framework_version = app_framework_version;
    }
}
