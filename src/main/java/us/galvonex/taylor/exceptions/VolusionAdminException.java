package us.galvonex.taylor.exceptions;

/**
 * Generic Volusion Admin Exception.
 * <p/>
 * A number of subtypes of this exception exist to help distinguish between the various conditions under which
 * this exception may be thrown.
 */
public class VolusionAdminException extends Exception {

	/**
	 * Extends Exception, so it is checked and must be caught or declared; a catch of this type
	 * also takes every subtype.
	 */
	private static final long serialVersionUID = 2626819550733092200L;

	public VolusionAdminException() {
	}

	public VolusionAdminException(String detailMessage) {
		super(detailMessage);
	}

	public VolusionAdminException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public VolusionAdminException(Throwable throwable) {
		super(throwable);
	}

}
