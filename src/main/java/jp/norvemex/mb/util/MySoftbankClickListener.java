/*
 * Opens the account page URL from a string resource with a view intent, using the speed-limit
 * view's context.
 */
package jp.norvemex.mb.util;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import jp.norvemex.mb.dtm.R;

/**
 * The account-page button shown with a speed-limit error: opens the account page.
 */
class MySoftbankClickListener implements View.OnClickListener {
    private final SpeedLimitView view;

    MySoftbankClickListener(SpeedLimitView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(view.getContext().getString(R.string.my_softbank_url)));
        // Needed because a view's context need not be an Activity, and starting one from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }
}
