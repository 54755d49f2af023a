package us.galvonex.taylor.exceptions;

/**
 * HTTP Status Exception.
 * <p/>
 * The base of the exceptions thrown for a response whose HTTP status code is not the expected one.
 */
public class HttpStatusException extends VolusionAdminException {

	private static final long serialVersionUID = -3404531744212207871L;

	public HttpStatusException(int statusCode, String message) {
		super("HTTP status " + statusCode + ": " + message);
	}

	public HttpStatusException(Throwable cause, int statusCode, String message) {
		super("HTTP status " + statusCode + ": " + message, cause);
	}

}
