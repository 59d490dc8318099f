/*
 * Pull listener that labels the pull-to-refresh header with the time of the last refresh, shown
 * with date and time. That time starts at the listener's creation. It is reset each time the view
 * enters the refreshing state, so the next pull shows the new time.
 */
package jp.norvemex.mb.dtm;

import android.text.format.DateUtils;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Shows when the list was last refreshed while it is pulled.
 */
public class ContentsPullEventListener implements PullToRefreshBase.OnPullEventListener<ListView> {
  private final ZoneListViewActivity activity;
  private long lastRefresh = System.currentTimeMillis();

  public ContentsPullEventListener(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state,
      PullToRefreshBase.Mode direction) {
    if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
      refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(activity,
          lastRefresh, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
    } else if (state == PullToRefreshBase.State.REFRESHING) {
      lastRefresh = System.currentTimeMillis();
    }
  }
}
