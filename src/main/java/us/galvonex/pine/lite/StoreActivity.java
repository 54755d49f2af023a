/*
 * Lets the user enter or edit a store's host, username, password, SSL flag and time zone, check
 * the credentials against the server, and then save or delete the stored record. Buttons, menu
 * items and the delete dialog post messages to a handler. The handler validates input or refreshes
 * the form, and starts a SaveTask or DeleteTask through startTask, which admits one task at a
 * time. Each task disables the form with startOperation before it runs, restores it with
 * endOperation afterwards, and on success finishes the activity with RESULT_SAVED or
 * RESULT_DELETED. The lifecycle methods, the menu and the tasks share the working flag and the
 * task field, so a busy screen ignores back, hides its menu and resets after a task is cancelled
 * on stop.
 */
package us.galvonex.pine.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ModernAsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.dao.StoreDao.KeyLoadingException;
import us.galvonex.pine.lite.dao.StoreDao.LoadingException;
import us.galvonex.pine.lite.dao.StoreDao.SavingException;
import us.galvonex.pine.lite.dao.VolusionAdminConnection;
import us.galvonex.pine.lite.domain.Store;
import us.galvonex.pine.lite.widget.ActivityView;
import us.galvonex.taylor.exceptions.AuthenticationAttemptFailedException;
import us.galvonex.taylor.exceptions.AuthenticationException;
import us.galvonex.taylor.exceptions.AuthorizationException;
import us.galvonex.taylor.exceptions.IncorrectHttpStatusException;
import us.galvonex.taylor.exceptions.NotVolusionException;
import us.galvonex.taylor.exceptions.PasswordExpiredException;
import us.galvonex.taylor.exceptions.UnknownVersionException;
import us.galvonex.taylor.exceptions.UpgradePlanException;

public class StoreActivity extends FragmentActivity {

	/**
	 * Request codes read back from the "requestCode" intent extra; only REQUEST_STORE_ADD is
	 * tested here, to disable deleting a store that the caller is adding.
	 */
	public static final int REQUEST_STORE_ADD = 1;
	public static final int REQUEST_STORE_EDIT = 2;

	/**
	 * Result codes passed to setResult on success; the Revert menu item returns the platform
	 * RESULT_CANCELED instead.
	 */
	public static final int RESULT_SAVED = 3;
	public static final int RESULT_DELETED = 4;

	/**
	 * Used for both the connection and the socket timeout of the credential check, as 120 * 1000 =
	 * 120000 milliseconds.
	 */
	private static final int TIMEOUT_SECONDS = 120;

	/**
	 * Values of Message.what understood by the handler below; each one maps to a single action
	 * there.
	 */
	public static final int MESSAGE_SAVE = 1;
	public static final int MESSAGE_DELETE = 2;
	public static final int MESSAGE_UPDATE_UI = 3;

