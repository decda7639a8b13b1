/*
 * Wraps a native agent library behind plain Java calls, passing the stored agent handle as the
 * first argument of every library call. Most lookup and reporting methods share one pattern: call
 * the library, treat a null response or a set error field as a failure, log it through logMessage,
 * and return null or false rather than throw. The policy methods and the firewall and file-access
 * pass-throughs instead let IOException reach the caller. Log output is itself sent back through
 * the same library, filtered by the configured level, so every error path here depends on
 * agentPtr, agentLib and config. Route reporting expands each URI and HTTP method pair into its
 * own record before one batch call.
 */
package io.tcell.appsensor;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.tcell.configuration.AgentConfig;
import io.tcell.events.Event;
import io.tcell.events.LoginEvent;
import io.tcell.http.responses.PolicyResponse;
import io.tcell.log.Level;
import io.tcell.util.RouteUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This wraps the native library agent functions for easy of use and sanity
 * checking.
 */
public class NativeAgent {
    /**
     * Opaque handle for the native agent, passed unchanged as the first argument to every agentLib
     * call in this class, including logging.
     */
    private final long agentPtr;
    private final LibTCellAgent agentLib;
    /**
     * Read by logMessage for its level threshold and by logDiagnostic for the servlet_filter_diag
     * switch; nothing else here consults it.
     */
    private final AgentConfig config;
    private final ReentrantLock routeInfoWriteLock = new ReentrantLock();

    /**
     * Stores the collaborators as given; all are final, so an instance stays bound to one native
     * handle, library and configuration for its whole life.
     */
    public NativeAgent(long agentPointer, LibTCellAgent agentLib, AgentConfig config)
    {
        this.agentPtr = agentPointer;
        this.agentLib = agentLib;
        this.config = config;
    }

    public AgentConfig getConfig() {
        return config;
    }

    /*
     * JS Related
     */




    /*
     * Get the script tag to be returned as HTML
     */
    public String getJsAgentScriptTag(String method, String path)
    {
        try {
            LibTCellAgent.GetJsAgentTagRsp rsp = this.agentLib.getJsAgentScriptTag(this.agentPtr, method, path);

            // A null response, an error string and an IOException all end in a null return, so a
            // null result alone does not say which failure happened.
            if(rsp == null)
            {
                logMessageFromThisClass(Level.ERROR, "Native library returned null response for getJsAgentScriptTag", null);
                return null;
            }

            if(rsp.error != null)
            {
                logMessageFromThisClass(Level.ERROR, "Error from native lib when getting JS agent script tag: " + rsp.error, null);
                return null;
            }

            // script_tag is returned as is, so it can also be null when the library sets neither
            // it nor error.
            return rsp.script_tag;
        } catch (IOException e)
        {
            logMessageFromThisClass(Level.ERROR, "Exception when getting the JS agent script tag", e);
            return null;
        }
    }

    /**
     * Reports to agent the timing of a route/controller for app sensor analysis.
     *
     * @param routeId  ID of the route/service
     * @param timingMs Number of milliseconds request took in route/service
     */
    public void reportRouteTiming(String routeId, long timingMs) {
        try {
            LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.reportRouteTiming(this.agentPtr, routeId, timingMs);
            // A null response is ignored here because there is no result to hand back; only an
            // explicit error string is logged.
            if (rsp != null && rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error when reporting route timing: " + rsp.error, null);
            }
        } catch (IOException e) {
            // The IOException is logged and swallowed, so a failed timing report does not reach
            // the caller.
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }
    }

    /**
     * Send the session metric to the tCell agent.
     *
     * @param sessionId  Session id of the request. Null if not supported or nonblank string.
     * @param userId     User id of the request. Null if not supported or nonblank string.
     * @param userAgent  User agent of the request. Null if not supported.
     * @param ip         IP address of the request. Null if not supported.
     */
    public void reportSessionMetric(String sessionId, String userId, String userAgent, String ip) {
        try {
            LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.reportSessionMetric(this.agentPtr, sessionId, userId, userAgent, ip);
            // Same handling as reportRouteTiming: only a non-null error field is logged, and a
            // null response passes silently.
            if (rsp != null && rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error when reporting session metrics: " + rsp.error, null);
            }
        } catch (IOException e) {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }
    }

