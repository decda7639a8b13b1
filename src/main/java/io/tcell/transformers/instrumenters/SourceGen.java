package io.tcell.transformers.instrumenters;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides helper methods for generating source code in instrumentation related scriptlets.
 */
public class SourceGen {

	/**
	 * Generated code loads classes with initialization on and through the system class loader, so
	 * hook classes resolve the same way whatever loader defined the instrumented class.
	 */
	public static final String CLASSLOAD_PREFIX = "Class.forName(\"";
	public static final String CLASSLOAD_SUFFIX = "\", true, ClassLoader.getSystemClassLoader())";
	
	/**
	 * Placeholder in generated snippets that stands for the instrumented class, which holds the
	 * service call tables and the fields named below.
	 */
	public static final String INSTRUMENTED_CLASS_NAME_PATTERN = "$tcell_instrumented_class_name";
	public static final String TCELL_AGENT_CALL_DISPATCHER_FIELD_NAME = "TCELL_AGENT_CALL_DISPATCHER";

	public final static String SERVICE_CALL_METHODS_FIELD = "TCELL_SERVICE_CALL_METHODS";
	public final static String SERVICE_INSTANCES_FIELD = "TCELL_SERVICE_INSTANCES";
	public final static String SERVICE_ENABLEMENT_HINTS_FIELD = "TCELL_SERVICE_ENABLEMENT_HINTS";

	// hook class, method name and argument count -> argument class literals
	private static final Map<Object, String[]> hookMethodArgs = new HashMap<Object, String[]>();
	
	static {
		// hooks are registered eagerly when this class is loaded
		for (Hook hook : Hook.values()) {
			// A hook that fails to load only records a warning and the remaining hooks are still
			// registered; calls to the failed hook's methods later throw IllegalArgumentException
			// in getArgClasses.
			try {
				registerHook(hook.getClassName());
			} catch (Exception e) {
				warn("Exception when registring hook " + e.getMessage());
			}
		}
	}

