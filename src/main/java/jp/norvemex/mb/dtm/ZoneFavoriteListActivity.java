/*
 * Lists the saved favorites from FavoriteStore in a FavoriteAdapter, with click and long-click
 * listeners bound to this activity. reloadFavorites empties the adapter and refills it from the
 * store. The two menu methods build the labels for the long-press and sort choices from string
 * resources.
 */
package jp.norvemex.mb.dtm;

import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class ZoneFavoriteListActivity extends BaseActivity {
  private ListView listView;
  FavoriteAdapter adapter;
  Favorite selectedFavorite;

  final void reloadFavorites() {
    // Clearing first keeps entries from appearing twice after a reload.
    adapter.clear();
    ArrayList<Favorite> favorites = FavoriteStore.loadFavorites(getApplicationContext());
    for (Favorite favorite : favorites) {
      adapter.add(favorite);
    }
  }

  final CharSequence[] getContextMenuItems() {
    return new CharSequence[] {
        getString(R.string.remove),
        getString(R.string.sort),
    };
  }

  /**
   * Six sort labels: creation time, access count and name, each in both directions.
   */
  final CharSequence[] getSortMenuItems() {
    return new CharSequence[] {
        getString(R.string.favorite_order_created_at_desc),
        getString(R.string.favorite_order_created_at_asc),
        getString(R.string.favorite_order_access_count_desc),
        getString(R.string.favorite_order_access_count_asc),
        getString(R.string.favorite_order_name_asc),
        getString(R.string.favorite_order_name_desc),
    };
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_favorite_list);
    setTitle(R.string.favorite_list);
    final ArrayList<Favorite> favorites = FavoriteStore.loadFavorites(getApplicationContext());

    adapter = new FavoriteAdapter(this, this, favorites);
    listView = (ListView) findViewById(R.id.listFavorites);
    listView.setOnItemClickListener(new FavoriteItemClickListener(this));
    listView.setOnItemLongClickListener(new FavoriteItemLongClickListener(this));
    listView.setAdapter(adapter);
    // API Level 21未満ではセレクタを指定する
    if (android.os.Build.VERSION.SDK_INT < 21) {
      listView.setSelector(R.drawable.list_selector);
    }
  }

}
