/*
 * Draws three consecutive ring arcs, used, remaining and reserved, clockwise from the top of the
 * view, each value being a percentage of the full circle. setSegments supplies start and target
 * values and setProgress sets the animation position. onDraw eases each segment from start toward
 * target with a quartic ease-out, then converts it to degrees. Stroke width and ring radius are
 * recomputed from the canvas size on every draw.
 */
package jp.norvemex.mb.dtm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * 円グラフカスタムビュー.
 */
public class PieChartView extends View {

    /**
     * -90 degrees puts the start at the top, because drawArc measures clockwise from the 3 o'clock
     * position.
     */
    final float startAngle = -90f;
    /**
     * Default stroke width as a percentage of the smaller view dimension.
     */
    final float defaultStrokeWidthRate = 15f;
    /**
     * Extra sweep added to each non-zero arc, so it reaches slightly past where the next arc
     * begins.
     */
    float gapAngle = 1f;

    private int viewWidth;
    private int viewHeight;

    private float strokeWidthRate;
    /**
     * Radius in pixels of the ring's centre line. setStrokeWidthRate computes it, so it stays 0
     * until the first draw supplies a size.
     */
    private int arcInset;

    private Paint paint;
    private RectF arcBounds;

    /**
     * Start values of the three segments, in percent of the circle.
     */
    private float usedValue, remainingValue, reservedValue;
    /**
     * Target values, reached when progress is 1.
     */
    private float usedMax, remainingMax, reservedMax;

    private int usedColor;
    private int remainingColor;
    private int reservedColor;

    /**
     * Animation position: 0 draws the start values, 1 draws the target values.
     */
    private float progress;

    public PieChartView(Context context) {
        this(context, null);
    }

    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokeWidthRate = defaultStrokeWidthRate;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);

        arcBounds = new RectF();

        setColors(R.color.piechart_used, R.color.piechart_remaining, R.color.piechart_reserved);
    }

    /**
     * t runs from -1 to 0 as progress goes from 0 to 1, so the result moves from start to start +
     * change, fast at first and slowing down. Example: start 10, change 30, progress 0.5 gives t =
     * -0.5, t^4 = 0.0625 and result 10 + 30 * 0.9375 = 38.125.
     */
    private float easedValue(float start, float change) {
        float t = progress - 1;
        return start + -change * (t * (t * t * t) - 1);
    }

    public void setSegments(float usedValue, float remainingValue, float reservedValue, float usedMax,
                            float remainingMax, float reservedMax) {
        this.usedValue = usedValue;
        this.remainingValue = remainingValue;
        this.reservedValue = reservedValue;
        this.usedMax = usedMax;
        this.remainingMax = remainingMax;
        this.reservedMax = reservedMax;
    }

    /**
     * Takes color resource IDs, resolved to color ints through ContextCompat.
     */
    public void setColors(int used, int remaining, int reserved) {
        Context context = getContext();
        usedColor = ContextCompat.getColor(context, used);
        remainingColor = ContextCompat.getColor(context, remaining);
        reservedColor = ContextCompat.getColor(context, reserved);
    }

    /**
     * Drawメソッド.
     *
     * @param canvas キャンバス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // キャンバスの幅と高さを取得
        canvas.drawColor(Color.TRANSPARENT);
        // The size comes from the canvas at each draw, and the stroke width and inset are
        // recomputed from it before the bounds are set.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        // プログレスバーの線の幅率を変更
        setStrokeWidthRate(strokeWidthRate);

        // グラフ用の四角の座標設定
        arcBounds.set(viewWidth / 2 - arcInset, viewHeight / 2 - arcInset,
                      viewWidth / 2 + arcInset, viewHeight / 2 + arcInset);

        // The bounds form a square centred on the view with half-side arcInset, so the stroke,
        // centred on that edge, stays within the smaller dimension.
        float easedUsed = usedValue;
        float easedRemaining = remainingValue;
        float easedReserved = reservedValue;

        // animate values
        easedUsed = easedValue(easedUsed, usedMax - usedValue);
        easedRemaining = easedValue(easedRemaining, remainingMax - remainingValue);
        easedReserved = easedValue(easedReserved, reservedMax - reservedValue);

        // animate to angles
        float degreeUsed = easedUsed / 100 * 360;
        // Values are percentages: 25 becomes 25 / 100 * 360 = 90 degrees.
        float degreeRemaining = easedRemaining / 100 * 360;
        float degreeReserved = easedReserved / 100 * 360;

        // 0のときは境界線も消す
        float sweepAngleUsed = degreeUsed == 0 ? degreeUsed : degreeUsed + gapAngle;
        paint.setColor(usedColor);
        canvas.drawArc(arcBounds, startAngle, sweepAngleUsed, false, paint);

        // Each arc starts where the previous one's eased angle ends, without the gap, so the gap
        // only overlaps and the next arc draws over it.
        float startAngleRemaining = startAngle + degreeUsed;
        // 0のときは境界線も消す
        float sweepAngleRemaining = degreeRemaining == 0 ? degreeRemaining : degreeRemaining + gapAngle;
        paint.setColor(remainingColor);
        canvas.drawArc(arcBounds, startAngleRemaining, sweepAngleRemaining, false, paint);

        float startAngleReserved = startAngleRemaining + degreeRemaining;
        // 0のときは境界線も消す
        float sweepAngleReserved = degreeReserved == 0 ? degreeReserved : degreeReserved + gapAngle;
        paint.setColor(reservedColor);
        canvas.drawArc(arcBounds, startAngleReserved, sweepAngleReserved, false, paint);
    }

    /**
     * Only stores the value; it appears on the next onDraw, which this method does not request.
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * グラフの線の幅を率で変える.
     *
     * @param rate 率、０に近づくと線は細く、大きくなると太くなる
     */
    public void setStrokeWidthRate(float rate) {
        // rateが０以下の場合は更新しない
        if (rate > 0) {
            strokeWidthRate = rate;
            // min / 2 is integer division. Example: a 300 x 200 view at rate 15 gives strokeWidth
            // 100 * 2 * 15 / 100 = 30 and arcInset 100 - 15 = 85. The ring's outer edge then lies
            // 100 pixels from the centre, filling the smaller side.
            int strokeWidth = (int) ((Math.min(viewWidth, viewHeight) / 2) * 2 * rate / 100);
            arcInset = Math.min(viewWidth, viewHeight) / 2 - strokeWidth / 2;
            paint.setStrokeWidth(strokeWidth);
        }
    }

}
