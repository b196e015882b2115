/*
 * Lets the user pick one of Data.MODE_COUNT lighting modes from a grid and set a speed with a seek
 * bar. Each choice is sent over BLE with LeUtil.sendMsg to every address in mCheckedLights, and
 * each light whose send succeeds is marked as on in LightDB. mCheckedLights is filled from lights
 * flagged apply-scene in LightDB and is edited through SceneLightSelectDialog, which writes the
 * flag back. A local broadcast receiver watches incoming GATT data and, through the handler,
 * raises a confirmation dialog whose positive button sends DATA_ALARM_OFF to all held GATT
 * connections.
 */
package com.galvotix.blelight.magic.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SceneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "幻彩场景";
    
    private ModeAdapter adapter;
    private Context context;
    private GridView mGridView;
    private SeekBar mSeekBarSpeed;

    /**
     * Throttle gate shared by onProgressChanged and mSendRunnable: it is cleared on each send and
     * set back by a Timer after SEND_INTERVAL ms, so a drag sends at most one speed packet per
     * window.
     */
    private boolean mSendAble = true;

    /**
     * Milliseconds used both as the throttle window and as the delay before the final send after a
     * drag ends.
     */
    private static final int SEND_INTERVAL = 100;

    /**
     * Kept so onStartTrackingTouch can cancel a final send still pending from the previous drag.
     */
    private Runnable mSendRunnable; //记录runnable
    /**
     * Last slider position, 0..99; it starts at the maximum and is written back into the seek bar
     * by onCreateView and onResume.
     */
    private int mSeekBarProgress = 99;
    /**
     * Target addresses for every mode and speed command; entries are added without duplicates and
     * removed only by the dialog's checkbox listener.
     */
    private final List<String> mCheckedLights = new ArrayList<>();

    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int progress = seekBar.getProgress(); //进度值
            mSeekBarProgress = progress;

            // Throttled sends can drop the last positions of a drag, so this delayed runnable
            // sends the release position once, SEND_INTERVAL after release, and closes the gate
            // for another window.
            mSendRunnable = new Runnable() {
                @Override
                public void run() {
                    //这里设置标志位
                    mSendAble = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mSendAble = true;
                        }
                    }, SEND_INTERVAL);
                    sendSpeedData(progress);
                }
            };
            handler.postDelayed(mSendRunnable, SEND_INTERVAL);       //延迟SEND_INTERVAL后发送
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekBarProgress = seekBar.getProgress();
            // Cancels a release send queued by the previous drag that has not run yet, so it
            // cannot arrive after the new drag's values.
            handler.removeCallbacks(mSendRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Also runs for programmatic setProgress calls, where fromUser is false; those only
            // record the value and send nothing.
            mSeekBarProgress = progress;

            if (fromUser && mSendAble) {            //限制发送频率，每SEND_INTERVAL内最多发送一次
                mSendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mSendAble = true;
                    }
                }, SEND_INTERVAL);
                sendSpeedData(progress);
            }

        }
    };

    /**
     * Maps progress to the mkSpeed argument by integer division: 99 gives 9 - 9 = 0, 45 gives 9 -
     * 4 = 5, 0 gives 9, so only ten distinct values are sent and a higher slider means a smaller
     * argument.
     */
    private void sendSpeedData(int progress) {
        // One database handle serves the whole loop and is closed after it; a light is marked as
        // turned on only when its send reports success.
        LightDB db = new LightDB(context);
        for (String mac : mCheckedLights) {
            boolean sent = LeUtil.sendMsg(mac, Data.mkSpeed(9 - progress / 10), LeUtil.FLAG_DEFAULT);
            if (sent) {
                db.updateturnOn(mac, 1);
            }
        }
        db.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Runs before the view exists, so mCheckedLights is already filled when the grid or slider
        // first sends.
        refreshCheckedLights();
    }

    /**
     * Adds the address of each stored light whose apply-scene flag is set; present addresses are
     * skipped and none are removed here, so repeated calls never duplicate entries.
     */
    public void refreshCheckedLights() {
        if (context != null) {
            LightDB db = new LightDB(context);
            List<LightEntity> allLights = db.selectAllLight();
            db.close();
            //获取选中的灯
            for (LightEntity light : allLights) {
                if (light.isApplyScene() && !mCheckedLights.contains(light.mac)) {
                    mCheckedLights.add(light.mac);
                }
            }
        } else {
            Log.w(TAG, "refreshCheckedLights() - context is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        context = getActivity();

        View v = inflater.inflate(R.layout.fragment_scene, null);
        mGridView = (GridView) v.findViewById(R.id.scene_gridview);

        //速度调节
        v.findViewById(R.id.speed_llayout).setVisibility(View.VISIBLE);
        mSeekBarSpeed = (SeekBar) v.findViewById(R.id.speed_seekBar);
        mSeekBarSpeed.setMax(99);
        mSeekBarSpeed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // Set after the listener is attached; fromUser is false here, so restoring the position
        // sends nothing.
        mSeekBarSpeed.setProgress(mSeekBarProgress);

        //响应
        v.findViewById(R.id.scene_btn_menu).setOnClickListener(this);
        v.findViewById(R.id.scene_btn_light).setOnClickListener(this);


        //注册广播接收
        LocalBroadcastManager.getInstance(context).registerReceiver(sceneReceiver, makeLocalFilter());


        // The receiver registered above is unregistered in onDestroy. init uses mGridView, so it
        // must run after the lookup above.
        init();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        //进度为0时先设一个非零值，再设回0
        if (mSeekBarProgress == 0) {
            // setProgress with an unchanged value does nothing, so stepping through 50 forces the
            // bar to update; both calls have fromUser false and trigger no sends.
            mSeekBarSpeed.setProgress(50);
            mSeekBarSpeed.setProgress(mSeekBarProgress);
        } else {
            mSeekBarSpeed.setProgress(mSeekBarProgress);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged() - " + hidden);
        // A new ModeAdapter starts with selectedPos -1, so reshowing the fragment clears the
        // highlighted mode.
        if (!hidden) {
            init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //解注册广播接收
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneReceiver);
    }

    /**
     * Builds a fresh adapter on each call and wires taps so the tapped cell is highlighted and its
     * mode bytes go to each checked light.
     */
    private void init() {
        adapter = new ModeAdapter();
        mGridView.setAdapter(adapter);

        //绑定监听
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.select(position);

                // The grid position is used directly as the mkMode index, so cell order, the
                // magic_mode_<index> icons and the sent mode all share one numbering.
                byte[] modeData = Data.mkMode(position);
                Log.e(TAG, "### " + DataUtil.arrayToStr(modeData));
                LightDB db = new LightDB(context);
                for (String mac : mCheckedLights) {
                    boolean sent = LeUtil.sendMsg(mac, modeData, LeUtil.FLAG_DEFAULT);
                    if (sent) {
                        db.updateturnOn(mac, 1);
                    }
                }
                db.close();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_btn_light:
                SceneLightSelectDialog seDialog = new SceneLightSelectDialog(context);
                seDialog.show();
                break;

            // Assumes the host activity is MainActivity; the cast fails otherwise.
            case R.id.scene_btn_menu:
                ((MainActivity) context).openDrawer();
                break;
        }
    }

    /**
     * 创建本地广播过滤器
     */
    private IntentFilter makeLocalFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);
        return intentFilter;
    }

    private final BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Only packets whose bytes at indexes 1 and 2 equal 11 and 1 lead to the prompt; the
            // work is passed to the handler as message 12.
            if (action.equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if (value[1] == 11 && value[2] == 1) {
                    handler.sendEmptyMessage(12);
                }
            }
        }
    };
    /**
     * Bound to the looper of the thread that constructs the fragment; messages 12 and 7 are
     * handled there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 12) {
                // isBuilder is a one-shot latch: the first message 12 shows the dialog and later
                // ones are ignored until either button sets it back to true.
                if (isBuilder) {
                    isBuilder = false;
                    isStopAlarmDialog();
                }
            }
            if (msg.what == 7) {
                // Message 7 reaches every non-null GATT held by BluetoothLeService, not only the
                // lights in mCheckedLights.
                for (final BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                    if (gatt != null) {
                        LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_ALARM_OFF, LeUtil.FLAG_DEFAULT);
                    }
                }
            }
        }

    };
    private boolean isBuilder = true;

    /**
     * The dialog is not cancelable, so only its two buttons close it; each re-arms isBuilder, and
     * the positive one also posts message 7.
     */
    protected void isStopAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView tvTitle = new TextView(getActivity());
        tvTitle.setText("提示");
        tvTitle.setTextSize(20);
        tvTitle.setGravity(Gravity.CENTER);
        builder.setCustomTitle(tvTitle);
        builder.setMessage(getString(R.string.alarm_tips));

        builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBuilder = true;
                keepDialog(dialog, false);
            }
        });
        builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBuilder = true;
                handler.sendEmptyMessage(7);
                keepDialog(dialog, false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sets the private mShowing field declared in the dialog's superclass to the inverse of
     * isTrue, then dismisses; if the lookup or write throws, the exception is printed and dismiss
     * is skipped.
     */
    private void keepDialog(DialogInterface dialog, boolean isTrue) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !isTrue);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ViewHolder {
        ImageView iv_scene;
        TextView tv_scene;
        RelativeLayout bg;
    }

    /**
     * Grid adapter with one cell per mode; selectedPos -1 means no cell is highlighted.
     */
    private class ModeAdapter extends BaseAdapter {

        final int[] imageIdArr = new int[Data.MODE_COUNT];
        int selectedPos = -1;

        ModeAdapter() {
            String pkgName = getActivity().getPackageName();
            for (int i = 0; i < imageIdArr.length; i++) {
                // Icons are looked up by the name magic_mode_<index>; a missing resource yields id
                // 0.
                imageIdArr[i] = getResources().getIdentifier("magic_mode_" + i, "mipmap", pkgName);
            }
        }

        void select(int position) {
            selectedPos = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imageIdArr.length;
        }

        @Override
        public Integer getItem(int position) {
            return imageIdArr[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The background and hidden delete button are set only on inflation; recycled
                // views keep them.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview_scene2, null);
                holder = new ViewHolder();
                holder.iv_scene = (ImageView) convertView.findViewById(R.id.item_scene_iv_icon);
                holder.tv_scene = (TextView) convertView.findViewById(R.id.item_scene_tv_name);
                holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_scene_bg);
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);

                View delete = convertView.findViewById(R.id.item_scene_btn_delete);
                delete.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.iv_scene.setBackgroundResource(R.drawable.transparency);
            holder.iv_scene.setImageResource(imageIdArr[position]);
            // Labels are 1-based: position 0 shows mode number 1.
            String text = getString(R.string.scene_magic_mode, position + 1);
            holder.tv_scene.setText(text);

            // Set on every bind because a recycled view may still carry another cell's selected
            // background.
            if (selectedPos == position) {
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_selected);
            } else {
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
            }

            return convertView;
        }
    }

    /**
     * Lists every stored light with a checkbox bound to its apply-scene flag; each change goes to
     * LightDB and mCheckedLights at once, so the confirm button only closes the dialog.
     */
    private class SceneLightSelectDialog extends Dialog implements View.OnClickListener {
        private List<LightEntity> lights;

        private Button btn_sure;
        private ListView lv_light;

        /**
         * Lights are read once here, so the list shows the database as it was when the dialog was
         * built.
         */
        SceneLightSelectDialog(Context context) {
            super(context);
            LightDB db = new LightDB(context);
            lights = db.selectAllLight();
            db.close();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(R.string.setting_dialog_title);
            setContentView(R.layout.dialog_scene_select_light);
            initView();
        }

        private void initView() {
            btn_sure = (Button) findViewById(R.id.scene_select_light_btn_sure);
            lv_light = (ListView) findViewById(R.id.scene_select_light_lv_light);

            btn_sure.setOnClickListener(this);

            //添加灯的列表
            LightAdapter adapter = new LightAdapter();
            lv_light.setAdapter(adapter);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.scene_select_light_btn_sure:
                    cancel();
                    break;
            }
        }

        private class LightAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return lights.size();
            }

            @Override
            public Object getItem(int position) {
                return lights.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = LayoutInflater.from(context).inflate(R.layout.item_expand_child, parent, false);

                    holder.check_box = (CheckBox) convertView
                            .findViewById(R.id.item_expand_child_checkBox1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                final LightEntity temp = lights.get(position);
                holder.check_box.setText(temp.getName());
                // Clearing the listener before setChecked stops a recycled row's old listener from
                // writing another light's state during binding.
                holder.check_box.setOnCheckedChangeListener(null);
                holder.check_box.setChecked(temp.isApplyScene());
                holder.check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        LightDB db = new LightDB(context);
                        if (isChecked) {
                            db.updateApplyScene(temp.getMac(), true);
                            temp.setApplyScene(true);
                            if (!mCheckedLights.contains(temp.mac)) {
                                mCheckedLights.add(temp.mac);
                            }
                        } else {
                            // Unchecking is refused while only one address remains: re-checking
                            // the box re-enters this listener with isChecked true, which writes
                            // the flag as true again and skips the address already present.
                            if (mCheckedLights.size() == 1) {
                                buttonView.setChecked(true);
                            } else {
                                db.updateApplyScene(temp.getMac(), false);
                                temp.setApplyScene(false);
                                mCheckedLights.remove(temp.mac);
                            }
                        }
                        db.close();
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }

            class ViewHolder {
                CheckBox check_box;
            }

        }
    }
}
