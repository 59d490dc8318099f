package jp.norvemex.mb.dtm;

import android.app.Activity;

/**
 * What a speed-limit screen's back button (and the back key) does: by default it closes the screen.
 */
abstract class ButtonCallback {
    protected final Activity activity;

    ButtonCallback(Activity activity) {
        this.activity = activity;
    }

    void onButtonClick() {
        activity.finish();
    }
}
