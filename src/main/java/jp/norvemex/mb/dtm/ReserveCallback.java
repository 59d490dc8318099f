/*
 * A ButtonCallback subtype whose constructor only passes the activity to its parent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class ReserveCallback extends ButtonCallback {
    ReserveCallback(Activity activity) {
        super(activity);
    }
}
