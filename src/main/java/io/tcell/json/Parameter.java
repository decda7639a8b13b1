/*
 * Name/value string pair that Jackson writes under the JSON keys name and value.
 */
package io.tcell.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Parameter {
	@JsonProperty("name")
	private String name;
	@JsonProperty("value")
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
