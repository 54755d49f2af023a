/*
 * Tests the admin connection class directly against an AdminServer started for each test from a
 * temporary copy of the seed that adds one administrator whose password is old. Each test logs in
 * when it needs to, then checks one area: login and logout, login failures mapped to exception
 * types, query bank add, save, run and delete, payment capture, product keys, password changes,
 * version detection and redirect limits. assertFails runs a Call and accepts only the expected
 * exception type; assertLoginFails does the same against a separate JDK HttpServer that answers as
 * a given handler says.
 */
package us.galvonex.taylor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adminstub.AdminServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import us.galvonex.taylor.VolusionAdminConnection.QueryBankExportType;
import us.galvonex.taylor.VolusionAdminConnection.VolusionVersion;
import us.galvonex.taylor.exceptions.AuthenticationException;
import us.galvonex.taylor.exceptions.AuthorizationException;
import us.galvonex.taylor.exceptions.AuthorizedPaymentCaptureException;
import us.galvonex.taylor.exceptions.NotLoggedInException;
import us.galvonex.taylor.exceptions.NotVolusionException;
import us.galvonex.taylor.exceptions.OrderNotFoundException;
import us.galvonex.taylor.exceptions.ParsingException;
import us.galvonex.taylor.exceptions.PasswordExpiredException;
import us.galvonex.taylor.exceptions.PasswordInvalidException;
import us.galvonex.taylor.exceptions.PasswordRepeatedException;
import us.galvonex.taylor.exceptions.ProductKeyNotSentException;
import us.galvonex.taylor.exceptions.QueryBankMissingException;
import us.galvonex.taylor.exceptions.SQLException;

public class VolusionAdminConnectionTest {

    static final String ADMIN = "admin@example.com";
    static final String PASSWORD = "pine2024";

    private AdminServer server;
    private VolusionAdminConnection connection;

