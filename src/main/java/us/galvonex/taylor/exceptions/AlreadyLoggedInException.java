/*
 * Checked subtype of VolusionAdminException whose constructors only forward message and cause,
 * adding no fields.
 */
package us.galvonex.taylor.exceptions;

public class AlreadyLoggedInException extends VolusionAdminException {

    private static final long serialVersionUID = 3553515990833441979L;

    public AlreadyLoggedInException() {
    }

    public AlreadyLoggedInException(String message) {
        super(message);
    }

    public AlreadyLoggedInException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlreadyLoggedInException(Throwable cause) {
        super(cause);
    }

}
