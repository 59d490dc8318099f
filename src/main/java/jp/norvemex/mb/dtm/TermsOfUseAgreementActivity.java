/*
 * Shows the bundled terms-of-use page in a WebView. When the user taps agree, it stores a
 * preference flag and opens the screen chosen by the return_activity extra. Links other than file:
 * URLs go to AppUtils.openUrl instead of loading in the view. A FINISH broadcast closes the
 * screen, and back both broadcasts FINISH and finishes. On stop it resets FIDO app state unless
 * terms were agreed, and one second later it finishes unless a screen-off was recorded in the
 * meantime.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class TermsOfUseAgreementActivity extends AppCompatActivity {

    /**
     * Set only by the agree button; onStop reads it to decide whether to reset FIDO app state.
     */
    boolean termsAgreed;
    private boolean waitingForResume;

    public TermsOfUseAgreementActivity() {
        termsAgreed = false;
        waitingForResume = false;
    }

    ForegroundTracker.ForegroundListener lifecycleListener = new ForegroundTracker.ForegroundListener() {

        @Override
        public void onForeground() {
            if (waitingForResume) {

                AppLogger.flush();
                waitingForResume = false;

            }

        }

        @Override
        public void onBackground() {
        }
    };

    BroadcastReceiver finishReceiver;

    {
        // Registered with registerReceiver, not LocalBroadcastManager, so it receives the FINISH
        // broadcasts that other screens send with sendBroadcast.
        finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                closeActivity();
            }
        };
    }

    class TermsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:")) {
                return false;
            } else {
                try {
                    AppUtils.openUrl(TermsOfUseAgreementActivity.this, url, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Set by screenOffReceiver and consumed by finishUnlessScreenOff, which lets one screen-off
     * spare exactly one delayed finish.
     */
    boolean screenOff = false;

    /**
     * Example: the screen turns off, onStop runs, and 1000 ms later the flag is true, so it is
     * cleared and the activity stays. A later stop without a screen-off then finishes it.
     */
    private void finishUnlessScreenOff() {


        if (screenOff) {
            screenOff = false;
            return;
        }
        finish();
    }

    protected void closeActivity() {
        AppLogger.flush();
        finish();
    }

    @Override
    public void onBackPressed() {
        AppLogger.debug("TermsOfUseAgreementActivity onBackPressed And Finish");
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        registerReceiver(finishReceiver, new IntentFilter("jp.norvemex.mb.dtm.FINISH"));
{
        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
}
        setContentView(R.layout.activity_terms_of_use_agreement);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new TermsWebViewClient());
        webView.loadUrl("file:///android_asset/terms_of_use.html");
        final Intent returnIntent = getIntent();

        View button = findViewById(R.id.agree);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                termsAgreed = true;

                Intent intent;
                // A missing extra yields Integer.MIN_VALUE and falls to the default MainActivity.
                // Tutorial001Activity passes 2, which leads to Tutorial002Activity.
                int returnActivity = returnIntent.getIntExtra("jp.norvemex.mb.dtm.return_activity",
                        Integer.MIN_VALUE);

                SharedPreferences pref = getSharedPreferences("pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Tutorial001Activity reads this same key in the "pref" file to decide whether to
                // show this screen again.
                editor.putBoolean("terms_of_use_agreed_flag-4", true);
                editor.apply();

                switch (returnActivity) {
                    case 1: {
                        intent = new Intent(TermsOfUseAgreementActivity.this, ZoneSSOWebView.class);
                        String ssoAuthUrl = returnIntent.getStringExtra("jp.norvemex.mb.dtm.sso_auth_url");
                        // The SSO screen gets a data URI only when the caller supplied one.
                        if (ssoAuthUrl != null) {
                            intent.setData(Uri.parse(ssoAuthUrl));
                        }
                        break;
                    }
                    case 2: {
                        intent = new Intent(TermsOfUseAgreementActivity.this, Tutorial002Activity.class);
                        break;
                    }
                    case 3: {
                        intent = new Intent(TermsOfUseAgreementActivity.this, Tutorial002WebActivity.class);
                        break;
                    }
                    case 12: {
                        intent = new Intent(TermsOfUseAgreementActivity.this, Tutorial012Activity.class);
                        break;
                    }
                    default: {
                        intent = new Intent(TermsOfUseAgreementActivity.this, MainActivity.class);
                    }
                }

                // This screen is not finished here; the delayed finish scheduled in onStop closes
                // it once the next screen covers it.
                startActivity(intent);
                overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

            }
        });
    }

    @Override
    protected void onDestroy() {

        // Both receivers registered in onCreate are unregistered before super.onDestroy.
        unregisterReceiver(finishReceiver);
unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!termsAgreed) {
            FidoUtil.resetAppState(this);
        }
        // onStop runs on the main thread, so this Handler posts to the main looper and the delayed
        // check runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishUnlessScreenOff();
            }
        }, 1000L);
    }

    /**
     * Ignores broadcasts without an action and records only ACTION_SCREEN_OFF.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                AppLogger.debug("SCREEN_OFF");
                screenOff = true;
            }
        }
    };

}
