/*
 * Answers the load-more broadcast by fetching the activity's moreUrl in a background task and
 * appending the parsed page's contents to the activity's items. The activity's pendingLoad flag
 * prevents overlapping fetches: it is set before the task starts and cleared when the task
 * finishes, whether or not the fetch succeeded. The next moreUrl comes from the fetched page. Once
 * it is null, the footer button is removed and further broadcasts are ignored.
 */
package jp.norvemex.mb.dtm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

/**
 * Reads the next page of the list from moreUrl (a contents list in the menu-data form) and adds
 * its announcements; the footer goes when the page names no further one.
 */
public class LoadMoreReceiver extends BroadcastReceiver {
  private final ZoneListViewActivity activity;

  public LoadMoreReceiver(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ignores the broadcast while a fetch is running or when there is no next page.
    if (activity.pendingLoad || activity.moreUrl == null) return;
    activity.pendingLoad = true;
    // The URL is resolved through the adapter when one exists. Otherwise the raw moreUrl is used.
    final String url = activity.adapter != null ? activity.adapter.resolve(activity.moreUrl) : activity.moreUrl;
    new AsyncTask<Void, Void, ContentsListItem>() {
      @Override
      protected ContentsListItem doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
          conn = (HttpURLConnection) Util.openConnectionWithUserAgent(activity, new URL(url));
          conn.setConnectTimeout(Util.getConnectTimeoutMillis(activity));
          in = conn.getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buf = new byte[4096];
          // Reads until read returns 0 or -1, buffering the whole body in memory.
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          in.close();
          // The body is decoded as UTF-8 and parsed into a ContentsListItem. Any failure, whether
          // network, timeout or JSON, is logged and returns null.
          return new ContentsListItem(new JSONObject(out.toString("UTF-8")), null);
        } catch (Exception e) {
          AppLogger.warn("LoadMore", e.toString());
          return null;
        } finally {
          // Closes the stream here as well, for the case where the read loop failed before
          // reaching its own close.
          if (in != null) try { in.close(); } catch (Exception ignored) { }
          if (conn != null) conn.disconnect();
        }
      }

      @Override
      protected void onPostExecute(ContentsListItem page) {
        // Cleared first, so a failed fetch can be retried by the next broadcast.
        activity.pendingLoad = false;
        if (page == null) return;
        activity.items.addAll(page.getContents());
        activity.moreUrl = page.getMoreUrl();
        // With no further page, the footer button is removed so it cannot ask for more.
        if (activity.moreUrl == null) {
          ((ListView) activity.listView.getRefreshableView()).removeFooterView(activity.moreButton);
        }
        activity.showContents();
      }
    }.execute();
  }
}
