package unnamed;

/**
 * Stages of the fingerprint dialog.
 */
public final class Stage {
    public static final int FINGERPRINT = 0;
    public static final int NEW_FINGERPRINT_ENROLLED = 1;
    public static final int PASSWORD = 2;
}
