/*
 * Handles a floating-menu button that starts ZoneSendFeedbackActivity. It uses the menu view's
 * context both to build the intent and to launch it.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * Menu button of the floating menu: opens ZoneSendFeedbackActivity.
 */
public class FeedbackMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public FeedbackMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.getContext().startActivity(new Intent(menu.getContext(), ZoneSendFeedbackActivity.class));
  }
}
