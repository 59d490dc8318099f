/*
 * Drives the first page of the FIDO flow. It keeps its launching intent, or a later one from
 * onNewIntent, and handles it in onResume. A FIDO result intent becomes a dialog or toast. Any
 * other intent may forward an overlay intent and start FIDO registration, depending on two boolean
 * extras. In onPostResume, when the user is neither logged in nor arrived from the web, it shows
 * an auth dialog that leads to authentication or to a fingerprint tutorial. A local receiver takes
 * SSO token results addressed to this class and, on success, relaunches this activity with the
 * registration extra.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;

import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.FIDOAPSBSDK;

public class Page001Activity extends DataUsageBaseActivity {

    /**
     * Intent waiting to be handled on the next onResume. It is set from getIntent on a fresh
     * create or from onNewIntent, and cleared once handleLaunchIntent has run so a later resume
     * does not repeat it.
     */
    Intent pendingIntent;

    /**
     * super is not called, so the default back handling does not close this activity; the global
     * FINISH broadcast is sent instead and closing is left to receivers of that action.
     */
    @Override
    public void onBackPressed() {
        // back keyを無効化

        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    /**
     * Everything before the savedInstanceState check runs on every create, re-creation included,
     * so both receivers registered here always match the unregister calls in onDestroy. Only the
     * capture of the launching intent is skipped when state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_001);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        // ローカルブロードキャスト登録
        LocalBroadcastManager.getInstance(this).registerReceiver(
                tokenResultReceiver, new IntentFilter("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));

        // initialize
        FIDOAPSBSDK.initialize(this, true);

        // 自アプリのタスクを強制的に終了することができるようにする
        registerReceiver(removeTaskReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH_AND_REMOVE_TASK"));

        // OK
        ((Button) findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
            // Finishes this page after starting Tutorial007Activity, so it does not stay below the
            // tutorial. The transition animation is set right after startActivity, as
            // overridePendingTransition requires.
            @Override
            public void onClick(View v) {
                AppLogger.flush();

                // チュートリアル画面に遷移します
                Intent intent = new Intent(getApplicationContext(), Tutorial007Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

                finish();
            }
        });

        // A recreated activity has already handled its launching intent.
        if (savedInstanceState != null)
            return;

        // 元のIntent
        pendingIntent = getIntent();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();
    }

    /**
     * Runs after every resume, so the auth dialog appears again each time the activity returns to
     * the foreground while the user is neither logged in nor arrived from the web.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppLogger.flush();

        ZoneApplication app = (ZoneApplication) getApplication();
        if (app.isLoggedIn() || app.isFromWeb()) {
            return;

        } else {
            // FIDO 登録ダイアログ表示
            final boolean bFinger = FidoUtil.hasFingerprintEnrolled(getApplicationContext());
            FidoUtil.createAuthDialog(this, null, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bFinger was read once when the dialog was built, not at click time. With a
                    // fingerprint enrolled, the show013 flag is set and authentication starts at
                    // once. Otherwise Tutorial010Activity runs with request code 10, whose result
                    // onActivityResult handles.
                    if (bFinger) {
                        // 認証登録フローに移行します
                        AppUtils.setShow013Flag(Page001Activity.this, true);
                        onRegistrationSucceeded();

                    } else {
                        // 生体認証機能が登録されていない場合
                        Intent intent = new Intent(getApplicationContext(), Tutorial010Activity.class);
                        startActivityForResult(intent, 10);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flush();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenResultReceiver);
        unregisterReceiver(removeTaskReceiver);
    }

    /**
     * Request code 10 is the fingerprint tutorial started from the auth dialog. Its tutorial
     * preferences are cleared whatever the result, and authentication starts only on RESULT_OK.
     * Other codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.flush();
        AppLogger.verbose(String.format("requestCode:%d, resultCode:%d", requestCode, resultCode));

        if (requestCode == 10) {
            FidoUtil.clearTutorialPrefs(getApplicationContext());

            if (resultCode == RESULT_OK) {
                onRegistrationSucceeded();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.flush();

        // Stores a copy for onResume, which follows onNewIntent, to handle. setIntent is not
        // called, so getIntent still returns the original launching intent.
        pendingIntent = new Intent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.flush();

        // Handling here rather than in onCreate lets one path cover both the first launch and
        // intents delivered through onNewIntent.
        if (pendingIntent != null) {
            handleLaunchIntent(pendingIntent);
            pendingIntent = null;
        }
    }

    /**
     * ページ1キック.
     */
    protected void handleLaunchIntent(Intent intent) {
        // isLoggedIn is read once here and picks the runnable when both extras are set. The
        // registration-only case asks the application again.
        AppLogger.flush();
        ZoneApplication app = (ZoneApplication) getApplication();
        boolean isLoggedIn = app.isLoggedIn();

        if (intent != null) {
            final String action = intent.getAction();
            AppLogger.verbose(String.format("action:%s", action));

            // A FIDO result intent only goes to handleFidoResult; its overlay intent and
            // registration extras are not read.
            if (("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action))) {
                // FIDO の結果
                handleFidoResult(intent);

            } else {
                // The overlay intent is started only when canForward resolves it to an activity
                // that passes its check.
                Intent overlayIntent = intent.getParcelableExtra(FidoUtil.EXTRA_OVERLAY_INTENT);
                if (overlayIntent != null && canForward(overlayIntent)) {
                    startActivity(overlayIntent);
                }

                // FIDO登録
                final boolean fidoRegist = intent.getBooleanExtra("jp.norvemex.mb.dtm.Page001Activity.INTENT_FIDO_REGIST", false);
                // ログイン完了Toast表示
                final boolean loginedToast = intent.getBooleanExtra("jp.norvemex.mb.dtm.Page001Activity.EXTRA_LOGINED_TOAST", false);

                // With both extras true, the login toast shows first and registration starts from
                // its callback: from the saved intent when logged in, otherwise through
                // SBFidoManager, with no isFromWeb check. With one extra alone, loginedToast only
                // shows the toast. fidoRegist starts registration only when logged in or from the
                // web, and does nothing when neither holds.
                if (fidoRegist && loginedToast) {
                    final Runnable startFido = isLoggedIn
                            ? new Runnable() { @Override
                                               public void run() { launchRegistrationFromIntent(); } }
                            : new Runnable() { @Override
                                               public void run() { launchRegistrationActivity(); } };
                    FidoUtil.showToastThen(this, getString(R.string.login_complete), startFido);

                } else {
                    if (loginedToast) {
                        FidoUtil.showToast(getApplicationContext(), getString(R.string.login_complete));
                    }

                    if (fidoRegist) {
                        AppLogger.flush();

                        if (app.isLoggedIn()) {
                            // otherのintentから認証登録処理を起動
                            launchRegistrationFromIntent();

                        } else if (app.isFromWeb()) {
                            launchRegistrationActivity();
                        }
                    }
                }
            }
        }
    }

    /**
     * FIDO処理実行結果によって各ダイアログを表示する.
     * @param intent 処理実行後のインテント(実行結果が格納されている)
     */
    protected void handleFidoResult(Intent intent) {
        // Any result other than the exact string SUCCESS, a missing extra included, counts as
        // failure. Failures are logged. Unless the flow came from the web, OPERATION_CANCELED
        // shows the cancel dialog and every other status shows the error dialog.
        final ZoneApplication app = (ZoneApplication) getApplication();
        final String result = intent.getStringExtra("result");
        final boolean isSuccess = "SUCCESS".equals(result);
        if (!isSuccess) {
            final String errorStatus = intent.getStringExtra("errorStatus");
            final String errorCode = intent.getStringExtra("errorCode");
            final String errorDesc = intent.getStringExtra("errorDescription");

            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDesc));

            if (!app.isFromWeb()) {
                AppLogger.verbose("MainActivity mFIDOAuthResultReceiver not web");
                if ("OPERATION_CANCELED".equals(errorStatus)) {
                    showCancelledDialog();
                } else {
                    showFidoErrorDialog(errorStatus, errorCode, errorDesc);
                }
            }

        } else {
            // A SUCCESS result goes to showLoginFailedDialog, which shows nothing when the flow
            // came from the web.
            showLoginFailedDialog();
        }
    }

    /**
     * Strips the four URI grant flags from the passed intent itself, so the caller's later
     * startActivity uses the altered intent, then resolves it through the package manager. Returns
     * false when nothing resolves. Otherwise it returns true for an exported activity or one in
     * another package, and false for a non-exported activity of this app.
     */
    private boolean canForward(Intent target) {
        target.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        final ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        if (info == null) {
            return false;
        }
        return info.exported || !getPackageName().equals(info.packageName);
    }

    protected void onRegistrationSucceeded() {
        AppLogger.flush();

        // Passes this class name as both activity-name arguments. tokenResultReceiver acts only on
        // results whose post-activity extra equals this same name.
        FidoUtil.startAuthentication(Page001Activity.this, Page001Activity.class.getName(),
                                        Page001Activity.class.getName());
    }

    protected void showFidoErrorDialog(String errorStatus, String errorCode, String errorDesc) {
        FidoUtil.showErrorDialog(this, errorStatus, errorCode, errorDesc, null);
    }

    protected void showCancelledDialog() {
        FidoUtil.showDialog008(this, null);
    }

    /**
     * Shows the dialog_003_title string as a toast, and only when the flow did not come from the
     * web.
     */
    protected void showLoginFailedDialog() {
        boolean isFromWeb = ((ZoneApplication) getApplication()).isFromWeb();
        if (!isFromWeb) {
            AppLogger.verbose("MainActivity mFIDOAuthResultReceiver not web");
            FidoUtil.showToast(getApplicationContext(), getString(R.string.dialog_003_title));
        }
    }

    protected void launchRegistrationActivity() {
        AppLogger.flush();

        // Starts SBFidoManager with the registration action and none of the extras of the
        // application's saved intent, unlike launchRegistrationFromIntent.
        Intent intent = new Intent(getApplicationContext(), SBFidoManager.class);
        intent.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");
        startActivity(intent);
    }

    /**
     * Intentから認証登録処理を呼び出す.
     */
    protected void launchRegistrationFromIntent() {
        // Builds the registration intent from a copy of the intent saved on the application, so
        // the saved one keeps its own action. Both intents are logged before the start.
        AppLogger.flush();

        ZoneApplication app = (ZoneApplication) getApplication();
        Intent pendingIntent = app.getPendingIntent();

        AppLogger.verbose("-------- startFromOtherIntent --------");
        FidoUtil.logIntent(pendingIntent);
        AppLogger.verbose("--------  --------");

        final Intent intent = new Intent(pendingIntent);
        intent.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");

        AppLogger.verbose("-------- CALL_REQUEST_SBFIDO_REGISTRATION intent --------");
        FidoUtil.logIntent(intent);
        AppLogger.verbose("--------  --------");

        startActivity(intent);
    }

    /**
     * 自アプリ強制終了用のブロードキャストレシーバー.
     */
    BroadcastReceiver removeTaskReceiver = new BroadcastReceiver() {
        // Registered in onCreate for the system-wide FINISH_AND_REMOVE_TASK action.
        // finishAndRemoveTask closes this activity and removes its task from the recents list.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 自アプリのタスクを強制的に終了する
            finishAndRemoveTask();
        }
    };

    /**
     * ローカルブロードキャスト.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results meant for another activity are dropped first, by the post-activity name
            // check. The action check then ignores anything but the redirect-token action.
            AppLogger.flush();

            final String postActivityName = intent.getStringExtra(
                    "SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s", postActivityName));

            if (!Page001Activity.class.getName().equals(postActivityName)) {
                return;
            }

            final SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            final String intentAction = intent.getAction();
            AppLogger.debug("action: " + intentAction);
            if (!"jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT".equals(intentAction)) {
                return;
            }

            final String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            final String errorDesc = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

            // A non-null error code alone decides failure; the description is used only for the
            // log message and the dialog.
            if (errorCode != null) {
                // 認証失敗
                AppLogger.error("SSO error: " + SsoException.getErrorMessage(errorCode, errorDesc));

                notifyChargeInfoUpdated();

                FidoUtil.createDialog(Page001Activity.this, errorCode, errorDesc, null);
                AppLogger.debug("My SoftBank login failed?");

            } else {
                // 認証成功

                // エラーコードや再認証状態をクリア
                final SharedPreferences.Editor editor = pref.edit();
                // Resets the stored error status, error description and force-login flag. apply
                // updates the in-memory preferences at once and writes to disk in the background.
                editor.remove("sbid_auth_last_error_status");
                editor.remove("sbid_auth_last_error_description");
                editor.putBoolean("sbid_auth_need_force_login", false);
                editor.apply();

                AppUtils.logAuthState(getApplicationContext());

                // Page001Activityを開き認証登録フローを呼び出す
                final Intent intent1 = new Intent(getApplicationContext(),
                                                Page001Activity.class);
                // Only FIDO_REGIST is set, not LOGINED_TOAST, so handleLaunchIntent takes the
                // registration-only branch. CLEAR_TOP removes activities above an existing
                // Page001Activity in the task.
                intent1.putExtra("jp.norvemex.mb.dtm.Page001Activity.INTENT_FIDO_REGIST", true);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
            }
        }
    };

}
