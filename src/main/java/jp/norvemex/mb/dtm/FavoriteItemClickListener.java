/*
 * Handles a tap on a favourites row. It first writes the entry back through FavoriteStore with its
 * access count raised by one, then opens the entry's URL.
 */
package jp.norvemex.mb.dtm;

import android.view.View;
import android.widget.AdapterView;

import jp.norvemex.mb.util.Util;

/**
 * Opens the tapped favourite and counts the access.
 */
public class FavoriteItemClickListener implements AdapterView.OnItemClickListener {
  private final ZoneFavoriteListActivity activity;

  public FavoriteItemClickListener(ZoneFavoriteListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Favorite f = activity.adapter.getItem(position);
    // The new Favorite keeps the name, URL and creation time. update matches stored entries by
    // URL, so the stored entry with this URL is replaced, for example count 3 becomes 4.
    FavoriteStore.update(activity, f, new Favorite(f.name, f.url, f.createdAt, f.accessCount + 1));
    activity.startActivity(Util.createIntentForUrl(activity, f.url, true));
  }
}
