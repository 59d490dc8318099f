/*
 * On a pull, downloads the feed on a background task and stores it with FeedStore, then on the
 * main thread reloads the list from the store and ends the refresh spinner.
 */
package jp.norvemex.mb.dtm;

import android.os.AsyncTask;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.Util;

/**
 * Pull to refresh: downloads the what's-new feed, stores it and shows it.
 */
public class WhatsNewRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
  private final ZoneWhatsNewActivity activity;

  public WhatsNewRefreshListener(ZoneWhatsNewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          InputStream in = Util.openConnectionWithUserAgent(activity,
              new URL(Util.getFeedUrl(activity))).getInputStream();
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try {
            byte[] buf = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
          } finally {
            in.close();
          }
          FeedStore.saveFeed(activity.getApplicationContext(), FeedStore.whatsNewFeed, out.toByteArray());
        } catch (Exception e) {
          // A failed download or save is only logged, and the steps below still run.
          AppLogger.warn("WhatsNew", e.toString());
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        // Reloads from the store, not from the download, so after a failure the list shows
        // whatever FeedStore then returns, and the spinner still stops.
        activity.adapter.setItems(FeedStore.loadItems(activity.getApplicationContext(), FeedStore.whatsNewFeed));
        activity.listView.stopRefreshing();
      }
    }.execute();
  }
}
