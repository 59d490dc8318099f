package jp.norvemex.mb.dtm;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * Pull to refresh: drops the pages read with "read more" and shows the list again from the menu
 * data.
 */
public class ContentsRefreshListener implements PullToRefreshBase.OnRefreshListener<ListView> {
  private final ZoneListViewActivity activity;

  public ContentsRefreshListener(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRefresh(PullToRefreshBase<ListView> refreshView) {
    activity.items.clear();
    activity.moreUrl = null;
    activity.showContents();
  }
}
