package io.tcell.webapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Puts the JS agent script tag right after the opening head tag of an HTML response. Output is
 * held back until that tag has passed; a response that is not HTML, a page without a head tag, and
 * a wrapper that the servlet chain disabled in favour of an inner one pass through unchanged.
 */
public class AddJsAgentScriptServletResponseWrapper extends HttpServletResponseWrapper {
    // A page whose head tag does not come within this many bytes is passed through as it is.
    private static final int MAX_HELD_BACK = 64 * 1024;

    private final String scriptTag;
    private final Object diagnostics;
    private final String requestUri;
    private final ByteArrayOutputStream heldBack = new ByteArrayOutputStream();
    private boolean passThrough;
    private ServletOutputStream outputStream;
    private PrintWriter writer;

    public AddJsAgentScriptServletResponseWrapper(HttpServletResponse response, String scriptTag, Object diagnostics, String requestUri) {
        super(response);
        this.scriptTag = scriptTag;
        this.diagnostics = diagnostics;
        this.requestUri = requestUri;
    }

    /**
     * Called when an inner wrapper takes over the injection.
     */
    public void disable() throws IOException {
        passThrough();
    }

    /**
     * Called at the end of the request: whatever is still held back is written.
     */
    public void ensureInternalsFlushed() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        passThrough();
        getResponse().flushBuffer();
    }

    private void passThrough() throws IOException {
        if (!passThrough) {
            passThrough = true;
            // Some containers refuse any write after sendError, so an empty buffer is not written.
            if (heldBack.size() > 0) {
                heldBack.writeTo(getResponse().getOutputStream());
                heldBack.reset();
            }
        }
    }

    private boolean isHtml() {
        String contentType = getContentType();
        boolean html = contentType != null && contentType.toLowerCase().startsWith("text/html");
        if (!html && diagnostics != null) {
            try {
                diagnostics.getClass().getMethod("jsagentInjectionDisabledByContentType", String.class)
                        .invoke(diagnostics, String.valueOf(contentType));
            } catch (Exception e) {
                // Diagnostics are optional.
            }
        }
        return html;
    }

    private void write(byte[] b, int off, int len) throws IOException {
        if (!passThrough && heldBack.size() == 0 && !isHtml()) {
            passThrough();
        }
        if (passThrough) {
            getResponse().getOutputStream().write(b, off, len);
            return;
        }
        heldBack.write(b, off, len);
        String page = new String(heldBack.toByteArray(), StandardCharsets.ISO_8859_1);
        int head = page.toLowerCase().indexOf("<head");
        int headEnd = head < 0 ? -1 : page.indexOf('>', head);
        if (headEnd >= 0) {
            byte[] held = heldBack.toByteArray();
            heldBack.reset();
            passThrough = true;
            ServletOutputStream out = getResponse().getOutputStream();
            out.write(held, 0, headEnd + 1);
            out.write(scriptTag.getBytes(getCharacterEncoding()));
            out.write(held, headEnd + 1, held.length - headEnd - 1);
        } else if (heldBack.size() > MAX_HELD_BACK) {
            passThrough();
        }
    }

    @Override
    public ServletOutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) throws IOException {
                    AddJsAgentScriptServletResponseWrapper.this.write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    AddJsAgentScriptServletResponseWrapper.this.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    throw new UnsupportedOperationException("The JS agent wrapper " + requestUri + " writes blocking");
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
        }
        return writer;
    }

    @Override
    public void flushBuffer() throws IOException {
        if (writer != null) {
            writer.flush();
        }
        if (passThrough) {
            getResponse().flushBuffer();
        }
    }

    // The length changes with the tag, so the one the application sets is left out.
    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }
}
