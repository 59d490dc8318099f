package jp.norvemex.asm_stdfp;

import android.view.View;

import com.dorrotro.android.client.asm.sdk.IMatcher;

final class FingerprintAuthenticationDialogFragment$1 implements View.OnClickListener {
    final FingerprintAuthenticationDialogFragment fragment;

    FingerprintAuthenticationDialogFragment$1(FingerprintAuthenticationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Reports CANCEL before dismissing. onDismiss then also notifies the activity.
        fragment.activity.handleAuthResult(IMatcher.RESULT.CANCEL, null);
        fragment.dismiss();
    }
}
