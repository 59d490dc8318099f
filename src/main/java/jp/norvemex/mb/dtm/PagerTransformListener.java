/*
 * A page transformer that scales and fades each page by its distance from the centre of the pager.
 */
package jp.norvemex.mb.dtm;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the pages beside the centred one.
 */
public class PagerTransformListener implements ViewPager.PageTransformer {

  public PagerTransformListener(ZoneContentsDetailActivity activity) {
  }

  @Override
  public void transformPage(View page, float position) {
    // A distance of 0 gives 1, 0.5 gives 0.9, and 1 or more gives 0.8. Alpha uses the same value.
    float scale = 1f - 0.2f * Math.min(1f, Math.abs(position));
    page.setScaleX(scale);
    page.setScaleY(scale);
    page.setAlpha(scale);
  }
}
