/*
 * Follows the detail screen's shown announcement. It builds an intent from the announcement's
 * target type and target with ContentsItemClickListener.intentFor and starts it.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * The link button of a detail screen follows the shown announcement's link.
 */
public class LinkClickListener implements View.OnClickListener {
  private final ZoneContentsDetailActivity activity;

  public LinkClickListener(ZoneContentsDetailActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    Announcement detail = activity.accessoryDetail;
    Intent intent = ContentsItemClickListener.intentFor(activity, detail.getTargetType(), detail.getTarget());
    // When intentFor returns null, the tap starts nothing.
    if (intent != null) {
      activity.startActivity(intent);
    }
  }
}
