package jp.norvemex.mb.util;

import android.content.DialogInterface;

/**
 * Cancel on the update dialog: closes it.
 */
public class UpdateDialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
