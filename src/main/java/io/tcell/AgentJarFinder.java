/*
 * Scans a directory for tcell*.jar files, reads each manifest's Implementation-Title and
 * Implementation-Version, and indexes the dependencies jars and the webapp jars by version. The
 * constructor then picks the pair that matches the requested agent version. Callers read
 * getErrorMsg first and use the paths only when it is null.
 */
package io.tcell;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AgentJarFinder {
    /**
     * Keyed by manifest version. If two jars carry the same version, whichever listFiles returns
     * later replaces the earlier path.
     */
    private final HashMap<String, String> depsJarVersionsToFiles = new HashMap<>();
    private final HashMap<String, String> webappJarVersionsToFiles = new HashMap<>();

    // initialized by the constructor
    private String errorMsg;
    /**
     * Stays null when a dependencies check fails, which is how JVMAgent tells a dependencies
     * failure from a webapp failure.
     */
    private String depsPath;
    private String webappPath;
    private String agentDir;

    public AgentJarFinder(String agentDir, String agentVersion) throws IOException {
        this.agentDir = agentDir;

        // Find all the tcell*.jar files in agentDir
        File[] jars = new File(agentDir).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.getName().startsWith("tcell") && f.getName().toLowerCase().endsWith(".jar") && !f.isDirectory();
            }
        });

        // A directory that cannot be listed holds no jars, and is reported as such below.
        for (File f : jars != null ? jars : new File[0]) {
            // A file whose name matches but cannot be opened as a jar throws IOException out of
            // the constructor. Jars without a manifest, or with another title, are skipped.
            try (JarFile jf = new JarFile(f.getAbsolutePath())) {
                Manifest manifest = jf.getManifest();
                if (manifest == null) { continue; }
                Attributes mainAttr = manifest.getMainAttributes();
                if (mainAttr == null) { continue; }
                String implTitle = mainAttr.getValue("Implementation-Title");
                String implVersion = mainAttr.getValue("Implementation-Version");
                // A jar without a version is still indexed, under the key <missing>, so it shows
                // up in the list of other versions below.
                implVersion = implVersion == null ? "<missing>" : implVersion;
                if ("tCell.io Agent Dependencies".equals(implTitle)) {
                    depsJarVersionsToFiles.put(implVersion, f.getAbsolutePath());
                } else if ("tCell.io Agent Webapp Classes".equals(implTitle)) {
                    webappJarVersionsToFiles.put(implVersion, f.getAbsolutePath());
                }
            }
        }

        // Sanity check that there were no errors during the portion of initialization loading all
        // the existing jar files we could find
        if (depsJarVersionsToFiles.isEmpty()) {
            errorMsg = "No JAR file with the tCell agent dependencies found in directory: " + agentDir;
            return;
        }
        // Locate the file matching the agent version
        depsPath = depsJarVersionsToFiles.get(agentVersion);
        // Checks run in a fixed order and stop at the first failure. For example, a directory
        // holding only version 1.0 jars, when 2.0 is requested, reports the dependencies mismatch
        // and never looks at the webapp jars.
        if (getDepsPath() == null) {
            errorMsg = String.format("No JAR file with version %s of the tCell agent dependencies, found other versions: %s",
                    agentVersion, depsJarVersionsToFiles.keySet());
            return;
        }

        if (webappJarVersionsToFiles.isEmpty()) {
            errorMsg = "No JAR file with the tCell agent webapp classes found in directory: " + agentDir;
            return;
        }

        webappPath = webappJarVersionsToFiles.get(agentVersion);
        if (getWebappPath() == null) {
            errorMsg = String.format("No JAR file with version %s of the tCell agent webapp classes, found other versions: %s",
                    agentVersion, webappJarVersionsToFiles.keySet());

        }
    }


    public String getErrorMsg() {
        return errorMsg;
    }

    public String getDepsPath() {
        return depsPath;
    }

    public String getWebappPath() {
        return webappPath;
    }

    public String getAgentDir() {
        return agentDir;
    }
}
