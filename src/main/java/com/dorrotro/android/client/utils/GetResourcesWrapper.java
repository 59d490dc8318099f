/*
 * Loads a drawable by id. Before Lollipop it uses the one-argument getDrawable; from Lollipop on
 * it uses the theme overload with a null theme.
 */
package com.dorrotro.android.client.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class GetResourcesWrapper {

    public static Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(id);
        } else {
            return context.getResources().getDrawable(id, null);
        }
    }

}
