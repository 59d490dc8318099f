/*
 * Holds one FingerprintManager in a final field, set once by the constructor.
 */
package unnamed;

import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintManagerHolder {
    public final FingerprintManager fingerprintManager;

    public FingerprintManagerHolder(FingerprintManager fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
    }
}