	private static void registerHook(String className) throws ClassNotFoundException {
		
		// Uses the same system class loader that the generated Class.forName snippets use.
		Class<?> hook = ClassLoader.getSystemClassLoader().loadClass(className);
		for (Method m : hook.getDeclaredMethods()) {
			// Only public static methods are registered, because generated code finds them with
			// getMethod, which sees only public methods, and calls them with a null receiver.
			if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers())) {
				if ("injectPolicy".equals(m.getName())) {
					// injectPolicy is never registered, so generating an invoke for it throws
					// IllegalArgumentException.
					continue;
				}
				// Varargs methods still get registered. Their last parameter is an array type, so
				// callers must pass an array expression for it.
				if (m.isVarArgs()) {
					warn("Var arg hook methods not supported " + hook.getName() + "." + m.getName());
				}
				Class<?>[] params = m.getParameterTypes();
				String[] argClasses = new String[params.length];
				for (int i = 0; i < params.length; i++) {
					// For example, String becomes "String.class" and int[] becomes "int[].class".
					argClasses[i] = getClassName(params[i]) + CLASS_SUFFIX;
				}
				// The key holds only class, name and argument count. Overloads with the same count
				// overwrite each other: the last one declared wins and a warning is recorded.
				if (hookMethodArgs.put(createMethodKey(className, m.getName(), argClasses.length), argClasses) != null) {
					warn("Duplicate signatures for hook method "
							+ hook.getName() + "." + m.getName());
				}
			}
		}
	}

	/*
	 * Returns the name of the type as written in source code: arrays end with
	 * "[]" and top level 'java.lang' classes use their simple name
	 */
	private static String getClassName(Class<?> c) {
		String name;
		if (c.isArray()) {
			// Recursion handles nested arrays, for example String[][] becomes "String[][]".
			name = getClassName(c.getComponentType())+"[]";
		}
		else {
			name = c.getName();
		}
		if (name.startsWith("java.lang.")) {
			// classes directly in 'java.lang' are referenced by their simple name
			String potentialSystemClass = name.substring("java.lang.".length());
			// Only types directly in java.lang are shortened. java.lang.reflect.Method keeps its
			// full name because a dot remains after the prefix.
			if (potentialSystemClass.indexOf('.') < 0) {
				return potentialSystemClass;
			}
		}
		return name;
	}

	/**
	 * Keeps only the most recent warning; earlier ones are overwritten.
	 */
	private static void warn(String warning) {
		latestWarning = warning;
	}

	protected static String latestWarning;
	
	/**
	 * Generates code that discovers a hook method with a given set of parameters and invokes it through reflection.
	 * 
	 * @param className the class that hosts the hook method
	 * @param method the hook method to call
	 * @param args code snippets for the arguments
	 * @return the generated statement
	 */
	public static String invoke(String className, String method,
			String... args) {
		return invokeNoSemicolon(className, method, args) + ";";
	}

	/**
	 * Generates code that is suitable for boolean typed code as is through reflection calls. 
	 * 
	 * @param className the class that hosts the hook method
	 * @param method the hook method to call
	 * @param args code snippets for the arguments
	 * @return the generated code snippet
	 */
	public static String invokeReturnBoolean(String className, String method,
			String... args) {
		// Method.invoke returns Object, so the result is cast and unboxed. The hook must return
		// boolean or Boolean, and a null return fails when the generated code runs.
		return "((Boolean) " + invokeNoSemicolon(className, method, args)
				+ ").booleanValue()";
	}

	private static String createGetMethodStatement(String className,
			String method, String... argClasses) {
		// For example: Class.forName("a.B", true,
		// ClassLoader.getSystemClassLoader()).getMethod("m",new Class[] {String.class}).
		StringBuilder getter = new StringBuilder(loadClass(className)).append(
				".getMethod(").append('"').append(method).append("\",").append(
				newArrayExpression("Class", argClasses)).append(')');
		return getter.toString();
	}

	private static String[] getArgClasses(String className, String method,
			String... args) {
		String[] argClasses = hookMethodArgs.get(createMethodKey(className,
				method, args.length));
		if (argClasses == null) {
			argClasses = hookMethodArgs.get(createMethodKey(className, method,
					-1));
		}
		if (argClasses == null) {
			throw new IllegalArgumentException(
					"No method found for call on method " + className + "."
							+ method + " with " + args.length + " args.");
		}
		return argClasses;
	}

	private static final String CLASS_SUFFIX = ".class";

	/**
	 * Generates code similar to {@link #invoke(String, String, String...)} but calls the method on a registered service class instance, using the service call tables of the instrumented class.
	 * @param className the name of the service class
	 * @param methodName the name of the service class method
	 * @param args code snippets for the arguments
	 * @return the generated statement
	 */
	public static String serviceInvoke(String className, String methodName,
			String... args) {
		return serviceInvokeNoSemicolon(className, methodName, args) + ";";
	}

	/**
	 * As {@link #serviceInvoke(String, String, String...)} but suitable for boolean typed expressions. 
	 */
	public static String serviceInvokeReturnBoolean(String className,
			String methodName, String... args) {
		return String
				.format("((Boolean) %s).booleanValue()",
						serviceInvokeNoSemicolon(className, methodName, args));
	}

	/**
	 * As {@link #serviceInvoke(String, String, String...)} but the resulting statement will not end with a semicolon. This is usable in return statements of methods.
	 */
	public static String serviceInvokeNoSemicolon(String className,
			String methodName, String... args) {
		// serviceIndices and serviceMethodIndices must be assigned before any service snippet is
		// generated. An unknown class or method fails here, at generation time, and not in the
		// generated code.
		Integer serviceIndex = serviceIndices.get(className);
		if (serviceIndex == null) {
			throw new RuntimeException("No registered service for: " + className);
		}
		String methodKey = getMethodKey(methodName, args.length);
		// Method indices are keyed by service class, name and argument count.
		Integer methodIndex = serviceMethodIndices.get(getServiceMethodKey(className, methodName, args.length));
		if (methodIndex == null) {
			throw new RuntimeException("No registered method for: " + className
					+ "." + methodKey);
		}

		// With service index 3, method index 5 and args a,b this gives
		// "$tcell_instrumented_class_name.TCELL_SERVICE_CALL_METHODS[3][5].invoke($tcell_instrumented_class_name.TCELL_SERVICE_INSTANCES.get(3),new
		// Object[] {a,b})".
		return String.format("%s.%s[%s][%s].invoke(%s.%s.get(%s),%s)",
				INSTRUMENTED_CLASS_NAME_PATTERN, SERVICE_CALL_METHODS_FIELD,
				serviceIndex, methodIndex, INSTRUMENTED_CLASS_NAME_PATTERN,
				SERVICE_INSTANCES_FIELD, serviceIndex, newArrayExpression(
						"Object", args));
	}

	/**
	 * Generates a snippet which is translated into getting a service enablement flag. 
	 * @param className the class name of the service
	 * @return the code snippet
	 */
	public static String invokeServiceEnablementHint(String className) {
		return String.format("%s.%s[%s].get()",
				INSTRUMENTED_CLASS_NAME_PATTERN, SERVICE_ENABLEMENT_HINTS_FIELD,
				serviceIndices.get(className));
	}

	/**
	 * As {@link #invoke(String, String, String...)} without the semicolon.
	 */
	public static String invokeNoSemicolon(String className, String method,
			String... args) {
		String[] argClasses = getArgClasses(className, method, args);
		return createGetMethodStatement(className, method, argClasses)
				+ ".invoke(null, " + newArrayExpression("Object", args) + ")";
	}

	/**
	 * Arguments are source text inserted verbatim. No arguments gives "new Object[0]"; otherwise
	 * the result looks like "new Object[] {a,b}".
	 */
	private static String newArrayExpression(String className, String... args) {
		if (args.length == 0) {
			return String.format("new %s[0]", className);
		}
		else {
			return String.format("new %s[] {%s}", className,
					arrayBuilder(args));
		}
	}

	/**
	 * Creates the lookup key for a hook method.
	 * 
	 * @param numArgs
	 *            the number of arguments; -1 is looked up as a fallback when
	 *            no entry matches the number of arguments
	 */
	private static Object createMethodKey(String hookClass, String method,
			int numArgs) {
		return Arrays.asList(hookClass, method, numArgs);
	}

	private static String arrayBuilder(String[] elems) {
		StringBuilder argBuilder = new StringBuilder();
		for (String arg : elems) {
			// Joins elements with commas and no spaces; an empty array gives "".
			if (argBuilder.length() != 0) {
				argBuilder.append(",");
			}
			argBuilder.append(arg);
		}
		return argBuilder.toString();
	}

	/**
	 * Generates a code snippet that loads a class using the Java reflection API
	 */
	public static String loadClass(String className) {
		return CLASSLOAD_PREFIX + className
				+ CLASSLOAD_SUFFIX;
	}

	/**
	 * Generates a code snippet that calls a static method. The freedom offered
	 * by this method comes for the cost of specifying the argument types and 
	 * arguments. 
	 * 
	 * @param className the class of the static method
	 * @param method the method name
	 * @param argClasses the parameter types
	 * @param args the arguments
	 * @return the resulting snippet
	 */
	public static String invokeStatic(String className, String method,
			String argClasses, String args) {
		return invokeStaticNoSemicolon(className, method, argClasses, args)
				+ ";";
	}

	/**
	 * As {@link #invokeStatic(String, String, String, String)} without ending
	 * with a semicolon.
	 */
	public static String invokeStaticNoSemicolon(String className,
			String method, String argClasses, String args) {
		// argClasses and args are comma-separated source text. Blank or whitespace-only text
		// yields zero-length arrays.
		return loadClass(className)
				+ ".getMethod(\""
				+ method
				+ "\","
				+ (argClasses.trim().isEmpty() ? "new Class[0]" : "new Class["
						+ "]{" + argClasses + "}")
				+ ").invoke(null, "
				+ (args.trim().isEmpty() ? "new Object[0]" : "new Object[]{"
						+ args + "}") + ")";
	}

	/**
	 * Generates a code snippet that invokes a method with no arguments on an object instance
	 * @param objectId the instance on which a method is called
	 * @param method the method name
	 * @return the snippet
	 */
	public static String invokeDynamic(String objectId, String method) {
		// getClass() resolves the runtime class of the object, and getMethod finds only public
		// methods.
		return objectId + ".getClass().getMethod(\"" + method
				+ "\", new Class[0]).invoke(" + objectId + ",new Object[0])";
	}

	/**
	 * Generates a code snippet that invokes a method with the given arguments on an object instance. 
	 * @param objectId the instance on which a method is called
	 * @param method the method name
	 * @param argClasses a set of argument types
	 * @param args a set of arguments
	 * @return the generated code that invokes the method on the object given arguments
	 */
	public static String invokeDynamic(String objectId, String method,
			String[] argClasses, String[] args) {
		return objectId + ".getClass().getMethod(\"" + method + "\", "
				+ newArrayExpression("Class", argClasses) + ").invoke("
				+ objectId + ", " + newArrayExpression("Object", args) + ")";
	}

	private static String createGetServiceTableFieldStatement(String type,
			String field) {
		// Reads the static INSTANCE of ServiceCallTables, then the named field of that instance,
		// and casts the value to type. Both lookups are reflective, so a missing field fails only
		// when the generated code runs.
		return String
				.format("(%s) Class.forName(\"%s\", true, %s).getField(\"%s\").get(Class.forName(\"%s\", true, %s).getField(\"%s\").get(null))",
						type,
						"io.tcell.transformers.instrumenters.ServiceCallTables",
						"ClassLoader.getSystemClassLoader()",
						field,
						"io.tcell.transformers.instrumenters.ServiceCallTables",
						"ClassLoader.getSystemClassLoader()",
						"INSTANCE");

	}

	/**
	 * Generates a code snippet that allows to get all service class instances that have been instantiated so far
	 * 
	 * @return the code snippet
	 */
	public static String getInitializeServiceInstancesStatement() {
		return createGetServiceTableFieldStatement(
				"java.util.concurrent.atomic.AtomicReferenceArray",
				"serviceInstances");
	}

	/**
	 * Generates a code snippet that allows to get all known service enablement hints
	 * 
	 * @return the code snippet
	 */
	public static String getInitializeServiceEnablementHintsStatement() {
		return createGetServiceTableFieldStatement(
				"java.util.concurrent.atomic.AtomicBoolean[]",
				"enablementHints");
	}

	/**
	 * Generates a code snippet that allows to get all known service call methods
	 * 
	 * @return the code snippet
	 */
	public static String getInitializeServiceCallMethodsStatement() {
		return createGetServiceTableFieldStatement(
				"java.lang.reflect.Method[][]", "serviceCallMethods");
	}

	/**
	 * Builds the key of a method from its name and number of arguments, used
	 * for looking up service method indices.
	 * 
	 * @param name the method name
	 * @param length the number of arguments
	 * @return the method key
	 */
	public static String getMethodKey(final String name, final int length) {
		// For example, getMethodKey("check", 2) returns "check:2".
		return name + ":" + length;
	}

	/**
	 * The key of a service's method in serviceMethodIndices: the service class name, a dot and the
	 * method key.
	 */
	public static String getServiceMethodKey(final String className, final String name, final int length) {
		return className + "." + getMethodKey(name, length);
	}

	// service class name -> index in the service call tables
	public static volatile Map<String, Integer> serviceIndices;
	// service method key (getServiceMethodKey) -> index in the service call methods table
	public static volatile Map<String, Integer> serviceMethodIndices;

	/**
	 * Generates a code snippet that calls compareAndSet on the AtomicReference
	 * held by the given field of the instrumented class.
	 * 
	 * @param firstAppsensorInstrumenterField the field identifying the first instrumenter that was initialized
	 * @param expect the expected value of the first instrumenter field
	 * @param update a new value
	 * @return the code snippet
	 */
	public static String compareAndSetFirstInstrumenter(
			String firstAppsensorInstrumenterField, String expect,
			String update) {
		// The named field's get() must return an AtomicReference. The snippet is a boolean
		// expression that is true only if the swap happened.
		return String
				.format("((%s) %s.%s.get()).compareAndSet(%s, %s)",
						AtomicReference.class.getName(),
						INSTRUMENTED_CLASS_NAME_PATTERN,
						firstAppsensorInstrumenterField, expect, update);
	}

}
