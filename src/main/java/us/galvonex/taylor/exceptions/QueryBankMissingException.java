/*
 * Checked subtype of VolusionAdminException, so a handler that catches the parent also catches it;
 * its constructors forward message and cause unchanged.
 */
package us.galvonex.taylor.exceptions;

/**
 * A query bank is missing.
 */
public class QueryBankMissingException extends VolusionAdminException {

    private static final long serialVersionUID = 6145970479993501686L;

    public QueryBankMissingException() {
    }

    public QueryBankMissingException(String message) {
        super(message);
    }

    public QueryBankMissingException(String message, Throwable cause) {
        super(message, cause);
    }

    public QueryBankMissingException(Throwable cause) {
        super(cause);
    }
}
