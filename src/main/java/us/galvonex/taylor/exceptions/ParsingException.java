package us.galvonex.taylor.exceptions;

/**
 * Error Parsing Response Exception
 * <p/>
 * This is thrown when an error occurs parsing the response
 */
public class ParsingException extends VolusionAdminException {

    /**
     * Checked; passing the underlying parser error as the cause keeps its stack trace in this
     * exception's output.
     */
    private static final long serialVersionUID = 7714003398493849603L;

    public ParsingException() {
    }

    public ParsingException(String message) {
        super(message);
    }

    public ParsingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParsingException(Throwable cause) {
        super(cause);
    }

}
