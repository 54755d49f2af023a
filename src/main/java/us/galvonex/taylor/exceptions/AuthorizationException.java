package us.galvonex.taylor.exceptions;

/**
 * Authorization Error in the Volusion Admin.
 * <p/>
 * This is thrown when an authorization error occurs.
 */
public class AuthorizationException extends VolusionAdminException {

    /**
     * Authorization, not authentication: unrelated to AuthenticationException apart from sharing
     * VolusionAdminException as its base.
     */
    private static final long serialVersionUID = 1300435016163499212L;

    public AuthorizationException() {
    }

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }

}
