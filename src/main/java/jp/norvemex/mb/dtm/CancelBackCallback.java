/*
 * Plain ButtonCallback subclass; its click finishes the activity passed in.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class CancelBackCallback extends ButtonCallback {
    CancelBackCallback(Activity activity) {
        super(activity);
    }
}
