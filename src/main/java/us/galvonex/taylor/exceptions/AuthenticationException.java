package us.galvonex.taylor.exceptions;

/**
 * Authentication Error in the Volusion Admin.
 * <p/>
 * This is thrown when an authentication error occurs.
 */
public class AuthenticationException extends VolusionAdminException {

    /**
     * Sibling of AuthenticationAttemptFailedException and AuthorizationException, not their
     * parent; each needs its own catch or the shared base.
     */
    private static final long serialVersionUID = 3904179661498766622L;

    public AuthenticationException() {
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

}
