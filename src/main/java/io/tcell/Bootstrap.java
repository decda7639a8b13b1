/*
 * Starts the agent inside a JVM by loading a platform-specific native library, building the agent
 * configuration and its hook services, and registering a bytecode transformer with the JVM's
 * Instrumentation. startApp drives the whole sequence: load the library, create the native agent,
 * push keys and settings into classes resolved by the system class loader through reflection,
 * build a map from Hook to service object, hand that map to a PolicyLoader, then register
 * instrumentation providers and retransform selected JDK classes. The instrumentation lists are
 * built once and cached in static fields. testAgent and generateHmacKey reuse only the library
 * loading step and then make a single native call.
 */
package io.tcell;

import io.tcell.appsensor.InlineAppSensorFactory;
import io.tcell.appsensor.LibTCellAgent;
import io.tcell.appsensor.NativeAgent;
import io.tcell.configuration.AgentConfig;
import io.tcell.configuration.Application;
import io.tcell.configuration.SessionIdentifier;
import io.tcell.log.Level;
import io.tcell.log.LogSourceGen;
import io.tcell.transformers.Transformer;
import io.tcell.transformers.instrumenters.FixedDependencyInstrumentation;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.InstrumentationProvider;
import io.tcell.transformers.instrumenters.Instrumenter;
import io.tcell.transformers.instrumenters.ServiceCallTableInitializer;
import io.tcell.transformers.instrumenters.TCellInstrumentation;
import io.tcell.transformers.instrumenters.api.TCellAPIInstrumentationList;
import io.tcell.transformers.instrumenters.api.TCellAPIV1InstrumentationList;
import io.tcell.transformers.instrumenters.axis2.AxiomInstrumentations;
import io.tcell.transformers.instrumenters.axis2.Axis2Instrumentations;
import io.tcell.transformers.instrumenters.database.H2Instrumentations;
import io.tcell.transformers.instrumenters.database.JdbcInstrumentations;
import io.tcell.transformers.instrumenters.database.MysqlInstrumentations;
import io.tcell.transformers.instrumenters.javaio.FileOpenInstrumentations;
import io.tcell.transformers.instrumenters.javalang.ProcessBuilderInstrumentations;
import io.tcell.transformers.instrumenters.javaxservlet.AppSensorInstrumentations;
import io.tcell.transformers.instrumenters.javaxservlet.ClearRequestInfoInstrumentations;
import io.tcell.transformers.instrumenters.javaxservlet.JaasInstrumentations;
import io.tcell.transformers.instrumenters.javaxservlet.JavaxServletSessionInstrumentationList;
import io.tcell.transformers.instrumenters.javaxservlet.ServletRequestResponseInstrumentations;
import io.tcell.transformers.instrumenters.jboss.JBossPackageInstrumentations;
import io.tcell.transformers.instrumenters.jenkins.JenkinsInstrumentations;
import io.tcell.transformers.instrumenters.jersey.JerseyInstrumentations;
import io.tcell.transformers.instrumenters.jetty.JettyInstrumentation;
import io.tcell.transformers.instrumenters.jira.JiraInstrumentations;
import io.tcell.transformers.instrumenters.netty.NettyInstrumentation;
import io.tcell.transformers.instrumenters.playframework.NettyRedirectInstrumentations;
import io.tcell.transformers.instrumenters.playframework.NettyRequestInstrumentationList;
import io.tcell.transformers.instrumenters.playframework.PlayFrameworkInstrumentationList;
import io.tcell.transformers.instrumenters.response.NettyResponseInstrumentationList;
import io.tcell.transformers.instrumenters.response.JavaxTestInstrumentationList;
import io.tcell.transformers.instrumenters.spring.SpringFrameworkInstrumentationList;
import io.tcell.transformers.instrumenters.spring.SpringSecurityInstrumentationList;
import io.tcell.transformers.instrumenters.stripes.StripesRouteInstrumentations;
import io.tcell.transformers.instrumenters.struts.Struts1RouteInstrumentations;
import io.tcell.transformers.instrumenters.struts.StrutsMultipartInstrumentations;
import io.tcell.transformers.instrumenters.struts2.Struts2Instrumentations;
import io.tcell.transformers.instrumenters.tomcat.TomcatInstrumentation;
import io.tcell.transformers.instrumenters.undertow.UndertowInstrumentation;
import io.tcell.transformers.instrumenters.wildfly.WildflyInstrumentation;
import io.tcell.util.OsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.ClassPool;

import org.apache.commons.io.IOUtils;

/**
 * Main class for tCell agent JVM.
 * <p>
 * This is where the native library is loaded and communication is set up with the agent.
 * <p>
 * This is also where class transformers are added with the JVM.
 */
public class Bootstrap {
    /**
     * Shared logger for this class; once startApp passes the native agent to
     * Logger.setNativeAgent, its output is routed through that agent.
     */
    public static Logger logger = Logger.getLogger(Bootstrap.class);

