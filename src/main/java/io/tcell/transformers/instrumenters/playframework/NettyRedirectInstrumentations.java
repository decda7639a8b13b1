/*
 * Before Netty 3's HttpMessageEncoder.encode writes a DefaultHttpResponse carrying a Location
 * header, this passes the redirect target and details of the matching request to the HTTPRedirect
 * processHttpRedirect hook. It puts the hook's answer back into the header when it differs. The
 * matching request is the one stored under the same channel id by the fireMessageReceived
 * injection. The after-encode injection on this same method deletes that entry, so this
 * before-encode code still finds it.
 */
package io.tcell.transformers.instrumenters.playframework;

import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class NettyRedirectInstrumentations extends InstrumentationList {
    public NettyRedirectInstrumentations() {
        // The class-name test is exact, so subclasses of DefaultHttpResponse are skipped, and
        // responses without a stored request or a Location header pass through unchanged. The
        // client address comes from the channel's remote socket address. The reverse-proxy header
        // is read under whatever name the ServerAgent hook supplies, and the status is boxed as an
        // Integer. The header is rewritten only when the hook's string differs from the original.
        addInstrumentation(TCellInstrumentation.Builder.withType(TCellInstrumentation.InstrumentationType.Class)
                .addTargetClassName("org/jboss/netty/handler/codec/http/HttpMessageEncoder")
                .addTargetMethod("encode")
                .injectBeforeMethod(CodeInjection.Builder.withPayload(
                        "if (msg != null && msg.getClass().getName().equals(\"org.jboss.netty.handler.codec.http.DefaultHttpResponse\")) {" +
                        "   java.lang.Class sensor_client_class = java.lang.ClassLoader.getSystemClassLoader().loadClass(\"io.tcell.EventChannel\");" +
                        "   org.jboss.netty.handler.codec.http.DefaultHttpResponse response = (org.jboss.netty.handler.codec.http.DefaultHttpResponse)msg;" +
                        "   org.jboss.netty.handler.codec.http.DefaultHttpRequest request = (org.jboss.netty.handler.codec.http.DefaultHttpRequest)" +
                        Hook.RequestStateRepo.invoke("getNettyRequest", "ctx.getChannel().getId()" ) +
                        "   if (request != null) {" +
                        "   if (response.containsHeader(\"Location\")) {" +
                        "      String locationHeader = response.getHeader(\"Location\");" +
                        "      String localServer = request.getHeader(\"Host\");" +
                        "      java.net.InetSocketAddress remoteAddress = (java.net.InetSocketAddress)ctx.getChannel().getRemoteAddress();" +
                        "      String remoteAddr = remoteAddress.getAddress().getHostAddress();" +
                        "      String reverseProxyHeaderName = (String) " +
                        Hook.ServerAgent.invoke("getReverseProxyHeaderName") +
                        "      String reverseProxyHeaderValue = request.getHeader(reverseProxyHeaderName);" +
                        "      String fromString = request.getUri();" +
                        "      String method = request.getMethod().getName();" +
                        "      Integer status = Integer.valueOf(response.getStatus().getCode());" +
                        "      String headerReplace = (String)" +
                        Hook.HTTPRedirect.invoke("processHttpRedirect", "locationHeader", "localServer", "remoteAddr",
                                "reverseProxyHeaderValue", "fromString", "method", "status") +
                        "      if (!locationHeader.equals(headerReplace)) {" +
                        "          response.setHeader(\"Location\", headerReplace);" +
                        "      }" +
                        "      " +
                        "   }" +
                        "   }"  +
                        "}")
                        .wrapInExceptionHandler().build())
                .ignoreInTest()
                .build());
    }
}
