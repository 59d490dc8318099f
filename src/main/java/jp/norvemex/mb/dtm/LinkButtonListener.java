/*
 * Opens the current list's link_url extra. The URL is resolved through the list adapter and turned
 * into an intent by Util.createIntentForUrl.
 */
package jp.norvemex.mb.dtm;

import android.view.View;

import jp.norvemex.mb.util.Util;

/**
 * The button under a contents list: opens the list's link_url.
 */
public class LinkButtonListener implements View.OnClickListener {
  private final ZoneListViewActivity activity;

  public LinkButtonListener(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    String url = activity.adapter.resolve(activity.content.extras.get("link_url"));
    // Nothing starts when resolve returns null.
    if (url != null) {
      activity.startActivity(Util.createIntentForUrl(activity, url, true));
    }
  }
}
