/*
 * Checked exception under VolusionAdminException, so a handler that catches the parent also
 * catches this type. Each constructor forwards its message and cause unchanged, and the class
 * carries no state of its own.
 */
package us.galvonex.taylor.exceptions;

/**
 * Authentication Attempt Failed.
 * <p/>
 * Thrown when there is a failed login attempt.
 */
public class AuthenticationAttemptFailedException extends
        VolusionAdminException {

    private static final long serialVersionUID = 7289871563414630151L;

    public AuthenticationAttemptFailedException() {
    }

    public AuthenticationAttemptFailedException(String message) {
        super(message);
    }

    public AuthenticationAttemptFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationAttemptFailedException(Throwable cause) {
        super(cause);
    }

}
