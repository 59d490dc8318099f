/*
 * Shows a sign-in dialog that runs a fingerprint scan, reports the outcome to the owning
 * DDSASMActivity through handleAuthResult as SUCCESS, MISMATCH or CANCEL, and then closes itself.
 * onCreateView inflates the layout, gets or reuses a FingerprintManagerHolder, and builds a
 * FingerprintUiHelper bound to the new icon and status views. onResume starts authentication with
 * that helper as the callback receiver, and onPause cancels it. The helper calls back
 * onAuthenticated or onError after its own display delay. The activity field must be set before
 * the view is created, and the stage field decides which controls are shown.
 */
package jp.norvemex.asm_stdfp;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.client.asm.sdk.IMatcher;

import jp.norvemex.sbfido.R;

import unnamed.FingerprintManagerHolder;
import unnamed.Stage;
import unnamed.UserIdGenerator;

/**
 * 指紋認証ダイアログを表示させるフラグメント クラス
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
        implements TextView.OnEditorActionListener, FingerprintUiHelper.Callback {

    private Button cancelButton;
    private Button secondDialogButton;
    private View fingerprintContainer;
    private View backupContainer;
    private EditText passwordField;
    private CheckBox useFingerprintCheckBox;
    private TextView passwordDescription;
    private TextView newFingerprintDescription;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintUiHelper uiHelper;
    /**
     * Set in onDismiss so that onAuthenticated can skip reporting once the dialog is gone. The
     * success callback arrives through a delayed post, which can run after the dialog has been
     * dismissed.
     */
    private boolean dismissed = false;
    /**
     * Kept across rotation because the instance is retained, so onCreateView reuses the same
     * FingerprintManager instead of building another one.
     */
    FingerprintManagerHolder fingerprintState;
    /**
     * Decides the layout in onCreateView and whether onResume starts scanning. Only
     * Stage.FINGERPRINT starts the sensor.
     */
    int stage = Stage.FINGERPRINT;
    /**
     * Must be assigned by the caller before onCreateView, which reads its fingerprintManager and
     * context without a null check. Every result is reported through it.
     */
    DDSASMActivity activity = null;
    int attempts = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAuthenticated() {
        // Reports success at most once. After a dismissal, for example by the cancel button, a
        // late success callback is dropped instead of reaching the activity a second time.
        if (!dismissed) {
            byte[] userId = UserIdGenerator.generateUserId();
            activity.handleAuthResult(IMatcher.RESULT.SUCCESS,
                    userId);
            this.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面回転後も状態を維持するようにする
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.sbfido_btn_sign_in));
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);

        // Viewのインスタンスを取得して設定
        // 設定No.1ボタン
        cancelButton = (Button)v.findViewById(R.id.sbfido_cancel_button);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        // 設定No.2ボタン
        secondDialogButton = (Button)v.findViewById(R.id.sbfido_second_dialog_button);
        secondDialogButton.setOnClickListener(new SecondButtonClickListener(this));

        // 指紋センサを利用するエリアを初期化
        fingerprintContainer = v.findViewById(R.id.sbfido_fingerprint_container);

        backupContainer = v.findViewById(R.id.sbfido_backup_container);
        passwordField = (EditText) v.findViewById(R.id.sbfido_password);
        passwordField.setOnEditorActionListener(this);
        passwordDescription = (TextView) v.findViewById(R.id.sbfido_password_description);
        useFingerprintCheckBox = (CheckBox) v.findViewById(R.id.sbfido_use_fingerprint_in_future_check);
        newFingerprintDescription = (TextView) v.findViewById(R.id.sbfido_new_fingerprint_enrolled_description);

        // 指紋センサーの状態を初期化
        if (this.fingerprintState == null) {

            // FingerprintManagerが未生成ならアクティビティ側で生成する
            DDSASMActivity activity = this.activity;
            // The manager is created lazily on the activity and cached there, so later dialogs
            // shown by the same activity share one instance.
            if (activity.fingerprintManager == null) {
                activity.fingerprintManager = DDSASMActivity.createFingerprintManager(activity.context);
            }
            FingerprintManager fingerprintManager = activity.fingerprintManager;
            this.fingerprintState = new FingerprintManagerHolder(fingerprintManager);
        }

        // 指紋認証クラスを取得
        FingerprintManagerHolder holder = this.fingerprintState;

        ImageView icon = (ImageView) v.findViewById(R.id.sbfido_fingerprint_icon);
        TextView errorTextView = (TextView) v.findViewById(R.id.sbfido_fingerprint_status);
        // The helper is rebuilt on every view creation because it holds the newly inflated icon
        // and status views. The manager comes from the retained holder.
        FingerprintManager fingerprintManager = holder.fingerprintManager;

        // 指紋認証起動時のCallBackを設定
        this.uiHelper = new FingerprintUiHelper(fingerprintManager,
                icon, errorTextView, this, (byte) 0);

        // ステージに応じてボタンの文言と表示エリアを切り替える
        switch (stage) {
            // Scanning stage: the cancel button plus a password button, with the sensor area shown
            // and the password area hidden.
            case Stage.FINGERPRINT:
                cancelButton.setText(R.string.sbfido_btn_cancel);
                secondDialogButton.setText(R.string.sbfido_btn_use_password);
                fingerprintContainer.setVisibility(View.VISIBLE);
                backupContainer.setVisibility(View.GONE);
                break;
            // Both non-scanning stages show the password area with an OK button.
            // NEW_FINGERPRINT_ENROLLED also swaps in the new-enrollment description and shows the
            // check box. A stage value that matches no case leaves the layout's default texts and
            // visibility.
            case Stage.NEW_FINGERPRINT_ENROLLED:
            case Stage.PASSWORD:
                cancelButton.setText(R.string.sbfido_btn_cancel);
                secondDialogButton.setText(R.string.sbfido_btn_ok);
                fingerprintContainer.setVisibility(View.GONE);
                backupContainer.setVisibility(View.VISIBLE);

                if (stage == Stage.NEW_FINGERPRINT_ENROLLED) {
                    passwordDescription.setVisibility(View.GONE);
                    newFingerprintDescription.setVisibility(View.VISIBLE);
                    useFingerprintCheckBox.setVisibility(View.VISIBLE);
                }
                break;
        }


        return v;
    }

    /**
     * ダイアログが閉じられたイベント処理
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // The hosting activity is told about the dismissal only if it implements
        // OnDismissListener. The dismissed flag is set afterwards either way.
        Activity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener)activity).onDismiss(dialog);
        }

        dismissed = true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true for the Go action consumes it, so the keyboard's default handling does
        // not run. Other actions return false and keep their default handling.
        return (actionId == EditorInfo.IME_ACTION_GO);
    }

    /**
     * 指紋認証のCallBack処理
     */
    @Override
    public void onError() {
        // Runs from the helper's delayed error report. Any scan error reaches the activity as
        // MISMATCH with no user id, whatever the underlying error code was.
        activity.handleAuthResult(IMatcher.RESULT.MISMATCH,
                null);
        this.dismiss();
    }

    @Override
    public void onPause() {

        super.onPause();

        // 指紋認証関連のリソースを開放するよう指示する
        FingerprintUiHelper helper = this.uiHelper;
        // A non-null signal means a scan started by onResume is running. selfCancelled is set
        // before cancel so the helper ignores the error callback that the cancellation triggers.
        // Clearing the field lets the next onResume start with a new signal.
        if (helper.cancellationSignal != null) {
            helper.selfCancelled = true;
            helper.cancellationSignal.cancel();
            helper.cancellationSignal = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Scanning resumes only in the fingerprint stage, so coming back from the background
        // restarts the sensor after onPause cancelled it.
        if (stage == Stage.FINGERPRINT) {

            // 指紋認証が利用可能か確認する
            FingerprintUiHelper uiHelper = this.uiHelper;
            Context applicationContext = getActivity().getApplicationContext();
            FingerprintManager.CryptoObject cryptoObject = this.cryptoObject;

            // All three checks must pass: USE_FINGERPRINT permission granted, a sensor present,
            // and at least one enrolled fingerprint. If any check fails, no scan starts and the
            // dialog only waits for a button.
            boolean enabled =
                    ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.USE_FINGERPRINT)
                            == PackageManager.PERMISSION_GRANTED && uiHelper.manager.isHardwareDetected()
                            && uiHelper.manager.hasEnrolledFingerprints() ? true : false;

            // 指紋認証機能のチェックが両方とも正常に終了したらTrue
            if (enabled) {
                // A new signal is made for each scan because a cancelled CancellationSignal stays
                // cancelled. selfCancelled is reset so that real errors are reported again.
                uiHelper.cancellationSignal = new CancellationSignal();
                uiHelper.selfCancelled = false;
                if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    // The helper receives every scan callback. The icon is then set to the idle
                    // fingerprint image, replacing any error or success image left from an earlier
                    // scan.
                    uiHelper.manager.authenticate(cryptoObject, uiHelper.cancellationSignal, 0, uiHelper, null);
                    uiHelper.icon.setImageResource(R.drawable.sbfido_ic_fp_40px);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    static final class CancelClickListener implements View.OnClickListener {
        final FingerprintAuthenticationDialogFragment fragment;

        CancelClickListener(FingerprintAuthenticationDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            // Reports CANCEL with no user id before dismissing, so the result is already sent when
            // onDismiss sets the dismissed flag.
            fragment.activity.handleAuthResult(IMatcher.RESULT.CANCEL, null);
            fragment.dismiss();
        }
    }

    static final class SecondButtonClickListener implements View.OnClickListener {
        final FingerprintAuthenticationDialogFragment fragment;

        SecondButtonClickListener(FingerprintAuthenticationDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
        }
    }
}
