/*
 * Dialog button handler that only dismisses the dialog. The activity passed to its constructor is
 * not kept.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No on "delete notifications": closes the question.
 */
class ClearNotificationsCancelListener implements DialogInterface.OnClickListener {

    ClearNotificationsCancelListener(Activity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
