/*
 * Bridges Java code to a native agent library through JSON messages. Almost every wrapper method
 * follows the same path: fill a request object, serialize it with the shared mapper, copy the
 * bytes into a direct ByteBuffer, call the matching native method with that buffer and its byte
 * count, and parse any returned bytes into a response class. createNativeAgent produces the agent
 * pointer and config that NativeAgent is built from, and the calls that act on a running agent
 * take that pointer as their first argument. The nested classes are the wire shapes, so their
 * snake_case field names are the JSON keys. Most wrappers return null when the native side returns
 * no bytes, while createNativeAgent throws in that case.
 */
package io.tcell.appsensor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.tcell.configuration.AgentConfig;
import io.tcell.configuration.ConfigApiV2;
import io.tcell.events.AppSensorEvent;
import io.tcell.events.CommandInjectionEvent;
import io.tcell.events.Event;
import io.tcell.events.LoginEvent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class LibTCellAgent {
    /**
     * One mapper is shared by all requests and responses in this class and is also public, so any
     * change to its settings alters every message format at once.
     */
    public static final ObjectMapper serializer = new ObjectMapper();
    static {
        // Null fields are left out of the JSON, so an unset String or boxed field is absent rather
        // than sent as null. Primitive fields such as int and boolean are still always written
        // with their default values.
        serializer.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Native responses may carry keys that the response classes here do not declare. Those
        // keys are ignored instead of failing the parse.
        serializer.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public LibTCellAgent() { }

    /**
     * Takes a serialized CreateAgentReq and returns the bytes that createNativeAgent parses as a
     * CreateAgentRsp.
     */
    private native byte[] createAgent(ByteBuffer config, long configSize);

    private native byte[] testAgent(ByteBuffer config, long configSize);

    /**
     * This public native method shares its name with the String-based wrapper below. Java tells
     * them apart by their parameter types.
     */
    public native byte[] generateHmacKey(ByteBuffer config, long configSize);

    public static native String getVersion();

    public static native String sanitizeUri(String uri);

    /**
     * Request sent both to create and to test an agent. The directory fields are derived from a
     * single home directory.
     */
    public static class CreateAgentReq {
        /**
         * Always sent as "Jvm" unless a caller overwrites the public field.
         */
        public String agent_type = "Jvm";

        public String default_log_dir ;
        public String default_config_file_dir;
        public String default_cache_dir;
        public String default_preload_policy_file_dir;
        public String agent_version;
        public ConfigApiV2 overrides;

        /**
         * For homeDir "/opt/agent" on a '/' separator system, this gives cache "/opt/agent/cache",
         * logs "/opt/agent/logs", and uses "/opt/agent" itself for both config and preload policy
         * files.
         */
        public CreateAgentReq(String agentVersion, String homeDir, ConfigApiV2 overrides) {
            this.agent_version = agentVersion;
            // With a null homeDir, all four directory fields stay null and are left out of the
            // JSON.
            if (homeDir != null) {
                this.default_cache_dir = homeDir + File.separatorChar + "cache";
                this.default_config_file_dir = homeDir;
                this.default_log_dir = homeDir + File.separatorChar + "logs";
                this.default_preload_policy_file_dir = homeDir;
            }
            this.overrides = overrides;
        }
    }

    public static class CreateAgentException extends Exception  {
        public CreateAgentException(String message) {super(message);}
    }

    /**
     * Returns a NativeAgent, throws, or returns null, depending on which fields the native
     * response fills in. The decision is spelled out below.
     */
    public NativeAgent createNativeAgent(String homeDir, String agentVersion, ConfigApiV2 overrides) throws IOException, CreateAgentException {
        CreateAgentReq createAgentReq = new CreateAgentReq(agentVersion, homeDir, overrides);
        byte[] reqBytes = serializer.writeValueAsBytes(createAgentReq);
        // The native side receives a direct buffer so it can read the request bytes outside the
        // Java heap.
        ByteBuffer confBuf = ByteBuffer.allocateDirect(reqBytes.length);
        confBuf.put(reqBytes);
        // After put, the buffer position equals the number of bytes written, so position() serves
        // as the request length here. For a 120-byte request it is 120.
        byte[] rspBytes = createAgent(confBuf, confBuf.position());
        if (rspBytes != null) {
            CreateAgentRsp rsp = serializer.readValue(rspBytes, CreateAgentRsp.class);
            // Outcomes: error null with a pointer returns an agent; error null, enabled, and no
            // pointer throws IOException; error set and enabled throws CreateAgentException;
            // disabled with a pointer returns an agent even if error is set.
            if ( rsp.error == null || !rsp.agent_enabled ) {
                if (rsp.agent_ptr != null) {
                    return new NativeAgent(rsp.agent_ptr, this, rsp.config);
                } else if (rsp.agent_enabled) {
                    throw new IOException("Failed to create native agent, agent pointer was null.");
                }
            } else {
                throw new CreateAgentException("Failed to create native agent: " + rsp.error);
            }
        } else {
            throw new IOException("Failed to create native agent, response bytes was null.");
        }
        // Reached only when the agent is disabled and no pointer came back, so callers must handle
        // a null agent.
        return null;
    }


    /**
     * agent_ptr is boxed so that a missing key becomes null rather than 0. A missing agent_enabled
     * key becomes false, which createNativeAgent treats as disabled.
     */
    public static class CreateAgentRsp {
        public Long agent_ptr;
        public AgentConfig config;
        public boolean agent_enabled;
        public String error;
    }

    /**
     * Sends the same request shape as createNativeAgent, but discards whatever the native call
     * returns. Only serialization failures surface as IOException.
     */
    public void testAgent(String homeDir, String agentVersion, ConfigApiV2 overrides) throws IOException {
        CreateAgentReq createAgentReq = new CreateAgentReq(agentVersion, homeDir, overrides);
        byte[] reqBytes = serializer.writeValueAsBytes(createAgentReq);
        ByteBuffer confBuf = ByteBuffer.allocateDirect(reqBytes.length);
        confBuf.put(reqBytes);
        testAgent(confBuf, confBuf.position());
    }

    /**
     * Reuses the creation request without overrides, so the overrides key is omitted. A null
     * native response counts as success, and only a parsed non-null error throws.
     */
    public void generateHmacKey(String homeDir, String agentVersion) throws IOException {
        CreateAgentReq createAgentReq = new CreateAgentReq(agentVersion, homeDir, null);
        byte[] reqBytes = serializer.writeValueAsBytes(createAgentReq);
        ByteBuffer confBuf = ByteBuffer.allocateDirect(reqBytes.length);
        confBuf.put(reqBytes);
        byte[] rspBytes = generateHmacKey(confBuf, confBuf.position());
        if (rspBytes != null) {
            MaybeErrorRsp rsp = serializer.readValue(rspBytes, MaybeErrorRsp.class);
            if (rsp.error != null) throw new IOException(rsp.error);
        }
    }

    @Deprecated
    public native int checkInjection(int injectionType, ByteBuffer buffer, long bufferSize);

    /**
     * Shared response for calls whose only result is an optional error string. A null error means
     * the native side reported no problem.
     */
    public static class MaybeErrorRsp {
        public String error;
    }

    /**
     * Holds level-tagged log messages plus an optional error; toString is for debugging output.
     */
    public static class LogOutputRsp {
        public List<LogMessage> messages;
        public String error;

        @Override
        public String toString() {
            return "LogOutputRsp{" +
                    "messages=" + messages +
                    ", error='" + error + '\'' +
                    '}';
        }
    }

    public static class LogMessage {
        public String level;
        public String message;
    }

    /**
     * Policy poll result. errors and new_policies_and_enablements are each null when their keys
     * are absent from the response.
     */
    public static class PollPoliciesRsp {
        public List<String> errors;
        public PoliciesAndEnablements new_policies_and_enablements;

        @Override
        public String toString() {
            return "PollPoliciesRsp{" +
                    "errors=" + errors +
                    ", new_policies_and_enablements=" + new_policies_and_enablements +
                    '}';
        }
    }

    /**
     * Result of pushing policy JSON, carrying the enablement flags the native side reports after
     * the update.
     */
    public static class UpdatePoliciesRsp {
        public List<String> errors;
        public FeatureEnablements enablements;

    }

    /**
     * The boxed pointer is unboxed when passed to the native call, so a null agentPointer throws
     * NullPointerException before any native work. The response bytes are parsed without a null
     * check.
     */
    public PollPoliciesRsp sendPoliciesRequest(Long agentPointer) throws IOException {
        byte[] rspBytes = requestPolicies(agentPointer);
        return serializer.readValue(rspBytes, PollPoliciesRsp.class);
    }

    private native byte[] requestPolicies(long agentPointer);

    /**
     * Same shape as sendPoliciesRequest but calls a different native entry. The explicit
     * longValue() also throws on a null pointer.
     */
    public PollPoliciesRsp pollNewPolicies(Long agentPointer) throws IOException {
        byte[] rspBytes = pollNewPolicies(agentPointer.longValue());
        return serializer.readValue(rspBytes, PollPoliciesRsp.class);
    }

    private native byte[] pollNewPolicies(long agentPointer);

    private native byte[] updatePolicies(long agentPointer, ByteBuffer policiesJson, long jsonLength);

    /**
     * policyBytes must already be serialized JSON. It is copied as is, with no mapper step, and
     * its length is passed as the size.
     */
    UpdatePoliciesRsp updatePolicies(Long agentPointer, byte[] policyBytes) throws IOException {
        ByteBuffer buf = ByteBuffer.allocateDirect(policyBytes.length);
        buf.put(policyBytes);
        byte[] rspBuf = updatePolicies(agentPointer, buf, policyBytes.length);
        if ( rspBuf != null ) {
            return serializer.readValue(rspBuf, UpdatePoliciesRsp.class);
        }
        return null;
    }

    /**
     * Sends one route's timing in milliseconds. Returns null when the native side gives back no
     * bytes.
     */
    public MaybeErrorRsp reportRouteTiming(long agentPointer, String routeId, long timingMs) throws IOException {
        RouteTimingReq req = new RouteTimingReq();
        req.route_id = routeId;
        req.timing_ms = timingMs;
        byte[] reqBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqBytes.length);
        buf.put(reqBytes);
        byte[] rspBytes = reportRouteTiming(agentPointer, buf, reqBytes.length);
        if (rspBytes != null) {
            return serializer.readValue(rspBytes, MaybeErrorRsp.class);
        }
        return null;
    }

    /**
     * timing_ms is primitive, so it is always present in the JSON even when it is 0.
     */
    public static class RouteTimingReq {
        public String route_id;
        public long timing_ms;
    }

    private native byte[] reportRouteTiming(long agentPointer, ByteBuffer req, long reqLen);

    /**
     * Any of these four strings that is null is left out of the request.
     */
    public static class SessionMetricReq {
        public String session_id;
        public String user_id;
        public String user_agent;
        public String ip;

    }

    private native byte[] reportSessionMetric(long agentPointer, ByteBuffer req, long reqLen);

    /**
     * Fills a SessionMetricReq field by field; the ip argument goes into the ip key.
     */
    public MaybeErrorRsp reportSessionMetric(long agentPointer, String sessionId, String userId, String userAgent, String ip) throws IOException {
        SessionMetricReq req = new SessionMetricReq();
        req.session_id = sessionId;
        req.user_id = userId;
        req.user_agent = userAgent;
        req.ip = ip;
        byte[] reqBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqBytes.length);
        buf.put(reqBytes);
        byte[] rspBytes = reportSessionMetric(agentPointer, buf, reqBytes.length);
        if (rspBytes != null) {
            return serializer.readValue(rspBytes, MaybeErrorRsp.class);
        }
        return null;
    }

    /**
     * policies stays a raw JsonNode tree, so its structure is never checked here and passes
     * through as parsed.
     */
    public static class PoliciesAndEnablements {
        public JsonNode policies;
        public FeatureEnablements enablements;

        @Override
        public String toString() {
            return "PoliciesAndEnablements{" +
                    "policies=" + policies +
                    ", enablements=" + enablements +
                    '}';
        }
    }

    /**
     * Each flag is a primitive boolean, so a key missing from the native JSON reads as false,
     * meaning disabled.
     */
    public static class FeatureEnablements {
        public boolean patches;
        public boolean appfirewall;
        public boolean cmdi;
        public boolean headers;
        public boolean jsagentinjection;
        public boolean session_hijacking;
        public boolean http_redirect;
        public boolean file_access;
        public boolean xml_body_inspection;
        public boolean login_success_enabled;
        public boolean login_failed_enabled;
        public boolean system_send_routes;
        public boolean system_send_lfi_path_discovery;

        /**
         * The string covers ten flags; file_access, system_send_routes and
         * system_send_lfi_path_discovery do not appear in it.
         */
        @Override
        public String toString() {
            return "FeatureEnablements{" +
                    "patches=" + patches +
                    ", appfirewall=" + appfirewall +
                    ", cmdi=" + cmdi +
                    ", headers=" + headers +
                    ", jsagentinjection=" + jsagentinjection +
                    ", session_hijacking=" + session_hijacking +
                    ", http_redirect=" + http_redirect +
                    ", xml_body_inspection=" + xml_body_inspection +
                    ", login_success_enabled=" + login_success_enabled +
                    ", login_failed_enabled=" + login_failed_enabled +
                    '}';
        }
    }

    /**
     * Jackson matches these by exact constant name. A status string other than Ok, Blocked or
     * Suspicious makes the response parse throw.
     */
    public enum BlockStatusType {
        Ok,
        Blocked,
        Suspicious,
    }

    /**
     * Outcome of a patches check. payload is a list of string maps whose keys are defined by the
     * native side.
     */
    public static class BlockStatus {
        public BlockStatusType status;
        public String patches_policy_id;
        public String rule_id;
        public String regex_pid;
        public List<HashMap<String, String>> payload;
    }

    /**
     * status_code is boxed, so a null code is omitted instead of being sent as 0.
     */
    public static class HttpRedirectReq {
        public String method;
        public String path;
        public String remote_addr;
        public String full_uri;
        public String route_id;
        public String session_id;
        public String user_id;
        public String location_header;
        public String local_server;
        public Integer status_code;
    }

    /**
     * block is boxed and is null when the response has no block key, so callers must not unbox it
     * blindly.
     */
    public static class HttpRedirectRsp {
        public Boolean block;
        public String error;
    }

    /**
     * Maps the Java arguments onto the request keys: ip becomes remote_addr and unparsedUri
     * becomes full_uri. Returns null if the native side returns no bytes.
     */
    HttpRedirectRsp checkHttpRedirect(Long agentPointer, String locationHeader, String localServerName, String method, String routeId,
                                             String sessionId, String ip, String userId, String unparsedUri, String path, Integer statusCode) throws IOException {
        HttpRedirectReq req = new HttpRedirectReq();
        req.location_header = locationHeader;
        req.local_server = localServerName;
        req.method = method;
        req.route_id = routeId;
        req.session_id = sessionId;
        req.remote_addr = ip;
        req.user_id = userId;
        req.full_uri = unparsedUri;
        req.path = path;
        req.status_code = statusCode;
        byte[] reqBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqBytes.length);
        buf.put(reqBytes);
        byte[] rspBytes = checkHttpRedirect(agentPointer, buf, reqBytes.length);
        if (rspBytes != null) {
            return serializer.readValue(rspBytes, HttpRedirectRsp.class);
        }
        return null;
    }

    private native byte[] checkHttpRedirect(long agentPointer, ByteBuffer location, long locationLength);

    /**
     * Either apply_response or error is expected to be filled in. Both are nullable after parsing.
     */
    public static class PatchesResponse {
        public BlockStatus apply_response;
        public String error;
    }

    /**
     * Request for the response headers to add. Null fields are omitted.
     */
    public static class GetHeadersReq {
        public String method;
        public String path;
        public String session_id;
        public String route_id;
    }

    public static class Header {
        public String name;
        public String value;
    }

    /**
     * headers and errors can both come back filled; errors is a list, not a single string.
     */
    public static class GetHeadersRsp {
        public List<Header> headers;
        public List<String> errors;

    }

    /**
     * Serializes the method, path, session and route. The boxed agentPointer is unboxed for the
     * native call, so it throws on null.
     */
    GetHeadersRsp getHeaders(Long agentPointer, String method, String path, String sessionId, String routeId) throws IOException {
        GetHeadersReq req = new GetHeadersReq();
        req.method = method;
        req.path = path;
        req.session_id = sessionId;
        req.route_id = routeId;
        byte[] reqResBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBytes = getHeaders(agentPointer, buf, reqResBytes.length);
        if (rspBytes != null) {
            return serializer.readValue(rspBytes, GetHeadersRsp.class);
        }
        return null;
    }

    private native byte[] getHeaders(long agentPointer, ByteBuffer buffer, long bufferSize);

    public static class GetJsAgentTagReq {
        public String method;
        public String path;
    }

    /**
     * Asks the native side for the script tag to inject for this method and path. script_tag is
     * null when absent from the response.
     */
    GetJsAgentTagRsp getJsAgentScriptTag(Long agentPointer, String method, String path) throws IOException {
        GetJsAgentTagReq req = new GetJsAgentTagReq();
        req.method = method;
        req.path = path;
        byte[] reqResBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBytes = getJsAgentScriptTag(agentPointer, buf, reqResBytes.length);
        if (rspBytes != null) {
            return serializer.readValue(rspBytes, GetJsAgentTagRsp.class);
        }
        return null;
    }

    public static class GetJsAgentTagRsp {
        public String script_tag;
        public String error;
    }

    private native byte[] getJsAgentScriptTag(long agentPointer, ByteBuffer buffer, long bufferSize);

    private native byte[] sendSanitizedEvents(long agentPointer, ByteBuffer events, long eventsSize);

    /**
     * Wraps the event list under an "events" key instead of sending a bare JSON array.
     */
    public static class SendSanitizedEventsReq {
        public List<Event> events;

    }

    /**
     * Each Event is serialized by the shared mapper, so its own JSON shape decides what reaches
     * the native side. Returns null on an empty native response.
     */
    MaybeErrorRsp sendSanitizedEvents(long agentPointer, List<Event> events) throws IOException {
        SendSanitizedEventsReq req = new SendSanitizedEventsReq();
        req.events = events;
        byte[] eventsBytes = serializer.writeValueAsBytes(req);
        ByteBuffer buf = ByteBuffer.allocateDirect(eventsBytes.length);
        buf.put(eventsBytes);
        byte[] rspBuf = sendSanitizedEvents(agentPointer, buf, eventsBytes.length);
        if ( rspBuf != null ) {
            return serializer.readValue(rspBuf, MaybeErrorRsp.class);
        }
        return null;
    }

    /**
     * Takes an int length, unlike most native methods here, and returns a plain boolean instead of
     * JSON bytes.
     */
    private native boolean reportRouteInfo(long agentPointer, ByteBuffer buffer, int bufferSize);

    /**
     * Pairs an optional error with the parsed command and argument-count list.
     */
    public static class CommandAndArgCountStatus {
        public String error;
        public List<CommandInjectionEvent.CommandAndArgCount> commands;
    }

    private native byte[] logMessage(long agentPointer, ByteBuffer logMsg, long logMsgSize);

    private native byte[] logPayload(long agentPointer, ByteBuffer logPayload, long payloadSize);

    /**
     * Never throws a checked exception. Serialization and parse failures are turned into a
     * MaybeErrorRsp whose error holds the exception message, and null is returned when the native
     * side returns no bytes.
     */
    public MaybeErrorRsp logMessage(long agentPointer, String level, String thread, String message) {
        LogMessageData msg = new LogMessageData();
        msg.level = level;
        msg.thread = thread;
        msg.message = message;
        byte[] reqResBytes;
        try {
            reqResBytes = serializer.writeValueAsBytes(msg);
        } catch (JsonProcessingException e) {
            MaybeErrorRsp errorRsp = new MaybeErrorRsp();
            errorRsp.error = "Failed to serialize LogMessageData: " + e.getMessage();
            return errorRsp;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBytes = logMessage(agentPointer, buf, reqResBytes.length);
        if (rspBytes != null) {
            try {
                return serializer.readValue(rspBytes, MaybeErrorRsp.class);
            } catch (IOException e) {
                MaybeErrorRsp errorRsp = new MaybeErrorRsp();
                errorRsp.error = "Failed to deserialize response to logMessage: " + e.getMessage();
                return errorRsp;
            }
        }
        return null;
    }

    /**
     * Same flow as logMessage, but the payload travels in the message key and the call goes to the
     * native logPayload entry.
     */
    public MaybeErrorRsp logPayload(long agentPointer, String level, String thread, String payload) {
        LogMessageData msg = new LogMessageData();
        msg.level = level;
        msg.thread = thread;
        msg.message = payload;
        byte[] reqResBytes;
        try {
            reqResBytes = serializer.writeValueAsBytes(msg);
        } catch (JsonProcessingException e) {
            MaybeErrorRsp errorRsp = new MaybeErrorRsp();
            errorRsp.error = "Failed to serialize LogMessageData: " + e.getMessage();
            return errorRsp;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBytes = logPayload(agentPointer, buf, reqResBytes.length);
        if (rspBytes != null) {
            try {
                return serializer.readValue(rspBytes, MaybeErrorRsp.class);
            } catch (IOException e) {
                MaybeErrorRsp errorRsp = new MaybeErrorRsp();
                errorRsp.error = "Failed to deserialize response to logMessage: " + e.getMessage();
                return errorRsp;
            }
        }
        return null;
    }

    // Diagnostic messages are sent through the native payload log channel.
    public MaybeErrorRsp logDiagnostic(long agentPointer, String level, String thread, String diagnosticMessage) {
        // Builds the same LogMessageData as the other two log wrappers, with the diagnostic text
        // in message.
        LogMessageData msg = new LogMessageData();
        msg.level = level;
        msg.thread = thread;
        msg.message = diagnosticMessage;
        byte[] reqResBytes;
        try {
            reqResBytes = serializer.writeValueAsBytes(msg);
        } catch (JsonProcessingException e) {
            MaybeErrorRsp errorRsp = new MaybeErrorRsp();
            errorRsp.error = "Failed to serialize LogMessageData: " + e.getMessage();
            return errorRsp;
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        // The returned error strings mirror logMessage, so a caller cannot tell from the text
        // alone which of the three wrappers failed.
        byte[] rspBytes = logPayload(agentPointer, buf, reqResBytes.length);
        if (rspBytes != null) {
            try {
                return serializer.readValue(rspBytes, MaybeErrorRsp.class);
            } catch (IOException e) {
                MaybeErrorRsp errorRsp = new MaybeErrorRsp();
                errorRsp.error = "Failed to deserialize response to logMessage: " + e.getMessage();
                return errorRsp;
            }
        }
        return null;
    }

    /**
     * Wire shape shared by the message, payload and diagnostic log calls. thread carries the
     * caller's thread label.
     */
    public static class LogMessageData {
        public String level;
        public String message;
        public String thread;
    }

    /**
     * policy_ptr and enabled are boxed, so both are null when their keys are absent.
     */
    public static class PolicyCreationResponse {
        public Boolean enabled;
        public String error;
        public Long policy_ptr;
    }

    /**
     * arg_count is primitive and reads as 0 when the key is missing.
     */
    public static class CommandInfo {
        public String command;
        public int arg_count;
    }

    /**
     * Package-private request for command injection checks. It carries the full command string
     * along with the HTTP method and path it ran under.
     */
    static class CommandExeInfo implements Serializable {
        public String command;
        public String method;
        public String path;

        CommandExeInfo(String commandString, String method, String path) {
            this.command = commandString;
            this.method = method;
            this.path = path;
        }
    }

    /**
     * One matched rule, paired with the command that triggered it.
     */
    public static class CommandInjectionMatch {
        public String rule_id;
        public String command;
    }

    /**
     * blocked reads as false if the key is missing; full_commandline holds the whole command text
     * the native side evaluated.
     */
    public static class CommandInjectionApplyResults {
        public boolean blocked;
        public List<CommandInfo> commands;
        public List<CommandInjectionMatch> matches;
        public String full_commandline;
    }

    public static class CommandInjectionApplyResponse {
        public String error;
        public CommandInjectionApplyResults apply_response;
    }

    /**
     * Request shape for a single named value and its location within a route.
     */
    public static class CheckAppFirewallReq {
        public String name;
        public String route_id;
        public String method;
        public String uri_path;
        public String location;
        public String value;
    }

    /**
     * Name and payload text of one captured exception.
     */
    public static class ExceptionInfo {
        public String exception_name;
        public String exception_payload;
    }

    /**
     * Collects SQL exceptions, an optional CSRF exception and database result sizes for one
     * request, so they can be checked together by applyAppFirewallOnErrorsAndDatabaseSensor.
     */
    public static class ErrorsAndDatabaseSensor {
        public List<ExceptionInfo> sql_exceptions;
        public ExceptionInfo csrf_exception;
        public List<Integer> database_result_sizes;
        public String method;
        public String path;
        public String full_uri;
        public String remote_addr;
        public String route_id;
        public String session_id;
        public String user_id;
    }

    /**
     * Shared request shape for the patches and app firewall calls. Each caller fills only the
     * fields it needs. status_code is primitive, so it is always sent and is 0 when unset.
     */
    public static class RequestResponse {
        public String method;
        public String route_id;
        public String path;
        public Map<String, List<String>> query_params;
        public Map<String, List<String>> post_params;
        public Map<String, List<String>> headers;
        public Map<String, List<String>> cookies;
        public Map<String, List<String>> path_params;
        public String remote_addr;
        public String full_uri;
        public String session_id;
        public int status_code;
        public String user_agent;
        public String user_id;
        public Long request_bytes_length;
        public Long response_bytes_length;
        public String request_body;
        public String content_type;
    }

    /**
     * Detection record; payload_truncated is boxed and is omitted when null.
     */
    public static class AppFirewallDetection {
        public String detection_point;
        public String method;
        public String parameter;
        public String uri;
        public String full_uri;
        public String remote_address;
        public String route_id;
        public String session_id;
        public String user_id;
        public String pattern;
        public AppSensorEvent.AppSensorEventMeta meta;
        public String payload;
        public String full_payload;
        public Boolean payload_truncated;
    }

    public static class CheckAppFirewallRsp {
        public String error;
    }

    enum SendMode {
        Normal,
        Demo,
        Test,
    }


    /**
     * Serialized by constant name. FileAccessRequest converts incoming strings to these constants
     * with valueOf.
     */
    public enum DirectoryClassification {
        System, Framework, Runtime, Temp, TCell, Home, Unknown
    }

    enum FileOpenMode {
        Read, Write, ReadWrite
    }

    /**
     * Describes one file open for the file access check. The Java fields become the JSON keys.
     */
    public static class FileAccessRequest implements Serializable {
        public String file_path;
        public DirectoryClassification dir_classification;
        public FileOpenMode mode;
        public String opener_class;
        public String remote_address;
        public String full_uri;
        public String request_path;
        public String method;
        public String route_id;
        public String user_id;
        public String session_id;

        /**
         * mode and dirType must exactly match a constant name, such as "ReadWrite" or "Temp". Any
         * other string makes valueOf throw IllegalArgumentException, and a null throws
         * NullPointerException, so the constructor fails before any native call.
         */
        public FileAccessRequest(String path, String openingClass, String mode, String dirType,
                                 String remoteAddress, String unparsedURI, String requestPath,
                                 String method, String routeId, String userId, String sessionID) {
            this.file_path = path;
            this.opener_class = openingClass;
            this.mode = FileOpenMode.valueOf(mode);
            this.dir_classification = DirectoryClassification.valueOf(dirType);
            this.remote_address = remoteAddress;
            this.full_uri = unparsedURI;
            this.request_path = requestPath;
            this.method = method;
            this.route_id = routeId;
            this.user_id = userId;
            this.session_id = sessionID;
        }

        /**
         * Equality compares all eleven fields, and hashCode below hashes the same eleven, so equal
         * requests collapse to one entry in hash-based collections.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FileAccessRequest that = (FileAccessRequest) o;
            return Objects.equals(file_path, that.file_path) && dir_classification == that.dir_classification && mode == that.mode && Objects.equals(opener_class, that.opener_class) && Objects.equals(remote_address, that.remote_address) && Objects.equals(full_uri, that.full_uri) && Objects.equals(request_path, that.request_path) && Objects.equals(method, that.method) && Objects.equals(route_id, that.route_id) && Objects.equals(user_id, that.user_id) && Objects.equals(session_id, that.session_id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(file_path, dir_classification, mode, opener_class, remote_address, full_uri, request_path, method, route_id, user_id, session_id);
        }
    }

    public static class FileAccessApplyResponse {
        public String error;
        public boolean blocked;
    }

    /**
     * Route description sent in a list by reportRouteInfo. The no-argument constructor lets
     * Jackson and other callers fill the fields afterward.
     */
    public static class RouteInfo implements Serializable {
        public String method;
        public String uri;
        public List<ParamInfo> path_params;
        public List<ParamInfo> request_params;
        public Set<?> request_content_type;
        public String destination;
        public String handler_method;
        public String legacy_rid;
        public Map<?, ?> metadata;

        public RouteInfo() {}

        public RouteInfo(String method, String uri, List<ParamInfo> path_params, List<ParamInfo> request_params, String destination, String handler_method, String legacy_rid, Set<?> request_content_type, Map<?, ?> metadata) {
            this.method = method;
            this.uri = uri;
            this.path_params = path_params;
            this.request_params = request_params;
            this.destination = destination;
            this.handler_method = handler_method;
            this.legacy_rid = legacy_rid;
            this.request_content_type = request_content_type;
            this.metadata = metadata;
        }

        /**
         * Two routes that differ only in request_content_type or metadata are equal. hashCode uses
         * the same seven fields, so the two stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RouteInfo routeInfo = (RouteInfo) o;
            return Objects.equals(method, routeInfo.method) && Objects.equals(uri, routeInfo.uri) && Objects.equals(path_params, routeInfo.path_params) && Objects.equals(request_params, routeInfo.request_params) && Objects.equals(destination, routeInfo.destination)  && Objects.equals(handler_method, routeInfo.handler_method) && Objects.equals(legacy_rid, routeInfo.legacy_rid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(method, uri, path_params, request_params, destination, handler_method, legacy_rid);
        }
    }

    /**
     * One path or request parameter. The name may embed a pattern after a colon.
     */
    public static class ParamInfo {
        public String name;
        public String type;
        public String pattern;
        public boolean required;

        /**
         * Builds one ParamInfo per entry of namesToTypes, looking up the required flag by the same
         * key in nameToRequireds. A missing flag defaults to true, and a present value must be a
         * Boolean or the cast throws ClassCastException. A null key becomes the name "null", and
         * output order follows the iteration order of namesToTypes.
         */
        public static List<ParamInfo> from(Map<?, ?> namesToTypes, Map<?, ?> nameToRequireds) {
            Set<? extends Map.Entry<?, ?>> entries = namesToTypes.entrySet();
            List<ParamInfo> results = new ArrayList<>();
            for (Map.Entry<?, ?> entry : entries) {
                Object key = entry.getKey();
                Object required = nameToRequireds.get(key);
                results.add(
                        new ParamInfo(
                                key == null ? "null" : key.toString(),
                                convertType(entry.getValue()),
                                required == null ? Boolean.TRUE : (Boolean) required
                        ));
            }
            return results;
        }

        /**
         * Defaults are name "null", type "unknown" and required true.
         */
        public ParamInfo() { this(null);}
        public ParamInfo(String name) { this(name, "unknown", true); }
        public ParamInfo(String name, String type, boolean required) {
            // Turning a null name into "null" keeps the split below from throwing.
            if (name == null) name = "null";
            // "id:\\d+" gives name "id" and pattern "\\d+". "a:b:c" keeps only "a" and "b", and a
            // name without a colon leaves pattern null.
            String[] namePattern = name.split(":");
            this.name = namePattern[0];
            if (namePattern.length > 1) this.pattern = namePattern[1];
            this.type = type;
            this.required = required;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ParamInfo paramInfo = (ParamInfo) o;
            // required is not compared, so two params differing only in that flag are equal.
            // hashCode leaves it out too.
            return Objects.equals(name, paramInfo.name) && Objects.equals(type, paramInfo.type) && Objects.equals(pattern, paramInfo.pattern);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, pattern);
        }

        /**
         * Only Class values are recognised; any other object, including null, gives "unknown". For
         * example, int.class and Long.class both give "integer", and double.class gives "float".
         */
        static String convertType(Object type) {
            if (!(type instanceof Class)) return "unknown";
            String t = ((Class<?>) type).getName();
            switch (t) {
                case "byte":
                case "java.lang.Byte":
                case "short":
                case "java.lang.Short":
                case "int":
                case "java.lang.Integer":
                case "long":
                case "java.lang.Long":
                    return "integer";

                case "float":
                case "java.lang.Float":
                case "double":
                case "java.lang.Double":
                    return "float";
                case "java.lang.String":
                    return "string";
                case "boolean":
                case "java.lang.Boolean":
                    return "boolean";
                case "char":
                case "java.lang.Character":
                    return "char";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Returns an int status that reportLogin does not read.
     */
    private native int loginFraudApply(long agentPointer, ByteBuffer loginInfo, long loginInfoSize);

    private native byte[] patchesIsRequestSuspicious(long agentPointer, ByteBuffer request, long requestBufSize);

    private native byte[] patchesInspectRequest(long agentPointer, ByteBuffer request, long requestBufSize);

    private native byte[] getCommandInjectionWithPathMatches(long agentPointer, ByteBuffer buffer, long bufferSize);

    /**
     * Sends the command with its method and path, and passes the buffer position, which equals the
     * byte count, as the length. Returns null on an empty native response.
     */
    CommandInjectionApplyResponse getCommandInjectionMatches(long agentPointer, String commandString, String method, String path) throws IOException {
        CommandExeInfo cmdInfo = new CommandExeInfo(commandString, method, path);
        byte[] cmdInfoBytes = serializer.writeValueAsBytes(cmdInfo);
        ByteBuffer buf = ByteBuffer.allocateDirect(cmdInfoBytes.length);
        buf.put(cmdInfoBytes);
        byte[] rspBuf = getCommandInjectionWithPathMatches(agentPointer, buf, buf.position());
        if (rspBuf != null) {
            return serializer.readValue(rspBuf, CommandInjectionApplyResponse.class);
        }
        return null;
    }

    /**
     * Fills only remote_addr, path and method. The other RequestResponse fields are omitted,
     * except status_code, which goes out as 0.
     */
    PatchesResponse patchesIsIpPathSuspicious(Long agentPointer, String ip, String method, String path) throws IOException {
        RequestResponse reqRes = new RequestResponse();
        reqRes.remote_addr = ip;
        reqRes.path = path;
        reqRes.method = method;
        byte[] reqResBytes = serializer.writeValueAsBytes(reqRes);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBytes = patchesIsRequestSuspicious(agentPointer, buf, reqResBytes.length);
        if ( rspBytes != null ) {
            return serializer.readValue(rspBytes, PatchesResponse.class);
        }
        return null;
    }

    private native byte[] performAppFirewallInspection(long agentPointer, ByteBuffer input, long inputSize);
    /**
     * Sends a caller-built RequestResponse unchanged. An empty native response gives null, and a
     * parsed response with a null error means no error was reported.
     */
    CheckAppFirewallRsp performAppFirewallInspection(long agentPtr, RequestResponse reqrsp) throws IOException {
        byte[] buf = serializer.writeValueAsBytes(reqrsp);
        ByteBuffer directBuf = ByteBuffer.allocateDirect(buf.length);
        directBuf.put(buf);
        byte[] rspBuf = performAppFirewallInspection(agentPtr, directBuf, directBuf.position());
        if (rspBuf != null) {
            return serializer.readValue(rspBuf, CheckAppFirewallRsp.class);
        }
        return null;
    }

    /**
     * Same flow as performAppFirewallInspection, but it serializes the errors-and-database record
     * and calls its own native entry.
     */
    CheckAppFirewallRsp applyAppFirewallOnErrorsAndDatabaseSensor(long agentPtr, ErrorsAndDatabaseSensor sensor) throws IOException {
        byte[] buf = serializer.writeValueAsBytes(sensor);
        ByteBuffer directBuf = ByteBuffer.allocateDirect(buf.length);
        directBuf.put(buf);
        byte[] rspBuf = applyAppFirewallOnErrorsAndDatabaseSensor(agentPtr, directBuf, directBuf.position());
        if (rspBuf != null) {
            return serializer.readValue(rspBuf, CheckAppFirewallRsp.class);
        }
        return null;
    }

    private native byte[] applyAppFirewallOnErrorsAndDatabaseSensor(long agentPointer, ByteBuffer request, long requestBufSize);

    private native byte[] fileAccessOnOpen(long agentPointer, ByteBuffer request, long requestBufSize);

    /**
     * Serializes the request as is. blocked reads as false if the response omits it.
     */
    public FileAccessApplyResponse fileAccessOnOpen(long agentPtr, FileAccessRequest r) throws IOException {
        byte[] buf = serializer.writeValueAsBytes(r);
        ByteBuffer directBuf = ByteBuffer.allocateDirect(buf.length);
        directBuf.put(buf);
        byte[] rspBuf = fileAccessOnOpen(agentPtr, directBuf, directBuf.position());
        if (rspBuf != null) {
            return serializer.readValue(rspBuf, FileAccessApplyResponse.class);
        }
        return null;
    }

    private native byte[] startPathDiscovery0(long policyPtr);

    /**
     * Passes the agent pointer straight to the native call and parses an optional error from the
     * result.
     */
    public MaybeErrorRsp startPathDiscovery(long agentPtr) throws IOException {
        byte[] rspBuf = startPathDiscovery0(agentPtr);
        if (rspBuf != null) {
            return serializer.readValue(rspBuf, MaybeErrorRsp.class);
        }
        return null;
    }

    /**
     * Fills the request fields of a RequestResponse. The header and cookie maps map each name to a
     * list of values.
     */
    PatchesResponse performPatchesInspection(long agentPointer, String ip, String method, String path, String uri, Map<String, List<String>> queryParams, Map<String, List<String>> postParams, Map<String, List<String>> headersMap, Map<String, List<String>> cookiesMap, String jsonBody) throws IOException {
        RequestResponse reqRes = new RequestResponse();
        reqRes.remote_addr = ip;
        reqRes.method = method;
        reqRes.full_uri = uri;
        reqRes.path = path;
        reqRes.query_params = queryParams;
        reqRes.post_params = postParams;
        reqRes.headers = headersMap;
        reqRes.cookies = cookiesMap;
        reqRes.request_body = jsonBody;
        // The content type is set only when a body is present, and a body is always labelled as
        // JSON. With no body, both keys are omitted.
        reqRes.content_type = jsonBody != null ? "application/json" : null ;

        byte[] reqResBytes = serializer.writeValueAsBytes(reqRes);
        ByteBuffer buf = ByteBuffer.allocateDirect(reqResBytes.length);
        buf.put(reqResBytes);
        byte[] rspBuf = patchesInspectRequest(agentPointer, buf, buf.position());
        if ( rspBuf != null ) {
            return serializer.readValue(rspBuf, PatchesResponse.class);
        }
        return null;
    }

    /**
     * Several fields are declared on one line each, but each is still its own JSON key. event_name
     * is written by constant name.
     */
    public static class LoginInfo {
        enum EventName {Success , Failure}
        public EventName event_name;
        public String user_agent, remote_address;
        public List<String> header_keys;
        public String session_id, user_id, password;
        public Boolean user_valid;
        public String full_uri, referrer;
    }

    /**
     * Copies the login event into LoginInfo, including the password and header keys, then hands it
     * to the native login check. Only serialization failures reach the caller.
     */
    public void reportLogin (long agentPtr, LoginEvent loginEvent) throws JsonProcessingException {
        LoginInfo loginInfo = new LoginInfo();
        if (loginEvent.isLoginSuccessful()) {
            loginInfo.event_name = LoginInfo.EventName.Success;
        }
        else {
            loginInfo.event_name = LoginInfo.EventName.Failure;
        }
        loginInfo.user_agent = loginEvent.getUserAgent();
        loginInfo.remote_address = loginEvent.getRemoteAddr();
        loginInfo.header_keys = loginEvent.getHeaderKeys();
        loginInfo.session_id = loginEvent.getSession();
        loginInfo.user_id = loginEvent.getUserId();
        loginInfo.password = loginEvent.getPassword();
        loginInfo.user_valid = loginEvent.isUserValid();
        loginInfo.full_uri = loginEvent.getRequestUri();
        loginInfo.referrer = loginEvent.getReferrer();

        byte[] loginInfoBytes = serializer.writeValueAsBytes(loginInfo);
        ByteBuffer loginInfoBuf = ByteBuffer.allocateDirect(loginInfoBytes.length);
        loginInfoBuf.put(loginInfoBytes);
        // The native status code is discarded, so this method cannot report whether the native
        // side accepted the login data.
        loginFraudApply(agentPtr, loginInfoBuf, loginInfoBuf.position());
    }

    /**
     * Serializes the list itself as a bare JSON array and returns the native boolean as is. The
     * int position serves as the length for the int-sized native parameter.
     */
    public boolean reportRouteInfo(long agentPtr, List<RouteInfo> routeInfoList) throws JsonProcessingException {
        byte[] routeInfoBytes = serializer.writeValueAsBytes(routeInfoList);
        ByteBuffer routeInfoBuf = ByteBuffer.allocateDirect(routeInfoBytes.length);
        routeInfoBuf.put(routeInfoBytes);
        return reportRouteInfo(agentPtr, routeInfoBuf, routeInfoBuf.position());
    }

}
