/*
 * List adapter that fills the platform's two-line row with each announcement's title and detail.
 * resolve turns link targets into absolute URLs against the base URL given at construction.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rows of a portal contents list: title and detail of each announcement. Relative links resolve
 * against the list's base URL.
 */
public class ContentsListAdapter extends ArrayAdapter<Announcement> {
  private final String baseUrl;

  public ContentsListAdapter(Context context, ArrayList<Announcement> items, String baseUrl) {
    super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    this.baseUrl = baseUrl;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    Announcement item = getItem(position);
    ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
    ((TextView) view.findViewById(android.R.id.text2)).setText(item.getDetail());
    return view;
  }

  /**
   * The link comes back unchanged when the base or the link is null, or when either URL is
   * malformed. For example, a relative "b.html" against a base ending in "/a/list" gives a URL
   * ending in "/a/b.html". An absolute link replaces the base.
   */
  final String resolve(String link) {
    if (baseUrl == null || link == null) return link;
    try {
      return new URL(new URL(baseUrl), link).toString();
    } catch (MalformedURLException e) {
      return link;
    }
  }
}
