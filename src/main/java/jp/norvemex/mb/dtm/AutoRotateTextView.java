package jp.norvemex.mb.dtm;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line text that scrolls round by itself when it is wider than the view.
 */
public class AutoRotateTextView extends TextView {

    public AutoRotateTextView(Context context) {
        super(context);
    }

    public AutoRotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }
}
