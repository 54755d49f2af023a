package us.galvonex.taylor.exceptions;

/**
 * Product Key Not Sent Exception.
 * <p/>
 * This is thrown when the product key has not been sent
 */
public class ProductKeyNotSentException extends VolusionAdminException {

    /**
     * Checked subtype of VolusionAdminException; it carries no key value, only the message and
     * optional cause given.
     */
    private static final long serialVersionUID = -2525773014271120546L;

    public ProductKeyNotSentException() {
    }

    public ProductKeyNotSentException(String message) {
        super(message);
    }

    public ProductKeyNotSentException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProductKeyNotSentException(Throwable cause) {
        super(cause);
    }

}
