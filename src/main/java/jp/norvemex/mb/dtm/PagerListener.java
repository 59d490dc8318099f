/*
 * Callback for a pager's header taps and page changes, with the scroll direction.
 */
package jp.norvemex.mb.dtm;

import android.view.View;

import java.util.EventListener;

public interface PagerListener extends EventListener {
    public void onHeaderClicked(View view);

    public void onPageChanged(int position, boolean scrollingUp);
}
