/*
 * Holds one instrumentation description: which classes, by exact name or by regular expression,
 * and which methods or constructors get code injected, plus the code for the before, after,
 * finally, catch and native points. Instances come either from the two public constructors, which
 * cover a single method with before and after code, or from Builder, whose build() checks the
 * settings for the chosen type before calling the private constructor. CompositeBuilder forwards
 * the same settings to several builders and builds them together. The getters turn stored
 * CodeInjection objects into their code strings and return null for anything not set.
 */
package io.tcell.transformers.instrumenters;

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

/**
 * Describes the target classes and methods and the code injected into them by the runtime instrumentation mechanism.
 */
public class TCellInstrumentation {
	/**
	 * Exact target class names; builder entries carrying the regex prefix go to
	 * targetClassNamePatterns instead.
	 */
	private Set<String> targetClassNames;
	/**
	 * Null unless at least one pattern was added through the builder, and null for instances from
	 * the public constructors.
	 */
	private Set<Pattern> targetClassNamePatterns;
	private String[] dependencies;
	private Set<String> targetMethods;
	private CodeInjection afterAllConstructorsInjection;
	private CodeInjection beforeAllConstructorsInjection;
	/**
	 * Each injection array holds the code for one injection point; the getters map it element by
	 * element to strings, keeping the order.
	 */
	private CodeInjection[] beforeMethodInjection;
	private CodeInjection[] afterMethodInjection;
	private CodeInjection[] finallyInjection;
	private CodeInjection nativeInjection;
	private boolean ignoreInTest;
	private String testClass;
	private InstrumentationType type;
	/**
	 * Exception class name to the code injected when that exception is caught; null for instances
	 * from the public constructors.
	 */
	private final HashMap<String, CodeInjection> exceptionInjections;
	private List<FieldInjection> constantFields;
	private Map<String, String> injectionCodeReplacements;
	private boolean isPrivateMethod;

	/**
	 * The instrumentation types defined in {@link TCellInstrumentation}.
	 */
	public enum InstrumentationType {

		/**
		 * A class-based instrumentation defined in {@link TCellInstrumentation}
		 */
		Class,

		/**
		 * Annotation based instrumentation defined in {@link TCellInstrumentation}
		 */
		Annotation, 

		/**
		 * Interface based instrumentation defined in {@link TCellInstrumentation}
		 */
		Interface
	}

	/**
	 * Class based instrumentations: e.g. type = {@link InstrumentationType#Class} and targetClasses = Set(org.apache.log4j.Logger)
	 */
	public TCellInstrumentation(String[] supportedClasses,
			String[] dependencies, String methodNameToInjectTo,
			String codeToInjectBefore, String codeToInjectAfter) {
		// Wraps each plain code string in a CodeInjection and delegates with type Class.
		this(InstrumentationType.Class, supportedClasses, dependencies,
				methodNameToInjectTo, CodeInjection.Builder.withPayload(
						codeToInjectBefore).build(), CodeInjection.Builder
						.withPayload(codeToInjectAfter).build());
	}

	/**
	 * Creates an instrumentation of the given type for a single target method
	 */
	public TCellInstrumentation(InstrumentationType type,
			String[] supportedClasses, String[] dependencies,
			String methodNameToInjectTo, CodeInjection codeToInjectBefore,
			CodeInjection codeToInjectAfter) {
		this.type = type;
		// Copies the names into an unmodifiable set, so duplicates collapse and callers cannot
		// change the targets.
		this.targetClassNames = Collections.unmodifiableSet(new HashSet<String>(
				Arrays.asList(supportedClasses)));
		this.dependencies = dependencies;
		// A singleton set, so getTargetMethod returns exactly this name.
		this.targetMethods = Collections.singleton(methodNameToInjectTo);
		this.beforeMethodInjection = codeToInjectBefore != null ? new CodeInjection[] { codeToInjectBefore }
				: null;
		this.afterMethodInjection = codeToInjectAfter != null ? new CodeInjection[] { codeToInjectAfter }
				: null;
		// Fields not assigned here, such as constantFields, finallyInjection and
		// injectionCodeReplacements, stay null, so their getters return null for instances from
		// these constructors.
		this.exceptionInjections = null;
	}

