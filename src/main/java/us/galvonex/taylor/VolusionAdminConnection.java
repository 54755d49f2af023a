package us.galvonex.taylor;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.httpclient.CircularRedirectException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

import us.galvonex.taylor.exceptions.AlreadyLoggedInException;
import us.galvonex.taylor.exceptions.AuthenticationAttemptFailedException;
import us.galvonex.taylor.exceptions.AuthenticationException;
import us.galvonex.taylor.exceptions.AuthorizationException;
import us.galvonex.taylor.exceptions.AuthorizedPaymentCaptureException;
import us.galvonex.taylor.exceptions.ChangePasswordFailedException;
import us.galvonex.taylor.exceptions.ContentTypeIncorrectException;
import us.galvonex.taylor.exceptions.HttpStatus500LevelException;
import us.galvonex.taylor.exceptions.IncorrectHttpStatusException;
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
import us.galvonex.taylor.exceptions.SessionExpiredException;
import us.galvonex.taylor.exceptions.UnknownVersionException;
import us.galvonex.taylor.exceptions.UpgradePlanException;
import us.galvonex.taylor.exceptions.VolusionAdminException;
import us.galvonex.taylor.exceptions.VolusionErrorException;
import us.galvonex.taylor.http.GetMethod;
import us.galvonex.taylor.http.HttpMethod;
import us.galvonex.taylor.http.PostMethod;
import us.galvonex.taylor.io.File;

/**
 * Connection to the Volusion's administration section used to perform admin
 * level operations.
 */
public class VolusionAdminConnection {

	/**
	 * Customer identifier retrieval pattern expression.
	 */
	public static final String CUSTOMER_ID_REGULAR_EXPRESSION = "(?i)var\\ adm\\_loggedinas\\_customerid\\ \\=\\ \\'(\\d+)\\'";
	/**
	 * Authorization error has occurred pattern expression.
	 */
	public static final String AUTHORIZATION_ERROR_OCCURRED_REGULAR_EXPRESSION = "(?i)You\\ do\\ not\\ have\\ access\\ to\\ this\\ page\\.";

	/**
	 * Form submission token retrieval pattern expression.
	 */
	public static final String FORM_SUBMISSION_TOKEN_REGULAR_EXPRESSION = "(?i)<input type\\=\"hidden\" name\\=\"NOSAVE___Form_Submission_Token\" id\\=\"NOSAVE___Form_Submission_Token\"(?:\\s+)value\\=\\\"(.+)\\\" />";

	/**
	 * Error occurred pattern expression.
	 */
	public static final String ERROR_OCCURRED_REGULAR_EXPRESSION = "(?i)\\<table\\ width\\=500\\ border\\=0\\ cellpadding\\=10\\ cellspacing\\=3\\ bgcolor\\=\\#CC0000\\>\\<tr\\>\\<td\\ bgcolor\\=\\#FFFFFF\\>\\<font\\ color\\=\\#FFFFFF\\ face\\=sans-serif\\>\\<strong\\>\\<font\\ color\\=\\#CC0000\\>An\\ error\\ has\\ occurred\\.\\<\\/font\\>\\<\\/strong\\>\\<\\/font\\>\\ Please\\ try\\ your\\ request\\ again,\\ or\\ contact\\ customer\\ service\\ for\\ assistance\\.\\ Thank\\ you\\.\\<br\\>\\<font\\ color\\=999999\\>Please\\ provide\\ Reference\\ \\#(\\d+)\\ if\\ contacting\\ customer\\ service\\.\\<\\/font\\>\\<\\/td\\>\\<\\/tr\\>\\<\\/table\\>";

	/**
	 * Empty export pattern expression.
	 */
	public static final String EMPTY_EXPORT_REGULAR_EXPRESSION = "(?i)(Your\\ SAVED_EXPORT\\ table\\ is\\ empty\\.)|(There\\ were\\ no\\ results\\ returned\\ for\\ your\\ export\\.)|(There\\ were\\ no\\ records\\ returned\\ for\\ your\\ export\\.)";

	/**
	 * Session expired pattern expression.
	 */
	public static final String SESSION_EXPIRED_REGULAR_EXPRESSION = "(?i)\\>Your\\ session\\ has\\ expired\\.\\ Please\\ login\\ again\\.\\<";

	/**
	 * Time out export pattern expression.
	 */
	public static final String TIME_OUT_EXPORT_REGULAR_EXPRESSION = "(?i)\\<span\\ style\\=\"background\\-color\\:\\#FFFF00\"\\>\\<b\\>Your\\ SQL\\ is\\ invalid\\:\\<\\/b\\>\\ Timeout\\ expired\\<\\/span\\>";

	/**
	 * Invalid SQL export pattern expression.
	 */
	public static final String INVALID_SQL_EXPORT_REGULAR_EXPRESSION = "(?i)\\<span\\ style\\=\"background\\-color\\:\\#FFFF00\"\\>\\<b\\>Your\\ SQL\\ is\\ invalid\\:\\<\\/b\\>\\ (.+)\\<\\/span\\>";

	/**
	 * Incorrect sign in pattern expression.
	 */
	public static final String LOGIN_FAILURE_REGULAR_EXPRESSION = "(?i)\\<TABLE\\ CELLSPACING\\=10\\ CELLPADDING\\=2\\ BORDER\\=0\\>\\<TR\\>\\<TD\\ BGCOLOR\\=#ffcc00\\>\\<TABLE\\ CELLSPACING\\=0\\ CELLPADDING\\=10\\ BORDER\\=0\\ BGCOLOR\\=#FFFFCC\\>\\<TR\\>\\<TD\\ align\\=\"left\"\\>\\<IMG\\ SRC\\=\"\\/a\\/a\\/i\\/error_alert.gif\"\\>\\<\\/TD\\>\\<TD\\ align\\=\"left\"\\>\\<font\\ color\\=\"#000000\"\\>\\<b\\>\\<li(?:(\\ .+)?)\\>(.+[^?:(\\<\\/li\\>)])(?:(\\<\\/li\\>)?)\\<\\/b\\>\\<\\/font\\>\\<\\/TD\\>\\<\\/TR\\>\\<\\/TABLE\\>\\<\\/TD\\>\\<\\/TR\\>\\<\\/TABLE\\>";

	/**
	 * Invalid account pattern expression.
	 */
	public static final String INVALID_ACCOUNT_REGULAR_EXPRESSION = "(?i)Sorry,\\ the\\ email\\ address\\ or\\ password\\ you\\ typed\\ is\\ invalid\\.\\ Please\\ try\\ again\\.";

	/**
	 * Password expired message pattern expression.
	 */
	public static final String PASSWORD_EXPIRED_REGULAR_EXPRESSION = "(?i)You\\ have\\ not\\ changed\\ your\\ administrator\\ password\\ for\\ 3\\ months\\.\\ Please\\ change\\ your\\ password\\ below\\ to\\ continue\\.\\.\\.";

	/**
	 * Expired account pattern expression.
	 */
	public static final String EXPIRED_ACCOUNT_REGULAR_EXPRESSION = "(?i)Your\\ password\\ has\\ expired\\.";

	/**
	 * Payments do not exist pattern expression.
	 */
	public static final String NO_PAYMENT_LOGS_REGULAR_EXPRESSION = "(?i)There\\ are\\ currently\\ no\\ payments\\ applied\\ to\\ this\\ order\\.";

	/**
	 * Order not found pattern expression.
	 */
	public static final String ORDER_NOT_FOUND_REGULAR_EXPRESSION = "(?i)OrderID\\ (\\d+)\\ not\\ found\\.";

	/**
	 * Key could not be sent pattern expression.
	 */
	public static final String PRODUCT_KEY_NOT_SENT_REGULAR_EXPRESSION = "(?i)Key\\ could\\ not\\ be\\ sent\\.\\ No\\ available\\ keys\\ were\\ found\\.";

	/**
	 * New password has invalid value pattern expression.
	 */
	public static final String PASSWORD_INVALID_REGULAR_EXPRESSION = "(?i)\\>Your\\ password\\ must\\ be\\ at\\ least\\ 8\\ characters\\ in\\ length,\\ and\\ contain\\ at\\ least\\ 1\\ number,\\ and\\ 1\\ letter\\.\\<";

	/**
	 * New password has a repeated value pattern expression.
	 */
	public static final String PASSWORD_REPEATED_REGULAR_EXPRESSION = "(?i)\\>For\\ your\\ security,\\ your\\ new\\ administrator\\ password\\ must\\ be\\ a\\ password\\ that\\ you\\ have\\ NOT\\ used\\ in\\ the\\ past\\.\\<";

	/**
	 * Password value retrieval after a change.
	 */
	public static final String PASSWORD_REGULAR_EXPRESSION = "(?i)\\<input\\ (?:.*)type\\=\"text\"\\ name\\=\"Password\"(?:.*)value=\"(.{1,20})(?:\\s*)\"\\>";

	/**
	 * Severe error that had occurred pattern expression.
	 */
	public static final String SEVERE_ERROR_OCCURRED_REGULAR_EXPRESSION = "(?i)\\<br\\>\\<font\\ color\\=\"\\#999999\"\\>Please\\ provide\\ Reference\\ \\#(\\d+)\\ if\\ contacting\\ customer\\ service\\.\\<\\/font\\>";

	/**
	 * Temporary file name prefix for administration page responses.
	 */
	public static final String ADMIN_FILE_PREFIX = "volusion-admin";

	/**
	 * Temporary file name suffix for administration page responses.
	 */
	public static final String ADMIN_FILE_SUFFIX = ".html";

	/**
	 * Temporary file name prefix for saved export files.
	 */
	public static final String SAVED_EXPORT_FILE_PREFIX = "saved-export";

	/**
	 * Store the pattern that will be used to retrieve the saved export link for
	 * the Winter '09 version.
	 */
	public static final String VERSIONW09_SAVED_EXPORT_REGULAR_EXPRESSION = "(?i)href\\=\\\"(/delivery\\.asp\\?DataFile\\=SAVED_EXPORT_(.+)\\.((xml)|(csv)|(txt)))\"";

	/**
	 * Store the pattern that will be used to ensure the Winter '09 version out
	 * of the group of versions.
	 */
	public static final String VERSIONW09_VERSION_CHECK_1 = "(?i)\\<a\\ class\\=\"link_cancel\"\\ id\\=\"admDashboardLink\"\\ href\\=\"\\/admin\\/dashboard\\.asp\"\\>Dashboard\\<\\/a\\>";

	/**
	 * Store the pattern that will be used to ensure the Winter '09 version out
	 * of the group of versions.
	 */
	public static final String VERSIONW09_VERSION_CHECK_2 = "(?i)\\<a\\ class\\=\"link_cancel\"\\ href\\=\"\\/login\\.asp\\?logout\\=yes\"\\ onClick\\=\"exitTracker\\._trackEvent\\('Click','Admin Logout',1\\)\\;\"\\>Log\\ out\\<\\/a\\>";

	/**
	 * Stores the pattern used to retrieve the query bank IDs of the Winter '09
	 * version.
	 */
	public static final String VERSIONW09_QUERY_BANK_IDS_REGULAR_EXPRESSION = "(?i)\\<input\\ type\\=\"radio\"\\ (?:.*)name\\=\"QB_ID\"\\ value\\=\"(\\d+)\"";

