package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.view.View;

/**
 * The back button of the speed-limit confirm screen: runs its callback.
 */
class CallbackClickListener implements View.OnClickListener {
    private final ButtonCallback callback;

    CallbackClickListener(Activity activity, ButtonCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.onButtonClick();
    }
}
