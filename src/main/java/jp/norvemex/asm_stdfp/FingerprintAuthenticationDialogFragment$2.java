package jp.norvemex.asm_stdfp;

import android.view.View;

/**
 * Holds the fragment for the second button's click listener.
 */
final class FingerprintAuthenticationDialogFragment$2 implements View.OnClickListener {
    final FingerprintAuthenticationDialogFragment fragment;

    FingerprintAuthenticationDialogFragment$2(FingerprintAuthenticationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
    }
}
