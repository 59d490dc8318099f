/*
 * Marks the tapped entry read, rebuilds the list so its title loses bold or it leaves the unread
 * filter, then opens its link if it has one.
 */
package jp.norvemex.mb.dtm;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

import jp.norvemex.mb.util.Util;

/**
 * Marks the tapped entry read and opens its link.
 */
public class WhatsNewItemClickListener implements AdapterView.OnItemClickListener {
  private final ZoneWhatsNewActivity activity;

  public WhatsNewItemClickListener(ZoneWhatsNewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    @SuppressWarnings("unchecked")
    HashMap<String, String> item = (HashMap<String, String>) parent.getItemAtPosition(position);
    MarkAllReadListener.markRead(activity, item);
    activity.adapter.refresh();
    // Entries without a link are only marked read.
    if (item.get("link") != null) {
      activity.startActivity(Util.createIntentForUrl(activity, item.get("link"), true));
    }
  }
}
