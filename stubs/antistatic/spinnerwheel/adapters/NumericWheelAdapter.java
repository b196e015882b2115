package antistatic.spinnerwheel.adapters;

import android.content.Context;

/**
 * Stand-in for spinnerwheel's NumericWheelAdapter: the numbers min..max, item index i showing
 * min + i, formatted with format when one is given.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    @Override
    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount()) return null;
        int value = mMinValue + index;
        return mFormat != null ? String.format(mFormat, value) : Integer.toString(value);
    }
}
