package us.galvonex.taylor.exceptions;

/**
 * Authorized Payment Capture Exception.
 * <p/>
 * This is thrown when there is a problem capturing a payment that is in an
 * "Authorized" status.
 */
public class AuthorizedPaymentCaptureException extends VolusionAdminException {

    /**
     * Checked like every VolusionAdminException subtype; the constructors only pass message and
     * cause through and keep no payment details.
     */
    private static final long serialVersionUID = -4544878081642662720L;

    public AuthorizedPaymentCaptureException() {
    }

    public AuthorizedPaymentCaptureException(String message) {
        super(message);
    }

    public AuthorizedPaymentCaptureException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthorizedPaymentCaptureException(Throwable cause) {
        super(cause);
    }

}
