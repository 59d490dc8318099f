/*
 * Keeps the full entry list and shows a filtered copy: refresh rebuilds the shown rows from it
 * using the activity's filter state and read flags, and getView draws each row from the same read
 * flags.
 */
package jp.norvemex.mb.dtm;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the what's-new list: title (bold while unread) and date. With the filter on, only
 * unread entries are shown.
 */
public class WhatsNewAdapter extends ArrayAdapter<HashMap<String, String>> {
  private final ZoneWhatsNewActivity activity;
  /**
   * All entries as last given; the adapter's own list holds only the shown ones.
   */
  ArrayList<HashMap<String, String>> allItems;

  public WhatsNewAdapter(ZoneWhatsNewActivity activity, ArrayList<HashMap<String, String>> items) {
    super(activity, android.R.layout.simple_list_item_2, android.R.id.text1,
        new ArrayList<HashMap<String, String>>());
    this.activity = activity;
    setItems(items);
  }

  final void setItems(ArrayList<HashMap<String, String>> items) {
    allItems = items;
    refresh();
  }

  final void refresh() {
    boolean unreadOnly = Boolean.TRUE.equals(activity.filterState.get("unread_only"));
    // Stops clear and add from notifying per step; the one notifyDataSetChanged below redraws
    // once.
    setNotifyOnChange(false);
    clear();
    for (HashMap<String, String> item : allItems) {
      // Read means the id is a key in readFlags; e.g. three entries, one read, filter on: two
      // rows.
      if (!unreadOnly || !activity.readFlags.containsKey(item.get("id"))) {
        add(item);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The text1 value filled by super is overwritten below with the title.
    View view = super.getView(position, convertView, parent);
    HashMap<String, String> item = getItem(position);
    TextView title = (TextView) view.findViewById(android.R.id.text1);
    title.setText(item.get("title"));
    title.setTypeface(null, activity.readFlags.containsKey(item.get("id")) ? Typeface.NORMAL : Typeface.BOLD);
    ((TextView) view.findViewById(android.R.id.text2)).setText(item.get("date"));
    return view;
  }
}
