package us.galvonex.taylor.exceptions;

/**
 * Order Not Found Exception
 * <p/>
 * This exception is thrown when an Order ID indicates that a Order that does not exist
 * should be retrieved
 */
public class OrderNotFoundException extends VolusionAdminException {

    /**
     * Carries only a message and cause; any order ID must be put into the message text by the
     * thrower.
     */
    private static final long serialVersionUID = -1163746861278031104L;

    public OrderNotFoundException() {
    }

    public OrderNotFoundException(String message) {
        super(message);
    }

    public OrderNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public OrderNotFoundException(Throwable cause) {
        super(cause);
    }

}
