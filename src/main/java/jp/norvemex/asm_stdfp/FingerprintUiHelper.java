/*
 * Receives FingerprintManager callbacks for one scan and turns them into icon, color and text
 * changes on the dialog's views. After a short pause it hands the outcome to a Callback. Failures
 * and help messages show a warning that reverts to the hint after 1600 ms through the shared
 * HintReset task. An error also schedules ErrorReport, and success schedules SuccessReport, both
 * posted on the icon view. The owner creates the CancellationSignal and sets selfCancelled around
 * its own cancels, so those cancels raise no error.
 */
package jp.norvemex.asm_stdfp;

import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import jp.norvemex.sbfido.R;

/**
 * 指紋認証のUIに関するヘルパ クラス
 */
public final class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * 指紋認証のインターフェース
     */
    final FingerprintManager manager;

    /**
     * 指紋認証のアイコン
     */
    final ImageView icon;

    /**
     * 指紋認証のCallBackを受け取るインターフェイス
     */
    final Callback callback;

    /**
     * 認証エラーを知らせるメッセージ
     */
    final TextView statusText;

    /**
     * 自身で認証をキャンセルしたかどうか
     */
    boolean selfCancelled;

    /**
     * 指紋認証リソースの開放指示
     */
    CancellationSignal cancellationSignal;

    /**
     * TextViewをリセットするタイマーのタスク
     */
    Runnable resetRunnable = new HintReset(this);

    /**
     * メッセージを設定する
     */
    private void showMessage(CharSequence charSequence) {

        // アイコンを設定
        icon.setImageResource(R.drawable.sbfido_ic_fingerprint_error);
        statusText.setText(charSequence);

        // メッセージ色を警告色に設定
        statusText.setTextColor(
                statusText.getResources().getColor(R.color.sbfido_warning_color, null));

        // Removing the pending reset first keeps the warning up until 1600 ms after the last
        // message. For example, messages at 0 ms and 1000 ms revert at 2600 ms, not at 1600 ms.
        statusText.removeCallbacks(resetRunnable); // 予約済みのリセットを解除
        statusText.postDelayed(resetRunnable, 1600L); // 1600ミリ秒後に実行
    }

    /**
     * 指紋認証周りのインスタンス初期化
     */
    private FingerprintUiHelper(FingerprintManager manager,
                                ImageView errorImageView, TextView errorTextView, Callback cb) {

        this.manager = manager;
        this.icon = errorImageView;
        this.statusText = errorTextView;
        this.callback = cb;
    }

    /**
     * パッケージ内から生成するためのコンストラクタ
     */
    FingerprintUiHelper(FingerprintManager manager,
                        ImageView errorImageView, TextView errorTextView, Callback cb,
                        byte marker) {
        this(manager, errorImageView, errorTextView, cb);
    }

    @Override
    public final void onAuthenticationError(int errMsgId, CharSequence errString) {

        // Ignores cancellations: the framework's cancel code, and any error that arrives while
        // selfCancelled is true after the owner's onPause cancel. Pausing the dialog therefore
        // never reports a mismatch.
        if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED && !selfCancelled) {

            CharSequence errorMassage;
            // Lockout replaces the system text with the app's own lockout string. Every other
            // error shows the text the system supplied.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                Resources resources = icon.getResources();
                errorMassage = resources.getString(R.string.sbfido_fingerprint_lockout);
            } else {
                errorMassage = errString;
            }
            showMessage(errorMassage);
            // The owner hears about the error 1600 ms later, the same delay as the hint reset, so
            // the message is on screen before the owner reacts.
            icon.postDelayed(new ErrorReport(this), 1600L);
        }
    }

    @Override
    public final void onAuthenticationFailed() {

        // A finger that doesn't match only shows a message. The framework keeps listening, so the
        // owner gets no callback here.
        Resources resources = icon.getResources();
        showMessage(resources.getString(R.string.sbfido_fingerprint_not_recognized));
    }

    @Override
    public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

        showMessage(helpString);
    }

    @Override
    public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        // Withdrawing the pending reset stops a reset left from an earlier failure from
        // overwriting the success text.
        statusText.removeCallbacks(resetRunnable);
        icon.setImageResource(R.drawable.sbfido_ic_fingerprint_success);
        statusText.setTextColor(statusText.getResources().getColor(R.color.sbfido_success_color, null));
        statusText.setText(statusText.getResources().getString(R.string.sbfido_fingerprint_success));
        // The owner's onAuthenticated runs 1300 ms later, after the success state has been on
        // screen.
        icon.postDelayed(new SuccessReport(this), 1300L);
    }

    /**
     * Implemented by the owner. Both methods are invoked from runnables posted on the icon view,
     * so they run on that view's UI thread.
     */
    public interface Callback {
        public abstract void onAuthenticated();

        public abstract void onError();
    }

    public static final class ErrorReport implements Runnable {
        final FingerprintUiHelper helper;

        ErrorReport(FingerprintUiHelper helper) {
            this.helper = helper;
        }

        @Override
        public final void run() {
            helper.callback.onError();
        }
    }

    static final class SuccessReport implements Runnable {
        final FingerprintUiHelper helper;

        SuccessReport(FingerprintUiHelper helper) {
            this.helper = helper;
        }

        @Override
        public final void run() {
            helper.callback.onAuthenticated();
        }
    }

    static final class HintReset implements Runnable {
        final FingerprintUiHelper helper;

        HintReset(FingerprintUiHelper helper) {
            this.helper = helper;
        }

        @Override
        public final void run() {
            // Restores the idle state: hint color, hint text and the plain fingerprint icon.
            helper.statusText.setTextColor(helper.statusText.getResources().getColor(R.color.sbfido_hint_color, null));
            helper.statusText.setText(helper.statusText.getResources().getString(R.string.sbfido_fingerprint_hint));
            helper.icon.setImageResource(R.drawable.sbfido_ic_fp_40px);
        }
    }
}
