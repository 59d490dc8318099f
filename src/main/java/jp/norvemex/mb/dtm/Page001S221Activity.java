/*
 * Runs a FIDO result and registration page that handles its launching or new intent in
 * onPostResume. In one pass, a FIDO result becomes a cancel dialog, an error dialog or a success
 * toast, an overlay intent is forwarded, a URL extra is opened and registration starts when its
 * extra asks for it. The result outcomes act only when the flow came from the web. They send the
 * user to the application's return URI and call finishFlow to reset the shared state. Page
 * visibility is recorded through FidoUtil before each outcome. One task-removal receiver is
 * registered in onCreate and released in onDestroy.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;
import jp.norvemex.sbfido.FIDOAPSBSDK;

public class Page001S221Activity extends DataUsageBaseActivity {

    /**
     * Intent still to be handled. onPostResume passes it to handleLaunchIntent, which clears it,
     * and finishFlow clears it as well.
     */
    Intent pendingIntent = null;

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // back keyを無効化

        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setOnCreated and the receiver registration run on every create, re-creation included, so
        // onDestroy's unregister always has a match. Only the capture of getIntent is skipped when
        // state is restored.
        super.onCreate(savedInstanceState);

        // set flag
        FidoUtil.setOnCreated(getApplicationContext(), true);

        setContentView(R.layout.activity_page_001);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        // initialize
        FIDOAPSBSDK.initialize(this, true);

        // 自アプリのタスクを強制的に終了することができるようにする
        registerReceiver(removeTaskReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH_AND_REMOVE_TASK"));

        // OK
        ((Button) findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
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

        // The hash code identifies the intent object in the log, so it can be matched with the one
        // logged in onNewIntent.
        AppLogger.verbose(String.format("======== getIntent: %d", pendingIntent.hashCode()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.flush();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Launch intents are handled here, after the resume has completed. Clearing pendingIntent
     * afterwards prevents a second run on the next resume.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppLogger.flush();

        if (pendingIntent != null) {
            // FIDO処理
            handleLaunchIntent(pendingIntent);

            pendingIntent = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.flush();

        unregisterReceiver(removeTaskReceiver);

        AppLogger.flush();
        AppLogger.debug("clearFromOtherAppArguments");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.flush();

        AppLogger.verbose(String.format("======== onNewIntent: %d", intent.hashCode()));

        // A copy is stored, so handleLaunchIntent works on its own Intent object; getIntent still
        // returns the original launching intent.
        pendingIntent = new Intent(intent);
    }

    /**
     * ページ1キック.
     */
    protected void handleLaunchIntent(Intent intent) {
        // All extras are read first and the steps below are independent ifs. One intent can
        // therefore deliver a FIDO result, forward an overlay, open a URL and start registration,
        // in that order.
        AppLogger.flush();
        final ZoneApplication app = (ZoneApplication) getApplication();
        if (intent != null) {
            final String action = intent.getAction();
            final boolean needFidoRegist = intent.getBooleanExtra("jp.norvemex.mb.dtm.Page001S221Activity.INTENT_FIDO_REGIST", false);
            final Intent redirectIntent = intent.getParcelableExtra(FidoUtil.EXTRA_OVERLAY_INTENT);
            final String url = intent.getStringExtra("jp.norvemex.mb.dtm.EXTRA_CALL_WEBPAGETOP_001");

            AppLogger.verbose(String.format("action:%s, needFidoRegist:%b", action, needFidoRegist));

            // 再実行させない
            pendingIntent = null;

            if (("SBFidoManager.INTENT_ACTION_FIDO_RESULT".equals(action))) {
                // FIDO の結果
                handleFidoResult(intent);
            }

            if (redirectIntent != null && canForward(redirectIntent)) {
                startActivity(redirectIntent);
            }

            // The web-page URL extra is opened whenever present, whatever the action.
            if (url != null) {
                AppUtils.openUrl(this, url.toString(), true);
            }

            // FIDO登録
            if (needFidoRegist) {
                AppLogger.flush();

                // When logged in, registration starts from a copy of the application's saved
                // intent, tagged with this package and the simple class name as caller. Otherwise
                // it starts only for web flows, through SBFidoManager without those extras. When
                // neither holds, no registration starts.
                if (app.isLoggedIn()) {
                    final Intent pendingIntent = app.getPendingIntent();

                    AppLogger.verbose("-------- startFromOtherIntent --------");
                    FidoUtil.logIntent(pendingIntent);
                    AppLogger.verbose("--------  --------");

                    final Intent registIntent = new Intent(pendingIntent);
                    registIntent.putExtra("PACKAGE_NAME", "jp.norvemex.mb.dtm");
                    registIntent.putExtra("ACTIVITY_NAME", Page001S221Activity.class.getSimpleName());
                    registIntent.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");

                    AppLogger.verbose("-------- CALL_REQUEST_SBFIDO_REGISTRATION intent --------");
                    FidoUtil.logIntent(registIntent);
                    AppLogger.verbose("--------  --------");

                    startActivity(registIntent);

                } else if (app.isFromWeb()) {
                    final Intent registIntent = new Intent(getApplicationContext(), SBFidoManager.class);
                    registIntent.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");
                    startActivity(registIntent);
                }
            }
        }
    }

    /**
     * Strips the URI grant flags from the intent itself, then allows it only if it resolves to an
     * exported activity or one in another package.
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

    /**
     * Marks the page as not visible, then shows the cancel dialog only for flows from the web;
     * otherwise nothing is shown. The return URI is read before the dialog and captured by the
     * click handler.
     */
    protected void showCancelDialog() {
        AppLogger.flush();

        FidoUtil.setPage001Visible(getApplicationContext(), false);

        ZoneApplication app = (ZoneApplication) getApplication();
        if (app.isFromWeb()) {
            final Uri url = app.getReturnUri();
            FidoUtil.showDialog008(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The click opens the return URI in a new task with CLEAR_TOP, then resets the
                    // flow, broadcasts FINISH and finishes this activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    // コールフローの後始末
                    finishFlow();
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));

                    finish();
                }
            });
        }
    }

    // 認証成功した場合
    protected void onAuthSucceeded() {
        // finishFlow runs right after showMessageThenOpen returns, not from the toast callback.
        // The return URI is read and turned into a string before that reset.
        AppLogger.flush();

        FidoUtil.setPage001Visible(getApplicationContext(), true);

        ZoneApplication app = (ZoneApplication) getApplication();
        if (app.isFromWeb()) {
            // ウェブページが呼びの場合
            final Uri url = app.getReturnUri();
            showMessageThenOpen(getString(R.string.dialog_003_title), url.toString());
            finishFlow();
        }
    }

    protected void showFidoErrorDialog(final String errorStatus, final String errorCode, final String errorDesc) {
        AppLogger.flush();

        // Follows the same pattern as showCancelDialog, with the error dialog and its status, code
        // and description.
        FidoUtil.setPage001Visible(getApplicationContext(), false);

        ZoneApplication app = (ZoneApplication) getApplication();
        if (app.isFromWeb()) {
            final Uri url = app.getReturnUri();
            FidoUtil.showErrorDialog(Page001S221Activity.this, errorStatus, errorCode, errorDesc,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                            // コールフローの後始末
                            finishFlow();
                            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));

                            finish();
                        }
                    });
        }
    }

    protected void handleFidoResult(Intent intent) {
        // Failure is any result other than SUCCESS, and it clears the tutorial step 3 flag before
        // any dialog. OPERATION_CANCELED goes to showCancelDialog and all other statuses go to
        // showFidoErrorDialog.
        final ZoneApplication app = (ZoneApplication) getApplication();
        final String result = intent.getStringExtra("result");
        final boolean isSuccess = "SUCCESS".equals(result);
        if (!isSuccess) {
            // チュートリアルフラグをクリア
            FidoUtil.setTutorialStep3Completed(getApplicationContext(), false);

            // 登録失敗
            final String errorStatus = intent.getStringExtra("errorStatus");
            final String errorCode = intent.getStringExtra("errorCode");
            final String errorDesc = intent.getStringExtra("errorDescription");

            AppLogger.warn(String.format("errorStatus:%s", errorStatus));
            AppLogger.warn(String.format("errorCode:%s", errorCode));
            AppLogger.warn(String.format("errorDesc:%s", errorDesc));

            if ("OPERATION_CANCELED".equals(errorStatus)) {
                // 認証キャンセル
                showCancelDialog();

            } else {
                // その他の認証失敗
                showFidoErrorDialog(errorStatus, errorCode, errorDesc);
            }

        } else {
            onAuthSucceeded();
        }
    }

    /**
     * コールフロー後処理.
     */
    protected void finishFlow() {
        // Clearing pendingIntent keeps onPostResume from handling the same intent again once the
        // flow has ended.
        pendingIntent = null;
        FidoUtil.resetAppState(this);
    }

    /**
     * 自アプリ強制終了用のブロードキャストレシーバー.
     */
    BroadcastReceiver removeTaskReceiver = new BroadcastReceiver() {
        // Registered in onCreate for the system-wide FINISH_AND_REMOVE_TASK action; it closes this
        // activity and removes its task.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 自アプリのタスクを強制的に終了する
            finishAndRemoveTask();
        }
    };

    /**
     * Toastを表示した後に画面を遷移します
     *
     * @param text トースト文言
     * @param url 遷移URL
     */
    protected void showMessageThenOpen(String text, final String url) {
        // The URL opens from the runnable handed to FidoUtil.showToastThen, so it opens when that
        // helper calls back, not during this method.
        AppLogger.flush();

        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                AppUtils.openUrl(Page001S221Activity.this, url, true);
            }
        };
        FidoUtil.showToastThen(this, text, callback);
    }

}
