/*
 * ButtonCallback with no overrides, so its click only finishes the activity.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class ApplyBackCallback extends ButtonCallback {
    ApplyBackCallback(Activity activity) {
        super(activity);
    }
}
