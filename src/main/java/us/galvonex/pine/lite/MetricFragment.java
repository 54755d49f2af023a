package us.galvonex.pine.lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ModernAsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.apache.commons.digester.Rule;
import org.apache.commons.lang.StringEscapeUtils;

import us.galvonex.pine.lite.dao.StoreDao;
import us.galvonex.pine.lite.dao.VolusionAdminConnection;
import us.galvonex.pine.lite.domain.Store;
import us.galvonex.pine.lite.domain.StoreReport;
import us.galvonex.pine.lite.exceptions.NoActivityException;
import us.galvonex.pine.lite.widget.ActivityView;
import us.galvonex.taylor.exceptions.AuthenticationAttemptFailedException;
import us.galvonex.taylor.exceptions.AuthenticationException;
import us.galvonex.taylor.exceptions.AuthorizationException;
import us.galvonex.taylor.exceptions.NotLoggedInException;
import us.galvonex.taylor.exceptions.PasswordExpiredException;
import us.galvonex.taylor.exceptions.QueryBankMissingException;
import us.galvonex.taylor.exceptions.SessionExpiredException;
import us.galvonex.taylor.exceptions.UpgradePlanException;

/**
 * Shows one store's sales report and refreshes it in the background through a VolusionAdminTask.
 * At most one task runs at a time, guarded by the task field and the working flag.
 */
public class MetricFragment extends Fragment {

	/**
	 * Variable that stores the number of seconds to refresh the metric data. 1 hour = (60s * 60m) = 3600 seconds
	 * 
	 */
	private static final int REFRESH_SECONDS = 60 * 60;

	/**
	 * Variable that stores the number of seconds to refresh the query bank ID. 24 hours = (60 minutes/hour * 60 s/min *
	 * 24 hours/day) = 86,400 seconds
	 * 
	 */
	private static final int QUERY_BANK_REFRESH_SECONDS = 60 * 60 * 24;

	/**
	 * Variable that stores how long to wait before timing out. This applies to connection timeout and to socket timeout.
	 * 
	 */
	private static final int TIMEOUT_SECONDS = 2 * 60;

	/**
	 * True if we are in the middle of doing an asynchronous operation. False if not.
	 * 
	 */
	private boolean working = false;

	/**
	 * Container the fragment is in. Null if no container.
	 */
	private ViewGroup container = null;

	/**
	 * Generates a Metric Fragment that shows the report for the specified store.
	 * 
	 * @param store Store to show report for.
	 * @return Generated fragment.
	 */
	public static MetricFragment newInstance(Store store) {
		// The store travels in the arguments bundle so onAttach can read it back after the
		// fragment is recreated.
		MetricFragment frag = new MetricFragment();

		Bundle args = new Bundle();
		args.putSerializable("store", store);
		frag.setArguments(args);

		return frag;
	}

	/**
	 * Store being queried.
	 * 
	 */
	private Store store = null;

	private StoreDao storeDao = null;

	/**
	 * Connection to Volusion admin.
	 * 
	 */
	private VolusionAdminConnection connection = null;

	/**
	 * Task used to load data.
	 * 
	 */
	private VolusionAdminTask task = null;

	/**
	 * Checks to see if the specified date was created longer than the specified number of seconds ago.
	 * 
	 * @param date Date to check.
	 * @param seconds Number of seconds
	 * @return True if date was created longer ago than the specified seconds. True if Null.
	 */
	static boolean isTooOld(Date date, int seconds) {
		// A null date counts as too old, so data that was never loaded is always due for a
		// refresh.
		boolean tooOld = true;

		if (date != null) {
			Calendar dateOfCreation = Calendar.getInstance();
			Calendar current = Calendar.getInstance();

			dateOfCreation.setTime(date);
			// Moves "now" back by the given number of seconds. For example, with a date two hours
			// ago and seconds of 3600, now minus one hour is after the date, so the result is
			// true.
			current.add(Calendar.SECOND, -seconds);
			tooOld = current.after(dateOfCreation);
		}

		return tooOld;
	}

	public void refresh() {
		refresh(false);
	}

	/**
	 * Starts a task only if none is running, a connection exists, and the report is forced, never
	 * updated or over an hour old. Failed loads also set lastUpdate, so a failure is not retried
	 * within the hour unless forced.
	 */
	public synchronized void refresh(boolean force) {
		// Start the report again if need.
		if (getTask() == null && !working
				&& (force || store.getReport().getLastUpdate() == null || isTooOld(store.getReport().getLastUpdate(), REFRESH_SECONDS))
				&& connection != null) {
			setTask(new VolusionAdminTask());
			getTask().execute();
		}
	}

