package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OK on the speed-limit error notice: closes the confirm screen.
 */
class NoticeClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    NoticeClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
