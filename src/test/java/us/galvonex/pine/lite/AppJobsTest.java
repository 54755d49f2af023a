/*
 * End-to-end checks of the app's screens, run under Robolectric against the admin server and host
 * that AppTestBase starts for each test. They cover the store form on first start and its checks,
 * what the main screen's pages show when loading succeeds, fails or needs a new login, how refresh
 * reuses the query bank, Store equality, the page indicator, the stores list, and deleting or
 * reverting a store. Most tests add a store through the form or the DAO, wait with waitFor or
 * loadedPage until background tasks finish, then read views, results and saved data. Tests that
 * stop the server start a new one so that the shared stopServer step still has a server to stop.
 */
package us.galvonex.pine.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adminstub.AdminServer;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import greendroid.widget.PageIndicator;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.domain.Store;
import us.galvonex.taylor.VolusionAdminConnection;

public class AppJobsTest extends AppTestBase {

    /** The options menu as the activity fills it; with no action bar it is made only when opened. */
    private static Menu menu(Activity activity) {
        // Filling a RoboMenu directly lets a test read item titles and enabled states without
        // showing the menu.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** How many query banks the seed's admin has on the server. */
    private int queryBankCount() throws Exception {
        // A separate login reads the server's own count rather than anything the app holds, so
        // refresh tests can confirm the app reuses one bank instead of adding another.
        VolusionAdminConnection connection = new VolusionAdminConnection(host, ADMIN, PASSWORD, false);
        connection.login();
        return connection.getQueryBankIds().length;
    }

    /**
     * Reads only the most recent dialog, so a check after a second alert never sees the first
     * one's message.
     */
    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartOpensTheStoreFormWithTheWelcomeOnlyOnce() throws Exception {
        // A file with this name in the cache directory must be gone once the application's
        // onCreate has run again.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "volusion-admin1.html");
        assertTrue(old.createNewFile());
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(old.exists());

        // The one-slot array only receives the main activity; this test needs just the form it
        // opens.
        StoreActivity form = startWithNoStore(new MainActivity[1]);
        assertTrue(form.getSupportFragmentManager().findFragmentByTag("dialog") instanceof StoreActivity.WelcomeDialogFragment);
        assertTrue(alert().startsWith("Add your store"));

        // A second start with still no store opens the form again, but the welcome is not
        // repeated.
        form = startWithNoStore(new MainActivity[1]);
        assertNull(form.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void addingAStoreChecksTheFormAndTheLoginBeforeSaving() throws Exception {
        StoreActivity form = startWithNoStore(new MainActivity[1]);
        // Empty fields are rejected on the main thread, so idling the looper is enough before the
        // message shows.
        fill(form, host, "", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Enter the administrator's e-mail address.", alert());

        fill(form, host, ADMIN, "wrong123");
        // A wrong password is only found by the server, so the test waits for both the background
        // task to end and its alert; the form stays open and nothing is saved.
        waitFor(() -> form.getTask() == null && alert().equals("The e-mail address or password is wrong."));
        assertFalse(form.isFinishing());
        assertTrue(dao().loadAll().isEmpty());

        fill(form, host, ADMIN, PASSWORD);
        waitFor(form::isFinishing);
        assertEquals(StoreActivity.RESULT_SAVED, shadowOf(form).getResultCode());
        Store saved = dao().loadAll().get(0);
        assertEquals(host, saved.getHost());
        assertEquals(PASSWORD, saved.getPassword());
        // Every value in the store preferences is Base64-decoded and searched for the plain
        // password; ISO-8859-1 turns each byte into one character, so any bytes decode without
        // loss, while a value that is not Base64 would throw and fail the test.
        for (Map.Entry<String, ?> entry : form.getSharedPreferences(StoreDao.SHARED_PREFERENCES_NAME, 0).getAll().entrySet()) {
            assertFalse(new String(Base64.getDecoder().decode(entry.getValue().toString()), "ISO-8859-1").contains(PASSWORD));
        }
    }

    @Test
    public void theStorePageShowsTheFiguresTheServerComputed() throws Exception {
        MainActivity main = addStore();
        MetricFragment page = loadedPage(main, 0);

        assertFalse(page.getStore().getReport().hasFailed());
        // On success the error layout stays hidden and the page shows the figures computed on the
        // server from the seed.
        assertEquals("Pinecone Supply Co.", text(page, R.id.windowTitleTextView));
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.metricErrorLayout).getVisibility());
        assertEquals("Updated", text(page, R.id.firstStatusTextView));
        assertEquals("2", text(page, R.id.todayOrdersTextView));
        assertEquals("\u00a3150", text(page, R.id.todayRevenueTextView));
        assertEquals("1", text(page, R.id.lastYearDayOrdersTextView));
        assertEquals("\u00a375", text(page, R.id.lastYearDayRevenueTextView));
        // Some seed orders count only when earlier days exist in the current UTC month or year; on
        // 15 March both flags hold, giving 2 + 1 + 1 = 4 orders this year and £350 this month,
        // while on 1 January both are false, giving 2 orders and £150.
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        boolean earlierThisMonth = today.get(Calendar.DAY_OF_MONTH) > 1, earlierThisYear = today.get(Calendar.MONTH) > 0;
        assertEquals(earlierThisYear ? "\u00a32,575" : "\u00a375", text(page, R.id.lastYearRevenueTextView));
        assertEquals(String.valueOf(2 + (earlierThisMonth ? 1 : 0) + (earlierThisYear ? 1 : 0)), text(page, R.id.thisYearOrdersTextView));
        assertEquals(earlierThisMonth ? "\u00a3350" : "\u00a3150", text(page, R.id.thisMonthRevenueTextView));
    }

    @Test
    public void aServerThatIsDownShowsTheErrorLayout() throws Exception {
        MainActivity main = addStore();
        // The server is stopped before the first page finishes loading, so the report ends up
        // failed and the error layout shows both status lines.
        server.stop();
        MetricFragment page = loadedPage(main, 0);

        assertTrue(page.getStore().getReport().hasFailed());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.metricErrorLayout).getVisibility());
        assertEquals("The store could not be reached.", text(page, R.id.errorFirstStatusTextView));
        assertEquals("Try again later.", text(page, R.id.errorSecondStatusTextView));
        // A fresh server on a new port lets the shared After step stop something that is still
        // running.
        server = new AdminServer(0, "stubs/seed.sql");
    }

