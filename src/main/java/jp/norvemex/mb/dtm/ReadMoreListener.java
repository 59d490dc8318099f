package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * The "read more" footer asks for the next page of the list.
 */
public class ReadMoreListener implements View.OnClickListener {
  private final ZoneListViewActivity activity;

  public ReadMoreListener(ZoneListViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.sendBroadcast(new Intent("jp.norvemex.mb.dtm.need_to_load_show_more"));
  }
}
