/*
 * Starts ZonePreferenceVersionInfoActivity from the floating menu's context when its menu button
 * is clicked; the menu is kept only for that context.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.view.View;

/**
 * Menu button of the floating menu: opens ZonePreferenceVersionInfoActivity.
 */
public class VersionMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public VersionMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.getContext().startActivity(new Intent(menu.getContext(), ZonePreferenceVersionInfoActivity.class));
  }
}
