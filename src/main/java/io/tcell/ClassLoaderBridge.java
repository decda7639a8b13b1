/*
 * Re-creates an object as an instance of the same-named class from a target class loader by
 * converting it through Jackson's ObjectMapper, so code that sees only that loader's classes can
 * use it.
 */
package io.tcell;

import com.fasterxml.jackson.databind.ObjectMapper;

public class ClassLoaderBridge {

    private Logger logger = Logger.getLogger(ClassLoaderBridge.class);
    private static final ObjectMapper mapper = new ObjectMapper();

    public Object ensureClassLoader(Object obj, ClassLoader targetClassLoader) {
        if(obj == null) {
            return null;
        }
        if (obj.getClass().getClassLoader() != targetClassLoader) {
            try {
                String className = obj.getClass().getName();
                Class localClass = targetClassLoader.loadClass(className);
                return mapper.convertValue(obj, mapper.constructType(localClass));
            } catch (Exception ex) {
                // On any failure the original object is returned unchanged.
                logger.error("Problem moving " + obj.getClass().getSimpleName() + " between ClassPaths: ", ex);
            }
        }
        return obj;
    }
}
