/*
 * Shows a row of radio-button dots, one per page, and draws the checked dot in its page's colour.
 * setPages resolves a colour for each page into pageColors, rebuilds the child buttons and styles
 * each one through applyIndicatorStyle. setCurrentItem then re-styles one child and checks it, and
 * RadioGroup unchecks the others. setPages has to run before setCurrentItem, because pageCount and
 * pageColors are filled only there.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ViewPagerIndicator extends RadioGroup {
    private int pageCount;
    private int[] pageColors;

    public ViewPagerIndicator(Context context) {
        super(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the XML constructor lays the dots out horizontally and centred; the one-argument
        // constructor keeps RadioGroup's own defaults.
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    }


    private void applyIndicatorStyle(RadioButton indicator, int color) {
        final LayerDrawable selectDrawable = (LayerDrawable) ContextCompat.getDrawable(getContext(), R.drawable.view_pager_indicator_active);
        // Only the layer with id indicator is tinted, so the other layers of the active drawable
        // keep their resource colours.
        final GradientDrawable layer = (GradientDrawable) selectDrawable.findDrawableByLayerId(R.id.indicator);
        layer.setColor(color);
        final Drawable unselectDrawable = ContextCompat.getDrawable(getContext(), R.drawable.view_pager_indicator_not_active);
        final StateListDrawable bgDrawable = new StateListDrawable();
        // The checked state must be added first: a StateListDrawable uses the first entry that
        // matches, and a checked button is also enabled, so the reverse order would never show the
        // coloured dot.
        bgDrawable.addState(new int[]{android.R.attr.state_checked}, selectDrawable);
        bgDrawable.addState(new int[]{android.R.attr.state_enabled}, unselectDrawable);
        // On API 17 and below the button is also given an explicit size equal to the drawable's
        // intrinsic width and height.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            indicator.setButtonDrawable(bgDrawable);
            final LinearLayout.LayoutParams layoutParams = generateDefaultLayoutParams();
            layoutParams.width = bgDrawable.getIntrinsicWidth();
            layoutParams.height = bgDrawable.getIntrinsicHeight();
            indicator.setLayoutParams(layoutParams);
        } else {
            indicator.setButtonDrawable(bgDrawable);
        }
    }

    public void setPages(int count, int[] colours) {
        pageColors = new int[count];
        for (int i = 0; i < count; i++) {
            // Supplied colours are used only if the array covers every page; for count 3 with a
            // two-element array, all three pages fall back to white.
            final int sourceColour = (colours != null && colours.length >= count) ? colours[i] : android.R.color.white;
            int res;
            try {
                res = ContextCompat.getColor(getContext(), sourceColour);
            } catch (Resources.NotFoundException e) {
                res = Color.WHITE;
            }
            pageColors[i] = res;
        }
        pageCount = count;
        removeAllViews();

        for (int i = 0; i < pageCount; i++) {
            final RadioButton indicator = new RadioButton(getContext());
            // The dots are display-only, so taps cannot change the checked page.
            indicator.setFocusable(false);
            indicator.setClickable(false);
            applyIndicatorStyle(indicator, pageColors[i]);
            addView(indicator);
            setCurrentItem(0);
        }
    }

    public void setCount(int count) {
        setPages(count, null);
    }

    public void setCurrentItem(int item) {
        // Out-of-range indices are clamped or ignored: with 4 pages, 7 becomes 3 and -2 checks
        // nothing; with 0 pages no index checks anything.
        if (item >= pageCount) {
            item = pageCount - 1;
        } else if (item < 0) {
            item = -1;
        }
        if (item >= 0 && item < pageCount) {
            final RadioButton indicator = ((RadioButton) getChildAt(item));
            applyIndicatorStyle(indicator, pageColors[item]);
            indicator.setChecked(true);
        }
    }
}
