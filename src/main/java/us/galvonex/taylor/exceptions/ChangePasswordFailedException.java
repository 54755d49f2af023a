package us.galvonex.taylor.exceptions;

/**
 * Change Password Failed Exception.
 * <p/>
 * This is thrown when there is an error changing a password in the admin
 */
public class ChangePasswordFailedException extends VolusionAdminException {

    /**
     * A general change failure; PasswordExpired, PasswordInvalid and PasswordRepeated are separate
     * sibling types, not subtypes of this one.
     */
    private static final long serialVersionUID = -9123080916733815026L;

    public ChangePasswordFailedException() {
    }

    public ChangePasswordFailedException(String message) {
        super(message);
    }

    public ChangePasswordFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangePasswordFailedException(Throwable cause) {
        super(cause);
    }

}
