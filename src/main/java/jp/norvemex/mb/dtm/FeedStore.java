/*
 * Writes the raw RSS bytes for each feed name to a file in the app's files directory. It parses
 * them back with an XML pull parser into a list of string maps, one per item element. The ids of
 * read entries are kept separately, as a JSON array in the default preferences under a key built
 * from the feed name. loadReadIds and saveReadIds share that key, and callers add ids to the
 * loaded list before saving it back.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stored RSS feeds (the what's-new feed from Util.getFeedUrl) and the ids of the entries already
 * read. An entry is a map of id (guid, else link), title, link and date.
 */
public class FeedStore {
  public static final String whatsNewFeed = "whatsnew";

  static File feedFile(Context context, String feed) {
    // For example, the feed "whatsnew" maps to feed-whatsnew.xml in getFilesDir.
    return new File(context.getFilesDir(), "feed-" + feed + ".xml");
  }

  static void saveFeed(Context context, String feed, byte[] xml) throws IOException {
    FileOutputStream out = new FileOutputStream(feedFile(context, feed));
    try {
      out.write(xml);
    } finally {
      out.close();
    }
  }

  public static ArrayList<HashMap<String, String>> loadItems(Context context, String feed) {
    ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    File file = feedFile(context, feed);
    // A feed that was never saved gives an empty list.
    if (!file.exists()) return items;
    try {
      InputStream in = new FileInputStream(file);
      try {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(in, null);
        HashMap<String, String> item = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
          if (ev == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if ("item".equals(name)) {
              // Starting a new item drops any unfinished one. Tags outside an item are ignored, so
              // the channel's own title and link are not read.
              item = new HashMap<String, String>();
            } else if (item != null && ("guid".equals(name) || "title".equals(name)
                || "link".equals(name) || "pubDate".equals(name))) {
              // Keys are renamed: pubDate becomes date and guid becomes id, while title and link
              // keep their names. nextText reads the element's text, which is then trimmed.
              item.put("pubDate".equals(name) ? "date" : "guid".equals(name) ? "id" : name,
                  parser.nextText().trim());
            }
          } else if (ev == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
            // Without a guid, the link becomes the id, so read tracking works by link. If the link
            // is missing too, the id is null.
            if (!item.containsKey("id")) item.put("id", item.get("link"));
            items.add(item);
            item = null;
          }
        }
      } finally {
        in.close();
      }
    } catch (IOException | XmlPullParserException e) {
      // a broken file reads as the entries before the fault
    }
    return items;
  }

  public static ArrayList<String> loadReadIds(Context context, String feed) {
    ArrayList<String> ids = new ArrayList<String>();
    try {
      JSONArray array = new JSONArray(PreferenceManager.getDefaultSharedPreferences(context)
          .getString("zone_pref_feed_read_ids_" + feed, "[]"));
      for (int i = 0; i < array.length(); i++) {
        // A parse failure ends the loop and returns the ids collected before it.
        ids.add(array.getString(i));
      }
    } catch (JSONException e) {
    }
    return ids;
  }

  /**
   * The key must match the one loadReadIds reads. The whole list is written, replacing the earlier
   * value.
   */
  static void saveReadIds(Context context, String feed, ArrayList<String> ids) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("zone_pref_feed_read_ids_" + feed, new JSONArray(ids).toString()).commit();
  }
}
