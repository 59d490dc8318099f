/*
 * A ButtonCallback subtype whose constructor only passes the activity to its parent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class ReserveBackCallback extends ButtonCallback {
    ReserveBackCallback(Activity activity) {
        super(activity);
    }
}