    @Test
    public void aSessionLostOnTheServerIsLoggedIntoAgain() throws Exception {
        MainActivity main = addStore();
        MetricFragment page = loadedPage(main, 0);
        // Restarting on the same port keeps the saved host valid, while the session from the first
        // login belonged to the stopped server.
        int port = server.getPort();
        server.stop();
        server = new AdminServer(port, "stubs/seed.sql");
        Date before = page.getStore().getReport().getLastUpdate();

        shadowOf(main).clickMenuItem(R.id.mainMenuRefresh);
        // The report gets a new Date on each load, so a different reference proves a reload
        // happened; the figures then match the first load.
        waitFor(() -> page.getTask() == null && page.getStore().getReport().getLastUpdate() != before);
        assertFalse(page.getStore().getReport().hasFailed());
        assertEquals("2", text(page, R.id.todayOrdersTextView));
    }

    /** A site whose login works but whose every other page says the session has expired; counts the logins. */
    private static HttpServer expiringSite(int[] logins) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST"), in = exchange.getRequestHeaders().containsKey("Cookie");
            // && binds tighter than ||, so this branch takes every POST plus a GET of /admin/ that
            // carries no cookie.
            if (post || path.equals("/admin/") && !in) {
                if (post) {
                    // Each POST counts as one login, sets the session cookie and is sent on to
                    // /admin/.
                    logins[0]++;
                    exchange.getResponseHeaders().add("Set-Cookie", "ASPSESSIONID=1; path=/");
                }
                exchange.getResponseHeaders().add("Location", post ? "/admin/" : "/login.asp");
                exchange.sendResponseHeaders(302, -1);
            } else {
                // With a cookie, /admin/ returns a logged-in page; any other path except the login
                // page says the session expired, so nothing beyond the login ever succeeds.
                byte[] page = (path.equals("/login.asp") ? "<p>Log in</p>" : path.equals("/admin/")
                        ? "<a data-bind=\"attr: { href: '/admin/dashboard.asp' }\">Dashboard</a>\n<svg class=\"vp-logo-svg\"></svg>\n"
                                + "<a href=\"/login.asp?logout=yes\">Log out</a>\n<script>var adm_loggedinas_customerid = '1';</script>\n"
                        : "<p>Your session has expired. Please login again.</p>").getBytes("UTF-8");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                // A length of -1 tells HttpServer there is no body, which HEAD needs; GET gets the
                // exact byte count.
                exchange.sendResponseHeaders(200, head ? -1 : page.length);
                if (!head) exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        site.start();
        return site;
    }

