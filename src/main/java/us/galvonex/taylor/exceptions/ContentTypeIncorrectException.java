/*
 * Checked exception that keeps the expected and received content types and builds its message from
 * them, for example "Expected: text/xml, Received: text/html".
 */
package us.galvonex.taylor.exceptions;

public class ContentTypeIncorrectException extends VolusionAdminException {

    private static final long serialVersionUID = 3038087686895800053L;

    private String expectedContentType = null;
    private String receivedContentType = null;

    public ContentTypeIncorrectException(String expectedContentType, String receivedContentType) {
        // The message is fixed here, so the setters later change the getters' results but not
        // getMessage; a null argument prints as "null".
        super("Expected: " + expectedContentType + ", Received: " + receivedContentType);
        this.expectedContentType = expectedContentType;
        this.receivedContentType = receivedContentType;
    }

    /**
     * This overload takes the cause first, ahead of the two type strings.
     */
    public ContentTypeIncorrectException(Throwable cause, String expectedContentType, String receivedContentType) {
        super("Expected: " + expectedContentType + ", Received: " + receivedContentType, cause);
        this.expectedContentType = expectedContentType;
        this.receivedContentType = receivedContentType;
    }

    public String getExpectedContentType() {
        return this.expectedContentType;
    }

    public String getReceivedContentType() {
        return this.receivedContentType;
    }

    public void setExpectedContentType(String expectedContentType) {
        this.expectedContentType = expectedContentType;
    }

    public void setReceivedContentType(String receivedContentType) {
        this.receivedContentType = receivedContentType;
    }
}
