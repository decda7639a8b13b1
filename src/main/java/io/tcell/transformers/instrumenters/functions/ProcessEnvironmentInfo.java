/*
 * Collects directories and jar entries from the running JVM's system properties and environment
 * variables, then classifies paths against them. The constructor runs preinit, which fills the
 * class path, boot class path, temp and system sets and the JVM, servlet, framework and working
 * directories. The constructor then adds the agent, log and cache directories from its arguments.
 * getDirType and getJarLocation read only this state, so their answers reflect the environment as
 * it was when preinit ran. Directory tests use Path.startsWith, which compares whole name
 * elements, so /tmpfoo is not under /tmp; jar tests compare exact path strings.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.util.OsUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * ProcessEnvironmentInfo handles environmental values read from system properties and
 * environment variables, and classifies directories and jar files against them.
 */
public class ProcessEnvironmentInfo {

    /**
     * toString gives a coarse category rather than the constant name, and several constants share
     * one. ServletWorkDir, ServletDirNonWorkNonTemp, ClasspathDir, JSPClasspathDir and
     * BootClassPathDir all print "Framework", so use name() to tell them apart.
     */
    public enum DirType {
        SystemDir("System"), ServletWorkDir("Framework"), ServletDirNonWorkNonTemp("Framework"),
        ClasspathDir("Framework"), JSPClasspathDir("Framework"), BootClassPathDir("Framework"), JVMDir("Runtime"),
        TempDir("Temp"), TCellDir("TCell"), UserDir("Home"), OtherDir("Unknown");
        private final String name;
        DirType(String typename) { name = typename; }
        @Override public String toString() { return name; }
    }

    /**
     * Here toString returns the same text as the constant name; getJarLocation does not return
     * NonJar.
     */
    public enum JarLocation {
        ClasspathJarFile("ClasspathJarFile"),
        BootClasspathJarFile("BootClasspathJarFile"),
        JSPClassPathJarFile("JSPClassPathJarFile"),
        OtherLocation("OtherLocation"),
        NonJar("NonJar");
        private final String name;
        JarLocation(String typename) { name = typename; }
        @Override public String toString() { return name; }
    }

    /**
     * Temp and agent directories are checked before everything else, so a temp folder inside the
     * JVM or working directory still comes back as TempDir. servletWorkDir comes from the caller
     * and may be null, which skips that test. Example on a non-Windows host: /var/tmp/x matches
     * the temp set before /var in the system set is reached, giving TempDir. /var/log gives
     * SystemDir unless it lies under one of the earlier directories.
     */
    public DirType getDirType(Path dir, Path servletWorkDir) {
        if (pathMatches(tempDirs, dir)) {
            return DirType.TempDir;
        } else if (isTcellDir(dir)) {
            return DirType.TCellDir;
        }
        // Order of the following matters: the first matching directory wins.
        if (jvmDir != null && dir.startsWith(jvmDir)) {
            return DirType.JVMDir;
        } else if (servletWorkDir != null && dir.startsWith(servletWorkDir)) {
            return DirType.ServletWorkDir;
        } else if (servletDir != null && dir.startsWith(servletDir)) {
            return DirType.ServletDirNonWorkNonTemp;
        } else if (pathMatches(bootClassPathDir, dir)) {
            return DirType.BootClassPathDir;
        } else if (pathMatches(classPathDir, dir)) {
            return DirType.ClasspathDir;
        } else if (userDir != null && dir.startsWith(userDir)) {
            return DirType.UserDir;
        } else if (pathMatches(systemDirs, dir)) {
            return DirType.SystemDir;
        } else {
            return DirType.OtherDir;
        }
    }

    /**
     * A null directory disables only its own test; with all three unset the result is false.
     */
    private final boolean isTcellDir(Path dir) {
        if (tcellDir != null && dir.startsWith(tcellDir)) {
            return true;
        }
        if (tcellLogDir != null && dir.startsWith(tcellLogDir)) {
            return true;
        }
        if (tcellCacheDir != null && dir.startsWith(tcellCacheDir)) {
            return true;
        }
        return false;
    }

