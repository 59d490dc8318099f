/*
 * Draws a filled oval in one color and paints its upper part, down to a given y, in a second
 * color, so the circle looks filled to a level. Nothing is drawn until setClip supplies the oval's
 * bounds and that level. The colors live in a ConstantState, so drawables created from
 * getConstantState start with the same colors.
 */
package jp.norvemex.mb.dtm;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ProgressCircleDrawable extends Drawable {
    private Paint paint;

    private RectF clipRect;

    private int clipBottom;

    private ProgressCircleState state;

    public ProgressCircleDrawable() {
        this(null);
    }

    public ProgressCircleDrawable(int clipColor, int color) {
        this(null);

        state.clipColor = clipColor;
        state.color = color;

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state.color);
    }

    /**
     * Copies the colors from the given state, or leaves both zero when it is null; both public
     * constructors start here.
     */
    private ProgressCircleDrawable(ProgressCircleState progressCircleState) {
        state = new ProgressCircleState(progressCircleState);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state.color);
    }

    public int getColor() {
        return state.color;
    }

    public void setColors(int clipColor, int color) {
        state.clipColor = clipColor;
        state.color = color;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state.color);
    }

    /**
     * Only stores the values and does not call invalidateSelf, so they take effect at the next
     * draw.
     */
    public void setClip(RectF clip, int clipBottom) {
        clipRect = clip;
        this.clipBottom = clipBottom;
    }

    public void clearClip() {
        clipRect = null;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (clipRect != null) {
            // An offscreen layer bounded to the oval's rect makes the SRC_ATOP step below see only
            // the oval, not what is already on the canvas.
            int layer = canvas.saveLayer(clipRect, paint, Canvas.ALL_SAVE_FLAG);

            paint.setColor(state.color);
            canvas.drawOval(clipRect, paint);

            // clip
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

            // With an oval from top 0 to bottom 100 and clipBottom 40, rows 0 to 40 of the oval
            // get clipColor and the rest keeps color.
            RectF r = new RectF(clipRect.left, clipRect.top, clipRect.right, clipBottom);

            paint.setColor(state.clipColor);
            canvas.drawRect(r, paint);

            // Reset so the shared paint draws normally on the next call.
            paint.setXfermode(null);

            canvas.restoreToCount(layer);
        }
    }

    @Override
    public int getAlpha() {
        // Takes the top byte of the ARGB color, so 0x80FF0000 gives 128.
        return state.color >>> 24;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | state.changingConfigs;
    }

    @Override
    public ConstantState getConstantState() {
        state.changingConfigs = getChangingConfigurations();

        return state;
    }

    @Override
    public int getOpacity() {
        switch (state.color >>> 24) {
            case 255:
                return PixelFormat.OPAQUE;
            case 0:
                return PixelFormat.TRANSPARENT;
        }

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    final static class ProgressCircleState extends ConstantState {
        int changingConfigs;

        int clipColor;
        int color;

        ProgressCircleState(ProgressCircleState copy) {
            if (copy != null) {
                clipColor = copy.clipColor;
                color = copy.color;
            }
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        @Override
        public Drawable newDrawable() {
            return new ProgressCircleDrawable(this);
        }
    }
}
