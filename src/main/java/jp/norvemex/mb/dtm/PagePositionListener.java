package jp.norvemex.mb.dtm;

import android.support.v4.view.ViewPager;

/**
 * Keeps the pager's page so that showing the contents again returns to it.
 */
public class PagePositionListener extends ViewPager.SimpleOnPageChangeListener {
  private final ZoneContentsDetailActivity activity;

  public PagePositionListener(ZoneContentsDetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageSelected(int position) {
    activity.initialIndex = position;
  }
}
