/*
 * Draws a bar that looks like a row of tabs: a prev button, an inner container holding one image
 * button per tab, and a next button, added in that order. It tracks only which tab is selected;
 * any content change is left to each tab's listener. The buttons, listeners and labels lists share
 * indices with each tab's tag string, so addTab and clearTabs keep all three in step.
 * setSelectedIndex moves the selected state and enables prev and next only where a neighbouring
 * tab exists. setSelectedIndexWithFireEvent also calls the chosen tab's listener.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * タブの画像を切り替える機能を擬態します。（タブ遷移機能を持っていません）
 *
 */
public class PseudoTabLayout extends LinearLayout {

    /**
     * One click and one long-click listener instance serve every tab, which is told apart by its
     * tag.
     */
    private OnClickListener cl = new TabClickListener(this);
    private OnLongClickListener ll = new TabLongClickListener(this);

    /**
     * Always equals the size of each of the three lists.
     */
    int itemCount;
    /**
     * -1 means no tab is selected, as after construction or clearTabs.
     */
    int selectedIndex;

    ArrayList buttons;

    ArrayList listeners;

    ArrayList labels;

    LinearLayout tabContainer;
    ImageButton prevButton;
    ImageButton nextButton;

    public PseudoTabLayout(Context context) {
        super(context);
        initLayout(context);
    }

    public PseudoTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private int dpToPx(int dp) {
        // The result is truncated: 2 dp at density 1.5 gives 3 px, and at 1.75 gives 3.5, stored
        // as 3.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * タブを1つ追加します。
     * @param normal 通常時のボタン表示画像
     * @param pressed 押下時のボタン表示画像
     * @param selected 選択時のボタン表示画像
     * @param listener クリック時のリスナ
     * @param label タブのラベル
     */
    public ImageButton addTab(Drawable normal, Drawable pressed, Drawable selected, OnClickListener listener, String label) {
        ImageButton item = new ImageButton(getContext());
        buttons.add(item);
        // The listener is stored at the same index as the button and may be null.
        listeners.add(listener);
        labels.add(label);

        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so selected wins over
        // pressed, and the empty set added last matches every other state.
        drawable.addState(new int[] { android.R.attr.state_selected }, selected);
        drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
        drawable.addState(new int[] {}, normal);

        // The tag is the decimal index as a string, e.g. "0" for the first tab, taken before
        // itemCount grows.
        item.setTag(String.valueOf(itemCount));
        item.setBackgroundColor(Color.TRANSPARENT);
        item.setImageDrawable(drawable);
        item.setOnClickListener(cl);
        item.setOnLongClickListener(ll);

        tabContainer.addView(item);
        // Incremented last, so the tag set above equals the tab's index in all three lists.
        ++itemCount;
        return item;
    }

    /**
     * タブを全削除します。
     */
    public void clearTabs() {
        itemCount = 0;
        selectedIndex = -1;

        buttons.clear();
        listeners.clear();
        labels.clear();

        // Only the tab buttons are removed; prev and next stay in the outer layout.
        tabContainer.removeAllViews();
    }

    protected void initLayout(Context context) {

        itemCount = 0;
        selectedIndex = -1;

        buttons = new ArrayList();

        listeners = new ArrayList();

        labels = new ArrayList();

        prevButton = new ImageButton(context);

        StateListDrawable drawable = new StateListDrawable();
        // Enabled and not pressed shows the normal image, pressed shows the pressed image, and
        // disabled shows the disabled image; the first matching set wins.
        drawable.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.footer_btn_prev_normal));
        drawable.addState(new int[] { android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.footer_btn_prev_pressed));
        drawable.addState(new int[] { -android.R.attr.state_enabled },
                getResources().getDrawable(R.drawable.footer_btn_prev_disabled));
        prevButton.setImageDrawable(drawable);
        prevButton.setBackgroundColor(Color.TRANSPARENT);
        prevButton.setPadding(0, 0, dpToPx(2), 0);
        prevButton.setOnClickListener(new PrevClickListener(this));
        addView(prevButton);

        tabContainer = new LinearLayout(context);
        // The orientation is copied once at construction, so the tabs run in the same direction as
        // the prev and next buttons.
        tabContainer.setOrientation(getOrientation());
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        tabContainer.setLayoutParams(params);
        addView(tabContainer);

        nextButton = new ImageButton(context);
        StateListDrawable drawable2 = new StateListDrawable();
        drawable2.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.footer_btn_next_normal));
        drawable2.addState(new int[] { android.R.attr.state_pressed },
                getResources().getDrawable(R.drawable.footer_btn_next_pressed));
        drawable2.addState(new int[] { -android.R.attr.state_enabled },
                getResources().getDrawable(R.drawable.footer_btn_next_disabled));
        nextButton.setImageDrawable(drawable2);
        nextButton.setBackgroundColor(Color.TRANSPARENT);
        nextButton.setPadding(dpToPx(2), 0, 0, 0);
        nextButton.setOnClickListener(new NextClickListener(this));
        addView(nextButton);
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Out-of-range indices are ignored; with no tabs, every call returns here.
        if (index < 0 || itemCount <= index) {
            return;
        }

        // Reselecting the current tab changes nothing.
        if (selectedIndex == index) {
            return;
        }

        if (selectedIndex != -1) {
            ((ImageButton)buttons.get(selectedIndex)).setSelected(false);
        }
        ((ImageButton)buttons.get(index)).setSelected(true);
        selectedIndex = index;

        // With three tabs, index 0 disables prev and enables next; index 2 enables prev and
        // disables next.
        prevButton.setEnabled(selectedIndex > 0);
        nextButton.setEnabled(selectedIndex < itemCount - 1);
    }

    /**
     * The index must be valid: setSelectedIndex ignores a bad one, but listeners.get then throws.
     * The listener runs even when the tab was already selected.
     */
    protected void setSelectedIndexWithFireEvent(int index) {
        setSelectedIndex(index);
        View.OnClickListener l = (View.OnClickListener)listeners.get(index);
        // A tab added with a null listener is selected without any callback.
        if (l != null) {
            l.onClick((View)buttons.get(index));
        }
    }

}
