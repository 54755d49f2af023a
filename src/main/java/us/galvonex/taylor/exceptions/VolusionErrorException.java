package us.galvonex.taylor.exceptions;

/**
 * Thrown when the admin reports an error; the error text is contained in
 * this exception.
 */
public class VolusionErrorException extends VolusionAdminException {

    /**
     * Pass the admin's error text as the message; getMessage() returns it unchanged.
     */
    private static final long serialVersionUID = 4470276351651579624L;

    public VolusionErrorException() {
    }

    public VolusionErrorException(String message) {
        super(message);
    }

    public VolusionErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public VolusionErrorException(Throwable cause) {
        super(cause);
    }

}
