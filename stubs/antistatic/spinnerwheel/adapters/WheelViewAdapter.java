package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for spinnerwheel's WheelViewAdapter: the items a wheel shows.
 */
public interface WheelViewAdapter {

    int getItemsCount();

    /** The row view for index, reusing convertView when it is not null. */
    View getItem(int index, View convertView, ViewGroup parent);
}
