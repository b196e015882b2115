/*
 * A round colour picker drawn at a fixed size given by the constructor: a palette image is cropped
 * to a disc, a marker bitmap shows the touched point, and a disc in the picked colour covers the
 * centre. Touches are made relative to the view centre and checked against a ring between the
 * centre disc and the outer edge. The colour under the finger is then read from the cropped bitmap
 * and reported through OnColorChangedListener as start, change and stop events. The radii set in
 * init size the palette, place it in onDraw and bound the touch ring.
 */
package com.galvotix.blelight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galvotix.blelight.R;

/**
 * 自定义弧形Seekbar
 */
public class CamberedSeekBar2 extends View {

    private final String TAG = "CamberedSeekBar";
    private int mWidth;
    private int mHeight;
    /**
     * Radius of the palette disc, half the given height; the palette bitmap is scaled to twice
     * this on each side.
     */
    private int mColorOuterRadius;
    /**
     * Radius of the centre disc painted in the picked colour, 28% of half the height, truncated: a
     * height of 400 gives 200 × 0.28 = 56.
     */
    private int mColorInnerRadius;
    private Paint mBackPaint;
    private Paint mCenterPaint;
    private Paint mColorPointPaint;
    private Point mCenterPoint;
    /**
     * Marker position relative to the view centre; (0, 0) hides the marker in onDraw.
     */
    private Point mColorPoint;
    private Bitmap bitmapBack;
    private Bitmap bitmapColorPoint;
    /**
     * Set when a press lands in the ring; only then do move events pick colours, and every release
     * clears it.
     */
    private boolean isColorMode;
    private int length;

    // 是否允许颜色选择，默认可以操作
    private boolean colorEnable = true;
    private OnColorChangedListener colorChangedListener;
    private float density;

    private int mCenterColor = Color.WHITE;

    /**
     * Takes explicit pixel sizes rather than measured ones; drawing and hit-testing are based on
     * these values, not on the laid-out size.
     */
    public CamberedSeekBar2(Context context, int width, int height) {
        super(context);
        this.init(width, height);
    }

    /**
     * dp转pix
     *
     * @param ps dp值
     * @return 转化像素后的数值
     */
    public int getPix(float ps) {

        // Truncates toward zero: with a density of 2.0, 10.5 dp becomes 21 px and 0.3 dp becomes
        // 0.
        return (int) (ps * density);
    }

    private void init(int width, int height) {

        density = getResources().getDisplayMetrics().density;
        mWidth = width;
        mHeight = height;
        mColorOuterRadius = mHeight / 2;
        mColorInnerRadius = (int) (mHeight / 2 * 0.28F);
        mCenterPoint = new Point(0, 0);
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Needs mColorOuterRadius already set, since the palette is scaled to twice that radius.
        useDefault(R.mipmap.control_palette02);
        mColorPointPaint = new Paint();
        bitmapColorPoint = BitmapFactory.decodeResource(getResources(), R.mipmap.colorpicker_ball);
        mColorPoint = new Point();
        mCenterPaint = new Paint();
        mCenterPaint.setColor(mCenterColor);
        mCenterPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the view centre, the same origin onTouchEvent uses, so stored marker
        // coordinates draw without conversion.
        canvas.translate(mWidth / 2, mHeight / 2);
        canvas.drawBitmap(bitmapBack, mCenterPoint.x - mColorOuterRadius, mCenterPoint.y - mColorOuterRadius, mBackPaint);
        // The centre (0, 0) means no marker (see setVisiable); the ring never holds it.
        if (mColorPoint.x != 0 || mColorPoint.y != 0)
            canvas.drawBitmap(bitmapColorPoint, mColorPoint.x - bitmapColorPoint.getWidth() / 2, mColorPoint.y - bitmapColorPoint.getHeight() / 2, mColorPointPaint);
        // Drawn last so the centre disc covers the middle of the palette and any marker beneath
        // it.
        canvas.drawCircle(0, 0, mColorInnerRadius, mCenterPaint);
    }

