/*
 * Handles a floating-menu button that starts ZoneUsePolicyActivity. It uses the menu view's
 * context both to build the intent and to launch it.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * Menu button of the floating menu: opens ZoneUsePolicyActivity.
 */
public class PolicyMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public PolicyMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.getContext().startActivity(new Intent(menu.getContext(), ZoneUsePolicyActivity.class));
  }
}
