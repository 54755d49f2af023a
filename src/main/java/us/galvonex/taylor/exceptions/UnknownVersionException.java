/*
 * Checked subtype of VolusionAdminException with no fields of its own; each constructor passes its
 * message and cause to the parent.
 */
package us.galvonex.taylor.exceptions;

/**
 * Unknown Volusion Admin Version.
 */
public class UnknownVersionException extends VolusionAdminException {

	private static final long serialVersionUID = -4429559860759788431L;

	public UnknownVersionException() {
	}

	public UnknownVersionException(String message) {
		super(message);
	}

	public UnknownVersionException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnknownVersionException(Throwable cause) {
		super(cause);
	}

}