    /**
     * Builds the disc-shaped palette from a drawable resource and redraws; setTargetImage does the
     * same from a file.
     */
    public void useDefault(int imgResource) {

        Bitmap fromResource = BitmapFactory.decodeResource(getResources(), imgResource);
        // A square of side 2 × mColorOuterRadius, so palette pixel (r + x, r + y) lies under touch
        // point (x, y) relative to the centre.
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(fromResource, mColorOuterRadius * 2, mColorOuterRadius * 2, true);
        Bitmap output = Bitmap.createBitmap(scaleBitmap.getWidth(), scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // A corner radius of half the side turns the rounded rectangle into a full circle, which
        // serves as the mask.
        final float roundPx = mColorOuterRadius;
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the palette only where the circle was drawn, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleBitmap, rect, rect, paint);
        // DST_ATOP with an opaque colour fills the transparent corners with the background colour
        // and leaves the disc pixels as they are.
        canvas.drawColor(getResources().getColor(R.color.background), PorterDuff.Mode.DST_ATOP);
        bitmapBack = output;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int x = (int) event.getX() - mWidth / 2;
        int y = (int) event.getY() - mHeight / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // mCenterPoint stays at (0, 0), the centre of the palette, so this is the distance
                // from the centre.
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                // The ring keeps the whole marker between the centre disc and the outer edge: with
                // radii 200 and 56 and a 40 px marker, only distances from 76 to 180 count.
                if (colorEnable && length <= mColorOuterRadius - (bitmapColorPoint.getWidth() / 2)
                        && length >= mColorInnerRadius + (bitmapColorPoint.getWidth() / 2)) {
                    // 彩色
                    isColorMode = true;
                    if (length <= mColorOuterRadius - (bitmapColorPoint.getWidth() / 2)
                            && length >= mColorInnerRadius + (bitmapColorPoint.getWidth() / 2)) {
                        mColorPoint.set(x, y);
                        try {
                            // Bitmap coordinates are offset by the outer radius: touch (-30, 100)
                            // with radius 200 reads pixel (170, 300). getPixel throws
                            // IllegalArgumentException outside the bitmap; catching it skips the
                            // colour and callback for that event.
                            int pixel = bitmapBack.getPixel(mColorOuterRadius + x, mColorOuterRadius + y);
                            mCenterPaint.setColor(pixel);
                            if (colorChangedListener != null) {
                                colorChangedListener.onStartTrackingTouch(pixel);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                // Moves only continue a drag that began in the ring; outside the ring the marker
                // stays at its last spot and no callback fires.
                if (isColorMode && colorEnable && length <= mColorOuterRadius - (bitmapColorPoint.getWidth() / 2)
                        && length >= mColorInnerRadius + (bitmapColorPoint.getWidth() / 2)) {
                    mColorPoint.set(x, y);
                    try {
                        int pixel = bitmapBack.getPixel(mColorOuterRadius + x, mColorOuterRadius + y);
                        mCenterPaint.setColor(pixel);
                        if (colorChangedListener != null) {
                            colorChangedListener.onColorChange(pixel);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                // A release inside the ring picks a colour even when the press began outside it,
                // so onStopTrackingTouch can arrive without onStartTrackingTouch.
                if (colorEnable && length <= mColorOuterRadius - (bitmapColorPoint.getWidth() / 2)
                        && length >= mColorInnerRadius + (bitmapColorPoint.getWidth() / 2)) {
                    // 彩色
                    isColorMode = true;
                    if (length <= mColorOuterRadius - (bitmapColorPoint.getWidth() / 2)
                            && length >= mColorInnerRadius + (bitmapColorPoint.getWidth() / 2)) {
                        mColorPoint.set(x, y);
                        try {
                            int pixel = bitmapBack.getPixel(mColorOuterRadius + x, mColorOuterRadius + y);
                            mCenterPaint.setColor(pixel);
                            if (colorChangedListener != null) {
                                colorChangedListener.onStopTrackingTouch(pixel);
                            }
                            invalidate();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (isColorMode && colorChangedListener != null) {
                    // A drag that began inside the ring and is released outside it still ends,
                    // with the last colour picked.
                    colorChangedListener.onStopTrackingTouch(mCenterPaint.getColor());
                }
                isColorMode = false;
                break;
        }
        // Consumes every event, including ignored ones, so this view keeps receiving the rest of
        // the gesture.
        return true;
    }

    /**
     * 两点间距
     */
    private int getLength(float x1, float y1, float x2, float y2) {
        // Euclidean distance truncated to whole pixels: (3, 4) from (0, 0) gives 5, and (1, 1)
        // gives 1.
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * @param center   圆心
     * @param terminal 端点
     * @param radius   半径
     * @return 该端点和圆心链接射线与圆的交点
     */
    private Point getBorderPoint(Point center, Point terminal, int radius) {

        float radian = getRadian(center, terminal);
        // Steps radius pixels from center along the ray to terminal, truncating each coordinate:
        // center (0, 0), terminal (0, -50) and radius 100 give an angle of -π/2 and the point (0,
        // -100).
        return new Point(center.x + (int) (radius * Math.cos(radian)), center.y
                + (int) (radius * Math.sin(radian)));
    }

    /**
     * 获取两个点的角度
     */
    private int getAngle(Point center, Point terminal) {
        // Whole degrees from the positive x axis; screen y grows downward, so angles grow
        // clockwise. A terminal straight above the centre has acos(0) = π/2, mirrored to 3π/2 by
        // the check below.
        float x = terminal.x - center.x;
        float y = terminal.y - center.y;
        float length = (float) Math.sqrt(x * x + y * y);
        float radian = (float) Math.acos(x / length);
        if (y < 0) {
            radian = (float) (2 * Math.PI - radian);
        }
        return (int) ((radian * 180) / Math.PI);
    }

    /**
     * @param center   圆心
     * @param terminal 端点
     * @return 该端点和圆心链接射线与水平线之间的夹角弧度
     */
    private float getRadian(Point center, Point terminal) {
        float x = terminal.x - center.x;
        float y = terminal.y - center.y;
        float length = (float) Math.sqrt(x * x + y * y);
        float radian = (float) Math.acos(x / length);
        // acos gives 0 to π, and the sign flips when terminal lies above center, giving a signed
        // angle from -π to π; a terminal equal to center divides 0 by 0 and gives NaN.
        radian *= (terminal.y < center.y) ? -1 : 1;
        return radian;
    }

    //----------------------------------------------------
    //绘图以及坐标相关代码end

    //----------------------------------------------------
    //功能代码start

    /**
     * 设置颜色选择事件监听器
     *
     * @param listener listener
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.colorChangedListener = listener;
    }

    /**
     * 设置是否可以使用颜色选择模式
     */
    public void setColorEnabled(boolean enable) {
        // Checked on every touch event, so disabling it during a drag stops colour picking at the
        // next move.
        colorEnable = enable;
    }

    /**
     * 改变选择颜色的图片样式
     */
    public void setTargetImage(String filePath) {

        // A missing or undecodable file leaves the current palette in place.
        Bitmap fromPath = BitmapFactory.decodeFile(filePath);
        if (fromPath == null) {
            Log.e(TAG, "setTargetImage() - 指定路径的图片不存在：" + filePath);
            return;
        }
        Bitmap scaleBitmap = null;
        Bitmap output = null;
        try {
            scaleBitmap = Bitmap.createScaledBitmap(fromPath, mColorOuterRadius * 2, mColorOuterRadius * 2, true);
            output = Bitmap.createBitmap(scaleBitmap.getWidth(), scaleBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "setTargetImage() - 缩放/创建bitmap异常");
        }
        // Same disc masking and corner filling as useDefault, applied to the file's image.
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = mColorOuterRadius;
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaleBitmap, rect, rect, paint);
        canvas.drawColor(getResources().getColor(R.color.background), PorterDuff.Mode.DST_ATOP);
        bitmapBack = output;
        invalidate();
    }

    /**
     * 改变中间View的背景颜色
     *
     * @param color 颜色
     */
    public void setCenterColor(int color) {
        mCenterPaint.setColor(color);
        invalidate();
    }

    /**
     * 不显示颜色选择点
     */
    public void setVisiable() {
        // Hides the marker because onDraw skips (0, 0); no invalidate is called here, so the
        // change shows at the next redraw.
        mColorPoint.set(0, 0);
    }

    //---------------------------------------------------------
    //功能代码end

    //---------------------------------------------------------
    //回调函数相关start

    /**
     * 颜色改变回调接口
     */
    public interface OnColorChangedListener {

        /**
         * 颜色改变回调
         *
         * @param color 修改后的颜色
         */
        void onColorChange(int color);

        /**
         * 开始滑动回调
         *
         * @param color 颜色
         */
        void onStartTrackingTouch(int color);

        /**
         * 停止滑动回调
         *
         * @param color 颜色
         */
        void onStopTrackingTouch(int color);
    }

}
