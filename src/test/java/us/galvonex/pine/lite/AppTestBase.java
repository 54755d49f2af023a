package us.galvonex.pine.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adminstub.AdminServer;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.domain.Store;

/** Runs the app under Robolectric against the stand-in admin server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String ADMIN = "admin@example.com";
    static final String PASSWORD = "pine2024";

    AdminServer server;
    String host;

    @Before
    public void startServer() throws Exception {
        // The seed's orders fall on UTC days; the form picks the device's zone for the store.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
        server = new AdminServer(0, "stubs/seed.sql");
        host = "127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the condition holds; tasks work on real background threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the app; with no store saved, returns the store form it opens. */
    static StoreActivity startWithNoStore(MainActivity[] main) {
        main[0] = start(MainActivity.class, null);
        Intent next = shadowOf(main[0]).peekNextStartedActivityForResult().intent;
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        return start(StoreActivity.class, next);
    }

    /** Types the store into the form and taps the login button. */
    static void fill(StoreActivity form, String host, String username, String password) {
        ((EditText) form.findViewById(R.id.hostText)).setText(host);
        ((EditText) form.findViewById(R.id.usernameText)).setText(username);
        ((EditText) form.findViewById(R.id.passwordText)).setText(password);
        form.findViewById(R.id.loginButton).performClick();
    }

    /** Adds the seed's store through the form, as a first start does, and returns to the main screen. */
    MainActivity addStore() throws Exception {
        MainActivity[] main = new MainActivity[1];
        StoreActivity form = startWithNoStore(main);
        fill(form, host, ADMIN, PASSWORD);
        waitFor(form::isFinishing);
        shadowOf(main[0]).receiveResult(shadowOf(main[0]).getNextStartedActivityForResult().intent,
                shadowOf(form).getResultCode(), null);
        return main[0];
    }

    /** Waits until the page has loaded, then returns it. */
    static MetricFragment loadedPage(MainActivity main, int page) throws InterruptedException {
        waitFor(() -> main.getFragments().size() > page && main.getFragments().get(page).getView() != null
                && main.getFragments().get(page).getTask() == null
                && main.getFragments().get(page).getStore().getReport().getLastUpdate() != null);
        return main.getFragments().get(page);
    }

    static String text(MetricFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    static StoreDao dao() throws Exception {
        return new StoreDao(RuntimeEnvironment.getApplication());
    }

    static Store store(String host) {
        Store store = new Store();
        store.setHost(host);
        store.setUsername(ADMIN);
        store.setPassword(PASSWORD);
        return store;
    }
}
