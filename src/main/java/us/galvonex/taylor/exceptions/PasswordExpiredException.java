package us.galvonex.taylor.exceptions;

/**
 * Password Expired Exception
 * <p/>
 * This exception is thrown when the password has expired.
 */
public class PasswordExpiredException extends VolusionAdminException {

    /**
     * Sibling of PasswordInvalidException and PasswordRepeatedException; a catch for either of
     * them never takes this one.
     */
    private static final long serialVersionUID = 6771145001426222263L;

    public PasswordExpiredException() {
    }

    public PasswordExpiredException(String message) {
        super(message);
    }

    public PasswordExpiredException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordExpiredException(Throwable cause) {
        super(cause);
    }

}
