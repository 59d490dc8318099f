/*
 * Gives an ImageButton the same one-click-per-500-ms lock: the first in-bounds ACTION_UP clicks
 * and locks, and a delayed Handler post unlocks. Later ups inside that time are consumed without a
 * click, while other events go to the default handling. Unlike the text button, it checks neither
 * the enabled state nor changes alpha.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class DisableDoubleTapImageButton extends ImageButton {

    private boolean tapLocked;

    public DisableDoubleTapImageButton(Context context) {
        super(context);
    }

    public DisableDoubleTapImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapLocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
        // The view-relative touch point is offset by getLeft/getTop so it can be tested against
        // the frame rectangle.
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
            return true;
        }
        return super.onTouchEvent(event);
    }

}