	private TCellInstrumentation(Builder builder) {
		this.type = builder.instrumentationType;
		HashSet<String> classNames = new HashSet<>();
		// Left null when no entry has the prefix, which is how getTargetClassNameRegexPatterns
		// signals that only exact names apply.
		HashSet<Pattern> patterns = null;

		// Splits the builder entries by prefix: "regex:org\\.app\\..*" is compiled to the pattern
		// org\\.app\\..*, while "org.app.Service" goes to classNames. An invalid expression makes
		// Pattern.compile throw here, during build().
		for (String name : builder.targetClasses) {
			if (name.startsWith(Builder.REGEX_PREFIX)) {
				if (patterns == null) {
					patterns = new HashSet<Pattern>();
				}
				patterns.add(Pattern.compile(name
						.substring(Builder.REGEX_PREFIX.length())));
			} else {
				classNames.add(name);
			}
		}
		this.targetClassNames = classNames;
		this.targetClassNamePatterns = patterns;
		// Dependencies are copied into a new array, while the sets, lists, maps and arrays below
		// are the builder's own objects, so changing the builder after build() also changes this
		// instance.
		this.dependencies = builder.fixedDependencies.toArray(new String[0]);
		this.targetMethods = builder.methodNames;
		this.beforeMethodInjection = builder.beforeInjection;
		this.afterMethodInjection = builder.afterInjection;
		this.exceptionInjections = builder.exceptionInjections;
		this.afterAllConstructorsInjection = builder.afterAllConstructorsInjection;
		this.beforeAllConstructorsInjection = builder.beforeAllConstructorsInjection;
		this.finallyInjection = builder.finallyInjection;
		this.ignoreInTest = builder.ignoreInTest;
		this.constantFields = builder.constantFields;
		this.injectionCodeReplacements = builder.injectionCodeReplacements;
		this.testClass = builder.testClass;
		this.isPrivateMethod = builder.isPrivateMethod;
		this.nativeInjection = builder.nativeInjection;
	}

	public Collection<FieldInjection> getConstantFields() {
		return constantFields;
	}

	public Set<String> getTargetClassNames() {
		return targetClassNames;
	}

	/**
	 * If null, use class names
	 */
	public Set<Pattern> getTargetClassNameRegexPatterns() {
		return targetClassNamePatterns;
	}

	public String[] getDependencies() {
		return dependencies;
	}

	/**
	 * Assumed to be only 1 entry in this HashSet when using get.
	 * 
	 * @return the target method
	 */
	public String getTargetMethod() {
		// With several names the element returned depends on HashSet iteration order; with none,
		// which a builder allows when it has a constructor injection, next() throws
		// NoSuchElementException.
		return targetMethods.iterator().next();
	}

	public Set<String> getTargetMethods() {
		return targetMethods;
	}

	public String getAfterAllConstructorsInjection() {
		return afterAllConstructorsInjection == null ? null
				: afterAllConstructorsInjection.getCodeToInject();
	}

	public String getBeforeAllConstructorsInjection() {
		return beforeAllConstructorsInjection == null ? null
				: beforeAllConstructorsInjection.getCodeToInject();
	}

	public Map<String, CodeInjection> getCatchExceptionInjections() {
		return exceptionInjections;
	}

	public String[] getBeforeMethodInjection() {
		if (beforeMethodInjection == null) {
			return null;
		}
		// Calling injectBeforeMethod() with no arguments stores an empty array, so this returns an
		// empty array rather than null.
		String[] injectionCode = new String[beforeMethodInjection.length];
		for (int i = 0; i < beforeMethodInjection.length; i++) {
			injectionCode[i] = beforeMethodInjection[i].getCodeToInject();
		}
		return injectionCode;
	}

	public String[] getAfterMethodInjection() {
		if (afterMethodInjection == null) {
			return null;
		}
		String[] injectionCode = new String[afterMethodInjection.length];
		for (int i = 0; i < afterMethodInjection.length; i++) {
			injectionCode[i] = afterMethodInjection[i].getCodeToInject();
		}
		return injectionCode;
	}

	public boolean ignoreInTest() {
		return ignoreInTest;
	}

