package jp.norvemex.mb.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK on the update dialog: opens the app's store page and closes the activity.
 */
public class UpdateDialogOkListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public UpdateDialogOkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            // no store app
        }
        activity.finish();
    }
}