    public String getFileType(Path path) {
        // Takes the text after the last dot of the file name: "app.jar" gives "jar" and "a.tar.gz"
        // gives "gz". A name with no dot, such as "README", comes back whole, because lastIndexOf
        // gives -1 and the substring then starts at 0.
        String fn = path.getFileName().toString();
        return fn.substring(fn.lastIndexOf('.') + 1);
    }

    public JarLocation getJarLocation(Path path) {
        // classPathEntries, bootPathEntries and JSPClassPathEntries hold the jar
        // entries as strings, so the path is compared by its string form.
        String pathString = path.toString();
        // Matching is exact and case-sensitive, so a relative class path entry such as "lib/a.jar"
        // does not match the absolute path of the same file. If an entry is in more than one set,
        // class path wins over boot path and boot path wins over JSP path.
        if (classPathEntries.contains(pathString)) {
            return JarLocation.ClasspathJarFile;
        } else if (bootPathEntries.contains(pathString)) {
            return JarLocation.BootClasspathJarFile;
        } else if (JSPClassPathEntries.contains(pathString)) {
            return JarLocation.JSPClassPathJarFile;
        } else {
            return JarLocation.OtherLocation;
        }
    }

    /**
     * True when testedPath lies at or below any directory in the set; an empty set gives false.
     */
    private static boolean pathMatches(Set<Path> targetPaths, Path testedPath) {
        for (Path dir : targetPaths) {
           if (testedPath.startsWith(dir)) {
               return true;
           }
        }
        return false;
    }

    /**
     * Class path directories are stored as Paths for prefix tests, while jar entries go into the
     * string sets further down.
     */
    private Set<Path> tempDirs = new HashSet<Path>();
    private Set<Path> systemDirs = new HashSet<Path>();
    private Path jvmDir;
    private Path servletDir;
    private Set<Path> classPathDir = new HashSet<Path>();
    private Set<Path> bootClassPathDir = new HashSet<Path>();
    private Path userDir;
    private Path frameworkDir;
    private String user;
    private String jvmVersion;
    private String jvmSpecVersion;
    private Path tcellDir;
    private Path tcellLogDir;
    private Path tcellCacheDir;
    private Set<String> classPathEntries = new HashSet<String>();
    private Set<String> bootPathEntries = new HashSet<String>();
    private Set<String> JSPClassPathEntries = new HashSet<String>();

    /**
     * Null arguments leave the matching agent directory unset, and isTcellDir then skips that
     * test.
     */
    public ProcessEnvironmentInfo(String tcellDir,
                                  String tcellLogDir,
                                  String tcellCacheDir) {
        preinit();
        if (tcellDir != null) {
            this.tcellDir = Paths.get(tcellDir);
        }
        if (tcellLogDir != null) {
            this.tcellLogDir = Paths.get(tcellLogDir);
        }
        if (tcellCacheDir != null) {
            this.tcellCacheDir = Paths.get(tcellCacheDir);
        }
    }


    public void preinit() {
        // System class path
        String classpath = System.getProperty("java.class.path");
        // An entry ending in ".jar" is kept as a string for getJarLocation; any other entry, such
        // as a classes folder, is kept as a directory prefix for getDirType.
        for (String path: classpath.split(File.pathSeparator)) {
            if (path.endsWith(".jar")) {
                classPathEntries.add(path);
            } else {
                classPathDir.add( Paths.get(path));
            }
        }

        // Will throw IllegalArgumentException if version string is non-standard/unknown (presupposes 9)
        jvmVersion = System.getProperty("java.version","9");
        // Only the text before the first dot decides. "1.8.0_292" gives 1, so the boot class path
        // is read, while "11.0.2" gives 11 and it is skipped. If the property is absent the
        // version defaults to "9".
        Integer firstVersionDigit = Integer.valueOf(jvmVersion.split("\\.")[0]);
        if (firstVersionDigit < 9) {
            // Boot classpath
            String bootClasspath = System.getProperty("sun.boot.class.path");
            for (String path: bootClasspath.split(File.pathSeparator)) {
                if (path.endsWith(".jar")) {
                    bootPathEntries.add(path);
                } else {
                    bootClassPathDir.add(Paths.get(path));
                }
            }
        }

        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            this.jvmDir = Paths.get(javaHome);
        }
        // catalina.base becomes the servlet directory that getDirType tests, while catalina.home
        // is stored as frameworkDir and plays no part in classification.
        String catalinaBase = System.getProperty("catalina.base");
        if (catalinaBase != null) {
            this.servletDir = Paths.get(catalinaBase);
        }
        String catalinaHome = System.getProperty("catalina.home");
        if (catalinaHome != null) {
            this.frameworkDir = Paths.get(catalinaHome);
        }
        String workingDir = System.getProperty("user.dir");
        if (workingDir != null) {
            this.userDir = Paths.get(workingDir);
        }

