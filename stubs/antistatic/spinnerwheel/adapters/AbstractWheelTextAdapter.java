package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for spinnerwheel's AbstractWheelTextAdapter: rows inflated from an item layout whose
 * TextView receives getItemText(index); a plain TextView when no layout is set.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    protected final Context context;
    private final LayoutInflater mInflater;
    private int mItemResourceId;
    private int mItemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /** Layout of each row. */
    public void setItemResource(int itemResourceId) {
        mItemResourceId = itemResourceId;
    }

    /** Id of the TextView inside the row layout that receives the item text. */
    public void setItemTextResource(int itemTextResourceId) {
        mItemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) return null;
        View view = convertView;
        if (view == null) {
            view = mItemResourceId != 0
                    ? mInflater.inflate(mItemResourceId, parent, false)
                    : new TextView(context);
        }
        TextView textView = null;
        if (mItemTextResourceId != 0) {
            textView = view.findViewById(mItemTextResourceId);
        } else if (view instanceof TextView) {
            textView = (TextView) view;
        }
        if (textView != null) {
            textView.setText(getItemText(index));
        }
        return view;
    }
}
