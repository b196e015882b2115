/*
 * Draws a cascade of coloured squares from the bottom-left of the view, one per SparseArray entry
 * in key order. Each square is shifted one gap right and one gap up from the previous one and
 * drawn over it; fewer colours start the cascade further in. Five default colours show until
 * setColors replaces them.
 */
package com.galvotix.blelight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.galvotix.blelight.utils.Uscreen;

/**
 * 自定义的场景颜色方块绘制控件
 */
public class CustomSceneImage extends View {

    private static final String TAG = "CustomSceneImage";
    private static final int RECT_W_H_DP = 36;
    private static final int RECT_GAP_DP = 6;

    private int mWidth;
    private int mHeight;

    /**
     * Values are unboxed as int in onDraw, so each must be an Integer colour.
     */
    private SparseArray<Object> mColors = new SparseArray<>();
    private Paint mPaint = new Paint();

    private final int mRectWH;
    private final int mRectGap;

    public CustomSceneImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "CustomSceneImage(context, attrs)");
        mRectWH = Uscreen.dp2Px(context, RECT_W_H_DP);
        mRectGap = Uscreen.dp2Px(context, RECT_GAP_DP);
        init();
    }

    /**
     * 初始化控件颜色列表，并作实时更新
     *
     * @param colors 控件颜色链表
     */
    public void setColors(SparseArray<Object> colors) {
        // Keeps the caller's array itself, so later changes to it show at the next redraw.
        this.mColors = colors;
        invalidate();
    }

    private void init() {

        // 初始化图层颜色
        mColors.put(0, Color.WHITE);
        mColors.put(1, Color.GREEN);
        mColors.put(2, Color.BLUE);
        mColors.put(3, Color.YELLOW);
        mColors.put(4, Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 平移画布
        canvas.translate(0, mHeight);
        canvas.drawColor(Color.parseColor("#ff476998"), PorterDuff.Mode.DST_ATOP);

        // 计算左右间距
        int centerRect;
        // Starting offset in gaps: five or more colours start at 0, three or four at 1, one or two
        // at 2; an empty list draws only the fill.
        switch (mColors.size()) {
            case 0:
                return;
            case 3:
            case 4:
                centerRect = 1;
                break;
            case 1:
            case 2:
                centerRect = 2;
                break;
            default:
                centerRect = 0;
                break;
        }

        // 画所有颜色图层
        for (int i = 0; i < mColors.size(); i++) {
            // At density 2 (12 px gap, 72 px square) with three colours, the first square spans x
            // 12 to 84 and y -96 to -24, the next x 24 to 96 and y -108 to -36.
            final int left = centerRect * mRectGap;
            final int top = -(centerRect + 1) * mRectGap - mRectWH;
            final int right = left + mRectWH;
            final int bottom = -(centerRect + 1) * mRectGap;

            final int color = (int) mColors.get(mColors.keyAt(i));
            mPaint.setColor(color);
            canvas.drawRect(new Rect(left, top, right, bottom), mPaint);
            centerRect++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stored for onDraw, which uses mHeight to find the bottom edge.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
}
