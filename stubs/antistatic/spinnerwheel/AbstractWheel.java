/*
 * Unlike spinnerwheel, which scrolls by pixels, flings and settles on an item with an animation,
 * this stub moves the selection in whole rows while the finger moves. It reports scrolling
 * finished as soon as the touch ends, with no fling or settling.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Space;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

/**
 * Stand-in for spinnerwheel's AbstractWheel: shows VISIBLE_ITEMS adapter rows centred on the
 * current item. A drag moves the selection one item per row height travelled, and a tap on a row
 * other than the centre one is reported to the clicking listeners.
 */
public abstract class AbstractWheel extends LinearLayout {
    private static final int VISIBLE_ITEMS = 5;
    private static final int CENTER_SLOT = VISIBLE_ITEMS / 2;
    private static final float DIMMED_ALPHA = 0.4f;

    private NumericWheelAdapter mViewAdapter;
    private int mCurrentItem;
    private final View[] mRows = new View[VISIBLE_ITEMS];
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
    private final int mTouchSlop;
    private float mDownPosition;
    private float mLastPosition;
    private boolean mScrolling;

    protected AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        Arrays.fill(mRows, null);
        mCurrentItem = 0;
        rebuildItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Selects index; an index outside the adapter's range is ignored. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= mViewAdapter.getItemsCount()) return;
        if (index != mCurrentItem) {
            mCurrentItem = index;
            rebuildItems();
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    /** Rows only display; every touch goes to the wheel. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return super.onTouchEvent(event);
        float position = event.getY() - getPaddingTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = position;
                mLastPosition = position;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(position - mDownPosition) > mTouchSlop) {
                    mScrolling = true;
                    for (OnWheelScrollListener listener : mScrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                if (mScrolling) {
                    dragTo(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mScrolling) {
                    endScrolling();
                } else {
                    onTap(position);
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    endScrolling();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void endScrolling() {
        mScrolling = false;
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    /** Height of one row; 0 before layout. */
    private int getItemDimension() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / VISIBLE_ITEMS;
    }

    /** Moves the selection by the whole rows travelled since the last step. */
    private void dragTo(float position) {
        int size = getItemDimension();
        if (size <= 0) return;
        int steps = (int) ((position - mLastPosition) / size);
        if (steps == 0) return;
        mLastPosition += steps * size;
        int target = Math.max(0, Math.min(mViewAdapter.getItemsCount() - 1, mCurrentItem - steps));
        if (target != mCurrentItem) {
            mCurrentItem = target;
            rebuildItems();
        }
    }

    private void onTap(float position) {
        int size = getItemDimension();
        if (size <= 0 || position < 0) return;
        int slot = (int) (position / size);
        int index = mCurrentItem - CENTER_SLOT + slot;
        if (slot < VISIBLE_ITEMS && slot != CENTER_SLOT
                && index >= 0 && index < mViewAdapter.getItemsCount()) {
            for (OnWheelClickedListener listener : mClickingListeners) {
                listener.onItemClicked(this, index);
            }
        }
    }

    /** Lays out the rows around the current item; slots beyond either end stay blank. */
    private void rebuildItems() {
        removeAllViews();
        int count = mViewAdapter.getItemsCount();
        for (int slot = 0; slot < VISIBLE_ITEMS; slot++) {
            int index = mCurrentItem - CENTER_SLOT + slot;
            View row = null;
            if (index >= 0 && index < count) {
                row = mViewAdapter.getItem(index, mRows[slot], this);
            }
            if (row == null) {
                row = new Space(getContext());
            } else {
                mRows[slot] = row;
                row.setAlpha(slot == CENTER_SLOT ? 1f : DIMMED_ALPHA);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
