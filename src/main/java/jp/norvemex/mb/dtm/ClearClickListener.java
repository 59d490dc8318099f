package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * The SMS list's clear button: asks to confirm before the history is cleared.
 */
class ClearClickListener implements View.OnClickListener {
    private final DtmSmsListActivity activity;

    ClearClickListener(DtmSmsListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDialog(activity.getString(R.string.dtm_dialog_delete_confirm));
    }
}
