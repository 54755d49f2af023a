package us.galvonex.taylor.exceptions;

/**
 * Session Expired Exception.
 * <p/>
 * This is thrown when the admin session has expired.
 */
public class SessionExpiredException extends VolusionAdminException {

    /**
     * Separate from NotLoggedInException; both extend VolusionAdminException directly, so neither
     * catch block takes the other.
     */
    private static final long serialVersionUID = -4193891669172643828L;

    public SessionExpiredException() {
    }

    public SessionExpiredException(String message) {
        super(message);
    }

    public SessionExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public SessionExpiredException(Throwable cause) {
        super(cause);
    }

}
