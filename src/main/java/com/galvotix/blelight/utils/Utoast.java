/*
 * Shows toast messages through one static Toast that is created on first use and then reused. A
 * new message therefore replaces the text and duration of the toast already on screen instead of
 * queuing behind it. The UI-thread helpers let code on other threads make the same call.
 */
package com.galvotix.blelight.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class Utoast {

    private static Toast mToast;

    public static void show(Context context, CharSequence charSequence) {
        show(context, charSequence, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, int res) {
        show(context, res, Toast.LENGTH_SHORT);
    }

    /**
     * Only LENGTH_SHORT and LENGTH_LONG update the toast. The two branches differ just in the
     * duration they set.
     */
    public static void show(Context context, CharSequence charSequence, int duration) {
        switch (duration) {

            case Toast.LENGTH_LONG:
                if (null == mToast) {
                    // The shared Toast keeps the application context, so no screen is held by it.
                    mToast = Toast.makeText(context.getApplicationContext(), charSequence, Toast.LENGTH_LONG);
                } else {
                    mToast.setText(charSequence);
                    mToast.setDuration(Toast.LENGTH_LONG);
                }

                break;

            case Toast.LENGTH_SHORT:
                if (null == mToast) {
                    mToast = Toast.makeText(context.getApplicationContext(), charSequence, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(charSequence);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }

                break;

        }
        mToast.show();
    }

    /**
     * Works like the text overload, with the message taken from a string resource id.
     */
    public static void show(Context context, int res, int duration) {
        switch (duration) {

            case Toast.LENGTH_LONG:
                if (null == mToast) {
                    mToast = Toast.makeText(context.getApplicationContext(), res, Toast.LENGTH_LONG);
                } else {
                    mToast.setText(res);
                    mToast.setDuration(Toast.LENGTH_LONG);
                }

                break;

            case Toast.LENGTH_SHORT:
                if (null == mToast) {
                    mToast = Toast.makeText(context.getApplicationContext(), res, Toast.LENGTH_SHORT);
                } else {
                    mToast.setText(res);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                }

                break;

        }
        mToast.show();
    }

    /**
     * Posts the show call to the activity's UI thread, so it can be called from a background
     * thread.
     */
    public static void toastOnUiThread(final Activity context, final String content) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(context, content);
            }
        });
    }

    public static void toastOnUiThread(final Activity context, final int strId) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(context, strId);
            }
        });
    }

    /**
     * Cancels the shared toast; the next show reuses the same object.
     */
    public void cancel() {
        if (mToast != null)
            mToast.cancel();
    }


}