    /**
     * Cache filled on the first call to getTCellInstrumentationList; it stays null until then.
     */
    private static InstrumentationList[] tCellInstrumentationLists = null;
    /**
     * Cache for the lists whose providers must be appended after all the others; filled lazily by
     * getFinalTCellInstrumentationList.
     */
    private static InstrumentationList[] finalTCellInstrumentationLists = null;

    /**
     * Set as the very first step of startApp, so getInstrumentation returns it even when startup
     * later returns early because the native library or agent fails.
     */
    private static Instrumentation instrumentation = null;

    /**
     * Builds the main instrumentation lists on the first call and caches them. Later calls return
     * the cached array and ignore both arguments, so the config and diagnostics flag from the
     * first caller decide the contents. The base set holds 30 lists; axis2 adds two and jboss adds
     * one unless they are named in disabled_instrumentation. For example, if only "axis2" is
     * disabled, the array has 31 entries.
     */
    public static InstrumentationList[] getTCellInstrumentationList(AgentConfig conf, boolean diagnosticsEnabled) {
        // Only the first call builds the lists; the null check is the sole guard.
        if (tCellInstrumentationLists == null) {
            ArrayList<InstrumentationList> insts = new ArrayList<InstrumentationList>();
            // List order is kept in the array, and startApp turns each list into providers in this
            // same order.
            insts.addAll(Arrays.asList(
                    new JdbcInstrumentations(),
                    new MysqlInstrumentations(),
                    new H2Instrumentations(),
                    new TCellAPIInstrumentationList(),
                    new TCellAPIV1InstrumentationList(),
                    new AppSensorInstrumentations(),
                    new PlayFrameworkInstrumentationList(),
                    new NettyRequestInstrumentationList(),
                    new NettyRedirectInstrumentations(),
                    new NettyResponseInstrumentationList(),
                    new ServletRequestResponseInstrumentations(diagnosticsEnabled),
                    new SpringSecurityInstrumentationList(),
                    new SpringFrameworkInstrumentationList(),
                    new ClearRequestInfoInstrumentations(),
                    new JaasInstrumentations(),
                    new JavaxTestInstrumentationList(),
                    new JenkinsInstrumentations(),
                    new JerseyInstrumentations(),
                    new ProcessBuilderInstrumentations(),
                    new FileOpenInstrumentations(),
                    new StrutsMultipartInstrumentations(),
                    new Struts2Instrumentations(),
                    new Struts1RouteInstrumentations(),
                    new JiraInstrumentations(),
                    new StripesRouteInstrumentations(),
                    new JettyInstrumentation(),
                    new TomcatInstrumentation(conf.jvm_config.tomcat_specific_redirects),
                    new UndertowInstrumentation(),
                    new WildflyInstrumentation(),
                    new NettyInstrumentation()
            ));

            // Axis2 and Axiom are enabled or disabled together under the single "axis2" key.
            if (!conf.disabled_instrumentation.contains("axis2")) {
                insts.add(new Axis2Instrumentations());
                insts.add(new AxiomInstrumentations());
            }
            
            if (!conf.disabled_instrumentation.contains("jboss")) {
                insts.add(new JBossPackageInstrumentations());
            }

            // Converting to a fixed array before caching means later callers all share this one
            // array instance.
            tCellInstrumentationLists = insts.toArray(new InstrumentationList[0]);
        }
        return tCellInstrumentationLists;
    }

    /**
     * Holds the lists that startApp adds after every list from getTCellInstrumentationList, so
     * their providers always sit at the end of the Instrumenter's provider array. Built lazily and
     * cached like the main lists.
     */
    public static InstrumentationList[] getFinalTCellInstrumentationList() {
        if (finalTCellInstrumentationLists == null) {
            finalTCellInstrumentationLists = new InstrumentationList[]{
                    new JavaxServletSessionInstrumentationList()
            };
        }
        return finalTCellInstrumentationLists;
    }

    /**
     * Returns null until startApp has run.
     */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Prints the agent version, loads the native library and asks it to test the configuration
     * under basePath. Any failure in either step is logged and the method returns normally instead
     * of throwing.
     */
    public static void testAgent(String basePath) {
        // The version string comes from the specification version of the io.tcell package, which
        // is read from the jar manifest.
        System.out.format("\ntCell JVM Agent Version %s\n", Package.getPackage("io.tcell").getSpecificationVersion());
        LibTCellAgent libTcellAgent;
        try {
            // With ignoreDoubleLoad false, a null result means the tracker reported the library as
            // already loaded, not that loading failed.
            libTcellAgent = Bootstrap.loadTCellAgentLib(basePath, false);
            if (libTcellAgent == null) {
                // The library is already in the process, so a fresh LibTCellAgent wrapper can
                // still be used to call into it.
                logger.warn("Native tCell agent library was already loaded.");
                libTcellAgent = new LibTCellAgent();
            }

        } catch (Throwable t) {
            // Catching Throwable also covers UnsatisfiedLinkError from System.load and the file
            // checks in loadTCellAgentLib.
            logger.error("The agent native library could not be loaded: " + t.getMessage());
            return;
        }

        try {
            // The third argument is passed as null, the same as in startApp's createNativeAgent
            // call.
            libTcellAgent.testAgent(basePath, Package.getPackage("io.tcell").getSpecificationVersion(), null);
        } catch (Throwable t) {
            logger.error("The agent configuration could not be tested: " + t.getMessage());
            return;
        }

    }

