/*
 * Stand-in for the app's outside server (the address the "ServerUrl" setting names), which cannot
 * be had here. It listens on this machine's loopback only and does what that server does:
 *  - database gateway: GET /dbgatequery?db=<db>&resultfmt=html&sql=<url-encoded SQL>[&p=<value>]...
 *    runs the SQL, its ? placeholders bound to the p values in order, on the H2 database <db> (file
 *    <root>/db/<db>; db "feedback" has the table feedback(app, ver, type, caption, content)) and
 *    answers the result as an HTML table (or the update count); errors give 500;
 *  - object storage for uploads: PUT /oss/<key> stores the body as <root>/oss/<key>;
 *  - file server for the update and the promoted downloads: GET /files/<path> serves <root>/files/<path>.
 * Start: java -cp target/test-classes:<h2 jar> stubs.server.AppServer <port> <root folder>
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {
    private final File root;
    private final Map<String, Connection> databases = new HashMap<>();
    private HttpServer server;

    public AppServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        AppServer appServer = new AppServer(new File(args.length > 1 ? args[1] : "target/server"));
        appServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 48011);
        System.out.println("AppServer at " + appServer.baseUrl() + " serving " + appServer.root.getAbsolutePath());
    }

    /** Starts serving on 127.0.0.1 (port 0 = any free port) and returns the port. */
    public int start(int port) throws IOException, SQLException {
        query("feedback", "CREATE TABLE IF NOT EXISTS feedback(app VARCHAR, ver VARCHAR, type VARCHAR, caption VARCHAR, content VARCHAR)");
        filesDir().mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dbgatequery", this::dbGate);
        server.createContext("/oss/", this::storeObject);
        server.createContext("/files/", this::serveFile);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        for (Connection connection : databases.values()) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
        databases.clear();
    }

    public File filesDir() {
        return new File(root, "files");
    }

    public File objectFile(String key) {
        return new File(root, "oss/" + key);
    }

    /** Rows of the result set, or for a statement without one a single row holding the update count. */
    public List<String[]> query(String db, String sql, Object... params) throws SQLException {
        List<String[]> rows = run(db, sql, params);
        return rows.subList(1, rows.size());
    }

    /** First row: the column labels ("Update count" for a statement without a result set); then the rows. */
    private List<String[]> run(String db, String sql, Object[] params) throws SQLException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement statement = connection(db).prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            if (!statement.execute()) {
                rows.add(new String[] { "Update count" });
                rows.add(new String[] { String.valueOf(statement.getUpdateCount()) });
                return rows;
            }
            ResultSet resultSet = statement.getResultSet();
            String[] labels = new String[resultSet.getMetaData().getColumnCount()];
            for (int i = 0; i < labels.length; i++)
                labels[i] = resultSet.getMetaData().getColumnLabel(i + 1);
            rows.add(labels);
            while (resultSet.next()) {
                String[] row = new String[labels.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = resultSet.getString(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    private synchronized Connection connection(String db) throws SQLException {
        if (db == null || !db.matches("\\w+"))
            throw new SQLException("Bad database name: " + db);
        Connection connection = databases.get(db);
        if (connection == null) {
            // H2's own driver, not DriverManager, so the class loader the caller runs in does not matter
            connection = org.h2.Driver.load().connect("jdbc:h2:" + new File(root, "db/" + db).getAbsolutePath(), new Properties());
            databases.put(db, connection);
        }
        return connection;
    }

    private void dbGate(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        List<Object> values = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String name = URLDecoder.decode(nameValue[0], UTF_8), value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "";
            if (name.equals("p"))
                values.add(value);
            else
                params.put(name, value);
        }
        StringBuilder html = new StringBuilder("<html><body><table>");
        try {
            List<String[]> rows = run(params.get("db"), params.get("sql"), values.toArray());
            for (int r = 0; r < rows.size(); r++) {
                html.append("<tr>");
                for (String value : rows.get(r))
                    html.append(r == 0 ? "<th>" : "<td>").append(escape(value)).append(r == 0 ? "</th>" : "</td>");
                html.append("</tr>");
            }
        } catch (SQLException | RuntimeException e) {
            reply(exchange, 500, "<html><body>" + escape(e.toString()) + "</body></html>\n");
            return;
        }
        reply(exchange, 200, html.append("</table></body></html>\n").toString());
    }

    private void storeObject(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/oss/".length());
        if (!"PUT".equals(exchange.getRequestMethod()) || key.isEmpty() || key.contains("..")) {
            reply(exchange, 400, "Bad request");
            return;
        }
        File file = objectFile(key);
        file.getParentFile().mkdirs();
        Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        reply(exchange, 200, "");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(filesDir(), path);
        if (path.contains("..") || !file.isFile()) {
            reply(exchange, 404, "Not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