	private void updateTextView(int id, CharSequence content) {
		TextView textView = (TextView)getView().findViewById(id);
		textView.setText(content);
	}

	private void updateTextView(int id, String original, DecimalFormat formatter) {
		if (original == null) updateTextView(id, "-");
		else {
			// Drops the fraction before formatting, so "1234.56" becomes "1,234", or "$1,234" with
			// the revenue formatter. Text that is not a number makes Double.valueOf throw.
			String formatted = formatter.format(Math.floor(Double.valueOf(original)));
			updateTextView(id, formatted);
		}
	}

	/**
	 * Updates the display with the values in the store report.
	 */
	synchronized void updateDisplay() {
		// Reads the store's report and writes it into the views. Missing values show "-", and the
		// error layout is shown only when the report failed.
		StoreReport report = getStore().getReport();
		View errorLayout = getView().findViewById(R.id.metricErrorLayout);

		Calendar today = Calendar.getInstance();

		String currencySymbol = report.getData().get("currency");
		if (currencySymbol == null) currencySymbol = "$";
		else currencySymbol = StringEscapeUtils.unescapeHtml(currencySymbol);

		// Formatters
		DecimalFormat ordersFormatter = new DecimalFormat("#,###");
		// The symbol is quoted so DecimalFormat treats it as literal text. Any single quote inside
		// it is doubled, because a lone quote would end the literal.
		DecimalFormat revenuesFormatter = new DecimalFormat("'" + currencySymbol.replaceAll("'", "''") + "'#,###");

		// Store Title
		if (report.getData().get("company") == null || report.getData().get("company").length() <= 0) {
			updateTextView(R.id.windowTitleTextView, getStore().getHost());
		} else {
			updateTextView(R.id.windowTitleTextView, report.getData().get("company"));
		}

		if (report.hasFailed()) {
			updateTextView(R.id.firstStatusTextView, "");
			updateTextView(R.id.secondStatusTextView, "");

			updateTextView(R.id.errorFirstStatusTextView, report.getFirstStatus());
			updateTextView(R.id.errorSecondStatusTextView, report.getSecondStatus());

			errorLayout.setVisibility(View.VISIBLE);
		} else {
			updateTextView(R.id.firstStatusTextView, report.getFirstStatus());
			if (report.getLastUpdate() == null) updateTextView(R.id.secondStatusTextView, "");
			else updateTextView(R.id.secondStatusTextView, new SimpleDateFormat("M/d/yyyy h:mm a")
					.format(report.getLastUpdate()));

			errorLayout.setVisibility(View.INVISIBLE);
		}

		// Current Year
		updateTextView(R.id.thisYearTextView, String.valueOf(today.get(Calendar.YEAR)));

		// Last Year
		updateTextView(R.id.lastYearTextView, String.valueOf(today.get(Calendar.YEAR) - 1));

		// Today Orders
		updateTextView(R.id.todayOrdersTextView, report.getData().get("todayorders"), ordersFormatter);

		// Today Revenue
		updateTextView(R.id.todayRevenueTextView, report.getData().get("todayrevenue"), revenuesFormatter);

		// This Month Orders
		updateTextView(R.id.thisMonthOrdersTextView, report.getData().get("thisyearmonthorders"), ordersFormatter);

		// This Month Revenue
		updateTextView(R.id.thisMonthRevenueTextView, report.getData().get("thisyearmonthrevenue"), revenuesFormatter);

		// This Year Orders
		updateTextView(R.id.thisYearOrdersTextView, report.getData().get("thisyearorders"), ordersFormatter);

		// This Year Revenue
		updateTextView(R.id.thisYearRevenueTextView, report.getData().get("thisyearrevenue"), revenuesFormatter);

		// Last Year Day Orders
		updateTextView(R.id.lastYearDayOrdersTextView, report.getData().get("lastyearthisdayorders"), ordersFormatter);

		// Last Year Day Revenue
		updateTextView(R.id.lastYearDayRevenueTextView, report.getData().get("lastyearthisdayrevenue"), revenuesFormatter);

		// Last Year Month Orders
		updateTextView(R.id.lastYearMonthOrdersTextView, report.getData().get("lastyearthismonthorders"), ordersFormatter);

		// Last Year Month Revenue
		updateTextView(R.id.lastYearMonthRevenueTextView, report.getData().get("lastyearthismonthrevenue"), revenuesFormatter);

		// Last Year Orders
		updateTextView(R.id.lastYearOrdersTextView, report.getData().get("lastyearorders"), ordersFormatter);

		// Last Year Revenue
		updateTextView(R.id.lastYearRevenueTextView, report.getData().get("lastyearrevenue"), revenuesFormatter);
	}

