package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.view.View;

/**
 * The button under the use policy: closes it.
 */
class PolicyButtonListener implements View.OnClickListener {
    private final Activity activity;

    PolicyButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
