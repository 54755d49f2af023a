/*
 * Stand-in for a store's admin site, for the tests and for trying the app: no real one can be had
 * here. It serves, over plain HTTP on loopback, the pages that us.galvonex.taylor's
 * VolusionAdminConnection requests, in the markup its patterns match, and keeps its data in an
 * embedded H2 database (MSSQLServer mode, with GETUTCDATE added) loaded from a seed SQL file.
 *
 * Start: AdminServer PORT SEED_FILE (see README.md).
 */
package adminstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import org.h2.Driver;
import org.h2.tools.RunScript;

public class AdminServer {

    private static final String TOKEN_INPUT = "<input type=\"hidden\" name=\"NOSAVE___Form_Submission_Token\" id=\"NOSAVE___Form_Submission_Token\" value=\"%s\" />\n";
    private static final String MISSING_RECORD = "<p>The record you were attempting to view does not exist.</p>";

    private final HttpServer server;
    private final Connection db;
    /** Session cookie value to the CustomerID logged in with it. */
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    /** Export file name to its XML. */
    private final Map<String, String> exports = new HashMap<String, String>();
    private int exportCount = 0;

    public static void main(String[] args) throws Exception {
        AdminServer server = new AdminServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Store admin stand-in on http://127.0.0.1:" + server.getPort() + "/admin/");
    }

    /** GETUTCDATE() for the database: the current UTC date and time. */
    public static Timestamp getUtcDate() {
        return Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
    }

