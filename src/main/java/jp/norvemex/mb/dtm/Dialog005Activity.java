/*
 * Shows a notice dialog from inside an otherwise empty activity, using a custom view plus a
 * message. Pressing OK records an analytics event and opens the URL from
 * UrlConfig.getDelinquentUrl in a browser. It then cancels a posted notification and finishes. Any
 * dismissal also finishes, so the activity never stays open without its dialog.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

/**
 * 滞納者通知ダイアログ
 */
public class Dialog005Activity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View contentView = getLayoutInflater().inflate(R.layout.dialog_005, null);
        contentView.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The custom view and the message are both set, so the dialog shows both.
        builder.setView(contentView);

        builder.setMessage(R.string.notification_dun_dialog);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.sendGaEventWithLabel(getApplication(), "滞納者通知", "notification_selected", null);
                try {
                    // ブラウザを起動
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlConfig.getDelinquentUrl(getApplicationContext())));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AppLogger.warn("Browser not found?!");
                }
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(6);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // Back or an outside touch dismisses the dialog without the OK path, so no event or
        // browser launch happens, and the activity still finishes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // キャンセルボタン無し
                finish();
            }
        });
        dialog.show();
    }
}
