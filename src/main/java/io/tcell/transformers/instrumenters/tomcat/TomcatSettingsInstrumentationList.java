/*
 * Reports Tomcat's version when Catalina starts. For each StandardContext that starts, it reports
 * four session and context settings tagged with the service, engine, host and context names. Those
 * names are found by walking the context's parent containers upward. The per-setting hook calls
 * therefore depend on local variables declared earlier in the same payload.
 */
package io.tcell.transformers.instrumenters.tomcat;

import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class TomcatSettingsInstrumentationList extends InstrumentationList {
  /**
   * Builds hook-call source rather than calling anything. The four name arguments are the
   * payload's local variables, the setting name becomes a quoted string literal, and value is
   * inserted as a source expression. The result is only valid inside the startInternal payload.
   */
  private String tomcatConfigContext(String name, String value) {
    return Hook.AppConfig.invoke("tomcatConfigContext", "_serviceName", "_engineName", "_hostName", "_contextName", "\"" + name + "\"", value);
  }

  /**
   * Host and engine names stay null if no such parent is found, and the service name comes from
   * the engine's service. A missing session cookie name falls back to "JSESSIONID". Numeric and
   * boolean settings are turned into strings, so a timeout of 30 is reported as "30".
   */
  public TomcatSettingsInstrumentationList() {
    addInstrumentation(new TCellInstrumentation(
      new String[] { "org/apache/catalina/startup/Catalina" },
      new String[] { "org.apache.catalina.Server", "org.apache.catalina.util.ServerInfo" },
      "start",
      "" + Hook.ServerAgent.invoke(
        "applicationFrameworkInfo",
        "\"Tomcat\"",
        "org.apache.catalina.util.ServerInfo.getServerNumber()"
      ),
      null
    ));
    
    // Reports the session and context settings of each started context
    addInstrumentation(new TCellInstrumentation(
      new String[] { "org/apache/catalina/core/StandardContext" },
      new String[] { "org.apache.catalina.Server" },
      "startInternal",
      "",
      "org.apache.catalina.Container theParentContainer = getParent();" + 
    	"String _contextName = getName();" +
    	"String _hostName = null;" +
    	"String _engineName = null;" +
    	"String _serviceName = null;" +
    "while (theParentContainer != null) {" +
        "if (theParentContainer instanceof org.apache.catalina.Host) {" +
            "_hostName = ((org.apache.catalina.Host)theParentContainer).getName();" +
        "}" +
        "if (theParentContainer instanceof org.apache.catalina.Engine) {" +
          "_engineName = ((org.apache.catalina.Engine)theParentContainer).getName();" +
          "org.apache.catalina.Service _service = ((org.apache.catalina.Engine)theParentContainer).getService();" +
          "_serviceName = _service.getName();" +
        "}" +
        "theParentContainer = theParentContainer.getParent();" +
    "}" +
        "String _sessionCookieName = getSessionCookieName();" +
        "if (_sessionCookieName == null) { _sessionCookieName = \"JSESSIONID\"; }" +
        "boolean _httpOnly = getUseHttpOnly();" +
        "boolean _crossContext = getCrossContext();" +
        "int _sessionTimeout = getSessionTimeout();" +
      tomcatConfigContext("httpOnly", "Boolean.toString(_httpOnly)") +
      tomcatConfigContext("crossContext", "Boolean.toString(_crossContext)") +
      tomcatConfigContext("timeout", "Integer.toString(_sessionTimeout)") +
      tomcatConfigContext("sessionCookie", "_sessionCookieName")
    ));
  }
}
