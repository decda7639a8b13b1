/*
 * Builds the two header payloads for servlet-style methods whose first two arguments are the
 * request and the response. The before payload hands $1 and $2 to the shared header check. The
 * after payload traces its inputs. Then, when the headers hint is on and both arguments are HTTP
 * servlet types, it sets request variables and applies headers through the named containsHeader,
 * addHeader and getHeaders methods.
 */
package io.tcell.transformers.instrumenters.javaxservlet;

import io.tcell.log.LogSourceGen;
import io.tcell.transformers.instrumenters.CodeInjection;
import io.tcell.transformers.instrumenters.Hook;

public class ResponseHeaderInstrumentation {
  public static final CodeInjection beforeInjection = CodeInjection.Builder.withPayload(
          LogSourceGen.trace("Header Instrumentation - Servlet API method - before") +
                  io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.checkHeadersForRequest("$1", "$2"))
          .wrapInExceptionHandler()
          .build();

  /**
   * The trace lines sit ahead of the if, so they are logged even when headers are off or the
   * arguments are not HTTP types. sessionId and requestPath are passed as names that this payload
   * does not declare, and setRequestVars is emitted just before applyHeaders.
   */
  public static final CodeInjection afterInjection = CodeInjection.Builder
		.withPayload(
			LogSourceGen.trace("Header Instrumentation - Servlet API method - after")
				+ LogSourceGen.traceValue("Headers enabled?", Hook.Headers.invokeEnablementHint())
				+ LogSourceGen.traceValue("Instrumented class", "getClass().getName()")
				+ LogSourceGen.traceValue("Request object", "$1")
				+ LogSourceGen.traceValue("Response object", "$2")

				+ "if ("
					+ Hook.Headers.invokeEnablementHint()
					+ " && $1 instanceof javax.servlet.http.HttpServletRequest && $2 instanceof javax.servlet.http.HttpServletResponse) {"

        + "javax.servlet.http.HttpServletRequest tcellReq = (javax.servlet.http.HttpServletRequest) $1;"
        + "javax.servlet.http.HttpServletResponse tcellRsp = (javax.servlet.http.HttpServletResponse) $2;"

        + io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation
						.setRequestVars("tcellReq")

				+ io.tcell.transformers.instrumenters.common.ResponseHeaderInstrumentation.applyHeaders(
					"tcellRsp",
					"containsHeader",
					"addHeader",
					"getHeaders",
					"sessionId",
					"tcellReq.getMethod()",
					"requestPath",
					"null")

		+ "}")
		.wrapInExceptionHandler()
		.build();
}
