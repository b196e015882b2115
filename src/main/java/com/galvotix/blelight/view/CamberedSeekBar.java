/*
 * Draws a round control that joins a brightness arc and a color picker, and reports touches on
 * either to listeners. The constructor's sizes feed init, which works out every radius, builds the
 * paints and crops the palette image into a disc. onDraw then moves the canvas origin to the
 * view's center, so every stored point is center-relative. onTouchEvent sorts each touch by its
 * distance and angle from that center: on the 240 degree ring it moves the thumb and reports an
 * angle, and inside the palette band it samples a pixel of the cropped image and reports it as a
 * color. The isBrightness and isColorMode flags carry the chosen mode from ACTION_DOWN through
 * ACTION_UP, where the angle is turned into progress.
 */
package com.galvotix.blelight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galvotix.blelight.R;

/**
 * 弧形拖动条
 */
public class CamberedSeekBar extends View {
    private final String TAG = "CamberedSeekBar";
    //ui params
    /**
     * 屏幕密度
     */
    private float density;
    /**
     * 颜色选择是否可用
     */
    private boolean colorEnable = true;
    /**
     * 进度条渐变颜色
     */
    private final int[] TRACK_COLORS = {0xffffffff, 0xffffffff, 0xff000000, 0xffffffff, 0xffffffff};
    /**
     * 渐变点
     */
    private final float[] TRACK_GRADIENT = {0.0f, 0.2f, 0.20f, 1f, 1f};
    /**
     * 进度条宽度 单位dp
     */
    private final float TRACK_WIDTH_DIP = 15;
    /**
     * 进度条起始位置角度
     */
    private final float START_ANGLE = 150;
    /**
     * 进度条所有角度
     */
    private final float SWEEP_ANGLE = 240;
    /**
     * 当前角度
     */
    private int angle;
    /**
     * 进度条圆弧间缝隙宽度
     */
    private final float GAP_WIDTH_DIP = 10;
    /**
     * 当前圆形按钮半径
     */
    private final float THUMB_RADIUS_DIP = 17 / 1.2f;
    /**
     * 最大进度
     */
    private int maxProgress = 100;
    /**
     * Set only by an ACTION_DOWN that lands on the ring and cleared on ACTION_UP; it decides
     * whether the up event recomputes progress and calls onStopTrackingTouch.
     */
    private boolean isBrightness;
    /**
     * True while a gesture drives the palette; ACTION_MOVE checks it first, so a drag that began
     * in the palette never moves the thumb, even if it crosses the ring.
     */
    private boolean isColorMode;
    /**
     * Distance in whole pixels from the center to the latest touch, shared by all the touch cases
     * and recomputed at the start of each one.
     */
    private int length;
    /**
     * 控件宽
     */
    private int mWidth;
    /**
     * 控件高
     */
    private int mHeight;
    /**
     * 圆形按钮颜色
     */
    private int mThumbColor = 0xffffffff;
    //paint
    /**
     * 背景画笔
     */
    private Paint mBackPaint;
    /**
     * 进度条画笔
     */
    private Paint mTrackPaint;
    /**
     * 进度条圆形按钮画笔
     */
    private Paint mThumbPaint;
    /**
     * 颜色选择按钮画笔
     */
    private Paint mColorPointPaint;
    /**
     * 中心圆形区域画笔
     */
    private Paint mCenterPaint;
    /**
     * 中心圆形区域颜色
     */
    private int mCenterColor = 0xffffffff;
    //data
    /**
     * 控件中点坐标
     */
    private Point mCenterPoint;
    /**
     * 进度条内半径
     */
    private int mInnerRadius;
    /**
     * 进度条中心圆弧半径
     */
    private int r;
    /**
     * 进度条外半径
     */
    private int mOuterRadius;
    /**
     * @描述 : 进度变化
     */
    private OnProgressChangedListener progressChangedListener;
    //bitmap
    /**
     * 背景图片
     */
    private Bitmap bitmapBack;
    /**
     * 颜色选择按钮
     */
    private Bitmap bitmapColorPoint;
    //view
    private int mColorInnerRadius;
    /**
     * Equals mInnerRadius after init; with mColorInnerRadius it bounds the band where a touch
     * picks a color.
     */
    private int mColorOuterRadius;
    /**
     * Center-relative position of the color ball; the starting (0, 0) means no color has been
     * picked yet, and onDraw skips the ball while it stays there.
     */
    private Point mColorPoint;
    /**
     * Center-relative thumb position, kept at distance r by init, the touch handler and
     * setProgress.
     */
    private Point mThumbPoint;
    /**
     * Progress in 16 degree steps from the arc start, written only by setProgress and by the up
     * event of a ring gesture.
     */
    private int progress;

