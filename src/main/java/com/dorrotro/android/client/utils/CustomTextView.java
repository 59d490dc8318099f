/*
 * TextView that applies the Roboto Regular font from the app's assets in every constructor. Views
 * built in code and views inflated from XML, with or without a style, therefore all get the same
 * typeface.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView
{
    public CustomTextView(final Context context)
    {        
        super(context);
        
        applyDefaultFont();
    }
    
    public CustomTextView(final Context context, final AttributeSet attrs)
    {        
        super(context, attrs);
        
        applyDefaultFont();
    }
    
    public CustomTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {        
        super(context, attrs, defStyle);
        
        applyDefaultFont();
    }
    
    /**
     * Sets a default font
     */
    private void applyDefaultFont() 
    {    
        // A new Typeface is loaded for each view constructed, and the asset must exist at this
        // path.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf"));
    }
}
