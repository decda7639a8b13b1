package example;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The agent's host: a small servlet application on embedded Tomcat, each endpoint using something
 * the agent guards. Start it with -javaagent:<agent dir>/tcellagent.jar; the first argument is the
 * port (default 8080).
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "example-tomcat-" + System.nanoTime()).getPath());
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "hello", new HelloServlet());
        context.addServletMappingDecoded("/hello", "hello");
        tomcat.start();
        System.out.println("Example application listening on port " + tomcat.getConnector().getLocalPort());
        tomcat.getServer().await();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Renders the query value name into an HTML page. */
    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().print("<html><head><title>Hello</title></head><body><p>Hello "
                    + escape(req.getParameter("name")) + "</p></body></html>");
        }
    }
}
