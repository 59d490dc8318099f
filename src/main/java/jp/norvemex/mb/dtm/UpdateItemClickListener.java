/*
 * Opens the page of the tapped update notice by turning its url field into an intent through
 * Util.createIntent.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

import jp.norvemex.mb.util.Util;

/**
 * A tapped software-update notice opens its page.
 */
class UpdateItemClickListener implements AdapterView.OnItemClickListener {
    private final Activity activity;

    UpdateItemClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a null fallback, a notice without a url yields null and the tap does nothing; a
        // null intent likewise starts nothing.
        String url = ((JSONObject) parent.getItemAtPosition(position)).optString("url", null);
        if (url != null) {
            Intent intent = Util.createIntent(activity, url);
            if (intent != null) {
                activity.startActivity(intent);
            }
        }
    }
}
