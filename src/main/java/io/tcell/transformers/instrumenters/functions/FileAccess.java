/*
 * Intercepts file opens for the instrumentation. When the shared enablement flag is set, onOpen
 * resolves the path to an absolute normalized form, classifies its directory against the current
 * request's servlet work directory, optionally queues the open for CSV logging, and asks the
 * native agent whether to allow it. True lets the open proceed, and it is also returned when
 * disabled or on any exception. FileAccessLogger keeps logging off the opening thread through a
 * bounded queue drained by one daemon thread that writes each distinct path, mode and class once.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.Logger;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileAccess {
    /**
     * Created only in the constructor when logFileAccess is true, so enabling the feature later
     * through an injected hint runs the native checks without CSV logging.
     */
    private FileAccessLogger fileAccessLogger = null;
    private final NativeAgentAccess nativeAgentAccess;
    private volatile AtomicBoolean enablementHint = new AtomicBoolean(false);

    private ProcessEnvironmentInfo envInfo;

    public FileAccess(String logDir, ProcessEnvironmentInfo envInfo, Boolean logFileAccess, NativeAgentAccess nativeAgentAccess) {
        this.envInfo = envInfo;
        // Until a hint is injected, enablement follows logFileAccess; a null Boolean would throw
        // on unboxing here.
        enablementHint.set(logFileAccess);

        if (logFileAccess) {
            fileAccessLogger = new FileAccessLogger(logDir);
        }
        this.nativeAgentAccess = nativeAgentAccess;
    }

    /**
     * This method is called by the instrumentation with the AtomicBoolean used
     * to hint that this functionality is enabled
     * The active boolean is fetched locally for fast evaluation at runtime.
     *
     * @param sharedHint AtomicBoolean indicating if this is enabled
     *                   the instrumentation will keep this up to date
     */
    public void injectEnablementHint(AtomicBoolean sharedHint)
    {
        // The field is volatile so other threads see the swapped reference; from then on the
        // constructor's flag no longer matters.
        this.enablementHint = sharedHint;
    }

    /**
     * Fails open: disabled checks and exceptions from the context, path parsing or native call all
     * return true.
     */
    public boolean onOpen(String path, String openingClass, String mode) {

        try {
            if (!enablementHint.get()) {
                return true;
            }

            return onOpenEx(path, openingClass, mode);
        } catch (Exception e) {
            Logger.getLogger(FileAccess.class).error("error intercepting file on-open: " + e.getMessage(), e);
            return true;
        }
    }

    final boolean onOpenEx(String path, String openingClass, String mode) {
        TCellRequestContext ctx =
                RequestStateRepo.getTCellRequestContext();
        // Relative paths are joined with user.dir and normalized again, e.g. "data/../a.txt" with
        // user.dir "/srv" becomes "/srv/a.txt".
        Path nioPath = Paths.get(path).normalize();

        if (!nioPath.isAbsolute()) {
            String currentPath = System.getProperty("user.dir");
            nioPath = Paths.get(currentPath, path).normalize();
        }

        // Requires a request context for this thread; its work directory lets getDirType tell
        // servlet work files from others.
        Path nioWorkDir = ctx.servletWorkDirectory;
        ProcessEnvironmentInfo.DirType dirType = envInfo.getDirType(nioPath, nioWorkDir);

        if (fileAccessLogger != null) {
            fileAccessLogger.onOpen(nioPath.toString(), openingClass, mode, dirType.toString());
        }

        // The native agent gets the resolved path, the directory type and request identity; the
        // route id is passed as null.
        boolean allowed = nativeAgentAccess.onOpen(nioPath.toString(), openingClass, mode, dirType.toString(),
                ctx.remoteAddr, ctx.uri, ctx.uriPath, ctx.method, null, ctx.userId, ctx.sessionId);

        if (!allowed) {
            Logger.getLogger(FileAccess.class).warn("File open blocked: " + path);
        }

        return allowed;
    }

    /**
     * Forwarded to the native agent only while enabled.
     */
    public void startPathDiscovery() {
        if (enablementHint.get()) {
            nativeAgentAccess.startPathDiscovery();
        }
    }

    public static class FileAccessLogger {
        private ExecutorService executor;
        /**
         * Holds up to 8,388,608 pending opens; beyond that, onOpen drops entries instead of
         * blocking the opener.
         */
        private final BlockingQueue<Holder> queue = new LinkedBlockingQueue<Holder>(8 * 1024 * 1024);
        private BufferedWriter readOpensWriter;
        private BufferedWriter writesOpensWriter;

        private AtomicBoolean running = new AtomicBoolean(true);
        /**
         * Stays false if the files could not be created, in which case write sends records to the
         * debug log instead.
         */
        private boolean logToFile = false;

        Path readOpensLog;
        Path writeOpensLog;

        /**
         * Only the single worker thread reads or changes this, so a plain HashSet is used.
         */
        private final Set<Integer> alreadySeen = new HashSet<Integer>();

        FileAccessLogger(String logDir) {

            this.readOpensLog = FileSystems.getDefault().getPath(logDir, "opened_for_read.csv");
            this.writeOpensLog = FileSystems.getDefault().getPath(logDir, "opened_for_write.csv");

            try {

                Files.createDirectories(FileSystems.getDefault().getPath(logDir));

                readOpensWriter = Files.newBufferedWriter(readOpensLog, StandardCharsets.UTF_8);
                writesOpensWriter = Files.newBufferedWriter(writeOpensLog, StandardCharsets.UTF_8);

                // Each file starts with a header row and a blank line; records are likewise
                // followed by a blank line.
                readOpensWriter.write("Path,Opening Class, Dir Type\n\n");
                writesOpensWriter.write("Path,Opening Class, Dir Type\n\n");

                logToFile = true;

            } catch (IOException e) {
                Logger.getLogger(FileAccess.class).error(" could not create log files: " + e.getMessage(), e);
            }

            // Started even when the files could not be created. The thread is a daemon, so it never
            // keeps the application from ending.
            this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setDaemon(true);
                    return t;
                }
            });

            // take blocks until an entry arrives; running is cleared only when the worker is
            // interrupted, which ends the loop.
            this.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (running.get()) {
                            Holder h = queue.take();

                            int hc = h.hashCode();
                            if (!alreadySeen.contains(hc)) {
                                alreadySeen.add(hc);
                                write(h);
                            }
                        }
                    } catch (InterruptedException e) {
                        //just end
                        running.set(false);
                    }
                }
            });
        }

        private void write(Holder h) {
            // Only a mode exactly equal to "Read" goes to the read log; any other mode goes to the
            // write log.
            BufferedWriter w = h.action.equals("Read") ? readOpensWriter : writesOpensWriter;

            String msg = h.path + "," + h.openingClass + "," + h.dirType + ",\n\n";
            try {

                if (logToFile) {
                    w.write(msg);
                    w.flush();
                } else {
                    Logger.getLogger(FileAccess.class).debug(msg);
                }

            } catch (IOException e) {
                Logger.getLogger(FileAccess.class).error("FileAccess couldn't write msg " + msg + " ex:" + e.getMessage(), e);
            }
        }

        void onOpen(String path, String openingClass, String mode, String dirType) {
            // offer never blocks, so a full queue costs one dropped record and an error log line.
            if (!queue.offer(new Holder(path, mode, openingClass, dirType))) {
                Logger.getLogger(FileAccess.class).error("dropped onOpen path: " + path);
            }
        }

        /**
         * action holds the open mode passed from onOpen.
         */
        static class Holder {
            String path;
            String action;
            private String openingClass;
            private String dirType;

            Holder(String path, String action, String openingClass, String dirType) {
                this.path = path;
                this.action = action;
                this.openingClass = openingClass;
                this.dirType = dirType;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Holder holder = (Holder) o;

                // dirType is left out, so the same path, mode and class with another directory
                // type counts as already seen.
                return Objects.equals(path, holder.path) &&
                        Objects.equals(action, holder.action) &&
                        Objects.equals(openingClass, holder.openingClass);
            }

            @Override
            public int hashCode() {
                return Objects.hash(path, action, openingClass);
            }
        }
    }

    /**
     * Implemented on the native side; onOpen returns false to block the open.
     */
    public interface NativeAgentAccess {
        boolean onOpen(String path, String openingClass, String mode,
                       String dirType,
                       String remoteAddr,
                       String uri,
                       String uriPath,
                       String method,
                       String routeId,
                       String userId,
                       String sessionId);

        void startPathDiscovery();
    }
}
