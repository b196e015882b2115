package antistatic.spinnerwheel;

/**
 * Stand-in for spinnerwheel's OnWheelClickedListener: told when a row other than the selected
 * one is tapped.
 */
public interface OnWheelClickedListener {

    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
