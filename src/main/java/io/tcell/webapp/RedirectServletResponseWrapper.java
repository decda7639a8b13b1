/*
 * Wraps a servlet response so that each redirect target passes through processHttpRedirect on the
 * object held by the wrapper, and the string it returns is sent in place of the original.
 * sendRedirect is checked with status 302, while setHeader and addHeader check only a Location
 * header, using the response's status at that moment.
 */
package io.tcell.webapp;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Passes every redirect location through the agent's HTTPRedirect check, which answers "/" for a
 * location that the policy does not allow.
 */
public class RedirectServletResponseWrapper extends HttpServletResponseWrapper {
    private final String localServer;
    private final String remoteAddr;
    private final String reverseProxyHeaderValue;
    private final String path;
    private final String method;
    private final Object redirectInstance;

    public RedirectServletResponseWrapper(HttpServletResponse response, String localServer, String remoteAddr,
                                          String reverseProxyHeaderValue, String path, String method, Object redirectInstance) {
        super(response);
        this.localServer = localServer;
        this.remoteAddr = remoteAddr;
        this.reverseProxyHeaderValue = reverseProxyHeaderValue;
        this.path = path;
        this.method = method;
        this.redirectInstance = redirectInstance;
    }

    private String checked(String location, int status) {
        // A null location or a missing check object leaves the location unchanged.
        if (location == null || redirectInstance == null) {
            return location;
        }
        try {
            // The agent's class is reached through reflection, as it lives in another class loader.
            return (String) redirectInstance.getClass()
                    .getMethod("processHttpRedirect", String.class, String.class, String.class, String.class,
                            String.class, String.class, Integer.class)
                    .invoke(redirectInstance, location, localServer, remoteAddr, reverseProxyHeaderValue, path, method, status);
        } catch (Exception e) {
            // Any failure of the reflective call keeps the original location, so the redirect is
            // still sent.
            return location;
        }
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // sendRedirect always answers with a 302, so SC_FOUND is the status given to the check.
        super.sendRedirect(checked(location, SC_FOUND));
    }

    @Override
    public void setHeader(String name, String value) {
        // The header name is compared ignoring case, so "location" is checked too; the status
        // passed is whatever was set before, for example 301 when setStatus(301) came first.
        super.setHeader(name, "Location".equalsIgnoreCase(name) ? checked(value, getStatus()) : value);
    }

    @Override
    public void addHeader(String name, String value) {
        super.addHeader(name, "Location".equalsIgnoreCase(name) ? checked(value, getStatus()) : value);
    }
}