    /**
     * Returns header name/value pairs in the order the library sends them, or null when the
     * response is null, carries no headers array, or the call throws IOException.
     */
    public List<Map.Entry<String,String>> getHeaders(String method, String path, String sessionId, String routeId) {
        try {
            LibTCellAgent.GetHeadersRsp rsp = this.agentLib.getHeaders(this.agentPtr, method, path, sessionId, routeId);

            if(rsp == null)
            {
                logMessageFromThisClass(Level.ERROR, "Native library returned null response for getHeaders", null);
                return null;
            }

            // Stays null when rsp.headers is null, so the caller gets null rather than an empty
            // list; an empty headers array gives an empty list instead.
            List<Map.Entry<String,String>> headers = null;

            if(rsp.errors != null)
            {
                // Errors are only logged, one entry each, and do not stop headers from the same
                // response being returned.
                for(String e : rsp.errors)
                {
                    logMessageFromThisClass(Level.ERROR, "Error from native lib when getting headers: " + e, null);
                }
            }

            if(rsp.headers != null)
            {
                headers = new ArrayList<>();
                for(LibTCellAgent.Header h : rsp.headers)
                {
                    // Each library header becomes its own entry, so two headers with the same name
                    // stay as two entries instead of being merged.
                    headers.add(new AbstractMap.SimpleEntry<>(h.name, h.value));
                }
            }
            return headers;
        } catch (IOException e)
        {
            logMessageFromThisClass(Level.ERROR, "Exception when getting the headers", e);
            return null;
        }
    }

    /*
     * Agent Lib Related
     */

    public LibTCellAgent getAgentLib() {
        // Callers that use the library directly must supply the handle from getAgentPtr, as every
        // wrapper in this class does.
        return this.agentLib;
    }


    /**
     * @param policyBytes Policy data to apply
     * @return The feature/protection enablements
     * @throws IOException On JSON encoding/decoding err with lib
     */
    public PolicyResponse updatePolicies(byte[] policyBytes) throws IOException {
        LibTCellAgent.UpdatePoliciesRsp rsp;
        try {
            rsp = this.agentLib.updatePolicies(this.agentPtr, policyBytes);
        } catch (IOException e) {
            // The policy methods report failure by throwing rather than returning null; the
            // original exception is kept as the cause.
            throw new IOException("JSON encoding/decoding error with native library: " + e.getMessage(), e);
        }

        if(rsp != null)
        {
            // Errors are logged but not fatal; the same list is also handed to PolicyResponse
            // alongside the enablements.
            if(rsp.errors != null)
            {
                for(String e : rsp.errors)
                {
                    logMessageFromThisClass(Level.ERROR,"updatePolicies returned error: " + e, null);
                }
            }

            if(rsp.enablements != null)
            {
                // The first PolicyResponse argument is null here, while sendPoliciesRequest and
                // pollNewPolicies fill it with the policies the library returns.
                return new PolicyResponse(null, rsp.enablements, rsp.errors);
            } else
            {
                // Missing enablements count as failure even when no errors were reported.
                throw new IOException("updatePolicies did not return enablements");
            }
        } else
        {
            throw new IOException("native library updatePolicies returned null response");
        }
    }


    /**
     * Validates the response exactly as pollNewPolicies does; the two differ only in the native
     * function called and the message text.
     */
    public PolicyResponse sendPoliciesRequest() throws IOException {
        LibTCellAgent.PollPoliciesRsp rsp;
        try {
            rsp = this.agentLib.sendPoliciesRequest(this.agentPtr);
        } catch (IOException e) {
            throw new IOException("JSON encoding/decoding error with native library: " + e.getMessage(), e);
        }

        if(rsp != null)
        {
            if(rsp.errors != null)
            {
                for(String e : rsp.errors)
                {
                    logMessageFromThisClass(Level.ERROR,"sendPoliciesRequest returned error: " + e, null);
                }
            }

            // All three of the container, its policies and its enablements must be present. For
            // example, a response with one error and no new_policies_and_enablements logs that
            // error and then throws, rather than returning a partial result.
            if(rsp.new_policies_and_enablements != null &&
               rsp.new_policies_and_enablements.policies != null &&
               rsp.new_policies_and_enablements.enablements != null)
            {
                return new PolicyResponse(rsp.new_policies_and_enablements.policies,
                                          rsp.new_policies_and_enablements.enablements,
                                          rsp.errors);
            } else
            {
                throw new IOException("sendPoliciesRequest did not return policy bytes or enablements");
            }
        } else
        {
            throw new IOException("native library sendPoliciesRequest returned null response");
        }
    }

