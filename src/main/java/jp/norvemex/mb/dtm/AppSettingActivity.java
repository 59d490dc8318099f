/*
 * Hosts the settings fragment and connects it to the FIDO flow in two ways. A local broadcast
 * receiver, registered in onCreate and removed in onDestroy, starts SBFidoManager's registration
 * once a token result arrives for this activity without an error code. onResume consumes any FIDO
 * result intent, whether it came at launch or through onNewIntent. It refreshes the fragment's
 * fingerprint switch and shows a dialog for any failure.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * アプリ設定画面。SettingsFragment を表示し、設定画面から始めた FIDO 登録・登録解除の結果
 * (SBFidoManager.INTENT_ACTION_FIDO_*) を受けて指紋認証スイッチを更新する。
 * 登録前のログイン同意が済んだら (ACTION_REDIRECT_TOKEN_RESULT) 認証登録を始める。
 */
public class AppSettingActivity extends SettingBaseActivity {

    /**
     * Local broadcasts reach every registered receiver, so the post-activity name extra filters
     * out results meant for other screens. An error code shows FidoUtil's dialog with its
     * description and stops before registration starts.
     */
    private BroadcastReceiver tokenResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AppSettingActivity.class.getName().equals(
                    intent.getStringExtra("SBFidoManager.EXTRA_TOKEN_RESULT_POST_ACTIVITY_NAME"))) {
                return;
            }
            String errorCode = intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_CODE");
            if (errorCode != null) {
                FidoUtil.createDialog(AppSettingActivity.this, errorCode,
                        intent.getStringExtra("jp.norvemex.mb.sbm_sso.EXTRA_ERROR_DESCRIPTION"), null);
                return;
            }
            Intent registration = new Intent(getApplicationContext(), SBFidoManager.class);
            registration.setAction("SBFidoManager.CALL_REQUEST_SBFIDO_REGISTRATION");
            startActivity(registration);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenResultReceiver,
                new IntentFilter("jp.norvemex.mb.dtm.SBFidoManager.ACTION_REDIRECT_TOKEN_RESULT"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenResultReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The stored intent is replaced so that onResume, which runs after onNewIntent, reads the
        // new FIDO result rather than the earlier intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only actions with the FIDO result prefix are handled. The replacement intent set below
        // has no action, so it never matches.
        if (action != null && action.startsWith("SBFidoManager.INTENT_ACTION_FIDO_")) {
            // 結果は一度だけ処理する
            setIntent(new Intent(this, AppSettingActivity.class));
            handleFidoResult(intent);
        }
    }

    protected void handleFidoResult(Intent intent) {
        // This runs the transaction committed in onCreate right away. A result handled on the
        // first resume would otherwise find no fragment in the container yet.
        getFragmentManager().executePendingTransactions();
        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
        fragment.refreshFidoSetting();
        String result = intent.getStringExtra("result");
        // A null result also counts as failure. A cancel shows FidoUtil's dialog 008; any other
        // status shows the error dialog with status, code and description.
        if (!"SUCCESS".equals(result)) {
            String errorStatus = intent.getStringExtra("errorStatus");
            if ("OPERATION_CANCELED".equals(errorStatus)) {
                FidoUtil.showDialog008(this, null);
            } else {
                FidoUtil.showErrorDialog(this, errorStatus, intent.getStringExtra("errorCode"),
                        intent.getStringExtra("errorDescription"), null);
            }
        }
    }
}
