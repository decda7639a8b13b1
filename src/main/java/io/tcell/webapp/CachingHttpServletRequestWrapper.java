/*
 * Wraps a servlet request and reads its whole body into memory in the constructor, so every later
 * reader gets its own stream over the same bytes. getCachingInputStream serves the agent a plain
 * stream, getInputStream serves the application a servlet stream, and getReader decodes that
 * servlet stream.
 */
package io.tcell.webapp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once, so the agent can inspect it and the application still reads the
 * same bytes.
 */
public class CachingHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final byte[] body;

    public CachingHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Reads the original stream to its end; afterwards the wrapped request's own stream has
        // nothing left, so the body is reachable only through this wrapper. An empty body gives a
        // zero-length array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) >= 0; ) {
            bytes.write(buf, 0, n);
        }
        body = bytes.toByteArray();
    }

    /**
     * The agent's own view of the body. It supports reset, which rewinds it to the start.
     */
    public InputStream getCachingInputStream() {
        return new ByteArrayInputStream(body);
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call starts a fresh stream at byte 0, so reading the body twice yields it twice.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                return in.read(b, off, len);
            }

            @Override
            public boolean isFinished() {
                // Finished once no bytes remain; an empty body counts as finished from the start.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // The stream always reports ready and asynchronous reading is refused.
                throw new UnsupportedOperationException("The body was already read");
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        // Without a declared encoding the body is decoded as ISO-8859-1, which maps each byte to
        // exactly one character.
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "ISO-8859-1"));
    }
}