    /**
     * Same checks and outcomes as sendPoliciesRequest, using the library's pollNewPolicies
     * function instead.
     */
    public PolicyResponse pollNewPolicies() throws IOException {
        LibTCellAgent.PollPoliciesRsp rsp;
        try {
            rsp = this.agentLib.pollNewPolicies(this.agentPtr);
        } catch (IOException e) {
            throw new IOException("JSON encoding/decoding error with native library: " + e.getMessage(), e);
        }

        if(rsp != null)
        {
            if(rsp.errors != null)
            {
                for(String e : rsp.errors)
                {
                    logMessageFromThisClass(Level.ERROR,"pollNewPolicies returned error: " + e, null);
                }
            }

            if(rsp.new_policies_and_enablements != null &&
                    rsp.new_policies_and_enablements.policies != null &&
                    rsp.new_policies_and_enablements.enablements != null)
            {
                return new PolicyResponse(rsp.new_policies_and_enablements.policies,
                                          rsp.new_policies_and_enablements.enablements,
                                          rsp.errors);
            } else
            {
                throw new IOException("pollNewPolicies did not return policy bytes or enablements");
            }
        } else
        {
            throw new IOException("native library pollNewPolicies returned null response");
        }
    }

    /**
     * Command Injection
     */


    /**
     * Gets a list of potential command injection matches and promising matches.
     *
     * @param commandString Non-null command string to return the command injection matches.
     * @return The list of potential matches and promising matches.
     */
    public LibTCellAgent.CommandInjectionApplyResults getCommandInjectionMatches(String commandString, String method, String path) {
        try {
            LibTCellAgent.CommandInjectionApplyResponse rsp = this.agentLib.getCommandInjectionMatches(this.agentPtr, commandString, method, path);

            // A null return covers a null response, an error string, an IOException and a null
            // apply_response alike.
            if (rsp == null) {
                logMessageFromThisClass(Level.ERROR, "Native library returned null", null);
                return null;
            }

            if (rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error from native library: " + rsp.error, null);
                return null;
            }

            return rsp.apply_response;
        } catch (IOException e) {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
            return null;
        }
    }

    /**
     * Returns the raw response without looking at its error field, so the caller must check it;
     * null comes back only after a logged IOException.
     */
    public LibTCellAgent.MaybeErrorRsp sendSanitizedEvents(List<Event> events) {
        try{
            return this.agentLib.sendSanitizedEvents(this.agentPtr, events);
        } catch (IOException e)
        {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }

        return null;
    }


    public Map<String, Object> getBlockStatus(String ip, String method, String path)
    {
        try{
            // Asks only whether this IP, method and path are flagged, without the request's
            // parameters, headers or body.
            LibTCellAgent.PatchesResponse rsp = this.agentLib.patchesIsIpPathSuspicious(this.agentPtr, ip, method, path);

            if(rsp == null) {
                logMessageFromThisClass(Level.ERROR, "Native library returned null", null);
                return null;
            }

            // Unlike getCommandInjectionMatches, an error is logged but evaluation continues, so
            // an apply_response sent with the error still decides the result.
            if(rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error from native library: " + rsp.error, null);
            }

            if(rsp.apply_response != null && rsp.apply_response.status == LibTCellAgent.BlockStatusType.Suspicious)
            {
                // Suspicious gives an immutable single-key map, while Blocked gives a mutable
                // HashMap with five keys, so callers must not assume they can modify the result.
                return Collections.singletonMap("status", "Suspicious");
            } else if(rsp.apply_response != null && rsp.apply_response.status == LibTCellAgent.BlockStatusType.Blocked)
            {
                // Keys are status, patches_pid, rule_id, regex_pid and payload, each copied from
                // apply_response; isRequestBlocked builds the same shape.
                HashMap<String, Object> details = new HashMap<>();
                details.put("status", "Blocked");
                details.put("patches_pid", rsp.apply_response.patches_policy_id);
                details.put("rule_id", rsp.apply_response.rule_id);
                details.put("regex_pid", rsp.apply_response.regex_pid);
                details.put("payload", rsp.apply_response.payload);

                return details;
            }

            // Any other status, or a missing apply_response, yields null, which callers can't tell
            // apart from the failure cases above.
            return null;
        } catch (IOException e)
        {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }

        return null;
    }

