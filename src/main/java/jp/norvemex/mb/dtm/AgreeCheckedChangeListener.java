package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.widget.CompoundButton;

/**
 * The agree button is enabled only while the agreement box is checked.
 */
class AgreeCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final Activity activity;

    AgreeCheckedChangeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.findViewById(R.id.buttonAgree).setEnabled(isChecked);
    }
}
