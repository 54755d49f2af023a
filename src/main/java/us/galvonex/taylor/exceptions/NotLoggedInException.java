/*
 * Checked subtype of VolusionAdminException; its constructors forward message and cause unchanged
 * and it holds no extra fields.
 */
package us.galvonex.taylor.exceptions;

public class NotLoggedInException extends VolusionAdminException {

    private static final long serialVersionUID = -3079211683563775994L;

    public NotLoggedInException() {
    }

    public NotLoggedInException(String message) {
        super(message);
    }

    public NotLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotLoggedInException(Throwable cause) {
        super(cause);
    }

}
