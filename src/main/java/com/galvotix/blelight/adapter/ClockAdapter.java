/*
 * Shows each alarm as a list row with its start and stop times, its repeat days, a scene label and
 * icon, and a tint when the alarm is off. Editing mode slides a delete button in or out on each
 * row. Delete removes the alarm from ClockDB and then updates the light. A light that
 * LightDB.isMagicLight reports gets its full alarm record resent with the switch set to 0. Any
 * other light gets a bit cleared in its stored clock state, and that state is sent to it. When a
 * delete leaves the list empty, the OnEmptyListener is called. updateClock reloads the whole list
 * from the database.
 */
package com.galvotix.blelight.adapter;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.ImageUtil;
import com.galvotix.blelight.utils.LeUtil;

import java.util.List;

/**
 * 
 * 闹钟界面listview的适配器
 *
 */
public class ClockAdapter extends BaseAdapter {
	/**
	 * updateClock and setData replace this list, and getCount, getItem and getView all read it, so
	 * it must be non-null before the list view first asks for rows.
	 */
	public List<ClockEntity> clockList;// 所有闹钟
	/**
	 * getView reads this flag and animates only the rows whose delete-button visibility disagrees
	 * with it.
	 */
	public boolean isEditing;

	private Context context;

	/**
	 * Optional: delete checks it for null before calling empty().
	 */
	private OnEmptyListener listener;

	public ClockAdapter(Context context, List<ClockEntity> clockList,
			boolean isEditing) {
		this.context = context;
		this.clockList = clockList;
		this.isEditing = isEditing;
	}

	/**
	 * Closes the database before notifying, so the rows are rebuilt only from the list that was
	 * just queried.
	 */
	public void updateClock() {
		ClockDB db=new ClockDB(context);
		clockList = db.selectAllClock();// 更新所有闹钟
		db.close();
		notifyDataSetChanged();
	}

	/**
	 * number is the index that ClockDB.deleteClock returned. DataUtil.enableClock combines it with
	 * the stored state and 0, and the result is written back before sending. Only the low 8 bits
	 * of the state go into the fourth byte of the frame, so any higher bits never reach the
	 * device.
	 */
	public void updateClockState(String mac, int number) {
		LightDB db = new LightDB(context);
		int clockState = db.getClockState(mac);
		clockState = DataUtil.enableClock(clockState, number, 0);
		db.updateColokState(mac, clockState);
		db.close();
		byte[] mes = { (byte) 0xb8, (byte) 0x05, (byte) 1,
				(byte) (clockState & 0xff) };
		BluetoothGatt gatt = LeUtil.getGatt(mac);
		LeUtil.sendMsg(gatt, mes, LeUtil.FLAG_ALARM);
	}

