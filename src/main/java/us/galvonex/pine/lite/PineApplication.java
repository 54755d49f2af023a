package us.galvonex.pine.lite;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import us.galvonex.pine.lite.dao.VolusionAdminConnection;

/**
 * Application entry point. Clears temporary files left by earlier runs and tracks whether the app
 * has run before.
 */
public class PineApplication extends Application {

	/**
	 * Mode for shared preferences.
	 * 
	 */
	public static final int SHARED_PREFERENCES_MODE = Context.MODE_PRIVATE;

	/**
	 * Name of shared preferences.
	 * 
	 */
	public static final String SHARED_PREFERENCES_NAME = "application";

	@Override
	public void onCreate() {
		super.onCreate();

		// Cleanup any old temporary data from previous runs
		VolusionAdminConnection.cleanupTemporaryFiles(getApplicationContext());
	}

	/**
	 * Returns false only on the very first call ever. That call stores the flag with a synchronous
	 * commit, so all later calls return true.
	 */
	public boolean runBefore() {
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, SHARED_PREFERENCES_MODE);
		SharedPreferences.Editor editor = settings.edit();

		// Check for run before
		boolean returnValue = settings.getBoolean("runBefore", false);
		if (!returnValue) {
			editor.putBoolean("runBefore", true);
			editor.commit();
		}

		return returnValue;
	}
}
