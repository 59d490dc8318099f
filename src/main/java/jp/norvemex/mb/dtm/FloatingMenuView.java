package jp.norvemex.mb.dtm;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web part of the floating menu, below its buttons, where the fortune (uranai) page is shown.
 */
public class FloatingMenuView extends WebView {

  public FloatingMenuView(Context context) {
    super(context);
  }
}
