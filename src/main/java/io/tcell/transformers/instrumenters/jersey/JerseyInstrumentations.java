/*
 * Holds two Jersey injections that turn the resource model into route paths. The first runs after
 * ResourceModel.Builder.build and walks every resource in the built model. For each resource
 * method it reports the HTTP method, the full path and the handling class and method name as an
 * application route. The second runs before the private ResourceMethodInvoker.invoke and stores
 * the invoked method's path as the current request's route URL. Both build the path the same way:
 * they climb the resource's parent chain, then join its segments from root to leaf.
 */
package io.tcell.transformers.instrumenters.jersey;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class JerseyInstrumentations extends InstrumentationList {

    public JerseyInstrumentations() {
        // processQueue starts with the root resources, and each resource's children are appended
        // as it is visited. The index loop therefore also reaches descendants added during
        // iteration, which an iterator would reject. Path example: a parent "/api/" with a child
        // "items/{id}" gives the reversed list ["items/{id}", "/api/"]. At k=1 both slashes are
        // trimmed, appending "/api"; at k=0, the last segment, the text is kept whole, giving
        // "/api/items/{id}". Null segments and segments equal to "/" are skipped, so a root-only
        // path becomes "". A route's destination stays null when there is no invocable or handling
        // method.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/glassfish/jersey/server/model/ResourceModel$Builder")
                .setTargetMethod("build")
                .injectAfterMethod(CodeInjection.Builder
                    .withPayload(
                        "java.util.List processQueue = new java.util.ArrayList($_.getRootResources());" +
                        "for (int i = 0; i < processQueue.size(); i++) {" +
                        "   org.glassfish.jersey.server.model.Resource r = (org.glassfish.jersey.server.model.Resource) processQueue.get(i);" +
                        "   java.util.List children = r.getChildResources();" +
                        "   if (children != null) {" +
                        "       processQueue.addAll(r.getChildResources());" +
                        "   }" +
                        "   java.util.List resourceMethods = r.getAllMethods();" +
                        "   if (resourceMethods != null) {" +
                        "       java.util.List reverseResourcePathList = new java.util.ArrayList();" +
                        "       do {" +
                        "           reverseResourcePathList.add(r.getPath());" +
                        "           r = r.getParent();" +
                        "       } while (r != null);" +
                        "       java.lang.StringBuilder pathBuilder = new java.lang.StringBuilder();" +
                        "       for (int k = reverseResourcePathList.size() - 1; k >= 0; k--) {" +
                        "           String segment = (String) reverseResourcePathList.get(k);" +
                        "           if (segment != null && !segment.equals(\"/\")) {" +
                        "               pathBuilder.append(\"/\");" +
                        "               boolean isLastSegment = k == 0;" +
                        "               boolean removeFirstSlash = segment.startsWith(\"/\") && (!isLastSegment || segment.length() > 1);" +
                        "               int start = removeFirstSlash ? 1 : 0;" +
                        "               boolean removeEndingSlash = segment.endsWith(\"/\") && !isLastSegment;" +
                        "               int end = segment.length() - (removeEndingSlash ? 1 : 0);" +
                        "               pathBuilder.append(segment, start, end);" +
                        "           }" +
                        "       }" +
                        "       for (int j = 0; j < resourceMethods.size(); j++) {" +
                        "           org.glassfish.jersey.server.model.ResourceMethod rm = (org.glassfish.jersey.server.model.ResourceMethod) resourceMethods.get(j);" +
                        "           String method = rm.getHttpMethod();" +
                        "           String destination = null;" +
                        "           org.glassfish.jersey.server.model.Invocable inv = rm.getInvocable();" +
                        "           if (inv != null) {" +
                        "               java.lang.reflect.Method m = rm.getInvocable().getHandlingMethod();" +
                        "               if (m != null) {" +
                        "                   destination = m.getDeclaringClass().getName() + \".\" + m.getName();" +
                        "               }" +
                        "           }" +
                                Hook.AppRoutes.invoke("appRoutesSensorEventLegacy",
                                        "method",
                                        "pathBuilder.toString()",
                                        "destination") +
                        "       }" +
                        "   }" +
                        "}")
                    .wrapInExceptionHandler()
                    .build()
                )
                .build());

        // The parent walk starts at the invoked method's resource and runs its body once before
        // any null check, so it needs that resource. Each segment always loses a leading slash,
        // and loses a trailing slash unless it is the last one (k == 0). The "/api/" plus
        // "items/{id}" example again yields "/api/items/{id}". The result is stored before the
        // target method body runs.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/glassfish/jersey/server/model/ResourceMethodInvoker")
                .setTargetMethod("invoke")
                .isPrivateMethod()
                .injectBeforeMethod(CodeInjection.Builder
                        .withPayload(
                                "java.util.List reverseResourcePathList = new java.util.ArrayList();" +
                                "org.glassfish.jersey.server.model.Resource r = $0.method.getParent();" +
                                "do {" +
                                "   reverseResourcePathList.add(r.getPath());" +
                                "   r = r.getParent();" +
                                "} while (r != null);" +
                                "java.lang.StringBuilder pathBuilder = new java.lang.StringBuilder();" +
                                "for (int k = reverseResourcePathList.size() - 1; k >= 0; k--) {" +
                                "    String segment = (String) reverseResourcePathList.get(k);" +
                                "    if (segment != null && !segment.equals(\"/\")) {" +
                                "       pathBuilder.append(\"/\");" +
                                "       int start = segment.startsWith(\"/\") ? 1 : 0;" +
                                "       int end = segment.length();" +
                                "       if (k > 0 && segment.endsWith(\"/\")) {" +
                                "           end--;" +
                                "       }" +
                                "       pathBuilder.append(segment, start, end);" +
                                "    }" +
                                "}" +
                                Hook.RequestStateRepo.invoke("setRequestRouteUrl", "pathBuilder.toString()")
                        ).wrapInExceptionHandler()
                        .build()
                ).build());

    }

}
