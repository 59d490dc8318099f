/*
 * Inherits ButtonCallback unchanged, so clicking just finishes the activity.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class CancelCallback extends ButtonCallback {
    CancelCallback(Activity activity) {
        super(activity);
    }
}
