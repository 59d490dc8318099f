/*
 * Runs the floating menu's search with the field's text when the keyboard's search action or an
 * Enter key arrives.
 */
package jp.norvemex.mb.dtm;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Search field of the floating menu (API 10 and below): the search key runs the search.
 */
public class SearchEditorActionListener implements TextView.OnEditorActionListener {
  private final ZoneFloatingMenu menu;

  public SearchEditorActionListener(ZoneFloatingMenu menu) {
    this.menu = menu;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH
        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      // Enter sends a down and an up event; only the down one searches, so one press runs one
      // search, while an IME action comes with a null event.
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
        menu.startSearch(v.getText().toString());
      }
      return true;
    }
    return false;
  }
}
