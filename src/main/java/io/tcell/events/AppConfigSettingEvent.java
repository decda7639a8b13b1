/*
 * Event of type app_config_setting that reports one setting by package, section, prefix, name and
 * value; the class is marked with Ensure.
 */
package io.tcell.events;

import com.fasterxml.jackson.annotation.JsonProperty;

@Ensure
public class AppConfigSettingEvent extends Event {

    public String section;
    public String prefix;
    public String name;
    public String value;

    /**
     * Jackson writes this field under the key package, because package is a reserved word and
     * cannot be used as a Java field name.
     */
    @JsonProperty("package")
    private String _package;

    public AppConfigSettingEvent() {
        super("app_config_setting");
    }

    public AppConfigSettingEvent(String _package, String section, String prefix, String name, String value) {
        this();
        this._package = _package;
        this.section = section;
        this.prefix = prefix;
        this.name = name;
        this.value = value;
    }

}