    /** The shipped seed, plus an administrator whose password is four months old. */
    static String seed() throws Exception {
        // The copy is removed when the JVM exits; the appended row gives a second administrator a
        // password date four months before now, which the expired-password check needs.
        File seed = File.createTempFile("seed", ".sql");
        seed.deleteOnExit();
        Files.write(seed.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/seed.sql")), "UTF-8")
                + "INSERT INTO Customers VALUES (3, 'old@example.com', 'old12345', DATEADD(month, -4, GETUTCDATE()), 'A');\n").getBytes("UTF-8"));
        return seed.getPath();
    }

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server and a connection that is not yet logged in.
        server = new AdminServer(0, seed());
        connection = connect(ADMIN, PASSWORD);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private VolusionAdminConnection connect(String username, String password) {
        return new VolusionAdminConnection("127.0.0.1:" + server.getPort(), username, password, false);
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that succeeds is still
     * reported; any other exception is rethrown with its own stack trace.
     */
    private static void assertFails(Class<? extends Exception> expected, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            if (!expected.isInstance(e)) throw e;
        }
    }

    /**
     * Like Runnable, but it may throw checked exceptions, so lambdas can call connection methods
     * directly.
     */
    interface Call {
        void run() throws Exception;
    }

    @Test
    public void loginFindsVersionAndCustomerAndLogoutEndsIt() throws Exception {
        connection.login();
        assertEquals(VolusionVersion.THIRTEEN_ONE, connection.getVersion());
        assertEquals(Integer.valueOf(1), connection.getCustomerId());
        assertTrue(connection.isLoggedIn());
        // get returns the page as a file; the query bank page shows its id field only to a
        // logged-in session.
        assertTrue(FileUtils.readFileToString(connection.get("/admin/db_export.asp?QueryBank=Y"), "UTF-8").contains("name=\"QB_ID\""));

        connection.logout();
        assertFalse(connection.isLoggedIn());
        // After logout the same request throws instead of fetching the page.
        assertFails(NotLoggedInException.class, () -> connection.get("/admin/db_export.asp?QueryBank=Y"));
    }

    @Test
    public void loginFailuresAreReportedByTheirExceptions() throws Exception {
        assertFails(AuthenticationException.class, () -> connect(ADMIN, "wrong123").login());
        // This is the administrator added by seed(), whose password is four months old.
        assertFails(PasswordExpiredException.class, () -> connect("old@example.com", "old12345").login());
        assertFails(AuthorizationException.class, () -> connect("shopper@example.com", "shop2024").login());
        // A server that answers 404 everywhere is rejected as not the expected admin site.
        assertLoginFails(NotVolusionException.class, null);
    }

    /** Logs in to another server, which answers 404 everywhere or as the handler says. */
    private static void assertLoginFails(Class<? extends Exception> expected, HttpHandler handler) throws Exception {
        // Port 0 picks a free port; stop(0) in the finally frees it even when the assertion fails.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (handler != null) other.createContext("/", handler);
        other.start();
        try {
            assertFails(expected, () -> new VolusionAdminConnection("127.0.0.1:" + other.getAddress().getPort(), ADMIN, PASSWORD, false).login());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void queryBanksAreAddedSavedAndDeleted() throws Exception {
        connection.login();
        assertEquals(0, connection.getQueryBankIds().length);

        int id = connection.addQueryBank("Count", "SELECT COUNT(*) AS n FROM Orders");
        assertTrue(connection.doesQueryBankExist(id));
        // id + 1 has not been created yet, so it must not exist.
        assertFalse(connection.doesQueryBankExist(id + 1));

        connection.saveQueryBank(id, "Total", "SELECT SUM(PaymentAmount) AS total FROM Orders WHERE OrderID = 1002");
        // (?s) lets . match newlines, so the whole export shrinks to just its TOTAL element, the
        // seed's sum for order 1002.
        assertEquals("<TOTAL>30.25</TOTAL>", exported(id).replaceAll("(?s).*(<TOTAL>.*</TOTAL>).*", "$1"));

        connection.deleteQueryBank(id);
        assertFalse(connection.doesQueryBankExist(id));
        // Saving a deleted bank fails with IllegalArgumentException rather than creating it again.
        assertFails(IllegalArgumentException.class, () -> connection.saveQueryBank(id, "Gone", "SELECT 1"));
    }

    private String exported(int id) throws Exception {
        return FileUtils.readFileToString(connection.executeQueryBank(id, QueryBankExportType.XML), "UTF-8");
    }

    @Test
    public void executeQueryBankExportsRowsOrNothingOrTheSqlError() throws Exception {
        connection.login();
        int sums = connection.addQueryBank("Sums", "SELECT COUNT(*) AS orders, SUM(PaymentAmount) AS revenue FROM Orders WHERE OrderID IN (1001, 1002, 1005)");
        // Column aliases come back as upper-case elements inside SAVED_EXPORT: three orders with a
        // revenue of 225.75.
        assertTrue(exported(sums).contains("<Export>\n<SAVED_EXPORT><ORDERS>3</ORDERS><REVENUE>225.75</REVENUE></SAVED_EXPORT>\n</Export>"));

        int none = connection.addQueryBank("None", "SELECT OrderID FROM Orders WHERE OrderID < 0");
        // A query with no rows gives null, not an empty export.
        assertNull(connection.executeQueryBank(none, QueryBankExportType.XML));

        int bad = connection.addQueryBank("Bad", "SELECT FROM WHERE");
        assertFails(SQLException.class, () -> connection.executeQueryBank(bad, QueryBankExportType.XML));
        // bad + 1 was never created, which gives the missing-bank exception instead of the SQL
        // error.
        assertFails(QueryBankMissingException.class, () -> connection.executeQueryBank(bad + 1, QueryBankExportType.XML));
    }

    @Test
    public void captureAuthorizedPaymentCapturesOnce() throws Exception {
        connection.login();
        connection.captureAuthorizedPayment(1001);
        // A second capture of the same order fails with a parsing error; order 1005 and the
        // unknown order 9999 fail in their own ways.
        assertFails(ParsingException.class, () -> connection.captureAuthorizedPayment(1001));
        assertFails(AuthorizedPaymentCaptureException.class, () -> connection.captureAuthorizedPayment(1005));
        assertFails(OrderNotFoundException.class, () -> connection.captureAuthorizedPayment(9999));
    }

    @Test
    public void sendProductKeyTakesKeysFromThePoolUntilItIsEmpty() throws Exception {
        connection.login();
        connection.sendProductKey(1001);
        // After order 1001 takes a key, order 1002 finds the pool empty.
        assertFails(ProductKeyNotSentException.class, () -> connection.sendProductKey(1002));
        assertFails(OrderNotFoundException.class, () -> connection.sendProductKey(9999));
    }

    @Test
    public void changePasswordKeepsTheRulesAndTheNewOneLogsIn() throws Exception {
        connection.login();
        assertEquals(PASSWORD, connection.currentPassword());
        // A letters-only password breaks the rules, and the current one counts as repeated;
        // neither changes anything.
        assertFails(PasswordInvalidException.class, () -> connection.changePassword("letters"));
        assertFails(PasswordRepeatedException.class, () -> connection.changePassword(PASSWORD));

        connection.changePassword("cedar2025");
        assertEquals("cedar2025", connection.currentPassword());
        connection.logout();
        connection.login();
        assertTrue(connection.isLoggedIn());
        // After the change, the new password logs in and the old one is refused.
        assertFails(AuthenticationException.class, () -> connect(ADMIN, PASSWORD).login());
    }

    @Test
    public void theVersionIsFoundOnlyWhereOneVersionsMarkersAllShow() throws Exception {
        String thirteen = "<a data-bind=\"attr: { href: '/admin/dashboard.asp' }\">Dashboard</a>\n"
                + "<a href=\"/login.asp?logout=yes\">Log out</a>\n<img src=\"/a/a/v13/i/volusion_logo.png\">\n";
        // The dashboard link, logout link and v13 logo together mark version THIRTEEN; adding the
        // svg logo marker gives null, as does a page with no markers.
        assertEquals(VolusionVersion.THIRTEEN, connection.discoverVersion(page(thirteen)));
        assertNull(connection.discoverVersion(page(thirteen + "<svg class=\"vp-logo-svg\">\n")));
        assertNull(connection.discoverVersion(page("<p>Welcome</p>\n")));
    }

    private static us.galvonex.taylor.io.File page(String html) throws Exception {
        // Wraps the temporary java.io.File in the package's own File type, which discoverVersion
        // takes; full names are needed because java.io.File is imported.
        us.galvonex.taylor.io.File page = new us.galvonex.taylor.io.File(File.createTempFile("page", ".html"));
        page.deleteOnExit();
        FileUtils.writeStringToFile(page, html, "UTF-8");
        return page;
    }

    @Test
    public void endlessRedirectsStopAtTheMaximumDepth() throws Exception {
        // Every path redirects to /admin/, so login ends with CircularRedirectException instead of
        // looping forever.
        assertLoginFails(CircularRedirectException.class, exchange -> {
            exchange.getResponseHeaders().add("Location", "/admin/");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
    }
}