        jvmSpecVersion = System.getProperty("java.vm.specification.version");

        user = System.getProperty("user.name");

        // default temp dir
        tempDirs.add(Paths.get(System.getProperty("java.io.tmpdir")));

        if (OsUtils.isWindows()) {
            // Unset environment variables come back as null and are skipped by addTempDir and
            // addSystemDir, so only folders whose variables are set get registered. For example,
            // USERPROFILE joined with AppData, Local and Temp gives the per-user temp folder.
            addTempDir(System.getenv("TEMP"));
            addTempDir(System.getenv("SystemRoot"), "TEMP");
            addTempDir(System.getenv("USERPROFILE"), "AppData", "Local", "Temp");
            String systemDrive = System.getenv("SystemDrive");
            addSystemDir(systemDrive, "ProgramData");
            addSystemDir(systemDrive, "Program Files");
            addSystemDir(systemDrive, "Program Files (x86)");
            addSystemDir(systemDrive, "Users");
            addSystemDir(System.getenv("SystemRoot"));
            addSystemDir(System.getenv("windir"));
        } else {
            // Fixed Unix-style locations; /var is a system directory, but /var/tmp is also a temp
            // directory, and getDirType checks temp first.
            tempDirs.add(Paths.get("/","tmp"));
            tempDirs.add(Paths.get("/","var","tmp"));
            systemDirs.add(Paths.get("/", "etc"));
            systemDirs.add(Paths.get("/", "usr"));
            systemDirs.add(Paths.get("/", "boot"));
            systemDirs.add(Paths.get("/", "dev"));
            systemDirs.add(Paths.get("/", "bin"));
            systemDirs.add(Paths.get("/", "dev"));
            systemDirs.add(Paths.get("/", "sbin"));
            systemDirs.add(Paths.get("/", "sys"));
            systemDirs.add(Paths.get("/", "var"));
        }
    }


    /**
     * A null root drops the whole entry, including any segments given after it.
     */
    private void addSystemDir(String pathRoot, String ... restOfPath) {
        if (pathRoot != null) {
            if (restOfPath != null) {
                systemDirs.add(Paths.get(pathRoot, restOfPath));
            } else {
                systemDirs.add(Paths.get(pathRoot));
            }
        }
    }

    private void addTempDir(String pathRoot, String ... restOfPath) {
        if (pathRoot != null) {
            if (restOfPath != null) {
                tempDirs.add(Paths.get(pathRoot, restOfPath));
            } else {
                tempDirs.add(Paths.get(pathRoot));
            }
        }
    }

    @Override
    public String toString() {
        return "ProcessEnvironmentInfo{" +
                "\ntempDirs=" + tempDirs +
                "\n systemDirs=" + systemDirs +
                "\n jvmDir=" + jvmDir +
                "\n servletDir=" + servletDir +
                "\n classPathDir=" + classPathDir +
                "\n userDir=" + userDir +
                "\n classPathEntries=" + classPathEntries +
                "\n JSPClassPathEntries=" + JSPClassPathEntries +
                "\n user=" + user +
                "\n jvmSpecVersion=" + jvmSpecVersion +
                "\n}";
    }
}
