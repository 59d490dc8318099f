/*
 * ButtonCallback left as is: clicking finishes the activity it was built with.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;

class DefaultCallback extends ButtonCallback {
    DefaultCallback(Activity activity) {
        super(activity);
    }
}
