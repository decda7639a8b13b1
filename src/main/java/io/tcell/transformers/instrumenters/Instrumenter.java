/*
 * Rewrites a class's bytecode by passing it through each configured instrumentation provider in
 * turn, and returns the result, or the input bytes when nothing was injected. For each provider,
 * instrument decides whether the class matches: by exact name, by regex, by implemented interface
 * or by annotation. It then injects either through the provider's own fixed-dependency CtClass or
 * through a Javassist CtClass built from the current bytes with the caller's loader. Each
 * provider's output feeds the next, and one parsed DeserializedClass is reused across dynamic
 * injections until a fixed injection replaces the bytes. inject adds static fields, constructor
 * code, then before, after, finally, catch and native-wrapper code to matching methods, and
 * serializes the class.
 */
package io.tcell.transformers.instrumenters;

import io.tcell.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javassist.ByteArrayClassPath;
import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.DuplicateMemberException;
import javassist.bytecode.annotation.Annotation;

/**
 * Main class that processes classes and performs an injection on classes that match
 * one of the supplied instrumentation.
 *
 */
public class Instrumenter {
    private static Logger logger = Logger.getLogger(Instrumenter.class);
    private final InstrumentationProvider[] instrumenters;
    /**
     * Set to true here, so a fixed-dependency injection that throws for a matched class falls back
     * to a dynamic lookup for the same provider.
     */
    private static final boolean tryDynamicDependencyInjectIfFixedFails = true;
    /**
     * Volatile so that a set made by one transforming thread is seen by the others; it keeps the
     * skip notice from being repeated after the first skipped class.
     */
    private volatile boolean newRelicDetectionLogged = false;

    /**
     * Compared with CtClass.getName() in inject, so names are in dotted form. These classes do not
     * get the three TCELL_SERVICE_* fields, but provider-supplied constant fields are still added
     * to them.
     */
    private static final Set<String> JVM_INSTRUMENTED_CLASSES =
        Collections.unmodifiableSet(
                new HashSet<String>(
                        Arrays.asList(
                                "java.sql.SQLException"
                                ,"java.lang.ProcessBuilder"
                                ,"java.io.RandomAccessFile"
                                ,"sun.nio.fs.UnixNativeDispatcher"
                                ,"java.util.zip.ZipFile"
                                ,"java.io.FileOutputStream"
                                ,"java.io.FileInputStream")));

    /**
     * Providers run in array order, and a later provider works on the bytes produced by an earlier
     * one.
     */
    public Instrumenter(InstrumentationProvider[] instrumenters) {
        this.instrumenters = instrumenters;
    }

