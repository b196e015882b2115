/*
 * Lets the user set up a timed clock for one Bluetooth light and sends it to the device. The user
 * picks a light from the connected devices, then a scene, start and stop times and weekdays. The
 * listeners write these choices into the activity's fields. save() checks them, stores the clock
 * in ClockDB, tells ClockFragment and sends the packet. Magic lights take one clock through
 * Data.mkClock. Other lights take up to four numbered clocks, and a one-second timer then sends a
 * follow-up enable packet.
 */
package com.galvotix.blelight.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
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
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Utoast;
import com.galvotix.blelight.view.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ClockAddActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String TAG = "ClockAddActivity";
    /**
     * Address of the chosen light; it stays null until a row is picked in ClockSelectLightDialog,
     * and scene selection and saving both refuse to go on while it is null.
     */
    private String mac = null;

    //闹钟相关
    private int clock_switch = 1;
    private String scene_name = null; //场景名称
    /**
     * -1 means no scene is chosen; save() rejects that value, and switching between magic and
     * non-magic lights resets it to -1.
     */
    private int scene_id_primary = -1; //场景ID
    private int start_hour = 0, start_minute = 0; //启动时间
    private int stop_hour = 0, stop_minute = 0; //停止时间
    private int stop_switch = 1; //终止时间开关
    private int monday = 0, tuesday = 0, wednesday = 0, thursday = 0, friday = 0, saturday = 0, sunday = 0; //一星期中每天的状态
    /**
     * Bit 0 is Monday through bit 6 Sunday, kept in step with the day checkboxes; for example,
     * Monday and Wednesday checked give 0b0000101, which is 5.
     */
    private byte repeat = 0; //重复周期字节

    private final int enable0 = 1 << 0, enable1 = 1<<1, enable2 = 1<<2, enable3 = 1<<3, enable4 = 1<<4, enable5 = 1<<5, enable6 = 1<<6, enable7 = 1<<7;

    //控件
    private Button btn_back, btn_save;
    private RelativeLayout lay_scene;
    private TextView mTvStartTime, mTvStopTime, mTvLight, tv_scene;
    private CheckBox box_clock, box_stop_time, box_monday, box_tuesday, box_wednesday, box_thursday, box_friday, box_saturday, box_sunday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_clock);

        initView();
        init();
    }

    private void initView() {
        btn_back = (Button) findViewById(R.id.clock_add_btn_back);
        mTvStartTime = (TextView) findViewById(R.id.clock_add_btn_start_time);
        mTvStopTime = (TextView) findViewById(R.id.clock_add_btn_stop_time);
        btn_save = (Button) findViewById(R.id.clock_add_btn_save);
        mTvLight = (TextView) findViewById(R.id.clock_add_btn_light);
        tv_scene = (TextView) findViewById(R.id.clock_add_tv_scene);
        lay_scene = (RelativeLayout) findViewById(R.id.clock_add_lay_scene);

        box_clock = (CheckBox) findViewById(R.id.clock_add_checkbox_clock_switch);
        box_stop_time = (CheckBox) findViewById(R.id.clock_add_checkbox_stoptime_switch);
        box_monday = (CheckBox) findViewById(R.id.clock_add_checkbox_monday);
        box_tuesday = (CheckBox) findViewById(R.id.clock_add_checkbox_tuesday);
        box_wednesday = (CheckBox) findViewById(R.id.clock_add_checkbox_wednesday);
        box_thursday = (CheckBox) findViewById(R.id.clock_add_checkbox_thursday);
        box_friday = (CheckBox) findViewById(R.id.clock_add_checkbox_friday);
        box_saturday = (CheckBox) findViewById(R.id.clock_add_checkbox_saturday);
        box_sunday = (CheckBox) findViewById(R.id.clock_add_checkbox_sunday);

        // Both checkboxes are set before any listener is registered, so onCheckedChanged does not
        // fire here and clock_switch and stop_switch keep their initial value of 1.
        box_clock.setChecked(true);
        box_stop_time.setChecked(stop_switch == 1);

        btn_back.setOnClickListener(this);
        mTvStartTime.setOnClickListener(this);
        mTvStopTime.setOnClickListener(this);
        mTvLight.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        box_clock.setOnCheckedChangeListener(this);
        box_stop_time.setOnCheckedChangeListener(this);

        box_monday.setOnCheckedChangeListener(this);
        box_tuesday.setOnCheckedChangeListener(this);
        box_wednesday.setOnCheckedChangeListener(this);
        box_thursday.setOnCheckedChangeListener(this);
        box_friday.setOnCheckedChangeListener(this);
        box_saturday.setOnCheckedChangeListener(this);
        box_sunday.setOnCheckedChangeListener(this);

        lay_scene.setOnClickListener(this);
    }

    //显示当前时间
    private void init() {
        // Start and stop both default to the current time, so saving straight away with the stop
        // time on fails save()'s check, because equal times count as invalid.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        start_hour = hour;
        start_minute = minute;
        stop_hour = hour;
        stop_minute = minute;

        // The "HH:mm" text written here is parsed back by showSetTimeDialog to seed the picker, so
        // both places must keep that format.
        mTvStartTime.setText(fillZeroToStr(hour) + ":" + fillZeroToStr(minute));
        mTvStopTime.setText(fillZeroToStr(hour) + ":" + fillZeroToStr(minute));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clock_add_btn_back: //返回
                finish();
                break;
            case R.id.clock_add_btn_start_time: //闹钟开始时间
                showSetTimeDialog(true, mTvStartTime.getText().toString());
                break;
            case R.id.clock_add_btn_stop_time: //闹钟终止时间
                showSetTimeDialog(false, mTvStopTime.getText().toString());
                break;
            case R.id.clock_add_btn_light: //选择灯条
                new ClockSelectLightDialog(this).show();
                break;
            case R.id.clock_add_btn_save: //保存闹钟
                Log.e("ClockAddActivity", "Click ");
                save();
                break;
            case R.id.clock_add_lay_scene: { //场景模式
                // A scene list depends on the light type, so a light must be chosen first; the
                // type read from LightDB picks the activity and is also passed along as an extra.
                if (mac != null) {
                    LightDB lightDB = new LightDB(this);

                    int recognizeLight = lightDB.getRecognize(mac);
                    Intent intent = new Intent();
                    if (recognizeLight == LightEntity.TYPE_MIGIC) {//魔术灯的场景选择
                        intent.setClass(this, com.galvotix.blelight.magic.ui.SceneSelectActivity.class);
                    } else {
                        intent.setClass(this, SceneSelectActivity.class);
                    }
                    intent.putExtra(SceneSelectActivity.RECOGNIZELIGHT, recognizeLight);
                    lightDB.close();
                    // The reply is handled in onActivityResult, which switches on the result code
                    // and never checks this request code.
                    startActivityForResult(intent, 101);
                } else {
                    //选择灯，提示框
                    Toast.makeText(this, getString(R.string.clock_lights_unselected_text), Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                break;
        }
    }

    private ClockEntity getClockEntity() {
        ClockEntity entity = new ClockEntity();
        entity.setMac(mac);
        entity.setStop_switch(stop_switch);
        entity.setMonday(monday);
        entity.setTuesday(tuesday);
        entity.setWednesday(wednesday);
        entity.setThursday(thursday);
        entity.setFriday(friday);
        entity.setSaturday(saturday);
        entity.setSunday(sunday);

        entity.setStart_hour(start_hour);
        entity.setStart_minute(start_minute);
        entity.setStop_hour(stop_hour);
        entity.setStop_minute(stop_minute);

        // The switch value comes from the checkbox itself rather than clock_switch; the checkbox
        // listener keeps the two equal.
        entity.setClock_switch(box_clock.isChecked() ? 1 : 0);
        return entity;
    }

    private void save() {
        //检查开启和关闭时间
        if (stop_switch != 0 && (stop_hour * 60 + stop_minute <= start_hour * 60 + start_minute)) {
            Utoast.show(this, R.string.alarm_time_tips);
            return;
        }

        //检查是否已选择设备
        if (mac == null) {
            Utoast.show(this, R.string.clock_lights_unselected_text);
            return;
        }

        //检查是否已选择场景
        if (scene_id_primary == -1) {
            Utoast.show(this, R.string.clock_scene_unselected_text);
            return;
        }

        //检测闹钟时间是否与已有的闹钟冲突
        ClockEntity entity = getClockEntity();
        boolean isAvailable = DataUtil.isClockAvailable(this, entity);
        if (!isAvailable) {
            Utoast.show(this, R.string.clock_overlap);
            return;
        }

        // Magic lights go through their own path with a one-clock limit and a different packet
        // builder; every other light uses the numbered-slot path.
        if (LightDB.isMagicLight(this, mac)) { //魔术灯
            saveMagicLightClock();
        } else { //普通灯
            saveClock();
        }
    }

    private void saveClock() {
        // Layout: [0] slot number, [1] and [2] start hour and minute, [3] and [4] stop hour and
        // minute, [5] repeat bits, [6] scene ID.
        byte[] clockData = new byte[7];
        if (stop_switch == 0) {
            // With the stop time off, the packet carries 24 and 0 instead of
            // stop_hour/stop_minute, while the database row below still stores the real stop
            // fields.
            clockData[3] = (byte) 24;
            clockData[4] = (byte) 0;
        } else {
            clockData[3] = (byte) stop_hour;
            clockData[4] = (byte) stop_minute;
        }

        final ClockDB clockDB = new ClockDB(this);
        int count = clockDB.getClockCount(mac);
        // Each non-magic light holds at most four clocks; at four or more only a warning is shown,
        // and the database and device are left unchanged.
        if (count < 4) {
            List<Integer> numAvailable = clockDB.getAvailableNum(mac);
            for (Integer num : numAvailable) {
                Log.e(TAG, "可用闹钟编号：" + num);
            }

            // The slot number is the first entry ClockDB reports as free for this light; it is
            // used both as packet byte 0 and as the stored clock number.
            final int clockNum = numAvailable.get(0);
            clockData[0] = (byte) clockNum;
            clockData[1] = (byte) start_hour;
            clockData[2] = (byte) start_minute;

            //闹钟数据存入DB
            clockDB.insertClock(mac, clock_switch, scene_id_primary
                    , start_hour, start_minute, stop_hour, stop_minute, stop_switch
                    , monday, tuesday, wednesday, thursday, friday, saturday, sunday, clockNum);
            // MSG_CLOCK_ADDED is sent only after the insert, so the clock list reads the new row.
            ClockFragment.getHandler().sendEmptyMessage(ClockFragment.MSG_CLOCK_ADDED);

            clockData[5] = repeat;
            clockData[6] = (byte) scene_id_primary;

            //发送闹钟到BLE
            byte[] pairedData = DataUtil.getColokData(clockData, this);
            BluetoothGatt gatt = LeUtil.getGatt(mac);
            LeUtil.sendMsg(gatt, pairedData, LeUtil.FLAG_ALARM);

            //修改闹钟状态
            if (clock_switch != 0) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LightDB lightDB = new LightDB(getApplicationContext());
                        int conState = lightDB.getClockState(mac);
                        int newState = DataUtil.enableClock(conState, clockNum, 1);
                        lightDB.updateColokState(mac, newState);
                        lightDB.close();

                        byte[] state = {(byte) 0xB8, (byte) 0x05, 0x01, (byte) newState};
                        LeUtil.sendMsg(gatt, state, LeUtil.FLAG_ALARM);
                        // Cancelling inside run() ends the timer thread after its single task.
                        timer.cancel();
                    }
                }, 1000);
            } else {
                Log.w(TAG, "闹钟未启用");
            }
            // The activity closes only on a successful save; the limit warning leaves it open so
            // the user can change the light.
            finish();
        } else { //警告
            Utoast.show(this, R.string.clock_light_toomore_text);
        }

        clockDB.close();
    }

    private void saveMagicLightClock() {
        ClockDB clockDB = new ClockDB(this);
        int count = clockDB.getClockCount(mac);
        if (count < 1) { //最多一个闹钟
            //闹钟数据存入数据库
            final int clockNum = 1<<0;
            clockDB.insertClock(mac, clock_switch, scene_id_primary,
                    start_hour, start_minute, stop_hour, stop_minute, stop_switch,
                    monday, tuesday, wednesday, thursday, friday, saturday, sunday, clockNum);
            ClockFragment.getHandler().sendEmptyMessage(ClockFragment.MSG_CLOCK_ADDED);

            //发送闹钟到BLE
            ClockEntity entity = getClockEntity();
            // getClockEntity leaves the scene out, so it is set here before Data.mkClock builds
            // the bytes. This path sends by address with FLAG_DEFAULT and has no timed enable
            // step.
            entity.setScene_id_primary(scene_id_primary);
            byte[] data = Data.mkClock(entity);
            Log.e("ClockAddActivity", "### " + DataUtil.arrayToStr(data));
            LeUtil.sendMsg(mac, data, LeUtil.FLAG_DEFAULT);

            finish();
        } else { //只能添加一个闹钟
            Utoast.show(this, R.string.clock_light_toomore_text2);
        }
        clockDB.close();
    }

    private void showSetTimeDialog(final boolean isStartTime, String time) {
        // parts[0] and parts[1] are the hour and minute of the current "HH:mm" label and become
        // the picker's starting time.
        String[] parts = time.split(":");
        TimePickerDialog mTimePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                String timeStr = fillZeroToStr(hour) + ":" + fillZeroToStr(minute);
                // One dialog type serves both times; isStartTime picks which label and which pair
                // of fields the chosen time is written to.
                if (isStartTime) {
                    mTvStartTime.setText(timeStr);
                    start_hour = hour;
                    start_minute = minute;
                } else {
                    mTvStopTime.setText(timeStr);
                    stop_hour = hour;
                    stop_minute = minute;
                }
            }
        }, Integer.parseInt(parts[0]), Integer.parseInt(parts[1])); //default time
        mTimePickerDialog.show();
    }

    /**
     * Pads one-digit values with a leading zero: 7 becomes "07", while 12 stays "12".
     */
    private String fillZeroToStr(int num) {
        String numStr;

        numStr = num + "";
        if (num < 10) numStr = 0 + numStr;
        return numStr;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.clock_add_checkbox_clock_switch: //闹钟开关
                // Switching the clock off here only affects what is stored and whether the enable
                // packet is sent; the clock packet itself is still built the same way.
                clock_switch = (isChecked ? 1 : 0);
                break;
            case R.id.clock_add_checkbox_stoptime_switch: //终止时间开关
                stop_switch = (isChecked ? 1 : 0);
                break;
            case R.id.clock_add_checkbox_monday:
                monday = (isChecked ? 1 : 0);
                // XOR flips the day's bit on every change; all day boxes start unchecked and
                // repeat starts at 0, so after each toggle the bit equals the checked state.
                repeat ^= enable0;
                break;
            case R.id.clock_add_checkbox_tuesday:
                tuesday = (isChecked ? 1 : 0);
                repeat ^= enable1;
                break;
            case R.id.clock_add_checkbox_wednesday:
                wednesday = (isChecked ? 1 : 0);
                repeat ^= enable2;
                break;
            case R.id.clock_add_checkbox_thursday:
                thursday = (isChecked ? 1 : 0);
                repeat ^= enable3;
                break;
            case R.id.clock_add_checkbox_friday:
                friday = (isChecked ? 1 : 0);
                repeat ^= enable4;
                break;
            case R.id.clock_add_checkbox_saturday:
                saturday = (isChecked ? 1 : 0);
                repeat ^= enable5;
                break;
            case R.id.clock_add_checkbox_sunday:
                sunday = (isChecked ? 1 : 0);
                repeat ^= enable6;
                break;
            default:
                break;
        }

        //测试输出
        Log.e(TAG, "重复周期字节：" + DataUtil.byteToBinaryString(repeat));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only Constants.SCENE_RESULT is handled; a cancel or any other result leaves the scene
        // unchanged.
        switch (resultCode) {
            case Constants.SCENE_RESULT: {
                if (data != null) {
                    //魔术灯
                    if (LightDB.isMagicLight(this, mac)) {
                        // A magic scene returns only a list index: the label shows it counting
                        // from 1 (index 2 shows mode 3), and the scene ID sent to the device is
                        // looked up in Data.mode_array at that index.
                        int idx = data.getIntExtra(com.galvotix.blelight.magic.ui.SceneSelectActivity.EXTRA_MODE_INDEX, 0);
                        scene_name = getString(R.string.scene_magic_mode, idx + 1);
                        scene_id_primary = Data.mode_array.get(idx);
                        tv_scene.setText(scene_name);
                    } else { //普通灯
                        // Ordinary scenes return both name and ID in the extras, so no lookup is
                        // needed.
                        scene_name = data.getExtras().getString(Constants.SCENE_NAME_KEY);
                        tv_scene.setText(scene_name);
                        scene_id_primary = data.getExtras().getInt(Constants.SCENEID_KEY);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Inner dialog so that a chosen row can update mac, the light label and the scene fields of
     * the enclosing activity directly.
     */
    public class ClockSelectLightDialog extends Dialog {

        private Context context = null;
        private TextView txt_noDevice;
        private ListView lv_light;
        private List<LightEntity> data = null;

        public ClockSelectLightDialog(Context context) {
            super(context);
            this.context = context;

            LightDB lightDB = new LightDB(context);
            data = new ArrayList<>();
            // The list is built once, when the dialog is created, from the non-null GATT
            // connections in BluetoothLeService; each device address is looked up in LightDB for
            // its name and address.
            for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                if (gatt != null) {
                    LightEntity entity = lightDB.selectLight(gatt.getDevice().getAddress());
                    this.data.add(entity);
                }
            }
            lightDB.close();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getString here resolves to the enclosing activity, since Dialog has no such method.
            this.setTitle(getString(R.string.clock_light_select_text));
            setContentView(R.layout.dialog_password_light_select);

            initView();
        }

        private void initView() {
            lv_light = (ListView) findViewById(R.id.password_set_listview);
            txt_noDevice = (TextView) findViewById(R.id.txt_no_device);

            //设备显示适配器
            LightAdapter adapter = new LightAdapter();
            lv_light.setAdapter(adapter);

            //设备项目点击监听
            lv_light.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mTvLight.setText(data.get(position).getName());
                    cancel();

                    // The choice is read before mac is overwritten, so the old and new lights can
                    // be compared.
                    String macTo = data.get(position).getMac();

                    //判断切换的灯是否和原来的灯同属一类，若不属于同一类，则清除模式选择
                    if (mac != null) {
                        boolean isMagicLight_From = LightDB.isMagicLight(getContext(), mac);
                        if (isMagicLight_From) {
                            boolean isMagicLight_To = LightDB.isMagicLight(getContext(), macTo);
                            if (!isMagicLight_To) {
                                scene_id_primary = -1;
                                tv_scene.setText(R.string.clock_light_unselected_text);
                            }
                        } else {
                            boolean isMagicLight_To = LightDB.isMagicLight(getContext(), macTo);
                            if (isMagicLight_To) {
                                scene_id_primary = -1;
                                tv_scene.setText(R.string.clock_light_unselected_text);
                            }
                        }
                    }

                    mac = macTo;
                }
            });
        }

        public class LightAdapter extends BaseAdapter{

            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int position) {
                return data.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                // Any drawn row hides the "no device" text; with an empty list no rows are drawn
                // and the text stays visible.
                txt_noDevice.setVisibility(View.GONE);
                // Reused row views keep their ViewHolder in the tag, so findViewById runs only
                // once per newly inflated row.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_password_set, parent, false);
                    holder.tv_light_name = (TextView) convertView.findViewById(R.id.password_set_light_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.tv_light_name.setText(data.get(position).getName());
                return convertView;
            }

            class ViewHolder{
                TextView tv_light_name;
            }
        }
    }
}