	/**
	 * Shows the work that is being done.
	 * 
	 */
	void startOperation() {
		ActivityView activityView = null;

		// The view is looked up outside the lock. Only the flag and the indicator change while
		// holding the fragment's monitor, which refresh also locks.
		if (getView() != null && getView().findViewById(R.id.activityView) != null) {
			activityView = (ActivityView)getView().findViewById(R.id.activityView);
		}

		synchronized (this) {
			working = true;

			if (activityView != null) activityView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes indication that work is being done.
	 * 
	 */
	void endOperation() {
		ActivityView activityView = null;

		if (getView() != null && getView().findViewById(R.id.activityView) != null) {
			activityView = (ActivityView)getView().findViewById(R.id.activityView);
		}

		synchronized (this) {
			working = false;

			if (activityView != null) activityView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Falls back to the container given through setContainer. The view is not attached here
		// because the framework adds it.
		View view = inflater.inflate(R.layout.metric, container == null ? this.container : container, false);

		((TextView)view.findViewById(R.id.windowTitleTextView)).setText(store.getHost());

		view.findViewById(R.id.pageIndicatorSpace).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).getPageIndicator().performClick();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		store = (Store)getArguments().getSerializable("store");
		// A new connection is built on every attach, using the store's credentials and the
		// two-minute timeout for both connect and read.
		connection = new VolusionAdminConnection(activity, store.getHost(), store.getUsername(), store.getPassword(), store.isSsl(), "UTF-8");
		connection.setUseMemoryOverIO(true);
		connection.setConnectionTimeout(TIMEOUT_SECONDS * 1000);
		connection.setSocketTimeout(TIMEOUT_SECONDS * 1000);

		try {
			storeDao = new StoreDao(activity.getApplicationContext());
		} catch (StoreDao.KeyLoadingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			// Persists the store, including its latest report and query bank state. A save failure
			// crashes rather than being ignored.
			storeDao.save(store);
		} catch (StoreDao.SavingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cancels with interruption and clears the field so a later refresh can start a new task.
		if (getTask() != null) {
			getTask().cancel(true);
			setTask(null);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		updateDisplay();

		// A task cancelled while the view was gone never reaches endOperation, so the busy
		// indicator and the working flag are reset here.
		if (working && getTask() == null) {
			endOperation();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (getTask() != null) {
			getTask().cancel(true);
			setTask(null);
		}
	}

	public Store getStore() {
		return store;
	}

	VolusionAdminConnection getConnection() {
		return connection;
	}

	synchronized VolusionAdminTask getTask() {
		return task;
	}

	synchronized void setTask(VolusionAdminTask task) {
		this.task = task;
	}

	StoreDao getStoreDao() {
		return storeDao;
	}

	/**
	 * Container for the Metric Fragment.
	 * 
	 * @return Container for the Metric Fragment, or null if there is no container.
	 */
	public ViewGroup getContainer() {
		return container;
	}

	/**
	 * Sets container for this fragment. No need to set if the fragment is already in a container.
	 * 
	 * @param container Container to place this fragment in.
	 */
	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	/**
	 * Tests if we are performing a long running operation. Long running operations include the logins or querying of
	 * the
	 * data.
	 * 
	 * @return True if we are performing a long running operation. False if we are not.
	 */
	public boolean isWorking() {
		return working;
	}

	/**
	 * {@link ModernAsyncTask} that loads up the data.
	 * 
	 */
	class VolusionAdminTask extends ModernAsyncTask<Void, Void, Map<String, String>> {
		private Map<String, String> results = null;

		/**
		 * Allows one re-login after a session error for the whole task.
		 */
		private boolean attemptLoginAgain = true;

		@Override
		protected Map<String, String> doInBackground(Void... params) {
			VolusionAdminConnection connection = getConnection();

			// The whole login, query bank and parse chain runs on this thread while holding the
			// connection's lock. The result is null whenever the chain failed.
			synchronized (connection) {
				try {
					// NoActivityException comes from getString when the fragment has been detached
					// mid-chain. The chain simply stops.
					login();
				} catch (NoActivityException e) {

				}
			}

			return results;
		}

		private void finished() {
			if (!isCancelled()) {
				StoreReport report = getStore().getReport();

				// Fill in status
				report.setFailed(false);
				report.setLastUpdate(new Date());
				report.setFirstStatus(getString(R.string.server_success_status));
				report.setSecondStatus("");

				// Fill in data under the fragment's lock, which updateDisplay and onSaveInstanceState hold
				synchronized (MetricFragment.this) {
					for (Map.Entry<String, String> result : results.entrySet())
						report.getData().put(result.getKey(), result.getValue());
				}

				// Save
				try {
					getStoreDao().save(getStore());
				} catch (StoreDao.SavingException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Handles a failure, retrying where possible and otherwise recording it in the report.
		 * 
		 */
		private void failed(Exception e) {
			// Logged even when cancelled. Status changes and saves happen only for tasks that were
			// not cancelled.
			Log.e(getClass().getName(), "Failed With Error", e);

			if (!isCancelled()) {
				VolusionAdminConnection connection = getConnection();
				StoreReport report = getStore().getReport();

				// Try logging in on certain types of errors
				if (e.getClass().getPackage().getName().equalsIgnoreCase("us.galvonex.taylor.exceptions")) {
					if (e instanceof SessionExpiredException || e instanceof NotLoggedInException) {
						if (attemptLoginAgain) {
							attemptLoginAgain = false;
							login();
							return;
						}
					} else if (e instanceof QueryBankMissingException) {
						// Clearing the id makes loginComplete create a new query bank instead of
						// running the missing one.
						getStore().setQueryBankId(null);
						getStore().setLastSaveQueryBank(null);

						try {
							getStoreDao().save(getStore());
						} catch (StoreDao.SavingException e1) {
							throw new RuntimeException(e1);
						}

						loginComplete();
						return;
					}

					try {
						connection.logout();
					} catch (Exception e1) {

					}

				}

				// Write out status
				if (e instanceof AuthenticationAttemptFailedException || e instanceof AuthenticationException) {
					report.setFirstStatus(getString(R.string.authentication_failure));
					report.setSecondStatus("");
				} else if (e instanceof PasswordExpiredException) {
					report.setFirstStatus(getString(R.string.password_expired_failure));
					report.setSecondStatus("");
				} else if (e instanceof AuthorizationException) {
					report.setFirstStatus(getString(R.string.authorization_failure));
					report.setSecondStatus("");
				} else if (e instanceof UpgradePlanException) {
					report.setFirstStatus(getString(R.string.upgrade_plan_failure));
					report.setSecondStatus(getString(R.string.upgrade_plan_correction));
				} else {
					report.setFirstStatus(getString(R.string.other_server_failure));
					report.setSecondStatus(getString(R.string.server_failure_status));
				}

				// Write out the report
				report.setFailed(true);
				// Setting lastUpdate on failure too keeps refresh from retrying for an hour.
				report.setLastUpdate(new Date());

				// Save
				try {
					getStoreDao().save(getStore());
				} catch (StoreDao.SavingException e1) {
					throw new RuntimeException(e1);
				}
			}
		}

		/**
		 * Processes the login to Volusion Admin.
		 * 
		 */
		private void login() {
			VolusionAdminConnection connection = getConnection();

			try {
				// Test login
				if (!connection.isLoggedIn()) connection.login();

				loginComplete();
			} catch (Exception e) {
				failed(e);
			}
		}

		/**
		 * To be run after the login completes.
		 * 
		 */
		@SuppressLint("DefaultLocale")
		private void loginComplete() {
			int offsetInSeconds;
			String sql;

			VolusionAdminConnection connection = getConnection();

			boolean useQueryBank = true;

			if (getStore().getQueryBankId() == null) useQueryBank = false;

			// The saved query bank is reused only if it has an id, was saved within the last 24
			// hours, and the time zone offset is unchanged since then.
			if (getStore().getLastSaveQueryBank() == null || isTooOld(getStore().getLastSaveQueryBank(), QUERY_BANK_REFRESH_SECONDS))
				useQueryBank = false;

			// Device might have been moved to a new time zone
			if (getStore().getLastSaveQueryBank() != null) {
				int currentOffsetInMilliseconds = getStore().getTimeZone().getOffset(new Date().getTime());
				int offsetWhenQueryBankSavedInMilliseconds = getStore().getTimeZone().getOffset(
						getStore().getLastSaveQueryBank().getTime());

				// The offset is baked into the SQL, so a time zone or daylight saving change means
				// the query bank must be rewritten.
				if (currentOffsetInMilliseconds != offsetWhenQueryBankSavedInMilliseconds) useQueryBank = false;
			}

			if (useQueryBank) {
				// Query bank is up to date for this saved date, just run it

				try {
					executeQueryBankComplete(connection.executeQueryBank(getStore().getQueryBankId(),
							us.galvonex.taylor.VolusionAdminConnection.QueryBankExportType.XML));
				} catch (Exception e) {
					failed(e);
				}
			} else {
				// Generate and save and execute query bank

				// Create SQL statement
				sql = getString(R.string.metric_sql);
				// Converts the offset to whole seconds. For example, -18000000 ms becomes -18000,
				// giving "DATEADD(second, -18000, GETUTCDATE())". Every "%s" in the SQL is
				// replaced.
				offsetInSeconds = Math.round(getStore().getTimeZone().getOffset(new Date().getTime()) / 1000);
				sql = sql.replace("%s", String.format("DATEADD(second, %d, GETUTCDATE())", offsetInSeconds));

				try {
					if (getStore().getQueryBankId() == null) {
						addQueryBankComplete(connection.addQueryBank(getString(R.string.query_bank_title), sql));
					} else {
						connection.saveQueryBank(getStore().getQueryBankId(), getString(R.string.query_bank_title), sql);

						saveQueryBankComplete();
					}
				} catch (Exception e) {
					failed(e);
				}
			}
		}

		/**
		 * To be run after a add Query Bank.
		 * 
		 */
		private void addQueryBankComplete(int queryBankId) {
			VolusionAdminConnection connection = getConnection();

			// Save
			getStore().setQueryBankId(queryBankId);
			getStore().setLastSaveQueryBank(new Date());
			try {
				getStoreDao().save(store);
			} catch (StoreDao.SavingException e) {
				throw new RuntimeException(e);
			}

			// Execute
			try {
				executeQueryBankComplete(connection.executeQueryBank(queryBankId,
						us.galvonex.taylor.VolusionAdminConnection.QueryBankExportType.XML));
			} catch (Exception e) {
				failed(e);
			}
		}

		/**
		 * To be run after a save Query Bank.
		 * 
		 */
		private void saveQueryBankComplete() {
			VolusionAdminConnection connection = getConnection();

			// Save
			getStore().setLastSaveQueryBank(new Date());
			try {
				getStoreDao().save(store);
			} catch (StoreDao.SavingException e) {
				throw new RuntimeException(e);
			}

			// Execute
			try {
				executeQueryBankComplete(connection.executeQueryBank(getStore().getQueryBankId(),
						us.galvonex.taylor.VolusionAdminConnection.QueryBankExportType.XML));
			} catch (Exception e) {
				failed(e);
			}
		}

		/**
		 * To be run after a Query Bank has been executed; parses its exported results.
		 * 
		 */
		private void executeQueryBankComplete(File results) {
			// Parse file
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setValidating(false);
				// Don't resolve external entities where the parser allows turning them off
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				Digester digester = new Digester(factory.newSAXParser());

				digester.setRules(new ExtendedBaseRules());

				// Each SAVED_EXPORT element becomes a map, and every child element adds its text
				// under its lower-cased element name. Repeated names keep the last value. The
				// lower-cased keys are the ones updateDisplay looks up.
				digester.addObjectCreate("Export/SAVED_EXPORT", HashMap.class);

				digester.addRule("Export/SAVED_EXPORT/*", new Rule() {

					@SuppressLint("DefaultLocale")
					public void body(String namespace, String name, String text) throws Exception {
						Map<String, String> map = (Map<String, String>)getDigester().peek();
						map.put(name.toLowerCase(), text);
					}
				});

				// The digester returns the first object it created, which here is the first
				// SAVED_EXPORT map.
				this.results = (Map<String, String>)digester.parse(results);
			} catch (Exception e) {
				failed(e);
				return;
			}

			finished();
		}

		@Override
		protected void onPreExecute() {
			if (!isCancelled()) startOperation();
		}

		private String getString(int id) {
			// Fragment.getString needs an attached activity. This exception lets doInBackground
			// abandon the chain quietly.
			if (getActivity() == null) throw new NoActivityException();
			else return MetricFragment.this.getString(id);
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			// Always clears the task, even when cancelled, so refresh can start a new one. The
			// display is touched only for tasks that were not cancelled.
			setTask(null);

			if (!isCancelled()) {
				updateDisplay();
				endOperation();
			}
		}
	}
}
