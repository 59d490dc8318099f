package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * Opens the list named by the detail's more_contents, or goes back when it names none.
 */
public class MoreButtonListener implements View.OnClickListener {
  private final ZoneContentsDetailActivity activity;
  private final String more;

  public MoreButtonListener(ZoneContentsDetailActivity activity, String more) {
    this.activity = activity;
    this.more = more;
  }

  @Override
  public void onClick(View v) {
    if (more == null) {
      activity.finish();
      return;
    }
    activity.startActivity(new Intent(activity, ZoneListViewActivity.class)
        .putExtra("jp.norvemex.mb.dtm.ZoneAbstractContentsItem.path", more));
  }
}
