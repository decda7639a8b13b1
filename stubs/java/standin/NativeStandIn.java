package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.tcell.appsensor.LibTCellAgent;
import io.tcell.util.HexUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in for the vendor's native agent library, which cannot be had here. The JNI shim
 * (stubs/native/tcellagent_shim.c) forwards each native method of LibTCellAgent to one of the three
 * static methods below. Answers are computed from the request and from config.json and
 * policies.json in the agent's config dir; what the vendor library would send away is written as
 * JSON lines to tcell_events.log in the log dir, and log messages to tcell.log there (or stdout).
 */
public class NativeStandIn {
    static final ObjectMapper json = LibTCellAgent.serializer;
    static final Map<Long, Agent> agents = new ConcurrentHashMap<>();
    static final AtomicLong nextPointer = new AtomicLong(1);
    // Set while the stand-in opens its own files, whose opens the agent instruments too.
    static final ThreadLocal<Boolean> ownFileAccess = new ThreadLocal<>();

    static class Agent {
        String configDir;
        JsonNode config;
        JsonNode application;
        PrintStream log;
        PrintStream events;
        boolean pathDiscovery;
        JsonNode policies;
        long policiesModified;
        final Set<String> discoveredPaths = ConcurrentHashMap.newKeySet();
    }

    public static byte[] bytes(String name, long ptr, ByteBuffer buf, long len) throws Exception {
        JsonNode req = buf == null ? null : json.readTree(read(buf, len));
        ObjectNode rsp = json.createObjectNode();
        switch (name) {
            case "createAgent": return createAgent(req);
            case "testAgent": testAgent(req); return json.writeValueAsBytes(rsp);
            case "generateHmacKey": return generateHmacKey(req);
        }
        Agent agent = agents.get(ptr);
        if (agent == null) {
            return json.writeValueAsBytes(rsp.put("error", "No agent with pointer " + ptr));
        }
        switch (name) {
            case "requestPolicies":
            case "pollNewPolicies":
                JsonNode policies = readPolicies(agent, rsp);
                if (policies != null) {
                    rsp.set("new_policies_and_enablements", policies);
                }
                break;
            case "updatePolicies":
                rsp.set("enablements", req.path("enablements"));
                break;
            case "startPathDiscovery0":
                if (!agent.pathDiscovery) {
                    agent.pathDiscovery = true;
                    event(agent, "path_discovery_started", json.createObjectNode());
                }
                break;
            case "reportRouteTiming":
                event(agent, "route_timing", req);
                break;
            case "reportSessionMetric":
                event(agent, "session_metric", req);
                break;
            case "sendSanitizedEvents":
                for (JsonNode e : req.path("events")) {
                    event(agent, "event", e);
                }
                break;
            case "logMessage":
            case "logPayload":
                log(agent, req.path("level").asText(), req.path("thread").asText(), req.path("message").asText());
                break;
            case "checkHttpRedirect":
                rsp.put("block", checkHttpRedirect(agent, req));
                break;
            case "getHeaders":
                rsp.set("headers", enabled(agent, "headers") ? policy(agent, "headers") : json.createArrayNode());
                break;
            case "getJsAgentScriptTag":
                rsp.put("script_tag", scriptTag(agent));
                break;
            case "patchesIsRequestSuspicious":
            case "patchesInspectRequest":
                rsp.set("apply_response", patches(agent, req, name.equals("patchesInspectRequest")));
                break;
            case "getCommandInjectionWithPathMatches":
                rsp.set("apply_response", commandInjection(agent, req));
                break;
            case "performAppFirewallInspection":
                appFirewall(agent, req);
                break;
            case "applyAppFirewallOnErrorsAndDatabaseSensor":
                errorsAndDatabaseSensor(agent, req);
                break;
            case "fileAccessOnOpen":
                rsp.put("blocked", fileAccess(agent, req));
                break;
            default:
                rsp.put("error", "Unknown call " + name);
        }
        return json.writeValueAsBytes(rsp);
    }

    public static int integer(String name, long ptr, ByteBuffer buf, long len) throws Exception {
        Agent agent = agents.get(ptr);
        JsonNode req = json.readTree(read(buf, len));
        if ("reportRouteInfo".equals(name) && agent != null) {
            ObjectNode routes = json.createObjectNode();
            routes.set("routes", req);
            event(agent, "route_info", routes);
            return 1;
        }
        if ("loginFraudApply".equals(name) && agent != null) {
            ObjectNode login = ((ObjectNode) req).deepCopy();
            // Passwords are never written.
            login.remove("password");
            event(agent, "login", login);
            return 0;
        }
        return -1;
    }

