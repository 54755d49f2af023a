package us.galvonex.taylor.exceptions;

/**
 * Password Invalid Exception
 * <p/>
 * This exception is thrown when a password is invalid and cannot be used in the Volusion admin
 */
public class PasswordInvalidException extends VolusionAdminException {

    /**
     * Not the parent of PasswordRepeatedException; both extend VolusionAdminException directly, so
     * each needs its own catch.
     */
    private static final long serialVersionUID = 8564997992869616993L;

    public PasswordInvalidException() {
    }

    public PasswordInvalidException(String message) {
        super(message);
    }

    public PasswordInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordInvalidException(Throwable cause) {
        super(cause);
    }

}
