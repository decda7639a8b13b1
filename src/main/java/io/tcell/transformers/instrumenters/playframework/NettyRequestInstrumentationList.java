/*
 * Before Channels.fireMessageReceived dispatches an inbound message, this saves each
 * DefaultHttpRequest in the RequestStateRepo under its channel id. It also attaches a fresh random
 * UUID string to that entry as the tcell_tid property. The redirect and response injections on
 * HttpMessageEncoder.encode look the request up by the same channel id.
 */
package io.tcell.transformers.instrumenters.playframework;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class NettyRequestInstrumentationList extends InstrumentationList {
    public NettyRequestInstrumentationList() {
        // The full signature picks the overload taking a ChannelHandlerContext, a message and a
        // SocketAddress, whose parameters the payload refers to as ctx and message. Other message
        // types are ignored by the exact class-name test.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/jboss/netty/channel/Channels")
                .addTargetMethod("org.jboss.netty.channel.Channels.fireMessageReceived(org.jboss.netty.channel.ChannelHandlerContext,java.lang.Object,java.net.SocketAddress)")
                .injectBeforeMethod(CodeInjection.Builder.withPayload(
                        "if (message != null) {" +
                                "  if (message.getClass().getName().equals(\"org.jboss.netty.handler.codec.http.DefaultHttpRequest\")) {" +
                                "    org.jboss.netty.handler.codec.http.DefaultHttpRequest request = (org.jboss.netty.handler.codec.http.DefaultHttpRequest)message;" +
                                Hook.RequestStateRepo.invoke("putNettyRequest", "ctx.getChannel().getId()", "(Object)request" ) +
                                Hook.RequestStateRepo.invoke("putNettyRequestProperty", "ctx.getChannel().getId()", "\"tcell_tid\"",
                                        "java.util.UUID.randomUUID().toString()") +
                        "  }" +
                        "}")
                .wrapInExceptionHandler().build())
                .ignoreInTest()
                .build()
        );
    }
}
