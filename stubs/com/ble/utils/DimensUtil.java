package com.ble.utils;

import android.content.Context;

/**
 * Stand-in for the com.ble BLE SDK's DimensUtil: screen size in pixels.
 */
public class DimensUtil {

    /** Screen width in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
