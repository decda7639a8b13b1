/*
 * Creates a new Logger on each call, named by the class's fully qualified name.
 */
package io.tcell;

public class LoggerFactory {

    // factory method
    public static Logger getLogger(Class clazz) {
        return new Logger(clazz.getName());
    }

}
