/*
 * Keeps the favourites as a JSON array string in the default shared preferences, with the chosen
 * sort index under a second key. Every load parses the whole array and sorts it by the stored
 * index. update loads the full list, edits the first entry with a matching URL and saves the whole
 * list back. setOrder only stores the index, which takes effect at the next load.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourites kept as a JSON array in the default preferences, returned in the chosen sort order
 * (the index into ZoneFavoriteListActivity.getSortMenuItems()).
 */
public class FavoriteStore {
  static final String KEY_FAVORITES = "zone_pref_favorites";
  static final String KEY_ORDER = "zone_pref_favorites_order";

  public static ArrayList<Favorite> loadFavorites(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    ArrayList<Favorite> favorites = new ArrayList<Favorite>();
    JSONArray array;
    try {
      // A missing key reads as an empty array, and text that does not parse gives an empty list.
      array = new JSONArray(prefs.getString(KEY_FAVORITES, "[]"));
    } catch (JSONException e) {
      return favorites;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject o = array.optJSONObject(i);
      // Elements that are not objects are skipped. Absent fields become empty strings or zero
      // through the opt getters.
      if (o != null) {
        favorites.add(new Favorite(o.optString("name"), o.optString("url"),
            o.optLong("created_at"), o.optInt("access_count")));
      }
    }
    // The default index 0 and any unknown index sort newest first.
    Collections.sort(favorites, comparator(prefs.getInt(KEY_ORDER, 0)));
    return favorites;
  }

  public static void saveFavorites(Context context, ArrayList<Favorite> favorites) {
    JSONArray array = new JSONArray();
    try {
      for (Favorite f : favorites) {
        array.put(new JSONObject().put("name", f.name).put("url", f.url)
            .put("created_at", f.createdAt).put("access_count", f.accessCount));
      }
    } catch (JSONException e) {
      // If building any element fails, nothing is written and the stored list stays as it was.
      return;
    }
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString(KEY_FAVORITES, array.toString()).commit();
  }

  /** Rewrites the stored entry with the same URL, or drops it when replacement is null. */
  static void update(Context context, Favorite target, Favorite replacement) {
    ArrayList<Favorite> favorites = loadFavorites(context);
    for (int i = 0; i < favorites.size(); i++) {
      // Only the first entry with the same URL changes. If none matches, the list is saved back
      // with no entry changed.
      if (favorites.get(i).url.equals(target.url)) {
        if (replacement == null) {
          favorites.remove(i);
        } else {
          favorites.set(i, replacement);
        }
        break;
      }
    }
    // The list is written in the sorted order that loadFavorites returned, not in its earlier
    // stored order.
    saveFavorites(context, favorites);
  }

  static void setOrder(Context context, int order) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_ORDER, order).commit();
  }

  private static Comparator<Favorite> comparator(final int order) {
    return new Comparator<Favorite>() {
      @Override
      public int compare(Favorite a, Favorite b) {
        switch (order) {
          case 1:
            return Long.compare(a.createdAt, b.createdAt);
          case 2:
            // Most accessed first. For example, a with 5 and b with 2 gives 2 - 5 = -3, so a sorts
            // before b.
            return b.accessCount - a.accessCount;
          case 3:
            return a.accessCount - b.accessCount;
          case 4:
            // Name order uses String.compareTo, which compares by character code, not by locale.
            return a.name.compareTo(b.name);
          case 5:
            return b.name.compareTo(a.name);
          default:
            // Newest first: a larger createdAt sorts earlier.
            return Long.compare(b.createdAt, a.createdAt);
        }
      }
    };
  }
}
