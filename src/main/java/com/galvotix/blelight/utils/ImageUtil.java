/*
 * Sets a view's background from either a bundled scene image or an image file, and provides
 * memory-saving ways to decode drawable resources. setHeadIcon treats a name of at most two
 * characters as a scene number and any longer name as a file path. When isAlarm is true, the image
 * is passed through converterToGray, which applies the BT_SELECTED colour matrix to give a grey
 * copy. readBitMap and revitionImageSize are separate helpers that decode a resource with a
 * smaller pixel format or a power-of-two downsampling.
 */
package com.galvotix.blelight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.galvotix.blelight.R;

public class ImageUtil {
    private static final String TAG = "ImageUtil";
    /**
     * A 4x5 colour matrix in row-major order; the red, green and blue rows are identical, so all
     * three output channels get the same weighted sum, and the alpha row copies alpha unchanged.
     * For example, pure red (255,0,0) becomes about 0.308*255 ≈ 78.5 on every channel, a dark
     * grey.
     */
    private static final float[] BT_SELECTED = new float[] { 0.308f, 0.609f,
            0.082f, 0, 0, 0.308f, 0.609f, 0.082f, 0, 0, 0.308f, 0.609f, 0.082f,
            0, 0, 0, 0, 0, 1, 0 };

    // 根据情景模式设置相应的背景
    public static void setHeadIcon(Context context, View view, String iconName,
                                   boolean isAlarm) {
        // A one- or two-character name is parsed as a scene number, so "7" selects scene_rain. A
        // short name that is not a number makes parseInt throw NumberFormatException, which this
        // method does not catch.
        if (iconName.length() <= 2) {
            int index = Integer.parseInt(iconName);
            Bitmap bitmap = null;
            // This branch decodes a Bitmap instead of calling setBackgroundResource, because the
            // grey filter is applied to a BitmapDrawable built from that bitmap.
            if (isAlarm) {
                switch (index) {
                    case 0:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_colorful);
                        break;
                    case 1:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_sea);
                        break;
                    case 2:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_sunup);
                        break;
                    case 3:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_tea);
                        break;
                    case 4:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_orange);
                        break;
                    case 5:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_yoga);
                        break;
                    case 6:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_paty);
                        break;
                    case 7:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_rain);
                        break;
                    case 8:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_sunset);
                        break;
                    case 9:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_read);
                        break;
                    case 10:
                        bitmap = BitmapFactory.decodeResource(
                                context.getResources(), R.mipmap.scene_candle);
                        break;
                    // Numbers outside 0–10 leave bitmap null, and that null is still passed to
                    // converterToGray below.
                    default:
                        break;
                }
                // Each matched scene image is shown in grey while isAlarm is true.
                view.setBackground(converterToGray(context, bitmap));
            } else {
                switch (index) {
                    case 0:
                        view.setBackgroundResource(R.mipmap.scene_colorful);
                        break;
                    case 1:
                        view.setBackgroundResource(R.mipmap.scene_sea);
                        break;
                    case 2:
                        view.setBackgroundResource(R.mipmap.scene_sunup);
                        break;
                    case 3:
                        view.setBackgroundResource(R.mipmap.scene_tea);
                        break;
                    case 4:
                        view.setBackgroundResource(R.mipmap.scene_orange);
                        break;
                    case 5:
                        view.setBackgroundResource(R.mipmap.scene_yoga);
                        break;
                    case 6:
                        view.setBackgroundResource(R.mipmap.scene_paty);
                        break;
                    case 7:
                        view.setBackgroundResource(R.mipmap.scene_rain);
                        break;
                    case 8:
                        view.setBackgroundResource(R.mipmap.scene_sunset);
                        break;
                    case 9:
                        view.setBackgroundResource(R.mipmap.scene_read);
                        break;
                    case 10:
                        view.setBackgroundResource(R.mipmap.scene_candle);
                        break;
                    // An unknown number here sets nothing, so the view keeps its current
                    // background.
                    default:
                        break;
                }
            }
        } else {
            // Names longer than two characters are treated as file paths and decoded from disk,
            // then shown either in grey or as is.
            Bitmap icon = BitmapFactory.decodeFile(iconName);
            view.setBackground(isAlarm ? converterToGray(context, icon)
                    : new BitmapDrawable(context.getResources(), icon));
        }
    }

    /**
     * Wraps the bitmap in a BitmapDrawable and sets the BT_SELECTED matrix filter on it. mutate()
     * comes first so that the filter stays on this drawable and does not reach other drawables
     * that share its constant state. Any earlier filter is cleared before the new one is set.
     */
    public static Drawable converterToGray(Context context, Bitmap source) {

        Drawable drawable = new BitmapDrawable(context.getResources(), source);
        drawable.mutate();
        drawable.clearColorFilter();
        drawable.setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
        return drawable;
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves memory use
     * but drops the alpha channel.
     */
    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        return BitmapFactory.decodeResource(context.getResources(),
                resId, opt);
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes pixels at a
     * power-of-two sample size, so that neither side goes above about 1000 px. Any exception is
     * printed and the method returns null.
     */
    public static Bitmap revitionImageSize(Context context, int resId) {

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resId,
                    options);

            int j = 0;
            while (true) {

                // Finds the smallest j at which both sides shifted right by j are at most 1000.
                // For 3000x2000, j=1 gives 1500x1000, which fails on width; j=2 gives 750x500,
                // which passes.
                if ((options.outWidth >> j <= 1000)
                        && (options.outHeight >> j <= 1000)) {
                    break;

                }
                j += 1;

            }
            // The decoder takes a power-of-two inSampleSize, so j=2 becomes 4 and a 3000x2000
            // image is decoded at about 750x500.
            options.inSampleSize = (int) Math.pow(2.0D, j);
            // The flag must be cleared, or the second decode would again return only the size and
            // no bitmap.
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    resId, options);
            Log.i(TAG, "image width = " + bitmap.getWidth()
                    + ", height = " + bitmap.getHeight());

            return bitmap;
        } catch (Exception e) {

            e.printStackTrace();

            return null;
        }

    }
}
