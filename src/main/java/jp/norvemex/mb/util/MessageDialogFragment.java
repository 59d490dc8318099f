/*
 * Builds an OK/Cancel alert with the message from the "dialog" argument; OK clears the SMS history
 * through Util.deleteOldSmsReceptions with 0 and then calls the activity as a DeleteListener.
 */
package jp.norvemex.mb.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.mb.dtm.R;

/**
 * Asks to confirm the message in the "dialog" argument. OK clears the SMS history and tells the
 * activity, a DeleteListener.
 */
public class MessageDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("dialog");
        // Cancel has no listener and only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity must implement DeleteListener, or the cast below
                        // throws after the deletion has already run.
                        Util.deleteOldSmsReceptions(getActivity().getApplicationContext(), 0);
                        ((DeleteListener) getActivity()).onDeleteCompleted();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
