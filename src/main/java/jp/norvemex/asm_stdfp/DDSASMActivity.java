package jp.norvemex.asm_stdfp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dorrotro.android.client.asm.sdk.IMatcher;

import jp.norvemex.sbfido.R;

import unnamed.FingerprintResult;

/**
 * Fingerprint screen of the matcher. FP_Operation 0 registers and 1 authenticates; without it the
 * device's fingerprint settings open. The answer goes to the matcher, which waits on its
 * semaphore until this screen releases it.
 */
public class DDSASMActivity extends Activity implements DialogInterface.OnDismissListener {

    FingerprintManager fingerprintManager;
    Context context;
    private boolean answered = false;

    static FingerprintManager createFingerprintManager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asm_activity);
        context = this;
        if (!getIntent().hasExtra("FP_Operation")) {
            startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            answered = true;
            DDSASMMatcher.acquireSemaphore.release();
            finish();
            return;
        }
        if (savedInstanceState == null) {
            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            fragment.activity = this;
            fragment.show(getFragmentManager(), "fingerprint");
        }
    }

    /**
     * Hands the first answer to the matcher; a success carries the user id.
     */
    void handleAuthResult(IMatcher.RESULT result, byte[] userId) {
        if (answered) {
            return;
        }
        answered = true;
        DDSASMMatcher matcher = DDSASMMatcher.getDDSASMMatcher();
        if (matcher != null && matcher.request != null && result == IMatcher.RESULT.SUCCESS) {
            matcher.request.setResult(new FingerprintResult(userId));
        } else if (matcher != null) {
            matcher.setFingerprintAuthenticationResult(result);
        }
        DDSASMMatcher.acquireSemaphore.release();
        finish();
    }

    /**
     * A dialog closed without an answer (back, outside touch) cancels.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        handleAuthResult(IMatcher.RESULT.CANCEL, null);
    }
}
