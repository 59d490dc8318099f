/*
 * A WebView that returns false from dispatchTouchEvent, so its page never receives touches and
 * each event is reported to the parent as unhandled.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ThroughTouchEventWebView extends WebView {

    public ThroughTouchEventWebView(Context context) {
        super(context);
    }

    public ThroughTouchEventWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }
}
