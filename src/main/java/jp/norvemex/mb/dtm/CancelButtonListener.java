package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.view.View;

/**
 * Cancel on the terms screen: leaves without agreeing.
 */
class CancelButtonListener implements View.OnClickListener {
    private final Activity activity;

    CancelButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
