/*
 * Edits one timer of a BLE light, passed in as a ClockEntity through the launching intent, and
 * writes it back to the database and to the light. onCreate reads the entity and its repeat mask,
 * initView binds the views and click listeners, and init fills them from the entity. The checkbox
 * listeners are attached only after the boxes are filled, so loading the saved state does not run
 * onCheckedChanged. Checkboxes, the time picker dialog and the scene picker result all change the
 * entity in place. On save, magic lights and other lights take separate paths: each checks the
 * time window and overlap, updates the row through ClockDB, sends a command to the light, notifies
 * ClockFragment and closes.
 */
package com.galvotix.blelight.ui;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.fragment.ClockFragment;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Utoast;
import com.galvotix.blelight.view.TimePickerDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ClockEditActivity extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
{
	/**
	 * The clock being edited. Every listener mutates this object directly, and both save paths
	 * write it out as it stands. It must be present in the intent, because onCreate dereferences
	 * it at once.
	 */
	private ClockEntity entity;
	private final String TAG="ClockEditActivity";
	private Button btn_back, btn_save;
	private RelativeLayout lay_scene;
	private TextView tv_light, tv_scene;
	private CheckBox box_clock, box_stop_time;//定时开灯开关/定时关灯开关
	private CheckBox box_monday ,box_tuesday, box_wednesday, box_thursday, box_friday, box_saturday, box_sunday;
	private TextView mTvStartTime,mTvStopTime;
	/**
	 * Weekday bitmask: bit 0 is Monday through bit 6 for Sunday. It is seeded from the entity and
	 * toggled by XOR in onCheckedChanged, and it is sent as byte 5 of the non-magic alarm command.
	 */
	private int repeat=0;
	/**
	 * One-bit masks, from Monday (enable0) to Sunday (enable6). For example, Monday plus Wednesday
	 * gives 0x01 | 0x04 = 0x05.
	 */
	private final int enable0= 0x01,enable1= 0x02,enable2= 0x04,enable3= 0x08,enable4= 0x10,enable5= 0x20,enable6= 0x40,enable7= 0x80;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		entity=getIntent().getParcelableExtra("ClockEntity");
		// Because the day handlers flip bits with XOR rather than set them, the mask stays in step
		// with the checkboxes only if this starting value matches the stored day flags.
		repeat=entity.getRepeat();
		setContentView(R.layout.activity_edit_clock);
		initView();
		init();
	}

	private void initView()
	{
		btn_back=(Button)findViewById(R.id.clock_edit_btn_back);
		mTvStartTime=(TextView)findViewById(R.id.clock_edit_btn_start_time);
		mTvStopTime=(TextView)findViewById(R.id.clock_edit_btn_stop_time);
		tv_light=(TextView)findViewById(R.id.clock_edit_tv_light);
		btn_save=(Button)findViewById(R.id.clock_edit_btn_save);
		tv_scene=(TextView)findViewById(R.id.clock_edit_tv_scene);
		lay_scene=(RelativeLayout)findViewById(R.id.clock_edit_lay_scene);
		box_clock=(CheckBox)findViewById(R.id.clock_edit_checkbox_clock_switch);
		box_stop_time=(CheckBox)findViewById(R.id.clock_edit_checkbox_stoptime_switch);
		box_monday =(CheckBox)findViewById(R.id.clock_edit_checkbox_monday);
		box_tuesday =(CheckBox)findViewById(R.id.clock_edit_checkbox_tuesday);
		box_wednesday =(CheckBox)findViewById(R.id.clock_edit_checkbox_wednesday);
		box_thursday =(CheckBox)findViewById(R.id.clock_edit_checkbox_thursday);
		box_friday =(CheckBox)findViewById(R.id.clock_edit_checkbox_friday);
		box_saturday =(CheckBox)findViewById(R.id.clock_edit_checkbox_saturday);
		box_sunday =(CheckBox)findViewById(R.id.clock_edit_checkbox_sunday);
		// This default is overwritten by init from the entity. No listener is attached yet, so it
		// changes nothing in the entity.
		box_clock.setChecked(true);
		//监听
		btn_back.setOnClickListener(this);
		mTvStartTime.setOnClickListener(this);
		mTvStopTime.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		lay_scene.setOnClickListener(this);

	}
	//初始化已设定的信息
	private void init()
	{
		// Times are shown as zero-padded HH:MM. showSetTimeDialog parses this same text back by
		// splitting on ':', so the format must stay as it is.
		mTvStartTime.setText(fillZeroToStr(entity.getStart_hour())+":"+fillZeroToStr(entity.getStart_minute()));
		mTvStopTime.setText(fillZeroToStr(entity.getStop_hour())+":"+fillZeroToStr(entity.getStop_minute()));
		tv_light.setText(entity.getLight_name());

		//set scene text
		tv_scene.setText(entity.getScene_name());

		// Magic lights label the scene by the 1-based index of the stored protocol mode. Other
		// lights map scene ids 1 to 11 to fixed labels, and any other id keeps the stored name.
		if (LightDB.isMagicLight(this, entity.getMac())) {
			// The label number is the stored protocol value's position in Data.mode_array plus
			// one, so position 0 shows as mode 1. This matches how onActivityResult stores a
			// picked mode.
			tv_scene.setText(getString(R.string.scene_magic_mode, Data.mode_array.indexOfValue(entity.getScene_id_primary())+1));
		} else {
			int sceneId = entity.getScene_id();
			switch (sceneId) {
				case 1:
					tv_scene.setText(getString(R.string.scene_text_colorful));
					break;
				case 2:
					tv_scene.setText(getString(R.string.scene_text_sea));
					break;
				case 3:
					tv_scene.setText(getString(R.string.scene_text_sunup));
					break;
				case 4:
					tv_scene.setText(getString(R.string.scene_text_tea));
					break;
				case 5:
					tv_scene.setText(getString(R.string.scene_text_orange));
					break;
				case 6:
					tv_scene.setText(getString(R.string.scene_text_yoga));
					break;
				case 7:
					tv_scene.setText(getString(R.string.scene_text_paty));
					break;
				case 8:
					tv_scene.setText(getString(R.string.scene_text_rain));
					break;
				case 9:
					tv_scene.setText(getString(R.string.scene_text_sunset));
					break;
				case 10:
					tv_scene.setText(getString(R.string.scene_text_read));
					break;
				case 11:
					tv_scene.setText(getString(R.string.scene_text_candle));
					break;
			}
		}

		// Only the value 1 counts as on. Any other value leaves the box unchecked, and the same
		// holds for the day flags below.
		if(entity.getClock_switch()==1){
			box_clock.setChecked(true);
		}else{
			box_clock.setChecked(false);
		}

		if(entity.getStop_switch()==1){
			box_stop_time.setChecked(true);
		}else{
			box_stop_time.setChecked(false);
		}


		if(entity.getMonday()==1){
			box_monday.setChecked(true);
		}else{
			box_monday.setChecked(false);
		}
		if(entity.getTuesday()==1){
			box_tuesday.setChecked(true);
		}else{
			box_tuesday.setChecked(false );
		}
		if(entity.getWednesday()==1){
			box_wednesday.setChecked(true);
		}else{
			box_wednesday.setChecked(false);
		}
		if(entity.getThursday()==1){
			box_thursday.setChecked(true);
		}else{
			box_thursday.setChecked(false);
		}
		if(entity.getFriday()==1){
			box_friday.setChecked(true);
		}else{
			box_friday.setChecked(false);
		}
		if(entity.getSaturday()==1){
			box_saturday.setChecked(true);
		}else{
			box_saturday.setChecked(false);
		}
		if(entity.getSunday()==1){
			box_sunday.setChecked(true);
		}else{
			box_sunday.setChecked(false);
		}

		// Attached last so that the setChecked calls above neither rewrite the entity nor flip
		// bits in repeat.
		box_clock.setOnCheckedChangeListener(this);
		box_stop_time.setOnCheckedChangeListener(this);
		box_monday.setOnCheckedChangeListener(this);
		box_tuesday.setOnCheckedChangeListener(this);
		box_wednesday.setOnCheckedChangeListener(this);
		box_thursday.setOnCheckedChangeListener(this);
		box_friday.setOnCheckedChangeListener(this);
		box_saturday.setOnCheckedChangeListener(this);
		box_sunday.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.clock_edit_btn_back:
				finish();
				break ;
			case R.id.clock_edit_btn_start_time:
				// The dialog opens at the time currently displayed, not at the current time of
				// day.
				showSetTimeDialog(true,mTvStartTime.getText().toString());
				break ;
			case R.id.clock_edit_btn_stop_time:
				showSetTimeDialog(false,mTvStopTime.getText().toString());
				break ;
			case R.id.clock_edit_btn_save:
				// The light type is checked again on every save, because the two kinds of light
				// use different command formats.
				if (LightDB.isMagicLight(this, entity.getMac())) {
					saveMagicLightClock();
				} else {
				    saveClock();
				}
				break ;
			case R.id.clock_edit_lay_scene:
				// The light's stored type selects which scene picker opens, and the same type is
				// passed along to that picker. Its answer arrives in onActivityResult.
				LightDB lightDB = new LightDB(ClockEditActivity.this);
				LightEntity lightEntity = lightDB.selectLight(entity.getMac());
				lightDB.close();
				Intent tent = new Intent();
				if (lightEntity.type == LightEntity.TYPE_MIGIC) {
					tent.setClass(ClockEditActivity.this, com.galvotix.blelight.magic.ui.SceneSelectActivity.class);
				} else {
					tent.setClass(ClockEditActivity.this, SceneSelectActivity.class);
				}
				tent.putExtra(SceneSelectActivity.RECOGNIZELIGHT, lightEntity.type);
				startActivityForResult(tent, 101);
				break ;
			default:
				break;
		}
	}

	/**
	 * Builds a 7-byte command: [0] clock number, [1-2] start hour and minute, [3-4] stop hour and
	 * minute, [5] repeat mask, [6] primary scene id. DataUtil.getColokData wraps it before it is
	 * sent. Validation happens before the database is touched.
	 */
	private void saveClock() {
		byte[] cmd = new byte[7];
		if(entity.getStop_switch()==0){
			//不设置关灯时间
			cmd[3] = (byte)24;
			cmd[4] = (byte)0;
		}else {
			//设置了，但是 结束时间<=开始时间
			if (entity.getStop_hour()*60+entity.getStop_minute()<=entity.getStart_hour()*60+entity.getStart_minute()) {
				    Toast.makeText(ClockEditActivity.this, getString(R.string.alarm_time_tips),Toast.LENGTH_SHORT).show();
					return;
			}else{
				cmd[3] = (byte)entity.getStop_hour();
				cmd[4] = (byte)entity.getStop_minute();
			}
		}


		//判断定时器时段是否符合条件
		boolean isAvailableClock=DataUtil. isClockAvailable(this,entity);
		// Overlap with the light's other timers is judged by DataUtil.isClockAvailable. On failure
		// the screen stays open and nothing is stored.
		if (!isAvailableClock) {
			Toast.makeText(this, getString(R.string.clock_overlap),Toast.LENGTH_SHORT).show();
			return;
		}
		ClockDB dbmanager = new ClockDB(this);
		// A return value of 0 is treated as success. Any other value shows the failure toast and
		// keeps the screen open. The repeat mask itself is not stored; only the seven day flags
		// are.
		int n = dbmanager.updateClock2(entity.get_id(),entity.getMac(), entity.getClock_switch(), entity.getScene_id_primary(), entity.getStart_hour(), entity.getStart_minute(), entity.getStop_hour(),
				entity.getStop_minute(), entity.getStop_switch(),
				entity.getMonday(),entity.getTuesday(),entity.getWednesday(),entity.getThursday(),entity.getFriday(),entity.getSaturday(),entity.getSunday());
		//发给设备
		if(n==0){
			// The device-side slot number comes from the database row for this clock id.
			int colok_number = dbmanager.getClockNumber(entity.get_id());
			cmd[0] = (byte) colok_number;
			cmd[1] = (byte) entity.getStart_hour();
			cmd[2] = (byte) entity.getStart_minute();
			Log.e("ClockEditActivity", "sss3 "+entity.getStop_switch());
			cmd[5] = (byte) repeat;
			cmd[6] = (byte) entity.getScene_id_primary();
			byte[] btndata = DataUtil.getColokData(cmd,this);
			final BluetoothGatt gatt = LeUtil.getGatt(entity.getMac());
			Log.e(TAG, "ALARM : clock[5] = "+btndata[5]+",clock[6] = "+btndata[6]);
			LeUtil.sendMsg(gatt,btndata, LeUtil.FLAG_ALARM);
			LightDB localdbmanager = new LightDB(getApplicationContext());
			String mac = entity.getMac();
			// The light's stored clock-state value is recombined by DataUtil.enableClock with this
			// clock's slot and on/off flag. The result is saved back and becomes the last byte of
			// a second 4-byte message.
			int statecolok = localdbmanager.getClockState(mac);
			int state = DataUtil.enableClock(statecolok,colok_number,	entity.isTurnOn() ? 1:0);
			localdbmanager.updateColokState(mac, state);
			localdbmanager.close();
			final byte[] statecolok_data = {(byte) 0xB8, 0x05, 0x01,(byte) state};

			// The state message is sent 500 ms after the alarm command, on a one-shot Timer that
			// cancels itself after its single run.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override public void run()
				{
					LeUtil.sendMsg(gatt, statecolok_data, LeUtil.FLAG_ALARM);
					timer.cancel();
				}
			}, 500);
			// ClockFragment's handler gets MSG_CLOCK_EDITED before the screen closes.
			ClockFragment.getHandler().sendEmptyMessage(ClockFragment.MSG_CLOCK_EDITED);
			finish();
		}else{
			Toast.makeText(this, getString(R.string.clock_update_failed_text), Toast.LENGTH_LONG).show();
		}
		// Runs on both the success and failure branches. The early returns above leave before the
		// database is opened.
		dbmanager.close();
	}

	/**
	 * Makes the same two checks as saveClock in a single condition. The command, however, is built
	 * by Data.mkClock from the whole entity and sent by MAC with FLAG_DEFAULT, and no repeat mask
	 * or clock-state message is sent.
	 */
	private void saveMagicLightClock() {
		//未设置关灯时间，或 结束时间>开始时间
		if (entity.getStop_switch()==0||entity.getStop_hour()*60+entity.getStop_minute()>entity.getStart_hour()*60+entity.getStart_minute()){
			//判断定时器时段是否符合条件
			boolean isAvailableClock=DataUtil.isClockAvailable(this, entity);
			if (!isAvailableClock) {
				Utoast.show(this, R.string.clock_overlap);
				return;
			}
			ClockDB dbmanager = new ClockDB(this);
			int n = dbmanager.updateClock2(entity.get_id(),entity.getMac(), entity.getClock_switch(),
					entity.getScene_id_primary(), entity.getStart_hour(), entity.getStart_minute(),
					entity.getStop_hour(), entity.getStop_minute(), entity.getStop_switch(),
					entity.getMonday(),entity.getTuesday(),entity.getWednesday(),entity.getThursday(),
					entity.getFriday(),entity.getSaturday(),entity.getSunday());
			//发给设备
			if (0 == n) {
				byte[] data = Data.mkClock(entity);
				Log.e(TAG, "### "+DataUtil.arrayToStr(data));
				LeUtil.sendMsg(entity.getMac(), data, LeUtil.FLAG_DEFAULT);
				ClockFragment.getHandler().sendEmptyMessage(ClockFragment.MSG_CLOCK_EDITED);
				ClockEditActivity.this.finish();
			} else {
				Utoast.show(this, R.string.clock_update_failed_text);
			}
			dbmanager.close();
		}else{
			Utoast.show(this, R.string.alarm_time_tips);
			return;
		}
	}

	/***
	 * 弹出时间设置对话框
	 * @param isStartTime：true:开始时间，false：结束时间
	 * @param time：当前设置的时间
	 */
	private void showSetTimeDialog(final boolean isStartTime, String time) {
		// Expects exactly "HH:MM". The two halves, parsed as ints, become the picker's initial
		// hour and minute.
		String[] times=time.split(":");
		TimePickerDialog timePickerDialog=new TimePickerDialog(ClockEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {
				// Only the label and the entity change here. Nothing is stored or sent until Save
				// is pressed.
				String time=fillZeroToStr(hourOfDay)+":"+fillZeroToStr(minute);
				if (isStartTime) {
					mTvStartTime.setText(time);
					entity.setStart_hour(hourOfDay);
					entity.setStart_minute(minute);
				}else{
					mTvStopTime.setText(time);
					entity.setStop_hour(hourOfDay);
					entity.setStop_minute(minute);
				}

			}
		}, Integer.parseInt(times[0]), Integer.parseInt(times[1]));
		timePickerDialog.show();
	}


	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
	 */
	private String  fillZeroToStr(int i){
		String buffer=i+"";
		if (i<10) {
			buffer="0"+i;
		}
		return buffer;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch (buttonView.getId()) {
			case R.id.clock_edit_checkbox_clock_switch:
				entity.setClock_switch(isChecked?1:0);
				break;
			case R.id.clock_edit_checkbox_stoptime_switch:
				entity.setStop_switch(isChecked?1:0);
				break;
			case R.id.clock_edit_checkbox_monday:
				entity.setMonday(isChecked ? 1 : 0);
				// Flips the Monday bit whatever isChecked is. For example, a repeat of 0x05 with
				// Monday unchecked becomes 0x04. The other days work the same way with their own
				// bits.
				repeat = repeat^enable0;
				break;
			case R.id.clock_edit_checkbox_tuesday:
				entity.setTuesday(isChecked ? 1 : 0);
				repeat = repeat^enable1;
				break;
			case R.id.clock_edit_checkbox_wednesday:
				entity.setWednesday(isChecked ? 1 : 0);
				repeat = repeat^enable2;
				break;
			case R.id.clock_edit_checkbox_thursday:
				entity.setThursday(isChecked ? 1 : 0);
				repeat = repeat^enable3;
				break;
			case R.id.clock_edit_checkbox_friday:
				entity.setFriday(isChecked ? 1 : 0);
				repeat = repeat^enable4;
				break;
			case R.id.clock_edit_checkbox_saturday:
				entity.setSaturday(isChecked ? 1 : 0);
				repeat = repeat^enable5;
				break;
			case R.id.clock_edit_checkbox_sunday:
				entity.setSunday(isChecked ? 1 : 0);
				repeat = repeat^enable6;
				break;
			default:
				break;
		}
		// Logs the current mask as binary after each change.
		Log.e(TAG, "重复周期："+DataUtil.
				byteToBinaryString((byte)repeat));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored. The request code is not checked.
		if (resultCode==Constants.SCENE_RESULT&&data!=null) {
			if (LightDB.isMagicLight(this, entity.getMac())) {
				// The mode index defaults to 0. The entity stores the protocol value found at that
				// index, while the label shows index plus one, matching init.
				int mode = data.getIntExtra(com.galvotix.blelight.magic.ui.SceneSelectActivity.EXTRA_MODE_INDEX, 0);
				String modeText = getString(R.string.scene_magic_mode, mode+1);
				entity.setScene_id_primary(Data.mode_array.get(mode));

				tv_scene.setText(modeText);
			} else {
                // The standard picker returns both a name and an id in its extras. Both go into
                // the entity, so either save path sends the picked scene.
                String sceneName=data.getExtras().getString(Constants.SCENE_NAME_KEY);
                entity.setScene_name(sceneName);
                entity.setScene_id_primary(data.getExtras().getInt(Constants.SCENEID_KEY));
                tv_scene.setText(sceneName);
			}
		}
	}
}