    @Test
    public void aSessionThatKeepsExpiringIsLoggedIntoOnceThenShownAsAnError() throws Exception {
        // A one-slot array lets the handler lambda increase the count.
        int[] logins = new int[1];
        HttpServer site = expiringSite(logins);
        try {
            dao().save(store("127.0.0.1:" + site.getAddress().getPort()));
            MetricFragment page = loadedPage(start(MainActivity.class, null), 0);
            assertTrue(page.getStore().getReport().hasFailed());
            assertEquals("The store could not be reached.", text(page, R.id.errorFirstStatusTextView));
            // Exactly two logins means the app logs in again once after the expired page, then
            // reports the failure instead of trying again.
            assertEquals(2, logins[0]);
        } finally {
            // stop(0) closes at once without waiting for open exchanges, and runs even when an
            // assertion fails.
            site.stop(0);
        }
    }

    @Test
    public void refreshReloadsThePageWithTheSameQueryBank() throws Exception {
        MainActivity main = addStore();
        MetricFragment page = loadedPage(main, 0);
        Integer queryBankId = page.getStore().getQueryBankId();
        Date first = page.getStore().getReport().getLastUpdate();

        shadowOf(main).clickMenuItem(R.id.mainMenuRefresh);
        waitFor(() -> page.getTask() == null && page.getStore().getReport().getLastUpdate() != first);
        // The same id and a count of one show that refresh reused the bank rather than adding
        // another.
        assertEquals(queryBankId, page.getStore().getQueryBankId());
        assertEquals(1, queryBankCount());

        // Shown again within the hour, the page keeps its data; after an hour it reloads.
        Date second = page.getStore().getReport().getLastUpdate();
        // onResume is called directly, and idling only the looper shows that it started no task.
        main.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getTask());
        // 2 * 3600 * 1000 = 7,200,000 ms backdates the update by two hours, which makes the next
        // onResume start a load.
        page.getStore().getReport().setLastUpdate(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        main.onResume();
        waitFor(() -> page.getTask() == null && page.getStore().getReport().getLastUpdate().after(second));
    }

    @Test
    public void aQueryBankSavedADayAgoIsRewrittenInPlace() throws Exception {
        MainActivity main = addStore();
        MetricFragment page = loadedPage(main, 0);
        Integer queryBankId = page.getStore().getQueryBankId();
        // 25 * 3600 * 1000 ms is one hour over a day, old enough to make the refresh save the bank
        // again.
        Date dayAgo = new Date(System.currentTimeMillis() - 25 * 3600 * 1000);
        page.getStore().setLastSaveQueryBank(dayAgo);

        shadowOf(main).clickMenuItem(R.id.mainMenuRefresh);
        // The newer save time shows the bank was saved again; the same id and a count of one show
        // it was rewritten rather than added.
        waitFor(() -> page.getTask() == null && page.getStore().getLastSaveQueryBank().after(dayAgo));
        assertFalse(page.getStore().getReport().hasFailed());
        assertEquals(queryBankId, page.getStore().getQueryBankId());
        assertEquals(1, queryBankCount());
    }

    @Test
    public void aStoreMatchesWhateverItsSyncStateAndAZoneChangeClearsIt() {
        Store store = store(host), synced = store(host);
        // The synced copy differs only in sync state: query bank id, report time and last save
        // time.
        synced.setQueryBankId(7);
        synced.getReport().setLastUpdate(new Date());
        synced.setLastSaveQueryBank(new Date());
        assertEquals(store, synced);
        assertEquals(store.hashCode(), synced.hashCode());
        assertEquals(0, store.compareTo((Store) store.clone()));

        // Etc/UTC keeps the save time, while Asia/Tokyo clears both the report time and the save
        // time.
        synced.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        assertNotNull(synced.getLastSaveQueryBank());
        synced.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        assertNull(synced.getReport().getLastUpdate());
        assertNull(synced.getLastSaveQueryBank());
    }

