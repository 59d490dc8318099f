package jp.norvemex.mb.dtm;

import android.view.ViewTreeObserver;

/**
 * Once the pager is laid out, shows several of the other items at a time beside the current one.
 */
public class DetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  private final ZoneContentsDetailActivity activity;

  public DetailLayoutListener(ZoneContentsDetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onGlobalLayout() {
    activity.moreItemsPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    activity.moreItemsPager.setPageMargin(-activity.moreItemsPager.getWidth() * 2 / 3);
  }
}