    public static String string(String name, String arg) {
        if ("sanitizeUri".equals(name)) {
            // Keeps the path and the parameter names and drops the values: "/a?b=1&c" gives "/a?b=&c=".
            int query = arg.indexOf('?');
            if (query < 0) {
                return arg;
            }
            StringBuilder sanitized = new StringBuilder(arg.substring(0, query + 1));
            for (String param : arg.substring(query + 1).split("&")) {
                if (sanitized.charAt(sanitized.length() - 1) != '?') sanitized.append('&');
                sanitized.append(param.split("=", 2)[0]).append('=');
            }
            return sanitized.toString();
        }
        // getVersion: the version in this stand-in's own jar name, libtcellagent-<version>.jar.
        String jar = new File(NativeStandIn.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
        return jar.substring(jar.lastIndexOf('-') + 1, jar.length() - ".jar".length());
    }

    static byte[] read(ByteBuffer buf, long len) {
        ByteBuffer b = buf.duplicate();
        b.position(0);
        byte[] bytes = new byte[(int) len];
        b.get(bytes);
        return bytes;
    }

    static File configFile(JsonNode req) {
        return new File(req.path("default_config_file_dir").asText(), "config.json");
    }

    /**
     * Reads config.json and returns it with every problem found, for createAgent and testAgent.
     */
    static JsonNode readConfig(File file, List<String> problems) {
        JsonNode config;
        try {
            config = json.readTree(file);
        } catch (Exception e) {
            problems.add("Could not read " + file + ": " + e.getMessage());
            return null;
        }
        JsonNode application = config.path("applications").path(0);
        if (!application.path("app_id").isTextual() || application.path("app_id").asText().trim().isEmpty()) {
            problems.add("applications[0].app_id is missing or not a non-empty string");
        }
        if (!application.path("api_key").isTextual() || application.path("api_key").asText().trim().isEmpty()) {
            problems.add("applications[0].api_key is missing or not a non-empty string");
        }
        return config;
    }

    static byte[] createAgent(JsonNode req) throws Exception {
        ObjectNode rsp = json.createObjectNode().put("agent_enabled", true);
        List<String> problems = new ArrayList<>();
        JsonNode config = readConfig(configFile(req), problems);
        if (!problems.isEmpty()) {
            return json.writeValueAsBytes(rsp.put("error", String.join("; ", problems)));
        }
        JsonNode app = config.path("applications").path(0);
        ObjectNode first = json.createObjectNode();
        first.put("app_id", app.path("app_id").asText());
        first.put("api_key", app.path("api_key").asText());
        // The HMAC key sanitizes events; without one, the API key serves.
        first.put("hmac_key", app.path("hmac_key").asText(app.path("api_key").asText()));
        first.put("password_hmac_key", app.path("password_hmac_key").asText(null));
        first.put("allow_payloads", config.path("allow_payloads").asBoolean(app.path("allow_payloads").asBoolean(false)));
        first.put("allow_log_payloads", app.path("allow_log_payloads").asBoolean(false));
        first.put("log_file_access", app.path("log_file_access").asBoolean(false));
        first.put("max_header_size", app.path("max_header_size").asLong(8192));
        first.put("enable_json_body_inspection", app.path("enable_json_body_inspection").asBoolean(false));
        first.put("reverse_proxy", app.path("reverse_proxy").asBoolean(false));
        first.put("reverse_proxy_ip_address_header", app.path("reverse_proxy_ip_address_header").asText("X-Forwarded-For"));
        first.set("session_identifiers", app.has("session_identifiers") ? app.get("session_identifiers") : json.createArrayNode());

        String logDir = config.path("log_dir").asText(req.path("default_log_dir").asText());
        ObjectNode agentConfig = json.createObjectNode();
        agentConfig.put("agent_version", req.path("agent_version").asText());
        agentConfig.put("agent_uuid", UUID.randomUUID().toString());
        agentConfig.put("send_mode", config.path("demo_mode").asBoolean(false) ? "Demo" : "Normal");
        agentConfig.put("host_identifier", config.path("host_identifier").asText(null));
        agentConfig.put("cache_dir", config.path("cache_dir").asText(req.path("default_cache_dir").asText()));
        agentConfig.putObject("applications").set("first", first);
        agentConfig.set("disabled_instrumentation", config.has("disabled_instrumentation")
                ? config.get("disabled_instrumentation") : json.createArrayNode());
        agentConfig.put("enabled", true);
        agentConfig.put("instrument", config.path("instrument").asBoolean(true));
        agentConfig.put("update_policy", config.path("update_policy").asBoolean(true));
        agentConfig.put("push_enablements", config.path("push_enablements").asBoolean(false));
        ObjectNode logConfig = agentConfig.putObject("log_config");
        logConfig.put("enabled", config.path("log_enabled").asBoolean(true));
        logConfig.put("level", config.path("log_level").asText("Info"));
        logConfig.put("destination", "stdout".equalsIgnoreCase(config.path("log_destination").asText()) ? "StdOut" : "File");
        logConfig.put("dir", logDir);
        logConfig.put("filename", config.path("log_filename").asText("tcell.log"));
        ObjectNode jvmConfig = agentConfig.putObject("jvm_config");
        jvmConfig.set("disabled_class_instrumentation", json.createArrayNode());
        jvmConfig.put("enable_event_sources", false);
        jvmConfig.put("package_tracker_interval_ms", 60000L);
        jvmConfig.put("servlet_filter_diag", false);
        jvmConfig.put("servlet_partial_pages", false);
        jvmConfig.put("tomcat_specific_redirects", false);
        if (config.path("jvm_config").isObject()) {
            jvmConfig.setAll((ObjectNode) config.get("jvm_config"));
        }

        Agent agent = new Agent();
        agent.configDir = req.path("default_config_file_dir").asText();
        agent.config = config;
        agent.application = first;
        new File(logDir).mkdirs();
        // Opened here, before the agent's transformer is registered.
        agent.log = "StdOut".equals(logConfig.path("destination").asText()) ? System.out
                : new PrintStream(new FileOutputStream(new File(logDir, logConfig.path("filename").asText()), true), true, "UTF-8");
        agent.events = new PrintStream(new FileOutputStream(new File(logDir, "tcell_events.log"), true), true, "UTF-8");
        long pointer = nextPointer.getAndIncrement();
        agents.put(pointer, agent);
        log(agent, "INFO", Thread.currentThread().getName(), "Native library stand-in created agent for app " + first.path("app_id").asText());
        rsp.put("agent_ptr", pointer);
        rsp.set("config", agentConfig);
        return json.writeValueAsBytes(rsp);
    }

    static void testAgent(JsonNode req) {
        File configFile = configFile(req);
        File policiesFile = new File(req.path("default_config_file_dir").asText(), "policies.json");
        List<String> problems = new ArrayList<>();
        System.out.println("Config file: " + configFile);
        JsonNode config = readConfig(configFile, problems);
        if (config != null) {
            JsonNode app = config.path("applications").path(0);
            System.out.println("  app_id: " + app.path("app_id").asText("(missing)"));
            System.out.println("  api_key: " + (app.path("api_key").isMissingNode() ? "(missing)" : "(set)"));
            System.out.println("  hmac_key: " + (app.path("hmac_key").isMissingNode() ? "(missing, api_key serves)" : "(set)"));
        }
        System.out.println("Policies file: " + policiesFile);
        try {
            JsonNode policies = json.readTree(policiesFile);
            System.out.println("  enablements: " + policies.path("enablements"));
            System.out.println("  policies: " + sorted(policies.path("policies").fieldNames()));
        } catch (Exception e) {
            problems.add("Could not read " + policiesFile + ": " + e.getMessage());
        }
        for (String problem : problems) {
            System.out.println("Problem: " + problem);
        }
        System.out.println(problems.isEmpty() ? "PASSED" : "FAILED");
    }

    static Set<String> sorted(Iterator<String> names) {
        Set<String> set = new TreeSet<>();
        names.forEachRemaining(set::add);
        return set;
    }

    static byte[] generateHmacKey(JsonNode req) throws Exception {
        File configFile = configFile(req);
        ObjectNode rsp = json.createObjectNode();
        JsonNode config;
        try {
            config = json.readTree(configFile);
        } catch (Exception e) {
            return json.writeValueAsBytes(rsp.put("error", "Could not read " + configFile + ": " + e.getMessage()));
        }
        JsonNode app = config.path("applications").path(0);
        if (!app.isObject()) {
            return json.writeValueAsBytes(rsp.put("error", "No applications[0] in " + configFile));
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        ((ObjectNode) app).put("hmac_key", HexUtils.encodeHex(key));
        json.writerWithDefaultPrettyPrinter().writeValue(configFile, config);
        System.out.println("A new HMAC key was written to " + configFile);
        return json.writeValueAsBytes(rsp);
    }

    /**
     * policies.json is read again on every call, so editing it switches features while the
     * application runs.
     */
    static JsonNode readPolicies(Agent agent, ObjectNode rsp) {
        ownFileAccess.set(true);
        try {
            return json.readTree(new File(agent.configDir, "policies.json"));
        } catch (Exception e) {
            rsp.putArray("errors").add("Could not read policies.json: " + e.getMessage());
            return null;
        } finally {
            ownFileAccess.remove();
        }
    }

    /**
     * The policies for a decision, read again whenever policies.json changes.
     */
    static synchronized JsonNode current(Agent agent) {
        long modified = new File(agent.configDir, "policies.json").lastModified();
        if (agent.policies == null || modified != agent.policiesModified) {
            JsonNode policies = readPolicies(agent, json.createObjectNode());
            agent.policies = policies == null ? json.createObjectNode() : policies;
            agent.policiesModified = modified;
        }
        return agent.policies;
    }

    static boolean enabled(Agent agent, String feature) {
        return current(agent).path("enablements").path(feature).asBoolean(false);
    }

    static JsonNode policy(Agent agent, String feature) {
        return current(agent).path("policies").path(feature);
    }

    static synchronized void log(Agent agent, String level, String thread, String message) {
        agent.log.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                + " " + level + " [" + thread + "] " + message);
    }

    static synchronized void event(Agent agent, String type, JsonNode body) throws Exception {
        ObjectNode line = json.createObjectNode();
        line.put("type", type);
        line.put("time", System.currentTimeMillis());
        line.setAll(body.isObject() ? (ObjectNode) body : json.createObjectNode().set("value", body));
        agent.events.println(json.writeValueAsString(line));
    }

    static boolean checkHttpRedirect(Agent agent, JsonNode req) throws Exception {
        if (!enabled(agent, "http_redirect")) {
            return false;
        }
        String host;
        try {
            host = new URI(req.path("location_header").asText()).getHost();
        } catch (Exception e) {
            host = null;
        }
        // A relative location, or one to this server, stays.
        if (host == null || host.equalsIgnoreCase(req.path("local_server").asText())) {
            return false;
        }
        for (JsonNode allowed : policy(agent, "http_redirect").path("allowed_hosts")) {
            if (host.equalsIgnoreCase(allowed.asText())) {
                return false;
            }
        }
        ObjectNode detail = ((ObjectNode) req).deepCopy();
        detail.put("blocked", true);
        event(agent, "http_redirect", detail);
        return true;
    }

    static String scriptTag(Agent agent) {
        JsonNode src = policy(agent, "jsagentinjection").path("script_src");
        if (!enabled(agent, "jsagentinjection") || !src.isTextual()) {
            return null;
        }
        return "<script src=\"" + src.asText() + "\" tcellappid=\"" + agent.application.path("app_id").asText()
                + "\" tcellapikey=\"" + agent.application.path("api_key").asText() + "\"></script>";
    }

    static ObjectNode blocked(JsonNode policy, String ruleId, String name, String value) {
        ObjectNode status = json.createObjectNode().put("status", "Blocked");
        status.put("patches_policy_id", policy.path("policy_id").asText(null));
        status.put("rule_id", ruleId);
        if (name != null) {
            status.putArray("payload").addObject().put("name", name).put("value", value);
        }
        return status;
    }

    /**
     * A blocked IP is blocked at once. Without the parameters (the first, cheap check), a policy
     * with patterns answers Suspicious, so that the agent asks again with the whole request.
     */
    static JsonNode patches(Agent agent, JsonNode req, boolean inspect) throws Exception {
        JsonNode policy = policy(agent, "patches");
        ObjectNode status = null;
        if (enabled(agent, "patches")) {
            for (JsonNode ip : policy.path("blocked_ips")) {
                if (ip.asText().equals(req.path("remote_addr").asText())) {
                    status = blocked(policy, "blocked-ip", null, null);
                }
            }
            if (status == null && !inspect && policy.path("patterns").size() > 0) {
                return json.createObjectNode().put("status", "Suspicious");
            }
            for (JsonNode rule : policy.path("patterns")) {
                String[] match = status == null ? find(rule, req) : null;
                if (match != null) {
                    status = blocked(policy, rule.path("id").asText(), match[0], match[1]);
                }
            }
        }
        if (status == null) {
            return json.createObjectNode().put("status", "Ok");
        }
        ObjectNode detail = status.deepCopy();
        detail.put("remote_addr", req.path("remote_addr").asText());
        detail.put("method", req.path("method").asText());
        detail.put("path", req.path("path").asText());
        event(agent, "patches", detail);
        return status;
    }

    /**
     * The first parameter, header, cookie or body whose value matches the rule's pattern, as
     * {name, value, location}, or null.
     */
    static String[] find(JsonNode rule, JsonNode req) {
        Pattern pattern = Pattern.compile(rule.path("pattern").asText());
        for (String location : new String[]{"query_params", "post_params", "path_params", "headers", "cookies"}) {
            Iterator<Map.Entry<String, JsonNode>> params = req.path(location).fields();
            while (params.hasNext()) {
                Map.Entry<String, JsonNode> param = params.next();
                for (JsonNode value : param.getValue()) {
                    if (pattern.matcher(value.asText()).find()) {
                        return new String[]{param.getKey(), value.asText(), location};
                    }
                }
            }
        }
        String body = req.path("request_body").asText(null);
        if (body != null && pattern.matcher(body).find()) {
            return new String[]{"request_body", body, "body"};
        }
        return null;
    }

    static JsonNode commandInjection(Agent agent, JsonNode req) {
        String commandLine = req.path("command").asText();
        ObjectNode results = json.createObjectNode().put("full_commandline", commandLine);
        ArrayNode commands = results.putArray("commands");
        ArrayNode matches = results.putArray("matches");
        Set<String> blockedCommands = new HashSet<>();
        Set<String> reportedCommands = new HashSet<>();
        for (JsonNode blocked : policy(agent, "cmdi").path("blocked_commands")) {
            blockedCommands.add(blocked.asText());
        }
        for (JsonNode reported : policy(agent, "cmdi").path("reported_commands")) {
            reportedCommands.add(reported.asText());
        }
        boolean enabled = enabled(agent, "cmdi");
        boolean blocked = false;
        // Commands joined by ; | & are each checked by their program's base name.
        for (String part : commandLine.split("[;|&]+")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String command = words[0].substring(words[0].lastIndexOf('/') + 1);
            commands.addObject().put("command", command).put("arg_count", words.length - 1);
            if (enabled && blockedCommands.contains(command)) {
                matches.addObject().put("rule_id", "blocked-command").put("command", command);
                blocked = true;
            } else if (enabled && reportedCommands.contains(command)) {
                matches.addObject().put("rule_id", "reported-command").put("command", command);
            }
        }
        results.put("blocked", blocked);
        return results;
    }

    static void appFirewall(Agent agent, JsonNode req) throws Exception {
        if (!enabled(agent, "appfirewall")) {
            return;
        }
        for (JsonNode rule : policy(agent, "appfirewall").path("patterns")) {
            String[] match = find(rule, req);
            if (match != null) {
                detection(agent, req, rule.path("id").asText(), match[0], match[2], match[1]);
            }
        }
    }

    static void detection(Agent agent, JsonNode req, String rule, String parameter, String location, String payload) throws Exception {
        ObjectNode detection = json.createObjectNode();
        detection.put("detection_point", rule);
        detection.put("parameter", parameter);
        detection.put("location", location);
        for (String field : new String[]{"method", "path", "full_uri", "remote_addr", "route_id", "session_id", "user_id"}) {
            detection.put(field, req.path(field).asText(null));
        }
        if (agent.application.path("allow_payloads").asBoolean(false)) {
            detection.put("payload", payload);
        }
        event(agent, "appfirewall", detection);
    }

    static void errorsAndDatabaseSensor(Agent agent, JsonNode req) throws Exception {
        if (!enabled(agent, "appfirewall")) {
            return;
        }
        for (JsonNode sql : req.path("sql_exceptions")) {
            detection(agent, req, "exsql", sql.path("exception_name").asText(), "sql_exception", sql.path("exception_payload").asText(null));
        }
        if (req.path("csrf_exception").isObject()) {
            detection(agent, req, "excsrf", req.path("csrf_exception").path("exception_name").asText(), "csrf_exception", null);
        }
        long maxRows = policy(agent, "appfirewall").path("max_db_rows").asLong(Long.MAX_VALUE);
        for (JsonNode rows : req.path("database_result_sizes")) {
            if (rows.asLong() > maxRows) {
                detection(agent, req, "dbmaxrows", "rows", "database", rows.asText());
            }
        }
    }

    static boolean fileAccess(Agent agent, JsonNode req) throws Exception {
        if (Boolean.TRUE.equals(ownFileAccess.get())) {
            return false;
        }
        String path = req.path("file_path").asText();
        boolean blocked = false;
        for (JsonNode prefix : policy(agent, "file_access").path("blocked_paths")) {
            blocked |= path.startsWith(prefix.asText());
        }
        if (blocked) {
            ObjectNode detail = ((ObjectNode) req).deepCopy();
            detail.put("blocked", true);
            event(agent, "file_access", detail);
        } else if (agent.pathDiscovery && agent.discoveredPaths.add(path)) {
            event(agent, "path_discovery", req);
        }
        return blocked;
    }
}
