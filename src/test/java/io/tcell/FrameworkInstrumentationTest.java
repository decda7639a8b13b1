package io.tcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.tcell.configuration.AgentConfig;
import io.tcell.transformers.Transformer;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.InstrumentationProvider;
import io.tcell.transformers.instrumenters.Instrumenter;
import io.tcell.transformers.instrumenters.ServiceCallTableInitializer;
import io.tcell.transformers.instrumenters.ServiceCallTables;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Every registered instrumentation, run by the agent's own Transformer over its target classes
 * from the real framework jars (test dependencies). Its payloads compile only against those, so a
 * payload that does not fit drops the job for every application on that framework.
 */
public class FrameworkInstrumentationTest {
    /** Interface targets without a test class of their own, and a class of the framework that implements each. */
    static final Map<String, String> IMPLEMENTATIONS = new HashMap<>();
    static {
        IMPLEMENTATIONS.put("javax.servlet.Filter", "org.springframework.web.filter.CharacterEncodingFilter");
        IMPLEMENTATIONS.put("javax.servlet.Servlet", "org.apache.catalina.servlets.DefaultServlet");
        IMPLEMENTATIONS.put("org.springframework.security.authentication.AuthenticationManager", "org.springframework.security.authentication.ProviderManager");
        IMPLEMENTATIONS.put("org.apache.struts.config.ModuleConfig", "org.apache.struts.config.impl.ModuleConfigImpl");
        IMPLEMENTATIONS.put("org.eclipse.jetty.server.Handler", "org.eclipse.jetty.server.handler.ResourceHandler");
    }

    /**
     * Jenkins and Jira are not served on Maven Central; Jetty 7 and 8 stand beside the Jetty 9
     * target in the same instrumentation.
     */
    static final List<String> NOT_TESTED = Arrays.asList("hudson/", "com/atlassian/", "org/eclipse/jetty/server/AbstractHttpConnection",
            // Java 8's native open, which later JDKs, this one too, no longer have.
            "java/util/zip/ZipFile");

    /** The service tables, as startApp registers them, which the payloads are generated against. */
    static void registerServiceTables() throws Exception {
        Constructor<ServiceCallTableInitializer> tables = ServiceCallTableInitializer.class.getDeclaredConstructor(Map.class, boolean.class);
        tables.setAccessible(true);
        tables.newInstance(Collections.emptyMap(), false);
    }

    @Test
    public void everyServiceCallReachesTheMethodItNames() throws Exception {
        registerServiceTables();
        Pattern slot = Pattern.compile("TCELL_SERVICE_CALL_METHODS\\[(\\d+)\\]\\[(\\d+)\\]");
        for (Hook hook : Hook.values()) {
            for (Method method : Class.forName(hook.getClassName()).getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    Matcher m = slot.matcher(hook.invoke(method.getName(), new String[method.getParameterCount()]));
                    assertTrue(m.find());
                    Method called = ServiceCallTables.INSTANCE.serviceCallMethods[Integer.parseInt(m.group(1))][Integer.parseInt(m.group(2))];
                    assertEquals(hook + "." + method.getName(), method.getName() + method.getParameterCount(), called.getName() + called.getParameterCount());
                    assertEquals(method.getDeclaringClass(), called.getDeclaringClass());
                }
            }
        }
    }

    @Test
    public void everyRegisteredTargetIsInstrumented() throws Exception {
        registerServiceTables();
        AgentConfig conf = new AgentConfig();
        conf.jvm_config.tomcat_specific_redirects = true;
        List<InstrumentationList> lists = new ArrayList<>(Arrays.asList(Bootstrap.getTCellInstrumentationList(conf, true)));
        lists.addAll(Arrays.asList(Bootstrap.getFinalTCellInstrumentationList()));

        // Instrumentations of one list on the same class and method are alternatives for versions of
        // the framework (Play's routes() as an Option or not): one of them must take.
        Map<String, List<String>> failures = new LinkedHashMap<>();
        Set<String> taken = new HashSet<>();
        PrintStream out = System.out;
        for (InstrumentationList list : lists) {
            for (TCellInstrumentation instrumentation : list.getInstrumentations()) {
                List<String> targets = new ArrayList<>();
                for (String target : instrumentation.getTargetClassNames()) {
                    String implementation = instrumentation.getType() == TCellInstrumentation.InstrumentationType.Class ? target
                            : instrumentation.getTestClass() != null ? instrumentation.getTestClass() : IMPLEMENTATIONS.get(target);
                    targets.add(implementation == null ? target : implementation.replace('.', '/'));
                }
                Transformer transformer = new Transformer(new Instrumenter(new InstrumentationProvider[]{
                        Bootstrap.createInstrumentationProvider(instrumentation)}), null, null);
                for (String target : targets) {
                    if (NOT_TESTED.stream().anyMatch(target::startsWith)) {
                        continue;
                    }
                    String what = list.getClass().getSimpleName() + " on " + target + " " + instrumentation.getTargetMethods();
                    List<String> whatFailed = failures.computeIfAbsent(what, k -> new ArrayList<>());
                    byte[] bytes = readBytes(target);
                    if (bytes == null) {
                        whatFailed.add("not on the test class path");
                        continue;
                    }
                    // Without a native agent the agent's logger prints its errors to stdout.
                    ByteArrayOutputStream printed = new ByteArrayOutputStream();
                    System.setOut(new PrintStream(printed, true, "UTF-8"));
                    byte[] result;
                    try {
                        result = transformer.transform(ClassLoader.getSystemClassLoader(), target, null, null, bytes);
                    } finally {
                        System.setOut(out);
                    }
                    if (printed.size() > 0) {
                        whatFailed.add(printed.toString("UTF-8").trim());
                    } else if (result == bytes) {
                        whatFailed.add("no target method was touched");
                    } else {
                        taken.add(what);
                    }
                }
            }
        }
        failures.keySet().removeAll(taken);
        assertEquals(failures.toString().replace("], ", "]\n"), 0, failures.size());
    }

    static byte[] readBytes(String target) throws Exception {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(target + ".class")) {
            return in == null ? null : IOUtils.toByteArray(in);
        }
    }
}
