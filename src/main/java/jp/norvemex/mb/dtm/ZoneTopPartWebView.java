/*
 * A WebView that asks its parents not to intercept a touch gesture when the gesture starts while
 * the content is scrolled down. The request is lifted when the finger lifts or the gesture is
 * cancelled.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 親Viewにタッチイベントを横取りさせるかを切り分けるためのWebView。 onTouchEventに対する注記参照。
 */
public class ZoneTopPartWebView extends WebView {

	public ZoneTopPartWebView(Context context) {
		super(context);
	}

	public ZoneTopPartWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoneTopPartWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// スクロール済みの状態でタッチが始まった場合は、指が離れるかキャンセルされるまで親にイベントを横取りさせない
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		// At scroll position 0 the down event is not blocked, so a parent can still take over the
		// gesture from the top of the page.
		if (getScrollY() != 0 && action == MotionEvent.ACTION_DOWN) {
			requestDisallowInterceptTouchEvent(true);
		} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			requestDisallowInterceptTouchEvent(false);
		}
		return super.onTouchEvent(ev);
	}
}
