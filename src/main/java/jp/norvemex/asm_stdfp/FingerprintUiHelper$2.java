package jp.norvemex.asm_stdfp;

/**
 * Delayed success report, fired 1300 ms after a match.
 */
final class FingerprintUiHelper$2 implements Runnable {
    final FingerprintUiHelper helper;

    FingerprintUiHelper$2(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.callback.onAuthenticated();
    }
}