	/**
	 * Pairs of zone ID and display label. A pair's position in this list is also its spinner
	 * position, so the adapter, the selection listener and updateUI all index it directly. The
	 * capacity of 144 matches the number of entries added below. Several labels share one ID, for
	 * example Asia/Kolkata for four labels.
	 */
	private static final List<String[]> TIME_ZONES = new ArrayList<String[]>(144);
	static {
		TIME_ZONES.add(new String[] { "Pacific/Pago_Pago", "(GMT-11:00) American Samoa" });
		TIME_ZONES.add(new String[] { "Pacific/Midway", "(GMT-11:00) International Date Line West" });
		TIME_ZONES.add(new String[] { "Pacific/Midway", "(GMT-11:00) Midway Island" });
		TIME_ZONES.add(new String[] { "Pacific/Honolulu", "(GMT-10:00) Hawaii" });
		TIME_ZONES.add(new String[] { "America/Juneau", "(GMT-09:00) Alaska" });
		TIME_ZONES.add(new String[] { "America/Los_Angeles", "(GMT-08:00) Pacific Time (US & Canada)" });
		TIME_ZONES.add(new String[] { "America/Tijuana", "(GMT-08:00) Tijuana" });
		TIME_ZONES.add(new String[] { "America/Phoenix", "(GMT-07:00) Arizona" });
		TIME_ZONES.add(new String[] { "America/Chihuahua", "(GMT-07:00) Chihuahua" });
		TIME_ZONES.add(new String[] { "America/Mazatlan", "(GMT-07:00) Mazatlan" });
		TIME_ZONES.add(new String[] { "America/Denver", "(GMT-07:00) Mountain Time (US & Canada)" });
		TIME_ZONES.add(new String[] { "America/Guatemala", "(GMT-06:00) Central America" });
		TIME_ZONES.add(new String[] { "America/Chicago", "(GMT-06:00) Central Time (US & Canada)" });
		TIME_ZONES.add(new String[] { "America/Mexico_City", "(GMT-06:00) Guadalajara" });
		TIME_ZONES.add(new String[] { "America/Mexico_City", "(GMT-06:00) Mexico City" });
		TIME_ZONES.add(new String[] { "America/Monterrey", "(GMT-06:00) Monterrey" });
		TIME_ZONES.add(new String[] { "America/Regina", "(GMT-06:00) Saskatchewan" });
		TIME_ZONES.add(new String[] { "America/Bogota", "(GMT-05:00) Bogota" });
		TIME_ZONES.add(new String[] { "America/New_York", "(GMT-05:00) Eastern Time (US & Canada)" });
		TIME_ZONES.add(new String[] { "America/Indiana/Indianapolis", "(GMT-05:00) Indiana (East)" });
		TIME_ZONES.add(new String[] { "America/Lima", "(GMT-05:00) Lima" });
		TIME_ZONES.add(new String[] { "America/Lima", "(GMT-05:00) Quito" });
		TIME_ZONES.add(new String[] { "America/Caracas", "(GMT-04:30) Caracas" });
		TIME_ZONES.add(new String[] { "America/Halifax", "(GMT-04:00) Atlantic Time (Canada)" });
		TIME_ZONES.add(new String[] { "America/Guyana", "(GMT-04:00) Georgetown" });
		TIME_ZONES.add(new String[] { "America/La_Paz", "(GMT-04:00) La Paz" });
		TIME_ZONES.add(new String[] { "America/Santiago", "(GMT-04:00) Santiago" });
		TIME_ZONES.add(new String[] { "America/St_Johns", "(GMT-03:30) Newfoundland" });
		TIME_ZONES.add(new String[] { "America/Sao_Paulo", "(GMT-03:00) Brasilia" });
		TIME_ZONES.add(new String[] { "America/Argentina/Buenos_Aires", "(GMT-03:00) Buenos Aires" });
		TIME_ZONES.add(new String[] { "America/Godthab", "(GMT-03:00) Greenland" });
		TIME_ZONES.add(new String[] { "Atlantic/South_Georgia", "(GMT-02:00) Mid-Atlantic" });
		TIME_ZONES.add(new String[] { "Atlantic/Azores", "(GMT-01:00) Azores" });
		TIME_ZONES.add(new String[] { "Atlantic/Cape_Verde", "(GMT-01:00) Cape Verde Is." });
		TIME_ZONES.add(new String[] { "Africa/Casablanca", "(GMT+00:00) Casablanca" });
		TIME_ZONES.add(new String[] { "Europe/Dublin", "(GMT+00:00) Dublin" });
		TIME_ZONES.add(new String[] { "Europe/London", "(GMT+00:00) Edinburgh" });
		TIME_ZONES.add(new String[] { "Europe/Lisbon", "(GMT+00:00) Lisbon" });
		TIME_ZONES.add(new String[] { "Europe/London", "(GMT+00:00) London" });
		TIME_ZONES.add(new String[] { "Africa/Monrovia", "(GMT+00:00) Monrovia" });
		TIME_ZONES.add(new String[] { "Etc/UTC", "(GMT+00:00) UTC" });
		TIME_ZONES.add(new String[] { "Europe/Amsterdam", "(GMT+01:00) Amsterdam" });
		TIME_ZONES.add(new String[] { "Europe/Belgrade", "(GMT+01:00) Belgrade" });
		TIME_ZONES.add(new String[] { "Europe/Berlin", "(GMT+01:00) Berlin" });
		TIME_ZONES.add(new String[] { "Europe/Berlin", "(GMT+01:00) Bern" });
		TIME_ZONES.add(new String[] { "Europe/Bratislava", "(GMT+01:00) Bratislava" });
		TIME_ZONES.add(new String[] { "Europe/Brussels", "(GMT+01:00) Brussels" });
		TIME_ZONES.add(new String[] { "Europe/Budapest", "(GMT+01:00) Budapest" });
		TIME_ZONES.add(new String[] { "Europe/Copenhagen", "(GMT+01:00) Copenhagen" });
		TIME_ZONES.add(new String[] { "Europe/Ljubljana", "(GMT+01:00) Ljubljana" });
		TIME_ZONES.add(new String[] { "Europe/Madrid", "(GMT+01:00) Madrid" });
		TIME_ZONES.add(new String[] { "Europe/Paris", "(GMT+01:00) Paris" });
		TIME_ZONES.add(new String[] { "Europe/Prague", "(GMT+01:00) Prague" });
		TIME_ZONES.add(new String[] { "Europe/Rome", "(GMT+01:00) Rome" });
		TIME_ZONES.add(new String[] { "Europe/Sarajevo", "(GMT+01:00) Sarajevo" });
		TIME_ZONES.add(new String[] { "Europe/Skopje", "(GMT+01:00) Skopje" });
		TIME_ZONES.add(new String[] { "Europe/Stockholm", "(GMT+01:00) Stockholm" });
		TIME_ZONES.add(new String[] { "Europe/Vienna", "(GMT+01:00) Vienna" });
		TIME_ZONES.add(new String[] { "Europe/Warsaw", "(GMT+01:00) Warsaw" });
		TIME_ZONES.add(new String[] { "Africa/Algiers", "(GMT+01:00) West Central Africa" });
		TIME_ZONES.add(new String[] { "Europe/Zagreb", "(GMT+01:00) Zagreb" });
		TIME_ZONES.add(new String[] { "Europe/Athens", "(GMT+02:00) Athens" });
		TIME_ZONES.add(new String[] { "Europe/Bucharest", "(GMT+02:00) Bucharest" });
		TIME_ZONES.add(new String[] { "Africa/Cairo", "(GMT+02:00) Cairo" });
		TIME_ZONES.add(new String[] { "Africa/Harare", "(GMT+02:00) Harare" });
		TIME_ZONES.add(new String[] { "Europe/Helsinki", "(GMT+02:00) Helsinki" });
		TIME_ZONES.add(new String[] { "Europe/Istanbul", "(GMT+02:00) Istanbul" });
		TIME_ZONES.add(new String[] { "Asia/Jerusalem", "(GMT+02:00) Jerusalem" });
		TIME_ZONES.add(new String[] { "Europe/Kiev", "(GMT+02:00) Kyiv" });
		TIME_ZONES.add(new String[] { "Africa/Johannesburg", "(GMT+02:00) Pretoria" });
		TIME_ZONES.add(new String[] { "Europe/Riga", "(GMT+02:00) Riga" });
		TIME_ZONES.add(new String[] { "Europe/Sofia", "(GMT+02:00) Sofia" });
		TIME_ZONES.add(new String[] { "Europe/Tallinn", "(GMT+02:00) Tallinn" });
		TIME_ZONES.add(new String[] { "Europe/Vilnius", "(GMT+02:00) Vilnius" });
		TIME_ZONES.add(new String[] { "Asia/Baghdad", "(GMT+03:00) Baghdad" });
		TIME_ZONES.add(new String[] { "Asia/Kuwait", "(GMT+03:00) Kuwait" });
		TIME_ZONES.add(new String[] { "Europe/Minsk", "(GMT+03:00) Minsk" });
		TIME_ZONES.add(new String[] { "Africa/Nairobi", "(GMT+03:00) Nairobi" });
		TIME_ZONES.add(new String[] { "Asia/Riyadh", "(GMT+03:00) Riyadh" });
		TIME_ZONES.add(new String[] { "Asia/Tehran", "(GMT+03:30) Tehran" });
		TIME_ZONES.add(new String[] { "Asia/Muscat", "(GMT+04:00) Abu Dhabi" });
		TIME_ZONES.add(new String[] { "Asia/Baku", "(GMT+04:00) Baku" });
		TIME_ZONES.add(new String[] { "Europe/Moscow", "(GMT+04:00) Moscow" });
		TIME_ZONES.add(new String[] { "Asia/Muscat", "(GMT+04:00) Muscat" });
		TIME_ZONES.add(new String[] { "Europe/Moscow", "(GMT+04:00) St. Petersburg" });
		TIME_ZONES.add(new String[] { "Asia/Tbilisi", "(GMT+04:00) Tbilisi" });
		TIME_ZONES.add(new String[] { "Europe/Moscow", "(GMT+04:00) Volgograd" });
		TIME_ZONES.add(new String[] { "Asia/Yerevan", "(GMT+04:00) Yerevan" });
		TIME_ZONES.add(new String[] { "Asia/Kabul", "(GMT+04:30) Kabul" });
		TIME_ZONES.add(new String[] { "Asia/Karachi", "(GMT+05:00) Islamabad" });
		TIME_ZONES.add(new String[] { "Asia/Karachi", "(GMT+05:00) Karachi" });
		TIME_ZONES.add(new String[] { "Asia/Tashkent", "(GMT+05:00) Tashkent" });
		TIME_ZONES.add(new String[] { "Asia/Kolkata", "(GMT+05:30) Chennai" });
		TIME_ZONES.add(new String[] { "Asia/Kolkata", "(GMT+05:30) Kolkata" });
		TIME_ZONES.add(new String[] { "Asia/Kolkata", "(GMT+05:30) Mumbai" });
		TIME_ZONES.add(new String[] { "Asia/Kolkata", "(GMT+05:30) New Delhi" });
		TIME_ZONES.add(new String[] { "Asia/Colombo", "(GMT+05:30) Sri Jayawardenepura" });
		TIME_ZONES.add(new String[] { "Asia/Kathmandu", "(GMT+05:45) Kathmandu" });
		TIME_ZONES.add(new String[] { "Asia/Almaty", "(GMT+06:00) Almaty" });
		TIME_ZONES.add(new String[] { "Asia/Dhaka", "(GMT+06:00) Astana" });
		TIME_ZONES.add(new String[] { "Asia/Dhaka", "(GMT+06:00) Dhaka" });
		TIME_ZONES.add(new String[] { "Asia/Yekaterinburg", "(GMT+06:00) Ekaterinburg" });
		TIME_ZONES.add(new String[] { "Asia/Rangoon", "(GMT+06:30) Rangoon" });
		TIME_ZONES.add(new String[] { "Asia/Bangkok", "(GMT+07:00) Bangkok" });
		TIME_ZONES.add(new String[] { "Asia/Bangkok", "(GMT+07:00) Hanoi" });
		TIME_ZONES.add(new String[] { "Asia/Jakarta", "(GMT+07:00) Jakarta" });
		TIME_ZONES.add(new String[] { "Asia/Novosibirsk", "(GMT+07:00) Novosibirsk" });
		TIME_ZONES.add(new String[] { "Asia/Shanghai", "(GMT+08:00) Beijing" });
		TIME_ZONES.add(new String[] { "Asia/Chongqing", "(GMT+08:00) Chongqing" });
		TIME_ZONES.add(new String[] { "Asia/Hong_Kong", "(GMT+08:00) Hong Kong" });
		TIME_ZONES.add(new String[] { "Asia/Krasnoyarsk", "(GMT+08:00) Krasnoyarsk" });
		TIME_ZONES.add(new String[] { "Asia/Kuala_Lumpur", "(GMT+08:00) Kuala Lumpur" });
		TIME_ZONES.add(new String[] { "Australia/Perth", "(GMT+08:00) Perth" });
		TIME_ZONES.add(new String[] { "Asia/Singapore", "(GMT+08:00) Singapore" });
		TIME_ZONES.add(new String[] { "Asia/Taipei", "(GMT+08:00) Taipei" });
		TIME_ZONES.add(new String[] { "Asia/Ulaanbaatar", "(GMT+08:00) Ulaan Bataar" });
		TIME_ZONES.add(new String[] { "Asia/Urumqi", "(GMT+08:00) Urumqi" });
		TIME_ZONES.add(new String[] { "Asia/Irkutsk", "(GMT+09:00) Irkutsk" });
		TIME_ZONES.add(new String[] { "Asia/Tokyo", "(GMT+09:00) Osaka" });
		TIME_ZONES.add(new String[] { "Asia/Tokyo", "(GMT+09:00) Sapporo" });
		TIME_ZONES.add(new String[] { "Asia/Seoul", "(GMT+09:00) Seoul" });
		TIME_ZONES.add(new String[] { "Asia/Tokyo", "(GMT+09:00) Tokyo" });
		TIME_ZONES.add(new String[] { "Australia/Adelaide", "(GMT+09:30) Adelaide" });
		TIME_ZONES.add(new String[] { "Australia/Darwin", "(GMT+09:30) Darwin" });
		TIME_ZONES.add(new String[] { "Australia/Brisbane", "(GMT+10:00) Brisbane" });
		TIME_ZONES.add(new String[] { "Australia/Melbourne", "(GMT+10:00) Canberra" });
		TIME_ZONES.add(new String[] { "Pacific/Guam", "(GMT+10:00) Guam" });
		TIME_ZONES.add(new String[] { "Australia/Hobart", "(GMT+10:00) Hobart" });
		TIME_ZONES.add(new String[] { "Australia/Melbourne", "(GMT+10:00) Melbourne" });
		TIME_ZONES.add(new String[] { "Pacific/Port_Moresby", "(GMT+10:00) Port Moresby" });
		TIME_ZONES.add(new String[] { "Australia/Sydney", "(GMT+10:00) Sydney" });
		TIME_ZONES.add(new String[] { "Asia/Yakutsk", "(GMT+10:00) Yakutsk" });
		TIME_ZONES.add(new String[] { "Pacific/Noumea", "(GMT+11:00) New Caledonia" });
		TIME_ZONES.add(new String[] { "Asia/Vladivostok", "(GMT+11:00) Vladivostok" });
		TIME_ZONES.add(new String[] { "Pacific/Auckland", "(GMT+12:00) Auckland" });
		TIME_ZONES.add(new String[] { "Pacific/Fiji", "(GMT+12:00) Fiji" });
		TIME_ZONES.add(new String[] { "Asia/Kamchatka", "(GMT+12:00) Kamchatka" });
		TIME_ZONES.add(new String[] { "Asia/Magadan", "(GMT+12:00) Magadan" });
		TIME_ZONES.add(new String[] { "Pacific/Majuro", "(GMT+12:00) Marshall Is." });
		TIME_ZONES.add(new String[] { "Asia/Magadan", "(GMT+12:00) Solomon Is." });
		TIME_ZONES.add(new String[] { "Pacific/Auckland", "(GMT+12:00) Wellington" });
		TIME_ZONES.add(new String[] { "Pacific/Tongatapu", "(GMT+13:00) Nuku'alofa" });
		TIME_ZONES.add(new String[] { "Pacific/Apia", "(GMT+13:00) Samoa" });
		TIME_ZONES.add(new String[] { "Pacific/Fakaofo", "(GMT+14:00) Tokelau Is." });
	}