    /**
     * loader may be null, and DeserializedClass then uses the default ClassPool. Returns
     * classFileBuffer itself when no provider changed the class, otherwise the bytes from the last
     * successful injection.
     */
    public byte[] instrument(ClassLoader loader, String className, byte[] classFileBuffer) {
        // Classes under this internal-name prefix are returned unchanged before any provider is
        // consulted.
        if (className.startsWith("com/newrelic/")) {
            if (!newRelicDetectionLogged) {
                newRelicDetectionLogged = true;
                logger.info("New Relic classes detected, skipping instrumenting them.");
            }
            return classFileBuffer;
        }
        // Parsed when first needed and shared by later providers until a fixed injection changes
        // the bytes; the finally block always detaches it.
        DeserializedClass cachedClassInfo = null;
        // Holds the latest injected bytes; while it is null, each step starts again from the input
        // buffer.
        byte[] injectedByteCode = null;
        try {
            for (InstrumentationProvider instrumenter : instrumenters) {
                TCellInstrumentation instrumentation = instrumenter.getTCellInstrumentation();
                // An exact name match settles it. Otherwise the labeled block tries each regex and
                // breaks out at the first full match. A null pattern list means only an exact
                // match counts.
                boolean shouldInjectClassName = instrumentation.getTargetClassNames().contains(className);
                check: {
                    if (shouldInjectClassName || instrumentation.getTargetClassNameRegexPatterns() == null)
                        break check;
                    for (Pattern pattern : instrumentation.getTargetClassNameRegexPatterns()) {
                        if (pattern.matcher(className).matches()) {
                            shouldInjectClassName = true;
                            break check;
                        }
                    }
                }
                Exception injectionException = null;
                // Cleared only when parsing the class itself fails, which marks the error as a
                // class-wide problem rather than one tied to this provider.
                boolean instrumenterSpecificException = true;
                // A fixed injection is tried only after a name or regex match. Interface and
                // annotation matches need the parsed hierarchy, so they go to the dynamic path.
                if (shouldInjectClassName && instrumenter instanceof FixedDependencyInstrumentation) {
                    try {
                        byte[] injectedBytes =
                            injectWithFixedDependencies(loader, className, injectedByteCode != null ? injectedByteCode : classFileBuffer,
                                (FixedDependencyInstrumentation) instrumenter);
                        if (injectedBytes != null) {
                            injectedByteCode = injectedBytes;
                            // The cached class no longer holds the current bytes; the next dynamic
                            // injection parses them again.
                            if (cachedClassInfo != null) {
                                cachedClassInfo.detach();
                                cachedClassInfo = null;
                            }
                        }
                    } catch (Exception e) {
                        injectionException = e;
                    }
                }
                // Dynamic injection runs for providers without fixed dependencies, for every
                // Interface or Annotation provider whether or not the name matched, and as a
                // fallback when the fixed attempt threw for a matched class. Example: a fixed
                // provider of another type whose injection returned null without throwing is not
                // retried dynamically.
                boolean tryDynamicDependencyInjection = !(instrumenter instanceof FixedDependencyInstrumentation) ||
                    instrumentation.getType() == TCellInstrumentation.InstrumentationType.Interface ||
                    instrumentation.getType() == TCellInstrumentation.InstrumentationType.Annotation ||
                    (tryDynamicDependencyInjectIfFixedFails && shouldInjectClassName && injectionException != null);
                if (tryDynamicDependencyInjection) {
                    if (tryDynamicDependencyInjectIfFixedFails && injectionException != null) {
                        logger.warn(
                            "Failed to inject " + className + " with fixed dependencies, trying to lookup dependencies dynamically.");
                        // The fixed failure is logged as a warning and dropped, so only a failure
                        // of the dynamic retry is reported below.
                        injectionException = null;
                    }
                    try {
                        // Built from the current bytes at first use. Later dynamic injections then
                        // modify this same CtClass in place, until a fixed injection changes the bytes.
                        if (cachedClassInfo == null) {
                            try {
                                cachedClassInfo =
                                    new DeserializedClass(loader, injectedByteCode != null ? injectedByteCode : classFileBuffer);
                            } catch (Exception e) {
                                // Flags a parse problem, so the handler below logs a warning and
                                // stops trying the remaining providers for this class.
                                instrumenterSpecificException = false;
                                throw e;
                            }
                        }
                        // An interface is skipped for this provider without any report; the cached
                        // parse stays available to the next provider.
                        if (!cachedClassInfo.canInstrument())
                            continue;
                        // Example: an Interface provider that targets a name matches a concrete
                        // class when that name is among the interfaces collected from the class,
                        // its superclass chain, or their directly extended interfaces. An
                        // Annotation provider matches when the class carries a runtime-visible
                        // annotation with that type name.
                        if (shouldInjectClassName ||
                            (instrumentation.getType() == TCellInstrumentation.InstrumentationType.Interface &&
                                cachedClassInfo.isNotAbstract() && cachedClassInfo.implementsAnyInterface(instrumentation.getTargetClassNames())) ||
                            (instrumentation.getType() == TCellInstrumentation.InstrumentationType.Annotation &&
                                cachedClassInfo.hasAnyAnnotation(instrumentation.getTargetClassNames()))) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Injecting " + className + " using dynamic dependencies");
                            }
                            // inject changes the cached CtClass in place and, when it injected
                            // anything, serializes it with toBytecode, which freezes the CtClass.
                            byte[] injectedBytes = inject(instrumentation, cachedClassInfo.getCtClass());
                            if (injectedBytes != null) injectedByteCode = injectedBytes;
                            // Unfreezes the class so a later provider can modify the same CtClass
                            // and serialize it again; Javassist rejects changes to a frozen class.
                            cachedClassInfo.defrost();
                        }
                    } catch (Exception e) {
                        injectionException = e;
                    }
                }
                // A provider-specific failure is logged and the loop moves on, keeping the bytes
                // from earlier successes.
                if (injectionException != null) {
                    if (instrumenterSpecificException) {
                        logger.error("Injection of class " + className + " failed for instrumentation targeting ["
                            + instrumentation.getType().name() + ":" + instrumentation.getTargetClassNames() + "]",
                            injectionException);
                    } else {
                        logger.warn("Could not determine if class " + className +
                            " should be instrumented because of problem resolving it: " + injectionException.getMessage());
                        //stop trying on other instrumentation
                        break;
                    }
                }
            }
        } finally {
            // Removes the parsed class from its ClassPool whether the loop ends normally, breaks
            // or throws.
            if (cachedClassInfo != null)
                cachedClassInfo.detach();
        }
        return injectedByteCode != null ? injectedByteCode : classFileBuffer;
    }

    /**
     * Builds a CtClass from the provider's own fixed dependencies and injects into it. The CtClass
     * is detached afterwards, even on failure. Exceptions propagate to instrument, which may then
     * retry dynamically. Returns null when inject changed no code.
     */
    private byte[] injectWithFixedDependencies(ClassLoader loader, String className,
                                               byte[] classFileBuffer, FixedDependencyInstrumentation instrumenter)
        throws CannotCompileException, NotFoundException, IOException {
        byte[] injectedByteCode = null;
        CtClass ctClass = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Injecting " + className + " using fixed dependencies");
            }
            ctClass = instrumenter.makeFromFixedDependencies(classFileBuffer, loader);
            injectedByteCode = inject(instrumenter.getTCellInstrumentation(), ctClass);
        } finally {
            if (ctClass != null)
                ctClass.detach();
        }
        return injectedByteCode;
    }

    /**
     * Applies one instrumentation to ctClass. Returns the new bytecode, or null when no
     * constructor or method code was injected; added fields alone do not set performedInjection,
     * so a class that only received fields still yields null.
     */
    private byte[] inject(TCellInstrumentation instrumentation, CtClass ctClass) throws IOException, CannotCompileException, NotFoundException {
        boolean performedInjection = false;
        boolean methodWasEmpty = false;
        String className = ctClass.getName();
        // Tokens replaced in every code snippet. Provider replacements are added afterwards, so
        // they can override $tcell_instrumented_class_name.
        HashMap<String, String> replacements = new HashMap<>();
        replacements.put("$tcell_instrumented_class_name", className);
        if (instrumentation.getInjectionCodeReplacements() != null)
            replacements.putAll(instrumentation.getInjectionCodeReplacements());
        ArrayList<FieldInjection> constantFields = new ArrayList<>();
        boolean isRetransform = JVM_INSTRUMENTED_CLASSES.contains(ctClass.getName());
        if (!isRetransform) {
            // If TCELL_SERVICE_INSTANCES is already present, for example from an earlier provider
            // on the same cached class, the three service-table fields are not added again.
            try {
                ctClass.getField("TCELL_SERVICE_INSTANCES");
            } catch (NotFoundException e) {
                constantFields.add(FieldInjection.Builder
                    .create("java.util.concurrent.atomic.AtomicReferenceArray", "TCELL_SERVICE_INSTANCES",
                        processInjectionCode(SourceGen.getInitializeServiceInstancesStatement(), replacements)).build());
                constantFields.add(FieldInjection.Builder
                    .create("java.util.concurrent.atomic.AtomicBoolean[]", "TCELL_SERVICE_ENABLEMENT_HINTS",
                        processInjectionCode(SourceGen.getInitializeServiceEnablementHintsStatement(), replacements)).build());
                constantFields.add(FieldInjection.Builder
                    .create("java.lang.reflect.Method[][]", "TCELL_SERVICE_CALL_METHODS",
                        processInjectionCode(SourceGen.getInitializeServiceCallMethodsStatement(), replacements)).build());
            }
        }
        Collection<FieldInjection> additionalFields = instrumentation.getConstantFields();
        if (additionalFields != null && !additionalFields.isEmpty()) {
            constantFields.addAll(additionalFields);
        }
        if (!constantFields.isEmpty()) {
            logger.debug("Adding constant fields to class " + constantFields);
            for (FieldInjection field : constantFields) {
                // Each field is static final transient with the given initializer source. A
                // duplicate name is logged and skipped rather than failing the injection; a type
                // that the class's pool cannot find throws NotFoundException out of inject.
                CtField f = new CtField(ctClass.getClassPool().get(field.type), field.name, ctClass);
                f.setModifiers(Modifier.FINAL | Modifier.TRANSIENT | Modifier.STATIC);
                try {
                    ctClass.addField(f, field.initializer);
                } catch (DuplicateMemberException e) {
                    logger.warn("Field " + f.getName() + " already exist in class " + ctClass.getName() +
                        ". Encountered for instrumentations targeting " + instrumentation.getTargetClassNames());
                }
            }
        }
        // Constructor snippets go through the same replacements; null means the provider has no
        // such injection.
        String codeAfterAllConstructors =
            processInjectionCode(instrumentation.getAfterAllConstructorsInjection(), replacements);
        if (codeAfterAllConstructors != null) {
            logger.debug("Injecting after all constructors: " + codeAfterAllConstructors);
            performedInjection = true;
            for (CtConstructor constructor : ctClass.getConstructors()) {
                constructor.insertAfter(codeAfterAllConstructors);
            }
        }
        String codeBeforeAllConstructors =
            processInjectionCode(instrumentation.getBeforeAllConstructorsInjection(), replacements);
        if (codeBeforeAllConstructors != null) {
            logger.debug("Injecting before all constructors: " + codeBeforeAllConstructors);
            performedInjection = true;
            for (CtConstructor constructor : ctClass.getConstructors()) {
                constructor.insertBefore(codeBeforeAllConstructors);
            }
        }
        // With isPrivateMethod, only the methods declared in this class are scanned, private ones
        // included. Otherwise Javassist's getMethods is used, which lists non-private methods
        // including inherited ones.
        CtMethod[] methods =
            instrumentation.isPrivateMethod() ? ctClass.getDeclaredMethods() : ctClass.getMethods();
        for (CtMethod method : methods) {
            for (String targetMethod : instrumentation.getTargetMethods()) {
                // A target matches by simple name, by full long name or by long-name suffix.
                // Example: for com.a.B.run(java.lang.String), the targets "run",
                // "com.a.B.run(java.lang.String)" and "B.run(java.lang.String)" all match, but
                // "un" does not. A method matched by several targets receives every injection once
                // per matching target.
                if (!(targetMethod.equals(method.getName()) ||
                    targetMethod.equals(method.getLongName()) ||
                    method.getLongName().endsWith("." + targetMethod))) {
                    continue;
                }
                // Interface providers skip methods with empty bodies; methodWasEmpty then only
                // suppresses the debug listing below.
                if (instrumentation.getType() == TCellInstrumentation.InstrumentationType.Interface &&
                    method.isEmpty()) {
                    methodWasEmpty = true;
                    continue;
                }
                performedInjection = true;
                logger.info("Injecting code into method " + method.getLongName());
                String[] beforeInjections = instrumentation.getBeforeMethodInjection();
                // Each insertBefore places code at the very start, so inserting from the last
                // snippet to the first leaves them running in array order.
                if (beforeInjections != null && beforeInjections.length > 0) {
                    for (int i = beforeInjections.length - 1; i >= 0; i--) { //add injection in reverse order
                        String beforeSrcCode = processInjectionCode(beforeInjections[i], replacements);
                        if (beforeSrcCode != null) {
                            logger.trace("Code is: " + beforeSrcCode);
                            method.insertBefore(beforeSrcCode);
                        }
                    }
                }
                String[] afterInjections = instrumentation.getAfterMethodInjection();
                if (afterInjections != null && afterInjections.length > 0) {
                    // Each insertAfter lands after the code already inserted at the end, so
                    // after-snippets run in array order on a normal return.
                    for (String afterInjection : afterInjections) {
                        String afterSrcCode = processInjectionCode(afterInjection, replacements);
                        if (afterSrcCode != null) {
                            logger.trace("Code is: " + afterSrcCode);
                            method.insertAfter(afterSrcCode);
                        }
                    }
                }
                String[] finallyInjections = instrumentation.getFinallyInjection();
                if (finallyInjections != null && finallyInjections.length > 0) {
                    for (String finallyInjection : finallyInjections) {
                        String finallySrcCode = processInjectionCode(finallyInjection, replacements);
                        if (finallySrcCode != null) {
                            logger.trace("Code is: " + finallySrcCode);
                            // The true flag makes the snippet also run when the method exits by an
                            // exception, like a finally block.
                            method.insertAfter(finallySrcCode, true);
                        }
                    }
                }
                Map<String, CodeInjection> catchExceptionInjections = instrumentation.getCatchExceptionInjections();
                if (catchExceptionInjections != null && !catchExceptionInjections.isEmpty()) {
                    // Only exceptions declared in the method's throws clause get a handler;
                    // configured names that are left over are reported as a warning.
                    HashSet<String> exceptionsNotInjected = new HashSet<>(catchExceptionInjections.keySet());
                    for (CtClass ex : method.getExceptionTypes()) {
                        CodeInjection injection = catchExceptionInjections.get(ex.getName());
                        if (injection != null) {
                            exceptionsNotInjected.remove(ex.getName());
                            logger.trace("Injecting catch for exception " + ex.getSimpleName());
                            String code = processInjectionCode(injection.getCodeToInject(), replacements);
                            logger.trace("Code is: " + code);
                            method.addCatch(code, ex);
                        }
                    }
                    if (!exceptionsNotInjected.isEmpty()) {
                        logger.warn("Expected to inject exception that was not found on method: " + exceptionsNotInjected);
                    }
                }
                // Renames the matched method to tcell_wrapper_ plus its name and adds a new method
                // with the original name, modifiers, return type, parameters and throws clause,
                // whose body is the processed snippet. Callers of the original name thus reach the
                // snippet. This runs after the other injections went into the body that is now
                // renamed.
                String nativeInjection = instrumentation.getNativeInjection();
                if (nativeInjection != null) {
                    String originalName = method.getName();
                    int origModifiers = method.getModifiers();
                    String code = processInjectionCode(nativeInjection, replacements);
                    method.setName("tcell_wrapper_" + originalName);
                    CtMethod wrapper = CtNewMethod.make(origModifiers, method.getReturnType(), originalName,
                        method.getParameterTypes(), method.getExceptionTypes(), code, ctClass);
                    ctClass.addMethod(wrapper);
                }
            }
        }
        // The debug listing shows the candidate methods so a failed target match can be diagnosed;
        // it is skipped when the only matches were empty interface methods.
        if (!performedInjection) {
            if (logger.isDebugEnabled() && !methodWasEmpty) {
                logger.debug("Expected to inject method " + instrumentation.getTargetMethod() +
                    " on class " + ctClass.getName());
                logger.debug("Class had methods:");
                for (CtMethod method : methods) {
                    logger.debug(method.getLongName());
                }
            }
            return null;
        } else {
            // Serializing freezes ctClass; on the dynamic path, instrument defrosts it right
            // after.
            return ctClass.toBytecode();
        }
    }

    /**
     * Replaces each key literally, in map iteration order. Null code stays null, which callers
     * treat as "no injection".
     */
    private static String processInjectionCode(String code, Map<String, String> replacements) {
        if (code != null) {
            for (Map.Entry<String, String> e : replacements.entrySet()) {
                code = code.replace(e.getKey(), e.getValue());
            }
        }
        return code;
    }

    /**
     * Parses class bytes into a CtClass in its own ClassPool and records, once, the names of the
     * interfaces and runtime-visible annotations used for Interface and Annotation matching. The
     * CtClass stays alive for in-place injection until detach is called.
     */
    static class DeserializedClass {
        private List<String> implementedInterfaceNames = null;
        private List<String> annotationNames = null;
        private ClassPool classPool;
        private CtClass ctClass = null;

        /**
         * With no loader, the shared default ClassPool is used; otherwise a fresh pool resolves
         * referenced classes through the given loader. An interface or superclass that cannot be
         * resolved throws NotFoundException out of the constructor.
         */
        public DeserializedClass(ClassLoader loader, byte[] classFileBytes) throws IOException, NotFoundException, IllegalArgumentException {
            if (loader == null) {
                classPool = ClassPool.getDefault();
                loader = classPool.getClassLoader();
            } else {
                classPool = new ClassPool();
                classPool.appendClassPath(new LoaderClassPath(loader));
            }
            ctClass = classPool.makeClass(new ByteArrayInputStream(classFileBytes));
            if (!ctClass.isInterface()) {
                implementedInterfaceNames = new ArrayList<>();
                CtClass cl = ctClass;
                // Visits at most 20 classes: the class itself and up to 19 superclasses. For each
                // it adds the interfaces and their direct super-interfaces, but not interfaces
                // further up. Duplicates can occur; only membership matters.
                int hierarchyDepth = 0;
                while (cl != null && hierarchyDepth < 20) { //find implemented interface up the inheritance hierarchy
                    // up to our max hierarchy depth
                    for (CtClass inf : cl.getInterfaces()) {
                        for (CtClass superInf : inf.getInterfaces()) //include directly extended interfaces
                            implementedInterfaceNames.add(superInf.getName());
                        implementedInterfaceNames.add(inf.getName());
                    }
                    cl = cl.getSuperclass();
                    hierarchyDepth++;
                }
            } else {
                // Interfaces get an empty list; canInstrument rejects them anyway.
                implementedInterfaceNames = Collections.emptyList();
            }
            annotationNames = new ArrayList<>();
            // Reads only runtime-visible annotations, and only those on this class, not on its
            // superclasses.
            AnnotationsAttribute attribute = (AnnotationsAttribute)
                ctClass.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
            if (attribute != null) {
                for (Annotation annotation : attribute.getAnnotations()) {
                    annotationNames.add(annotation.getTypeName());
                }
            }
        }

        /**
         * Adds in-memory class definitions, keyed by class name, to this pool's search path so
         * they can be resolved without the loader.
         */
        public void addClassPaths(Map<String, byte[]> classNamesToDefs) {
            for (Map.Entry<String, byte[]> entry : classNamesToDefs.entrySet()) {
                classPool.appendClassPath(new ByteArrayClassPath(entry.getKey(), entry.getValue()));
            }
        }

        public boolean canInstrument() {
            return !ctClass.isInterface();
        }

        /**
         * True when any given name equals any collected interface name, compared in the dotted
         * form that CtClass.getName returns.
         */
        public boolean implementsAnyInterface(Collection<String> interfaceNames) {
            return !Collections.disjoint(implementedInterfaceNames, interfaceNames);
        }

        public boolean isNotAbstract() {
            return !ctClass.isInterface() && (ctClass.getModifiers() | Modifier.ABSTRACT) > 0;
        }

        public boolean hasAnyAnnotation(Collection<String> annotations) {
            return !Collections.disjoint(annotations, annotationNames);
        }

        /**
         * instrument calls this in its finally block, and also when a fixed injection replaces the
         * bytes.
         */
        public void detach() {
            ctClass.detach();
        }

        public CtClass getCtClass() {
            return ctClass;
        }

        /**
         * Allows the same CtClass to be modified again after toBytecode froze it.
         */
        public void defrost() {
            ctClass.defrost();
        }
    }

    /**
     * True when the short name is in the set or the long name ends with "." plus some entry; this
     * is the same suffix rule inject applies to targets.
     */
    private boolean matchesAnyInterfaceMethod(String methodShortName, String methodLongName, Set<String> interfaceMethods) {
        if (interfaceMethods.contains(methodShortName)) {
            return true;
        }
        for (String im : interfaceMethods) { //methodName can be < l.c.mn(ArgType1, ArgType2 >
            if (methodLongName.endsWith("." + im)) {
                return true;
            }
        }
        return false;
    }
}
