package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

/**
 * A tap anywhere on the agreement row toggles its check box.
 */
class AgreeRowClickListener implements View.OnClickListener {
    private final Activity activity;

    AgreeRowClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ((CheckBox) activity.findViewById(R.id.checkAgree)).toggle();
    }
}