	public String[] getFinallyInjection() {
		if (finallyInjection == null) {
			return null;
		}
		String[] injectionCode = new String[finallyInjection.length];
		for (int i = 0; i < finallyInjection.length; i++) {
			injectionCode[i] = finallyInjection[i].getCodeToInject();
		}
		return injectionCode;
	}

	public String getNativeInjection() {
		if (nativeInjection == null) {
			return null;
		}
		return nativeInjection.getCodeToInject();
	}

	/**
	 * The only setter; all other state is fixed once constructed.
	 */
	public void setType(InstrumentationType type) {
		this.type = type;
	}

	public InstrumentationType getType() {
		return type;
	}

	/**
	 * The test class constraint set on the builder, can be null
	 */
	public String getTestClass() {
		return testClass;
	}

	public Map<String, String> getInjectionCodeReplacements() {
		return injectionCodeReplacements;
	}

	public boolean isPrivateMethod() {
		return isPrivateMethod;
	}

	public static class Builder {

		private InstrumentationType instrumentationType;
		private boolean isPrivateMethod;
		private boolean ignoreInTest;
		private String testClass;
		/**
		 * A HashSet, so adding the same method name twice leaves one entry.
		 */
		private HashSet<String> methodNames = new HashSet<String>();

		private CodeInjection afterAllConstructorsInjection;

		private CodeInjection beforeAllConstructorsInjection;

		private CodeInjection[] beforeInjection;

		private CodeInjection[] afterInjection;

		private CodeInjection[] finallyInjection;

		private List<FieldInjection> constantFields = new ArrayList<FieldInjection>();

		private HashMap<String, CodeInjection> exceptionInjections = new HashMap<String, CodeInjection>();

		/**
		 * Holds both exact names and regex entries marked with REGEX_PREFIX; the private
		 * constructor separates them.
		 */
		private ArrayList<String> targetClasses = new ArrayList<String>();

		private ArrayList<String> fixedDependencies = new ArrayList<String>();

		private Map<String, String> injectionCodeReplacements = new HashMap<String, String>();

		private CodeInjection nativeInjection;

		private static final String REGEX_PREFIX = "regex:";

		public static Builder withType(InstrumentationType instrumentationType) {
			return new Builder(instrumentationType);
		}

		/**
		 * Package-private; code outside the package starts from withType.
		 */
		Builder(InstrumentationType instrumentationType) {
			this.instrumentationType = instrumentationType;
		}

		public Builder addTargetClassName(String target) {
			// Checked only when assertions are enabled; otherwise a null reaches the private
			// constructor, where startsWith throws NullPointerException during build().
			assert target != null;
			targetClasses.add(target);
			return this;
		}

		public Builder addTargetClassNamePattern(String pattern) {
			assert pattern != null;
			targetClasses.add(REGEX_PREFIX + pattern);
			return this;
		}

		public Builder addFixedDependency(String dependency) {
			fixedDependencies.add(dependency);
			return this;
		}

		/**
		 * Synonym of {@link #addTargetMethod(String)}
		 */
		public Builder setTargetMethod(String method) {
			return addTargetMethod(method);
		}

		public Builder addTargetMethod(String method) {
			methodNames.add(method);
			return this;
		}

		public Builder isPrivateMethod() {
			this.isPrivateMethod = true;
			return this;
		}

		public Builder setAfterAllConstructorsInjection(CodeInjection injection) {
			afterAllConstructorsInjection = injection;
			return this;
		}

		public Builder setBeforeAllConstructorsInjection(CodeInjection injection) {
			beforeAllConstructorsInjection = injection;
			return this;
		}

		public Builder injectBeforeMethod(CodeInjection... injection) {
			// Replaces any earlier before-injections instead of appending; injectAfterMethod and
			// injectFinally behave the same, while injectCatchException and injectConstantField
			// accumulate.
			beforeInjection = injection;
			return this;
		}

		public Builder injectAfterMethod(CodeInjection... injection) {
			afterInjection = injection;
			return this;
		}

		/**
		 * Registers code to inject when the exception with the given name is
		 * caught.
		 */
		public Builder injectCatchException(String exceptionName,
				CodeInjection injection) {
			// A second call with the same exception name replaces the earlier injection.
			exceptionInjections.put(exceptionName, injection);
			return this;
		}

