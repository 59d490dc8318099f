/*
 * A header panel that inflates its child views from a layout resource and lets the user expand and
 * collapse a second section with an animation. Tapping the first header row expands the hidden
 * section and lets the domain text wrap over several lines. Tapping the collapse image shrinks the
 * section and cuts that text to one ellipsized line. The height reported at collapse is kept in a
 * field and handed to the next expand animation. Setters fill the logo, message and title views.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrotro.android.utils.R;

public class SliderExpandable extends LinearLayout {

    /**
     * Height taken from the last collapse animation. It is 0 until the first collapse and is
     * passed to every expand animation.
     */
    private int collapsedHeight = 0;

    public SliderExpandable(Context context) {
        super(context);
        // Inflation must come before initListeners, which looks up child views that exist only
        // once the layout is inflated.
        inflateLayout(context);
        initListeners();
    }

    public SliderExpandable(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        initListeners();
    }

    private void initListeners() {

        final RelativeLayout btnLayout1 = (RelativeLayout) findViewById(R.id.headerLayout1);
        final LinearLayout layout2 = (LinearLayout) findViewById(R.id.headerLayout2);
        final TextView infoDomainTxt = (TextView) findViewById(R.id.domainTxt);

        btnLayout1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts only while the section is not visible, so a tap when it is already shown
                // starts nothing.
                if (layout2.getVisibility() != View.VISIBLE) {
                    // mode 0: expand
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(layout2, 200, 0);
                    anim.setHeight(collapsedHeight);
                    layout2.startAnimation(anim);
                    infoDomainTxt.setEllipsize(null);
                    infoDomainTxt.setSingleLine(false);
                }
            }
        });
        ImageView bbtn = (ImageView) findViewById(R.id.btn_layout2);
        bbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (layout2.getVisibility() == View.VISIBLE) {
                    infoDomainTxt.setEllipsize(TextUtils.TruncateAt.END);
                    infoDomainTxt.setSingleLine(true);
                    // mode 1: collapse
                    ExpandCollapseAnimation anim = new ExpandCollapseAnimation(layout2, 200, 1);
                    // Read before the animation starts so that the next expand can grow the
                    // section back to this size.
                    collapsedHeight = anim.getHeight();
                    layout2.startAnimation(anim);
                    // Every callback is empty, because all text and height changes happen before
                    // the animation runs.
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });

                }

            }
        });
    }

    private void inflateLayout(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this view as the root attaches the inflated children directly to this layout.
        inflater.inflate(R.layout.expand_slider, this);
    }

    public void setBannerLogo(Bitmap bmp) {
        if (bmp != null) {
            ((ImageView) findViewById(R.id.client_icon)).setImageBitmap(bmp);
        }
    }

    public void setSliderMessage(String msg) {
        TextView tv = (TextView) findViewById(R.id.headerText);
        // Null or empty text leaves the current text unchanged. setSliderTitle applies the same
        // rule.
        if (tv != null && msg != null && msg.length() != 0) {
            tv.setText(msg);
        }
    }

    public void setSliderTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.domainTxt);
        if (tv != null && title != null && title.length() != 0) {
            tv.setText(title);
        }
    }
}
