package us.galvonex.taylor.exceptions;

/**
 * Repeated Password Exception.
 * <p/>
 * This is thrown when a password tried matches a previously used password
 */
public class PasswordRepeatedException extends VolusionAdminException {

    /**
     * Checked; every constructor only forwards to VolusionAdminException, so the message text is
     * the only detail it carries.
     */
    private static final long serialVersionUID = 6097114810186790343L;

    public PasswordRepeatedException() {
    }

    public PasswordRepeatedException(String message) {
        super(message);
    }

    public PasswordRepeatedException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordRepeatedException(Throwable cause) {
        super(cause);
    }

}
