/*
 * Drives the fingerprint-authentication step of the tutorial. OK checks for the USE_FINGERPRINT
 * permission and enrolled fingerprints. If both are present it starts FidoUtil authentication at
 * once; otherwise it opens Tutorial010Activity with request code 10 and starts authentication only
 * when that returns RESULT_OK. The outcome arrives as a local broadcast. When the broadcast names
 * this activity, an error goes to the SSO error screen, while success clears the stored error
 * flags and moves to Tutorial014Activity with a login-complete toast. The requesting and
 * returnedFromActivity flags let onStop tell an ongoing flow from the user leaving; in the latter
 * case it discards the launch or pending intent captured in onCreate.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.Date;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.auth.SsoException;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial013Activity extends DataUsageBaseActivity
{
    /** 進行中フラグ / 処理状態を示す。*/
    boolean requesting = false;

    /** Activityから復帰したかを示す。 */
    boolean returnedFromActivity = false;

    /** 認証要求パラメーター。*/
    String authRequestParam;

    /** ハイブリッドアプリ向けの Intent のハッシュ。 */
    int appHash = 0;

    ProgressDialog progressDialog;

    /**
     * トークンリクエスト後のインテントから SSO 結果情報を処理する。
     * @param intent ローカルブロードキャストで受信したインテント。
     */
    protected void handleTokenResult(Intent intent)
    {
        // Reached only from tokenResultReceiver, after the post-activity name has matched this
        // class.
        AppLogger.flush();

        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // A non-null error code is the sole sign of failure. The description may still be null.
        String code =
                intent.getStringExtra(
                        "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
        String desc =
                intent.getStringExtra(
                        "jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

        if (code != null)
        {
            // エラーが発生した場合
            AppLogger.error("SSO error: " + SsoException.getErrorMessage(code, desc));
            // The activity is not finished on the error path.
            startSsoErrorActivity(intent);
        }
        else
        {
            // 発生したエラー情報をリセットしておく。
            SharedPreferences.Editor editor = prefs.edit();
            // The last SSO error keys are removed only on success, so an earlier failure does not
            // linger after a good login.
            editor.remove("sbid_auth_last_error_status");
            editor.remove("sbid_auth_last_error_description");

            // 強制ログイン要否フラグを OFF にしておく。
            editor.putBoolean("sbid_auth_need_force_login", false);
            // apply() writes asynchronously and does not wait for the disk write.
            editor.apply();

            AccessToken token = AccessToken.getInstance();
            // Only whether a token exists is logged, never its value.
            AppLogger.debug("access token: " + (token.getAccessToken() != null ? "(masked)" : "null"));
            AppLogger.debug("user ID: " + token.getUserId());
            AppLogger.debug("expiration: " + new Date(token.getExpiration()));

            finish();
            showLoginComplete();
        }
    }

    /**
     * 認証処理を開始する。
     */
    private void navigateAfterLogin()
    {
        // clearBusy runs before authentication starts. This class name is passed to FidoUtil, and
        // tokenResultReceiver only handles results whose post-activity name equals that same class
        // name.
        AppLogger.flush();
        ((ZoneApplication) getApplication()).clearBusy();

        // 認証開始処理
        FidoUtil.startAuthentication(this, Tutorial013Activity.class.getName(),
                Page001S221Activity.class.getName());
    }

    /**
     * 処理を終了して自アクティビティを終了する。
     */
    private void finishWithError()
    {
        // Unlike Tutorial012Activity's proceed, resetAppState, the FINISH broadcast and finish()
        // run in every branch, including when the user is neither logged in nor launched from the
        // web.
        ZoneApplication application = (ZoneApplication) getApplication();

        if (application.isLoggedIn())
        {
            // 保留中の処理をキャンセルする。
            FidoUtil.cancelOperation(this);
        }
        else if (application.isFromWeb())
        {
            // ハイブリッドアプリ
            Uri uri = application.getReturnUri();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        FidoUtil.resetAppState(this);
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        finish();
    }

    private void showLoginComplete()
    {
        AppLogger.flush();
        Intent intent = new Intent(getApplicationContext(), Tutorial014Activity.class);
        // Tutorial014Activity reads this extra in onCreate and shows it as a toast.
        intent.putExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST",
                getString(R.string.login_complete));
        startActivity(intent);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    /**
     * 受け取ったインテントのアクションに応じた処理を行う。
     * @param intent 処理対象のインテント。
     */
    protected void handleIntent(Intent intent)
    {
        // Called from onCreate with the launch intent and from onNewIntent. The two action tests
        // are independent, and an intent matching neither does nothing.
        String action = intent.getAction();
        AppLogger.debug(String.format("action: %s", action));

        if ("SBFidoUtil.INTENT_ACTION_START_FOR_RESULT".equals(action))
        {
            // Uses the same request code 10 as the OK button, so onActivityResult handles both
            // paths the same way. Without the boolean extra, this action does nothing.
            if (intent.getBooleanExtra("SBFidoUtil.EXTRA_TUTORIAL_010_OR_011", false))
            {
                startActivityForResult(
                        new Intent(getApplicationContext(), Tutorial010Activity.class),
                        10);
            }
        }

        if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action))
        {
            // Copied into finals so the dialog listener can use them after this method returns.
            final String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            final String errorDescription =
                    intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION");

            // When the dialog button is pressed, a logged-in state sends a FAILURE cancel result
            // with FIDO_APP_OTHER_ERROR and the SSO codes, and a web launch reopens the return
            // URI. Either way, app state is reset, FINISH is broadcast and the screen closes.
            showSsoError(intent, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ZoneApplication application = (ZoneApplication) getApplication();
                    if (application.isLoggedIn())
                    {
                        // エラーの場合には FAILURE を返却する
                        String resultCode = "FAILURE";
                        String ryCode = "FIDO_APP_OTHER_ERROR";
                        FidoUtil.sendCancelResult(Tutorial013Activity.this,
                                                  resultCode, ryCode,
                                                  errorCode, errorDescription);
                    }
                    else if (application.isFromWeb())
                    {
                        // ハイブリッドアプリ
                        Uri uri = application.getReturnUri();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    FidoUtil.resetAppState(Tutorial013Activity.this);
                    sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
                    finish();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppLogger.flush();

        // When returning from a child activity, onActivityResult runs before onResume. The flag is
        // therefore already set when onPostResume checks it, which keeps requesting as set below.
        returnedFromActivity = true;
        // Tutorial preferences are cleared for any result of request 10. For example, RESULT_OK
        // sets requesting to true and starts authentication, and RESULT_CANCELED (skip or back on
        // Tutorial010Activity) ends the flow through finishWithError. Any other code only clears
        // the preferences.
        if (requestCode == 10)
        {
            // チュートリアル情報を消去する。
            FidoUtil.clearTutorialPrefs(getApplicationContext());

            if (resultCode == RESULT_OK)
            {
                // 指紋登録済み => 認証処理
                requesting = true;
                navigateAfterLogin();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                // アプリ終了
                finishWithError();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Like the other tutorial screens, back only broadcasts FINISH and does not finish this
        // activity itself.
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_013);

        // Registered with the local broadcast manager and removed in onDestroy, so token results
        // are received even while this screen is stopped behind the authentication UI.
        LocalBroadcastManager.getInstance(Tutorial013Activity.this)
                .registerReceiver(tokenResultReceiver, new IntentFilter(
                        "jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        requesting = false;

        ZoneApplication application = (ZoneApplication) getApplication();
        // Captures what identifies the current request, so onStop can later check that it is still
        // the same one before discarding it. A logged-in state stores the pending intent's
        // authorization parameter, and a web launch stores the launch intent's hash. 0 doubles as
        // "no launch intent".
        if (application.isLoggedIn())
        {
            if( application.getPendingIntent() != null ){
                authRequestParam = application.getPendingIntent().getStringExtra("AUTHORIZATION_REQUEST_PARAM");
            }
        }
        else if (application.isFromWeb())
        {
            appHash = application.getLaunchIntent() == null ? 0 : application.getLaunchIntent().hashCode();
        }

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set first, so that the onStop caused by Tutorial010Activity or the
                // authentication screen covering this one leaves the pending and launch state in
                // place.
                requesting = true;
                AppLogger.flush();

                FingerprintManager fm =
                        (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                boolean hasPermission = getApplicationContext()
                        .checkSelfPermission(Manifest.permission.USE_FINGERPRINT) ==
                        PackageManager.PERMISSION_GRANTED;
                boolean hasFingerprints = hasPermission && fm != null && fm.hasEnrolledFingerprints();
                // Same check as in Tutorial010Activity: hasFingerprints already implies
                // hasPermission.
                if (hasPermission && hasFingerprints)
                {
                    // 指紋登録済み
                    AppUtils.setShow013Flag(Tutorial013Activity.this, true);
                    navigateAfterLogin();
                }
                else
                {
                    // 指紋を未登録
                    startActivityForResult(
                            new Intent(getApplicationContext(), Tutorial010Activity.class),
                            10);
                    // Plays the tutorial slide animation when moving to the registration prompt.
                    overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                }
            }
        });

        findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skipping ends the whole flow, not just this screen.
                finishWithError();
            }
        });

        // Runs after the listeners are set. A START_FOR_RESULT intent carrying the boolean extra
        // opens Tutorial010Activity at once.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(Tutorial013Activity.this)
                .unregisterReceiver(tokenResultReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        AppLogger.flush();

        // Clears requesting before handling the new intent. getIntent() still returns the original
        // intent, because setIntent is not called.
        requesting = false;
        handleIntent(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        // onPostResume follows onResume, and by then onActivityResult (if any) has run.
        super.onPostResume();
        AppLogger.flush();

        // 他画面からの復帰時は読み飛ばし
        if (returnedFromActivity)
        {
            // A return from a child activity keeps requesting as onActivityResult left it, for
            // example true after RESULT_OK, and consumes the marker once.
            returnedFromActivity = false;
        }
        else
        {
            // A plain resume treats the user as idle, so a later stop will clean up.
            requesting = false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleanup only happens when no request is in progress. For example, after a plain resume
        // requesting is false and a stop discards the captured request, while after OK is tapped
        // requesting is true and nothing is cleared.
        AppLogger.verbose(String.format("isRequesting: %b", requesting));
        if (!requesting)
        {
            ZoneApplication application = (ZoneApplication) getApplication();
            // A nonzero appHash marks a web launch. The launch intent is cleared when the app is
            // no longer marked as from the web, or when the current launch intent still has the
            // captured hash. A new launch intent with a different hash is left alone.
            if (appHash != 0)
            {
                // 起動時と同じ Intent の場合
                int forceLaunchHash = application.getLaunchIntent() == null ? 0 : application.getLaunchIntent().hashCode();
                if (!application.isFromWeb() || appHash == forceLaunchHash)
                {
                    AppLogger.flush();
                    application.clearLaunchIntent();
                    application.setFromWeb(false);
                }
            }
            else if (authRequestParam != null)
            {
                Intent pendingIntent = application.getPendingIntent();
                // When logged in with a pending intent, it is cleared only if its parameter equals
                // the captured one. If the app is not logged in or has no pending intent, the
                // state is cleared unconditionally.
                if( application.isLoggedIn() && pendingIntent != null )
                {
                    String pendingParam =
                            pendingIntent.getStringExtra("AUTHORIZATION_REQUEST_PARAM");

                    // authRequestParam is non-null in this branch, so calling equals on it cannot
                    // throw.
                    if (authRequestParam.equals(pendingParam))
                    {
                        // 同じ認証要求の場合
                        AppLogger.flush();
                        application.clearPendingIntent();
                        application.setLoggedIn(false);
                    }
                }
                else
                {
                    AppLogger.flush();
                    application.clearPendingIntent();
                    application.setLoggedIn(false);
                }
            }
            AppLogger.flush();
        }
    }

    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLogger.flush();

            String tokenResultPostActivityName =
                    intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME");
            AppLogger.debug(String.format("tokenResultPostActivity: %s",
                    tokenResultPostActivityName));

            // Results naming any other activity are ignored.
            if (Tutorial013Activity.class.getName().equals(tokenResultPostActivityName))
            {
                // 戻り先画面が自Activityの場合のみ処理する
                handleTokenResult(intent);
            }
        }
    };
}
