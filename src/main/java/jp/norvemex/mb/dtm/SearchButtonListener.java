package jp.norvemex.mb.dtm;

import android.view.View;
import android.widget.EditText;

/**
 * Search button of the floating menu (API 10 and below): searches for the field's text.
 */
public class SearchButtonListener implements View.OnClickListener {
  private final ZoneFloatingMenu menu;

  public SearchButtonListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    menu.startSearch(((EditText) menu.searchView).getText().toString());
  }
}
