/*
 * Adds nothing to ButtonCallback; clicking finishes the given activity.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class ApplyCallback extends ButtonCallback {
    ApplyCallback(Activity activity) {
        super(activity);
    }
}
