/*
 * An on/off switch drawn from an off background, an on background and a thumb bitmap. The view's
 * own touch listener updates mX_cur, the thumb centre in pixels, and the sliding flag; onDraw
 * reads both to pick the background and place the thumb. On release the switch settles at the side
 * the finger is on and reports the state through OnChangeListener, while setChecked moves it
 * without a callback.
 */
package com.galvotix.blelight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galvotix.blelight.R;

/**
 * 感应开关控件
 */
public class InductionSwitch extends View implements View.OnTouchListener {

    private Bitmap mBg_off;
    private Bitmap mBg_on;
    private Bitmap mThumb;
    private float mX_down;
    /**
     * Horizontal thumb centre read by onDraw; it starts at 0, which draws the off background.
     */
    private float mX_cur;
    private boolean mChecked = false;
    // 是否正在滑动
    private boolean isSliding = false;
    private OnChangeListener listener;


    public InductionSwitch(Context context) {
        super(context);
        init();
    }

    public InductionSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InductionSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        mBg_off = BitmapFactory.decodeResource(getResources(), R.mipmap.control_induction_switch_bg_unchecked);
        mBg_on = BitmapFactory.decodeResource(getResources(), R.mipmap.control_induction_switch_bg_checked);
        mThumb = BitmapFactory.decodeResource(getResources(), R.mipmap.control_induction_switch_dot);
        this.setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        float left;

        // 画开关背景
        if (mX_cur < (mBg_on.getWidth() / 2)) {
            canvas.drawBitmap(mBg_off, matrix, paint);
        } else {
            canvas.drawBitmap(mBg_on, matrix, paint);
        }
        // 计算左边距left
        if (isSliding) {
            if (mX_cur >= mBg_on.getWidth()) {
                left = mBg_on.getWidth() - (mThumb.getWidth() / 2);
            } else {
                left = mX_cur - (mThumb.getWidth() / 2);
            }
        } else {
            if (mChecked) {
                left = mBg_on.getWidth() - mThumb.getWidth();
            } else {
                left = 0;
            }
        }
        // 左边距范围
        if (left < 0) left = 0;
        else if (left > mBg_on.getWidth() - mThumb.getWidth())
            left = mBg_on.getWidth() - mThumb.getWidth();

        // 画小圆点
        canvas.drawBitmap(mThumb, left, 0, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only presses within the background bitmap's box start a slide; returning false
                // declines the gesture, so its later events do not arrive here.
                if (event.getX() <= mBg_off.getWidth() && event.getY() <= mBg_off.getHeight()) {
                    isSliding = true;
                    mX_down = event.getX();
                    mX_cur = event.getX();
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mX_cur = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                isSliding = false;
                // The state comes from where the finger is released, not from where it started or
                // the previous state, so the listener fires on every release even when nothing
                // changed.
                if (event.getX() >= mBg_on.getWidth() / 2) {
                    mChecked = true;
                    // mX_cur moves to the thumb centre for the chosen end so onDraw shows the
                    // matching background.
                    mX_cur = mBg_on.getWidth() - (mThumb.getWidth() / 2);
                } else {
                    mChecked = false;
                    mX_cur = mThumb.getWidth() / 2;
                }
                // 更新state并回调
                if (listener != null) listener.onChange(this, mChecked);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A gesture taken over by a parent ends without a change; the thumb settles back.
                isSliding = false;
                setChecked(mChecked);
                break;
        }

        this.invalidate();
        return true;
    }

    public void setChecked(boolean checked) {

        if (checked) {
            // Same end positions as on release, so the background matches; no listener is called.
            mX_cur = mBg_off.getWidth() - (mThumb.getWidth() / 2);
        } else {
            mX_cur = mThumb.getWidth() / 2;
        }
        this.invalidate();
        this.mChecked = checked;
    }


    //----------------------------------------------------
    //设置监听回调 start

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public interface OnChangeListener {
        /**
         * 开关状态改变回调
         *
         * @param checked 改变后按钮的状态(开/关)
         */
        void onChange(InductionSwitch view, boolean checked);
    }
}
