package io.tcell.transformers.instrumenters.javalang;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/*
 * Returned by ProcessBuilder.start in place of a process whose command the policy blocks: nothing
 * was started, it has no output, and its error stream says why.
 */
public class BlockedProcess extends Process {
    private static final byte[] MESSAGE = "Command blocked by the agent's command injection policy\n".getBytes(StandardCharsets.UTF_8);
    private static final int EXIT_VALUE = 1;

    @Override
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
            }
        };
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public InputStream getErrorStream() {
        return new ByteArrayInputStream(MESSAGE);
    }

    @Override
    public int waitFor() {
        return EXIT_VALUE;
    }

    @Override
    public int exitValue() {
        return EXIT_VALUE;
    }

    @Override
    public void destroy() {
    }
}
