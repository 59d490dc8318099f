/*
 * Animates a colored background panel on the page that was last centered while the user drags
 * toward a neighboring page. transformPage finds each page's index in the adapter and tracks which
 * page sat centered. For that page it draws a ProgressCircleDrawable in the neighbor's action-bar
 * and tab colors, clipped to a strip that grows from one edge. Colors and the action-bar height
 * are read lazily from the fragments' views and cached per index. setPagerAdapter must be called
 * before the first transform, because every lookup reads the adapter.
 */
package jp.norvemex.mb.dtm;

import android.app.Fragment;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import jp.norvemex.mb.util.AppLogger;

public class PagerBackgroundTransformer implements ViewPager.PageTransformer {

    /**
     * -1 means no page has been seen yet, so the first transformPage call adopts its own page as
     * current.
     */
    protected int currentPage = -1;
    protected android.support.v13.app.FragmentPagerAdapter pagerAdapter = null;
    // アクションバーとタブのカラーがそれぞれどのような色に設定されているかを保持
    protected Map<Integer, int[]> pageColors = new HashMap<>();
    /**
     * This is taken from the last cached page that has an action bar and is passed to setClip with
     * each strip.
     */
    protected int actionBarHeight = 0;

    public void setPagerAdapter(android.support.v13.app.FragmentPagerAdapter adapter) {
        pagerAdapter = adapter;
    }

    @Override
    public void transformPage(View page, float position) {
        // それぞれfindViewByIdはコストが高い処理なので一度のメソッド呼び出しで一度だけ行う
        View animationPanel = page.findViewById(R.id.animation_panel);

        int position_id = 0;
        int pageCount = pagerAdapter.getCount();
        // Pages are matched by their fragment's view, and a page that matches none keeps index 0.
        for (int i = 0; i < pageCount; i++) {
            if (page.equals(pagerAdapter.getItem(i).getView())) {
                position_id = i;
                break;
            }
        }
        Drawable animationPanelBack = animationPanel.getBackground();

        // 初期化
        if (currentPage == -1) {
            currentPage = position_id;
            AppLogger.debug("init", Integer.toString(currentPage));
        }

        // Position 0 means the page is centered. It becomes currentPage, and its clip is reset so
        // no strip shows.
        if (position == 0) {
            currentPage = position_id;
            // 中央に表示
            if (animationPanelBack instanceof ProgressCircleDrawable) {
                ((ProgressCircleDrawable) animationPanelBack).clearClip();
            }
            AppLogger.debug("center", Integer.toString(currentPage));
        } else {
            // Only the page that was last centered animates. Any other page passing through has
            // its strip cleared.
            if (currentPage != position_id) {
                if (animationPanelBack instanceof ProgressCircleDrawable) {
                    ((ProgressCircleDrawable) animationPanelBack).clearClip();
                }
            } else {
                int[] colors;

                // A positive position means the centered page is sliding right and revealing the
                // previous page, so the previous page's colors are used.
                if (position > 0) {
                    // マイナス方向（前ページ）のアニメーション
                    colors = getPreviousPageColors(currentPage);
                } else {
                    // プラス方向（次ページ）のアニメーション
                    colors = getNextPageColors(currentPage);
                }

                // 移動量は最大15%までとする
                float whichPix = 0.15f;
                // The strip is capped at 15% of the page width. On a 1080-pixel page, position
                // -0.1 gives floor(0.1 × 1080) = 108 pixels, and -0.4 is capped at 162.
                if (Math.abs(position) < 0.15f) {
                    whichPix = Math.abs(position);
                }

                // アニメーション
                // 小数点以下を切り捨て
                float widthFloat = (float) Math.floor(whichPix * page.getWidth());
                ProgressCircleDrawable progressCircleDrawable;
                if (animationPanelBack instanceof ProgressCircleDrawable) {
                    progressCircleDrawable = (ProgressCircleDrawable) animationPanelBack;
                    progressCircleDrawable.setColors(colors[0], colors[1]);
                } else {
                    // The first animation replaces the panel background with a new drawable, and
                    // later calls reuse it through setColors.
                    progressCircleDrawable = new ProgressCircleDrawable(colors[0], colors[1]);
                    animationPanel.setBackground(progressCircleDrawable);
                }

                // The rectangle is twice the strip width and sits half off the page. For a width
                // of 1080 and a strip of 108, it spans 972 to 1188 when entering from the right,
                // and -108 to 108 when entering from the left.
                RectF clipRect = new RectF(0f, 0f, widthFloat * 2, page.getHeight());
                if (position < 0) {
                    // 右から
                    clipRect.offset(page.getWidth() - widthFloat, 0);
                } else {
                    // 左から
                    clipRect.offset(0 - widthFloat, 0);
                }

                progressCircleDrawable.setClip(clipRect, actionBarHeight);
                progressCircleDrawable.invalidateSelf();
            }
        }
    }

