/*
 * Registers debug instrumentations on Play 2.x and Netty classes that print marker lines and
 * request data to standard output around request handling, routing, filters and result sending.
 * Most entries use the positional TCellInstrumentation constructor: target class names, dependency
 * names, target method, then two payload strings. Two hooks pass data along. messageReceived sets
 * a tcell_id header on incoming Netty requests, and RequestHeader.copy reads that header and
 * stores it in the tags.
 */
package io.tcell.transformers.instrumenters.playframework;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

/**
 * Debug instrumentation for the Play 2.x frameworks that prints the processing steps to standard output
 *
 */
public class PlayFrameworkSecurityInstrumentationList extends InstrumentationList {

  /**
   * Each entry's target class uses slash form, while its dependencies use dotted names. Entries
   * with a method signature select one overload, and bare names such as sendResult pick the method
   * by name.
   */
  public PlayFrameworkSecurityInstrumentationList() {
      
      
      // Print around sending the result
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/core/server/netty/NettyResultStreamer$"},
            new String[]{"com.typesafe.netty.http.pipelining.OrderedUpstreamMessageEvent",
                "play.api.mvc.RequestHeader",
                "com.mohiva.play.silhouette.api.util.ExtractableRequest",
                "scala.concurrent.Future"},
            "sendResult",
                "System.out.println(\" A XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX A\");",
                "System.out.println(\" B XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX B\");" +
                        "System.out.println(\"33333333333333\");" +
                         "System.out.println(result);"
        ));
        
        // Targets Action$class.apply for an Action and a RequestHeader. Both payloads print the
        // same A line, so the output does not show which payload ran.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/api/mvc/Action$class"},
            new String[]{},
            "play.api.mvc.Action$class.apply(play.api.mvc.Action,play.api.mvc.RequestHeader)",
                "System.out.println(\" A YYYYYYYYYYYYYYYYYY A\");",
                "System.out.println(\" A YYYYYYYYYYYYYYYYYY A\");"
        ));
        
        // For HttpRequest messages, the first payload sets the fixed value "ABC" in the tcell_id
        // header. The copy hook below looks for this header.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/core/server/netty/PlayDefaultUpstreamHandler"},
            new String[]{"org.jboss.netty.handler.codec.http.HttpRequest",
                "org.jboss.netty.channel.MessageEvent"},
            "messageReceived",
                "System.out.println(\"===================\");" +
                "Object message = e.getMessage();" +
                        "if (message instanceof org.jboss.netty.handler.codec.http.HttpRequest) {" +
                        "   org.jboss.netty.handler.codec.http.HttpRequest hr = (org.jboss.netty.handler.codec.http.HttpRequest)message;" +
                        "   hr.setHeader(\"tcell_id\", \"ABC\");" +
                        "}",
                "System.out.println(\" B ---------------------YY------------------- B\");"
        ));

        // Prints markers around the apply() of the anonymous function created inside
        // messageReceived.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/core/server/netty/PlayDefaultUpstreamHandler$$anonfun$messageReceived$1"},
            new String[]{},
            "play.core.server.netty.PlayDefaultUpstreamHandler$$anonfun$messageReceived$1.apply()",
                "System.out.println(\" A ---------------------XX------------------ A\");",
                "System.out.println(\" B ---------------------YY------------------- B\");"
        ));
        
        // The second payload prints the routes and, when the routes() Option is non-empty, walks
        // the router documentation. Each entry is a Tuple3 whose three fields are cast to String
        // as method, URI and destination.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/api/Play$"},
            new String[]{
                "Play.current",
                "org.jboss.netty.channel.ChannelHandlerContext",
                "com.typesafe.netty.http.pipelining.OrderedUpstreamMessageEvent",
                "play.api.mvc.RequestHeader",
                "com.mohiva.play.silhouette.api.util.ExtractableRequest",
                "scala.concurrent.Future"},
            "start",
                "System.out.println(\" A ------------------------------------------ A\");",
                "System.out.println(\" B ------------------------------------------ B\");" +
                "System.out.println(current().routes());" +
            "if (current().routes().isEmpty() == false) {" +
                "  scala.collection.Iterator iter = ((play.core.Router.Routes) current().routes().get()).documentation().iterator();" +
                "  while (iter.hasNext()) {" +
                "      scala.Tuple3 row = (scala.Tuple3)iter.next();" +
                "      String tcell_method = (String)(row._1());" +
                "      String tcell_uri = (String)(row._2());" +
                "      String tcell_destination = (String)(row._3());" +
                "  }" +
            "}"
        ));
        
        // Reads tcell_id from the request headers through Scala.orNull, which gives null when the
        // header is absent. It stores that value in the tags under the key "tcell_it" and prints
        // the tags before and after. The second payload prints the id() of $_.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/api/mvc/RequestHeader$class"},
            new String[]{},
            "copy",
                "System.out.println(\"++++++++++++++++++++\");" +
                "System.out.println(headers);" + 
                "String tag = (String)(play.libs.Scala.orNull(headers.get(\"tcell_id\")));" +
                "System.out.println(tag);" +
                "String title = \"tcell_it\";"+
                "String keyval = \"B\";" +
                "tags = tags.updated(title, tag);" +
                "System.out.println(\"++++++++++--++++++++\");" +
                "System.out.println(tags);" ,
                "System.out.println(($_).id());"
                
        ));
      
      // Prints the request tags and is wrapped in the exception handler, so a missing tag or print
      // failure does not break the action.
      final CodeInjection finallyInjection = CodeInjection.Builder.withPayload(
              "System.out.println(\"A ))))))))))))))))) \");" +
             "System.out.println(request.tags());"
      ).wrapInExceptionHandler().build();
      
      // Prints $_ and has no exception handler.
      final CodeInjection afterInjection = CodeInjection.Builder.withPayload(
              "System.out.println($_);"
      ).build();
      
      // Registers both payloads on ActionBuilder's anonymous apply(Request). finallyInjection is
      // attached as the before-method payload and afterInjection as the after-method payload.
      addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
            .addTargetClassName("play/api/mvc/ActionBuilder$$anon$1")
            .setTargetMethod("play.api.mvc.ActionBuilder$$anon$1.apply(play.api.mvc.Request)")
            .injectBeforeMethod(finallyInjection)
            .injectAfterMethod(afterInjection)
            .build()
    );
        
        
        // Prints $2 in the first payload for the anonymous function inside FilterChain.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/api/mvc/FilterChain$$anon$2$$anonfun$2"},
            new String[]{            "org.jboss.netty.channel.ChannelHandlerContext",
                "com.typesafe.netty.http.pipelining.OrderedUpstreamMessageEvent",
                "play.api.mvc.RequestHeader",
                "com.mohiva.play.silhouette.api.util.ExtractableRequest",
                "scala.concurrent.Future"
            },
            "apply",
                "System.out.println(\" X ------------------------------------------ A\");" +
                "System.out.println($2);",
                "System.out.println(\" Y ------------------------------------------ B\");"
        ));
        // Prints numbered markers around Router$Routes$class.handlerFor for a Routes and a
        // RequestHeader.
        addInstrumentation(new TCellInstrumentation(
            new String[]{"play/core/Router$Routes$class"},
            new String[]{ },
            "play.core.Router$Routes$class.handlerFor(play.core.Router$Routes,play.api.mvc.RequestHeader)",
                "System.out.println(\" 1 ------------------------------------------ A\");",
                "System.out.println(\" 2 ------------------------------------------ B\");"
        ));
        
        
        
  }

}
