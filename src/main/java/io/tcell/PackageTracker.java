/*
 * Records the code locations that classes are loaded from, fingerprints JARs with SHA-1 and
 * reports newly seen ones to an agent backend in batches. loaded and registerPackageLocation queue
 * each URL once. run, which loops forever on its own thread, drains that queue every
 * intervalMillis, turns each URL into a PackageInfo through loadPackageInfo and passes the set to
 * the backend's addServerAgentPackagesEvent by reflection. The backend is typed as Object, so any
 * object with a public addServerAgentPackagesEvent(Set) works. computeSha1 resets and reuses a
 * single MessageDigest, so hashing must not run on two threads at once.
 */
package io.tcell;

import io.tcell.util.HexUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PackageTracker implements Runnable {

    public static Logger logger = Logger.getLogger(PackageTracker.class);

    public static final String JAR_SEPARATOR = "!/";

    public static final String JAR_SCHEME = "jar";

    /**
     * Every URL ever registered, never removed, so that a location is queued at most once for the
     * tracker's lifetime.
     */
    private final ConcurrentHashMap<URL, Boolean> seenCodeLocations = new ConcurrentHashMap<URL, Boolean>();

    /**
     * Pending URLs not yet handled by run, used as a concurrent set; the Boolean values carry no
     * meaning.
     */
    private final ConcurrentHashMap<URL, Boolean> newCodeLocations = new ConcurrentHashMap<URL, Boolean>();

    private final Object agentBackend;

    private final Method registerMethod;

    private final MessageDigest sha1digest;

    private final long intervalMillis;

    private static final String VIRTUAL_FS_SCHEME = "vfs"; // used by JBoss
    private static final String JRT_SCHEME = "jrt"; // JDK runtime module URLs
    private final static String JAR_EXTENSION = ".jar";

    public PackageTracker(Object agentBackend, long intervalMillis) throws NoSuchAlgorithmException, NoSuchMethodException {
        this.agentBackend = agentBackend;
        // Resolved once here: getMethod finds only public methods, and a backend without
        // addServerAgentPackagesEvent(Set) makes the constructor throw NoSuchMethodException.
        this.registerMethod = agentBackend.getClass().getMethod("addServerAgentPackagesEvent", Set.class);
        this.sha1digest = MessageDigest.getInstance("SHA-1");
        this.intervalMillis = intervalMillis;
    }

    public void run() {
        // No exit condition; tryToSleep catches InterruptedException and only logs it, so an
        // interrupt does not stop this loop.
        while (true){
            try {
                ArrayList<URL> urls = new ArrayList<URL>();
                // Entries are removed while iterating over the concurrent map; a URL registered
                // during the drain is either taken in this pass or left for the next one.
                Iterator<Map.Entry<URL, Boolean>> iter = newCodeLocations.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<URL, Boolean> entry = iter.next();
                    iter.remove();
                    urls.add(entry.getKey());
                }

                if (!urls.isEmpty()) {
                    HashSet<PackageInfo> packages = new HashSet<PackageInfo>();
                    for (URL url : urls) {
                        PackageInfo packageInfo = null;
                        try {
                            // One unreadable location is only logged; the rest of the batch is
                            // still hashed and sent.
                            packageInfo = loadPackageInfo(url);
                        } catch (IOException e) {
                            logger.warn("Failed to load package info for code source " + url, e);
                        }
                        if (packageInfo != null){
                            logger.debug("Loaded package " + packageInfo.getName() + " with SHA1 " + packageInfo.getSha1());
                            packages.add(packageInfo);
                        }
                    }
                    // The backend is called only when at least one location produced a
                    // PackageInfo; identical name and SHA-1 pairs have already collapsed in the
                    // set.
                    if (!packages.isEmpty()){
                        try {
                            registerMethod.invoke(agentBackend, packages);
                        } catch (IllegalAccessException | InvocationTargetException e){
                            logger.error("Error when sending events: " + e.getMessage(), e);
                        }
                    }
                }
            } catch (Throwable t) {
                logger.error("Failed to load newly registered packages", t);
            }finally {
                // Runs after every pass, failed or not, so passes are at least intervalMillis
                // apart.
                tryToSleep(intervalMillis);
            }
        }
    }

    /**
     * Called after a new class is loaded. This allows tracking the packages (JARs, classpath directories, ...) the class
     * has been loaded from.
     */
    public void loaded(ProtectionDomain protectionDomain) {
        // Classes without a protection domain or code source carry no location to track.
        if (protectionDomain == null || protectionDomain.getCodeSource() == null) {
            return;
        }
        URL url = protectionDomain.getCodeSource().getLocation();

        // the code source location can be null for dynamically generated classes
        if (url != null && url.getPath() != null && !url.getPath().endsWith(".class")) {
            registerPackageLocation(url);
        }
    }

    public void registerPackageLocation(URL url) {
        // putIfAbsent returns null only for the first registration of a URL, so concurrent calls
        // with the same URL enqueue it once.
        if (seenCodeLocations.putIfAbsent(url, Boolean.FALSE) == null){
            logger.trace("New code source: " + url);
            newCodeLocations.put(url, Boolean.FALSE);
        }
    }

    public PackageInfo loadPackageInfo(URL codeSourceUrl) throws IOException {
        String protocol = codeSourceUrl.getProtocol();
        logger.trace("Loading package info for code source " + codeSourceUrl);
        // Only JAR files yield a result; JBoss virtual file system and JDK module locations give
        // null.
        switch (protocol) {
            case VIRTUAL_FS_SCHEME:
                logger.trace("Ignoring JBoss VFS URL");
                // ignore JBoss' virtual file system
                return null;
            case JRT_SCHEME: {
                logger.trace("Ignoring JDK module URL");
                // ignore JRT modules
                return null;
            }
            case JAR_SCHEME:
                logger.trace("Handling JAR file URL");
                String rawPath = codeSourceUrl.toString();
                // Example: "jar:file:/app.war!/WEB-INF/lib/x.jar!/" has two separators and is cut
                // at the last one to "jar:file:/app.war!/WEB-INF/lib/x.jar", so the connection's
                // entry is the nested JAR; "jar:file:/lib/x.jar!/" has one and is used as is,
                // giving no entry.
                int indexOfLastSeparator = rawPath.lastIndexOf(JAR_SEPARATOR);
                String jarFilePath;
                if (rawPath.indexOf(JAR_SEPARATOR) == indexOfLastSeparator) {
                    // at most one JAR separator, use the URL as is
                    jarFilePath = rawPath;
                } else {
                    jarFilePath = rawPath.substring(0, indexOfLastSeparator);
                }
                URL jarFileUrl = new URL(jarFilePath);
                JarURLConnection jarConnection = (JarURLConnection) jarFileUrl.openConnection();
                JarFile jarFile = jarConnection.getJarFile();
                // getJarEntry returns null when the URL names the JAR file itself rather than an
                // entry inside it.
                JarEntry jarEntry = jarConnection.getJarEntry();

                if (jarEntry == null) {
                    logger.trace("JAR file code source URL did not include a nested JAR, reading it as a normal file");
                    // The outer JAR is hashed by reading its file from disk under the path the
                    // JarFile reports.
                    File file = new File(jarFile.getName());
                    try (InputStream stream = new FileInputStream(file)) {
                        return new PackageInfo(getPackageName(jarFile.getName()), computeSha1(stream));
                    }
                } else if (!jarEntry.getName().endsWith(JAR_EXTENSION)) {
                    logger.trace("Code source is a non-JAR entry in another JAR, ignoring");
                    // only JARs are tracked
                    return null;
                } else {
                    logger.trace("JAR file code source URL included a nested JAR");
                    // The nested JAR's bytes are read out of the outer archive and hashed; its
                    // name comes from the entry path.
                    try (InputStream stream = jarFile.getInputStream(jarEntry)) {
                        return new PackageInfo(getPackageName(jarEntry.getName()), computeSha1(stream));
                    }
                }

            default:
                logger.trace("Handling standard URL");
                // Plain URLs, such as class directories, count only if the URL text ends in
                // ".jar".
                if (!codeSourceUrl.toString().endsWith(JAR_EXTENSION)) {
                    logger.trace("Code source is not a JAR, ignoring");
                    return null;
                }
                try (InputStream stream = codeSourceUrl.openStream()) {
                    return new PackageInfo(getPackageName(codeSourceUrl.toString()), computeSha1(stream));
                }
        }
    }

    private String getPackageName(String filePath) {
        // Keeps only the last path segment, e.g. "WEB-INF/lib/x.jar" becomes "x.jar".
        return Paths.get(filePath).getFileName().toString();
    }

    private String computeSha1(InputStream stream) throws IOException {
        byte[] buf = new byte[10000];
        int n;
        // Reset clears any state left by an earlier hash that stopped part way through.
        sha1digest.reset();
        // Reads in 10000-byte chunks until read returns -1 at end of stream; a zero-length read
        // adds nothing.
        while ((n = stream.read(buf, 0, buf.length)) >= 0) {
            sha1digest.update(buf, 0, n);
        }
        byte[] digest = sha1digest.digest();
        // The finished digest is returned as hex text, as stored in PackageInfo.
        return HexUtils.encodeHex(digest);
    }

    private void tryToSleep(long sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            // The interrupt is logged and not restored, so the caller's loop carries on.
            logger.error("Exception trying to sleep", e);
        }
    }
}