    /** Loads the seed into a new database and starts serving on the port (0 takes a free one). */
    public AdminServer(int port, String seedFile) throws IOException, SQLException {
        db = new Driver().connect("jdbc:h2:mem:;MODE=MSSQLServer", new Properties());
        try (Statement statement = db.createStatement()) {
            statement.execute("CREATE ALIAS GETUTCDATE FOR 'adminstub.AdminServer.getUtcDate'");
        }
        try (Reader seed = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            RunScript.execute(db, seed);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() throws SQLException {
        server.stop(0);
        db.close();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().toLowerCase();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            boolean post = exchange.getRequestMethod().equals("POST");
            String session = session(exchange);
            // Sessions are kept in memory with no expiry, so one stays valid until logout or until
            // the server stops, unlike classic ASP sessions, which time out after a period without
            // requests.
            Integer customerId = sessions.get(session);

            if (path.equals("/login.asp")) {
                login(exchange, query, form, post, session);
            } else if (!path.startsWith("/admin/") && !path.equals("/delivery.asp")) {
                send(exchange, 404, "text/html", "<p>Not found</p>");
            } else if (customerId == null) {
                redirect(exchange, "/login.asp");
            } else if (path.equals("/delivery.asp")) {
                String export = exports.get(query.get("DataFile"));
                if (export == null) send(exchange, 404, "text/html", "<p>Not found</p>");
                else send(exchange, 200, "application/octet-stream", export);
            } else if (!isAdmin(customerId)) {
                send(exchange, 200, "text/html", "<p>You do not have access to this page.</p>");
            } else if (path.equals("/admin/")) {
                send(exchange, 200, "text/html", dashboard(customerId));
            } else if (path.equals("/admin/db_export.asp")) {
                send(exchange, 200, "text/html", post ? export(customerId, form) : queryBanks(customerId, session));
            } else if (path.equals("/admin/admindetails_generic.asp") && "QueryBank".equalsIgnoreCase(query.get("Table"))) {
                queryBank(exchange, customerId, session, query, form, post);
            } else if (path.equals("/admin/admindetails_generic.asp") && "Customers".equalsIgnoreCase(query.get("Table"))) {
                customer(exchange, session, query, form, post);
            } else if (path.equals("/admin/admindetails_processorder.asp")) {
                send(exchange, 200, "text/html", order(session, Integer.parseInt(query.get("ID")), post ? form : null));
            } else if (path.equals("/admin/tableviewer.asp")) {
                send(exchange, 200, "text/html", "<p>" + escape(query.get("table")) + "</p>");
            } else {
                send(exchange, 404, "text/html", "<p>Not found</p>");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/html", "<p>" + escape(String.valueOf(e.getMessage())) + "</p>");
        }
    }

    private void login(HttpExchange exchange, Map<String, String> query, Map<String, String> form, boolean post, String session)
            throws IOException, SQLException {
        if ("yes".equalsIgnoreCase(query.get("logout"))) {
            sessions.remove(session);
        }
        if (post) {
            try (ResultSet customer = select("SELECT CustomerID FROM Customers WHERE EmailAddress = ? AND Password = ?",
                    form.get("email"), form.get("password"))) {
                if (customer.next()) {
                    String newSession = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(newSession, customer.getInt(1));
                    // The cookie is named plain ASPSESSIONID, and session() accepts only that
                    // exact name, whereas classic ASP adds a suffix of random capital letters to
                    // the name of its session cookie.
                    exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=" + newSession + "; path=/");
                    redirect(exchange, "/admin/");
                    return;
                }
            }
        }
        send(exchange, 200, "text/html", (post ? "<p>Sorry, the email address or password you typed is invalid. Please try again.</p>\n" : "")
                + "<form method=\"post\" action=\"/login.asp\">\n<input type=\"text\" name=\"email\">\n"
                + "<input type=\"password\" name=\"password\">\n<input type=\"submit\" value=\"Log in\">\n</form>");
    }

    private String dashboard(int customerId) throws SQLException {
        StringBuilder page = new StringBuilder("<a data-bind=\"attr: { href: '/admin/dashboard.asp' }\">Dashboard</a>\n"
                + "<svg class=\"vp-logo-svg\"></svg>\n<a href=\"/login.asp?logout=yes\">Log out</a>\n"
                + "<script>var adm_loggedinas_customerid = '" + customerId + "';</script>\n");
        try (ResultSet expired = select("SELECT CustomerID FROM Customers WHERE CustomerID = ? AND PasswordSetDate < DATEADD(month, -3, GETUTCDATE())",
                customerId)) {
            if (expired.next()) {
                page.append("<p>You have not changed your administrator password for 3 months. Please change your password below to continue...</p>\n");
            }
        }
        return page.toString();
    }

    private String queryBanks(int customerId, String session) throws SQLException {
        StringBuilder page = new StringBuilder("<form method=\"post\" action=\"/admin/db_export.asp\">\n")
                .append(String.format(TOKEN_INPUT, session)).append("<select name=\"QB_ID\">\n");
        try (ResultSet banks = select("SELECT QB_ID, QB_Title FROM QueryBank WHERE QB_CustomerID = ? ORDER BY QB_ID", customerId)) {
            while (banks.next()) {
                page.append("<option value=\"").append(banks.getInt(1)).append("\" data-filetype=\"XML\">")
                        .append(escape(banks.getString(2))).append("</option>\n");
            }
        }
        return page.append("</select>\n</form>").toString();
    }

    /** Runs the query bank's SQL as given; its rows become the XML export. */
    private String export(int customerId, Map<String, String> form) throws SQLException {
        String sql;
        try (ResultSet bank = select("SELECT QB_Query FROM QueryBank WHERE QB_ID = ? AND QB_CustomerID = ?",
                Integer.parseInt(form.get("QB_ID")), customerId)) {
            if (!bank.next()) return MISSING_RECORD;
            sql = bank.getString(1);
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Export>\n");
        int rows = 0;
        try (Statement statement = db.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            ResultSetMetaData columns = result.getMetaData();
            for (; result.next(); rows++) {
                xml.append("<SAVED_EXPORT>");
                for (int column = 1; column <= columns.getColumnCount(); column++) {
                    String name = columns.getColumnLabel(column);
                    if (result.getString(column) != null) {
                        xml.append('<').append(name).append('>').append(escape(result.getString(column))).append("</").append(name).append('>');
                    }
                }
                xml.append("</SAVED_EXPORT>\n");
            }
        } catch (SQLException e) {
            return "<span style=\"background-color:#FFFF00\"><b>Your SQL is invalid:</b> "
                    + escape(e.getMessage().replaceAll("\\s+", " ")) + "</span>";
        }
        if (rows == 0) return "<p>There were no records returned for your export.</p>";
        String name = "SAVED_EXPORT_" + (++exportCount) + ".xml";
        exports.put(name, xml.append("</Export>\n").toString());
        return "<a href=\"/delivery.asp?DataFile=" + name + "\">" + name + "</a>";
    }

    private void queryBank(HttpExchange exchange, int customerId, String session, Map<String, String> query,
            Map<String, String> form, boolean post) throws IOException, SQLException {
        String id = query.get("ID");
        if (post && form.containsKey("submit.add")) {
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO QueryBank (QB_CustomerID, QB_Title, QB_Query) VALUES (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                bind(insert, customerId, form.get("QB_Title"), form.get("QB_Query")).executeUpdate();
                try (ResultSet key = insert.getGeneratedKeys()) {
                    key.next();
                    redirect(exchange, "/admin/AdminDetails_Generic.asp?table=QueryBank&ID=" + key.getInt(1));
                }
            }
            return;
        }
        if ("ADD".equalsIgnoreCase(query.get("SafeMode"))) {
            send(exchange, 200, "text/html", queryBankForm(session, "", ""));
            return;
        }
        try (ResultSet bank = select("SELECT QB_Title, QB_Query FROM QueryBank WHERE QB_ID = ? AND QB_CustomerID = ?",
                Integer.parseInt(id), customerId)) {
            if (!bank.next()) {
                send(exchange, 200, "text/html", MISSING_RECORD);
            } else if (post && form.containsKey("submit.update")) {
                update("UPDATE QueryBank SET QB_Title = ?, QB_Query = ? WHERE QB_ID = ?", form.get("QB_Title"), form.get("QB_Query"),
                        Integer.parseInt(id));
                redirect(exchange, "/admin/AdminDetails_Generic.asp?table=QueryBank&ID=" + id);
            } else if (post && form.containsKey("submit.suredelete")) {
                update("DELETE FROM QueryBank WHERE QB_ID = ?", Integer.parseInt(id));
                redirect(exchange, "/admin/TableViewer.asp?table=QueryBank");
            } else {
                send(exchange, 200, "text/html", queryBankForm(session, bank.getString(1), bank.getString(2)));
            }
        }
    }

    private String queryBankForm(String session, String title, String sql) {
        return "<form method=\"post\">\n" + String.format(TOKEN_INPUT, session)
                + "<input type=\"text\" name=\"QB_Title\" value=\"" + escape(title) + "\">\n"
                + "<textarea name=\"QB_Query\">" + escape(sql) + "</textarea>\n</form>";
    }

    /** The customer form, where an administrator's password is shown and changed. */
    private void customer(HttpExchange exchange, String session, Map<String, String> query, Map<String, String> form, boolean post)
            throws IOException, SQLException {
        int id = Integer.parseInt(query.get("ID"));
        String message = "";
        if (post && form.containsKey("submit.update")) {
            String password = form.get("Password");
            boolean used;
            try (ResultSet history = select("SELECT Password FROM PasswordHistory WHERE CustomerID = ? AND Password = ?", id, password)) {
                used = history.next();
            }
            if (password == null || !password.matches("(?=.*[A-Za-z])(?=.*[0-9]).{8,}")) {
                message = "<p>Your password must be at least 8 characters in length, and contain at least 1 number, and 1 letter.</p>\n";
            } else if (used) {
                message = "<p>For your security, your new administrator password must be a password that you have NOT used in the past.</p>\n";
            } else {
                update("UPDATE Customers SET Password = ?, PasswordSetDate = GETUTCDATE() WHERE CustomerID = ?", password, id);
                update("INSERT INTO PasswordHistory VALUES (?, ?)", id, password);
                redirect(exchange, "/admin/AdminDetails_Generic.asp?Table=Customers&ID=" + id + "&Is_Quick_Edit_Window=N");
                return;
            }
        }
        try (ResultSet customer = select("SELECT Password FROM Customers WHERE CustomerID = ?", id)) {
            send(exchange, 200, "text/html", !customer.next() ? MISSING_RECORD : message + "<form method=\"post\">\n"
                    + String.format(TOKEN_INPUT, session)
                    + "<input type=\"text\" name=\"Password\" size=\"20\" value=\"" + escape(customer.getString(1)) + "\">\n</form>");
        }
    }

    /** The order page; a posted form first captures a payment or sends a product key. */
    private String order(String session, int orderId, Map<String, String> form) throws SQLException {
        try (ResultSet order = select("SELECT OrderID FROM Orders WHERE OrderID = ?", orderId)) {
            if (!order.next()) return "<p>OrderID " + orderId + " not found.</p>";
        }
        String message = "";
        if (form != null && "Product_Keys".equals(form.get("PreDefinedEmails"))) {
            try (ResultSet key = select("SELECT TOP 1 ProductKey FROM ProductKeys WHERE OrderID IS NULL ORDER BY ProductKey")) {
                if (key.next()) {
                    update("UPDATE ProductKeys SET OrderID = ? WHERE ProductKey = ?", orderId, key.getString(1));
                    message = "<p>Product key " + escape(key.getString(1)) + " sent.</p>\n";
                } else {
                    message = "<p>Key could not be sent. No available keys were found.</p>\n";
                }
            }
        } else if (form != null) {
            for (Map.Entry<String, String> field : form.entrySet()) {
                if (field.getKey().startsWith("Apply_Pay_Result_") && field.getValue().equals("CAPTURE")) {
                    update("UPDATE Payments SET Status = 'CAPTURED' WHERE OrderID = ? AND TransactionID = ? AND Status = 'AUTHORIZED'",
                            orderId, field.getKey().substring("Apply_Pay_Result_".length()));
                }
            }
        }
        StringBuilder page = new StringBuilder(message).append("<form method=\"post\">\n").append(String.format(TOKEN_INPUT, session))
                .append("<table>\n");
        int row = 0;
        try (ResultSet payments = select("SELECT TransactionID, Amount, Status FROM Payments WHERE OrderID = ? ORDER BY PaymentID DESC", orderId)) {
            for (; payments.next(); row++) {
                String tx = escape(payments.getString(1));
                page.append("<tr id=\"pl").append(row).append("b\" class=\"payment\"><td>\n")
                        .append("<input type=\"text\" name=\"Pay_Amount_").append(tx).append("\" value=\"")
                        .append(payments.getBigDecimal(2).toPlainString()).append("\" size=\"10\">\n")
                        .append("<select name=\"Apply_Pay_Result_").append(tx).append("\" size=\"1\">\n")
                        .append(payments.getString(3).equals("AUTHORIZED") ? "<option value=\"CAPTURE\">CAPTURE</option>\n" : "")
                        .append("<option value=\"VOID\">VOID</option>\n</select>\n")
                        .append("<input type=\"submit\" name=\"btnPay_").append(tx).append("\" value=\"Apply\"></td></tr>\n");
            }
        }
        if (row == 0) page.append("<tr><td>There are currently no payments applied to this order.</td></tr>\n");
        return page.append("</table>\n<select name=\"PreDefinedEmails\"><option value=\"Product_Keys\">Product Keys</option></select>\n")
                .append("<input type=\"submit\" name=\"Send_PreDefinedEmails\" value=\"Send\">\n</form>").toString();
    }

    private boolean isAdmin(int customerId) throws SQLException {
        try (ResultSet admin = select("SELECT CustomerID FROM Customers WHERE CustomerID = ? AND AccessKey = 'A'", customerId)) {
            return admin.next();
        }
    }

    private PreparedStatement bind(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /** The result set closes its statement with it. */
    private ResultSet select(String sql, Object... values) throws SQLException {
        PreparedStatement statement = bind(db.prepareStatement(sql), values);
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = bind(db.prepareStatement(sql), values)) {
            statement.executeUpdate();
        }
    }

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("ASPSESSIONID")) return pair[1].replace("\"", "");
            }
        }
        return "";
    }

    /** Parses a query string or form body; names are matched without regard to case. */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType.equals("text/html") ? "text/html; charset=utf-8" : contentType);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
