/*
 * Animation that grows or shrinks a view inside a LinearLayout by rewriting its layout height on
 * each frame. The constructor sets the starting height (0 for EXPAND, WRAP_CONTENT for COLLAPSE)
 * and makes the view visible. Each frame scales the target height by the interpolated time. At the
 * end, an expand returns the view to WRAP_CONTENT and a collapse sets it to GONE.
 */
package com.dorrotro.android.client.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ExpandCollapseAnimation extends Animation
{    
    public static final int COLLAPSE = 1;
    
    public static final int EXPAND = 0;
    
    private final View view;
    
    private final LinearLayout.LayoutParams layoutParams;
    
    private final int mode;
    
    /**
     * Taken from the view's height at construction. That height is 0 if the view has not been laid
     * out yet, so setHeight may be needed before the animation starts.
     */
    private int targetHeight;
    
    public int getHeight()
    {
        return view.getHeight();
    }
    
    public void setHeight(int height)
    {
        if(height == 0)
        {
            // measure(0, 0) passes unspecified specs, so the view reports its natural height.
            view.measure(0, 0);
            
            targetHeight = view.getMeasuredHeight();
        }
        else
            targetHeight = height;
    }
    
    public ExpandCollapseAnimation(final View view, final int duration, final int mode)
    {
        setDuration(duration);
        
        this.view = view;
        
        targetHeight = this.view.getHeight();
        
        // The view's parent must be a LinearLayout, or this cast throws ClassCastException.
        layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        
        this.mode = mode;
        
        if(this.mode == EXPAND) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
            
        view.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) 
    {
        super.applyTransformation(interpolatedTime, t);
        
        // Example with a target height of 200 at time 0.25: expanding gives a height of 50 and
        // collapsing gives 150.
        if (interpolatedTime < 1.0f) 
        {
            if(mode == EXPAND)           
                layoutParams.height = (int) (targetHeight * interpolatedTime);
            else
                layoutParams.height = (int) (targetHeight * (1 - interpolatedTime));                
            
            view.requestLayout();            
        } 
        else 
        {
            if(mode == EXPAND)    
            {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                
                view.requestLayout();
            }
            else
                view.setVisibility(View.GONE);
        }
    }
}
