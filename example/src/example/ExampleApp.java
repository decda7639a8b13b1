/*
 * Runs a demo web application on embedded Tomcat whose endpoints each exercise one kind of
 * operation the agent watches: HTML output, echoed request data, redirects, process launch, file
 * reads, SQL queries and two kinds of login. main first creates and fills an in-memory H2 table,
 * then registers every servlet under its own path and blocks until the server stops. The servlets
 * share the static helpers for HTML escaping, reading a whole stream as UTF-8 and plain-text
 * answers with a status. ItemsServlet opens its own connections to the same database URL that main
 * filled.
 */
package example;

import io.tcellagent.hooks.v1.TCellSettings;
import io.tcellagent.hooks.v1.login.LoginReporter;
import io.tcellagent.hooks.v1.login.LoginStatus;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The agent's host: a small servlet application on embedded Tomcat, each endpoint using something
 * the agent guards. Start it with -javaagent:<agent dir>/tcellagent.jar; the first argument is the
 * port (default 8080).
 */
public class ExampleApp {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM; without it the
     * table would disappear as soon as the setup connection closes, and every later query would
     * fail.
     */
    static final String DATABASE = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        try (Connection db = DriverManager.getConnection(DATABASE); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE items(id INT PRIMARY KEY, name VARCHAR(64))");
            // SYSTEM_RANGE yields ids 1 to 500, giving rows such as (1, 'item1') and (500,
            // 'item500'), so a plain /items request finds at least its default 10 rows.
            st.execute("INSERT INTO items SELECT x, 'item' || x FROM SYSTEM_RANGE(1, 500)");
        }
        Tomcat tomcat = new Tomcat();
        // The nanoTime suffix gives each start its own Tomcat base directory, so two runs on one
        // machine do not share work files.
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "example-tomcat-" + System.nanoTime()).getPath());
        // The first argument must be a number, or parseInt throws and the server never starts.
        tomcat.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        // getConnector creates the default HTTP connector on first call; without it Tomcat would
        // start with nothing listening.
        tomcat.getConnector();
        // The empty path makes this the root context, and the null document base means no static
        // files are served.
        Context context = tomcat.addContext("", null);
        add(context, "/hello", new HelloServlet());
        add(context, "/echo", new EchoServlet());
        add(context, "/redirect", new RedirectServlet());
        add(context, "/run", new RunServlet());
        add(context, "/file", new FileServlet());
        add(context, "/items", new ItemsServlet());
        add(context, "/login", new LoginServlet());
        add(context, "/jaas", new JaasServlet());
        tomcat.start();
        // The bound port is read back from the connector rather than taken from the argument, so
        // the printed value is the one actually in use.
        System.out.println("Example application listening on port " + tomcat.getConnector().getLocalPort());
        // Blocks the main thread until the server receives its shutdown command.
        tomcat.getServer().await();
    }

    /**
     * The path doubles as the servlet name, so each path may be registered only once.
     */
    static void add(Context context, String path, HttpServlet servlet) {
        Tomcat.addServlet(context, path, servlet);
        context.addServletMappingDecoded(path, path);
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped twice: a<b&c becomes a&lt;b&amp;c. A missing parameter renders as nothing.
     */
    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Collects all bytes until end of stream and decodes only once at the end, so a multi-byte
     * UTF-8 character split between two 4096-byte reads still decodes correctly.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) >= 0; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Status and content type are set before the writer is fetched, since the writer's charset is
     * fixed by the content type in force at that moment.
     */
    static void text(HttpServletResponse resp, int status, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().print(text);
    }

    /** GET /hello?name=...: an HTML page that renders the name. */
    public static class HelloServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().print("<html><head><title>Hello</title></head><body><p>Hello "
                    + escape(req.getParameter("name")) + "</p></body></html>");
        }
    }

    /** GET /echo?name=... answers JSON; POST /echo answers the JSON or XML body it read. */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("application/json");
            String name = req.getParameter("name");
            // Backslashes are doubled before quotes are escaped, so a"b becomes {"name":"a\"b"}
            // and the added backslash is not doubled again.
            resp.getWriter().print("{\"name\":\"" + (name == null ? "" : name.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"}");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            StringBuilder body = new StringBuilder();
            Reader reader = req.getReader();
            // Reads character by character through the request's reader, so the body is decoded
            // with the request's own encoding.
            for (int c; (c = reader.read()) >= 0; ) {
                body.append((char) c);
            }
            // The answer carries the request's content type, so a JSON body comes back as JSON and
            // an XML body as XML.
            resp.setContentType(req.getContentType());
            resp.getWriter().print(body);
        }
    }

    /** GET /redirect?to=...: redirects there. */
    public static class RedirectServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.sendRedirect(req.getParameter("to"));
        }
    }

    /** GET /run?cmd=...: runs the command (words split at spaces) and answers its output and exit value. */
    public static class RunServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String cmd = req.getParameter("cmd");
            // A missing or all-blank command answers 400 without starting anything.
            if (cmd == null || cmd.trim().isEmpty()) {
                text(resp, 400, "No command given\n");
                return;
            }
            // No shell is involved: the trimmed text is split on runs of spaces, so "ls  -l /tmp"
            // runs ls with the two arguments -l and /tmp, and quotes are passed on literally.
            Process process = new ProcessBuilder(Arrays.asList(cmd.trim().split(" +"))).redirectErrorStream(false).start();
            // Standard output is read to its end before the error stream, so the answer shows all
            // normal output first and then all error output.
            String out = read(process.getInputStream()) + read(process.getErrorStream());
            try {
                // waitFor is called only after both streams are drained, and its value ends the
                // answer, as in "exit 0".
                text(resp, 200, out + "exit " + process.waitFor() + "\n");
            } catch (InterruptedException e) {
                text(resp, 500, "Interrupted\n");
            }
        }
    }

    /** GET /file?path=...[&api=nio]: answers the file's content, read through java.io or java.nio. */
    public static class FileServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getParameter("path");
            try {
                // Only api=nio selects Files.readAllBytes; any other value, or none, reads through
                // FileInputStream, and both decode the content as UTF-8.
                if ("nio".equals(req.getParameter("api"))) {
                    text(resp, 200, new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                } else {
                    try (InputStream in = new FileInputStream(path)) {
                        text(resp, 200, read(in));
                    }
                }
            } catch (IOException e) {
                // Any read failure, a missing file included, answers 403 with the path and the
                // exception text.
                text(resp, 403, "Could not read " + path + ": " + e + "\n");
            }
        }
    }

    /** GET /items?limit=N lists N items; /items?id=... finds one; /items?broken=1 runs invalid SQL. */
    public static class ItemsServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // broken takes precedence over id, and id over limit; a request with none of them
            // lists items.
            String sql = req.getParameter("broken") != null ? "SELECT * FROM no_such_table WHERE id = ?"
                    : req.getParameter("id") != null ? "SELECT name FROM items WHERE id = ?" : "SELECT name FROM items ORDER BY id LIMIT ?";
            // When id and limit are both given, id wins; with neither, value is null and the
            // default below applies.
            String value = req.getParameter("id") != null ? req.getParameter("id") : req.getParameter("limit");
            try (Connection db = DriverManager.getConnection(DATABASE); PreparedStatement st = db.prepareStatement(sql)) {
                // The parameter is bound as a string and converted by the database, so
                // /items?limit=3 counts 3 rows and a non-number ends in the SQL error answer.
                st.setString(1, value == null ? "10" : value);
                // Only the number of rows is reported: id=3 gives 1 row, id=999 gives 0 rows and
                // no parameters give 10.
                int rows = 0;
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        rows++;
                    }
                }
                text(resp, 200, rows + " rows\n");
            } catch (SQLException e) {
                // The broken query reaches this branch because its table does not exist, and the
                // database's message is passed back.
                text(resp, 500, "SQL error: " + e.getMessage() + "\n");
            }
        }
    }

    /** POST /login with user and password (alice / wonderland), reported through the hooks API. */
    public static class LoginServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String user = req.getParameter("user");
            String password = req.getParameter("password");
            // getSession creates a session when the request has none, so every attempt has an id
            // to report.
            String session = req.getSession().getId();
            // valid only says the user name is known, whatever the password; it is passed on
            // separately from success.
            boolean valid = "alice".equals(user);
            boolean success = valid && "wonderland".equals(password);
            // The session id is set on every attempt, the user id only after a successful one.
            TCellSettings.setSessionId(session);
            if (success) {
                TCellSettings.setUserId(user);
            }
            // The credentials are registered before the login event is reported.
            LoginReporter.registerLoginCredentials(user, password, req.getRemoteAddr(), req.getRequestURI(), session);
            // Every request header name is collected into an array for the event, alongside the
            // individual User-Agent and Referer values.
            LoginReporter.instrumentedRegisterLoginEvent(success ? LoginStatus.SUCCESS : LoginStatus.FAILURE, user,
                    req.getHeader("User-Agent"), req.getHeader("Referer"), req.getRemoteAddr(),
                    Collections.list(req.getHeaderNames()).toArray(new String[0]), req.getRequestURI(), session, valid, password);
            // A failed login answers 401 without saying whether the user name or the password was
            // wrong.
            text(resp, success ? 200 : 401, success ? "Welcome " + user + "\n" : "Login failed\n");
        }
    }

    /** POST /jaas with user and password: a JAAS login under the configuration named "example". */
    public static class JaasServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // The handler answers the module's callbacks from the request parameters;
                // LoginContext throws LoginException when no configuration entry named example can
                // be found, which ends in the 401 answer below.
                LoginContext login = new LoginContext("example", callbacks -> {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(req.getParameter("user"));
                        } else if (callback instanceof PasswordCallback) {
                            // A missing password becomes an empty array, so the module never
                            // receives a null password.
                            String password = req.getParameter("password");
                            ((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
                        }
                    }
                });
                // Runs the configured modules; a rejected user or password arrives as
                // LoginException and leads to the 401 answer.
                login.login();
                text(resp, 200, "Welcome " + login.getSubject().getPrincipals() + "\n");
            } catch (LoginException e) {
                text(resp, 401, "Login failed: " + e.getMessage() + "\n");
            }
        }
    }
}