	/**
	 * Set by startOperation and cleared by endOperation. It is saved across recreation, makes the
	 * back key do nothing and keeps the options menu from showing.
	 */
	private boolean working = false;
	/**
	 * Store read from the "store" intent extra. It supplies the form's first values and is the key
	 * that SaveTask loads by and DeleteTask deletes by.
	 */
	private Store originalStore = null;

	private EditText hostTextView = null;
	private EditText usernameTextView = null;
	private EditText passwordTextView = null;
	private CheckBox sslCheckBox = null;
	private Spinner timeZoneSpinner = null;

	/**
	 * The running save or delete task, or null. It is read and written through synchronized
	 * accessors and cleared when the task finishes or is cancelled, which is what lets startTask
	 * run another.
	 */
	private ModernAsyncTask<Void, Void, ?> task = null;
	/**
	 * Holds the zone ID (column 0 of a pair), not the label. It follows the spinner selection and
	 * is written into the store on save.
	 */
	private String timeZoneId = null;

	/**
	 * Created with the default constructor while the activity is built on the main thread, so its
	 * messages run on the main looper. The save, delete and refresh actions all pass through it
	 * rather than running inline.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			// Unknown codes fall through to the empty default and are ignored.
			switch (message.what) {
			case MESSAGE_SAVE:
				save();
				break;
			case MESSAGE_DELETE:
				startTask(new DeleteTask());
				break;
			case MESSAGE_UPDATE_UI:
				updateUI();
				break;
			default:
			}
		}

		// Checks the fields in the order host, username, password and reports only the first empty
		// one in an alert, without starting any task.
		private void save() {
			if (getHostTextView().getText().toString().length() < 1) {
				StoreActivity.AlertDialogFragment.newInstance(R.string.missing_host_failure).show(
						getSupportFragmentManager(), "dialog");
			} else if (getUsernameTextView().getText().toString().length() < 1) {
				StoreActivity.AlertDialogFragment.newInstance(R.string.missing_username_failure).show(getSupportFragmentManager(), "dialog");
			} else if (getPasswordTextView().getText().toString().length() < 1) {
				StoreActivity.AlertDialogFragment.newInstance(R.string.missing_password_failure).show(getSupportFragmentManager(), "dialog");
			} else {
				// A host with at most one dot gets a "www." prefix
				if (getHostTextView().getText().toString().split("\\.").length <= 2) {
					getHostTextView().setText(
							String.format("www.%s", getHostTextView().getText().toString()));
				}
				// startTask ignores this while another task is stored, so a repeated tap does not
				// start a second save.
				startTask(new SaveTask());
			}
		}

		// Copies the original store into the form. The spinner is placed by a linear search for
		// the store's zone ID; where IDs repeat, the first match wins, so Asia/Kolkata selects the
		// Chennai label.
		private void updateUI() {
			getHostTextView().setText(getOriginalStore().getHost());
			getUsernameTextView().setText(getOriginalStore().getUsername());
			getPasswordTextView().setText(getOriginalStore().getPassword());
			getSslCheckBox().setChecked(getOriginalStore().isSsl());

			for (int index = 0; index < TIME_ZONES.size(); index++) {
				String[] timeZone = TIME_ZONES.get(index);
				if (timeZone[0].equals(getOriginalStore().getTimeZone().getID())) {
					setTimeZoneId(timeZone[0]);
					getTimeZoneSpinner().setSelection(index);
					break;
				}
			}

			// Fall back to Eastern Time when the store's zone is not listed
			if (getTimeZoneId() == null) {
				// Index 18 is the America/New_York entry, the nineteenth one added; this index
				// must be kept in step if entries are inserted before it.
				setTimeZoneId(StoreActivity.TIME_ZONES.get(18)[0]);
				getTimeZoneSpinner().setSelection(18);
			}
		}

	};

	/**
	 * Builds the form, wires its listeners and fills the time zone spinner. It then either
	 * schedules the first refresh from the store or, when rebuilt in the middle of an operation,
	 * disables the form again.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView and its layout set
		// after it; the window rejects the request in any other order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.store);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		((TextView) findViewById(R.id.windowTitleTextView)).setText(R.string.volusion_store);

		// Cast straight to Store, so the caller must put a serializable Store under "store";
		// updateUI and both tasks use it without a null check.
		originalStore = (Store) getIntent().getSerializableExtra("store");

		hostTextView = (EditText) findViewById(R.id.hostText);
		usernameTextView = (EditText) findViewById(R.id.usernameText);
		passwordTextView = (EditText) findViewById(R.id.passwordText);
		sslCheckBox = (CheckBox) findViewById(R.id.sslCheckBox);
		timeZoneSpinner = (Spinner) findViewById(R.id.timeZoneSpinner);

		ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Posts MESSAGE_SAVE instead of saving directly, so this button and the Done menu
				// item go through the same validation in the handler.
				getHandler().sendMessage(getHandler().obtainMessage(MESSAGE_SAVE));
			}

		});

		View storeView = findViewById(R.id.storeLinearLayout);
		// Tapping the background of the form hides the soft keyboard, once for each of the three
		// text fields.
		storeView.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getHostTextView().getWindowToken(),
						0);
				imm.hideSoftInputFromWindow(getUsernameTextView()
						.getWindowToken(), 0);
				imm
						.hideSoftInputFromWindow(getPasswordTextView()
								.getWindowToken(), 0);
			}

		});

		// Spinner labels are column 1 of each pair, kept in list order, so any spinner position is
		// also an index into TIME_ZONES.
		List<String> timeZones = new ArrayList<String>(
				StoreActivity.TIME_ZONES.size());
		for (String[] timeZone : StoreActivity.TIME_ZONES) {
			timeZones.add(timeZone[1]);
		}
		ArrayAdapter<String> timeZoneSpinnerAdapter = new ArrayAdapter<String>(
				this, R.layout.spinner_item, timeZones);
		timeZoneSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeZoneSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Maps the selected position back to its zone ID.
						setTimeZoneId(StoreActivity.TIME_ZONES.get(position)[0]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		timeZoneSpinner.setAdapter(timeZoneSpinnerAdapter);

		// On a fresh start the form is filled from the store. The refresh is posted, so it runs
		// after onCreate returns. After recreation the form is not refilled, which keeps whatever
		// the user had typed.
		if (savedInstanceState == null) {
			handler.sendMessage(handler.obtainMessage(MESSAGE_UPDATE_UI));
		} else {
			// Restores the disabled look if the previous instance was busy. Because onStop
			// cancelled and cleared the task, onStart then finds working set with no task and
			// calls endOperation.
			if (savedInstanceState.getBoolean("working", false)) {
				startOperation();
			}
		}

		// The welcome dialog is shown only when the application's runBefore returns false.
		if (!((PineApplication) getApplication()).runBefore()) {
			StoreActivity.WelcomeDialogFragment.newInstance().show(
					getSupportFragmentManager(), "dialog");
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Carries the busy flag into the next instance, where onCreate reads it back.
		bundle.putBoolean("working", working);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.store, menu);
		// When the extra is absent, the default of -1 leaves Delete enabled.
		if (getIntent().getIntExtra("requestCode", -1) == REQUEST_STORE_ADD) {
			MenuItem menuItem = menu.findItem(R.id.storeMenuDelete);
			menuItem.setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Returning false keeps the menu from being shown while a task runs.
		if (working) {
			return false;
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.storeMenuDone:
			handler.sendMessage(handler.obtainMessage(MESSAGE_SAVE));
			return true;
		case R.id.storeMenuRevert:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case R.id.storeMenuDelete:
			StoreActivity.DeleteDialogFragment.newInstance().show(
					getSupportFragmentManager(), "dialog");
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// While working, the back key is ignored, so the screen cannot be left that way in the
		// middle of an operation.
		if (!working) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the task with interruption and clears the field, so no finished task comes back
		// to a destroyed screen.
		if (getTask() != null) {
			getTask().cancel(true);
			setTask(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Same cancellation on stop. The task's callbacks then skip their UI work because
		// isCancelled is true, which leaves working set for onStart to reset.
		if (getTask() != null) {
			getTask().cancel(true);
			setTask(null);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resets a screen left disabled by a task cancelled in onStop, or by a recreation that
		// restored the busy flag.
		if (working && getTask() == null) {
			endOperation();
		}
	}

	/**
	 * Marks the screen busy. It shows the activity indicator, disables the login button and every
	 * input, and hides the keyboard. It is synchronized on the activity, like endOperation and the
	 * task accessors.
	 */
	void startOperation() {
		ActivityView activityView = (ActivityView) findViewById(R.id.activityView);
		ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
		synchronized (this) {
			working = true;
			loginButton.setEnabled(false);
			activityView.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hostTextView.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(usernameTextView.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(passwordTextView.getWindowToken(), 0);
			hostTextView.setEnabled(false);
			usernameTextView.setEnabled(false);
			passwordTextView.setEnabled(false);
			sslCheckBox.setEnabled(false);
			timeZoneSpinner.setEnabled(false);
		}
	}

	/**
	 * Reverses startOperation. It does not bring the keyboard back, and the menu shows again
	 * because onPrepareOptionsMenu reads working.
	 */
	void endOperation() {
		ActivityView activityView = (ActivityView) findViewById(R.id.activityView);
		ImageButton loginButton = (ImageButton) findViewById(R.id.loginButton);
		synchronized (this) {
			working = false;
			loginButton.setEnabled(true);
			activityView.setVisibility(View.INVISIBLE);
			hostTextView.setEnabled(true);
			usernameTextView.setEnabled(true);
			passwordTextView.setEnabled(true);
			sslCheckBox.setEnabled(true);
			timeZoneSpinner.setEnabled(true);
		}
	}

	/**
	 * Runs the given task only when none is stored; otherwise the new task is dropped without
	 * being executed. The field is set before execute, so a call arriving while this one runs sees
	 * it and is ignored.
	 */
	synchronized void startTask(final ModernAsyncTask<Void, Void, ?> task) {
		if (getTask() == null) {
			setTask(task);
			getTask().execute();
		}
	}

	synchronized ModernAsyncTask<Void, Void, ?> getTask() {
		return task;
	}

	synchronized void setTask(final ModernAsyncTask<Void, Void, ?> task) {
		this.task = task;
	}

	Handler getHandler() {
		return handler;
	}

	Store getOriginalStore() {
		return originalStore;
	}

	EditText getHostTextView() {
		return hostTextView;
	}

	EditText getUsernameTextView() {
		return usernameTextView;
	}

	EditText getPasswordTextView() {
		return passwordTextView;
	}

	CheckBox getSslCheckBox() {
		return sslCheckBox;
	}

	String getTimeZoneId() {
		return timeZoneId;
	}

	void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}