	/**
	 * Store the pattern that will be used to retrieve the saved export link for
	 * the 13.0 version.
	 */
	public static final String VERSION13_SAVED_EXPORT_REGULAR_EXPRESSION = "(?i)href\\=\\\"(/delivery\\.asp\\?DataFile\\=SAVED_EXPORT_(.+)\\.((xml)|(csv)|(txt)))\"";

	/**
	 * Store the pattern that will be used to ensure the 13.0 version out of the
	 * group of versions.
	 */
	public static final String VERSION13_VERSION_CHECK = "(?i)\\<a\\ data\\-bind\\=\".*?\\'\\/admin\\/dashboard\\.asp\\'.*?\\>";

	/**
	 * Store the pattern that will be used to ensure the 13.0 version out of the
	 * group of versions.
	 */
	public static final String VERSION13_0_VERSION_CHECK_2 = "(?i)href\\=\"\\/login\\.asp\\?logout\\=yes\"\\>Log\\ out\\<\\/a\\>";

	/**
	 * Store the pattern that will be used to ensure the 13.0 version out of the
	 * group of versions.
	 */
	public static final String VERSION13_0_VERSION_CHECK_3 = "(?i)src=\"\\/a\\/a\\/v13\\/i\\/volusion_logo\\.png\"";

	/**
	 * Stores the pattern used to retrieve the query bank IDs of the 13.0
	 * version.
	 */
	public static final String VERSION13_QUERY_BANK_IDS_REGULAR_EXPRESSION = "(?i)\\<option\\ value\\=\"(\\d+)\"\\ data\\-filetype\\=\"(?:(?:CSV|TAB|PIPE|XML)?)\"\\>(?:.*)\\</option\\>";

	/**
	 * Store the pattern that will be used to retrieve the saved export link for
	 * the 13.1 version.
	 */
	public static final String VERSION13_1_SAVED_EXPORT_REGULAR_EXPRESSION = "(?i)href\\=\\\"(/delivery\\.asp\\?DataFile\\=SAVED_EXPORT_(.+)\\.((xml)|(csv)|(txt)))\"";

	/**
	 * Store the pattern that will be used to ensure the 13.1 version out of the
	 * group of versions.
	 */
	public static final String VERSION13_1_VERSION_CHECK_2 = "(?i)href\\=\"\\/login\\.asp\\?logout\\=yes\"\\>Log\\ out\\<\\/a\\>";

	/**
	 * Store the pattern that will be used to ensure the 13.1 version out of the
	 * group of versions.
	 */
	public static final String VERSION13_1_VERSION_CHECK_3 = "(?i)\\<svg\\ class\\=\"vp\\-logo\\-svg\"\\>";

	/**
	 * Stores the pattern used to retrieve the query bank IDs of the 13.1
	 * version.
	 */
	public static final String VERSION13_1_QUERY_BANK_IDS_REGULAR_EXPRESSION = "(?i)\\<option\\ value\\=\"(\\d+)\"\\ data\\-filetype\\=\"(?:(?:CSV|TAB|PIPE|XML)?)\"\\>(?:.*)\\</option\\>";

	/**
	 * Stores the customer ID discovered after the last sign in operation.
	 */
	private Integer customerId = null;

	/**
	 * Stores the version discovered after the last sign in operation.
	 */
	private VolusionVersion version = null;

	/**
	 * Stores the username to use for the login.
	 */
	private String username = null;

	/**
	 * Stores the password to use for the login.
	 */
	private String password = null;

	/**
	 * Stores the host name of the instance of Volusion.
	 */
	private String host = null;

	/**
	 * Store whether to access Volusion over SSL or not.
	 */
	private boolean ssl = false;

	/**
	 * Stores the character encoding to use.
	 */
	private String characterEncoding = "UTF-8";

	/**
	 * Stores the connection the administration section that will be closed.
	 */
	private HttpClient client = null;

	/**
	 * Store whether to use memory over IO or not.
	 */
	private boolean useMemoryOverIO = false;

	/**
	 * Stores the URI resource base where all operations will occur under.
	 */
	private URI uri = null;

