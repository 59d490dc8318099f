package jp.norvemex.mb.dtm;

import android.view.View;

import jp.norvemex.mb.util.AppUtils;

/**
 * Menu button of the floating menu: signs out and goes back to the top screen.
 */
public class LogoutMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public LogoutMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    AppUtils.logout(menu.getContext());
    ZoneFloatingMenu.clearUranaiCache(menu.getContext());
    menu.moveToTop();
  }
}
