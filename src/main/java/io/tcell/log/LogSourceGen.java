/*
 * Builds logging call text through the Log hook for use in generated code, or returns an empty
 * string when the shared static threshold filters the message out. Every public helper passes a
 * fixed level to log or logValue. Messages are wrapped as quoted string literals, while values are
 * appended as raw expression text.
 */
package io.tcell.log;

import io.tcell.transformers.instrumenters.Hook;

public class LogSourceGen {
	/**
	 * Read on each call, so changing it affects only strings built after the change.
	 */
	public static Level level = Level.INFO;

	public static String trace(String message) {
		return log(Level.TRACE, message);
	}

	public static String traceValue(String description, String varOrLiteral) {
		return logValue(Level.TRACE, description, varOrLiteral);
	}

	public static String debug(String message) {
		return log(Level.DEBUG, message);
	}

	public static String debugValue(String description, String varOrLiteral) {
		return logValue(Level.DEBUG, description, varOrLiteral);
	}

	public static String warn(String message) {
		return log(Level.WARN, message);
	}

	public static String warnValue(String description, String varOrLiteral) {
		return logValue(Level.WARN, description, varOrLiteral);
	}

	public static String error(String message) {
		return log(Level.ERROR, message);
	}

	public static String errorValue(String description, String varOrLiteral) {
		return logValue(Level.ERROR, description, varOrLiteral);
	}

	private static String log(Level msgLevel, String message) {
		// A message passes when its priority is at least the threshold's. With INFO (3), DEBUG (2)
		// yields "" and WARN (4) yields a hook call.
		if (level.priority <= msgLevel.priority)
			return Hook.Log.invoke(msgLevel.name().toLowerCase(), "\"" + message + "\"");
		else
			return "";
	}

	/**
	 * The description becomes a quoted literal ending in ": ", joined by + to the raw expression.
	 * Description count and variable n give "count: " + n.
	 */
	private static String logValue(Level msgLevel, String description, String varOrLiteral) {
		if (level.priority <= msgLevel.priority)
			return Hook.Log.invoke(msgLevel.name().toLowerCase(), "\"" + description + ": \" + " + varOrLiteral);
		else
			return "";
	}
}
