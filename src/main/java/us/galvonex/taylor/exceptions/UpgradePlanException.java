package us.galvonex.taylor.exceptions;

/**
 * Upgrade Plan Exception
 * <p/>
 * This is thrown when a feature is missing from the user's subscription
 */
public class UpgradePlanException extends VolusionAdminException {

    private static final long serialVersionUID = -7699843884209281189L;

    private String feature = null;

    /**
     * "reports" gives the message "Feature Missing: reports"; setFeature later changes
     * getFeature() but not that message.
     */
    public UpgradePlanException(String feature) {
        super("Feature Missing: " + feature);
        this.feature = feature;
    }

    public UpgradePlanException(Throwable cause, String feature) {
        super("Feature Missing: " + feature, cause);
        this.feature = feature;
    }

    public String getFeature() {
        return this.feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

}
