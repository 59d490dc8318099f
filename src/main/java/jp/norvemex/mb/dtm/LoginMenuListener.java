package jp.norvemex.mb.dtm;

import android.view.View;

import jp.norvemex.mb.util.Util;

/**
 * Menu button of the floating menu: signs in.
 */
public class LoginMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public LoginMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    Util.requestSbidLogin(menu.getContext());
  }
}
