/*
 * Entry points for the agent jar. premain runs when the JVM starts with this jar as a Java agent,
 * and main serves -version and the command-line subcommands. Both locate the dependencies and
 * webapp jars beside this jar whose manifest version equals this package's Implementation-Version.
 * They then load the real entry class from the dependencies jar in a fresh URLClassLoader and call
 * it reflectively. When the jars are missing, a banner is printed and startup continues without
 * the agent.
 */
package io.tcell;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * This launches the agent, as an agent.
 * - Responsible for loading all needed other classes
 *
 */
public class JVMAgent {

    public static final String AGENT_CONF_FILE_NAME    = "/config.json";
    public static final String AGENT_CONF_FILE_NAME_V1 = "/tcell_agent.config";
    public static final String TCELL_LOG_FILE_NAME     = "tcell.log";
    public static final String AGENT_DEPENDENCIES_JAR  = "tcellagent-deps.jar";
    public static final String WEBAPP_DEPENDENCIES_JAR = "tcellagent-webapp.jar";



    /**
     * Returns null after printing the error banner when the jars are missing. Throws when this
     * jar's own location cannot be resolved.
     */
    private static AgentJarFinder initializeJarFinder() throws Exception {
        URL urlToJar = JVMAgent.class.getProtectionDomain().getCodeSource().getLocation();
        if (urlToJar == null) {
            throw new RuntimeException("Could not resolve path to tcellagent.jar");
        }

        // Converting through a URI decodes escapes in the location, so %20 becomes a space, before
        // the parent directory is taken.
        Path jarPath = Paths.get(urlToJar.toURI());
        Path tcellDir = jarPath.getParent();

        if (tcellDir == null) {
            throw new RuntimeException("Could not resolve path to tcell jar directory.  Jar path is " + jarPath);
        }
        String dirPath = tcellDir.toString();
        // agentDir keeps a trailing separator and is the value Bootstrap.startApp later receives.
        String agentDir = dirPath + File.separatorChar;

        // Initialize which jar files we need to load.  We will hand these off to
        // the JVM agent right before we load it.
        AgentJarFinder jarFinder = new AgentJarFinder(agentDir, Package.getPackage("io.tcell").getImplementationVersion());
        String errorMsg = jarFinder.getErrorMsg();
        if (errorMsg != null) {
            // A null depsPath means one of the dependencies checks failed, so that jar is named;
            // otherwise the webapp check failed.
            printCriticalMissingDependencyError(errorMsg, jarFinder.getDepsPath() == null ? AGENT_DEPENDENCIES_JAR : WEBAPP_DEPENDENCIES_JAR);
            return null;
        }

        return jarFinder;
    }
    public static void commandLineRun(String run, Class paramClasses[], Object[] params) throws Exception {
        AgentJarFinder jarFinder = initializeJarFinder();
        if (jarFinder == null) {
            return;
        }

        // The parent is the system loader's parent, so classes on the application class path,
        // including this jar's own io.tcell classes, are not visible. io.tcell.Cli therefore comes
        // from the dependencies jar.
        ClassLoader isolatedLoader = new URLClassLoader(
                new URL[]{ new File(jarFinder.getDepsPath()).toURI().toURL() },
                ClassLoader.getSystemClassLoader().getParent());
        Class cliClass = isolatedLoader.loadClass("io.tcell.Cli");
        Method cliRun = cliClass.getDeclaredMethod(run, paramClasses);
        // The method is static, so the first argument to invoke is ignored.
        cliRun.invoke(cliClass, params);
    }


    public static void main(String[] args){
        if(args.length > 0 && "-version".equals(args[0])){
            // Prints the Specification-Version, while jar matching uses the
            // Implementation-Version.
            System.out.println("tCell.io agent version " + Package.getPackage("io.tcell").getSpecificationVersion());
            return;
        }

        URL urlToJar = JVMAgent.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            // Directory of the jar, without a trailing slash, decoded as in initializeJarFinder.
            String pathToJar = Paths.get(urlToJar.toURI()).getParent().toString();
            commandLineRun("runCommand", new Class[]{String.class, String[].class}, new Object[]{pathToJar, args});
        } catch (ClassNotFoundException cnfe) {
            // Any failure prints [FAILED] right-aligned in a 20-character column, then the
            // exception and its stack trace.
            System.out.format("%20s\n", "[FAILED]");
            System.err.println(cnfe);
            cnfe.printStackTrace();
        } catch (Exception e) {
            System.out.format("%20s\n", "[FAILED]");
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * This is the main Agent entry point, called by JVM startup.
     * <p>
     * It does the following:
     * - Retrieve the Instrumentation class for this JVM
     * - Start the agent (delegated to Bootstrap.startApp, loaded through an isolated class loader)
     *
     */
    public static void premain(String args, Instrumentation inst) throws Exception {
        AgentJarFinder jarFinder = initializeJarFinder();
        if (jarFinder == null) {
            return;
        }

        ClassLoader isolatedLoader = new URLClassLoader(
                    new URL[]{ new File(jarFinder.getDepsPath()).toURI().toURL() },
                    ClassLoader.getSystemClassLoader().getParent());
        // The context loader is switched for the call and restored in finally, so the calling
        // thread keeps its original loader afterwards.
        ClassLoader savedContextLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(isolatedLoader);

            // Load Bootstrap through the isolated loader.
            Class bootstrapClass = isolatedLoader.loadClass("io.tcell.Bootstrap");
            Class[] methodArgs = {Instrumentation.class, String.class, String.class};
            Method bootstrapRun = bootstrapClass.getDeclaredMethod("startApp", methodArgs);
            Object params[] = {inst, jarFinder.getAgentDir(), jarFinder.getWebappPath()};
            // startApp receives the instrumentation, the agent directory and the absolute path of
            // the matching webapp jar. Exceptions other than ClassNotFoundException, including
            // those thrown by startApp, propagate out of premain.
            bootstrapRun.invoke(bootstrapClass, params);
        } catch(ClassNotFoundException cnfe) {
            printCriticalMissingDependencyError(cnfe.getMessage(), AGENT_DEPENDENCIES_JAR);
            System.err.println(cnfe);
            return;
        }finally{
            // Return the contextLoader
            Thread.currentThread().setContextClassLoader(savedContextLoader);
        }

    }

    private static void printCriticalMissingDependencyError(String detailMsg, String missingDependencyFile) {
        System.out.println(detailMsg);
        System.out.println(String.format(missingDependencyFile + " file was not found - make sure the " + missingDependencyFile + " is in the same directory as tcellagent.jar"));
        System.out.println(" ********************************************** ");
        System.out.println("* tCell.io ERROR                               *");
        System.out.println("*   Class Not Found Exception, you may want to *");
        System.out.println("*   make sure the " + missingDependencyFile + " is also  *");
        System.out.println("*   in the same directory as tcellagent.jar    *");
        System.out.println(" ********************************************** ");
        System.out.println("*   Loading without tCell active               *");
    }

}
