package us.galvonex.taylor.exceptions;

/**
 * SQL Error in the Volusion Admin.
 * <p/>
 * This is thrown when a SQL error occurs.
 */
public class SQLException extends VolusionAdminException {

    /**
     * Not java.sql.SQLException; code importing both must qualify one name, and a catch of one
     * never takes the other.
     */
    private static final long serialVersionUID = 4872527863905362232L;

    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }

    public SQLException(Throwable cause) {
        super(cause);
    }

}
