package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * The speed-limit state screen's refresh button: asks for the traffic state again.
 */
class SpeedLimitRetryListener implements View.OnClickListener {
    private final SpeedLimitStateActivity activity;

    SpeedLimitRetryListener(SpeedLimitStateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.fetchSpeedLimit();
    }
}
