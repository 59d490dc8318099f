/*
 * Lays out up to three stacked sections inside its single child and opens or closes one at a time
 * when a section's header is clicked. onHeaderClicked finds the section and starts a shared
 * Animation. That animation's applyTransformation slides sections 1 and 2 by rewriting their top
 * margins and blends the registered background colors, while alpha fades of flagged views and a
 * tab rotation run alongside it. onAnimationEnd toggles selectedIndex, saves it to the default
 * shared preferences and updates the toolbar title. onLayout fixes the section height and builds
 * the per-section cache of flagged views, and onAttachedToWindow replays a saved section as a
 * click.
 */
package jp.norvemex.mb.dtm;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListModePager extends ViewGroup implements Animation.AnimationListener, PagerListener {

    /**
     * Fragments in the order they were added; each one's position picks its container in
     * addFragment.
     */
    private ArrayList<Fragment> fragments;
    /**
     * Title resources indexed by section, read with selectedIndex when an animation ends.
     */
    private int[] titleIds;
    private FragmentManager fragmentManager;

    private Toolbar toolbar;

    /**
     * The gap maxOffset - minOffset is how far createRotateAnimator moves a tab along
     * translationY.
     */
    private int minOffset;
    private int maxOffset;
    /**
     * Height of one closed section, set from the padded height in onLayout only when the bounds
     * change; applyTransformation moves margins in steps of it.
     */
    private int childHeight;
    /**
     * One Animation reused for every click; only its duration is reset before each start.
     */
    private Animation toggleAnimation;

    final long defaultDuration = 300;
    private long duration = defaultDuration;

    /**
     * Marks that no section is open; the preference default of -2 is below it, so a stored value
     * greater than it is a section index.
     */
    final int noSelection = -1;
    /**
     * Section that is open now; it changes only in onAnimationEnd, so during an animation it still
     * holds the state from before the click.
     */
    private int selectedIndex = noSelection;
    /**
     * Section of the latest header click; the Animation, the fade and rotate animators and
     * updateChildVisibility all read it.
     */
    private int clickedIndex = noSelection;

    /**
     * True between onAnimationStart and onAnimationEnd; while it is set, clicks start nothing new,
     * and while it is clear, applyTransformation does nothing.
     */
    private boolean animating = false;

    /**
     * Top and bottom of the padded area, taken from onLayout; the slide positions in
     * applyTransformation are offsets from these.
     */
    private int contentTop;
    private int contentBottom;

    /**
     * keys are top buttons
     * values are button back ground colors in state none, pratice, use
     */
    private Map<View, List<Integer>> colorMap = new HashMap<View, List<Integer>>();

    /**
     * keys are child view ids
     * values are visible flags
     */
    private Map<Integer, Boolean> pageVisible = new HashMap<Integer, Boolean>();

    /**
     * keys are child positions
     * first values are child views
     * second values are visible flags
     */
    private Map<Integer, Map<View, Boolean>> childViewMap = new HashMap<Integer, Map<View, Boolean>>();

    /**
     * Tab views by section index; createRotateAnimator turns the one at clickedIndex.
     */
    private List<View> tabViews = new ArrayList<View>();

    public ListModePager(final Context context) {
        this(context, null);
    }

    public ListModePager(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        initAnimation();
    }

    /**
     * 記憶されているモードを取得
     * @param context 呼出し元コンテキスト
     * @return 記憶値
     */
    public static int getSavedMode(final Context context) {
        // Returns -2 when nothing has been stored, which onAttachedToWindow treats as no section
        // to reopen.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("list_mode_pager", -2);
    }

    /**
     * モードを記憶
     * @param context 呼出し元コンテキスト
     * @param mode 記憶値
     */
    public static void saveMode(final Context context, int mode) {
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("list_mode_pager", mode);
        editor.apply();
    }

    /**
     * 子要素の表示切替
     */
    private void updateChildVisibility(final boolean isClicked) {
        // Only sections with cached flagged views are touched. Called with true before a click's
        // fades start, so fading-in views can be seen. Called with false after the toggle, which
        // leaves views shown only if the clicked section is now open. Example: opening section 1
        // gives selectedIndex 1 == clickedIndex, so VISIBLE; closing it gives -1, so INVISIBLE.
        if (childViewMap.containsKey(clickedIndex)) {
            Map<View, Boolean> visibilityMap = childViewMap.get(clickedIndex);
            Iterator ite = visibilityMap.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<View, Boolean> entry = (Map.Entry<View, Boolean>) ite.next();
                if (!entry.getValue().booleanValue()) {
                    // フラグがfalseの場合、何もしない
                    continue;
                }
                View view = entry.getKey();
                // A view set to GONE stays GONE; only the VISIBLE/INVISIBLE state is switched
                // here.
                if (View.GONE == view.getVisibility()) {
                    continue;
                }

                if (isClicked) {
                    // クリック時はvisible
                    view.setVisibility(View.VISIBLE);
                } else {
                    // クリック後は、選択時はvisible、未選択時はinvisible
                    view.setVisibility(selectedIndex == clickedIndex ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * 子要素のフェードアニメーション用アニメータ作成
     *
     * @return アニメータリスト
     */
    private List<Animator> createFadeAnimators() {
        // Runs before selectedIndex toggles: when the clicked section is already open its views
        // fade from 1 to 0, otherwise from 0 to 1. Every cached view of the section gets an
        // animator, whatever its flag.
        List<Animator> animators = new ArrayList<Animator>();
        if (childViewMap.containsKey(clickedIndex)) {
            Map<View, Boolean> visibilityMap = childViewMap.get(clickedIndex);
            Iterator ite = visibilityMap.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<View, Boolean> entry = (Map.Entry<View, Boolean>) ite.next();
                ObjectAnimator animator = ObjectAnimator.ofFloat(entry.getKey(), "alpha",
                    (selectedIndex == clickedIndex ? 1.0f : 0.0f),
                    (selectedIndex == clickedIndex ? 0.0f : 1.0f));
                animator.setDuration(duration);
                animators.add(animator);
            }
        }
        return animators;
    }

    /**
     * 保存されているモードを削除
     * @param context 呼出し元コンテキスト
     */
    public static void clearSavedMode(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("list_mode_pager").apply();
    }

    /**
     * 回転アニメータを作成
     * @return アニメータ、対象がない場合はnull
     */
    private Animator createRotateAnimator() {
        // Returns null when no tab view is registered for clickedIndex, and onHeaderClicked then
        // skips the rotation.
        if (tabViews.size() <= clickedIndex) {
            return null;
        }
        // With nothing selected, the tab moves from 0 to maxOffset - minOffset and turns from 0 to
        // -180 degrees; otherwise both run in reverse, so an open/close pair returns the tab to
        // its start.
        PropertyValuesHolder transValue = PropertyValuesHolder.ofFloat("translationY",
                noSelection == selectedIndex ? 0.0f : maxOffset - minOffset,
                noSelection == selectedIndex ? maxOffset - minOffset : 0.0f);
        PropertyValuesHolder rotValue = PropertyValuesHolder.ofFloat("rotation",
                noSelection == selectedIndex ? 0.0f : -180.0f,
                noSelection == selectedIndex ? -180.0f : 0.0f);
        ObjectAnimator rotAnimator = ObjectAnimator.ofPropertyValuesHolder(tabViews.get(clickedIndex), transValue, rotValue);
        rotAnimator.setDuration(duration);
        return rotAnimator;
    }

    /**
     * 子要素のキャッシュを作成
     */
    private void cacheChildViews() {
        // Rebuilt from scratch on each layout change, so ids and flags recorded by onPageChanged
        // since the last build are picked up here.
        childViewMap.clear();

        ViewGroup parent = (ViewGroup)getChildAt(0);
        final int count = parent.getChildCount();
        for (int i = 0; i< count; i++) {
            Map<View, Boolean> visibilityMap;
            if (childViewMap.containsKey(i)) {
                visibilityMap = childViewMap.get(i);
            } else {
                visibilityMap = new HashMap<View, Boolean>();
            }

            // Each pageVisible id is looked up inside this section only; a section with no match
            // gets no entry, which makes the fade and visibility helpers skip it.
            ViewGroup child = (ViewGroup)parent.getChildAt(i);
            Iterator ite = ListModePager.this.pageVisible.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) ite.next();
                View view = child.findViewById(entry.getKey().intValue());
                if (null == view) {
                    continue;
                }
                visibilityMap.put(view, entry.getValue());
            }
            if (visibilityMap.size() > 0) {
                childViewMap.put(i, visibilityMap);
            }
        }
    }

    void initAnimation() {
        fragments = new ArrayList<Fragment>();

        // interpolatedTime runs from 0 to 1 over the duration, and each frame sets absolute
        // margins and colors, so no state carries between frames.
        toggleAnimation = new Animation() {

            // Mixes each RGB channel linearly and returns an opaque color, dropping alpha.
            // Example: red 0 to 200 at time 0.5 gives 100.
            int blendColor(final int color1, final int color2, final float interpolatedTime) {
                int red = Color.red(color1) + (int)((Color.red(color2) - Color.red(color1)) * interpolatedTime);
                int green = Color.green(color1) + (int)((Color.green(color2) - Color.green(color1)) * interpolatedTime);
                int blue = Color.blue(color1) + (int)((Color.blue(color2) - Color.blue(color1)) * interpolatedTime);
                return Color.rgb(red, green, blue);
            }

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (!animating) {
                    return;
                }
                ViewGroup parent = (ViewGroup)getChildAt(0);

                // Only sections 1 and 2 are moved; section 0 stays at the top while the others
                // slide away from it or back over it.
                ViewGroup child1 = (ViewGroup)parent.getChildAt(1);
                ViewGroup.MarginLayoutParams params1 = (ViewGroup.MarginLayoutParams)child1.getLayoutParams();
                ViewGroup child2 = (ViewGroup)parent.getChildAt(2);
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams)child2.getLayoutParams();

                if (noSelection == selectedIndex) {
                    // Opening, worked for three sections with childHeight 300. Clicking 0 moves
                    // section 1 from contentTop + 300 to + 900 and section 2 from + 600 to + 1200,
                    // both below the area. Clicking 1 lifts section 1 to contentTop and pushes
                    // section 2 to + 900. Clicking 2 lifts section 2 to contentTop.
                    int offset = (int) (childHeight * interpolatedTime);
                    // With featureFour only two sections share the height, so only section 1
                    // moves, by one childHeight.
                    if (FeatureFlags.featureFour) {
                        if (clickedIndex == 0) {
                            params1.topMargin =  contentTop + childHeight + (int) (childHeight * interpolatedTime);
                        } else {
                            params1.topMargin =  contentTop + childHeight - (int) (childHeight * interpolatedTime);
                        }
                    } else {
                        // ３択
                        switch (clickedIndex) {
                            case 0:
                                params1.topMargin =  contentTop + childHeight + offset * 2;
                                params2.topMargin =  contentTop + childHeight * 2 + offset * 2;
                                break;
                            case 1:
                                params1.topMargin =  contentTop + childHeight - offset;
                                params2.topMargin =  contentTop + childHeight * 2 + offset;
                                break;
                            case 2:
                                params2.topMargin =  contentTop + childHeight * 2 - offset * 2;
                                break;
                        }
                    }
                } else {
                    // Closing runs the paths back from contentBottom, which is contentTop + 3 *
                    // childHeight when the height divides evenly. Example with childHeight 300 and
                    // section 0: section 1 goes from contentBottom to contentBottom - 600, that is
                    // contentTop + 300, and section 2 ends at contentTop + 600.
                    int offset = (int) (childHeight * interpolatedTime);
                    if (FeatureFlags.featureFour) {
                        if (clickedIndex == 0) {
                            params1.topMargin =  contentBottom - (int) (childHeight * interpolatedTime);
                        } else {
                            params1.topMargin =  contentTop + (int) (childHeight * interpolatedTime);
                        }
                    } else {
                        // ３択
                        switch (clickedIndex) {
                            case 0:
                                params1.topMargin = contentBottom - offset * 2;
                                params2.topMargin = contentBottom + childHeight - offset * 2;
                                break;
                            case 1:
                                params1.topMargin = contentTop + offset;
                                params2.topMargin = contentBottom - offset;
                                break;
                            case 2:
                                params2.topMargin = contentTop + offset * 2;
                                break;
                        }
                    }
                }
                // Setting the params back requests a new layout, which is what moves the sections
                // each frame.
                child1.setLayoutParams(params1);
                child2.setLayoutParams(params2);

                // Each registered view blends from its first color toward the color at
                // clickedIndex when opening and back when closing; for section 0 both ends are the
                // same color.
                Iterator ite = ListModePager.this.colorMap.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry<View, List<Integer>> entry = (Map.Entry<View, List<Integer>>) ite.next();
                    int color1 = entry.getValue().get(0).intValue();
                    int color2 = entry.getValue().get(clickedIndex).intValue();
                    int color;
                    if (noSelection == selectedIndex) {
                        color = blendColor(color1, color2, interpolatedTime);
                    } else {
                        color = blendColor(color2, color1, interpolatedTime);
                    }
                    entry.getKey().setBackgroundColor(color);
                }
            }
        };
        // The duration is applied here and again on each click, so setDuration takes effect at the
        // next click.
        toggleAnimation.setDuration(duration);
        // The pager listens itself so onAnimationStart and onAnimationEnd can guard clicks and
        // commit the new selection.
        toggleAnimation.setAnimationListener(this);
    }

    @Override
    public void onPageChanged(final int rId, boolean isVisible) {
        // A flag takes effect only when cacheChildViews next runs on a layout change; a later call
        // for the same id replaces it.
        pageVisible.put(Integer.valueOf(rId), Boolean.valueOf(isVisible));
    }

    public void addFragment(final Fragment fragment) {
        // Without a manager the fragment is not even recorded, so setFragmentManager must come
        // first.
        if (null == fragmentManager) {
            return;
        }
        // The count before adding picks the container: the first fragment goes to listContainer1,
        // the second to 2, the third to 3. A fourth has no container and the array lookup throws.
        // The cast requires a BaseFragment.
        final int itemCount = fragments.size();
        fragments.add(fragment);
        ((BaseFragment)fragment).setListener(this);

        final int[] ids = new int[]{R.id.listContainer1, R.id.listContainer2, R.id.listContainer3};
        fragmentManager.beginTransaction()
                .replace(ids[itemCount], fragment)
                .commit();
    }

    public void setToolbar(final Toolbar toolbar, final int rId1, final int rId2, final int rId3) {
        this.toolbar = toolbar;
        // The title for section n is the nth id.
        this.titleIds = new int[]{rId1, rId2, rId3};
    }

    @Override
    public void onHeaderClicked(final View button) {
        ViewGroup root = (ViewGroup)getChildAt(0);
        ViewGroup content = null;
        int i = 0;
        // A section matches when its first child is the clicked button itself.
        for (i = 0; i < root.getChildCount(); i++) {
            content =  (ViewGroup)root.getChildAt(i);
            if ((ViewGroup)content.getChildAt(0) == button) {
                clickedIndex = i;
                break;
            }
        }
        // When the loop ends without a match, content still holds the last section, so it is
        // cleared here to keep anything from animating.
        if (i >= root.getChildCount()) {
            // 該当する子要素なし
            content = null;
        }
        // The Animation is started on the section only to drive frames; applyTransformation leaves
        // the Transformation untouched, so the section moves only through the margins.
        if (null != content && !animating) {
            toggleAnimation.setDuration(duration);
            content.startAnimation(toggleAnimation);

            // The fades are built before updateChildVisibility(true) and before selectedIndex
            // changes, so their direction reflects the state before this click.
            List<Animator> animators = createFadeAnimators();
            updateChildVisibility(true);
            for (Animator animator : animators) {
                animator.start();
            }

            // ボタン回転アニメ
            Animator rotAnimator = createRotateAnimator();
            if (null != rotAnimator) {
                rotAnimator.start();
            }
        }
    }

    public void setTabColors(final View list, final int colorNone, final int colorPratice, final int colorUse) {
        List<Integer> colors = new ArrayList<Integer>();
        colors.add(Integer.valueOf(ContextCompat.getColor(getContext(), colorNone)));
        colors.add(Integer.valueOf(ContextCompat.getColor(getContext(), colorPratice)));
        colors.add(Integer.valueOf(ContextCompat.getColor(getContext(), colorUse)));
        colorMap.put(list, colors);
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        animating = false;
        // Clicking the open section closes it (-1); any other click makes the clicked section the
        // open one. Example: -1, then a click on 1 gives 1; a second click on 1 gives -1.
        selectedIndex = selectedIndex == clickedIndex ? noSelection : clickedIndex;
        // Saved each time so that a recreated pager can reopen the section through
        // onAttachedToWindow.
        saveMode(getContext(), selectedIndex);
        // Runs after the toggle, so views stay visible only in a section that is now open.
        updateChildVisibility(false);
        // タイトル更新
        if (null != toolbar) {
            if (noSelection == selectedIndex) {
                toolbar.setTitle("");
            } else if (titleIds.length >= selectedIndex) {
                toolbar.setTitle(titleIds[selectedIndex]);
            }
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        animating = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A section saved by a pager still on screen (the main screen restarting) is opened again
        // once laid out. Then the current state is recorded. After the clear on detach,
        // getSavedMode returns -2.
        final int savedMode = getSavedMode(getContext());
        if (savedMode > noSelection) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Replays a click on the saved section's header, which is that section's first
                    // child, through the same path as a user click.
                    onHeaderClicked(((ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(savedMode)).getChildAt(0));
                }
            });
        }
        // selectedIndex still holds its value from before the posted click; onAnimationEnd saves
        // the reopened index later.
        saveMode(getContext(), selectedIndex);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the key makes getSavedMode return -2, so a pager attached afterwards opens
        // nothing.
        clearSavedMode(getContext());
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // Takes over only gestures with two or more pointers; single-finger touches go on to the
        // children.
        return event.getPointerCount() > 1;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // These locals shadow the fields of the same name; only this.childHeight below is stored.
        int childWidth = right - left - getPaddingLeft() - getPaddingRight();
        int childHeight = bottom - top - getPaddingTop() - getPaddingBottom();

        int childLeft = getPaddingLeft();
        int childTop = getPaddingTop();

        // content area
        int contentLeft = childLeft;
        int contentRight = contentLeft + childWidth;
        // contentBottom is refreshed on every layout, contentTop only when the bounds change.
        this.contentBottom = childTop + childHeight;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each direct child is placed at the padded top-left at its measured size.
            View child = getChildAt(i);
            child.layout(childLeft, childTop,
                         childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }

        // コンテンツのマージン確定
        if (changed) {
            ViewGroup root = (ViewGroup)getChildAt(0);

            final int itemCount;
            // With featureFour the area is split in two whatever the number of sections; otherwise
            // it gets one share per section. Example: a padded height of 900 and three sections
            // give childHeight 300, section 1 at contentTop + 300 and section 2 at + 600.
            if (FeatureFlags.featureFour) {
                itemCount = 2;
            } else {
                itemCount = root.getChildCount();
            }

            this.contentTop = childTop;
            // 子要素の高さは表示領域を子要素の個数で割った値
            this.childHeight = childHeight / itemCount;

            // Section 0 gets no margin and stays at the top.
            for (int i = 1; i < itemCount; i++) {
                ViewGroup content = (ViewGroup)root.getChildAt(i);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)content.getLayoutParams();
                lp.topMargin = contentTop + this.childHeight * i;
                content.setLayoutParams(lp);
            }

            // モード変更時の子要素表示非表示対応
            cacheChildViews();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSize - getPaddingLeft() - getPaddingRight();
        int height = heightSize - getPaddingTop() - getPaddingBottom();

        // The pager takes the full sizes given by the specs, whatever their modes.
        setMeasuredDimension(widthSize, heightSize);

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ViewGroup v = (ViewGroup)getChildAt(i);

            v.getLayoutParams();

            // コンテンツの高さは子要素の個数に対する割合とする
            v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int)(height * (1.0 - (1 / v.getChildCount()))), MeasureSpec.EXACTLY));

            // Each section's own children are measured at the full padded width and height rather
            // than a share, so they keep that size however far the section is moved.
            for (int j = 0; j < v.getChildCount(); j++) {
                v.getChildAt(j).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Read when the next click starts the animations; a running animation keeps its duration.
     */
    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setFragmentManager(final FragmentManager fm) {
        fragmentManager = fm;
    }
}
