/*
 * Marks each entry in the adapter's full item list as read through markRead, then refreshes the
 * adapter once. markRead records the id in both readFlags and readIds and saves readIds through
 * FeedStore.
 */
package jp.norvemex.mb.dtm;

import android.view.View;

import java.util.HashMap;

/**
 * Marks every entry of the what's-new feed read.
 */
public class MarkAllReadListener implements View.OnClickListener {
  private final ZoneWhatsNewActivity activity;

  public MarkAllReadListener(ZoneWhatsNewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    for (HashMap<String, String> item : activity.adapter.allItems) {
      markRead(activity, item);
    }
    activity.adapter.refresh();
  }

  @SuppressWarnings("unchecked")
  static void markRead(ZoneWhatsNewActivity activity, HashMap<String, String> item) {
    String id = item.get("id");
    // Entries without an id, and ids already flagged, are skipped, so readIds gets no duplicates.
    if (id == null || activity.readFlags.containsKey(id)) return;
    activity.readFlags.put(id, true);
    activity.readIds.add(id);
    // The list is saved after each newly read id, so marking all entries writes to preferences
    // once per new entry.
    FeedStore.saveReadIds(activity.getApplicationContext(), FeedStore.whatsNewFeed, activity.readIds);
  }
}
