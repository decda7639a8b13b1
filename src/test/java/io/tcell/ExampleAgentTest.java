/*
 * Runs each agent feature against the example application in one shared child JVM, started once
 * before all tests and stopped after them. The example's config.json is edited so the agent trusts
 * a reverse proxy and scans packages every 500 ms. Every test sends HTTP requests through
 * ExampleRun, then checks the response and the lines the agent writes to its logs. Because the
 * event log is shared and only grows, each test uses its own markers (q1 to q8, evil-one and so
 * on), so a match can't come from an earlier test.
 */
package io.tcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the agent on the example application, with the example's config.json (behind a
 * reverse proxy, packages tracked every half second) and policies.json, through one child JVM started as the README starts it.
 */
public class ExampleAgentTest {
    /**
     * Shared by every test; set in start() before any test runs and closed once in stop().
     */
    static ExampleRun run;
    /**
     * The unedited policies.json text, kept so the policy test can put it back when it ends.
     */
    static String policies;

    @BeforeClass
    public static void start() throws Exception {
        // The edits come in search/replace pairs: the first adds reverse_proxy after
        // allow_payloads, the second puts a jvm_config object in front of the log_level key.
        // String.replace leaves the config as it is if a search text is missing. The files are
        // written before start(), so the agent reads them when the JVM starts.
        run = new ExampleRun().withExampleFiles("\"allow_payloads\": true,", "\"allow_payloads\": true, \"reverse_proxy\": true,",
                "\"log_level\"", "\"jvm_config\": {\"package_tracker_interval_ms\": 500}, \"log_level\"").start();
        // Read from the copy in the run dir, the same file the agent polls.
        policies = new String(Files.readAllBytes(run.dir.resolve("policies.json")), StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stop() throws Exception {
        run.close();
    }

    /** Rewrites policies.json and waits until the agent has polled it (about a second). */
    static void policies(String content) throws Exception {
        // Goes through ExampleRun.write, so the agent sees either the old file or the new one,
        // never a partly written one.
        run.write("policies.json", content);
        // A fixed 2.5 s wait, not a check of the agent's state; the tests that follow assume the
        // new policy is in force by then.
        Thread.sleep(2500);
    }

    @Test
    public void agentStartsWithTheApplication() throws Exception {
        // The request runs first, so the servlet has been loaded and instrumented before the log
        // is read.
        ExampleRun.Response page = run.get("/hello?name=x");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("Hello x"));
        String log = run.log();
        assertTrue(log.contains("Native library stand-in created agent for app example-app"));
        assertTrue(log.contains("Retransforming class: java.lang.ProcessBuilder"));
        assertTrue(log.contains("Injecting code into method javax.servlet.http.HttpServlet.service"));
        assertFalse(log.contains("Injection of class javax/servlet/http/HttpServlet failed"));
        assertFalse(log.contains("Injection of class org/apache/catalina/valves/ErrorReportValve failed"));
    }

    @Test
    public void patchesBlockIpsAndPatterns() throws Exception {
        // With reverse_proxy on, the address in X-Forwarded-For is taken as the client address,
        // and the patches policy is expected to block this one.
        ExampleRun.Response blockedIp = run.get("/hello?name=ip", "X-Forwarded-For", "203.0.113.7");
        assertEquals(403, blockedIp.status);
        assertFalse(blockedIp.body.contains("Hello"));
        assertEquals(403, run.get("/hello?name=evil-one").status);
        // The same pattern in a JSON body, with a charset parameter on the content type, must also
        // be blocked.
        assertEquals(403, run.request("POST", "/echo", "application/json; charset=UTF-8", "{\"name\":\"evil-json\"}").status);
        assertFalse(run.events("\"type\":\"patches\"", "\"rule_id\":\"no-evil\"", "evil-one").isEmpty());
        // A different forwarded address and a harmless name must pass.
        assertEquals(200, run.get("/hello?name=good", "X-Forwarded-For", "198.51.100.1").status);
        // An empty parameter value must not trip any patch rule.
        assertEquals(200, run.get("/hello?name=").status);
    }

    @Test
    public void appFirewallInspectsParametersHeadersBodiesAndErrorPages() throws Exception {
        // %3Cscript%3E decodes to <script>, so an xss event is expected for query parameter q1.
        run.get("/hello?q1=%3Cscript%3E");
        assertFalse(run.events("\"detection_point\":\"xss\"", "\"parameter\":\"q1\"", "query_params").isEmpty());
        run.get("/hello", "X-Probe", "<script>probe");
        // The event names the header in lower case, x-probe, although it was sent as X-Probe.
        assertFalse(run.events("\"detection_point\":\"xss\"", "\"parameter\":\"x-probe\"", "headers").isEmpty());

        String json = "{\"q2\":\"<script>json\"}";
        ExampleRun.Response echo = run.request("POST", "/echo", "application/json", json);
        // The echo must match the request body exactly, which shows the body was read without
        // being consumed or changed.
        assertEquals(json, echo.body);
        assertFalse(run.events("\"detection_point\":\"xss\"", "<script>json", "\"location\":\"body\"").isEmpty());
        // In XML the script text sits inside CDATA, and it must still be found.
        String xml = "<q3><![CDATA[<script>xml]]></q3>";
        assertEquals(xml, run.request("POST", "/echo", "application/xml", xml).body);
        assertFalse(run.events("\"detection_point\":\"xss\"", "<script>xml").isEmpty());

        // The 404 error page still passes through the firewall, and the event keeps the requested
        // path.
        assertEquals(404, run.get("/missing?q4=%3Cscript%3E").status);
        assertFalse(run.events("\"detection_point\":\"xss\"", "\"parameter\":\"q4\"", "\"path\":\"/missing\"").isEmpty());
        run.get("/hello?q5=");
        // An empty value must raise nothing; noEvent reads the log at once, without waiting.
        assertTrue(run.noEvent("\"parameter\":\"q5\""));
    }

    @Test
    public void databaseSensorsReportSqlErrorsAndLargeResults() throws Exception {
        assertEquals(500, run.get("/items?broken=1").status);
        // For this sensor the event's path holds the full URL with the run's port, not just
        // /items.
        assertFalse(run.events("\"detection_point\":\"exsql\"", "JdbcSQLSyntaxErrorException", "\"path\":\"http://localhost:" + run.port + "/items\"").isEmpty());
        assertEquals("150 rows\n", run.get("/items?limit=150").body);
        // 150 rows is expected to be over the policy's row limit and 99 rows under it.
        assertFalse(run.events("\"detection_point\":\"dbmaxrows\"", "\"payload\":\"150\"").isEmpty());
        run.get("/items?limit=99");
        assertTrue(run.noEvent("\"detection_point\":\"dbmaxrows\"", "\"payload\":\"99\""));
    }

    @Test
    public void securityHeadersAreOnEveryResponseOnce() throws Exception {
        // The list includes the 404 page, so error responses get the headers too.
        for (String path : new String[]{"/hello", "/echo", "/missing"}) {
            ExampleRun.Response r = run.get(path);
            // A singleton list means exactly one copy of the header, so a header added twice fails
            // the test.
            assertEquals(path, Collections.singletonList("DENY"), r.header("X-Frame-Options"));
            assertEquals(path, Collections.singletonList("nosniff"), r.header("X-Content-Type-Options"));
        }
    }

    @Test
    public void scriptTagGoesIntoHtmlOnly() throws Exception {
        String tag = "<script src=\"https://js.example.org/agent.js\" tcellappid=\"example-app\" tcellapikey=\"example-api-key\"></script>";
        // The tag must come right after <head>; the JSON echo below must come back without it.
        assertTrue(run.get("/hello?name=js").body.contains("<head>" + tag + "<title>Hello</title>"));
        assertEquals("{\"name\":\"js\"}", run.get("/echo?name=js").body);
    }

    @Test
    public void foreignRedirectsAreRewritten() throws Exception {
        // A Location to a host outside the policy is replaced with "/" and reported. Redirects are
        // not followed, so the header can be read directly.
        assertEquals(Collections.singletonList("/"), run.get("/redirect?to=http://attacker.test/x").header("Location"));
        assertFalse(run.events("\"type\":\"http_redirect\"", "\"location_header\":\"http://attacker.test/x\"").isEmpty());
        // This host and the relative path below must pass through unchanged.
        assertEquals(Collections.singletonList("http://example.org/ok"), run.get("/redirect?to=http://example.org/ok").header("Location"));
        assertEquals(Collections.singletonList("/hello"), run.get("/redirect?to=/hello").header("Location"));
    }

    @Test
    public void blockedCommandsDoNotRun() throws Exception {
        // A real file that the blocked rm would delete; it must still exist afterwards.
        Path victim = Files.createTempFile("victim", ".txt");
        // %20 decodes to a space, so the command line is "rm <temp path>".
        ExampleRun.Response blocked = run.get("/run?cmd=rm%20" + victim);
        assertTrue(blocked.body, blocked.body.contains("Command blocked by the agent's command injection policy"));
        assertTrue(Files.exists(victim));
        assertFalse(run.events("\"event_type\":\"cmdi\"", "\"blocked\":true", "\"full_commandline\":\"rm " + victim + "\"").isEmpty());

        // An allowed command runs, and the app prints its output followed by the exit code.
        assertEquals("hello there\nexit 0\n", run.get("/run?cmd=echo%20hello%20there").body);
        assertFalse(run.events("\"event_type\":\"cmdi\"", "\"blocked\":false", "\"rule_id\":\"reported-command\"").isEmpty());
        // An empty command is refused by the app with 400 before anything runs.
        assertEquals(400, run.get("/run?cmd=").status);
        // The app must still serve requests after these commands.
        assertEquals(200, run.get("/hello").status);
    }

    @Test
    public void blockedFilesDoNotOpen() throws Exception {
        // Through java.io the blocked read becomes a 403. Through NIO the AccessDeniedException
        // reaches the response body, and the event's stack shows the native Unix dispatcher.
        ExampleRun.Response io = run.get("/file?path=/etc/passwd");
        assertEquals(403, io.status);
        ExampleRun.Response nio = run.get("/file?path=/etc/passwd&api=nio");
        assertTrue(nio.body, nio.body.contains("java.nio.file.AccessDeniedException: /etc/passwd"));
        assertFalse(run.events("\"type\":\"file_access\"", "\"blocked\":true", "UnixNativeDispatcher").isEmpty());

        // A temp file with known content must open through both APIs. It is reported as path
        // discovery and listed in opened_for_read.csv.
        Path allowed = Files.createTempFile("allowed", ".txt");
        Files.write(allowed, "open".getBytes(StandardCharsets.UTF_8));
        assertEquals("open", run.get("/file?path=" + allowed).body);
        assertEquals("open", run.get("/file?path=" + allowed + "&api=nio").body);
        assertFalse(run.events("\"type\":\"path_discovery\"", allowed.toString()).isEmpty());
        assertTrue(Files.exists(run.dir.resolve("logs").resolve("opened_for_read.csv")));
    }

    @Test
    public void loginsAreEventsWithoutPasswords() throws Exception {
        assertEquals(200, run.post("/login", "user=alice&password=wonderland").status);
        // Only the start of session_id is matched, because its value differs on every run.
        assertFalse(run.events("\"type\":\"login\"", "\"event_name\":\"Success\"", "\"user_id\":\"alice\"", "\"remote_address\":\"127.0.0.1\"", "\"session_id\":\"").isEmpty());
        assertEquals(401, run.post("/login", "user=alice&password=wrong-one").status);
        // A wrong password for an existing user must be marked user_valid.
        assertFalse(run.events("\"event_name\":\"Failure\"", "\"user_valid\":true").isEmpty());
        assertEquals(401, run.post("/login", "user=&password=x").status);
        // An empty user name still gives a Failure event, with an empty user_id.
        assertFalse(run.events("\"event_name\":\"Failure\"", "\"user_id\":\"\"").isEmpty());
        // Neither password may appear anywhere in the events log.
        assertTrue(run.noEvent("wonderland"));
        assertTrue(run.noEvent("wrong-one"));
    }

    @Test
    public void jaasLoginsAreEvents() throws Exception {
        // /jaas authenticates through the login config that ExampleRun passes as a system
        // property, and each event names the /jaas path.
        assertEquals(401, run.post("/jaas", "user=bob&password=bad").status);
        assertFalse(run.events("\"type\":\"login\"", "\"event_name\":\"Failure\"", "\"user_id\":\"bob\"", "/jaas").isEmpty());
        assertEquals(200, run.post("/jaas", "user=alice&password=wonderland").status);
        assertFalse(run.events("\"type\":\"login\"", "\"event_name\":\"Success\"", "\"user_id\":\"alice\"", "/jaas").isEmpty());
    }

    @Test
    public void applicationIdsShowOnEventsAndSessionMetrics() throws Exception {
        // One login request also carries an XSS parameter, so the firewall event must carry the
        // user and the session set by that request.
        assertEquals(200, run.post("/login", "user=alice&password=wonderland&q6=%3Cscript%3E").status);
        assertFalse(run.events("\"parameter\":\"q6\"", "\"user_id\":\"alice\"", "\"session_id\":\"").isEmpty());
        assertFalse(run.events("\"type\":\"session_metric\"", "\"user_id\":\"alice\"").isEmpty());
    }

    @Test
    public void policiesSwitchFeaturesAndCanaries() throws Exception {
        // The agent's own code gives the token of a credential, as it looks it up in the policy.
        TCellAgentRepository.appId = "example-app";
        String[] token = new String[1];
        // A map whose get records the key it was asked for and finds nothing. Calling
        // getCredCanary captures the token for a user and password, which is then put into the
        // policy.
        TCellAgentRepository.canariesCreds = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                token[0] = (String) key;
                return null;
            }
        };
        TCellAgentRepository.getCredCanary("alice", "canary-pass");
        // An empty user name must give no canary.
        assertNull(TCellAgentRepository.getCredCanary("", "canary-pass"));
        try {
            // Switches off the firewall and the security headers, and adds one credential canary
            // under the captured token.
            policies(policies.replace("\"appfirewall\": true", "\"appfirewall\": false").replace("\"headers\": true", "\"headers\": false")
                    .replace("\"tokens\": []", "\"tokens\": [{\"id\": \"canary-7\", \"tokenType\": \"cred\", \"token\": \"" + token[0] + "\"}]"));
            ExampleRun.Response off = run.get("/hello?q7=%3Cscript%3E");
            // With headers off, the response has no X-Frame-Options, and q7 raises no event.
            assertTrue(off.header("X-Frame-Options").isEmpty());
            assertTrue(run.noEvent("\"parameter\":\"q7\""));

            // Logging in with the canary password must raise a canary event with the client
            // address and URI.
            run.post("/login", "user=alice&password=canary-pass");
            assertFalse(run.events("\"event_type\":\"canary\"", "\"canaryId\":\"canary-7\"", "\"remoteAddr\":\"127.0.0.1\"", "\"uri\":\"/login\"").isEmpty());
            run.post("/login", "user=alice&password=other-pass");
            // A different password adds no second canary event; the count of one holds only
            // because no other test adds a canary.
            assertEquals(1, run.events("\"event_type\":\"canary\"").size());
        } finally {
            // Restored in finally, so the tests that run later get the original policy even if an
            // assertion here fails.
            policies(policies);
        }
        run.get("/hello?q8=%3Cscript%3E");
        // The firewall reports again, which shows the restore took effect.
        assertFalse(run.events("\"parameter\":\"q8\"").isEmpty());
    }

    @Test
    public void routesAndTimingsAreReported() throws Exception {
        run.get("/hello");
        // Splits the route_info line at the legacy_rid key. For ..."legacy_rid":"r42",... route[1]
        // starts with r42", and the substring up to the first quote is r42.
        String[] route = run.events("\"type\":\"route_info\"", "\"method\":\"get\"", "\"destination\":\"example.ExampleApp$HelloServlet\"").get(0).split("\"legacy_rid\":\"");
        // The route_timing event must use the id that was given to the route.
        assertFalse(run.events("\"type\":\"route_timing\"", "\"route_id\":\"" + route[1].substring(0, route[1].indexOf('"')) + "\"").isEmpty());
    }

    @Test
    public void serverPackagesAndSettingsAreReported() throws Exception {
        // Only the major version 9 is matched, so any 9.x servlet container passes.
        assertFalse(run.events("\"event_type\":\"server_agent_details\"", "\"app_framework\":\"Tomcat\"", "\"app_framework_version\":\"9.").isEmpty());
        assertFalse(run.events("\"event_type\":\"server_agent_packages\"", "tomcat-embed-core-9.").isEmpty());
        assertFalse(run.events("\"event_type\":\"app_config_setting\"", "\"name\":\"sessionCookie\"", "\"value\":\"JSESSIONID\"").isEmpty());
    }
}