    /**
     * Same library loading and error handling as testAgent, then asks the native library to
     * generate an HMAC key for the configuration under basePath.
     */
    public static void generateHmacKey(String basePath) {
        System.out.format("\ntCell JVM Agent Version %s\n\n", Package.getPackage("io.tcell").getSpecificationVersion());
        LibTCellAgent libTcellAgent;
        try {
            libTcellAgent = Bootstrap.loadTCellAgentLib(basePath, false);
            if (libTcellAgent == null) {
                logger.warn("Native tCell agent library was already loaded.");
                libTcellAgent = new LibTCellAgent();
            }
        } catch (Throwable t) {
            logger.error("The agent native library could not be loaded: " + t.getMessage());
            return;
        }

        try {
            // Failures from the native call are only logged; callers get no exception or return
            // value.
            libTcellAgent.generateHmacKey(basePath, Package.getPackage("io.tcell").getSpecificationVersion());
        } catch (Throwable t) {
            logger.error("Failed to generate an HMAC key: " + t.getMessage());
            return;
        }

    }
    
    /**
     * Main startup path. Returns silently with the application left running uninstrumented when
     * the library or native agent cannot be created. After that point, reflection errors propagate
     * as exceptions. Services are built in dependency order: ProcessEnvironmentInfo, the agent
     * backend and the native access factory must exist before the hook services that take them.
     * Every service must be in serviceInstances before policyLoader.init and before the
     * transformer is registered.
     */
    public static void startApp(Instrumentation inst, String basePath, String tcellWebappJarFilePath) throws Exception {
        // Stored before anything can fail, so other code can reach the Instrumentation even if the
        // agent never starts.
        instrumentation = inst;

        LibTCellAgent libTcellAgent;
        try {
            // ignoreDoubleLoad is false here, so a second startup in the same process takes the
            // null branch and logs a warning instead of loading again.
            libTcellAgent = Bootstrap.loadTCellAgentLib(basePath, false);
            if (libTcellAgent == null) {
                logger.warn("Native tCell agent library was already loaded.");
                libTcellAgent = new LibTCellAgent();
            }

        } catch (Throwable t) {
            logger.error("The agent native library could not be loaded: " + t.getMessage());
            logger.error("Loading the application without tCell active");
            return;
        }

        NativeAgent nativeAgent;
        try {
            // Creates the native agent from the configuration under basePath, tagged with the
            // package specification version.
            nativeAgent = libTcellAgent.createNativeAgent(basePath, Package.getPackage("io.tcell").getSpecificationVersion(), null);
            if (nativeAgent == null) {
                // A null agent ends startup without any log line from this method.
                return;
            }
        } catch (Throwable t) {
            logger.error("The agent could not be started: " + t.getMessage());
            logger.error("Loading the application without tCell active");
            return;
        }

        // Configuration and application settings read here drive every later step, including which
        // instrumentations are built and which features are on.
        AgentConfig conf = nativeAgent.getConfig();
        Application app = conf.getApplication();

        // Used in Logger.java
        Logger.setNativeAgent(nativeAgent);
        try {
            // The configured level is converted through its string form. If parsing throws, the
            // warning is logged and LogSourceGen.level keeps whatever value it had before.
            LogSourceGen.level = Level.fromString(conf.log_config.level.toString());
        } catch (Exception e) {
            logger.warn("Configured log level could not be parsed: " + conf.log_config.level);
        }
        logger.info("Loaded native TCell agent library");

        logger.info("Logging initialized.");

        // Initializing settings to use log directory, settings in app
        // Get the repository class from classloader
        Class tcellAgentRepository = ClassLoader.getSystemClassLoader().loadClass("io.tcell.TCellAgentRepository");

        // Set HMAC key
        Field hmacField = tcellAgentRepository.getDeclaredField("hmacKey");
        // The key string is stored as its UTF-8 bytes.
        hmacField.set(tcellAgentRepository, app.hmac_key.getBytes(StandardCharsets.UTF_8));
        // A null target works here only for a static field, so appId is a static field of
        // TCellAgentRepository.
        tcellAgentRepository.getDeclaredField("appId").set(null, app.app_id);

        // Create the process environment info
        // Load with system classloader
        Class processEnvironmentInfoClass =
                Class.forName("io.tcell.transformers.instrumenters.functions.ProcessEnvironmentInfo",
                        true, ClassLoader.getSystemClassLoader());
        // Get the constructor
        Constructor ctor = processEnvironmentInfoClass.getConstructor(String.class, String.class, String.class);
        // Create the instance
        Object processEnvironmentInfoInstance = ctor.newInstance(basePath, conf.log_config.dir, conf.cache_dir);


        // Load the event channel class
        Class eventChannelClass = ClassLoader.getSystemClassLoader().loadClass("io.tcell.EventChannel");
        // Filled near the end of startApp and then shared by policyLoader.init and the
        // ServiceCallTableInitializer, so both see the same service objects.
        HashMap<Hook, Object> serviceInstances = new HashMap<>();
        // Created before the services so it can be initialised with the completed map and then
        // receive the enablements listener.
        PolicyLoader policyLoader = new PolicyLoader();

        // Get the Exception listener class
        Class exceptionListenerClass = ClassLoader.getSystemClassLoader().loadClass("io.tcell.EventChannel$ExceptionListener");

        // Create an event backend
        // Get the event queue for the channel
        BlockingQueue<Object> queue = (BlockingQueue) eventChannelClass.getMethod("getQueue").invoke(null);
        // Create a new ReflectingEventChannelBackend with queue as an argument
        new ReflectingEventChannelBackend(queue);

        // Create the exception listener with an invocation handler
        Object exceptionListener = Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(),
                new Class[]{exceptionListenerClass},
                new InvocationHandler() {

                    // Every call on the proxy goes through this handler whatever the method, and
                    // it expects four arguments: message, stack trace, cause message and cause
                    // trace. It rebuilds an Exception with the given stack trace so the agent
                    // logger prints the original location.
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        String message = (String) args[0];
                        StackTraceElement[] stackTrace = (StackTraceElement[]) args[1];
                        String causeMessage = (String) args[2];
                        StackTraceElement[] causeTrace = (StackTraceElement[]) args[3];
                        // The rebuilt exception has the original message and frames but is always
                        // a plain Exception, whatever type was first thrown.
                        Exception e = new Exception(message);
                        e.setStackTrace(stackTrace);
                        // A cause is attached only when a cause trace is present; a cause message
                        // with a null trace is dropped.
                        if (causeTrace != null) {
                            Exception cause = new Exception(causeMessage);
                            cause.setStackTrace(causeTrace);
                            e.initCause(cause);
                        }
                        logger.error(message, e);
                        // Returning null fits a void listener method.
                        return null;
                    }

                });

        // Register exception listener, use exceptionListenerClass as Argument
        eventChannelClass.getMethod("setExceptionListener", exceptionListenerClass).invoke(null, exceptionListener);

        // Create the factory for AppSensor
        InlineAppSensorFactory inlineAppSensorFactory = new InlineAppSensorFactory(nativeAgent);

        // Create the sanitizer
        EventSanitizer sanitizer = new EventSanitizer(conf, nativeAgent.getAgentLib());

        // Create the native agent access factory
        NativeAgentAccessFactory nativeAccessFactory = new NativeAgentAccessFactory(nativeAgent, sanitizer);

        // Load the NativeAgentBackend class and AgentBackend interface from the system classloader
        Class agentBackendClass = Class.forName("io.tcell.NativeAgentBackend", true,
                ClassLoader.getSystemClassLoader());
        // The backend interface type is needed to look up the constructors below that take an
        // AgentBackend parameter.
        Class agentBackendInterfaceClass = Class.forName("io.tcell.AgentBackend", true,
                ClassLoader.getSystemClassLoader());

        // Create the native agent backend instance
        Object agentBackend = agentBackendClass
                .getConstructor(Class.forName("io.tcell.NativeAgentBackend$NativeAgentAccess", true,
                        ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createBackendNativeAgentAccess());

        // Create the package tracker instance
        PackageTracker packages = new PackageTracker(agentBackend,
                conf.send_mode.isDemo() ? 1 : conf.jvm_config.package_tracker_interval_ms);

        // Load the javascript agent injection class
        // Load the class for JsAgentInjectionTagProvider
        Class jsAgentInjectionTagProviderClass = Class.forName(Hook.AddJsAgentScript.getClassName() + "$JsAgentInjectionTagProvider", true, ClassLoader.getSystemClassLoader());
        // Handler for the JsAgentInjectionTagProvider proxy
        InvocationHandler jsAgentInjectionTagProviderHandler = new InvocationHandler() {

            // Forwards the two string arguments of any call on the tag provider proxy to the
            // native agent and returns the script tag it produces.
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                // nativeAgent is captured from the enclosing method, so the proxy keeps the agent
                // alive for as long as the JS agent service holds it.
                return nativeAgent.getJsAgentScriptTag((String) args[0], (String) args[1]);
            }

        };
        // Create a proxy instance with the invocation handler
        Object jsAgentInjectionTagProviderProxy = Proxy.newProxyInstance
                (ClassLoader.getSystemClassLoader(),
                        new Class[]{jsAgentInjectionTagProviderClass},
                        jsAgentInjectionTagProviderHandler);
        // Get JS agent class
        Class jsAgentClass = Class.forName(Hook.AddJsAgentScript.getClassName(), true, ClassLoader.getSystemClassLoader());
        // Create the JS agent instance with the injection tag provider proxy
        Object jsAgentInstance = jsAgentClass
                .getConstructor(jsAgentInjectionTagProviderClass)
                .newInstance(jsAgentInjectionTagProviderProxy);

        // Load the NativeAgent patches management class
        // Create the patch service instance
        Object patchesInstance = Class.forName(Hook.Patches.getClassName(), true,
                        ClassLoader.getSystemClassLoader())
                .getConstructor(
                        agentBackendInterfaceClass,
                        Class.forName("io.tcell.transformers.instrumenters.functions.Patches$InlineAppSensor", true,
                                ClassLoader.getSystemClassLoader()), boolean.class)
                .newInstance(agentBackend,
                        inlineAppSensorFactory.createInlineAppSensor(), app.enable_json_body_inspection);

        // Create a new servletChainHook instance
        Class servletChainHookClass = Class.forName(Hook.ServletChainHook.getClassName(), true,
                ClassLoader.getSystemClassLoader());
        // The servlet_partial_pages flag is fixed at construction time and is not updated by later
        // policy changes.
        Object servletChainHookInstance = servletChainHookClass.getConstructor(boolean.class).
                newInstance(conf.jvm_config.servlet_partial_pages);

        // Create a headers instance
        Object cspHeadersInstance = Class.forName(Hook.Headers.getClassName(), true,
                        ClassLoader.getSystemClassLoader())
                .getConstructor(Class.forName(Hook.Headers.getClassName() + "$NativeAgentAccess", true,
                        ClassLoader.getSystemClassLoader())).newInstance(nativeAccessFactory.createHeadersNativeAccess());

        // Create AtomicBoolean for XML body inspection.
        AtomicBoolean xmlBodyInspectionEnabled = new AtomicBoolean();
        // Create an AppSensor function service instance
        Object appsensorInstance = Class
                .forName(Hook.AppSensor.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(
                        Class.forName("io.tcell.transformers.instrumenters.functions.AppSensorFunctions$NativeAgentAccess", true,
                                ClassLoader.getSystemClassLoader()), boolean.class, AtomicBoolean.class).
                        newInstance(nativeAccessFactory.createAppSensorNativeAccess(), app.enable_json_body_inspection,
                                xmlBodyInspectionEnabled);

        // Create the native access for the serverAgent class
        Object serverAgentNativeAccess = nativeAccessFactory.createServerAgentNativeAccess(packages);
        // Create instance of the serverAgent with the different arguments
        Object serverAgentInstance = Class.forName(Hook.ServerAgent.getClassName(), true,
                        ClassLoader.getSystemClassLoader())
                .getConstructor(
                        agentBackendInterfaceClass,
                        Class.forName("io.tcell.transformers.instrumenters.functions.ServerAgent$NativeAgentAccess", true,
                                ClassLoader.getSystemClassLoader()), processEnvironmentInfoClass, boolean.class, String.class)
                .newInstance(
                        agentBackend,
                        serverAgentNativeAccess,
                        processEnvironmentInfoInstance, app.reverse_proxy, app.reverse_proxy_ip_address_header);

        // CommandInjection instance
        Object commandInjectionInstance = Class.forName(Hook.CommandInjection.getClassName(), true,
                        ClassLoader.getSystemClassLoader())
                .getConstructor(agentBackendInterfaceClass,
                        Class.forName("io.tcell.transformers.instrumenters.functions.CommandInjection$NativeAgentAccess",
                                true, ClassLoader.getSystemClassLoader()), Boolean.class)
                .newInstance(agentBackend, nativeAccessFactory.createCommandInjectionNativeAccess(),
                        app.allow_payloads);

        // Metrics
        Object metricsInstance = Class
                .forName(Hook.Metrics.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(Class.forName("io.tcell.transformers.instrumenters.functions.MetricsHook$NativeAgentAccess",
                                true, ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createMetricsNativeAccess());

        // HTTP Redirect
        Object httpRedirectInstance = Class
                .forName(Hook.HTTPRedirect.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(Class.forName("io.tcell.transformers.instrumenters.functions.HTTPRedirect$NativeAgentAccess",
                        true, ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createHttpRedirectNativeAccess());

        // File Access
        Object fileAccessInstance = Class
                .forName(Hook.FileAccess.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(String.class, processEnvironmentInfoClass, Boolean.class,
                        Class.forName("io.tcell.transformers.instrumenters.functions.FileAccess$NativeAgentAccess",
                                true, ClassLoader.getSystemClassLoader()))
                .newInstance(conf.log_config.dir, processEnvironmentInfoInstance,
                        app.log_file_access, nativeAccessFactory.createFileAccessNativeAccess());

        // Log Service
        // Create the log service instance
        Object logServiceInstance = Class
                .forName(Hook.Log.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(
                        Class.forName("io.tcell.transformers.instrumenters.functions.LogService$NativeAgentAccess", true,
                                ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createLogServiceNativeAccess());

        // Route Info
        // Create instance of route info manager with route native access
        Object appRoutesInstance = Class
                .forName(Hook.AppRoutes.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(
                        Class.forName("io.tcell.transformers.instrumenters.functions.AppRoutes$NativeAgentAccess", true,
                                ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createRouteInfoNativeAccess());

        // Login service
        // Create an instance of the login service with the login service
        // native agent access
        Object loginInstance = Class
                .forName(Hook.Login.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(
                        Class.forName(
                                "io.tcell.transformers.instrumenters.functions.LoginService$NativeAgentAccess",
                                true, ClassLoader.getSystemClassLoader()))
                .newInstance(nativeAccessFactory.createLoginServiceNativeAccess());

        // Create webAppJarUrl based on the tcellWebappJarFilePath
        URL webAppJarUrl = new File(tcellWebappJarFilePath).toURI().toURL();
        // Create ClassLoading instance with webAppJarUrl
        Object classLoadingInstance = Class.forName(Hook.ClassLoader.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(URL.class)
                .newInstance(webAppJarUrl);

        // Populate the service instances with configured functions
        serviceInstances.put(Hook.AddJsAgentScript, jsAgentInstance);
        // AppConfig, Canaries and Diagnostics need only the agent backend, so they go through
        // createSimpleServiceInstance.
        serviceInstances.put(Hook.AppConfig, createSimpleServiceInstance(Hook.AppConfig, agentBackend));
        serviceInstances.put(Hook.AppRoutes, appRoutesInstance);
        serviceInstances.put(Hook.AppSensor, appsensorInstance);
        serviceInstances.put(Hook.Canaries, createSimpleServiceInstance(Hook.Canaries, agentBackend));
        serviceInstances.put(Hook.Headers, cspHeadersInstance);
        serviceInstances.put(Hook.FileAccess, fileAccessInstance);
        serviceInstances.put(Hook.HTTPRedirect, httpRedirectInstance);
        serviceInstances.put(Hook.Login, loginInstance);
        serviceInstances.put(Hook.Patches, patchesInstance);
        serviceInstances.put(Hook.ServerAgent, serverAgentInstance);
        serviceInstances.put(Hook.Diagnostics, createSimpleServiceInstance(Hook.Diagnostics, agentBackend));
        serviceInstances.put(Hook.ServletChainHook, servletChainHookInstance);
        serviceInstances.put(Hook.CommandInjection, commandInjectionInstance);
        serviceInstances.put(Hook.Metrics, metricsInstance);
        serviceInstances.put(Hook.ClassLoader, classLoadingInstance);
        serviceInstances.put(Hook.Log, logServiceInstance);

        // Load the services
        policyLoader.init(serviceInstances);

        // Stays empty when conf.instrument is false, which later skips registering any transformer
        // and retransforming JDK classes.
        ArrayList<InstrumentationProvider> instrumenters = new ArrayList<>();
        if (conf.instrument) {
            logger.info("Configuring Instrumentation");

            // Start package tracker thread
            Thread packagesThread = new Thread(packages, "tcell-package-tracker");
            // As a daemon thread, the package tracker does not keep the JVM running after the
            // application's own threads end.
            packagesThread.setDaemon(true);
            packagesThread.start();

            // Create the service call table initializer
            ServiceCallTableInitializer initializer = new ServiceCallTableInitializer(serviceInstances);

            // Registered only when instrumentation is on. On each policy update it maps seven
            // feature flags onto their hooks and passes them to the initializer. The XML body
            // inspection flag goes into the shared AtomicBoolean instead of the map.
            policyLoader.addEnablementsListener(new PolicyLoader.EnablementsListener() {
                @Override
                public void enablementsUpdated(LibTCellAgent.FeatureEnablements enablements) {
                    HashMap<Hook, Boolean> enablementsMap = new HashMap<>();
                    enablementsMap.put(Hook.AppSensor, enablements.appfirewall);
                    enablementsMap.put(Hook.Patches, enablements.patches);
                    enablementsMap.put(Hook.CommandInjection, enablements.cmdi);
                    enablementsMap.put(Hook.Headers, enablements.headers);
                    // Enablement for the Metrics hook is driven by the session_hijacking flag.
                    enablementsMap.put(Hook.Metrics, enablements.session_hijacking);
                    enablementsMap.put(Hook.HTTPRedirect, enablements.http_redirect);
                    // File access enablement follows system_send_lfi_path_discovery.
                    enablementsMap.put(Hook.FileAccess, enablements.system_send_lfi_path_discovery);
                    xmlBodyInspectionEnabled.set(enablements.xml_body_inspection);

                    // Hooks that are not in this map get no entry from this update.
                    initializer.updateEnablements(enablementsMap);
                }
            });

            // servlet_filter_diag is passed as the diagnostics flag, but it only takes effect if
            // this is the first call that builds the cached lists.
            for (InstrumentationList instrumentationList : getTCellInstrumentationList(conf, conf.jvm_config.servlet_filter_diag)) {
                for (TCellInstrumentation instrumentation : instrumentationList.getInstrumentations()) {
                    // Each TCellInstrumentation becomes one provider, so the provider order
                    // follows list order and then instrumentation order within each list.
                    instrumenters.add(createInstrumentationProvider(instrumentation));
                }
            }
            // The final lists are walked after the main ones, so their providers always come last.
            for (InstrumentationList instrumentationList : getFinalTCellInstrumentationList()) {
                for (TCellInstrumentation instrumentation : instrumentationList.getInstrumentations()) {
                    instrumenters.add(createInstrumentationProvider(instrumentation));
                }
            }
        }

        // Set well known identifiers for session tracking.
        if (!app.session_identifiers.isEmpty()) {
            // One row per identifier, each row holding the id type and the name. For example, two
            // configured identifiers produce a 2 by 2 array.
            String[][] sessionIdStrings = new String[app.session_identifiers.size()][2];
            for (int i = 0; i < app.session_identifiers.size(); i++) {
                SessionIdentifier sessionId = app.session_identifiers.get(i);
                sessionIdStrings[i] = new String[]{sessionId.id_type, sessionId.name};
            }
            // Only written when identifiers are configured; otherwise the repository field keeps
            // its existing value.
            tcellAgentRepository.getField("sessionIdentifiers")
                    .set(null, sessionIdStrings);
        }

        // The flag is inverted: servlet_filter_diag true leads to false here, so servlet filter
        // instrumentation stays enabled.
        tcellAgentRepository.getMethod("setDisableServletFilterInstrumentation", boolean.class)
                .invoke(null, !conf.jvm_config.servlet_filter_diag);

        // Skipped when no providers were built, so no transformer is added and no JDK classes are
        // retransformed.
        if (!instrumenters.isEmpty()) {
            // Create the transformer with the instrumenter using instrumentationProviders
            ClassFileTransformer transformer = new Transformer(
                    new Instrumenter(instrumenters.toArray(new InstrumentationProvider[0])),
                    packages, conf.jvm_config.disabled_class_instrumentation);
            // Registering as retransform-capable is needed for the retransformClasses calls below
            // to pass classes through this transformer.
            inst.addTransformer(transformer, true);
            // Under the Instrumentation API, a native method renamed with this prefix still
            // resolves to its original native implementation, so the transformer can wrap native
            // methods.
            inst.setNativeMethodPrefix(transformer, "tcell_wrapper_");
            // These JDK classes are normally loaded before the agent starts, so they are
            // retransformed explicitly rather than waiting for a class load.
            List<String> jdkClasses = new ArrayList<>(Arrays.asList("java.sql.SQLException",
                    "java.lang.ProcessBuilder", "java.io.RandomAccessFile", "java.util.zip.ZipFile",
                    "java.io.FileOutputStream", "java.io.FileInputStream"));
            if (OsUtils.isUnix()) {
                // This class is added only on Unix-like systems.
                jdkClasses.add("sun.nio.fs.UnixNativeDispatcher");
            }
            // Loop over all classes in jdkClasses
            for (String jdkClass : jdkClasses) {
                // A ClassNotFoundException here is outside the try block and ends startApp with an
                // exception.
                Class c = Class.forName(jdkClass);
                logger.info("Retransforming class: " + jdkClass);
                try {
                    // A failure is logged per class, and the loop continues with the remaining
                    // classes.
                    inst.retransformClasses(c);
                } catch (Exception e) {
                    logger.error("Failure retransforming class: " + jdkClass, e);
                }
            }
        }

        // Create and start the policy updater if enabled.
        if (conf.update_policy) {
            // The demo flag from send_mode is passed on with the native agent and the policy
            // loader whose services it updates.
            PolicyUpdater updater = new PolicyUpdater(nativeAgent, policyLoader, conf.send_mode.isDemo());
            logger.info("Starting async policy updater thread.");
            // Load the agent repository from the system class loader, invoke the init method,
            // and pass the policyUpdater as an argument
            ClassLoader.getSystemClassLoader().loadClass("io.tcell.TCellAgentRepository")
                    .getMethod("init", Runnable.class)
                    .invoke(null, updater);
        }
    }

    // This method loads a service class by hook, instantiates it with the agent backend and returns it
    private static Object createSimpleServiceInstance(Hook service, Object agentBackend) throws Exception {
        // Loads the service class for the hook through the system class loader and calls its
        // constructor that takes the AgentBackend interface. It throws if the class or that
        // constructor is absent.
        return Class
                .forName(service.getClassName(), true, ClassLoader.getSystemClassLoader())
                .getConstructor(Class.forName("io.tcell.AgentBackend", true,
                        ClassLoader.getSystemClassLoader()))
                .newInstance(agentBackend);
    }

    /**
     * Builds the native library file name from the OS name and the trimmed contents of
     * tcell_lib_version.txt. With version text V, macOS gives libtcellagent-V.dylib, Linux gives
     * libtcellagent-V.so (or libtcellagent-alpine-V.so on Alpine with OpenJDK) and Windows gives
     * libtcellagent-V.dll. Any other OS name throws.
     */
    private static String getLibName() throws Exception {
        // Lowercased so the checks below match case-insensitively.
        String osName = System.getProperty("os.name").toLowerCase();

        String version;
        // try-with-resources closes the resource stream once the version has been read.
        try (InputStream versionFileStream = ClassLoader.getSystemResourceAsStream("tcell_lib_version.txt")) {
            version = IOUtils.toString(versionFileStream, StandardCharsets.UTF_8).trim();
        }
        // macOS needs an exact match, while Linux and Windows only need the name to contain the
        // keyword; for example "windows 10" matches.
        if (osName.equals("mac os x")) {
            return "libtcellagent-" + version + ".dylib";
        } else if (osName.contains("linux")) {
            File alpineCheck = new File("/etc/alpine-release");
            String runtimeName = System.getProperty("java.runtime.name").toLowerCase();
            // All three checks must pass: the release file exists, it is a regular file, and the
            // runtime name contains "openjdk".
            if (alpineCheck.exists() && alpineCheck.isFile() && runtimeName.contains("openjdk")) {
                // The Alpine library is only used on OpenJDK runtimes
                return "libtcellagent-alpine-" + version + ".so";
            }
            return "libtcellagent-" + version + ".so";
        } else if (osName.contains("windows")) {
            return "libtcellagent-" + version + ".dll";
        } else {
            throw new Exception("Failed to get native library name, unrecognized OS name: " + osName);
        }
    }

    /**
     * Convenience overload with ignoreDoubleLoad set to true, so it always returns a LibTCellAgent
     * when it does not throw.
     */
    public static LibTCellAgent loadTCellAgentLib(String dir) throws Exception {
        return loadTCellAgentLib(dir, true);
    }

    /**
     * Checks that the library file exists and is readable, then asks the load tracker whether this
     * process may load it. A non-null Runnable from the tracker means loading should happen now; a
     * null one means the library was already loaded. With ignoreDoubleLoad false, the
     * already-loaded case returns null, which the callers in this class treat as a warning.
     */
    @SuppressWarnings("unchecked")
    public static LibTCellAgent loadTCellAgentLib(String dir, boolean ignoreDoubleLoad) throws Exception {
        // The file name depends on the OS and the bundled version file, so dir must contain the
        // matching library.
        File f = new File(dir, getLibName());
        if (!f.exists()) {
            // Both file checks run before the tracker is asked, so a missing or unreadable file
            // fails without touching the tracker.
            throw new FileNotFoundException("File not found at " + f.getAbsolutePath());
        }

        if (!f.canRead()) {
            throw new AccessDeniedException("Can't read file at " + f.getAbsolutePath() + " -- Check file permissions");
        }

        // The tracker class is resolved through the system class loader, so every caller gets the
        // same class no matter which loader loaded Bootstrap.
        Callable<Runnable> trackerCallable = (Callable<Runnable>) Class.forName("io.tcell.NativeLibraryLoadedTracker", true,
                ClassLoader.getSystemClassLoader()).newInstance();  // No args constructor
        Runnable finishedLoadingRunnable = trackerCallable.call();

        if (finishedLoadingRunnable != null) {
            try {
                // An absolute path is needed because System.load does not search the library path.
                System.load(f.getAbsolutePath());
            } finally {
                // Runs even if System.load throws, so the tracker is told loading finished and the
                // error still reaches the caller.
                finishedLoadingRunnable.run();
            }
            return new LibTCellAgent();
        } else {
            if (ignoreDoubleLoad) {
                return new LibTCellAgent();
            }
        }

        return null;
    }

    /**
     * Instrumentations of the Class type that declare dependencies are wrapped in a
     * FixedDependencyInstrumentation backed by Javassist's default ClassPool. All others get a
     * plain provider that hands back the instrumentation unchanged.
     */
    public static InstrumentationProvider createInstrumentationProvider(final TCellInstrumentation instrumentation) {
        // A Class-type instrumentation with an empty dependency array takes the plain provider
        // path.
        if (instrumentation.getType() == TCellInstrumentation.InstrumentationType.Class &&
                instrumentation.getDependencies().length > 0) {
            return new FixedDependencyInstrumentation(ClassPool.getDefault(), instrumentation);
        }
        return new InstrumentationProvider() {
            @Override
            public TCellInstrumentation getTCellInstrumentation() {
                return instrumentation;
            }
        };
    }
}
