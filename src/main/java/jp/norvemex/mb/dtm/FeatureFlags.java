package jp.norvemex.mb.dtm;

public final class FeatureFlags {
    /**
     * parseBoolean gives true only for "true", ignoring case; any other text gives false.
     */
    public static final boolean featureOne = Boolean.parseBoolean("true");
    public static final boolean featureTwo = Boolean.parseBoolean("true");
    public static final boolean featureThree = Boolean.parseBoolean("true");
    public static final boolean featureFour = Boolean.parseBoolean("true");
}
/* end of class FeatureFlags */
