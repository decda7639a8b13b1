/*
 * Sends Tomcat configuration to the agent. When Catalina starts, it reports the framework name and
 * server number. When each StandardContext's startInternal runs, it finds the context's host,
 * engine and service names, then reports four session settings for that context under those names.
 */
package io.tcell.transformers.instrumenters.tomcat.feature;

import io.tcell.transformers.instrumenters.Hook;
import io.tcell.transformers.instrumenters.InstrumentationList;
import io.tcell.transformers.instrumenters.TCellInstrumentation;

public class AppConfigInstrumentation extends InstrumentationList {
  /**
   * Returns hook-call source, not a value. The name becomes a quoted string literal, while value
   * is spliced in as a raw expression. The four leading arguments are bare local names, so the
   * result compiles only inside a payload that declares _serviceName, _engineName, _hostName and
   * _contextName. For example, ("timeout", "Integer.toString(_sessionTimeout)") passes the literal
   * "timeout" and that expression.
   */
  private String tomcatConfigContext(String name, String value) {
    return Hook.AppConfig.invoke(
        "tomcatConfigContext",
        "_serviceName",
        "_engineName",
        "_hostName",
        "_contextName",
        "\"" + name + "\"",
        value);
  }

  public AppConfigInstrumentation() {
    // Reports "Tomcat" together with ServerInfo's server number to applicationFrameworkInfo. The
    // listed dependency classes are the ones the payload refers to.
    addInstrumentation(
        new TCellInstrumentation(
            new String[] {"org/apache/catalina/startup/Catalina"},
            new String[] {"org.apache.catalina.Server", "org.apache.catalina.util.ServerInfo"},
            "start",
            Hook.ServerAgent.invoke(
                    "applicationFrameworkInfo",
                    "\"Tomcat\"",
                    "org.apache.catalina.util.ServerInfo.getServerNumber()"),
            null));

    // The parent walk must come before the tomcatConfigContext calls, because those calls read the
    // names it sets. It climbs from the context through every parent, taking the host name from a
    // Host and the engine and service names from an Engine. A name whose container type is not
    // found stays null. A null session cookie name is reported as JSESSIONID.
    addInstrumentation(
        new TCellInstrumentation(
            new String[] {"org/apache/catalina/core/StandardContext"},
            new String[] {"org.apache.catalina.Server"},
            "startInternal",
            "",
            "org.apache.catalina.Container theParentContainer = getParent();"
                + "    String _contextName = getName();"
                + "    String _hostName = null;"
                + "    String _engineName = null;"
                + "    String _serviceName = null;"
                + "while (theParentContainer != null) {"
                + "    if (theParentContainer instanceof org.apache.catalina.Host) {"
                + "        _hostName = ((org.apache.catalina.Host)theParentContainer).getName();"
                + "    }"
                + "    if (theParentContainer instanceof org.apache.catalina.Engine) {"
                + "      _engineName = ((org.apache.catalina.Engine)theParentContainer).getName();"
                + "      org.apache.catalina.Service _service = ((org.apache.catalina.Engine)theParentContainer).getService();"
                + "      _serviceName = _service.getName();"
                + "    }"
                + "    theParentContainer = theParentContainer.getParent();"
                + "}"
                + "    String _sessionCookieName = getSessionCookieName();"
                + "    if (_sessionCookieName == null) { _sessionCookieName = \"JSESSIONID\"; }"
                + "    boolean _httpOnly = getUseHttpOnly();"
                + "    boolean _crossContext = getCrossContext();"
                + "    int _sessionTimeout = getSessionTimeout();"
                + tomcatConfigContext("httpOnly", "Boolean.toString(_httpOnly)")
                + tomcatConfigContext("crossContext", "Boolean.toString(_crossContext)")
                + tomcatConfigContext("timeout", "Integer.toString(_sessionTimeout)")
                + tomcatConfigContext("sessionCookie", "_sessionCookieName")));
  }
}
