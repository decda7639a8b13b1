/*
 * Tests the subcommands of the agent jar and AgentJarFinder's check of the agent jars, each test
 * working in its own agent directory provided by ExampleRun and closed by try-with-resources.
 * withExampleFiles writes the example configuration files, swapping one text for another when
 * given a pair, and cli returns what a subcommand printed. The jar helper builds empty jars whose
 * manifests carry only a title and a version, so each case controls exactly which group and
 * version the finder sees.
 */
package io.tcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The subcommands of java -jar tcellagent.jar, run on copies of the built agent dir, and the jar
 * lookup they start with.
 */
public class CommandLineTest {
    /**
     * Taken from the project.version system property that the test run is given.
     */
    static final String VERSION = System.getProperty("project.version");

    @Test
    public void versionIsTheProjectVersion() throws Exception {
        try (ExampleRun run = new ExampleRun()) {
            // Printing the version needs no configuration, so no example files are written.
            assertTrue(run.cli("-version").contains("version " + VERSION));
        }
    }

    @Test
    public void missingJarIsNamedInTheBanner() throws Exception {
        try (ExampleRun run = new ExampleRun()) {
            Files.delete(run.dir.resolve("tcellagent-webapp.jar"));
            String printed = run.cli("test");
            assertTrue(printed, printed.contains("make sure the tcellagent-webapp.jar is also"));
            // With both jars gone, the banner names the deps jar.
            Files.delete(run.dir.resolve("tcellagent-deps.jar"));
            printed = run.cli("test");
            assertTrue(printed, printed.contains("make sure the tcellagent-deps.jar is also"));
        }
    }

    @Test
    public void anApplicationEndsWithTheAgentAttached() throws Exception {
        try (ExampleRun run = new ExampleRun().withExampleFiles()) {
            // Starts a separate JVM that only prints its version; the agent log file appearing in
            // the agent directory shows the agent was attached.
            Process java = new ProcessBuilder(ExampleRun.java(), "-javaagent:" + run.dir.resolve("tcellagent.jar"), "-version").start();
            try {
                // The timed waitFor returns false if the JVM is still running after 30 seconds.
                assertTrue(java.waitFor(30, TimeUnit.SECONDS));
                assertTrue(Files.exists(run.dir.resolve("logs").resolve("opened_for_read.csv")));
            } finally {
                // Kills the JVM whatever the outcome, so a hung run does not outlive the test.
                java.destroyForcibly();
            }
        }
    }

    static void jar(Path dir, String name, String title, String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        new JarOutputStream(new FileOutputStream(dir.resolve(name).toFile()), manifest).close();
    }

    @Test
    public void jarFinderNamesTheGroupThatLacksTheVersion() throws Exception {
        Path dir = Files.createTempDirectory("jars");
        jar(dir, "tcellagent-deps.jar", "tCell.io Agent Dependencies", "1");
        // The finder is given the directory as a string ending with the separator.
        AgentJarFinder finder = new AgentJarFinder(dir + File.separator, "1");
        assertTrue(finder.getErrorMsg(), finder.getErrorMsg().contains("webapp classes found"));
        // With only the deps jar present, the error names the missing webapp group, yet the deps
        // path is still reported.
        assertEquals(dir.resolve("tcellagent-deps.jar").toString(), finder.getDepsPath());

        jar(dir, "tcellagent-webapp.jar", "tCell.io Agent Webapp Classes", "2");
        finder = new AgentJarFinder(dir + File.separator, "1");
        // A webapp jar at version 2 while version 1 is wanted: the error lists the versions that
        // were found.
        assertTrue(finder.getErrorMsg(), finder.getErrorMsg().contains("version 1 of the tCell agent webapp classes, found other versions: [2]"));

        finder = new AgentJarFinder(dir + File.separator, "2");
        assertTrue(finder.getErrorMsg(), finder.getErrorMsg().contains("version 2 of the tCell agent dependencies"));
        // Now version 2 is wanted and the deps jar is version 1, so no deps path is given.
        assertNull(finder.getDepsPath());

        // Rewriting the webapp jar at version 1 makes both groups match, and the error is null.
        jar(dir, "tcellagent-webapp.jar", "tCell.io Agent Webapp Classes", "1");
        assertNull(new AgentJarFinder(dir + File.separator, "1").getErrorMsg());

        finder = new AgentJarFinder(dir.resolve("missing") + File.separator, "1");
        assertTrue(finder.getErrorMsg(), finder.getErrorMsg().contains("No JAR file with the tCell agent dependencies found"));
    }

    @Test
    public void testChecksTheConfigInTheJarDir() throws Exception {
        try (ExampleRun run = new ExampleRun().withExampleFiles()) {
            String printed = run.cli("test");
            assertTrue(printed, printed.contains("Config file: " + run.dir.resolve("config.json")));
            assertTrue(printed, printed.trim().endsWith("PASSED"));

            // Removing the api_key line turns the check into a failure that names the missing
            // field.
            run.withExampleFiles("\"api_key\": \"example-api-key\",", "");
            printed = run.cli("test");
            assertTrue(printed, printed.contains("applications[0].api_key is missing"));
            assertTrue(printed, printed.trim().endsWith("FAILED"));

            // A policies file that is not JSON is reported with its path.
            run.write("policies.json", "{ not json");
            printed = run.cli("test");
            assertTrue(printed, printed.contains("Could not read " + run.dir.resolve("policies.json")));
        }
    }

    static String hmacKey(Path config) throws Exception {
        // Expects the pretty-printed form with spaces around the colon and exactly 64 lower-case
        // hex digits; any other layout fails the find assertion.
        Matcher m = Pattern.compile("\"hmac_key\" : \"([0-9a-f]{64})\"")
                .matcher(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void generateHmacKeyWritesAFreshKey() throws Exception {
        try (ExampleRun run = new ExampleRun()) {
            String printed = run.cli("generate-hmac-key");
            // Before the example files exist, config.json is missing, so key generation fails and
            // names that file.
            assertTrue(printed, printed.contains("Failed to generate an HMAC key: Could not read " + run.dir.resolve("config.json")));

            run.withExampleFiles();
            assertTrue(run.cli("generate-hmac-key").contains("A new HMAC key was written to " + run.dir.resolve("config.json")));
            String first = hmacKey(run.dir.resolve("config.json"));
            run.cli("generate-hmac-key");
            // A second run must replace the key, so the two values read back differ.
            assertNotEquals(first, hmacKey(run.dir.resolve("config.json")));
        }
    }
}
