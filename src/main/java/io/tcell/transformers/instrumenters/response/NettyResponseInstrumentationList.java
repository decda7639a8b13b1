/*
 * After HttpMessageEncoder.encode returns for a DefaultHttpResponse, this removes the request
 * stored under that channel id when the request arrived.
 */
package io.tcell.transformers.instrumenters.response;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class NettyResponseInstrumentationList extends InstrumentationList {
    public NettyResponseInstrumentationList() {
        // Injecting after the method matters: the redirect injection on the same encode call runs
        // before the body and still needs the stored request. Deleting it earlier would leave that
        // code without a request. Delete is called only when getNettyRequest returns non-null.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/jboss/netty/handler/codec/http/HttpMessageEncoder")
                .addTargetMethod("encode")
                .injectAfterMethod(CodeInjection.Builder.withPayload(
                        "if (msg != null && msg.getClass().getName().equals(\"org.jboss.netty.handler.codec.http.DefaultHttpResponse\")) {" +
                                "   org.jboss.netty.handler.codec.http.DefaultHttpResponse response = (org.jboss.netty.handler.codec.http.DefaultHttpResponse)msg;" +
                                "   Object obj_request = " +
                                Hook.RequestStateRepo.invoke("getNettyRequest", "ctx.getChannel().getId()") +
                                "   if (obj_request != null) {" +
                                Hook.RequestStateRepo.invoke("deleteNettyRequest", "ctx.getChannel().getId()") +
                                "   }" +
                                "}" )
                        .wrapInExceptionHandler().build())
                .ignoreInTest()
                .build());
    }
}