    public HashMap<String,Object> isRequestBlocked(String ip, String method, String path, String uri, Map<String, List<String>> queryParams,
                                                   Map<String, List<String>> postParams, Map<String, List<String>> headersMap, Map<String,
                                                   List<String>> cookiesMap, String jsonBody)
    {
        try{
            // Full inspection using the query, post, header and cookie maps and the JSON body, not
            // just the IP and path.
            LibTCellAgent.PatchesResponse rsp = this.agentLib.performPatchesInspection(this.agentPtr, ip, method, path, uri, queryParams, postParams, headersMap, cookiesMap, jsonBody);

            if(rsp == null) {
                logMessageFromThisClass(Level.ERROR, "Native library returned null", null);
                return null;
            }

            if(rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error from native library: " + rsp.error, null);
            }

            // Only Blocked yields a map here; a Suspicious status falls through to null, unlike in
            // getBlockStatus.
            if(rsp.apply_response != null && rsp.apply_response.status == LibTCellAgent.BlockStatusType.Blocked)
            {
                HashMap<String, Object> details = new HashMap<>();
                details.put("status", "Blocked");
                details.put("patches_pid", rsp.apply_response.patches_policy_id);
                details.put("rule_id", rsp.apply_response.rule_id);
                details.put("regex_pid", rsp.apply_response.regex_pid);
                details.put("payload", rsp.apply_response.payload);

                return details;
            }

            return null;
        } catch (IOException e)
        {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }

        return null;
    }

    public boolean isRedirectBlocked(String locationHeader,
                                     String localServerName,
                                     String method,
                                     String routeId,
                                     String sessionId,
                                     String ip,
                                     String userId,
                                     String unparsedUri,
                                     String path,
                                     Integer statusCode) {
        try {
            // All arguments are forwarded unchanged; statusCode is a boxed Integer, so a null
            // value reaches the library as is.
            LibTCellAgent.HttpRedirectRsp rsp = this.agentLib.checkHttpRedirect(
                    this.agentPtr,
                    locationHeader,
                    localServerName,
                    method,
                    routeId,
                    sessionId,
                    ip,
                    userId,
                    unparsedUri,
                    path,
                    statusCode
            );

            if (rsp == null) {
                logMessageFromThisClass(Level.ERROR, "Native library returned null", null);
                return false;
            }

            if (rsp.error != null) {
                logMessageFromThisClass(Level.ERROR, "Error from native library: " + rsp.error, null);
                return false;
            }

            // block is a Boolean, so null counts as not blocked. Every failure path here returns
            // false, which lets the redirect through when the check cannot finish.
            return rsp.block != null && rsp.block;

        } catch (IOException e) {
            logMessageFromThisClass(Level.ERROR, "JSON encoding/decoding error with native library", e);
        }

        return false;
    }
    
    /**
     * Plain pass-through: IOException reaches the caller, and neither a null response nor its
     * error field is checked here.
     */
    public LibTCellAgent.CheckAppFirewallRsp applyAppFirewallOnErrorsAndDatabaseSensor(LibTCellAgent.ErrorsAndDatabaseSensor sensor) throws IOException {
        return this.agentLib.applyAppFirewallOnErrorsAndDatabaseSensor(this.agentPtr, sensor);
    }
    
    /**
     * Forwards to the library's performAppFirewallInspection with the same unchecked pass-through
     * behaviour.
     */
    public LibTCellAgent.CheckAppFirewallRsp applyAppFirewallOnRequestResponse(LibTCellAgent.RequestResponse reqrsp) throws IOException {
        return this.agentLib.performAppFirewallInspection(this.agentPtr, reqrsp);        
    }
    
	/**
	 * Also a pass-through; IOException goes to the caller and the response is returned unexamined.
	 */
	public LibTCellAgent.FileAccessApplyResponse fileAccessOnOpen(LibTCellAgent.FileAccessRequest r) throws IOException {
		return this.agentLib.fileAccessOnOpen(this.agentPtr, r);
	}

    /*
     * Lifecycle Related
     */


    public void startPathDiscovery() throws IOException {
        // An IOException from the library goes to the caller, while an error in the response is
        // only logged, without the class-name prefix.
        LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.startPathDiscovery(this.agentPtr);
        if (rsp != null && rsp.error != null) {
            logMessage(Level.ERROR, "tCell agent: startPathDiscovery returned an error: " + rsp.error, null);
        }
    }

    public void reportLogin(LoginEvent event) throws JsonProcessingException {
        // The library's return value is discarded, so only a JsonProcessingException signals
        // failure.
        this.agentLib.reportLogin(this.agentPtr, event);
    }


    /*
     * Logging
     */

    private void logMessageFromThisClass(Level level, String message, Throwable t) {
        // Prefixes the fully qualified class name so these entries can be told apart from messages
        // logged through the public overloads.
        logMessage(level, NativeAgent.class.getName() + ": " + message, t);
    }

    public void logMessage(Level level, String message) {
        logMessage(level, message, null);
    }

