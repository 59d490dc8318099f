package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;

/**
 * アプリ設定画面。SettingsFragment を表示し、設定画面から始めた FIDO 登録・登録解除の結果
 * (SBFidoManager.INTENT_ACTION_FIDO_*) を受けて指紋認証スイッチを更新する。
 */
public class AppSettingActivity extends SettingBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null && action.startsWith("SBFidoManager.INTENT_ACTION_FIDO_")) {
            // 結果は一度だけ処理する
            setIntent(new Intent(this, AppSettingActivity.class));
            handleFidoResult(intent);
        }
    }

    protected void handleFidoResult(Intent intent) {
        getFragmentManager().executePendingTransactions();
        SettingsFragment fragment = (SettingsFragment) getFragmentManager().findFragmentById(R.id.container);
        fragment.refreshFidoSetting();
        String result = intent.getStringExtra("result");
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
