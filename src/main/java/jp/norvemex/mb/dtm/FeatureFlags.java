package jp.norvemex.mb.dtm;

public final class FeatureFlags {
    /**
     * parseBoolean gives true only for "true", ignoring case; any other text gives false.
     */
    public static final boolean featureOne = Boolean.parseBoolean("true");
    public static final boolean featureTwo = Boolean.parseBoolean("true");
    public static final boolean featureThree = Boolean.parseBoolean("true");
    public static final boolean featureFour = Boolean.parseBoolean("true");
    // Billing screens show what BillingInfoTask fetches: closed (after-price) data with featureOne,
    // summary records only with featureTwo.
    public static final boolean featureRefinedBilling = featureOne;
    public static final boolean showClosedBill = featureOne;
    public static final boolean featureNoUnclosedSummary = featureTwo;
}
/* end of class FeatureFlags */
