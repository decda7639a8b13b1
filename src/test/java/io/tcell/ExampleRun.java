/*
 * Builds a run directory and drives the example application inside it. The directory gets the
 * agent jar and native libraries, plus edited config.json and policies.json. The example then runs
 * in a child JVM with the agent attached. Calls go in order: constructor, withExampleFiles, start,
 * then any number of requests and log reads, and finally close. The tests check their results
 * through the files the agent writes under dir/logs, and events() polls for them because events
 * may arrive after the response.
 */
package io.tcell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

/**
 * A copy of the built agent dir, and the example application run in a child JVM with that agent
 * attached, as the README starts it.
 */
class ExampleRun implements AutoCloseable {
    /**
     * Resolved against the working directory when the class loads, so tests must run from the
     * project root after the build has filled target.
     */
    static final Path AGENT = Paths.get("target", "agent").toAbsolutePath();
    static final Path EXAMPLE = Paths.get("target", "example").toAbsolutePath();

    final Path dir;
    /**
     * A StringBuffer because the reader thread appends while start() reads it on the calling
     * thread.
     */
    final StringBuffer output = new StringBuffer();
    /**
     * Null until start(); close() skips it then.
     */
    Process process;
    int port;

    /** A copy of the agent dir under a name that holds a space. */
    ExampleRun() throws IOException {
        // The prefix ends in a space, so every path given to the agent, including -javaagent,
        // contains a space.
        dir = Files.createTempDirectory("agent dir ");
        try (Stream<Path> files = Files.list(AGENT)) {
            // Only .jar and .so files are copied; anything else in target/agent is left behind.
            for (Path f : files.filter(p -> p.toString().endsWith(".jar") || p.toString().endsWith(".so")).collect(Collectors.toList())) {
                Files.copy(f, dir.resolve(f.getFileName()));
            }
        }
    }

    /** The example's config.json and policies.json, with the config entries given in pairs. */
    ExampleRun withExampleFiles(String... configEdits) throws IOException {
        String config = new String(Files.readAllBytes(Paths.get("example", "config.json")), StandardCharsets.UTF_8);
        // The edits must come in pairs; an odd count fails at configEdits[i + 1]. Four arguments
        // make two replacements, applied in order.
        for (int i = 0; i < configEdits.length; i += 2) {
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        write("config.json", config);
        Files.copy(Paths.get("example", "policies.json"), dir.resolve("policies.json"), StandardCopyOption.REPLACE_EXISTING);
        return this;
    }

    void write(String name, String content) throws IOException {
        // Written aside and moved, so the agent never reads half a file.
        Path tmp = dir.resolve(name + ".tmp");
        Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
        // The temp file is in the same directory, so the move stays on one file system;
        // ATOMIC_MOVE throws instead of falling back to a copy.
        Files.move(tmp, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Runs java -jar tcellagent.jar with the arguments and answers what it printed. */
    String cli(String... args) throws Exception {
        // Uses the same java binary as the test JVM.
        List<String> command = new ArrayList<>(Arrays.asList(java(), "-jar", dir.resolve("tcellagent.jar").toString()));
        command.addAll(Arrays.asList(args));
        Process cli = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads the output until it ends before waiting, so the CLI can't stall on a full pipe.
        String printed = read(cli.getInputStream());
        cli.waitFor(60, TimeUnit.SECONDS);
        return printed;
    }

    ExampleRun start() throws Exception {
        // Port 0 lets the OS pick a free port; the socket is closed so the child can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(java(), "-javaagent:" + dir.resolve("tcellagent.jar"),
                "-Djava.security.auth.login.config=" + Paths.get("example", "jaas.conf").toAbsolutePath(),
                "-cp", EXAMPLE.resolve("example.jar") + File.pathSeparator + EXAMPLE.resolve("lib") + File.separator + "*",
                "example.ExampleApp", String.valueOf(port)).redirectErrorStream(true).start();
        // Drains the child's merged stdout and stderr into output, so the pipe never fills and
        // start() can watch for the ready line.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (IOException e) {
                // The process ended.
            }
        });
        // A daemon thread, so it can't keep the test JVM alive after the child is destroyed.
        reader.setDaemon(true);
        reader.start();
        // Checks every 100 ms for up to 60 s. If the child dies or time runs out, it throws with
        // everything the child printed.
        long deadline = System.currentTimeMillis() + 60000;
        while (!output.toString().contains("Example application listening on port")) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The example did not start:\n" + output);
            }
            Thread.sleep(100);
        }
        return this;
    }

    static String java() {
        // The java.home of the running JVM, so the child runs on the same JDK.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    static String read(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }

    /** One HTTP exchange; redirects are not followed. */
    Response request(String method, String path, String contentType, String body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // With redirects not followed, a 302 and its Location header reach the caller.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // Headers come as name/value pairs, so an odd count fails at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A null body sends no body and no Content-Type, as get() does.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.status = c.getResponseCode();
        r.headers = c.getHeaderFields();
        // For a status of 400 or more, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead. That stream can be null when there is no body, which gives "".
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = in == null ? "" : read(in);
        return r;
    }

    Response get(String path, String... headers) throws IOException {
        return request("GET", path, null, null, headers);
    }

    Response post(String path, String form) throws IOException {
        return request("POST", path, "application/x-www-form-urlencoded", form);
    }

    /**
     * Reads the whole agent log at once; it throws if the file doesn't exist yet.
     */
    String log() throws IOException {
        return new String(Files.readAllBytes(dir.resolve("logs").resolve("tcell.log")), StandardCharsets.UTF_8);
    }

    /** The event lines that hold every one of the fragments, once they appear (or none after 10 s). */
    List<String> events(String... fragments) throws Exception {
        Path file = dir.resolve("logs").resolve("tcell_events.log");
        List<String> found = new ArrayList<>();
        // Re-reads the whole file every 100 ms until some line matches or 10 s pass. The file may
        // not exist yet at first. On timeout the list is empty, which is what the callers' isEmpty
        // checks catch.
        for (long deadline = System.currentTimeMillis() + 10000; found.isEmpty() && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
            if (Files.exists(file)) {
                found = Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                        .filter(line -> Arrays.stream(fragments).allMatch(line::contains)).collect(Collectors.toList());
            }
        }
        return found;
    }

    /** True when no event line holds all the fragments now; the stand-in writes during the request. */
    boolean noEvent(String... fragments) throws IOException {
        Path file = dir.resolve("logs").resolve("tcell_events.log");
        // Reads once, without waiting, so an absent event is confirmed at once; it throws if the
        // file doesn't exist yet.
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .noneMatch(line -> Arrays.stream(fragments).allMatch(line::contains));
    }

    @Override
    public void close() throws Exception {
        if (process != null) {
            // Asks the child to exit, then waits up to 20 s for it.
            process.destroy();
            process.waitFor(20, TimeUnit.SECONDS);
        }
    }

    static class Response {
        int status;
        String body;
        Map<String, List<String>> headers;

        /**
         * Matches names without regard to case, since the map keeps the server's spelling. The
         * status line's null key never matches. A missing header gives an empty list, so callers
         * can call isEmpty.
         */
        List<String> header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey())) {
                    return e.getValue();
                }
            }
            return new ArrayList<>();
        }
    }
}