    @Test
    public void theIndicatorShowsThePagesAndMovesToTheNext() throws Exception {
        dao().save(store(host));
        // Same host but a non-admin login, so the second page loads into its error layout.
        Store shopper = store(host);
        shopper.setUsername("shopper@example.com");
        shopper.setPassword("shop2024");
        dao().save(shopper);
        MainActivity main = start(MainActivity.class, null);
        MetricFragment first = loadedPage(main, 0);
        loadedPage(main, 1);
        PageIndicator indicator = (PageIndicator) main.findViewById(R.id.pageIndicator);
        assertEquals(2, indicator.getDotCount());
        assertEquals(0, indicator.getActiveDot());

        // Tapping the indicator area on the first page moves the paged view and the active dot to
        // page 1.
        first.getView().findViewById(R.id.pageIndicatorSpace).performClick();
        assertEquals(1, main.getPagedView().getCurrentPage());
        assertEquals(1, indicator.getActiveDot());
        assertEquals(main.getFragments().get(1).getView(), main.getPagedView().getChildAt(0));
        assertEquals("This administrator may not run reports on the store.",
                text(main.getFragments().get(1), R.id.errorFirstStatusTextView));
    }

    @Test
    public void theStoresListOpensStoresAndAnEditedHostReplacesTheOldOne() throws Exception {
        dao().save(store("www.pinecone.example"));
        dao().save(store("shop.example.com"));
        StoresActivity stores = start(StoresActivity.class, null);
        ListView list = (ListView) stores.findViewById(R.id.storeListView);
        waitFor(() -> stores.getListAdapter().getCount() == 2);
        assertEquals("shop.example.com", stores.getListAdapter().getItem(0).getHost());
        assertEquals("www.pinecone.example", stores.getListAdapter().getItem(1).getHost());

        shadowOf(stores).clickMenuItem(R.id.storesMenuAdd);
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(stores).getNextStartedActivity();
        assertEquals(StoreActivity.REQUEST_STORE_ADD, add.getIntExtra("requestCode", 0));
        // Adding sends a blank Store whose host is null, with the add request code as an extra.
        assertNull(((Store) add.getSerializableExtra("store")).getHost());

        list.performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(stores).getNextStartedActivity();
        StoreActivity form = start(StoreActivity.class, edit);
        assertEquals("shop.example.com", ((TextView) form.findViewById(R.id.hostText)).getText().toString());
        assertEquals(ADMIN, ((TextView) form.findViewById(R.id.usernameText)).getText().toString());

        fill(form, host, ADMIN, PASSWORD);
        waitFor(form::isFinishing);
        // The form's result is passed back by hand, as the system would do after
        // startActivityForResult.
        shadowOf(stores).receiveResult(edit, shadowOf(form).getResultCode(), null);
        waitFor(() -> stores.getListAdapter().getItem(0).getHost().equals(host));
        assertEquals(2, stores.getListAdapter().getCount());
        assertEquals(2, dao().loadAll().size());
    }

    @Test
    public void deleteRemovesTheStoreAndRevertLeavesIt() throws Exception {
        dao().save(store(host));
        MainActivity main = start(MainActivity.class, null);
        loadedPage(main, 0);
        // The edit intent is built by hand with the saved store and the edit request code, as the
        // stores list does.
        Intent edit = new Intent(main, StoreActivity.class).putExtra("store", dao().loadAll().get(0))
                .putExtra("requestCode", StoreActivity.REQUEST_STORE_EDIT);

        StoreActivity form = start(StoreActivity.class, edit);
        shadowOf(form).clickMenuItem(R.id.storeMenuRevert);
        // Revert finishes at once with RESULT_CANCELED and leaves the saved store untouched.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        assertEquals(1, dao().loadAll().size());

        StoreActivity deleting = start(StoreActivity.class, edit);
        shadowOf(deleting).clickMenuItem(R.id.storeMenuDelete);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete asks first; only the positive button removes the store and finishes with
        // RESULT_DELETED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(deleting::isFinishing);
        assertEquals(StoreActivity.RESULT_DELETED, shadowOf(deleting).getResultCode());
        assertTrue(dao().loadAll().isEmpty());

        shadowOf(main).clickMenuItem(R.id.mainMenuStores);
        shadowOf(Looper.getMainLooper()).idle();
        Intent stores = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(StoresActivity.class.getName(), stores.getComponent().getClassName());
        // Once the stores list returns and no store is left, the main screen finishes.
        shadowOf(main).receiveResult(stores, Activity.RESULT_OK, null);
        waitFor(main::isFinishing);
    }

