package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for spinnerwheel's NumericWheelAdapter: the numbers min..max, item index i showing
 * min + i in format, each row inflated from the item layout with the text in its TextView.
 */
public class NumericWheelAdapter {
    private final LayoutInflater mInflater;
    private final int mMinValue;
    private final int mMaxValue;
    private final String mFormat;
    private int mItemResourceId;
    private int mItemTextResourceId;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        mInflater = LayoutInflater.from(context);
        mMinValue = minValue;
        mMaxValue = maxValue;
        mFormat = format;
    }

    /** Layout of each row. */
    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    /** Id of the TextView inside the row layout that receives the item text. */
    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    public int getItemsCount() {
        return mMaxValue - mMinValue + 1;
    }

    /** The row view for index, reusing convertView when it is not null. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(mItemResourceId, parent, false);
        TextView textView = view.findViewById(mItemTextResourceId);
        textView.setText(String.format(mFormat, mMinValue + index));
        return view;
    }
}
