package com.galvotix.blelight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.galvotix.blelight.R;

/**
 * ListView whose rows can be swiped left to reveal a right-hand part (list_right_item_w wide).
 * A row reveals that part by scrolling its own content (View.scrollTo), so the row layout keeps
 * the right part just past its right edge. At most one row is open at a time.
 */
public class SwipeListView extends ListView {

    /**
     * Listener for clicks on a row's right part. The adapter calls it with the row view, the
     * clicked view and the row position.
     */
    public interface OnRightItemClickListener {
        void onRightItemClick(View containerView, View v, int position);
    }

    private final int mRightWidth;
    private final int mTouchSlop;

    private boolean mSwiping;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private View mTouchView;
    private View mOpenView;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightWidth = getResources().getDimensionPixelSize(R.dimen.list_right_item_w);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Scrolls the right part of this row out of sight again.
     */
    public void hiddenRight(View containerView) {
        if (containerView == mOpenView) {
            mOpenView = null;
        }
        containerView.scrollTo(0, 0);
    }

    /** Moves the row with the finger, limited to [0, right width]. */
    private void dragRow(float x) {
        int scrollX = mDownScrollX + (int) (mDownX - x);
        mTouchView.scrollTo(Math.max(0, Math.min(mRightWidth, scrollX)), 0);
    }

    /** After a drag the row snaps open or closed, whichever is nearer. */
    private void settleRow() {
        if (mTouchView.getScrollX() > mRightWidth / 2) {
            mOpenView = mTouchView;
            mTouchView.scrollTo(mRightWidth, 0);
        } else {
            hiddenRight(mTouchView);
        }
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    /** Every gesture passes here first: its down picks the row, its first sideways move starts a swipe. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            int position = pointToPosition((int) mDownX, (int) mDownY);
            mTouchView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            if (mOpenView != null && mOpenView != mTouchView) {
                // A touch outside the open row closes it.
                hiddenRight(mOpenView);
            }
            if (mTouchView != null) {
                mDownScrollX = mTouchView.getScrollX();
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mTouchView != null && isHorizontalDrag(ev)) {
            // The touched child gets ACTION_CANCEL; the rest of the gesture comes here.
            mSwiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!mSwiping && action == MotionEvent.ACTION_MOVE && mTouchView != null && isHorizontalDrag(ev)) {
            mSwiping = true;
            // Ends the list's own handling of this gesture (pressed state, item click).
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            dragRow(ev.getX());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            settleRow();
            mSwiping = false;
        }
        return true;
    }
}
