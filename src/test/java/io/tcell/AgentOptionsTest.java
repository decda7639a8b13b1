package io.tcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/**
 * The example application with other agent configurations than the example's own.
 */
public class AgentOptionsTest {

    @Test
    public void withoutConfigTheApplicationRunsUnprotected() throws Exception {
        try (ExampleRun run = new ExampleRun().start()) {
            assertEquals(200, run.get("/hello?name=x").status);
            assertTrue(run.output.toString(), run.output.toString().contains("The agent could not be started: Failed to create native agent: Could not read "));
            assertTrue(run.output.toString().contains("Loading the application without tCell active"));
        }
    }

    @Test
    public void tomcatRedirectsDiagnosticsAndAgentErrors() throws Exception {
        try (ExampleRun run = new ExampleRun().withExampleFiles("\"log_level\"",
                "\"jvm_config\": {\"tomcat_specific_redirects\": true, \"servlet_filter_diag\": true,"
                + " \"disabled_class_instrumentation\": [\"javax.servlet.http.HttpServlet\"]}, \"log_level\"").start()) {
            // With the servlet chain left alone, only Tomcat's own response sees the redirect.
            assertEquals(Collections.singletonList("/"), run.get("/redirect?to=http://attacker.test/y").header("Location"));
            assertEquals(1, run.events("\"type\":\"http_redirect\"", "\"location_header\":\"http://attacker.test/y\"").size());
            assertEquals(Collections.singletonList("http://example.org/ok"), run.get("/redirect?to=http://example.org/ok").header("Location"));
            assertTrue(run.log().contains("Injecting code into method org.apache.coyote.Response.sendHeaders()"));
            assertTrue(run.log().contains("Request processing stacks:\n1\torg.apache.catalina.valves.ErrorReportValve"));

            // A request target Tomcat refuses reaches the error valve without a context, which the
            // injected code does not expect: its exception is logged and the answer still comes.
            try (Socket socket = new Socket("localhost", run.port)) {
                OutputStream out = socket.getOutputStream();
                out.write("GET /hello?x=<b> HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                assertTrue(ExampleRun.read(socket.getInputStream()).startsWith("HTTP/1.1 400"));
            }
            assertTrue(run.log().contains("ERROR [http-nio-" + run.port));
            assertTrue(run.log().contains("Exception in instrumentation (java.lang.NullPointerException)"));
        }
    }
}
