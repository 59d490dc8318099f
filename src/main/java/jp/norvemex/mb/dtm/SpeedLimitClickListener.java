package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * The speed-limit state screen's action button: opens the setting screen for the given traffic state.
 */
class SpeedLimitClickListener implements View.OnClickListener {
    private final SpeedLimitStateActivity activity;
    private final String result;

    SpeedLimitClickListener(SpeedLimitStateActivity activity, String result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, SpeedLimitSettingActivity.class);
        intent.putExtra("result", result);
        activity.startActivityForResult(intent, 0);
    }
}
