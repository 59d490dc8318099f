package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * On the "not found" detail screen the button goes back to the list.
 */
public class NotFoundBackListener implements View.OnClickListener {
  private final ZoneContentsDetailActivity activity;

  public NotFoundBackListener(ZoneContentsDetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.finish();
  }
}
