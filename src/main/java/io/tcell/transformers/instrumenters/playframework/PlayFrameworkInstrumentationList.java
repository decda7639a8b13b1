package io.tcell.transformers.instrumenters.playframework;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.SourceGen;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Instrumentation for the Play 2.x frameworks
 *
 */
public class PlayFrameworkInstrumentationList extends InstrumentationList {

  /**
   * These hooks form one chain and depend on shared names. messageReceived stamps each Netty
   * request with tcell_transaction_id, a fresh random UUID, and with tcell_ctx_id, the channel id
   * as a string. RequestHeader.copy copies both headers into the Play tags and adds
   * io.tcell.timing_start. The action hook reads tcell_transaction_id from the tags. sendResult
   * reads it back as a header of the Netty message in $args[5]. Renaming a header or tag in one
   * payload breaks the others. The two start hooks target the same method, with payloads for
   * routes() as an Option and for routes() used directly. sendResult fetches the session and user
   * ids by channel id.
   */
  public PlayFrameworkInstrumentationList() {

    // Report the application route definitions once Play has started
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)

            .addTargetClassName("play/api/Play$")
            .addFixedDependency("scala.concurrent.Future")
            .addFixedDependency("org.jboss.netty.handler.codec.http.HttpRequest")
            .addFixedDependency("org.jboss.netty.channel.MessageEvent")
            .setTargetMethod("start")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                    "if (current().routes().isEmpty() == false) {" +
                        "  scala.collection.Iterator iter = ((play.core.Router.Routes) current().routes().get()).documentation().iterator();" +
                        "  while (iter.hasNext()) {" +
                        "      scala.Tuple3 row = (scala.Tuple3)iter.next();" +
                        "      String tcell_method = (String)(row._1());" +
                        "      String tcell_uri = (String)(row._2());" +
                        "      String tcell_destination = (String)(row._3());" +

                        Hook.AppRoutes.invoke("appRoutesSensorEventLegacy",
                            "tcell_method",
                            "tcell_uri",
                            "tcell_destination"
                        ) +

