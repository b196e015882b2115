package com.galvotix.blelight.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size and unit conversion, read from the context's display metrics.
 */
public class Uscreen {

    /**
     * Width of the current display in pixels, for the current orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest pixel.
     */
    public static int dp2Px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
