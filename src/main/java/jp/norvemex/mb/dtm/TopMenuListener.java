package jp.norvemex.mb.dtm;

import android.view.View;

/**
 * Menu button of the floating menu: back to the top screen.
 */
public class TopMenuListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public TopMenuListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.moveToTop();
  }
}