    /**
     * onDraw and onTouchEvent both center on mWidth / 2 and mHeight / 2 taken from these values,
     * not from the measured size of the view.
     */
    public CamberedSeekBar(Context context, int mWidth, int mHeight) {
        super(context);
        init(mWidth, mHeight);
    }

    /**
     * Converts dp to pixels and truncates toward zero; for example 15 dp at density 2.625 gives
     * 39.375 and returns 39.
     */
    private int getPix(float dimen) {
        return (int) (dimen * density);
    }

    /**
     * @描述 : 对外可见接口
     */
    public void setOnProgressChangedListener(OnProgressChangedListener progressChangedListener) {
        this.progressChangedListener = progressChangedListener;
    }

    /**
     * The radii are computed before useDefault, which sizes the palette disc from mInnerRadius,
     * and before the thumb point, which needs r.
     */
    private void init(int mWidth, int mHeight) {
        this.density = getResources().getDisplayMetrics().density;
        this.mWidth = mWidth;
        this.mHeight = mHeight;

        // Centered at (0, 0) because onDraw translates to the view center. The stops are fractions
        // of a full turn from the positive x axis, so the jump from white to black at 0.2, which
        // is 72 degrees, falls in the undrawn gap between 30 and 150. The drawn arc starts at 150
        // degrees, about 0.42, partway from black to white, and lightens toward 360.
        SweepGradient mGradient = new SweepGradient(0, 0, TRACK_COLORS, TRACK_GRADIENT);
        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setShader(mGradient);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(getPix(TRACK_WIDTH_DIP));

        // The half height is divided as an integer first; for example a height of 600 at density 2
        // gives an outer radius of 270, a 30 px track, an inner radius of 240, and r = 270 - 15 =
        // 255, the middle of the stroke.
        this.mInnerRadius = (int) ((mHeight / 2) * 0.90f);
        this.mOuterRadius = mInnerRadius;
        this.mInnerRadius -= getPix(TRACK_WIDTH_DIP);
        r = mOuterRadius - getPix(TRACK_WIDTH_DIP) / 2;

        // The palette band runs from the track's inner edge down to 28 percent of the half height,
        // 84 px in the example above, which is also the radius of the center disc drawn over it.
        this.mColorOuterRadius = mInnerRadius;
        this.mColorInnerRadius = (int) ((mHeight / 2) * 0.28f);

        mCenterPoint = new Point(0, 0);
        // Starts the thumb at 30 degrees, the end of the arc, since 150 plus a 240 degree sweep
        // wraps to 30; y grows downward, so angles turn clockwise as in drawArc.
        mThumbPoint = new Point(
                (int) (mCenterPoint.x + (r * Math.cos(Math.PI / 6))),
                (int) (mCenterPoint.y + (r * Math.sin(Math.PI / 6)))
        );

        mThumbPaint = new Paint();
        mThumbPaint.setAntiAlias(true);
        mThumbPaint.setColor(mThumbColor);
        // The angle comes from truncated coordinates; with r = 255 the point is (220, 127) and the
        // angle truncates to 29, not 30. Later touches are compared against this stored value.
        angle = getAngle(mCenterPoint, mThumbPoint);

        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        useDefault(R.mipmap.control_palette);

        mColorPointPaint = new Paint();
        // Half the ball's width narrows the palette band at both edges in onTouchEvent, so the
        // whole ball stays inside the band.
        bitmapColorPoint = BitmapFactory.decodeResource(getResources(), R.mipmap.colorpicker_ball);
        mColorPoint = new Point();

        mCenterPaint = new Paint();
        mCenterPaint.setColor(mCenterColor);
        mCenterPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the view center, so the stored points, the gradient center and the
        // arc rectangle all line up.
        canvas.translate(mWidth / 2, mHeight / 2);
        // The palette disc has side (mInnerRadius - 10 dp) * 2, so offsetting it by half that side
        // centers it on the origin.
        canvas.drawBitmap(bitmapBack,
                -mInnerRadius + getPix(10),
                -mInnerRadius + getPix(10),
                mBackPaint);

        //绘制进度条
        RectF rectF = new RectF(-r, -r, r, r);
        // Sweeps clockwise from 150 degrees for 240 degrees and ends at 30; the stroke is centered
        // on r, so it spans mInnerRadius to mOuterRadius.
        canvas.drawArc(rectF, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        //绘制进度条当前位置小圆点
        canvas.drawCircle(mThumbPoint.x, mThumbPoint.y, getPix(THUMB_RADIUS_DIP), mThumbPaint);
        //绘制颜色选择按钮
        if (mColorPoint.x != 0 || mColorPoint.y != 0) {
            // Offset by half the bitmap size so the ball's center sits on the touch point.
            canvas.drawBitmap(bitmapColorPoint,
                    mColorPoint.x - bitmapColorPoint.getWidth() / 2,
                    mColorPoint.y - bitmapColorPoint.getHeight() / 2,
                    mColorPointPaint);
        }
        //中心颜色显示区域
        canvas.drawCircle(0, 0, mColorInnerRadius, mCenterPaint);
    }

    /**
     * 使用默认图片
     */
    public void useDefault(int bitmapRes) {
        // Scales the image to a square as wide as the palette disc; if mInnerRadius is at most 10
        // dp the side is zero or less, and createScaledBitmap rejects it with
        // IllegalArgumentException.
        Bitmap src = BitmapFactory.decodeResource(getResources(), bitmapRes);
        final Bitmap resizeBitmap = Bitmap.createScaledBitmap(src, (mInnerRadius - getPix(10)) * 2, (mInnerRadius - getPix(10)) * 2, true);
        Bitmap dest = Bitmap.createBitmap(resizeBitmap.getWidth(), resizeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas_new = new Canvas(dest);

        Paint paint_new = new Paint();
        Rect mRect = new Rect(0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight());
        RectF mRectF = new RectF(mRect);
        final float roundPx = mInnerRadius - getPix(10);

        paint_new.setAntiAlias(true);
        // A rounded rectangle whose corner radius is half its side is a full circle, drawn opaque
        // here as a mask.
        canvas_new.drawRoundRect(mRectF, roundPx, roundPx, paint_new);

        // SRC_IN keeps the image only where the mask circle was drawn, which crops it to a disc.
        paint_new.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas_new.drawBitmap(resizeBitmap, mRect, mRect, paint_new);

        // DST_ATOP keeps the cropped disc and puts the background color only where the bitmap is
        // still transparent, in the corners outside the circle.
        canvas_new.drawColor(getResources().getColor(R.color.background), PorterDuff.Mode.DST_ATOP);
        // Replacing bitmapBack also changes what palette touches sample, since getPixel reads from
        // it.
        bitmapBack = dest;
        invalidate();
    }

    /**
     * Returns true on every path, so the view consumes each event and keeps getting the gesture
     * after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) (event.getX()) - mWidth / 2;
        int y = (int) (event.getY()) - mHeight / 2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                final int angle = getAngle(mCenterPoint, new Point(x, y));
                // Accepts distances from mInnerRadius to 40 dp past the outer edge, and angles 150
                // to 360 or 0 to 30, matching START_ANGLE and the sweep's end; a touch at 90
                // degrees, straight below the center, falls in the gap and is ignored.
                if (length >= mInnerRadius
                        && length <= mOuterRadius + getPix(10) * 4
                        && (angle >= 150 || angle <= 30)) {
                    isColorMode = false;
                    isBrightness = true;
                    this.angle = angle;
                    // The raw point is kept only if its truncated distance equals r; otherwise
                    // getBorderPoint projects it along the same direction onto the circle of
                    // radius r.
                    if (length == this.r) {
                        mThumbPoint.set(x, y);
                    } else {
                        mThumbPoint = getBorderPoint(mCenterPoint, new Point(x, y), this.r);
                    }
                    if (progressChangedListener != null) {
                        // Reports the raw angle in degrees, not progress.
                        progressChangedListener.onProgressChange(angle);
                    }
                    invalidate();
                } else if (
                        colorEnable && //色温滑动区域
                                length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2
                                && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                    isColorMode = true;
                    isBrightness = false;
                    if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2
                            && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        mColorPoint.set(x, y);
                        try {
                            // The touch is shifted by the bitmap's drawn offset, mColorOuterRadius
                            // less 10dp, to index the bitmap. A coordinate outside it makes
                            // getPixel throw IllegalArgumentException, which is caught, so the
                            // center color and the listener stay unchanged.
                            int pixel = bitmapBack.getPixel(x + mColorOuterRadius - getPix(10), y + mColorOuterRadius - getPix(10));
                            mCenterPaint.setColor(pixel);
                            if (colorChangedListener != null) {
                                colorChangedListener.onColorChange(pixel);
                            }
                        } catch (IllegalArgumentException illegal) {
                            illegal.printStackTrace();
                        }
                        invalidate();
                    }
                }
            }
            //按下后继续执行移动时的处理
            case MotionEvent.ACTION_MOVE: {
                // Reached by a real move and also by falling through from ACTION_DOWN, so a ring
                // press is handled twice: the angle difference is zero, the check passes, and
                // onProgressChange fires again for the same point.
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                int angle = getAngle(mCenterPoint, new Point(x, y));
                // The palette branch moves the ball only while the touch stays in the band;
                // leaving the band freezes the ball instead of switching to the ring.
                if (isColorMode) {
                    if (colorEnable && //色温滑动区域
                            length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2
                            && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        mColorPoint.set(x, y);
                        try {
                            int pixel = bitmapBack.getPixel(x + mColorOuterRadius - getPix(10), y + mColorOuterRadius - getPix(10));
                            mCenterPaint.setColor(pixel);
                            if (colorChangedListener != null) {
                                colorChangedListener.onColorChange(pixel);
                            }
                        } catch (IllegalArgumentException illegal) {
                            illegal.printStackTrace();
                        }
                        invalidate();
                    }
                } else if (length >= mInnerRadius &&
                        length <= mOuterRadius + getPix(10) * 4 &&
                        (angle >= 150 || angle <= 30) &&
                        (Math.abs(angle - this.angle) < 60 || 360 - Math.abs(angle - this.angle) < 60)
                ) {
                    // A move is accepted only when it stays under 60 degrees from the stored
                    // angle, so the thumb cannot leap across the 120 degree gap between 30 and
                    // 150. Near the 0/360 seam, for example 350 to 10, the direct difference is
                    // 340, but the way round the seam is 360 - 340 = 20, so the step passes.
                    this.angle = angle;
                    if (length == this.r) {
                        mThumbPoint.set(x, y);
                    } else {
                        mThumbPoint = getBorderPoint(mCenterPoint, new Point(x, y), this.r);
                    }
                    if (progressChangedListener != null) {
                        progressChangedListener.onProgressChange(this.angle);
                    }
                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_UP: {
                length = getLength(x, y, mCenterPoint.x, mCenterPoint.y);
                int angle = getAngle(mCenterPoint, new Point(x, y));
                // The release repeats the ring test and the 60 degree step check but sends no
                // onProgressChange; the final angle goes out through onStopTrackingTouch below.
                if (length >= mInnerRadius
                        && length <= mOuterRadius + getPix(10) * 4
                        && (angle >= 150 || angle <= 30)) {
                    isColorMode = false;
                    if (Math.abs(angle - this.angle) < 60 || 360 - Math.abs(angle - this.angle) < 60) {
                        this.angle = angle;
                        if (length == this.r) {
                            mThumbPoint.set(x, y);
                        } else {
                            mThumbPoint = getBorderPoint(mCenterPoint, new Point(x, y), this.r);
                        }
                        invalidate();
                    }
                } else if (colorEnable && //色温滑动区域
                        length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2
                        && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                    // How the gesture began is not checked here, so releasing inside the band
                    // after a ring drag also picks a color and calls the color listener's
                    // onStopTrackingTouch.
                    isColorMode = true;
                    if (length <= mColorOuterRadius - bitmapColorPoint.getWidth() / 2
                            && length >= mColorInnerRadius + bitmapColorPoint.getWidth() / 2) {
                        mColorPoint.set(x, y);
                        try {
                            int pixel = bitmapBack.getPixel(x + mColorOuterRadius - getPix(10), y + mColorOuterRadius - getPix(10));
                            mCenterPaint.setColor(pixel);
                            if (colorChangedListener != null) {
                                colorChangedListener.onStopTrackingTouch(pixel);
                            }
                        } catch (IllegalArgumentException illegal) {
                            illegal.printStackTrace();
                        }
                        invalidate();
                    }
                }
                // Only a gesture whose ACTION_DOWN landed on the ring sets isBrightness, so a drag
                // that reached the ring later moves the thumb but does not update progress.
                if (isBrightness) {
                    //获取进度
                    // The inverse of setProgress: 16 degrees per unit from the arc start.
                    progress = (this.angle + 360 - (int) START_ANGLE) % 360 / 16;
                    if (progressChangedListener != null) {
                        progressChangedListener.onStopTrackingTouch(this.angle);
                    }
                }
                // Both flags are cleared so the next gesture starts with no mode.
                isBrightness = false;
                isColorMode = false;
                return true;
            }

            // Other actions, ACTION_CANCEL among them, are consumed without changing the flags or
            // the thumb.
            default:
                return true;
        }
    }

    /**
     * Euclidean distance truncated to whole pixels; the ring and band tests compare this integer.
     */
    private int getLength(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 获取从圆心到指定圆心的直径与坐标点
     *
     * @param from   圆心
     * @param to     当前触点
     * @param radius 半径
     * @return 转换后的坐标点
     */
    private Point getBorderPoint(Point from, Point to, int radius) {
        //先获取当前点到圆心成的角的角度（弧度）
        float radian = getRadian(from, to);
        //再计算坐标点
        return new Point(
                from.x + (int) (radius * Math.cos(radian)),
                from.y + (int) (radius * Math.sin(radian))
        );
    }

    /**
     * Gives the direction from 'from' to 'to' in whole degrees, clockwise from the positive x axis
     * because screen y grows downward. acos yields 0 to 180; when the point lies above (dy < 0) it
     * is mirrored to 360 minus that. For example dx = 0, dy = -10 gives 90, mirrored to 270. A
     * point equal to 'from' divides 0 by 0, and the NaN casts to 0 degrees.
     */
    private int getAngle(Point from, Point to) {
        final float tanDegreeX = to.x - from.x;
        final float tanDegreeY = to.y - from.y;
        float radian = (float) Math.acos(tanDegreeX / (float) Math.sqrt(tanDegreeX * tanDegreeX + tanDegreeY * tanDegreeY));
        radian = tanDegreeY < 0 ? (float) (Math.PI * 2 - radian) : radian;
        float degree = 180 * radian;
        return (int) (degree / Math.PI);
    }

    /**
     * Same direction as getAngle but in radians between -π and π, negative above the center, a
     * form that cos and sin in getBorderPoint take directly.
     */
    private float getRadian(Point from, Point to) {
        final float tanDegreeX = to.x - from.x;
        final float tanDegreeY = to.y - from.y;
        //触点在圆心上方时取负弧度
        if (tanDegreeY < 0) {
            return (float) Math.acos(tanDegreeX / (float) Math.sqrt(tanDegreeX * tanDegreeX + tanDegreeY * tanDegreeY)) * -1;
        }
        return (float) Math.acos(tanDegreeX / (float) Math.sqrt(tanDegreeX * tanDegreeX + tanDegreeY * tanDegreeY));
    }

    /**
     * 颜色变化时的回调
     */
    private OnColorChangedListener colorChangedListener;

    /**
     * Replaces any earlier color listener; every call site checks for null, so passing null stops
     * the color callbacks.
     */
    public void setOnColorChangedListener(OnColorChangedListener colorChangedListener) {
        this.colorChangedListener = colorChangedListener;
    }

    /**
     * Stays 0 until setProgress or the release of a ring gesture writes it.
     */
    public int getProgress() {
        return this.progress;
    }

    public int getMaxProgress() {
        return this.maxProgress;
    }

    /**
     * 设置色温是否可用
     */
    public void setColorEnabled(boolean enable) {
        // Checked on every palette touch, so turning it off during a drag stops color picks from
        // the next move on.
        this.colorEnable = enable;
    }

    /**
     * 设置目标图片,通过图片路径
     */
    public void setTargetImage(String path) {
        // decodeFile returns null for a missing or unreadable file; the method then logs the path
        // and keeps the current palette.
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            Log.e(TAG, "setTargetImage() - 指定路径的图片不存在：" + path);
            return;
        }

        Bitmap resizeBitmap = src, dest = null;
        try {
            // Scaled to the same disc size as in useDefault, so the pixel offsets in onTouchEvent
            // still match the image.
            resizeBitmap = Bitmap.createScaledBitmap(src, (mInnerRadius - getPix(10)) * 2, (mInnerRadius - getPix(10)) * 2, true);
            dest = Bitmap.createBitmap(resizeBitmap.getWidth(), resizeBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "setTargetImage() - 缩放/创建bitmap异常");
        }
        Canvas canvas_new = new Canvas(dest);

        Paint paint_new = new Paint();
        Rect mRect = new Rect(0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight());
        RectF mRectF = new RectF(mRect);
        final float roundPx = mInnerRadius - getPix(10);

        // Same masking steps as useDefault: a circular mask, SRC_IN to crop, and DST_ATOP to fill
        // the corners with the background color.
        paint_new.setAntiAlias(true);
        canvas_new.drawRoundRect(mRectF, roundPx, roundPx, paint_new);

        paint_new.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas_new.drawBitmap(resizeBitmap, mRect, mRect, paint_new);

        canvas_new.drawColor(getResources().getColor(R.color.background), PorterDuff.Mode.DST_ATOP);
        bitmapBack = dest;
        invalidate();
    }

    /**
     * 设置中心颜色,不触发事件
     */
    public void setCenterColor(int color) {
        // Changes only the drawn center disc; neither listener is called, and the next palette
        // pick overwrites it.
        mCenterPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置进度,不触发事件
     */
    public void setProgress(int progress) {
        // Places the thumb 16 degrees per unit from 150 degrees, truncating the degrees to an int
        // before converting to radians, so 15 lands at 390, the same spot as 30, the arc end.
        this.progress = progress;
        final double angle = (int) (progress * 16.0f + START_ANGLE) * Math.PI / 180;
        mThumbPoint.set(
                (int) (mCenterPoint.x + (r * Math.cos(angle))),
                (int) (mCenterPoint.y + (r * Math.sin(angle)))
        );
        invalidate();
    }

    /**
     * Receives pixels sampled from the palette image: onColorChange on press and drag,
     * onStopTrackingTouch on release inside the band.
     */
    public interface OnColorChangedListener {
        /**
         * 颜色滑动时的回调
         */
        public void onColorChange(int color);

        /**
         * 颜色选中时的回调
         */
        public void onStopTrackingTouch(int color);
    }

    /**
     * Receives raw angles in degrees, not progress: onProgressChange on the press and on each
     * accepted drag step, onStopTrackingTouch on the release of a gesture that began on the ring.
     */
    public interface OnProgressChangedListener {
        /*
        获取当前角度,拖动时不断触发
        */
        public void onProgressChange(int angle);

        /*
        松开时获取最终角度
         */
        public void onStopTrackingTouch(int angle);
    }
}
