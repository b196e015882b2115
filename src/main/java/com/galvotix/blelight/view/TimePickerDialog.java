/*
 * Shows an hour wheel and a minute wheel seeded from the constructor and reports the chosen time
 * to OnTimeSetListener when the OK text is tapped. Each adapter's range starts at 0, so an item
 * index equals the hour or minute it shows. Scroll-end and click listeners keep mHour and mMinute
 * in step with the wheels, while onClick reads the wheels directly.
 */
package com.galvotix.blelight.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelClickedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.galvotix.blelight.R;
import com.galvotix.blelight.utils.Uscreen;

public class TimePickerDialog extends Dialog implements View.OnClickListener
{
	private int mHour;
	private int mMinute;
	private OnTimeSetListener mListener;
	private WheelVerticalView mHourWheel;
	private WheelVerticalView mMinuteWheel ;
	public TimePickerDialog(Context context, OnTimeSetListener listener, int hour, int minute)
	{
		super(context);
		mListener = listener ;
		// Expected in 0-23, since it becomes the hour wheel's starting index.
		mHour = hour ;
		mMinute = minute ;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_time_picker);
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams params = window.getAttributes();
		// Requests 90% of the screen width, e.g. 1080 px gives 972.
		params.width = (int) (Uscreen.getScreenWidth(getContext()) * 0.9f);

		// Values 0 to 23 shown two digits wide, so 7 reads "07".
		NumericWheelAdapter adapter = new NumericWheelAdapter(getContext(), 0, 23, "%02d");
		adapter.setItemResource(R.layout.item_time_wheel);
		adapter.setItemTextResource(R.id.text);
		mHourWheel = findViewById(R.id.wheel_hour);
		mHourWheel.setViewAdapter(adapter);
		mHourWheel.setCurrentItem(mHour);
		mHourWheel.addClickingListener(mOnWheelClickedListener);
		mHourWheel.addScrollingListener(mOnWheelScrollListener);


		adapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
		adapter.setItemResource(R.layout.item_time_wheel);
		adapter.setItemTextResource(R.id.text);
		mMinuteWheel = findViewById(R.id.wheel_minute);
		mMinuteWheel.setViewAdapter(adapter);
		mMinuteWheel.setCurrentItem(mMinute);
		mMinuteWheel.addClickingListener(mOnWheelClickedListener);
		mMinuteWheel.addScrollingListener(mOnWheelScrollListener);

		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_ok).setOnClickListener(this);
	}
	/**
	 * Wheel scrolled listener
	 */
	private OnWheelScrollListener mOnWheelScrollListener = new OnWheelScrollListener()
	{
		@Override
		public void onScrollingStarted(AbstractWheel wheel) {

		}

		@Override
		public void onScrollingFinished(AbstractWheel wheel) {
			updateTime(wheel);
		}
	};
	/**
	 * Wheel clicked listener
	 */
	private OnWheelClickedListener mOnWheelClickedListener = new OnWheelClickedListener()
	{
		public void onItemClicked(AbstractWheel wheel, int itemIndex)
		{
			// A tap on a visible item selects it before the time is recorded.
			wheel.setCurrentItem(itemIndex);
			updateTime(wheel);
		}
	};

	private void updateTime(AbstractWheel wheel)
	{
		// Both wheels share these listeners, so the view id decides which field to update.
		if (wheel.getId() == R.id.wheel_hour)
		{
			mHour = wheel.getCurrentItem();
		}
		if (wheel.getId() == R.id.wheel_minute)
		{
			mMinute = wheel.getCurrentItem();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Any click closes the dialog; only tv_ok reports a time, so cancel gives no callback.
		dismiss();
		if (mListener != null)
		{
			if (v.getId() == R.id.tv_ok)
			{
				// Reads the wheels rather than mHour and mMinute, so the reported values are the
				// ones in view at the tap.
				mListener.onTimeSet(this, mHourWheel.getCurrentItem(), mMinuteWheel.getCurrentItem());
			}
		}
	}

	public interface OnTimeSetListener
	{
		void onTimeSet(TimePickerDialog dialog, int hour, int minute);
	}
}
