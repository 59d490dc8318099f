package jp.norvemex.mb.dtm;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Rows of the favourites list: one name per row.
 */
public class FavoriteAdapter extends ArrayAdapter<Favorite> {

  public FavoriteAdapter(Context context, ZoneFavoriteListActivity activity,
      ArrayList<Favorite> favorites) {
    super(context, android.R.layout.simple_list_item_1, favorites);
  }
}