		/**
		 * Registers code to inject into a finally block.
		 */
		public Builder injectFinally(CodeInjection... injection) {
			finallyInjection = injection;
			return this;
		}

		public Builder injectConstantField(FieldInjection injection) {
			constantFields.add(injection);
			return this;
		}

		public Builder addInjectionCodeReplacement(String from, String to) {
			injectionCodeReplacements.put(from, to);
			return this;
		}

		public Builder setNativeInjection(CodeInjection nativeInjection) {
			this.nativeInjection = nativeInjection;
			return this;
		}

		/**
		 * Marks the instrumentation to be ignored in tests.
		 * 
		 * @return a reference to this instance
		 */
		public Builder ignoreInTest() {
			this.ignoreInTest = true;
			return this;
		}

		/**
		 * Sets the name of the test class this instrumentation is restricted
		 * to in tests.
		 * 
		 * @return a reference to this instance
		 */
		public Builder setTestClass(String className) {
			this.testClass = className;
			return this;
		}

		public TCellInstrumentation build() {
			// A null type makes the switch throw NullPointerException.
			switch (instrumentationType) {
			// No break: after rejecting fixed dependencies, Interface falls through to the Class
			// checks, so it also needs a method or constructor injection and a target class.
			case Interface:
				if(!fixedDependencies.isEmpty())
					throw new RuntimeException("Fixed dependencies can only be specified for Class instrumentations.");
			case Class:
				// A builder with no method but a before- or after-all-constructors injection
				// passes this check.
				if (methodNames.isEmpty() && afterAllConstructorsInjection == null && beforeAllConstructorsInjection == null) {
					throw new RuntimeException("Instrumentation type "
							+ instrumentationType + " requires a method or a constructor injection.");
				}
				// Regex entries count here, since they are stored in targetClasses too.
				if (targetClasses.isEmpty()) {
					throw new RuntimeException("Instrumentation type "
							+ instrumentationType
							+ " must specify at least one target class.");
				}
				break;
			// Annotation needs only a target; methods and injections are optional.
			case Annotation:
				if (targetClasses.isEmpty()) {
					throw new RuntimeException("Instrumentation type " + instrumentationType
							+ " must specify at least one target class.");
				}
				break;
			default:
				throw new RuntimeException("Unsupported instrumentation type: "
						+ instrumentationType);
			}
			return new TCellInstrumentation(this);
		}
	}

	/**
	 * Applies the same settings to several builders at once
	 */
	public static class CompositeBuilder {
		/**
		 * The array passed in; each setter writes back the builder returned by the call, which is
		 * the same builder.
		 */
		private Builder[] builders;

		public CompositeBuilder(Builder... builders) {
			this.builders = builders;
		}

		public CompositeBuilder setAfterAllConstructorsInjection(
				CodeInjection injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i]
						.setAfterAllConstructorsInjection(injection);
			}
			return this;
		}

		/**
		 * The same CodeInjection array is handed to every builder, so all the instances built
		 * share it.
		 */
		public CompositeBuilder injectBeforeMethod(CodeInjection... injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i].injectBeforeMethod(injection);
			}
			return this;
		}

		public CompositeBuilder injectAfterMethod(CodeInjection... injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i].injectAfterMethod(injection);
			}
			return this;
		}

		public CompositeBuilder injectCatchException(String exceptionName,
				CodeInjection injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i].injectCatchException(exceptionName,
						injection);
			}
			return this;
		}

		public CompositeBuilder injectFinally(CodeInjection... injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i].injectFinally(injection);
			}
			return this;
		}

		public CompositeBuilder injectConstantField(FieldInjection injection) {
			for (int i = 0; i < builders.length; i++) {
				builders[i] = builders[i].injectConstantField(injection);
			}
			return this;
		}

		public TCellInstrumentation[] build() {
			TCellInstrumentation[] instrumentations = new TCellInstrumentation[builders.length];
			// Results keep the builders' order; if any builder fails its checks the exception
			// propagates and no array is returned.
			for (int i = 0; i < instrumentations.length; i++) {
				instrumentations[i] = builders[i].build();
			}
			return instrumentations;
		}
	}
}
