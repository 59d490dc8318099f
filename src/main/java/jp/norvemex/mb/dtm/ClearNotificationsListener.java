/*
 * Dialog button handler that cancels the app's notifications through Util, using the application
 * context. It does not dismiss the dialog itself.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.DialogInterface;

import jp.norvemex.mb.util.Util;

/**
 * Yes on "delete notifications": removes every notification of the app.
 */
class ClearNotificationsListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    ClearNotificationsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Util.cancelAllNotifications(activity.getApplicationContext());
    }
}