    public void logMessage(Level level, String message, Throwable t) {
        // Sends only when the configured priority is at or below the message's priority. For
        // example, with a configured priority of 3, a message of priority 2 is dropped and one of
        // priority 3 or higher is sent.
        if (this.config.log_config.level.priority <= level.priority) {
            String msg;
            if (t != null) {
                // The message, a newline and the full stack trace are joined into one string, so
                // the library receives a single entry.
                StringWriter stringWriter = new StringWriter();
                stringWriter.write(message);
                stringWriter.write("\n");
                t.printStackTrace(new PrintWriter(stringWriter));
                msg = stringWriter.toString();
            } else {
                msg = message;
            }


            // The level goes by enum name, along with the calling thread's name.
            LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.logMessage(this.agentPtr, level.name(), Thread.currentThread().getName(), msg);
            if (rsp != null && rsp.error != null) {
                // Printed to standard output instead of logged, because calling logMessage here
                // would send the report back through the same native logger.
                System.out.println("tCell agent: logMessage returned an error: " + rsp.error);
            }
        }
    }

    /**
     * Logs a payload
     *
     * @param payload payload to log
     */
    public void logPayload(String payload) {
        // Always sent at INFO, with no level-threshold check, unlike logMessage.
        LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.logPayload(this.agentPtr, Level.INFO.name(), Thread.currentThread().getName(), payload);
    
        if (rsp != null && rsp.error != null) {
            // The failure report goes through logMessage, so the configured threshold can suppress
            // it.
            logMessage(Level.ERROR, "tCell agent: logPayload returned an error: " + rsp.error, null);
        }
	}

    public void logDiagnostic(String diagnosticMessage)
    {
        // Gated only by the servlet_filter_diag flag, not by the configured log level.
        if (this.config.jvm_config.servlet_filter_diag) {
            LibTCellAgent.MaybeErrorRsp rsp = this.agentLib.logDiagnostic(this.agentPtr, Level.INFO.name(), Thread.currentThread().getName(), diagnosticMessage);

            if (rsp != null && rsp.error != null) {
                logMessage(Level.ERROR, "tCell agent: logPayload returned an error: " + rsp.error, null);
            }
        }
    }
    
    /**
     * Sends one record for each URI and HTTP method pair and returns the library's verdict, or
     * false when the URIs are missing or serialization fails. For example, two URIs with no
     * methods default to five methods and give ten records.
     */
    public boolean reportRouteInfo(String destination, String controllerMethod, Set<?> httpMethods, Set<?> uris,
			Map<?, ?> pathVariableTypes, Map<?, ?> requestParameterTypes, Map<?, ?> requestParamRequireds,
			Set<?> requestContentType, Map<Object, Object> metadata) {
		// Cut requests out on null route uris.
		if (uris == null || uris.isEmpty()) {
			// Both a null and an empty URI set stop here, after a warning, before anything is sent
			// to the library.
			logMessage(Level.WARN, "Detected route has null URI for controller " + destination);
			return false;
		}
		// If the destination has any methods, then keep that for matching,
		// Otherwise, set all to match all methods

		if (httpMethods == null || httpMethods.isEmpty()) {
			// The five defaults sit in a HashSet, so the order in which their records are
			// generated is not fixed.
			httpMethods = new HashSet<>(Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD"));
			// start the metadata so we can add to it
			if (metadata == null) {
				// When the caller passes a map, it is changed in place and gains both flags below,
				// so it must be mutable.
				metadata = new HashMap<>();
			}
			metadata.put("implicit_route", true);
			metadata.put("method_missing", true);
		}

		// The same metadata map reference is passed to every record built in the loops below.
		List<LibTCellAgent.RouteInfo> routeInfoList = new ArrayList<>();
		for (Object uri : uris) {
			for (Object httpMethod : httpMethods) {
				// Path variable types are paired with an empty required map, while request
				// parameters use requestParamRequireds. The route id comes from the method, URI
				// and destination with an empty extra set.
				routeInfoList.add(new LibTCellAgent.RouteInfo(
						httpMethod.toString(),
						uri.toString(),
						LibTCellAgent.ParamInfo.from(
								pathVariableTypes,
								Collections.emptyMap()
						),
						LibTCellAgent.ParamInfo.from(
								requestParameterTypes,
								requestParamRequireds
						),
						destination,
						controllerMethod,
						RouteUtils.buildRouteId(
								httpMethod.toString(),
								uri.toString(),
								destination,
								Collections.emptySet()
						),
						requestContentType,
						metadata
				));
			}
		}

		try {
			return agentLib.reportRouteInfo(agentPtr, routeInfoList);
		} catch (JsonProcessingException e) {
            // The stack trace goes to standard error and is also logged with the exception, and
            // the method then returns false.
            e.printStackTrace();
			logMessage(Level.ERROR, "failure writing route info: " + e.getMessage(), e);
		}

		return false;
	}

    public long getAgentPtr() {
    	return this.agentPtr;
    }
}
