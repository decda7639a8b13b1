/*
 * Log levels in ascending priority, with a case-insensitive lookup that Jackson uses when reading
 * a level from JSON.
 */
package io.tcell.log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Level {
	TRACE(1), DEBUG(2), INFO(3), WARN(4), ERROR(5);

	public final int priority;

	Level(int priority) {
		this.priority = priority;
	}

	@JsonCreator
	public static Level fromString(String str) {
		if (str != null) {
			for (Level level : Level.values()) {
				if (level.name().equalsIgnoreCase(str)) {
					return level;
				}
			}
		}
		throw new IllegalArgumentException("String " + str + " cannot be matched to a log level");
	}
}
