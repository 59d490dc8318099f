/*
 * Turns a completed tap into at most one click per 500 ms and dims the button while it is
 * disabled. A tap lock set on the first in-bounds ACTION_UP is cleared by a delayed Handler post,
 * and later ups within that time are swallowed. setEnabled saves the enabled alpha before dimming
 * to 0.33, so re-enabling restores it.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisableDoubleTapButton extends AppCompatButton {

    private boolean tapLocked;
    private float enabledAlpha = 1;

    public DisableDoubleTapButton(Context context) {
        super(context);
    }

    public DisableDoubleTapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapLocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        // Event coordinates are relative to the view, so adding getLeft/getTop tests them against
        // the frame. For example, with left 20 and width 100, x 50 maps to 70, which lies inside
        // 20 to 120.
        if (rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()) &&
                event.getAction() == MotionEvent.ACTION_UP) {
            if (!tapLocked) {
                tapLocked = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tapLocked = false;
                    }
                }, 500);
                return performClick();
            }
            // Returning true consumes the repeat up, so no click fires for it.
            return true;
        }
        // Down, move and out-of-bounds events still get the default handling.
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            setAlpha(enabledAlpha);
        } else {
            // The alpha is saved only on an enabled-to-disabled change, so disabling twice doesn't
            // store 0.33. An alpha of 0.8 comes back when the button is enabled again.
            if (isEnabled()) {
                // 有効時のアルファ値を保存
                enabledAlpha = getAlpha();
            }
            setAlpha(0.33f);
        }
        super.setEnabled(enabled);
    }
}
