/*
 * Starts SoftwareUpdateInfoActivity from the floating menu's context when its menu button is
 * clicked; the menu is kept only for that context.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * Menu button of the floating menu: opens SoftwareUpdateInfoActivity.
 */
public class SwUpdateMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public SwUpdateMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.getContext().startActivity(new Intent(menu.getContext(), SoftwareUpdateInfoActivity.class));
  }
}