	public void updateName(String mac, String lightName) {
		// Every alarm for that MAC is renamed, not just the first one. It calls getMac().equals,
		// so an entry whose MAC is null would throw here.
		if (clockList != null) {
			for (ClockEntity entity : clockList) {
				if (entity.getMac().equals(mac))
					entity.setLight_name(lightName);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list for the rows to
	 * animate.
	 */
	public void setIsEditing(boolean isEditing) {
		this.isEditing = isEditing;

	}

	/**
	 * Changes only the in-memory list; nothing is written to ClockDB.
	 */
	public void addClock(ClockEntity clockEntity) {
		clockList.add(clockEntity);
		notifyDataSetChanged();
	}

	public ClockEntity getClock(int position) {

		return clockList.get(position);
	}

	/**
	 * The old list object is emptied in place before the reference is swapped, so any other code
	 * holding that list sees it as empty.
	 */
	public void setData(List<ClockEntity> newList) {
		clockList.clear();
		clockList = newList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return clockList.size();
	}

	@Override
	public Object getItem(int position) {
		return clockList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Uses the ViewHolder pattern: the views are looked up once per inflated row and kept in
		// its tag for reuse.
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_clock, null);
			holder.lay_left = (RelativeLayout) convertView
					.findViewById(R.id.item_clock_lay_left);
			holder.lay_right = (RelativeLayout) convertView
					.findViewById(R.id.item_clock_lay_right);
			holder.lin_end = (LinearLayout) convertView
					.findViewById(R.id.item_clock_lin_end);
			holder.btn_delete = (Button) convertView
					.findViewById(R.id.item_clock_btn_delete);
			holder.tv_scene_name = (TextView) convertView
					.findViewById(R.id.item_clock_scene_name);
			holder.tv_light_name = (TextView) convertView
					.findViewById(R.id.item_clock_tv_light_name);
			holder.tv_start_time = (TextView) convertView
					.findViewById(R.id.item_clock_tv_start_time);
			holder.tv_stop_time = (TextView) convertView
					.findViewById(R.id.item_clock_tv_stop_time);
			holder.tv_repeat = (TextView) convertView
					.findViewById(R.id.item_clock_tv_repeat);
			holder.iv_scene = (ImageView) convertView
					.findViewById(R.id.item_clock_iv_scene);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ClockEntity temp = clockList.get(position);
		if (isEditing) {
			// The animation runs only on a state change, so binding a row again in the same mode
			// does not replay it. setFillAfter keeps lay_left where the animation ends.
			if (holder.btn_delete.getVisibility() == View.GONE) {
				holder.btn_delete.setVisibility(View.VISIBLE);
				Animation anim_btn = AnimationUtils.loadAnimation(context,
						R.anim.cell_del_btn_right_on);
				holder.btn_delete.startAnimation(anim_btn);
				Animation anim_img = AnimationUtils.loadAnimation(context,
						R.anim.cell_edit_all_off);
				anim_img.setFillAfter(true);
				holder.lay_left.startAnimation(anim_img);
			}
		} else {
			if (holder.btn_delete.getVisibility() == View.VISIBLE) {
				Animation anim_btn = AnimationUtils.loadAnimation(context,
						R.anim.cell_del_btn_right_off);
				holder.btn_delete.startAnimation(anim_btn);
				holder.btn_delete.setVisibility(View.GONE);
				Animation anim_img = AnimationUtils.loadAnimation(context,
						R.anim.cell_edit_all_on);
				anim_img.setFillAfter(true);
				holder.lay_left.startAnimation(anim_img);
			}
		}

		// The listener is set again on every bind, so a recycled row always deletes the item now
		// at this position and never the one it showed before.
		holder.btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClockDB db = new ClockDB(context);

				// The database delete must run first, because the index it returns is what
				// updateClockState clears on the device.
				int idx_clock = db.deleteClock(temp.get_id());
				if (LightDB.isMagicLight(context, temp.getMac())) {
					temp.setClock_switch(0);
					byte[] mes = Data.mkClock(temp);
					LeUtil.sendMsg(temp.getMac(), mes, LeUtil.FLAG_DEFAULT);
				} else
					updateClockState(temp.getMac(), idx_clock);
				db.close();
				// Removes by the position captured at bind time. This works because
				// notifyDataSetChanged right after it rebinds every row with new positions.
				clockList.remove(position);
				notifyDataSetChanged();
				if (null == clockList || clockList.size() == 0) {
					if (null != listener)
						listener.empty();
				}
			}
		});
		holder.tv_light_name.setText(temp.getLight_name());
		// Times are zero-padded, so hour 8 and minute 5 show as "08:05".
		holder.tv_start_time.setText(fillZeroToStr(temp.getStart_hour()) + ":"
				+ fillZeroToStr(temp.getStart_minute()));
		holder.tv_stop_time.setText(fillZeroToStr(temp.getStop_hour()) + ":"
				+ fillZeroToStr(temp.getStop_minute()));
		if (temp.isStop()) {
			holder.lin_end.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the end-time block's space in the layout, so rows with and without a
			// stop time keep the same height.
			holder.lin_end.setVisibility(View.INVISIBLE);
		}
		// Checked days are joined with trailing spaces, for example Monday and Friday give "Mon
		// Fri ". All seven days are replaced by the everyday text, and no days by the no-repeat
		// text.
		String week = "";
		int sum = 0;
		boolean noRepeat = true;
		if (temp.getMonday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_monday_text) + " ";
		}
		if (temp.getTuesday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_tuesday_text) + " ";
		}
		if (temp.getWednesday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_wednesday_text) + " ";
		}
		if (temp.getThursday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_thursday_text) + " ";
		}
		if (temp.getFriday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_friday_text) + " ";
		}
		if (temp.getSaturday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_saturday_text) + " ";
		}
		if (temp.getSunday() == 1) {
			noRepeat = false;
			sum++;
			week += context.getString(R.string.clock_sunday_text);
		}
		if (sum == 7) {
			week = context.getString(R.string.clock_everyday_text);
			holder.tv_repeat.setText(week);
		} else if (noRepeat) {
			week = context.getString(R.string.clock_norepeat_text);
			holder.tv_repeat.setText(week);
		} else {
			holder.tv_repeat.setText(week);
		}
		if (LightDB.isMagicLight(context, temp.getMac())) {
			// The stored protocol mode is shown as its 1-based mode index, as the pickers label it.
			holder.tv_scene_name.setText(context.getString(
					R.string.scene_magic_mode,
					Data.mode_array.indexOfValue(temp.getScene_id_primary()) + 1));
			holder.iv_scene.setBackgroundResource(R.mipmap.clock_scene_custom);
		} else {
			// For other lights, IDs 1 to 11 map to built-in scene names. ID 12 and any other value
			// show the name stored on the alarm.
			switch (temp.getScene_id()) {
			case 1:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_colorful));
				break;
			case 2:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_sea));
				break;
			case 3:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_sunup));
				break;
			case 4:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_tea));
				break;
			case 5:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_orange));
				break;
			case 6:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_yoga));
				break;
			case 7:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_paty));
				break;
			case 8:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_rain));
				break;
			case 9:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_sunset));
				break;
			case 10:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_read));
				break;
			case 11:
				holder.tv_scene_name.setText(context
						.getString(R.string.scene_text_candle));
				break;
			case 12:
				holder.tv_scene_name.setText(temp.getScene_name());
				break;
			default:
				holder.tv_scene_name.setText(temp.getScene_name());
				break;
			}
			// Built-in scenes use an icon keyed by ID minus one, so scene 3 asks ImageUtil for
			// "2". Custom scenes are shown as a plain background in the alarm's stored colour.
			if (temp.getScene_id() < 12) {
				ImageUtil.setHeadIcon(context, holder.iv_scene,
						(temp.getScene_id() - 1) + "", false);
			} else {
				holder.iv_scene.setBackgroundColor(temp.getColor());
			}
		}
		// The foreground image sits over the scene background: clear when the alarm is on, and a
		// grey overlay when it is off.
		int drawableRes = temp.isTurnOn() ? R.drawable.transparency
				: R.drawable.gray50;
		holder.iv_scene.setImageResource(drawableRes);


		return convertView;
	}

	/**
	 * Pads values below 10 with one leading zero, so 7 gives "07" and 12 stays "12".
	 */
	private String fillZeroToStr(int num) {
		String string = num + "";
		if (num < 10) {
			string = "0" + num;
		}
		return string;
	}

	private class ViewHolder {
		RelativeLayout lay_left, lay_right;
		LinearLayout lin_end;
		Button btn_delete;
		TextView tv_scene_name, tv_light_name, tv_start_time, tv_stop_time,
				tv_repeat;
		ImageView iv_scene;

	}
	
	/**
	 * Called after a delete leaves no alarms, so the screen can switch to its empty state.
	 */
	public interface OnEmptyListener{
		public void empty();
	}
	
	public void setOnEmptyListener(OnEmptyListener listener){
		this.listener=listener;
	}
}
