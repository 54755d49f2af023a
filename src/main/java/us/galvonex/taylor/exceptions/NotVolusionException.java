package us.galvonex.taylor.exceptions;

/**
 * The resource is not a Volusion admin.
 * <p/>
 * Thrown when the resource is not a Volusion admin
 */
public class NotVolusionException extends VolusionAdminException {

	/**
	 * Catch it before VolusionAdminException when this case needs its own handling, or the base
	 * catch takes it.
	 */
	private static final long serialVersionUID = -2819600121762909940L;

	public NotVolusionException() {
	}

	public NotVolusionException(String message) {
		super(message);
	}

	public NotVolusionException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotVolusionException(Throwable cause) {
		super(cause);
	}

}
