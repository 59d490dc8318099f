package unnamed;

/**
 * A successful fingerprint check with the user id the dialog generated.
 */
public final class FingerprintResult {
    public final byte[] userId;

    public FingerprintResult(byte[] userId) {
        this.userId = userId;
    }
}
