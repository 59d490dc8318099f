package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * Switches the what's-new list between all entries and the unread ones.
 */
public class FilterButtonListener implements View.OnClickListener {
  private final ZoneWhatsNewActivity activity;

  public FilterButtonListener(ZoneWhatsNewActivity activity) {
    this.activity = activity;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onClick(View v) {
    activity.filterState.put("unread_only", !Boolean.TRUE.equals(activity.filterState.get("unread_only")));
    activity.adapter.refresh();
  }
}
