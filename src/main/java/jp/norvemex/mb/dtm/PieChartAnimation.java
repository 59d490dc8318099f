/*
 * Animates a PieChartView by passing each frame's interpolated time to it as progress.
 */
package jp.norvemex.mb.dtm;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PieChartAnimation extends Animation {
    private PieChartView chart;

    public PieChartAnimation(PieChartView chart) {
        this.chart = chart;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // requestLayout asks the chart to lay itself out again for the new progress.
        chart.setProgress(interpolatedTime);
        chart.requestLayout();
    }
}