                        "  }" +
                        "}"

                )
                    .wrapInExceptionHandler()
                    .build()
            )
            .ignoreInTest()
            .build()
    );

    // Same as above for routes that are not wrapped in an Option
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/api/Play$")
            .addFixedDependency("scala.concurrent.Future")
            .addFixedDependency("org.jboss.netty.handler.codec.http.HttpRequest")
            .addFixedDependency("org.jboss.netty.channel.MessageEvent")
            .setTargetMethod("start")
            .injectAfterMethod(
                CodeInjection.Builder.withPayload(
                    "if (current().routes().documentation().isEmpty() == false) {" +
                        "  scala.collection.Iterator iter = current().routes().documentation().iterator();" +
                        "  while (iter.hasNext()) {" +
                        "      scala.Tuple3 row = (scala.Tuple3)iter.next();" +
                        "      String tcell_method = (String)(row._1());" +
                        "      String tcell_uri = (String)(row._2());" +
                        "      String tcell_destination = (String)(row._3());" +

                        Hook.AppRoutes.invoke("appRoutesSensorEventLegacy",
                            "tcell_method",
                            "tcell_uri",
                            "tcell_destination"
                        ) +

                        "  }" +
                        "}"
                )
                    .wrapInExceptionHandler()
                    .build()
            ).build()
    );

    // Tag each incoming netty request with a transaction id and the channel context id
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/core/server/netty/PlayDefaultUpstreamHandler")
            .addFixedDependency("org.jboss.netty.handler.codec.http.HttpRequest")
            .addFixedDependency("org.jboss.netty.channel.MessageEvent")
            .setTargetMethod("messageReceived")
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(
                    "Object message = e.getMessage();" +
                        "if (message instanceof org.jboss.netty.handler.codec.http.HttpRequest) {" +
                        "   org.jboss.netty.handler.codec.http.HttpRequest hr = (org.jboss.netty.handler.codec.http.HttpRequest)message;" +
                        "   hr.setHeader(\"tcell_transaction_id\", java.util.UUID.randomUUID().toString());" +
                        "   hr.setHeader(\"tcell_ctx_id\", String.valueOf(ctx.getChannel().getId()));" +
                        "}"
                )
                    .wrapInExceptionHandler()
                    .build()
            )
            .ignoreInTest()
            .build()
    );

    // At the beginning of processing an http request we will add a few additional tags
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/api/mvc/RequestHeader$class")
            .setTargetMethod("copy")
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(

                "String tcell_transaction_id_label = \"tcell_transaction_id\";" +
                    "String tcell_ctx_id_label = \"tcell_ctx_id\";" +

                    "String tcell_transaction_id = (String)(play.libs.Scala.orNull(headers.get(tcell_transaction_id_label)));" +
                    "String tcell_ctx_id = (String)(play.libs.Scala.orNull(headers.get(tcell_ctx_id_label)));" +

                    // Add these values to the tags for later reference
                    "tags = tags.updated(\"tcell_transaction_id\", tcell_transaction_id);" +
                    "tags = tags.updated(\"tcell_ctx_id\", tcell_ctx_id);" +

                    // Remember the initial processing time so we can calculate elapsed time for this Request
                    "tags = tags.updated(\"io.tcell.timing_start\", (Long.valueOf(System.nanoTime())).toString());"

                )
                    .wrapInExceptionHandler()
                    .build()
            ).build()
    );

    // Generate request event and record the route timing once the action is done
    final CodeInjection finallyInjection = CodeInjection.Builder.withPayload(
        routeTimingPayload
    ).wrapInExceptionHandler().build();

    // Content-Length defaults to 0 when absent, and a non-numeric value makes Integer.valueOf
    // throw. Each query parameter's Scala Seq becomes a String[], so uriParams is never null. A
    // body is read only when the length is above 0. A form body is read only for the exact content
    // type string tested. AnyContent text and a JsObject are each stored as one value under the
    // key body. bodyParams stays null for an empty or unrecognised body. The route id combines the
    // request method with the ROUTE_PATTERN tag, and Scala Map.apply throws when that tag is
    // missing. fullUri uses https only when the request is secure.
    final CodeInjection beforeInjection = CodeInjection.Builder.withPayload(

        "String clString = (String) play.libs.Scala.orNull($1.headers().get(\"Content-Length\"));" +
            "Integer cl = (clString == null ? Integer.valueOf(0) : Integer.valueOf(clString));" +
            "java.util.Map uriParams = new java.util.HashMap();" +
            "for (java.util.Iterator iter = scala.collection.JavaConversions.mapAsJavaMap($1.queryString()).entrySet().iterator(); iter.hasNext();) {" +
            "java.util.Map.Entry e = (java.util.Map.Entry) iter.next();" +
            "uriParams.put(e.getKey(), scala.collection.JavaConversions.seqAsJavaList((scala.collection.Seq)e.getValue()).toArray(new String[0]));" +
            "}" +

            "String contentType = play.libs.Scala.orNull($1.contentType());" +

            // The route id is built from the request method and the route pattern
            "String routeUrl = (String) request.tags().apply(\"ROUTE_PATTERN\");" +
            "String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId", "$1.method()", "routeUrl") +

            "java.util.Map bodyParams = null;" +
            "if (cl.intValue() > 0) {" +
            "if (\"application/x-www-form-urlencoded\".equals(play.libs.Scala.orNull($1.contentType()))) {" +
            "bodyParams = new java.util.HashMap();" +
            "for (java.util.Iterator iter = scala.collection.JavaConversions.mapAsJavaMap((scala.collection.Map)" + SourceGen.invokeDynamic("$1.body()", "asFormUrlEncoded") + ").entrySet().iterator(); iter.hasNext();) {" +
            "java.util.Map.Entry e = (java.util.Map.Entry) iter.next();" +
            "bodyParams.put(e.getKey(), scala.collection.JavaConversions.seqAsJavaList((scala.collection.Seq)e.getValue()).toArray(new String[0]));" +
            "}" +

            "} else if ($1.body() instanceof play.api.mvc.AnyContent) {" +
            "play.api.mvc.AnyContent content = (play.api.mvc.AnyContent) $1.body();" +
            "String bodyString = (String) play.libs.Scala.orNull(content.asText());" +
            "if (bodyString != null) {" +
            "bodyParams = new java.util.HashMap();" +
            "bodyParams.put(\"body\", new String[]{bodyString});" +
            "}" +
            "} else if ($1.body() instanceof play.api.libs.json.JsObject) {" +
            "play.api.libs.json.JsObject content = (play.api.libs.json.JsObject) $1.body();" +
            "String bodyString = (String) content.toString();" +
            "if (bodyString != null) {" +
            "bodyParams = new java.util.HashMap();" +
            "bodyParams.put(\"body\", new String[]{bodyString});" +
            "}" +
            "}" +
            "}" +

            // Build the full request URI (scheme, host and path)
            "String fullUri = \"http\";if ($1.secure()) { fullUri = fullUri + \"s\"; }fullUri = fullUri + \"://\" + $1.host() + $1.uri();" +

            // Header that carries the request source identifier set by a reverse proxy
            "String reverseProxyHeader = (String) " + Hook.ServerAgent.invoke("getReverseProxyHeaderName") +

            Hook.AppSensor.invoke("processHttpRequest",
                "$1.tags().apply(\"tcell_transaction_id\")",
                "play.libs.Scala.orNull($1.headers().get(reverseProxyHeader))",
                "$1.remoteAddress()",
                "$1.method()",
                "fullUri",
                "routeId",
                "$1.rawQueryString()",
                "play.libs.Scala.orNull($1.headers().get(\"User-Agent\"))",
                "bodyParams",
                "uriParams",
                "cl") // content length
    ).wrapInExceptionHandler().build();

    // Request inspection runs before the action, and route timing is injected as a finally block.
    // The timing is the current nanoTime minus the io.tcell.timing_start tag written in copy. For
    // example, a start of 1,000,000 and an end of 4,500,000 report 3,500,000 ns. Timing is
    // reported only when the stored start is above 0.
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/api/mvc/ActionBuilder$$anon$1")
            .setTargetMethod("play.api.mvc.ActionBuilder$$anon$1.apply(play.api.mvc.Request)")
            .injectBeforeMethod(beforeInjection)
            .injectFinally(finallyInjection)
            .ignoreInTest()
            .build()
    );

    // ---
    // Generate response event
    // ---
    addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/core/server/netty/NettyResultStreamer$")
            .addTargetMethod("sendResult")

                    // Members of the netty message are invoked dynamically
            .injectBeforeMethod(
                CodeInjection.Builder.withPayload(

                    // Get the message for this request context
                    "Object msg = " + SourceGen.invokeDynamic("$args[5]", "getMessage") + ";" +
                        // Get the transaction id associated with this request
                        "String tx_id = (String) " + SourceGen.invokeDynamic("msg", "getHeader", new String[]{"String.class"}, new String[]{"\"tcell_transaction_id\""}) + ";" +
                        // Uri and method of this request
                        "String tcellUri = (String) " + SourceGen.invokeDynamic("msg", "getUri") + ";" +
                        "String tcellMethod = (String) " + SourceGen.invokeDynamic(SourceGen.invokeDynamic("msg", "getMethod"), "getName") + ";" +

                        "String sessionId = (String)" + Hook.RequestStateRepo.invoke("getNettyRequestProperty", "ctx.getChannel().getId()", "\"frameworkSessionId\"") +
                        "String userId = (String)" + Hook.RequestStateRepo.invoke("getNettyRequestProperty", "ctx.getChannel().getId()", "\"frameworkUserId\"") +
                        Hook.AppSensor.invoke("processHttpResponse",
                            "tx_id",
                            "tcellMethod",
                            "tcellUri",
                            "Integer.valueOf($1.header().status())",
                            "play.libs.Scala.orNull($1.header().headers().get(\"Content-Length\"))",
                            "sessionId",
                            "userId") // end of processHttpResponse
                )
                    .wrapInExceptionHandler()
                    .build()
            )
            .ignoreInTest()
            .build()
    );
  }

  // ====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|
  // Route timing payload run when the action has been processed
  // ====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|====|
  private static final String routeTimingPayload =
      "Long startTime = Long.valueOf((String)request.tags().apply(\"io.tcell.timing_start\"));" +
          "String method = request.method();" +
          "String routeUrl = (String) request.tags().apply(\"ROUTE_PATTERN\");" +
          "String routeId = (String) " + Hook.RequestStateRepo.invoke("buildRouteId", "method", "routeUrl") +

          "if(startTime.longValue() > 0) {" +
          Hook.Metrics.invoke("routeTiming", "routeId", "Long.valueOf(System.nanoTime() - startTime.longValue())") +
          "}";
}
