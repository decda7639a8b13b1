/*
 * A class-file transformer that, for each class it is given, first reports the protection domain
 * to a package tracker, then decides whether to hand the bytes to the instrumenter. Classes whose
 * names contain the Spring CGLIB proxy marker, or that match an exclusion pattern, come back
 * unchanged. The constructor converts exclusion patterns once from dotted form to the
 * slash-separated internal names that transform receives.
 */
package io.tcell.transformers;

import io.tcell.Logger;
import io.tcell.PackageTracker;
import io.tcell.transformers.instrumenters.Instrumenter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Transformer implements ClassFileTransformer {

    private static Logger logger = Logger.getLogger(Transformer.class);

    private static Set<ClassLoader> classLoaders = new HashSet<ClassLoader>();
    private final Instrumenter instrumenter;
    private final PackageTracker packageTracker;
    /**
     * Slash-separated exact names or prefixes ending in *, or null when no exclusions were given.
     */
    private final List<String> doNotInstrument;

    public Transformer(Instrumenter instrumenter, PackageTracker packageTracker, Set<String> doNotInstrument) {
        this.instrumenter = instrumenter;
        this.packageTracker = packageTracker;
        if (doNotInstrument != null) {
            this.doNotInstrument = new ArrayList<String>();
            for (String s : doNotInstrument) {
                this.doNotInstrument.add(s.replace('.', '/'));
            }
        } else {
            this.doNotInstrument = null;
        }
    }

    /**
     * Passes each loaded class to the instrumenter unless it is a Spring proxy or excluded by do_not_instrument.
     */
    public byte[] transform( final ClassLoader loader, final String className, final Class classBeingRedefined,
                                final ProtectionDomain protectionDomain, final byte[] classfileBuffer )
        throws IllegalClassFormatException {

        // Tracker exceptions are logged and swallowed, so they do not stop the class from being
        // checked and instrumented below.
        if (protectionDomain != null) {
            try {
                packageTracker.loaded(protectionDomain);
            } catch (Exception e) {
                logger.error("Exception while checking for packages installed ", e);
            }
        }

        // A null class name skips every filter and the instrumenter; the tracker has already run.
        if (className == null)
            return classfileBuffer;

        if (className.contains("EnhancerBySpringCGLIB")) {
            logger.debug("Not instrumenting " + className + " because it is a Spring proxy class");
            return classfileBuffer;
        }

        if (doNotInstrument != null) {
            for (String expr : doNotInstrument) {
                if ( (expr.endsWith("*") && className.startsWith(expr.substring(0, expr.length() - 1))) || className.equals(expr)) {
                    logger.debug("Not passing " + className + " to instrumenter because it is in do_not_instrument list.");
                    return classfileBuffer;
                }
            }
        }

        // The instrumenter's result is returned as is, as the class bytes for this load.
        return instrumenter.instrument(loader, className, classfileBuffer);
    }

    /**
     * Builds a map with keys vend, n, v and b, preferring specification attributes over
     * implementation ones. Returns null for a null package or one with neither a specification nor
     * an implementation title.
     */
    private HashMap<String, String> extractPackageInfo(Package pack) {
        if (pack == null) {
            return null;
        }

        String name = pack.getSpecificationTitle();
        if (name == null)
        name = pack.getImplementationTitle();
        if (name == null)
        return null;

        String version = null;
        String build = null;

        // b is filled only when a specification version exists. Spec 2.1 with impl 2.1.7 gives v
        // 2.1 and b 2.1.7, while impl 2.1.7 alone gives v 2.1.7 and a null b.
        if (pack.getSpecificationVersion() != null) {
            version = pack.getSpecificationVersion();
            build = pack.getImplementationVersion();
        } else {
            version = pack.getImplementationVersion();
        }

        String vendor = null;
        if (pack.getSpecificationVendor() != null)
            vendor = pack.getSpecificationVendor();
        else
            vendor = pack.getImplementationVendor();

        HashMap<String, String> packageInfo = new HashMap<String, String>();
        packageInfo.put("vend", vendor);
        packageInfo.put("n", name);
        packageInfo.put("v", version);
        packageInfo.put("b", build);

        return packageInfo;
    }
}
