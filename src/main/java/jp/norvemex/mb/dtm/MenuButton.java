/*
 * Styles a button as a left-aligned menu entry with white text, a menu background and, on Lollipop
 * and later, no press elevation animation; only the XML constructor applies this styling.
 */
package jp.norvemex.mb.dtm;

import android.animation.StateListAnimator;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

public class MenuButton  extends Button {

    final int defaultPadding = 16;

    public MenuButton(Context context) {
        super(context);
    }

    public MenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setAllCaps(false);
        setBackgroundResource(R.drawable.menu_button_bg);
        setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));

        int paddingLeft;
        int paddingRight;
        // A padding of 0, whether unset or given as 0, is replaced by 16 dp; non-zero values from
        // attributes are kept.
        if (0 == getPaddingLeft()) {
            paddingLeft = dpToPx(defaultPadding);
        } else {
            paddingLeft = getPaddingLeft();
        }
        if (0 == getPaddingRight()) {
            paddingRight = dpToPx(defaultPadding);
        } else {
            paddingRight = getPaddingRight();
        }
        setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // An empty StateListAnimator removes the default pressed-state elevation animation
            // that buttons run from Lollipop on.
            setStateListAnimator(new StateListAnimator());
        }
    }

    private int dpToPx(final int dp) {
        // Example: a density of 2.0 turns 16 dp into 32 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
