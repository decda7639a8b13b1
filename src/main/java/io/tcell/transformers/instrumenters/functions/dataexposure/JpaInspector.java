/*
 * Reflects over JPA-style entity classes whose annotation types arrive as arguments, so no JPA
 * types are referenced directly. discoverPersistentFieldsAndProperties walks an entity's class
 * hierarchy and turns its persistent fields and getter properties into paths of the form ["*",
 * "_JPA", entity name, member name]. findProtectedValues goes the other way: for rule paths naming
 * the entity, it finds the matching field or getter and reads its value as a string. Both choose
 * between field and property access from the access annotation or, without one, from whether a
 * declared field carries an id annotation.
 */
package io.tcell.transformers.instrumenters.functions.dataexposure;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class JpaInspector {

    /**
     * Schema segment that marks a rule path as a JPA entity path rather than a database table
     * path.
     */
    public static final String JPA_SCHEMA = "_JPA";


    /**
     * Classes without the entity annotation, or carrying the transient one, are skipped but their
     * superclasses are still inspected; the walk stops at Object. Returns an empty set when no
     * names are found.
     */
    public static Collection<String[]> discoverPersistentFieldsAndProperties(Class entityClass,
                                                                             Class entityAnnotationClass,
                                                                             Class accessAnnotationClass,
                                                                             Enum propertyAccessType,
                                                                             Enum fieldAccessType,
                                                                             Class[] idAnnotationClasses,
                                                                             Class transientAnnotationClass)
            throws Exception {
        // The access type is decided once from entityClass and applied to every superclass in the
        // walk.
        boolean usesFieldsByDefault = areFieldsUsedByDefault(entityClass, accessAnnotationClass, fieldAccessType, idAnnotationClasses);

        HashSet<String> fieldsAndProperties = new HashSet<String>();

        Class classToInspect = entityClass;
        while (!classToInspect.equals(Object.class)) {
            if (!classToInspect.isAnnotationPresent(entityAnnotationClass) || classToInspect.isAnnotationPresent(transientAnnotationClass)) {
                classToInspect = classToInspect.getSuperclass();
                continue;
            }

            // collect persistent fields and getter-based properties, honoring the default access type
            getPersistentFields(classToInspect, transientAnnotationClass, accessAnnotationClass, usesFieldsByDefault ? null : fieldAccessType, fieldsAndProperties);
            getAllPersistentFieldsAndProperties(classToInspect, transientAnnotationClass, accessAnnotationClass, usesFieldsByDefault ? propertyAccessType : null, fieldsAndProperties);

            classToInspect = classToInspect.getSuperclass();
        }

        if (fieldsAndProperties.isEmpty()) {
            return Collections.emptySet();
        }

        // The entity name comes from entityClass itself, even when the member names were found on
        // superclasses.
        String entityName = getEntityName(entityClass, entityAnnotationClass);

        // String arrays use identity equality, so this set does not deduplicate; uniqueness comes
        // from the fieldsAndProperties string set.
        HashSet<String[]> discoveryPaths = new HashSet<String[]>();
        for (String fieldName : fieldsAndProperties) {
            discoveryPaths.add(new String[]{"*", JpaInspector.JPA_SCHEMA, entityName, fieldName});
        }
        return discoveryPaths;
    }

    /**
     * A class-level access annotation decides by identity comparison with fieldAccessType; without
     * one, field access is assumed only if a field declared on this class, not a superclass, has
     * one of the id annotations.
     */
    private static boolean areFieldsUsedByDefault(Class entityClass, Class accessAnnotationClass, Enum fieldAccessType, Class[] idAnnotationClasses) throws Exception {
        if (entityClass.isAnnotationPresent(accessAnnotationClass)) {
            return fieldAccessType == getAccessAnnotationValue(entityClass, accessAnnotationClass);
        } else {
            return isIdAField(entityClass, idAnnotationClasses);
        }
    }

    private static boolean isIdAField(Class entityClass, Class[] idAnnotationClasses) {
        Field[] idAssumptionFields = entityClass.getDeclaredFields();
        // if any of the fields is @Id, assume fields are used by default
        for (Field f : idAssumptionFields) {
            f.setAccessible(true);
            for (Class idAnnotation : idAnnotationClasses) {
                if (f.isAnnotationPresent(idAnnotation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds names of non-transient declared fields; when mandatoryAccessTypeProperty is non-null, a
     * field also needs an access annotation whose value is that exact constant.
     */
    private static void getPersistentFields(Class c, Class transientFieldAnnotationClass, Class accessAnnotationClass, Enum mandatoryAccessTypeProperty, Collection<String> result) throws Exception {
        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            f.setAccessible(true);
            if (!f.isAnnotationPresent(transientFieldAnnotationClass) && (mandatoryAccessTypeProperty == null || mandatoryAccessTypeProperty == getAccessAnnotationValue(f, accessAnnotationClass))) {
                result.add(f.getName());
            }
        }
    }

    /**
     * Considers only declared methods whose names start with "get"; the rest keeps its case, so
     * getEmail adds "Email" while a field email adds "email", and both can be present.
     */
    private static void getAllPersistentFieldsAndProperties(Class c, Class transientFieldAnnotationClass, Class accessAnnotationClass, Enum mandatoryAccessTypeProperty, Collection<String> result) throws Exception {
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            m.setAccessible(true);
            String methodName = m.getName();
            if (methodName.startsWith("get") && !m.isAnnotationPresent(transientFieldAnnotationClass) && (mandatoryAccessTypeProperty == null || mandatoryAccessTypeProperty == getAccessAnnotationValue(m, accessAnnotationClass))) {
                result.add(methodName.startsWith("get") ? methodName.substring(3) : methodName.substring(2));
            }
        }
    }

    /**
     * Reads the annotation's value() reflectively; anything neither a Field nor a Method is cast
     * to Class. Returns null when the annotation is absent.
     */
    private static Object getAccessAnnotationValue(Object fieldClassOrMethod, Class accessAnnotationClass) throws Exception {
        Object annotation = fieldClassOrMethod instanceof Field ? ((Field) fieldClassOrMethod).getAnnotation(accessAnnotationClass)
                : fieldClassOrMethod instanceof Method ? ((Method) fieldClassOrMethod).getAnnotation(accessAnnotationClass) : ((Class) fieldClassOrMethod).getAnnotation(accessAnnotationClass);
        if (annotation == null) {
            return null;
        }

        return annotation.getClass().getMethod("value").invoke(annotation);
    }


    /**
     * For each path whose table equals the entity name ignoring case, reads the matching field or
     * getter and stores value.toString(). Paths for other entities, without a matching member, or
     * with a null value are left out of the result.
     */
    public static Map<DbRulePath, String> findProtectedValues(Collection<DbRulePath> rulePaths, Object entity, Class entityAnnotationClass, Class accessTypeAnnotation, Enum fieldAccessType, Class[] idAnnotationClasses)
            throws Exception {
        Map<DbRulePath, String> rulePathsToValues = new HashMap<DbRulePath, String>();
        for (DbRulePath path : rulePaths) {
            if (path.table.equalsIgnoreCase(getEntityName(entity.getClass(), entityAnnotationClass))) {
                Object fieldOrGetter = findFieldOrGetter(entity.getClass(), entityAnnotationClass, path.field, accessTypeAnnotation, fieldAccessType, idAnnotationClasses);
                if (fieldOrGetter == null) {
                    continue;
                }

                Object value;
                if (fieldOrGetter instanceof Field) {
                    ((Field) fieldOrGetter).setAccessible(true);
                    value = ((Field) fieldOrGetter).get(entity);
                } else {
                    ((Method) fieldOrGetter).setAccessible(true);
                    value = ((Method) fieldOrGetter).invoke(entity);
                }

                if (value != null) {
                    rulePathsToValues.put(path, value.toString());
                }
            }
        }
        return rulePathsToValues;
    }

    /**
     * entityClass must carry the annotation; an empty or null name() falls back to the simple
     * class name, so an unnamed entity class Customer gives "Customer".
     */
    private static String getEntityName(Class entityClass, Class entityAnnotationClass) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String name = (String) entityAnnotationClass.getMethod("name").invoke(entityClass.getAnnotation(entityAnnotationClass));
        return name != null && !name.isEmpty() ? name : entityClass.getSimpleName();
    }

    /**
     * Walks from the entity up to Object, skipping classes without the entity annotation; the
     * first class with a match wins, so a subclass member shadows a superclass one.
     */
    private static Object findFieldOrGetter(Class entity, Class entityAnnotationClass, String field, Class accessTypeAnnotation, Enum fieldsAccessType, Class[] idAnnotations) throws Exception {
        Class classToCheck = entity;
        while (!Object.class.equals(classToCheck)) {
            if (!classToCheck.isAnnotationPresent(entityAnnotationClass)) {
                classToCheck = classToCheck.getSuperclass();
                continue;
            }
            Object fieldOrGetter = findFieldOrGetter(classToCheck, field, accessTypeAnnotation, fieldsAccessType, idAnnotations);
            if (fieldOrGetter != null) {
                return fieldOrGetter;
            }

            classToCheck = classToCheck.getSuperclass();
        }

        return null;
    }

    /**
     * Access type is decided per class here, not once for the entity. A field matching the name
     * ignoring case is taken when fields are the default or it is annotated with field access.
     * Otherwise a parameterless method named "get" plus the name, ignoring case, is taken unless
     * fields are the default and it is annotated with field access; name "email" finds field
     * "Email" or method "getEmail".
     */
    private static Object findFieldOrGetter(Class c, String name, Class accessTypeAnnotation, Enum accessType, Class[] idAnnotations) throws Exception {
        boolean fieldsByDefault = areFieldsUsedByDefault(c, accessTypeAnnotation, accessType, idAnnotations);

        Field[] fields = c.getDeclaredFields();
        for (Field f : fields) {
            if (f.getName().equalsIgnoreCase(name)) {
                if (fieldsByDefault || getAccessAnnotationValue(f, accessTypeAnnotation) == accessType) {
                    return f;
                }
            }
        }

        String methodName = "get" + name;
        Method[] methods = c.getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equalsIgnoreCase(methodName) && m.getParameterTypes().length == 0) {
                if (!fieldsByDefault || getAccessAnnotationValue(m, accessTypeAnnotation) != accessType) {
                    return m;
                }
            }
        }
        return null;
    }


}