	/**
	 * Stores the user agent that will be used for the HTTP communications.
	 */
	public static String USER_AGENT = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Sample Vendor Connector 1.4.2)";

	/**
	 * Stores the maximum amount of redirects allowed to occur.
	 */
	public static int MAXIMUM_REDIRECT_DEPTH = 10;

	/**
	 * Stores the connection timeout in milliseconds, Zero means the timeout is
	 * not used.
	 */
	public static int CONNECTION_TIMEOUT = 300000;

	/**
	 * Stores the socket timeout in milliseconds, Zero means the timeout is not
	 * used.
	 */
	public static int SOCKET_TIMEOUT = 600000;

	/**
	 * Creates an escaped URI from the specified string.
	 * 
	 * @param uri
	 *            the escaped URI string
	 * @return the URI that was created
	 */
	protected static URI createURI(String uri) {
		try {
			// The string must already be escaped. The static URI constants are built with this, so
			// a bad literal fails class initialisation.
			return new URI(uri, true);
		} catch (URIException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Executes the HTTP method and follows the redirects as GET requests.
	 * 
	 * @param client
	 *            the HTTP client to execute with
	 * @param method
	 *            the HTTP method to execute
	 * @return the last HTTP method that was executed
	 * @throws IOException
	 */
	protected static HttpMethod executeGetMethodWithRedirects(HttpClient client, HttpMethod method) throws IOException {
		return _executeGetMethodWithRedirects(client, method, 0);
	}

	/**
	 * Executes the HTTP method and follows the redirects as GET requests until
	 * the maximum redirect depth is reached.
	 * 
	 * @param client
	 *            the HTTP client to execute with
	 * @param method
	 *            the HTTP method to execute
	 * @param depth
	 *            the current redirect depth
	 * @return the last HTTP method that was executed
	 * @throws IOException
	 */
	private static HttpMethod _executeGetMethodWithRedirects(HttpClient client, HttpMethod method, int depth) throws IOException {

		// stop endless redirects
		if (depth > MAXIMUM_REDIRECT_DEPTH) {
			// depth starts at 0 and grows by one per redirect, so at most MAXIMUM_REDIRECT_DEPTH
			// redirects are followed. With 10, an eleventh Location header throws, after 11
			// requests.
			throw new CircularRedirectException("The maximum redirect depth was reached and will not continue");
		}

		// Redirects are followed by hand so every hop is re-sent as a GET, even after a POST, and
		// so the count can be limited here.
		method.setFollowRedirects(false);
		client.executeMethod(method);

		// follow the redirect location
		if (method.getResponseHeader("Location") != null
				&& (method.getStatusCode() == 301 || method.getStatusCode() == 302 || method.getStatusCode() == 303 || method.getStatusCode() == 307)) {

			// Only 301, 302, 303 and 307 with a Location header are followed. Any other status,
			// 304 included, is returned as is.
			URI location = createURI(method.getResponseHeader("Location").getValue());
			// A relative Location is resolved against the URI of the request that answered it, not
			// the base host.
			URI target = location.isRelativeURI() ? new URI(method.getURI(), location) : location;

			try {
				// The answered hop's body is not needed, so its connection is handed back before
				// the next request. A failure to release must not abort the chain.
				method.releaseConnection();
			} catch (Exception e) {
				// ignore failure
			}

			GetMethod redirect = new GetMethod(target.toString());
			// Carries the very first URI down the chain so the final method reports where the
			// chain started; checkForLogout relies on that.
			redirect.setOriginalURI(method.getOriginalURI());
			// The returned method is the last hop; the earlier ones are already released.
			method = _executeGetMethodWithRedirects(client, redirect, depth + 1);
		}

		return method;
	}

	/**
	 * Login URI step 1.
	 */
	public static final URI LOGIN_STEP_1_URI = createURI("/admin/");
	/**
	 * Login URI step 2.
	 */
	public static final URI LOGIN_STEP_2_URI = createURI("/login.asp");

	/**
	 * Signout URI step 1.
	 */
	public static final URI LOGOUT_STEP_1_URI = createURI("/login.asp?logout=yes");

	/**
	 * Get Query Bank IDs URI step 1.
	 */
	public static final URI GETQUERYBANKIDS_STEP_1_URI = createURI("/admin/db_export.asp?QueryBank=Y");

	/**
	 * Create Query Bank URI step 1.
	 */
	public static final URI ADDQUERYBANK_STEP_1_URI = createURI("/admin/AdminDetails_Generic.asp?Table=QueryBank&SafeMode=ADD");

	/**
	 * Create Query Bank URI step 2.
	 */
	public static final URI ADDQUERYBANK_STEP_2_URI = createURI("/admin/AdminDetails_Generic.asp?Table=QueryBank&Page=&ID=&SafeMode=ADD");

	/**
	 * Delete Query Bank URI step 2.
	 */
	public static final URI DELETEQUERYBANK_STEP_2_URI = createURI("/admin/AdminDetails_Generic.asp?table=QueryBank&ID=");

	/**
	 * Delete Query Bank URI step 3.
	 */
	public static final URI DELETEQUERYBANK_STEP_3_URI = createURI("/admin/AdminDetails_Generic.asp?Table=QueryBank&Page=&SafeMode=&ID=");

	/**
	 * Query Bank save URI step 2.
	 */
	public static final URI SAVEQUERYBANK_STEP_2_URI = createURI("/admin/AdminDetails_Generic.asp?table=QueryBank&ID=");

	/**
	 * Query Bank save URI step 3.
	 */
	public static final URI SAVEQUERYBANK_STEP_3_URI = createURI("/admin/AdminDetails_Generic.asp?Table=QueryBank&Page=&SafeMode=&ID=");

	/**
	 * Execute Query Bank URI step 1.
	 */
	public static final URI EXECUTEQUERYBANK_STEP_1_URI = createURI("/admin/db_export.asp?QueryBank=Y");

	/**
	 * Execute Query Bank URI step 2.
	 */
	public static final URI EXECUTEQUERYBANK_STEP_2_URI = createURI("/admin/db_export.asp");

	/**
	 * Query Bank ID regular expression.
	 */
	public static final String QUERY_BANK_URL_ID_REGULAR_EXPRESSION = "(?i)(?:&*)ID\\=(\\d+)(?:&*)";

	/**
	 * Order edit URI.
	 */
	public static final URI EDIT_ORDER_URI = createURI("/admin/AdminDetails_ProcessOrder.asp?table=Orders&ID=");

	/**
	 * Latest payment log authorized payment transaction id regular expression.
	 */
	public static final String AUTHORIZED_PAYMENT_TRANSACTION_ID_REGULAR_EXPRESSION = "(?i)<select\\ name\\=\"Apply_Pay_Result_(\\w+)\"";

	/**
	 * Latest payment log entry amount regular expression template.
	 */
	public static final String LATEST_PAYMENT_LOG_ENTRY_AMOUNT_REGULAR_EXPRESSION_TEMPLATE = "(?i)<input\\ type\\=\"text\"\\ [^>]*name\\=\"Pay_Amount_{0}\"\\ [^>]*value\\=\"([\\d,]+\\.\\d\'{\'1,4\'}\')\"";

	/**
	 * Latest payment log ready for capture regular expression template.
	 */
	public static final String LATEST_PAYMENT_LOG_CAPTURE_READY_REGULAR_EXPRESSION_TEMPLATE = "(?is)<input\\ [^>]*name\\=\"Pay_Amount_{0}\"\\ [^>]*value\\=\"{1}\"\\ [^>]*>[\\s\\n\\r]*<select\\ [^>]*name\\=\"Apply_Pay_Result_{0}\"\\ [^>]*>[\\s\\n\\r]*<option\\ value\\=\"CAPTURE\">CAPTURE<\\/option>";

	/**
	 * Capture latest payment log ready for refund regular expression template.
	 */
	public static final String LATEST_PAYMENT_LOG_CREDIT_READY_REGULAR_EXPRESSION_TEMPLATE = "(?is)<tr\\ [^>]*id\\=\"pl0b\"\\ .*<input\\ [^>]*name\\=\"Pay_Amount_{0}\"\\ [^>]*value\\=\"{1}\"\\ [^>]*>[\\s\\n\\r]*<select\\ [^>]*name\\=\"Apply_Pay_Result_{0}\"\\ [^>]*>[\\s\\n\\r]*<option\\ value\\=\"VOID\">VOID<\\/option>";

	/**
	 * Missing record pattern expression.
	 */
	public static final String MISSING_RECORD_REGULAR_EXPRESSION = "(?i)The\\ record\\ you\\ were\\ attempting\\ to\\ view\\ does\\ not\\ exist.";

	/**
	 * Upgrade plan URI.
	 */
	public static final URI UPGRADE_PLAN_URI = createURI("/admin/UpgradeYourPlanLanding.asp");

	/**
	 * Change password step 1.
	 */
	public static final URI CHANGEPASSWORD_STEP_1_URI = createURI("/admin/AdminDetails_Generic.asp?Table=Customers&Page=&SafeMode=&ID=");

	/**
	 * Change password step 2.
	 */
	public static final URI CHANGEPASSWORD_STEP_2_URI = CHANGEPASSWORD_STEP_1_URI;

	/**
	 * Discover the Volusion version. This is done by looking at a series of
	 * patterns until only one pattern exists in the page.
	 * 
	 * @param response
	 *            the HTTP response to retrieve the version from
	 * @return the Volusion version
	 * @throws IOException
	 */
	protected VolusionVersion discoverVersion(File response) throws IOException {

		// check for the version
		Map<VolusionVersion, String[]> pVersion = new HashMap<VolusionVersion, String[]>();
		// Versions are eliminated, not picked: a version stays a candidate until one of its
		// patterns is missing from the page. THIRTEEN and THIRTEEN_ONE share the text of their
		// first two patterns, so only the third, the logo markup, tells them apart.
		Set<VolusionVersion> pPotential = new HashSet<VolusionVersion>();
		pVersion.put(VolusionVersion.WINTER_09, new String[] { VERSIONW09_VERSION_CHECK_1, VERSIONW09_VERSION_CHECK_2 });
		pVersion.put(VolusionVersion.THIRTEEN, new String[] { VERSION13_VERSION_CHECK, VERSION13_0_VERSION_CHECK_2, VERSION13_0_VERSION_CHECK_3 });
		pVersion.put(VolusionVersion.THIRTEEN_ONE, new String[] { VERSION13_VERSION_CHECK, VERSION13_1_VERSION_CHECK_2, VERSION13_1_VERSION_CHECK_3 });
		// Length of the longest pattern list, 3 here. Round i tests pattern i of every version
		// still in the running.
		int maxVersionChecks = 0;
		VolusionVersion version = null;

		for (VolusionVersion potential : pVersion.keySet()) {
			pPotential.add(potential);
			maxVersionChecks = maxVersionChecks < pVersion.get(potential).length ? pVersion.get(potential).length : maxVersionChecks;
		}

		for (int i = 0; i < maxVersionChecks; i++) {

			for (VolusionVersion potential : pVersion.keySet()) {

				if (pPotential.contains(potential)) {

					// WINTER_09 has two patterns, so round 3 skips it and it stays a candidate if
					// its first two matched.
					if (i < pVersion.get(potential).length) {
						// Each test scans the page with a one-line window, so a pattern split over
						// two lines is not found.
						if (findInFile(response, Pattern.compile(pVersion.get(potential)[i])) == null) {
							// Removing is fine during the loop, which walks pVersion's keys rather
							// than pPotential.
							pPotential.remove(potential);
						}
					}
				}
			}

			// Stop early once every version is ruled out.
			if (pPotential.isEmpty()) {
				break;
			}

		}

		// Exactly one survivor is required. None or several gives null, which login() turns into
		// UnknownVersionException. Only WINTER_09, THIRTEEN or THIRTEEN_ONE can come out of here.
		if (pPotential.size() <= 1 && !pPotential.isEmpty()) {
			version = pPotential.iterator().next();
		}
		return version;
	}

	/**
	 * Checks the login response for account issues.
	 * 
	 * @param method
	 *            the login method that was performed
	 * @param response
	 *            the login response to check
	 * @param loginURI
	 *            the URI of the login page
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForAccountIssues(HttpMethod method, File response, URI loginURI) throws IOException, VolusionAdminException {

		// check for invalid account
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.INVALID_ACCOUNT_REGULAR_EXPRESSION));
		// The explicit invalid-account and expired-password messages are checked before the
		// back-at-login test, so they get their own exception even when the page is the login
		// page.
		if (m != null) {
			throw new AuthenticationException("Could not login into account because \"email address or password you typed is invalid\"");
		}

		// check for expired account
		m = findInFile(response, Pattern.compile(VolusionAdminConnection.EXPIRED_ACCOUNT_REGULAR_EXPRESSION));
		if (m != null) {
			throw new PasswordExpiredException("Could not login into account because account password has expired");
		}

		// make sure we were not brought back to the login page
		if (method.getURI().equals(loginURI)) {
			// check for incorrect login
			m = findInFile(response, Pattern.compile(VolusionAdminConnection.LOGIN_FAILURE_REGULAR_EXPRESSION));
			// groupCount() is fixed by the pattern, which has three groups, so any match takes
			// this branch. Group 2 is the text of the list item in the error box.
			if (m != null && m.groupCount() > 1) {
				throw new AuthenticationException("Could not login into account because \"" + m.group(2) + "\"");
			} else {
				// Back at the login page without a recognised message.
				throw new AuthenticationAttemptFailedException("Could not login into account because login attempt was brought back to login page");
			}
		}

	}

	/**
	 * Check the payment logs for issues.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @throws IOException
	 * @throws AuthorizedPaymentCaptureException
	 */
	protected void checkForAuthorizedPaymentLogIssues(File response) throws IOException, AuthorizedPaymentCaptureException {
		// Checked before any token or transaction parsing, which would otherwise fail with a less
		// specific ParsingException.
		if (findInFile(response, Pattern.compile(NO_PAYMENT_LOGS_REGULAR_EXPRESSION)) != null) {
			throw new AuthorizedPaymentCaptureException("Authorized payment could not be captured for order. No payment logs found.");
		}
	}

	/**
	 * Checks for payment capture issues.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @param transactionId
	 *            the authorized payment transaction ID
	 * @param amount
	 *            the authorized payment amount
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForAuthorizedPaymentPostCaptureIssues(File response, String transactionId, String amount) throws IOException, VolusionAdminException {

		Integer maxAnalyzeFileIterations = 50;
		// The window is 51 lines because the DOTALL pattern runs from the row with id pl0b through
		// the payment input to a VOID option for the same transaction and amount. VOID must now be
		// offered where CAPTURE was. The pattern has no groups, so groupCount() is 0 for these
		// inputs: the id is word characters and the amount digits, commas and a dot.
		Matcher m = findInFile(response, Pattern.compile(MessageFormat.format(LATEST_PAYMENT_LOG_CREDIT_READY_REGULAR_EXPRESSION_TEMPLATE, transactionId, amount)), maxAnalyzeFileIterations);

		// check for the object being found
		if (m == null || m.groupCount() != 0) {
			throw new ParsingException("Attempted authorized payment capture was unsuccessful for this order, unable to void transaction.");
		}

	}

	/**
	 * Checks for payment capture issues.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @param transactionId
	 *            the authorized payment transaction ID
	 * @param amount
	 *            the authorized payment amount
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForAuthorizedPaymentPreCaptureIssues(File response, String transactionId, String amount) throws IOException, VolusionAdminException {

		Integer maxAnalyzeFileIterations = 4;
		// A five-line window, since the amount input and the select after it may sit on separate
		// lines. CAPTURE must be the first option of the select for this exact transaction and
		// amount.
		Matcher m = findInFile(response, Pattern.compile(MessageFormat.format(LATEST_PAYMENT_LOG_CAPTURE_READY_REGULAR_EXPRESSION_TEMPLATE, transactionId, amount)), maxAnalyzeFileIterations);

		// check for the object being found
		if (m == null || m.groupCount() != 0) {
			throw new ParsingException("Payment capture is not available for this order.");
		}

	}

	/**
	 * Checks the change password response for issues.
	 * 
	 * @param method
	 *            the method that was performed
	 * @param response
	 *            the change password response to check
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForChangePasswordIssues(HttpMethod method, File response) throws IOException, VolusionAdminException {

		// check for invalid password
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.PASSWORD_INVALID_REGULAR_EXPRESSION));
		// Both server messages are checked before the destination test, so the caller gets the
		// specific reason rather than ChangePasswordFailedException. The destination test needs
		// Is_Quick_Edit_Window=N in the final query, in any case.
		if (m != null) {
			throw new PasswordInvalidException("Password is not valid \"must be at least 8 characters in length, and contain at least 1 number, and 1 letter.\"");
		}

		// check for repeated password
		m = findInFile(response, Pattern.compile(VolusionAdminConnection.PASSWORD_REPEATED_REGULAR_EXPRESSION));
		if (m != null) {
			throw new PasswordRepeatedException("Password has been repeated \"new administrator password must be a password that you have NOT used in the past.\"");
		}

		// check to see if we were brought to the expected destination
		if (method.getURI().getQuery() == null || !method.getURI().getQuery().toLowerCase().contains("Is_Quick_Edit_Window=N".toLowerCase())) {
			// password change failed
			throw new ChangePasswordFailedException("Destination after password change incorrect");
		}

	}

	/**
	 * Check for common problems when examining the page.
	 * 
	 * @param response
	 *            the page to examine
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForCommonIssues(HttpMethod method, File response) throws IOException, VolusionAdminException {

		// check for session timeout
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.SESSION_EXPIRED_REGULAR_EXPRESSION));
		// Session expiry is checked first; method() catches SessionExpiredException and clears the
		// login state.
		if (m != null) {
			throw new SessionExpiredException("Login session has expired");
		}

		// check for timeout
		Pattern pTimeOut = Pattern.compile(VolusionAdminConnection.TIME_OUT_EXPORT_REGULAR_EXPRESSION);

		// Must stay ahead of the invalid-SQL check. The timeout message uses the same "Your SQL is
		// invalid:" markup and would otherwise come out as an SQLException carrying "Timeout
		// expired".
		m = findInFile(response, pTimeOut);
		if (m != null) {
			throw new VolusionErrorException("Time out occurred");
		}

		// check for invalid SQL
		Pattern pInvalidSQL = Pattern.compile(VolusionAdminConnection.INVALID_SQL_EXPORT_REGULAR_EXPRESSION);

		m = findInFile(response, pInvalidSQL);
		if (m != null) {
			// group(1) is the server's error text, up to the last </span> on that line.
			throw new SQLException("Invalid SQL with this error: " + m.group(1));
		}

		// check for error occurred
		Pattern pErrorOccured = Pattern.compile(VolusionAdminConnection.ERROR_OCCURRED_REGULAR_EXPRESSION);

		m = findInFile(response, pErrorOccured);
		if (m != null) {
			throw new VolusionErrorException("Volusion internal error with reference #" + m.group(1));
		}

		// check for severe error occurred
		Pattern pSevereErrorOccured = Pattern.compile(VolusionAdminConnection.SEVERE_ERROR_OCCURRED_REGULAR_EXPRESSION);

		m = findInFile(response, pSevereErrorOccured);
		if (m != null) {
			throw new VolusionErrorException("Volusion severe internal error with reference #" + m.group(1));
		}

		// check for authorization issues
		Pattern pAuthorizationError = Pattern.compile(VolusionAdminConnection.AUTHORIZATION_ERROR_OCCURRED_REGULAR_EXPRESSION);

		// Page-content checks run before the status checks, so a non-2xx page that carries a known
		// message is reported by that message.
		m = findInFile(response, pAuthorizationError);
		if (m != null) {
			throw new AuthorizationException("Not authorized to perform action within Volusion");
		}

		// check for HTTP status 500 level
		if (method.getStatusCode() >= 500 && method.getStatusCode() <= 599) {
			// 5xx gets its own exception before the general status test.
			throw new HttpStatus500LevelException(method.getStatusCode(), method.getStatusText());
		}

		// check for upgrade URI location being redirect to
		if (method.getURI().toString().toLowerCase().startsWith(new URI(uri, UPGRADE_PLAN_URI).toString().toLowerCase())) {
			throw new UpgradePlanException(method.getURI().getQuery());
		}

		// check for HTTP status 200 level
		if (method.getStatusCode() < 200 || method.getStatusCode() > 299) {
			// Any status left outside 200..299, for example 404, ends here. login() relies on this
			// to reject a host that does not answer /admin/ with success.
			throw new IncorrectHttpStatusException(method.getStatusCode(), method.getStatusText());
		}

	}

	/**
	 * Checks to ensure the session has not been logged out.
	 * 
	 * @param method
	 *            the method that was performed
	 * @param response
	 *            the response of the method
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForLogout(HttpMethod method, File response) throws IOException, VolusionAdminException {

		// the URIs to check against
		URI loginStep1URI = new URI(uri, LOGIN_STEP_1_URI);
		// A request that started at /login.asp (any query, logout included) or exactly at /admin/
		// may end on the login page. Any other request that ends on /login.asp means the session
		// is gone. The /admin/ comparison is exact and case-sensitive; the /login.asp one is a
		// lowercase prefix.
		URI loginStep2URI = new URI(uri, LOGIN_STEP_2_URI);

		/*
		 * Check for the logout, this happens if you go to the login page again
		 * or type in the URL for the sign in page again, otherwise it probably
		 * occurs when it was not supposed to, check for the original URL
		 * checking as well. If you where originally signed in and you are
		 * receiving a file then you are most likely NOT logged in
		 */
		if (!method.getOriginalURI().toLowerCase().startsWith(loginStep2URI.toString().toLowerCase()) && !loginStep1URI.toString().equals(method.getOriginalURI())) {

			// make sure it is not success from within the login
			if (method.getURI().toString().toLowerCase().startsWith(loginStep2URI.toString().toLowerCase())) {
				// method() clears cookies, customerId and version when this is thrown.
				throw new NotLoggedInException("Not logged in");
			}

		}

	}

	/**
	 * Checks for order not issues.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForOrderIssues(File response) throws IOException, VolusionAdminException {

		Matcher m = findInFile(response, Pattern.compile(ORDER_NOT_FOUND_REGULAR_EXPRESSION));

		// check for the object being found
		if (m != null) {
			throw new OrderNotFoundException("Order " + m.group(1) + " not found.");
		}
	}

	/**
	 * Checks the response for the password expired message.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @throws IOException
	 * @throws PasswordExpiredException
	 */
	protected void checkForPasswordExpired(File response) throws IOException, PasswordExpiredException {

		// check for expired password
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.PASSWORD_EXPIRED_REGULAR_EXPRESSION));
		if (m != null) {
			throw new PasswordExpiredException("Could not login into account because account password has expired");
		}

	}

	/**
	 * Checks for the existence of the key could not be sent message.
	 * 
	 * @param response
	 *            the response to perform the check against
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected void checkForProductKeyIssues(File response) throws IOException, VolusionAdminException {

		Matcher m = findInFile(response, Pattern.compile(PRODUCT_KEY_NOT_SENT_REGULAR_EXPRESSION));

		// check for the object being found
		if (m != null) {
			throw new ProductKeyNotSentException("Key could not be sent. No available keys were found.");
		}
	}

	/**
	 * Discovers the customer id from the page associated for the specified
	 * username.
	 * 
	 * @param response
	 *            the file the page content
	 * @return the customer id from the page associated for the specified
	 *         username
	 * @throws IOException
	 */
	protected Integer discoverCustomerId(File response) throws IOException {

		Integer customerId = null;
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.CUSTOMER_ID_REGULAR_EXPRESSION));
		if (m != null && m.groupCount() == 1) {
			try {
				// A number beyond Integer range fails to parse and leaves the id null.
				customerId = Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				// Nothing to do
			}
		}

		return customerId;

	}

	/**
	 * Locates the authorized payment amount in the specified response.
	 * 
	 * @param response
	 *            the response to locate the amount from
	 * @param transactionId
	 *            the authorized payment transaction ID
	 * @return the amount that was located
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected String parseAuthorizedPaymentAmount(File response, String transactionId) throws IOException, VolusionAdminException {

		// MessageFormat fills {0} with the transaction id, and the quoted braces in the template
		// come out as a literal {1,4}. For id 987 the pattern looks for name="Pay_Amount_987" and
		// captures a value such as 1,250.00. The id is a String, so MessageFormat inserts it
		// unformatted.
		Matcher m = findInFile(response, Pattern.compile(MessageFormat.format(LATEST_PAYMENT_LOG_ENTRY_AMOUNT_REGULAR_EXPRESSION_TEMPLATE, transactionId)));

		// check for the object being found
		if (m == null || m.groupCount() != 1) {
			throw new ParsingException("Could not determine the authorized payment amount for order.");
		}

		// parse out the amount
		return m.group(1);
	}

	/**
	 * Parse the latest authorized payment transaction ID.
	 * 
	 * @param response
	 *            the response to parse
	 * @return the transaction ID
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected String parseAuthorizedPaymentTransactionId(File response) throws IOException, VolusionAdminException {

		// Takes the first Apply_Pay_Result_ select found on a single line. Its suffix is the
		// transaction id that names every later field.
		Matcher m = findInFile(response, Pattern.compile(AUTHORIZED_PAYMENT_TRANSACTION_ID_REGULAR_EXPRESSION));

		// check for the object being found
		if (m == null || m.groupCount() != 1) {
			throw new ParsingException("Could not determine the authorized payment transaction ID for order.");
		}

		// parse out the transaction ID
		return m.group(1);
	}

	/**
	 * Locates the form submission token in the specified response.
	 * 
	 * @param response
	 *            the response to locate the identifier from
	 * @return the identifier that was located
	 * @throws IOException
	 * @throws ParsingException
	 */
	protected String parseFormSubmissionToken(File response) throws IOException, VolusionAdminException {

		// find the form submission token
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.FORM_SUBMISSION_TOKEN_REGULAR_EXPRESSION), 1);

		// check for the object being found
		if (m == null || m.groupCount() != 1) {
			throw new ParsingException("Missing the form submission token.");
		}

		// The two-line window lets the value attribute follow a line break, since \s+ matches the
		// joined \r\n. The greedy group runs to the last " /> on the value's line.
		return m.group(1);
	}

	/**
	 * Locates the password in the specified response.
	 * 
	 * @param response
	 *            the response to locate the password from
	 * @return the password that was located
	 * @throws IOException
	 * @throws ParsingException
	 */
	protected String parsePassword(File response) throws IOException, ParsingException {

		// return the password that was found
		Matcher m = findInFile(response, Pattern.compile(VolusionAdminConnection.PASSWORD_REGULAR_EXPRESSION), 1);

		// check for the object being found
		if (m == null) {
			throw new ParsingException("Missing the URI to the saved export");
		}

		// Also searched with a two-line window. The group holds at most 20 characters, the same
		// limit changePassword enforces.
		return m.group(1);
	}

	/**
	 * Parses the Query Bank Ids from the response.
	 * 
	 * @param response
	 *            the source that contains the Query Bank Ids
	 * @return the Query Bank Ids that were parsed
	 * @throws IOException
	 */
	protected int[] parseQueryBankIds(File response) throws IOException {

		List<Integer> queryBankIds = new ArrayList<Integer>();
		Matcher[] ma;

		// check for version conditions
		if (version == VolusionVersion.WINTER_09) {
			// Winter '09 lists query banks as radio inputs, 13.0 and 13.1 as option elements. A
			// null or any other version falls back to the 13.1 pattern.
			ma = findInFile(response, Pattern.compile(VERSIONW09_QUERY_BANK_IDS_REGULAR_EXPRESSION), true);
		} else if (version == VolusionVersion.THIRTEEN) {
			ma = findInFile(response, Pattern.compile(VERSION13_QUERY_BANK_IDS_REGULAR_EXPRESSION), true);
		} else if (version == VolusionVersion.THIRTEEN_ONE) {
			ma = findInFile(response, Pattern.compile(VERSION13_1_QUERY_BANK_IDS_REGULAR_EXPRESSION), true);
		} else {
			ma = findInFile(response, Pattern.compile(VERSION13_1_QUERY_BANK_IDS_REGULAR_EXPRESSION), true);
		}

		// check each match
		for (Matcher m : Arrays.asList(ma)) {

			// Each line gives at most one id, because its one-line window is searched once;
			// options printed on a single line yield only the first. For <option value="17"
			// data-filetype="CSV">, the id is 17.
			if (m.groupCount() == 1) {
				try {
					// Digits beyond Integer range are skipped.
					queryBankIds.add(Integer.parseInt(m.group(1)));
				} catch (NumberFormatException e) {
					// ignore failure
				}
			}

		}

		// pull from list and put into an array
		int[] results = new int[queryBankIds.size()];
		// Ids keep page order; a caller that binary-searches must sort first.
		for (int i = 0; i < results.length; i++) {
			results[i] = queryBankIds.get(i);
		}

		return results;
	}

	/**
	 * Parses the saved export location from the response.
	 * 
	 * @param response
	 *            the source that contains the saved export location
	 * @return the saved export location or null if the export is empty
	 * @throws IOException
	 */
	protected URI parseSavedExportNumber(File response) throws IOException, VolusionAdminException {

		URI location = null;

		// check to see if there are any records in the saved export
		Pattern pNoRecords = Pattern.compile(VolusionAdminConnection.EMPTY_EXPORT_REGULAR_EXPRESSION);

		// check for no records in the saved export
		Matcher m = findInFile(response, pNoRecords);
		if (m != null) {
			// An empty export is a normal result: null tells executeQueryBank to skip the
			// download.
			return null;
		}

		// no version specific handling
		if (version == VolusionVersion.WINTER_09 || version == VolusionVersion.THIRTEEN || version == VolusionVersion.THIRTEEN_ONE) {
			// nothing to do
		}

		// check for the saved export link
		Pattern pSavedExport = Pattern.compile(VolusionAdminConnection.VERSIONW09_SAVED_EXPORT_REGULAR_EXPRESSION);

		// check to see if it's in there
		m = findInFile(response, pSavedExport);

		// The saved-export patterns for Winter '09, 13.0 and 13.1 are the same text, so one
		// pattern serves every version.
		if (m == null) {
			throw new ParsingException("Missing the URI to the saved export");
		}

		// parse out the URI
		location = new URI(m.group(1), true);

		// group(1) is a relative, already escaped /delivery.asp?DataFile=SAVED_EXPORT_ path ending
		// in xml, csv or txt. method() resolves it against the host.
		return location;
	}

	/**
	 * Sends a post on the current page with the specified name value pairs to
	 * be sent.
	 * 
	 * @param postData
	 *            the name value pairs of data to post
	 * @return the page resulting from the post
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected HttpResponse post(String url, NameValuePair[] postData) throws IOException, VolusionAdminException {

		// append to the URI
		PostMethod posting = new PostMethod(new URI(uri, createURI(url)).toString());
		// The url is resolved against the base URI, so /login.asp becomes the scheme and host plus
		// /login.asp.
		posting.setRequestBody(postData);
		// Admin temp-file naming and no content-type check. The POST is sent once; any redirect
		// after it is followed as a GET.
		return method(posting, ADMIN_FILE_PREFIX, ADMIN_FILE_SUFFIX, null);

	}

	/**
	 * Writes the content of the specified input stream to a temporary location
	 * as a managed temp file that will be removed on JVM exit.
	 * 
	 * @param in
	 *            the input stream to write to temp
	 * @param prefix
	 *            Prefix to use for the temporary files name
	 * @param suffix
	 *            Suffix to use for the temporary files name
	 * @return a temp file containing the content of the input stream
	 * @throws IOException
	 */
	protected static File writeToTempLocation(InputStream in, String prefix, String suffix) throws IOException {

		// File to return
		File response = new File(File.createTempFile(prefix, suffix));

		// Cleanup generated temp file on exit
		response.deleteOnExit();

		// A null stream, as from a response with no body, leaves an empty temp file instead of
		// failing.
		if (in != null) {

			// stream to write the response content
			BufferedOutputStream out = null;

			try {

				// Only the output is closed here. The input belongs to the HTTP method and goes
				// with its connection.
				out = new BufferedOutputStream(new FileOutputStream(response));
				IOUtils.copyLarge(in, out);

			} finally {
				IOUtils.closeQuietly(out);
			}

		}

		// Temp files are removed only at JVM exit, so each request leaves a file on disk until
		// then.
		return response;
	}

	/**
	 * Constructor which sets the username, password and host to use in the
	 * connection.
	 * 
	 * @param host
	 *            the host to use in the connection
	 * @param username
	 *            the username to use in the connection
	 * @param password
	 *            the password to use in the connection
	 * @param ssl
	 *            use SSL over HTTP
	 * @param encoding
	 *            the character encoding to use
	 */
	public VolusionAdminConnection(String host, String username, String password, boolean ssl, String encoding) {

		// save the information
		this.username = username;
		this.password = password;
		this.host = host;
		this.ssl = ssl;
		// login() may replace this encoding with the charset the admin page reports.
		this.characterEncoding = encoding;

		// create the URI
		try {
			// Scheme plus host with no path; every relative request URI is resolved against it. It
			// stays null if the host cannot form a URI.
			uri = new URI(this.ssl ? "https" : "http", this.host, null, null);
		} catch (URIException e) {
			uri = null;
		}

		// set the default connection settings
		client = new HttpClient();
		// The static timeouts and user agent are read once here. Changing them later affects only
		// instances built afterwards; use the instance setters for this one.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(CONNECTION_TIMEOUT);
		client.getHttpConnectionManager().getParams().setSoTimeout(SOCKET_TIMEOUT);
		client.getParams().setParameter("http.useragent", USER_AGENT);

	}

	/**
	 * Constructor which sets the username, password and host to use in the
	 * connection.
	 * 
	 * @param host
	 *            the host to use in the connection
	 * @param username
	 *            the username to use in the connection
	 * @param password
	 *            the password to use in the connection
	 * @param ssl
	 *            use SSL over HTTP
	 */
	public VolusionAdminConnection(String host, String username, String password, boolean ssl) {
		this(host, username, password, ssl, "UTF-8");
	}

	/**
	 * A safe place to clean up the HTTP client if it was not manually
	 * terminated.
	 * 
	 * @throws Throwable
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {

		// close the connection if the connection does exist
		if (client != null) {
			try {
				// logout() sends a HEAD request from the finalizer and any failure is swallowed.
				// client is set in the constructor and never cleared, so this runs for every
				// collected instance.
				logout();
			} catch (Exception e) {
				// ignore failure
			}
		}

		// Call super
		super.finalize();

	}

	/**
	 * Returns the character encoding to use.
	 * 
	 * @return the character encoding to use
	 */
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	/**
	 * Returns the connection timeout in milliseconds. The Default timeout is
	 * 300000 milliseconds or 5 minutes.
	 * 
	 * @return the connection timeout in milliseconds
	 */
	public int getConnectionTimeout() {
		// Reads the live client setting, which setConnectionTimeout changes, not the static
		// default.
		return client.getHttpConnectionManager().getParams().getConnectionTimeout();
	}

	/**
	 * Returns the customer ID discovered after the last sign in operation or
	 * <code>null</code> if unknown.
	 * 
	 * @return the customer ID discovered after the last sign in operation or
	 *         <code>null</code> if unknown
	 */
	public Integer getCustomerId() {
		return customerId;
	}

	/**
	 * Returns the host that is currently used in the connection.
	 * 
	 * @return the host that is currently used in the connection
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Returns the password that is currently used in the connection.
	 * 
	 * @return the password that is currently used in the connection
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the Query Bank IDs that can be executed by this connection.
	 * 
	 * @return the Query Bank IDs that can be executed by this connection
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public int[] getQueryBankIds() throws IOException, VolusionAdminException {
		// One GET of the Query Bank list per call; nothing is cached.
		return parseQueryBankIds(get(GETQUERYBANKIDS_STEP_1_URI.toString()));
	}

	/**
	 * Returns the socket timeout in milliseconds. The Default timeout is 600000
	 * milliseconds or 10 minutes.
	 * 
	 * @return the socket timeout in milliseconds
	 */
	public int getSocketTimeout() {
		return client.getHttpConnectionManager().getParams().getSoTimeout();
	}

	/**
	 * Returns the username that is currently used in the connection.
	 * 
	 * @return the username that is currently used in the connection
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Returns the Volusion version discovered after the last sign in operation
	 * or <code>null</code> if unknown.
	 * 
	 * @return the Volusion version discovered after the last sign in operation
	 *         or <code>null</code> if unknown
	 */
	public VolusionVersion getVersion() {
		return version;
	}

	/**
	 * Returns whether there is known active login.
	 * 
	 * @return whether there is known active login
	 */
	public boolean isLoggedIn() {
		// Tied to customerId alone. A login whose page lacks the customer id leaves this false,
		// and setCustomerId can make it true without a session.
		return customerId != null;
	}

	/**
	 * Returns whether Volusion is accessed over SSL.
	 * 
	 * @return whether Volusion is accessed over SSL
	 */
	public boolean isSsl() {
		return ssl;
	}

	/**
	 * Returns true to allow the entire execute result set to be analyzed and
	 * pulled into memory for analysis.
	 * 
	 * @return true to allow the entire execute result set to be analyzed and
	 *         pulled into memory for analysis
	 */
	public boolean isUseMemoryOverIO() {
		return useMemoryOverIO;
	}

	/**
	 * Attempts to login to the specified instance of Volusion with the
	 * configuration provided by this class.
	 * 
	 * @throws AuthenticationException
	 * @throws PasswordExpiredException
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws ParsingException
	 * @throws AlreadyLoggedInException
	 */
	public void login() throws IOException, VolusionAdminException {

		// do not login again if already able to
		if (isLoggedIn()) {
			// State must be cleared by logout() or by a session-loss error before logging in
			// again.
			throw new AlreadyLoggedInException("Already logged in");
		}

		// check for the host
		if (host == null) {
			throw new IllegalArgumentException("Missing host name");
		}

		/*
		 * Check for the username and password to ensure we do not blindly allow
		 * no username and password
		 */
		if (username == null) {
			throw new IllegalArgumentException("Missing user name");
		}
		if (password == null) {
			throw new IllegalArgumentException("Missing password");
		}

		// clear the cookies before logging back in the user
		client.getState().clearCookies();
		// Old cookies and state are dropped before the first request, so a stale session cannot
		// carry into the new login.
		customerId = null;
		this.version = null;

		// check the target host to make sure it is Volusion
		HttpResponse response1 = null;
		try {
			// HEAD /admin/ probes the host and, through redirects, finds the login page. Its
			// original URI is exactly /admin/, which checkForLogout exempts. Only a non-2xx result
			// becomes NotVolusionException; other VolusionAdminExceptions pass through unchanged.
			response1 = method("HEAD", LOGIN_STEP_1_URI.toString(), null, null, null);
		} catch (IncorrectHttpStatusException e) {
			/*
			 * Throw a NotVolusionException in place of this exception because
			 * you are not viewing a Volusion login page that returns an HTTP
			 * status 200 ok response
			 */
			throw new NotVolusionException(e);
		}

		// attempt to parse the page character encoding
		// The charset from the HEAD response replaces the encoding only if Java supports it;
		// otherwise the current one is kept.
		String encoding = ((HttpMethodBase) response1.getMethod()).getResponseCharSet();
		if (encoding != null && Charset.isSupported(encoding)) {
			characterEncoding = encoding;
		}

		// store where the resource is being resolved to
		URI loginURI = response1.getMethod().getURI();

		// perform the login
		NameValuePair[] nvp = new NameValuePair[5];
		// Form fields of the login page. imageField2.x and .y are the click coordinates an image
		// submit button sends, here 0,0.
		nvp[0] = new NameValuePair("email", username);
		nvp[1] = new NameValuePair("password", password);
		nvp[2] = new NameValuePair("CustomerNewOld", "old");
		nvp[3] = new NameValuePair("imageField2.x", "0");
		nvp[4] = new NameValuePair("imageField2.y", "0");

		// The POST starts at /login.asp, so checkForLogout lets a landing on the login page
		// through and checkForAccountIssues decides instead.
		HttpResponse response2 = post(LOGIN_STEP_2_URI.toString(), nvp);

		// check for errors within login
		checkForAccountIssues(response2.getMethod(), response2.getResponse(), loginURI);

		// check for Volusion version
		VolusionVersion version = discoverVersion(response2.getResponse());

		// attempt to find the customer ID
		Integer customerId = discoverCustomerId(response2.getResponse());

		// check for versions that are not found out
		if (version == null) {
			// Thrown before state is stored, so a failed detection leaves the connection logged
			// out.
			throw new UnknownVersionException("Unable to login because the Volusion version cannot be figured out");
		}

		this.version = version;
		// State is stored before the expired-password check. If that check throws and a customer
		// id was found, the connection counts as logged in, and login() refuses to run again until
		// logout().
		this.customerId = customerId;

		// check to see if the password has expired
		checkForPasswordExpired(response2.getResponse());

	}

	/**
	 * Attempts to logout the user from the instance of Volusion it was
	 * currently logged into.
	 * 
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public void logout() throws IOException, VolusionAdminException {

		// logout from the instance of Volusion
		method("HEAD", LOGOUT_STEP_1_URI.toString(), null, null, null);
		// Cleared only after the HEAD returns. If it throws, cookies and state remain. The logout
		// URI starts with /login.asp, so landing on the login page is not taken as a lost session.
		client.getState().clearCookies();
		customerId = null;
		version = null;

	}

	/**
	 * Execute the method from using the specified method.
	 * 
	 * @param method
	 *            the method to perform
	 * @param uri
	 *            relative or absolute URI to request
	 * @param prefix
	 *            the prefix to use with the response file
	 * @param suffix
	 *            the suffix to use with the response file
	 * @param contentType
	 *            the content type to verify or null to skip the check
	 * @return the response page
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected HttpResponse method(String method, String uri, String prefix, String suffix, String contentType) throws IOException, VolusionAdminException {

		Class<HttpMethod> clazz;

		try {
			// The class name is built from the verb: "HEAD" gives
			// us.galvonex.taylor.http.HeadMethod and "get" gives GetMethod. An empty verb fails
			// in substring before the lookup.
			clazz = (Class<HttpMethod>) Class.forName("us.galvonex.taylor.http." + method.substring(0, 1).toUpperCase() + method.substring(1).toLowerCase() + "Method");
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Class for HTTP method " + method + " not found");
		}

		// append to the URI
		HttpMethod httpMethod = null;
		try {
			// The class needs a public constructor taking the URL string. A relative uri is
			// resolved against the base; an absolute one, such as the order URI in
			// captureAuthorizedPayment, replaces it.
			httpMethod = clazz.getConstructor(String.class).newInstance(new URI(this.uri, createURI(uri)).toString());
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}

		return method(httpMethod, prefix, suffix, contentType);
	}

	/**
	 * Execute a HTTP method with the specified prefix and suffix.
	 * 
	 * @param method
	 *            the HTTP method to execute
	 * @param prefix
	 *            the prefix to use with the response file
	 * @param suffix
	 *            the suffix to use with the response file
	 * @param contentType
	 *            the content type to verify or null to skip the check
	 * @return the HTTP response
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected HttpResponse method(HttpMethod method, String prefix, String suffix, String contentType) throws IOException, VolusionAdminException {

		// response file
		File response;

		try {

			// ensure prefix and suffix is valid
			prefix = prefix == null ? ADMIN_FILE_PREFIX : prefix;
			// A null prefix or suffix gives the admin .html naming.
			suffix = suffix == null ? ADMIN_FILE_SUFFIX : suffix;

			// complete the URI
			method = executeGetMethodWithRedirects(client, method);

			// pull the content into a file
			response = writeToTemporary(method.getResponseBodyAsStream(), prefix, suffix);

			// check for common problems
			try {
				// The body is already on disk, so these checks read the file; the connection is
				// released in finally either way.
				checkForCommonIssues(method, response);
				checkForLogout(method, response);
			} catch (SessionExpiredException e) {
				// Session loss resets cookies, customerId and version, so isLoggedIn() turns false
				// and login() can run again.
				client.getState().clearCookies();
				customerId = null;
				version = null;
				throw e;
			} catch (NotLoggedInException e) {
				client.getState().clearCookies();
				customerId = null;
				version = null;
				throw e;
			}

			// verify the content type when one is asked for
			if (contentType != null && method.getResponseHeader("Content-Type") != null
					&& !method.getResponseHeader("Content-Type").getValue().toLowerCase().equals(contentType)) {
				// The whole header value, lowercased, must equal contentType. contentType must
				// therefore be lowercase, and a header with parameters such as "; charset=" does
				// not match. A response with no Content-Type header passes.
				throw new ContentTypeIncorrectException(contentType, method.getResponseHeader("Content-Type").getValue());
			}

		} finally {
			if (method != null) {
				// Always released. If the request itself threw, this is the first request;
				// redirect hops were released along the way.
				method.releaseConnection();
			}
		}

		// The method in the response is already released; use it only for the final URI, status
		// and headers.
		return new HttpResponse(response, method);
	}

	/**
	 * Sends a get on the current page.
	 * 
	 * @param uri
	 *            the URI to get
	 * @return the page resulting from the get
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public File get(String uri) throws IOException, VolusionAdminException {
		return get(uri, ADMIN_FILE_PREFIX, ADMIN_FILE_SUFFIX).getResponse();
	}

	/**
	 * Sends a get on the current page.
	 * 
	 * @param uri
	 *            relative or absolute URI to get
	 * @param prefix
	 *            the prefix to use with the response file
	 * @param suffix
	 *            the suffix to use with the response file
	 * @return the HTTP response resulting from the get
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected HttpResponse get(String uri, String prefix, String suffix) throws IOException, VolusionAdminException {
		return get(uri, prefix, suffix, null);
	}

	/**
	 * Sends a get on the current page.
	 * 
	 * @param uri
	 *            relative or absolute URI to get
	 * @param prefix
	 *            the prefix to use with the response file
	 * @param suffix
	 *            the suffix to use with the response file
	 * @param contentType
	 *            the content type to verify otherwise leave blank and ignores
	 *            the check
	 * @return the HTTP response resulting from the get
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	protected HttpResponse get(String uri, String prefix, String suffix, String contentType)
			throws IOException, VolusionAdminException {
		return method("GET", uri, prefix, suffix, contentType);
	}

	/**
	 * Search the contents of the file and search for the specified pattern
	 * within the document.
	 * <p>
	 * Notice: The matcher will be considered positive if found in any one line
	 * of the file.
	 * </p>
	 * 
	 * @param source
	 *            the file to perform the search against
	 * @param pattern
	 *            the pattern to find
	 * @return the matcher that was found
	 * @throws IOException
	 */
	protected Matcher findInFile(File source, Pattern pattern) throws IOException {
		Matcher[] matches = findInFile(source, pattern, false);
		return matches.length < 1 ? null : matches[0];
	}

	/**
	 * Search the contents of the file and search for the specified pattern
	 * within the document.
	 * <p>
	 * Notice: The matcher will be considered positive if found in any one line
	 * of the file.
	 * </p>
	 * 
	 * @param source
	 *            the file to perform the search against
	 * @param pattern
	 *            the pattern to find
	 * @param stopAfterXLines
	 *            return after reading X many lines or 0 to read all available
	 * @return the matcher that was found
	 * @throws IOException
	 */
	protected Matcher findInFile(File source, Pattern pattern, int stopAfterXLines) throws IOException {
		Matcher[] matches = findInFile(source, pattern, false, stopAfterXLines);
		return matches.length < 1 ? null : matches[0];
	}

	/**
	 * Search the contents of the file and search for the specified pattern
	 * within the document.
	 * <p>
	 * Notice: The matchers will be considered positive if found in any one line
	 * of the file. The search can be limited to only 1 line by setting
	 * findAllLines to false.
	 * </p>
	 * 
	 * @param source
	 *            the file to perform the search against
	 * @param pattern
	 *            the pattern to find
	 * @param findAllLines
	 *            tell the search to find all instances of the pattern in the
	 *            file or just the first location
	 * @return the matchers that was found
	 * @throws IOException
	 */
	protected Matcher[] findInFile(File source, Pattern pattern, boolean findAllLines) throws IOException {
		return findInFile(source, pattern, findAllLines, 0);
	}

	/**
	 * Search the contents of the file and search for the specified pattern
	 * within the document.
	 * <p>
	 * Notice: The matchers will be considered positive if found in any one line
	 * of the file. The search can be limited to only 1 line by setting
	 * findAllLines to false.
	 * </p>
	 * 
	 * @param source
	 *            the file to perform the search against
	 * @param pattern
	 *            the pattern to find
	 * @param findAllLines
	 *            tell the search to find all instances of the pattern in the
	 *            file or just the first location
	 * @param stopAfterXLines
	 *            return after reading X many lines or 0 to read all available
	 * @return the matchers that was found
	 * @throws IOException
	 */
	protected Matcher[] findInFile(File source, Pattern pattern, boolean findAllLines, int stopAfterXLines) throws IOException {

		// store the matches that were located
		List<Matcher> match = new LinkedList<Matcher>();

		// tail buffer to view the tail end of the file
		CircularFifoBuffer buffer = new CircularFifoBuffer(stopAfterXLines + 1);

		// check arguments
		if (source == null || !source.canRead()) {
			throw new IllegalArgumentException("Cannot read source file");
		}

		// check to see if it should be done in memory or in file
		if (useMemoryOverIO) {

			// pull into memory the file to parse through
			String[] content = source.getContentLines(characterEncoding);

			// go through the entire file and search for your pattern
			for (String line : content) {

				// add to buffer
				buffer.add(line);
				// Same windowing as the reader path, after the whole file has been read into
				// memory with the current character encoding.
				Matcher m = pattern.matcher(StringUtils.join(buffer, "\r\n"));

				if (m.find()) {

					match.add(m);

					if (!findAllLines) {
						break;
					}

				}

			}

		} else {

			// the reader
			LineNumberReader reader = null;

			// search through the entire file
			try {

				// open the reader
				reader = new LineNumberReader(new InputStreamReader(new FileInputStream(source), characterEncoding));

				// go through the entire file and search for your pattern
				while (true) {

					// readLine drops the line terminators, so the window re-joins lines with \r\n.
					// A pattern that has to cross a line break must allow \s there or be compiled
					// with DOTALL. The decoding uses characterEncoding, which login() may have
					// replaced.
					String line = reader.readLine();

					if (line == null) {
						break;
					}

					// add to buffer
					buffer.add(line);

					// The buffer keeps the last stopAfterXLines + 1 lines, and the pattern is
					// tried against that sliding window, not the whole file; reading does not stop
					// early. With 0 the window is the current line alone. With 4 it is the current
					// line and the four before it, joined by \r\n, so a match may span up to five
					// lines. A negative value gives CircularFifoBuffer a size of zero or less,
					// which it rejects.
					Matcher m = pattern.matcher(StringUtils.join(buffer, "\r\n"));

					// Only the first match in each window is kept, so a second occurrence on the
					// same line is never collected. With findAllLines and a window wider than one
					// line, text already matched can match again on each following line while it
					// stays in the window. The callers here that collect every match pass a
					// one-line window.
					if (m.find()) {

						// The matcher is kept after a successful find, so callers can still read
						// its groups. Each matcher holds its own joined window string.
						match.add(m);

						if (!findAllLines) {
							break;
						}

					}

				}

			} finally {

				// close the buffers and stream to prevent leakage
				IOUtils.closeQuietly(reader);
			}

		}

		// An empty array, never null, when nothing matched; the single-result overloads turn that
		// into null.
		return match.toArray(new Matcher[0]);
	}

	/**
	 * Posts a create a new record command to the Query Bank manager in
	 * Volusion.
	 * 
	 * @param title
	 *            the title of the new Query Bank
	 * @param query
	 *            the SQL to associate with the new Query Bank
	 * @return the Query Bank ID that was assigned to the new Query Bank
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public int addQueryBank(String title, String query) throws IOException, VolusionAdminException {

		// perform step 1 and pull out the POST token
		HttpResponse r1 = get(ADDQUERYBANK_STEP_1_URI.toString(), null, null);
		// A fresh token from the add form must go with the POST. QB_CustomerID is sent as 0 when
		// no customer id is known.
		String token = parseFormSubmissionToken(r1.getResponse());

		// setup the form data manually
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token),
				new NameValuePair("NOSAVE___Is_Quick_Edit_Window", "N"), new NameValuePair("Required.QB_ID", "ID"),
				new NameValuePair("QB_CustomerID", customerId == null ? "0" : customerId.toString()), new NameValuePair("Required.QB_CustomerID", "QB_CustomerID"),
				new NameValuePair("Delimited.Sync.QueryBank_AccessList.QB_ID.QB_ID.CustomerID", ""), new NameValuePair("QB_Table", "DB_EXPORT"),
				new NameValuePair("Required.QB_Table", "QB_Table"), new NameValuePair("QB_Title", title), new NameValuePair("Required.QB_Title", "QB_Title"),
				new NameValuePair("QB_QueryType", "S"), new NameValuePair("Required.QB_QueryType", "QB_QueryType"), new NameValuePair("QB_Query", query),
				new NameValuePair("Required.QB_Query", "QB_Query"), new NameValuePair("TableViewerPageLink_QueryBank", ""), new NameValuePair("submit.add.x", "0"),
				new NameValuePair("submit.add.y", "0"), new NameValuePair("submit.add", "Y"),
				new NameValuePair("Add_PlusViewList", "E"),

		};

		// do a post
		HttpResponse r2 = post(ADDQUERYBANK_STEP_2_URI.toString(), val);

		// validate the ID
		Matcher m = Pattern.compile(QUERY_BANK_URL_ID_REGULAR_EXPRESSION).matcher(r2.getMethod().getURI().toString());
		// The new id comes from the final URI after redirects. The pattern takes the first "ID="
		// plus digits anywhere, case-insensitively, even inside names such as QB_ID= or
		// CustomerID=. For example, ...?Table=QueryBank&ID=42 gives 42.
		if (!m.find() || m.groupCount() != 1) {
			throw new ParsingException("Could not locate newly created Query Bank Id, received this final URI: " + r2.getMethod().getURI().toString());
		}

		// A digit run beyond Integer range throws NumberFormatException here.
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Attempts to capture an authorized payment if the payment order is ready.
	 * 
	 * @param orderId
	 *            the order ID to capture the authorized payment for
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public void captureAuthorizedPayment(int orderId) throws IOException, VolusionAdminException {

		// check arguments
		if (orderId < 1) {
			throw new IllegalArgumentException("Order ID must be greater then zero");
		}

		// will not work on version 5
		if (version == VolusionVersion.FIVE) {
			// Only FIVE is refused; a null version, as before login, is not.
			throw new UnsupportedOperationException("Automated payment capture is not supported for Volusion Version 5");
		}

		// go to order url
		URI uri = new URI(this.uri, createURI(EDIT_ORDER_URI.toString() + URIUtil.encodeQuery(String.valueOf(orderId))));
		// An absolute URI on the base host: order 57 gives
		// ...AdminDetails_ProcessOrder.asp?table=Orders&ID=57. The capture POST goes to the same
		// URI.
		File r1 = get(uri.toString());

		// check for invalid order
		checkForOrderIssues(r1);

		// check for missing payment logs
		checkForAuthorizedPaymentLogIssues(r1);

		// Read in this order because the amount pattern needs the transaction id, and the
		// pre-capture check needs both.
		String token = parseFormSubmissionToken(r1);
		String id = parseAuthorizedPaymentTransactionId(r1);
		String amount = parseAuthorizedPaymentAmount(r1, id);

		// Confirms CAPTURE is offered for this exact transaction and amount before anything is
		// posted.
		checkForAuthorizedPaymentPreCaptureIssues(r1, id, amount);

		// build the form data
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token),
				new NameValuePair(MessageFormat.format("Apply_Pay_Result_{0}", id), "CAPTURE"), new NameValuePair(MessageFormat.format("Pay_Amount_{0}", id), amount),
				new NameValuePair(MessageFormat.format("btnPay_{0}", id), "Apply") };

		// setup the request
		HttpMethod posting = null;
		// This POST runs here rather than through method(), so checkForLogout and the session-loss
		// reset do not apply; only checkForCommonIssues runs. A redirect after the POST is
		// followed as a GET.
		try {

			// execute the operation
			posting = new PostMethod(uri.toString());
			((PostMethod) posting).setRequestBody(val);

			// POST it
			posting = executeGetMethodWithRedirects(client, posting);

			// pull the content into a file
			File r2 = writeToTemporary(posting.getResponseBodyAsStream(), ADMIN_FILE_PREFIX, ADMIN_FILE_SUFFIX);

			// check any errors that may have occurred
			checkForCommonIssues(posting, r2);

			// Called only for its check: a result page without the form token throws
			// ParsingException. The value is not used.
			parseFormSubmissionToken(r2);

			// check for post capture issues
			checkForAuthorizedPaymentPostCaptureIssues(r2, id, amount);

		} finally {
			if (posting != null) {
				// Releases the final method; earlier redirect hops were released by the redirect
				// helper.
				posting.releaseConnection();
			}
		}

	}

	/**
	 * Changes the password for the user. Set the new password of less then 20
	 * characters of alphabetic and numeric characters.
	 * <p>
	 * Notice: On success the instance of this class's password property is
	 * updated.
	 * </p>
	 * 
	 * @param password
	 *            the new password for the user
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public void changePassword(String password) throws IOException, VolusionAdminException {

		// check parameters
		if (password == null || StringUtils.isBlank(password)) {
			throw new IllegalArgumentException("Passord is blank");
		} else if (password.length() > 20) {
			// 20 is also the most parsePassword's pattern reads back.
			throw new IllegalArgumentException("Password cannot be greater then 20 characters long");
		}

		// perform step 1 and pull out the POST token
		HttpResponse r1 = get(CHANGEPASSWORD_STEP_1_URI.toString() + URIUtil.encodeQuery(String.valueOf(customerId)), null, null);
		String token = parseFormSubmissionToken(r1.getResponse());
		if (token == null) {
			throw new NullPointerException("Could not locate the form submission token");
		}

		// setup the form data manually
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token), new NameValuePair("NOSAVE___Is_Quick_Edit_Window", "N"),
				new NameValuePair("Required.CustomerID", "ID"), new NameValuePair("Password", password), new NameValuePair("Required.EmailAddress", "E-mail+Address"),
				new NameValuePair("EmailAddress", username), new NameValuePair("submit.update.x", "0"), new NameValuePair("submit.update.y", "0"),
				new NameValuePair("submit.update", "Y"), new NameValuePair("Save_PlusViewList", "E"),
				new NameValuePair("Unique_Edit_SQL_String", "SELECT * FROM Customers WHERE CustomerID = " + customerId),

		};

		// do a post
		HttpResponse r2 = post(CHANGEPASSWORD_STEP_2_URI.toString() + URIUtil.encodeQuery(String.valueOf(customerId)), val);
		// The server's rules (at least 8 characters, a letter and a number, not reused) are
		// checked from its response, not here.
		checkForChangePasswordIssues(r2.getMethod(), r2.getResponse());

		// Updated only after every check passed; on any exception the old password stays.
		this.password = password;

	}

	/**
	 * Returns the current password for the user.
	 * <p>
	 * Notice: The returned password will NOT be saved to the instance of this
	 * class's password property.
	 * </p>
	 * 
	 * @return the current password for the user
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public String currentPassword() throws IOException, VolusionAdminException {

		// load the customer page and pull out the password
		HttpResponse r1 = get(CHANGEPASSWORD_STEP_1_URI.toString() + URIUtil.encodeQuery(String.valueOf(customerId)), null, null);
		// Read from the customer edit page and not stored. Throws ParsingException when the field
		// is absent.
		return parsePassword(r1.getResponse());

	}

	/**
	 * Posts a delete command to the Query Bank manager in Volusion.
	 * 
	 * @param queryBankId
	 *            the Query Bank ID to delete
	 * @throws VolusionAdminException
	 * @throws IOException
	 */
	public void deleteQueryBank(int queryBankId) throws IOException, VolusionAdminException {

		// the Query Bank does not exist
		if (doesQueryBankExist(queryBankId) == false) {
			// Costs one list request; the id must be among those the list page shows.
			throw new IllegalArgumentException("Query bank does not exist or access not permitted");
		}

		// perform step 2 and get the form token for step 3
		HttpResponse r2 = get(createURI(DELETEQUERYBANK_STEP_2_URI.toString() + URIUtil.encodeQuery(String.valueOf(queryBankId))).toString(), null, null);

		// ensure we were brought back to the mangager instead of a missing
		// record
		Matcher m = findInFile(r2.getResponse(), Pattern.compile(MISSING_RECORD_REGULAR_EXPRESSION));
		// The list can show an id whose edit page still reports a missing record.
		if (m != null) {
			throw new IllegalArgumentException("Query bank does not exist or access not permitted, but the list of query banks it was found");
		}

		// pull the token
		String token = parseFormSubmissionToken(r2.getResponse());

		// build the form data
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token), new NameValuePair("NOSAVE___Is_Quick_Edit_Window", "N"),
				new NameValuePair("Unique_Edit_SQL_String", "SELECT * FROM QueryBank WHERE QB_ID = " + queryBankId), new NameValuePair("Unique_Delete_Table", "QueryBank"),
				new NameValuePair("Unique_Delete_ID", String.valueOf(queryBankId)), new NameValuePair("submit.suredelete", "Yes%2C+Delete"), };

		// post the delete
		HttpResponse r3 = post(DELETEQUERYBANK_STEP_3_URI.toString() + URIUtil.encodeQuery(String.valueOf(queryBankId)), val);
		// Success is judged by the final redirect target, compared case-sensitively at the end of
		// the URI.
		if (!r3.getMethod().getURI().toString().endsWith("/admin/TableViewer.asp?table=QueryBank")) {
			throw new IllegalStateException("Delete failed to redirect to correct location, possible failure");
		}
		// A second list request confirms the id is gone.
		if (doesQueryBankExist(queryBankId) == true) {
			throw new IllegalStateException("Query bank exists after it was deleted");
		}

	}

	/**
	 * Checks to see if the specified Query Bank ID is a Query Bank that can be
	 * executed by this connection.
	 * 
	 * @param queryBankId
	 *            the Query Bank ID to check for being usable by this connection
	 * @return true indicates that the Query Bank ID can be used by this
	 *         connection otherwise the Query Bank ID is either an unexecutable
	 *         Query Bank ID or the Query Bank ID does not exist
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public boolean doesQueryBankExist(int queryBankId) throws IOException, VolusionAdminException {

		// get the list of IDs and search for the one asked for
		int[] queryBankIds = getQueryBankIds();

		// sort the list of IDs to make searching them faster
		Arrays.sort(queryBankIds);

		// see if the Query Bank ID exists
		return Arrays.binarySearch(queryBankIds, queryBankId) >= 0;
	}

	/**
	 * Executes the Query Bank with the specified Id.
	 * 
	 * @param queryBankId
	 *            the Query Bank to execute
	 * @param exportType
	 *            the Query Bank export type to execute, XML, CSV, TAB and PIPE
	 *            are the supported formats.
	 * @return the file containing the results of the specified Query Bank Return
	 *         null indicates the Query Bank execution returned no records
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public File executeQueryBank(int queryBankId, QueryBankExportType exportType) throws IOException, VolusionAdminException {

		// the Query Bank does not exist
		if (doesQueryBankExist(queryBankId) == false) {
			// Costs a list request before the export itself.
			throw new QueryBankMissingException("Query bank does not exist or access not permitted");
		}

		// perform step 1 and pull out the POST token
		HttpResponse r1 = get(EXECUTEQUERYBANK_STEP_1_URI.toString(), null, null);
		String token = parseFormSubmissionToken(r1.getResponse());
		if (token == null) {
			throw new NullPointerException("Could not locate the form submission token");
		}

		// build the form data
		NameValuePair[] val = { new NameValuePair("QB_ID", String.valueOf(queryBankId)), new NameValuePair("QueryBank", "Y"),
				new NameValuePair("FileType", QUERY_BANK_EXPORT_TYPES.get(exportType)), new NameValuePair("NOSAVE___Form_Submission_Token", token), };

		// execute the Query Bank
		HttpResponse r2 = post(EXECUTEQUERYBANK_STEP_2_URI.toString(), val);
		// null means the export was empty and the download is skipped. Otherwise the download must
		// answer application/octet-stream, or ContentTypeIncorrectException is thrown. The
		// lowercase type name, such as "csv", becomes the file suffix.
		URI location = parseSavedExportNumber(r2.getResponse());

		// download the saved export
		return location == null ? null
				: get(location.toString(), SAVED_EXPORT_FILE_PREFIX, QUERY_BANK_EXPORT_TYPES.get(exportType).toLowerCase(), "application/octet-stream")
						.getResponse();

	}

	/**
	 * Posts a save record command to the Query Bank manager in Volusion.
	 * 
	 * @param queryBankId
	 *            the Query Bank Id to save
	 * @param title
	 *            the title to assign to the Query Bank
	 * @param query
	 *            the SQL command to associate with the Query Bank
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public void saveQueryBank(int queryBankId, String title, String query) throws IOException, VolusionAdminException {

		// the Query Bank does not exist
		if (doesQueryBankExist(queryBankId) == false) {
			throw new IllegalArgumentException("Query bank does not exist or access not permitted");
		}

		// perform step 2 and get the form token for step 3
		HttpResponse r2 = get(createURI(SAVEQUERYBANK_STEP_2_URI.toString() + URIUtil.encodeQuery(String.valueOf(queryBankId))).toString(), null, null);

		// ensure we were brought back to the mangager instead of a missing
		// record
		Matcher m = findInFile(r2.getResponse(), Pattern.compile(MISSING_RECORD_REGULAR_EXPRESSION));
		if (m != null) {
			throw new IllegalArgumentException("Query bank does not exist or access not permitted, but the list of query banks it was found");
		}

		// pull the token
		String token = parseFormSubmissionToken(r2.getResponse());

		// build the form data
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token), new NameValuePair("NOSAVE___Is_Quick_Edit_Window", "N"),
				new NameValuePair("Required.QB_ID", "ID"), new NameValuePair("QB_CustomerID", customerId == null ? "0" : customerId.toString()),
				new NameValuePair("Required.QB_CustomerID", "QB_CustomerID"), new NameValuePair("Delimited.Sync.QueryBank_AccessList.QB_ID.QB_ID.CustomerID", ""),
				new NameValuePair("QB_Table", "DB_EXPORT"), new NameValuePair("Required.QB_Table", "QB_Table"), new NameValuePair("QB_Title", title),
				new NameValuePair("Required.QB_Title", "QB_Title"), new NameValuePair("QB_QueryType", "S"), new NameValuePair("Required.QB_QueryType", "QB_QueryType"),
				new NameValuePair("QB_Query", query), new NameValuePair("Required.QB_Query", "QB_Query"), new NameValuePair("TableViewerPageLink_QueryBank", ""),
				new NameValuePair("submit.update.x", "0"), new NameValuePair("submit.update.y", "0"), new NameValuePair("submit.update", "Y"),
				new NameValuePair("Save_PlusViewList", "E"), new NameValuePair("Unique_Edit_SQL_String", "SELECT * FROM QueryBank WHERE QB_ID = " + queryBankId),

		};

		// post the save
		HttpResponse r3 = post(SAVEQUERYBANK_STEP_3_URI.toString() + URIUtil.encodeQuery(String.valueOf(queryBankId)), val);

		// validate the ID
		m = Pattern.compile(QUERY_BANK_URL_ID_REGULAR_EXPRESSION).matcher(r3.getMethod().getURI().toString());
		if (!m.find() || m.groupCount() != 1) {
			throw new ParsingException("Could not locate recently saved Query Bank Id, received this final URI: " + r3.getMethod().getURI().toString());
		}

		// The final URI must carry the same id: for id 42, a redirect ending in ID=43 throws.
		if (queryBankId != Integer.parseInt(m.group(1))) {
			throw new IllegalStateException("Incorrect query bank id saved as one that is requested: " + queryBankId + " != " + Integer.parseInt(m.group(1)));
		}

	}

	/**
	 * Sends a product key to the specified order ID.
	 * 
	 * @param orderId
	 *            the order ID to send the product key to
	 * @throws IOException
	 * @throws VolusionAdminException
	 */
	public void sendProductKey(int orderId) throws IOException, VolusionAdminException {

		// check arguments
		if (orderId < 1) {
			throw new IllegalArgumentException("Order ID must be greater then zero");
		}

		// go to order url
		URI uri = createURI(EDIT_ORDER_URI.toString() + URIUtil.encodeQuery(String.valueOf(orderId)));
		// A relative URI, resolved against the base host in method().
		HttpResponse r1 = get(uri.toString(), null, null);

		// check for invalid order
		checkForOrderIssues(r1.getResponse());

		// pull the token
		String token = parseFormSubmissionToken(r1.getResponse());

		// build the form data
		NameValuePair[] val = { new NameValuePair("NOSAVE___Form_Submission_Token", token), new NameValuePair("PreDefinedEmails", "Product_Keys"),
				new NameValuePair("Send_PreDefinedEmails", "Send") };

		HttpResponse r2 = post(uri.toString(), val);
		// Parsed only to require the form on the result page; a missing token throws
		// ParsingException.
		parseFormSubmissionToken(r2.getResponse());

		// Checked after the POST because the no-keys message appears on the result page.
		checkForProductKeyIssues(r2.getResponse());

	}

	/**
	 * Sets the character encoding to use.
	 * 
	 * @param characterEncoding
	 *            the character encoding to use
	 */
	public void setCharacterEncoding(String characterEncoding) {
		this.characterEncoding = characterEncoding;
	}

	/**
	 * Sets the connection timeout in milliseconds. Zero means the timeout is
	 * not used.
	 * 
	 * @param timeout
	 *            the connection timeout in milliseconds
	 */
	public void setConnectionTimeout(int timeout) {
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
	}

	/**
	 * Set the customer ID property. This value is managed, so use this method
	 * with care.
	 * 
	 * @param customerId
	 *            the customer ID property to set value to
	 */
	public void setCustomerId(Integer customerId) {
		// Affects isLoggedIn() and the customer id sent in the Query Bank and password forms.
		this.customerId = customerId;
	}

	/**
	 * Set the password property.
	 * <p>
	 * Notice: Using this method will change the password property but will NOT
	 * change the password within Volusion.
	 * </p>
	 * 
	 * @param password
	 *            the password property to set value to
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the socket timeout in milliseconds. Zero means the timeout is not
	 * used.
	 * 
	 * @param timeout
	 *            the socket timeout in milliseconds
	 */
	public void setSocketTimeout(int timeout) {
		client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
	}

	/**
	 * Flip the flag to use memory over IO.
	 * 
	 * @param useMemoryOverIO
	 *            true to use memory over IO
	 */
	public void setUseMemoryOverIO(boolean useMemoryOverIO) {
		// Affects findInFile only: true reads the whole response into memory before searching.
		this.useMemoryOverIO = useMemoryOverIO;
	}

	/**
	 * Set the username property.
	 * <p>
	 * Notice: Using this method will change the username property but will NOT
	 * change the username within Volusion.
	 * </p>
	 * 
	 * @param username
	 *            the username property to set value to
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Set the Volusion version of the connection.
	 * 
	 * @param version
	 *            the version to force on the connection
	 */
	public void setVersion(VolusionVersion version) {
		// The only way to set FOUR, FIVE or ELEVEN, which discoverVersion never returns. Also
		// picks the Query Bank list pattern.
		this.version = version;
	}

	/**
	 * Returns a string that contains the object values.
	 * 
	 * @return the string that contains the object values
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reflection lists every instance field, the password included.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Writes the input stream to temp space.
	 * 
	 * @param in
	 *            the input stream to store in temp space
	 * @param prefix
	 *            the prefix to use for the file
	 * @param suffix
	 *            the suffix to use for the file
	 * @return the file that represents the input stream
	 * @throws IOException
	 */
	protected File writeToTemporary(InputStream in, String prefix, String suffix) throws IOException {
		return writeToTempLocation(in, prefix, suffix);
	}

	/**
	 * Stores the location that the return HTTP response information.
	 */
	private static class HttpResponse {

		/**
		 * Stores the response location.
		 */
		private File response = null;

		/**
		 * Stores the HTTP method that has been executed.
		 */
		private HttpMethod method = null;

		/**
		 * Build an object that contains the information.
		 * 
		 * @param response
		 *            the response file
		 * @param method
		 *            the completed method that was executed
		 */
		public HttpResponse(File response, HttpMethod method) {
			this.response = response;
			// method is the final, already released method after redirects; response is the temp
			// file holding its body.
			this.method = method;
		}

		public HttpMethod getMethod() {
			return method;
		}

		public File getResponse() {
			return response;
		}

	}

	/**
	 * Stores the Query Bank export types.
	 */
	public static enum QueryBankExportType {
		CSV, TAB, PIPE, XML
	}

	/**
	 * Stores the Query Bank export type and the string value used to execute
	 * the Query Bank.
	 */
	private static final Map<QueryBankExportType, String> QUERY_BANK_EXPORT_TYPES = new HashMap<QueryBankExportType, String>();
	static {
		// Every QueryBankExportType needs an entry. executeQueryBank sends this value as FileType
		// and lowercases it for the file suffix.
		QUERY_BANK_EXPORT_TYPES.put(QueryBankExportType.CSV, "CSV");
		QUERY_BANK_EXPORT_TYPES.put(QueryBankExportType.PIPE, "PIPE");
		QUERY_BANK_EXPORT_TYPES.put(QueryBankExportType.TAB, "TAB");
		QUERY_BANK_EXPORT_TYPES.put(QueryBankExportType.XML, "XML");
	}

	/**
	 * A list of Volusion versions.
	 */
	public static enum VolusionVersion {
		/**
		 * discoverVersion only yields WINTER_09, THIRTEEN or THIRTEEN_ONE; the other values come
		 * from setVersion.
		 */
		FOUR, FIVE, WINTER_09, ELEVEN, THIRTEEN, THIRTEEN_ONE
	}
}
