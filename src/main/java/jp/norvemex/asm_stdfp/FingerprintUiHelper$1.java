package jp.norvemex.asm_stdfp;

/**
 * Delayed error report. The fragment then reports MISMATCH and closes.
 */
public final class FingerprintUiHelper$1 implements Runnable {
    final FingerprintUiHelper helper;

    FingerprintUiHelper$1(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.callback.onError();
    }
}
