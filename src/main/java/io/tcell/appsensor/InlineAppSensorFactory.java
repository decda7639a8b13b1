/*
 * Builds a dynamic proxy for the InlineAppSensor interface and forwards its calls to a
 * NativeAgent. getBlockStatus passes ip, HTTP method and URI path. shouldBlockRequest adds the
 * full URI, the query, post, header and cookie maps, and the JSON body. Any other method is logged
 * and answered with null.
 */
package io.tcell.appsensor;

import io.tcell.Logger;
import io.tcell.transformers.instrumenters.functions.Patches;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class InlineAppSensorFactory {
    /**
     * Tagged with the InlineAppSensor class, so messages are logged under that name.
     */
    private Logger logger = Logger.getLogger(Patches.InlineAppSensor.class);

    private final NativeAgent nativeAgent;

    public InlineAppSensorFactory(NativeAgent nativeAgent) {
        this.nativeAgent = nativeAgent;
    }

    public Object createInlineAppSensor() throws Exception {
        // The interface is loaded by its nested binary name through the system class loader, so
        // the proxy implements that loader's copy of the type.
        return Proxy.newProxyInstance(ClassLoader.getSystemClassLoader(), new Class[]{ ClassLoader.getSystemClassLoader().loadClass("io.tcell.transformers.instrumenters.functions.Patches$InlineAppSensor") }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Dispatch is by method name alone; arguments are taken by position, so a shorter
                // array throws ArrayIndexOutOfBoundsException.
                if ("getBlockStatus".equals(method.getName())){
                    String ip = (String) args[0];
                    String httpMethod = (String) args[1];
                    String uriPath = (String) args[2];
                    return nativeAgent.getBlockStatus(ip, httpMethod, uriPath);
                }
                else if ("shouldBlockRequest".equals(method.getName())) {
                    String ip = (String) args[0];
                    String httpMethod = (String) args[1];
                    String uriPath = (String) args[2];
                    String uri = (String) args[3];
                    // Raw casts; map contents are not checked until the native agent reads them.
                    Map<String, List<String>> queryParams = (Map) args[4];
                    Map<String, List<String>> postParams = (Map) args[5];
                    Map<String, List<String>> headersMap = (Map) args[6];
                    Map<String, List<String>> cookiesMap = (Map) args[7];
                    String jsonBody = (String) args[8];
                    return nativeAgent.isRequestBlocked(ip, httpMethod, uriPath, uri, queryParams, postParams, headersMap, cookiesMap, jsonBody);
                }
                // Proxies also send toString, hashCode and equals through this handler, so those
                // calls end up here as well.
                logger.error("Unimplemented method called on InlineAppSensor: " + method.getName());
                return null;
            }
        });
    }
}
