/*
 * Builds the Tomcat instrumentation set from feature lists. Application config, agent details,
 * response headers and route mapping are always added, in that order. Redirect rewriting is added
 * only when the constructor flag is true.
 */
package io.tcell.transformers.instrumenters.tomcat;

import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.tomcat.feature.AgentDetailsInstrumentation;
import io.tcell.transformers.instrumenters.tomcat.feature.AppConfigInstrumentation;
import io.tcell.transformers.instrumenters.tomcat.feature.RedirectInstrumentation;
import io.tcell.transformers.instrumenters.tomcat.feature.ResponseHeaderInstrumentation;
import io.tcell.transformers.instrumenters.tomcat.feature.RouteInstrumentation;

public class TomcatInstrumentation extends InstrumentationList {

  public TomcatInstrumentation(boolean enableRedirectInstrumentation) {
    addInstrumentation(new AppConfigInstrumentation());

    addInstrumentation(new AgentDetailsInstrumentation());

    addInstrumentation(new ResponseHeaderInstrumentation());

    addInstrumentation(new RouteInstrumentation());

    // When the flag is false, Location headers are never passed to the redirect hook.
    if (enableRedirectInstrumentation) {
      addInstrumentation(new RedirectInstrumentation());
    }
  }
}
