/*
 * The second tutorial screen, with two buttons. OK opens Tutorial005Activity with a dialog action
 * when an identity provider id is stored, and Tutorial003Activity otherwise. Skip goes through
 * startNextScreen toward Start002Activity. An SSO error action on either the launching intent or a
 * later one shows the error through the base class. Back only broadcasts FINISH, and each stop
 * asks the base class to return to the main screen.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import jp.norvemex.mb.auth.AccessToken;
import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial002Activity extends DataUsageBaseActivity {

    /**
     * Every branch finishes this screen. Users who already hold a token pass through
     * Tutorial007Activity before Start002Activity. Otherwise Start002Activity opens directly,
     * flagged to authenticate immediately on a cellular connection.
     */
    private void startNextScreen() {
        AppLogger.flush();
        AccessToken.getInstance();
        if (AppUtils.hasRefreshToken(this)) {
            AppLogger.flush();
            Intent intent = new Intent(getApplicationContext(), Tutorial007Activity.class);
            intent.putExtra("jp.norvemex.mb.dtm.INTENT_NEXT_ACTIVITY", Start002Activity.class.getSimpleName());
            startActivity(intent);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            finish();
        } else if (AppUtils.isCellularConnected(getApplicationContext())) {
            AppLogger.flush();
            Intent start002 = new Intent(getApplicationContext(), Start002Activity.class);
            start002.putExtra("extraKeyImmediatelyRunningAuth", true);
            startActivity(start002);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            finish();
        } else {
            AppLogger.flush();
            Intent start002 = new Intent(getApplicationContext(), Start002Activity.class);
            startActivity(start002);
            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
            finish();
        }
    }

    /**
     * Acts only on the SSO error action, so ordinary launches pass through unchanged. No click
     * listener is passed, so the base class decides what its dialog does.
     */
    protected void handleSsoError(Intent intent) {
        String action = intent.getAction();
        AppLogger.debug(String.format("action: %s", action));
        if ("jp.norvemex.mb.dtm.INTENT_ACTION_SSO_ERROR".equals(action)) {
            showSsoError(intent, null);
        }
    }

    @Override
    public void onBackPressed() {
        sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_002);
        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());
        View button = findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the default preferences, a different store from the "pref" file that holds
                // the terms agreement flag.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Tutorial002Activity.this.getApplicationContext());
                String providerID = preferences.getString("id_provider_id", null);
                if (providerID != null) {
                    Intent intent = new Intent(Tutorial002Activity.this.getApplicationContext(), Tutorial005Activity.class);
                    // Tutorial005Activity is told by this action which dialog to show; it is
                    // started without the slide animation the other paths use.
                    intent.setAction("jp.norvemex.mb.dtm.Tutorial005.dialog005");
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(Tutorial002Activity.this.getApplicationContext(), Tutorial003Activity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                    finish();
                }
            }
        });
        View button2 = findViewById(R.id.skipButton);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNextScreen();
            }
        });
        // The launching intent is checked here and later intents in onNewIntent, so an SSO error
        // reaching a reused instance is also shown.
        Intent intent = getIntent();
        handleSsoError(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.flush();
        handleSsoError(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each stop, including one caused by opening the next tutorial screen, calls the base class's
     * requestReturnToMain.
     */
    @Override
    protected void onStop() {
        super.onStop();
        requestReturnToMain();
    }
}
