/*
 * Records the terms-of-use agreement in the private "pref" preferences and closes the screen,
 * first opening SpeedLimitStateActivity when the launching intent's return_activity extra is 2.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Agree: stores the agreement that SpeedLimitStateActivity checks, and returns to that screen
 * when it asked (return_activity 2).
 */
class AgreeButtonListener implements View.OnClickListener {
    private final Activity activity;

    AgreeButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // commit writes synchronously, so the flag is stored before any next screen starts.
        activity.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                .putBoolean("terms_of_use_agreed_flag-2", true).commit();
        if (activity.getIntent().getIntExtra("jp.norvemex.mb.dtm.return_activity", 0) == 2) {
            activity.startActivity(new Intent(activity, SpeedLimitStateActivity.class));
        }
        activity.finish();
    }
}
