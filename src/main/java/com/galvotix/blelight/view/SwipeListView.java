package com.galvotix.blelight.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galvotix.blelight.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ListView whose rows can be swiped left to reveal a right-hand part (list_right_item_w wide).
 * A row reveals that part by scrolling its own content (View.scrollTo), so the row layout keeps
 * the right part just past its right edge. At most one row is open at a time.
 */
public class SwipeListView extends ListView {
    private static final int ANIM_DURATION = 200;

    /** No decision yet: the list and the rows get the events as usual. */
    private static final int MODE_NONE = 0;
    /** A horizontal drag moves the touched row. */
    private static final int MODE_SWIPE = 1;
    /** A vertical drag: the list scrolls. */
    private static final int MODE_SCROLL = 2;
    /** The touch closed the open row elsewhere: the rest of the gesture is swallowed. */
    private static final int MODE_BLOCK = 3;
    /** The touch began on the shifted content of the open row: a tap hides it, a drag moves it. */
    private static final int MODE_OPEN_ROW = 4;

    /**
     * Listener for clicks on a row's right part. The adapter calls it with the row view, the
     * clicked view and the row position.
     */
    public interface OnRightItemClickListener {
        void onRightItemClick(View containerView, View v, int position);
    }

    private final int mRightWidth;
    private final int mTouchSlop;

    private int mMode = MODE_NONE;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private boolean mDragging;
    private View mTouchView;
    private View mOpenView;

    /** Running open/close animations by row; a closing row and an opening one may overlap. */
    private final Map<View, ValueAnimator> mAnimators = new HashMap<>();

    private ListAdapter mObservedAdapter;
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeOpenRowNow();
        }

        @Override
        public void onInvalidated() {
            closeOpenRowNow();
        }
    };

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRightWidth = getResources().getDimensionPixelSize(R.dimen.list_right_item_w);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        mObservedAdapter = adapter;
        if (adapter != null) {
            // Rebound rows show other data, so an open row is closed at once on any change.
            adapter.registerDataSetObserver(mDataObserver);
        }
    }

    /**
     * Scrolls the right part of this row out of sight again.
     */
    public void hiddenRight(View containerView) {
        if (containerView == null) {
            return;
        }
        if (containerView == mOpenView) {
            mOpenView = null;
        }
        smoothScrollRow(containerView, 0);
    }

    private void showRight(View containerView) {
        if (mOpenView != null && mOpenView != containerView) {
            hiddenRight(mOpenView);
        }
        mOpenView = containerView;
        smoothScrollRow(containerView, mRightWidth);
    }

    private void closeOpenRowNow() {
        if (mOpenView != null) {
            cancelRowAnimation(mOpenView);
            mOpenView.scrollTo(0, 0);
            mOpenView = null;
        }
    }

    private void smoothScrollRow(final View row, int targetX) {
        cancelRowAnimation(row);
        int startX = row.getScrollX();
        if (startX == targetX) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(startX, targetX);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                row.scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimators.get(row) == animation) {
                    mAnimators.remove(row);
                }
            }
        });
        mAnimators.put(row, animator);
        animator.start();
    }

    private void cancelRowAnimation(View row) {
        ValueAnimator animator = mAnimators.remove(row);
        if (animator != null) {
            animator.cancel();
        }
    }

    /** Moves the row with the finger, limited to [0, right width]. */
    private void dragRow(View row, float x) {
        int scrollX = mDownScrollX + (int) (mDownX - x);
        scrollX = Math.max(0, Math.min(mRightWidth, scrollX));
        row.scrollTo(scrollX, 0);
    }

    /** After a drag the row snaps open or closed, whichever is nearer. */
    private void settleRow(View row) {
        if (row.getScrollX() > mRightWidth / 2) {
            showRight(row);
        } else {
            hiddenRight(row);
        }
    }

    private boolean isHorizontalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return dx > mTouchSlop && dx > dy;
    }

    private boolean isVerticalDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return dy > mTouchSlop && dy >= dx;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        }
        if (mMode == MODE_BLOCK || mMode == MODE_OPEN_ROW) {
            handleOwnGesture(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mMode = MODE_NONE;
            }
            return true;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mMode = MODE_NONE;
            mTouchView = null;
        }
        return handled;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        mMode = MODE_NONE;
        int position = pointToPosition((int) mDownX, (int) mDownY);
        mTouchView = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        if (mTouchView != null) {
            cancelRowAnimation(mTouchView);
            mDownScrollX = mTouchView.getScrollX();
        }
        if (mOpenView == null) {
            return;
        }
        if (mTouchView != mOpenView) {
            // A touch outside the open row only closes it.
            hiddenRight(mOpenView);
            mMode = MODE_BLOCK;
        } else if (mDownX < mOpenView.getRight() - mOpenView.getScrollX()) {
            mMode = MODE_OPEN_ROW;
        }
        // A touch on the revealed part itself goes to its views as usual (MODE_NONE).
    }

    private void handleOwnGesture(MotionEvent ev) {
        if (mMode != MODE_OPEN_ROW || mTouchView == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && isHorizontalDrag(ev)) {
                    mDragging = true;
                }
                if (mDragging) {
                    dragRow(mTouchView, ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    settleRow(mTouchView);
                } else if (Math.abs(ev.getY() - mDownY) <= mTouchSlop) {
                    hiddenRight(mTouchView);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                settleRow(mTouchView);
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mMode == MODE_NONE && mTouchView != null) {
            if (isHorizontalDrag(ev)) {
                startSwipe();
                // The touched child gets ACTION_CANCEL; the rest of the gesture comes here.
                return true;
            }
            if (isVerticalDrag(ev)) {
                startScroll();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mMode == MODE_SWIPE) {
            if (action == MotionEvent.ACTION_MOVE) {
                dragRow(mTouchView, ev.getX());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                settleRow(mTouchView);
            }
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && mMode == MODE_NONE && mTouchView != null) {
            if (isHorizontalDrag(ev)) {
                startSwipe();
                // Ends the list's own handling of this gesture (pressed state, item click).
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
            if (isVerticalDrag(ev)) {
                startScroll();
            }
        }
        return super.onTouchEvent(ev);
    }

    private void startSwipe() {
        mMode = MODE_SWIPE;
        if (mOpenView != null && mOpenView != mTouchView) {
            hiddenRight(mOpenView);
        }
        requestDisallowInterceptTouchEvent(true);
    }

    private void startScroll() {
        mMode = MODE_SCROLL;
        // The list is about to scroll and recycle rows, so no row stays open.
        if (mOpenView != null) {
            hiddenRight(mOpenView);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (ValueAnimator animator : new ArrayList<>(mAnimators.values())) {
            animator.end();
        }
        mAnimators.clear();
    }
}
