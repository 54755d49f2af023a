package us.galvonex.taylor.exceptions;

/**
 * Incorrect HTTP Status Exception.
 * <p/>
 * This is thrown when a response comes back with a different HTTP status code
 * than what was expected
 */
public class IncorrectHttpStatusException extends HttpStatusException {

    private static final long serialVersionUID = 5752736263165759375L;

    public IncorrectHttpStatusException(int statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Cause first, then the status code and message, all handed on to HttpStatusException
     * unchanged.
     */
    public IncorrectHttpStatusException(Throwable cause, int statusCode,
                                        String message) {
        super(cause, statusCode, message);
    }

}
