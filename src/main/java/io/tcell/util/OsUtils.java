/*
 * Tells Windows apart from every other system by checking whether the lower-cased os.name property
 * contains "windows", read once when the class loads.
 */
package io.tcell.util;

public class OsUtils {

  private static final String OS_NAME = System.getProperty("os.name").toLowerCase();

  // Same test of os.name as Bootstrap.getLibName.
  public static boolean isWindows() {
    return OS_NAME.contains("windows");
  }

  public static boolean isUnix() {
    return !isWindows();
  }

}
