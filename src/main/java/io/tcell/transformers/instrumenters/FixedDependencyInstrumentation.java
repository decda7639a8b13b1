package io.tcell.transformers.instrumenters;

import io.tcell.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Makes classes from the pool after putting the instrumentation's declared dependencies on its
 * class path.
 */
public class FixedDependencyInstrumentation implements InstrumentationProvider {

	private ClassPool classPool;
	private final TCellInstrumentation instrumentation;
	
	static Logger logger = Logger.getLogger(FixedDependencyInstrumentation.class);

	public FixedDependencyInstrumentation(ClassPool classPool, TCellInstrumentation instrumentation) {
		this.classPool = classPool;
		this.instrumentation = instrumentation;
	}

	@Override
	public TCellInstrumentation getTCellInstrumentation() {
		return instrumentation;
	}

	public ClassPool getClassPool() {
		return classPool;
	}

	/**
	 * Each dependency is located through the given loader, and its code-source path is appended to
	 * the pool. One the loader cannot find, or that has no code source (or a null, bootstrap,
	 * loader), is logged and skipped, not treated as fatal.
	 */
	private void addDependenciesToClassPool(ClassPool classPool, ClassLoader loader) {

		for (String dependency : instrumentation.getDependencies()) {
			logger.info("Attempting to add dependency " + dependency + " (required by: "
					+ instrumentation.getTargetClassNames() + ")");
			try {
				// check if the dependency is available through the loader and add its location to the class pool
				classPool.appendClassPath(
						loader.loadClass(dependency).getProtectionDomain().getCodeSource().getLocation().getPath());
				logger.info("Dependency found and added");
			} catch (NotFoundException | ClassNotFoundException | NullPointerException e) {
				logger.info("Could not load dependency " + dependency + " (this may be because of different versions "
						+ "is not considered an error by itself)");
			}
		}

	}
	
	/**
	 * Dependencies are added before the class is made so the pool can resolve them. This repeats
	 * on every call.
	 */
	public CtClass makeFromFixedDependencies(byte[] classfileBuffer, ClassLoader loader) throws IOException {
		
		addDependenciesToClassPool(classPool, loader);
		return classPool.makeClass(new ByteArrayInputStream(classfileBuffer));
	}

}
