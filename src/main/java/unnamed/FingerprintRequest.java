package unnamed;

import jp.norvemex.asm_stdfp.DDSASMMatcher;

/**
 * One fingerprint check asked by the matcher. The fingerprint screen sets the result only on
 * success.
 */
public final class FingerprintRequest {
    public final DDSASMMatcher matcher;
    public final byte[] finalChallenge;
    public final String aaid;
    private FingerprintResult result;

    public FingerprintRequest(DDSASMMatcher matcher, byte[] finalChallenge, String aaid) {
        this.matcher = matcher;
        this.finalChallenge = finalChallenge;
        this.aaid = aaid;
    }

    public FingerprintResult getResult() {
        return result;
    }

    public void setResult(FingerprintResult result) {
        this.result = result;
    }
}
