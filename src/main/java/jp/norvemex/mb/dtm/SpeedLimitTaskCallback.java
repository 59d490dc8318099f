/*
 * Ends a traffic-state request for the speed-limit screen: hides progress, clears the activity's
 * task reference, then redraws the view from the reply or from the stored result.
 */
package jp.norvemex.mb.dtm;

import jp.norvemex.mb.util.RequestCallback;

/**
 * The traffic-state reply for the speed-limit state screen: fills the view, or on failure shows
 * the last stored state with the error.
 */
class SpeedLimitTaskCallback implements RequestCallback {
    private final SpeedLimitStateActivity activity;

    SpeedLimitTaskCallback(SpeedLimitStateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result) {
        activity.showProgress(false);
        activity.apiTask = null;
        // A non-null return is an error code from the reply, shown over the drawn view.
        String errorCode = activity.speedLimitView.updateView(result, System.currentTimeMillis(),
                activity.createClickListener(result), false);
        if (errorCode != null) {
            activity.speedLimitView.showError(errorCode);
        }
    }

    @Override
    public void onResult(String resultCode, boolean tokenRefreshed) {
        // A reply with only a result code is handled as a failure.
        onError(resultCode);
    }

    @Override
    public void onError(String errorMessage) {
        activity.showProgress(false);
        activity.apiTask = null;
        activity.speedLimitView.updateView(activity.getApiResult(), activity.getApiUpdatedTime(), null, true);
        // Every failure shows the fixed code 999.
        activity.speedLimitView.showError("999");
    }
}
