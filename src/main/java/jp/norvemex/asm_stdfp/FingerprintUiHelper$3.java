package jp.norvemex.asm_stdfp;

import jp.norvemex.sbfido.R;

/**
 * Restores the idle hint colour, text and icon. Posted 1600 ms after each message and cancelled on
 * success.
 */
final class FingerprintUiHelper$3 implements Runnable {
    final FingerprintUiHelper helper;

    FingerprintUiHelper$3(FingerprintUiHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        helper.statusText.setTextColor(helper.statusText.getResources().getColor(R.color.sbfido_hint_color, null));
        helper.statusText.setText(helper.statusText.getResources().getString(R.string.sbfido_fingerprint_hint));
        helper.icon.setImageResource(R.drawable.sbfido_ic_fp_40px);
    }
}
