/*
 * Shows modal alert dialogs for an Activity, one at a time. Each public show method posts a
 * message to a Handler, carrying the text and a kind code. The Handler closes any open dialog and
 * then builds and shows the matching AlertDialog. Kind 1 is an informational OK box. Kind 2 is a
 * fatal error whose button finishes the activity. Kind 3 is an OK box whose button runs a
 * caller-supplied listener.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.dorrotro.android.utils.R;

public class MessageBox {

    private final Activity activity;
    /**
     * The dialog now on screen, or null. Only one is kept, because each new request closes the
     * previous one first.
     */
    private AlertDialog dialog;
    /**
     * Set by the two-argument show_OK and read only when a kind-3 message is handled, so the value
     * present at handling time goes on the button.
     */
    private DialogInterface.OnClickListener okListener;

    /**
     * Created without a Looper, so it binds to the thread that constructs this object. All dialog
     * work runs there, whichever thread calls the show methods.
     */
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(Message message) {

            // Closing the old dialog first keeps a single box visible. An unknown code therefore
            // closes the current box and shows nothing.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            switch (message.what) {
                case 1: //OK button
                    dialog = new AlertDialog.Builder(activity)
                            .setMessage((String) message.obj)
                            .setTitle(activity.getString(R.string.warning))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        // Left empty because pressing the button already closes
                                        // the dialog.
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    }).create();
                    break;
                case 2: //Fatal error, finish activity
                    dialog = new AlertDialog.Builder(activity)
                            .setMessage((String) message.obj)
                            .setTitle(activity.getString(R.string.fatal_error))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.close_app),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            activity.finish();
                                        }
                                    }).create();
                    break;
                case 3: // OK button with listener
                    dialog = new AlertDialog.Builder(activity)
                            .setMessage((String) message.obj)
                            .setTitle(activity.getString(R.string.warning))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.ok), okListener).create();
                    break;
                default:
                    break;
            }
            if (dialog != null) {
                dialog.show();
            }
        }
    };

    public MessageBox(Activity activity) {
        this.activity = activity;
        dialog = null;
    }

    /**
     * Runs directly instead of through the handler, so it acts at once on the calling thread. With
     * no dialog open it does nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showError(String s) {
        handler.sendMessage(handler.obtainMessage(2, s));
    }

    public void show_OK(String s) {
        handler.sendMessage(handler.obtainMessage(1, s));
    }

    public void show_OK(String s, DialogInterface.OnClickListener l) {
        okListener = l;
        handler.sendMessage(handler.obtainMessage(3, s));
    }

}