	Spinner getTimeZoneSpinner() {
		return timeZoneSpinner;
	}

	/**
	 * Informational dialog whose OK button only cancels it; it can also be dismissed because it is
	 * cancelable.
	 */
	public static class WelcomeDialogFragment extends DialogFragment {

		public static WelcomeDialogFragment newInstance() {
			return new WelcomeDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			};

			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialog_welcome_message).setTitle(
							R.string.dialog_welcome_title).setIcon(null)
					.setCancelable(true).setPositiveButton(
							android.R.string.ok, okayListener).create();
		}

	}

	/**
	 * Confirmation dialog. OK posts MESSAGE_DELETE to the hosting activity's handler, which starts
	 * a DeleteTask, and Cancel dismisses it. The cast needs a StoreActivity as host.
	 */
	public static class DeleteDialogFragment extends DialogFragment {

		public static DeleteDialogFragment newInstance() {
			return new DeleteDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					Activity activity = getActivity();
					Handler handler = ((StoreActivity) activity).getHandler();
					handler.sendMessage(handler
							.obtainMessage(MESSAGE_DELETE));
				}

			};

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			};

			return new AlertDialog.Builder(getActivity()).setMessage(
					R.string.dialog_delete_message).setTitle(
					R.string.dialog_delete_title).setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(true)
					.setPositiveButton(android.R.string.ok, okListener)
					.setNegativeButton(android.R.string.cancel,
							cancelListener).create();
		}

	}

	/**
	 * Failure alert whose string resource ID is kept in the fragment arguments under "messageId",
	 * so a rebuilt dialog can read it back from there.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public static AlertDialogFragment newInstance(int messageId) {
			StoreActivity.AlertDialogFragment dialog = new StoreActivity.AlertDialogFragment();

			Bundle bundle = new Bundle();
			bundle.putInt("messageId", messageId);
			dialog.setArguments(bundle);

			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}

			};

			return new AlertDialog.Builder(getActivity()).setMessage(
					getArguments().getInt("messageId")).setTitle(
					R.string.dialog_failure_title).setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(true)
					.setNeutralButton(android.R.string.ok, okListener)
					.create();
		}

	}

	/**
	 * Checks the entered credentials by logging in and out, then writes the store record. A failed
	 * check is returned as the result, and onPostExecute maps it to a message. DAO failures are
	 * rethrown as RuntimeException on the background thread.
	 */
	class SaveTask extends ModernAsyncTask<Void, Void, Exception> {

		@Override
		protected Exception doInBackground(final Void... params) {
			VolusionAdminConnection connection = new VolusionAdminConnection(
					StoreActivity.this, getHostTextView().getText()
							.toString(), getUsernameTextView().getText()
							.toString(), getPasswordTextView().getText()
							.toString(), getSslCheckBox().isChecked());
			connection.setUseMemoryOverIO(true);
			connection.setConnectionTimeout(TIMEOUT_SECONDS * 1000);
			connection.setSocketTimeout(TIMEOUT_SECONDS * 1000);
			// Any exception from login or logout ends the task here, before the stored record is
			// touched.
			try {
				connection.login();
				connection.logout();
			} catch (Exception e) {
				return e;
			}

			Store store = null;
			StoreDao storeDao = null;
			try {
				storeDao = new StoreDao(StoreActivity.this);
				// Loads by the original store. A null result means nothing is saved yet, and then
				// a clone of the original becomes the record to write.
				store = storeDao.load(getOriginalStore());
			} catch (LoadingException e) {
				throw new RuntimeException(e);
			} catch (KeyLoadingException e) {
				throw new RuntimeException(e);
			}

			if (store == null) {
				store = (Store) getOriginalStore().clone();
			}

			if (store.getHost() == null || store.getUsername() == null
					|| !store.getHost().equals(getHostTextView().getText().toString())
					|| !store.getUsername().equals(getUsernameTextView().getText().toString())) {
				storeDao.delete(store);
				store.setQueryBankId(null);
			}

			store.setHost(getHostTextView().getText().toString());
			store.setUsername(getUsernameTextView().getText().toString());
			store.setPassword(getPasswordTextView().getText().toString());
			store.setSsl(getSslCheckBox().isChecked());
			// The ID comes from the spinner selection or from updateUI's fallback, never from a
			// display label.
			store.setTimeZone(TimeZone.getTimeZone(getTimeZoneId()));

			try {
				storeDao.save(store);
			} catch (SavingException e) {
				throw new RuntimeException(e);
			}

			// A null result is how onPostExecute recognises success.
			return null;
		}

		@Override
		protected void onPreExecute() {
			// A cancelled task must not disable the form, since nothing would enable it again from
			// this task.
			if (!isCancelled()) {
				startOperation();
			}
		}

		@Override
		protected void onPostExecute(Exception exception) {
			if (exception != null) {
				Log.e(getClass().getName(), "Failed With Error", exception);
			}

			// The field is cleared before the cancellation check, so a finished task always frees
			// the slot for the next one.
			setTask(null);

			if (!isCancelled()) {
				endOperation();
				// Branches are tested in order and the first matching type picks the message; any
				// exception not named here gets the generic server failure text. Success returns
				// RESULT_SAVED and closes the screen.
				if (exception == null) {
					setResult(RESULT_SAVED);
					finish();
				} else if (exception instanceof AuthenticationAttemptFailedException
						|| exception instanceof AuthenticationException) {
					showDialog(R.string.authentication_failure);
				} else if (exception instanceof PasswordExpiredException) {
					showDialog(R.string.password_expired_failure);
				} else if (exception instanceof AuthorizationException) {
					showDialog(R.string.authorization_failure);
				} else if (exception instanceof NotVolusionException
						|| exception instanceof IncorrectHttpStatusException
						|| exception instanceof UnknownVersionException) {
					showDialog(R.string.not_volusion_failure);
				} else if (exception instanceof UpgradePlanException) {
					showDialog(R.string.upgrade_plan_failure);
				} else {
					showDialog(R.string.other_server_failure);
				}
			}
		}

		/**
		 * Shows the failure alert for the given string resource, under the same "dialog" tag as
		 * the other dialogs.
		 */
		private void showDialog(int identifier) {
			StoreActivity.AlertDialogFragment.newInstance(identifier).show(
					getSupportFragmentManager(), "dialog");
		}

	}

	/**
	 * Deletes the original store's saved record in the background, with no server check, then
	 * returns RESULT_DELETED and closes the screen.
	 */
	class DeleteTask extends ModernAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(final Void... params) {
			StoreDao storeDao = null;
			try {
				storeDao = new StoreDao(StoreActivity.this);
			} catch (KeyLoadingException e) {
				throw new RuntimeException(e);
			}

			// storeDao is never null here, because a failed constructor has already left the
			// method through the rethrow above.
			storeDao.delete(getOriginalStore());

			return null;
		}

		@Override
		protected void onPreExecute() {
			// As in SaveTask, a cancelled task leaves the form enabled.
			if (!isCancelled()) {
				startOperation();
			}
		}

		@Override
		protected void onPostExecute(Void nothing) {
			// When cancelled, nothing happens here, not even clearing the field; onStop or
			// onDestroy already cleared it when they cancelled.
			if (!isCancelled()) {
				setTask(null);
				endOperation();
				setResult(RESULT_DELETED);
				finish();
			}
		}

	}

}
