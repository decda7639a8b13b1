/*
 * Creates and caches one URLClassLoader per parent class loader. Each one loads from the shared
 * webAppJar and delegates to that parent. Loaders are keyed by System.identityHashCode of the
 * parent, so getWebAppClassLoader must be given the same parent instance that was passed to
 * addWebAppClassLoader.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.Logger;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClassLoaderService {
    private URL webAppJar;
    private ConcurrentHashMap<Integer, ClassLoader> webAppClassLoaders ;
    private static Logger logger = Logger.getLogger(ClassLoaderService.class);

    public ClassLoaderService(URL webAppJar) {
        this.webAppJar = webAppJar;
        webAppClassLoaders = new ConcurrentHashMap<>();
    }

    public void addWebAppClassLoader(ClassLoader parentClassLoader) {
        if (null != parentClassLoader) {
            Integer identityHashCode = Integer.valueOf(System.identityHashCode(parentClassLoader));

            // The check and the put run under one lock, so two threads registering the same parent
            // do not both create a loader. Null parents are ignored.
            synchronized (this){
                if (!webAppClassLoaders.containsKey(identityHashCode)) {
                    ClassLoader classLoader = new URLClassLoader(new URL[]{webAppJar}, parentClassLoader);
                    webAppClassLoaders.put(identityHashCode, classLoader);
                    logger.debug("Created web app classloader " + identityHashCode);
                }
            }
        }
    }

    public Map<Integer, ClassLoader> getWebAppClassLoaders() {
        // Returns a read-only view backed by the live map, so loaders added later show up in it.
        return Collections.unmodifiableMap(webAppClassLoaders);
    }

    public ClassLoader getWebAppClassLoader(ClassLoader parent){
        // Returns null for a parent that was never registered.
        return webAppClassLoaders.get(System.identityHashCode(parent));
    }
}
