package antistatic.spinnerwheel;

/**
 * Stand-in for spinnerwheel's OnWheelScrollListener: told when a drag on a wheel starts and when
 * it has settled on an item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