    @Test
    public void theFormIsLockedAndBusyWhileSaving() throws Exception {
        StoreActivity form = startWithNoStore(new MainActivity[1]);
        View activityView = form.findViewById(R.id.activityView);
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) activityView.findViewById(R.id.activityImageView)).getDrawable();
        // The stand-in answers one request at a time, so holding it keeps the save running.
        synchronized (server) {
            // A wrong password makes the save end with the form still open, so the unlocked state
            // can be checked afterwards.
            fill(form, host, ADMIN, "wrong123");
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(form.getTask());
            assertFalse(form.findViewById(R.id.hostText).isEnabled());
            assertFalse(form.findViewById(R.id.loginButton).isEnabled());
            assertEquals(View.VISIBLE, activityView.getVisibility());
            assertTrue(animation.isRunning());
        }

        // When the task ends, the fields and login button are enabled again and the busy image
        // stops.
        waitFor(() -> form.getTask() == null);
        assertTrue(form.findViewById(R.id.hostText).isEnabled());
        assertTrue(form.findViewById(R.id.loginButton).isEnabled());
        assertEquals(View.INVISIBLE, activityView.getVisibility());
        assertFalse(animation.isRunning());
    }

    @Test
    public void theStoreFormShowsItsTitleFieldsAndMenu() throws Exception {
        StoreActivity form = startWithNoStore(new MainActivity[1]);
        assertEquals("Store", ((TextView) form.findViewById(R.id.windowTitleTextView)).getText().toString());
        assertEquals("", ((TextView) form.findViewById(R.id.hostText)).getText().toString());
        assertTrue(form.findViewById(R.id.passwordText) instanceof EditText);
        Spinner zones = (Spinner) form.findViewById(R.id.timeZoneSpinner);
        // The zone list has 144 entries; UTC is selected because AppTestBase sets the default zone
        // to Etc/UTC.
        assertEquals(144, zones.getCount());
        assertEquals("(GMT+00:00) UTC", zones.getSelectedItem());
        Menu menu = menu(form);
        assertEquals("Done", menu.findItem(R.id.storeMenuDone).getTitle().toString());
        assertEquals("Revert", menu.findItem(R.id.storeMenuRevert).getTitle().toString());
        // Delete is disabled on a form for a new store.
        assertFalse(menu.findItem(R.id.storeMenuDelete).isEnabled());

        // A zone the list lacks falls back to Eastern Time.
        Store unlisted = new Store();
        unlisted.setTimeZone(TimeZone.getTimeZone("Africa/Abidjan"));
        form = start(StoreActivity.class, new Intent(form, StoreActivity.class).putExtra("store", unlisted));
        assertEquals("(GMT-05:00) Eastern Time (US & Canada)", ((Spinner) form.findViewById(R.id.timeZoneSpinner)).getSelectedItem());
    }

    @Test
    public void theStoresScreenShowsItsListAndMenu() throws Exception {
        StoresActivity stores = start(StoresActivity.class, null);
        assertEquals("Stores", ((TextView) stores.findViewById(R.id.windowTitleTextView)).getText().toString());
        assertNotNull(stores.findViewById(R.id.storeListView));
        Menu menu = menu(stores);
        assertEquals("Add", menu.findItem(R.id.storesMenuAdd).getTitle().toString());
        // Done finishes the stores screen with RESULT_OK.
        shadowOf(stores).clickMenuItem(R.id.storesMenuDone);
        assertTrue(stores.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stores).getResultCode());
    }
}