    private void cachePageColors() {
        int pageCount = pagerAdapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            Fragment fragment = pagerAdapter.getItem(i);
            View page = fragment.getView();
            // A page without a view yet is skipped, and getPageColors calls this method again for
            // any index that is still missing.
            if (page == null) {
                AppLogger.debug("pagerAdapter", "Fragment#getView() is null." + fragment.toString());
            } else {
                // Colors are cached once per index, so later background changes on that page are
                // not read again.
                if (!pageColors.containsKey(i)) {
                    int tabColor = 0;
                    int actionBarColor = 0;

                    Drawable baseDrawable = page.getBackground();
                    // The tab color comes from the page background when it is a plain color or a
                    // ProgressCircleDrawable. Any other background leaves 0.
                    if (baseDrawable instanceof ColorDrawable) {
                        ColorDrawable colorDrawable = (ColorDrawable) baseDrawable;
                        tabColor = colorDrawable.getColor();
                    } else if (baseDrawable instanceof ProgressCircleDrawable) {
                        ProgressCircleDrawable progressCircleDrawable = (ProgressCircleDrawable) baseDrawable;
                        tabColor = progressCircleDrawable.getColor();
                    }

                    View actionBar = page.findViewById(R.id.action_bar);
                    if (actionBar != null) {
                        ColorDrawable actionBarBackDrawable = (ColorDrawable) actionBar.getBackground();
                        actionBarColor = actionBarBackDrawable.getColor();
                    }

                    pageColors.put(i, new int[]{actionBarColor, tabColor});
                    if (actionBar != null) {
                        actionBarHeight = actionBar.getHeight();
                    }
                }
            }
        }
    }

    private int[] getPageColors(int position) {
        int[] ret;
        if (pageColors.containsKey(position)) {
            ret = pageColors.get(position);
        } else {
            cachePageColors();
            // If the page still has no view after caching, {0, 0} is returned without being
            // stored, so the next call tries again.
            ret = pageColors.containsKey(position) ? pageColors.get(position) : new int[]{0, 0};
        }
        return ret;
    }

    private int[] getNextPageColors(int index) {
        // currentPageのNextのpagesを取得
        int[] ret;

        int pageCount = pagerAdapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            // The loop only checks that index lies within the page count. The last page has no
            // next page, so its own colors are used, and an out-of-range index gives {0, 0}.
            if (i == index) {
                if (i + 1 >= pageCount) {
                    ret = getPageColors(index);
                } else {
                    ret = getPageColors(i + 1);
                }
                return ret;
            }
        }
        ret = new int[]{0, 0};
        return ret;
    }

    private int[] getPreviousPageColors(int index) {
        // currentPageのPreviousのpagesを取得
        int[] ret;

        int pageCount = pagerAdapter.getCount();
        for (int i = 0; i < pageCount; i++) {
            if (i == index) {
                // The first page has no previous page, so its own colors are returned.
                if (i == 0) {
                    ret = getPageColors(index);
                } else {
                    ret = getPageColors(i - 1);
                }
                return ret;
            }
        }
        ret = new int[]{0, 0};
        return ret;
    }
}
