/*
 * Shows a grid of preset and custom light scenes and sends the chosen scene's command to the
 * lights marked to receive scenes. mCheckedLights holds the MAC addresses of those lights; it is
 * filled from the database and changed by the light-selection dialog, and sendData writes only to
 * connected GATT links whose address is in it. Tapping a grid cell builds a fixed preset command
 * or, for speed-adjustable scenes, a command with the speed bar's value, while the speed bar
 * resends the selected scene as it moves, limited by a short send interval. A separate receiver
 * watches for an alarm report and offers a dialog that sends an alarm-off command to every
 * connected light.
 */
package com.galvotix.blelight.fragment;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.adapter.SceneGridViewAdapter;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.CustomSceneListActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于显示自定义灯控场景
 */
public class SubSceneFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "SubSceneFragment";
    /**
     * Milliseconds the speed bar waits after one send before it may send again.
     */
    private static final int SEND_INTERVAL = 100;//发送间隔
    private Context context;
    private GridView mGridView;
    private LinearLayout mLLayoutSpeed;  //速度布局
    private SeekBar mSeekBarSpeed; //调速进度条
    private SceneGridViewAdapter adapter;
    private boolean mSendAble = true;  //控制发送间隔：防抖动
    private final List<String> mCheckedLights = new ArrayList<>();  //应用场景命令的照灯坐标
    /**
     * Last known speed bar position, kept across view rebuilds and put back into the new bar in
     * onCreateView and onResume.
     */
    private int mSeekBarProgress;  //进度条进度

    //调速条监听器
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mSeekBarProgress = seekBar.getProgress();
            // Always sends on release, so the final position reaches the lights even if the last
            // drag steps fell inside the send interval.
            sendSpeedData(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mSeekBarProgress = seekBar.getProgress();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mSeekBarProgress = progress;
            // Changes made by setProgress in code only update mSeekBarProgress; nothing is sent
            // for them.
            if (!fromUser || !mSendAble) return;
            // The flag stays false until the timer thread sets it back after SEND_INTERVAL, so
            // while dragging at most one value is sent per 100 ms; for example, changes at 0, 40
            // and 120 ms send only at 0 and 120.
            mSendAble = false;

            //设置发送间隔，减少位移防抖
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mSendAble = true;
                    // Cancelling ends the timer's thread; each debounce uses its own Timer.
                    timer.cancel();
                }
            }, SEND_INTERVAL);

            sendSpeedData(progress);
        }
    };

    /**
     * 发送速度数据
     */
    private void sendSpeedData(int progress) {
        //设置当前自定义场景的速度
        SceneEntity scene = adapter.getSelectedScene();
        if (scene != null) {
            scene.setSpeedProgress(progress);
            byte[] data = DataUtil.getCustomSceneData(scene);
            sendData(data);
        }
    }

    /**
     * 发送命令
     */
    private void sendData(byte[] data) {
        //发送命令
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
            if (gatt != null) {
                // Only lights whose MAC is in mCheckedLights get the command; null slots in the
                // service's list are skipped.
                String mac = gatt.getDevice().getAddress();
                if (mCheckedLights.contains(mac)) {
                    LeUtil.sendMsg(gatt, data, LeUtil.FLAG_DEFAULT);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        refreshCheckedLights();
    }

    /**
     * 更新选中灯泡坐标
     */
    private void refreshCheckedLights() {
        LightDB db = new LightDB(context);
        List<LightEntity> lights = db.selectAllLight();
        db.close();

        // Only adds: a light that is no longer flagged stays in the list until the selection
        // dialog removes it.
        for (LightEntity le : lights) {
            if (le.isApplyScene() && !mCheckedLights.contains(le.mac)) {
                mCheckedLights.add(le.mac);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        context = getActivity();

        View view = inflater.inflate(R.layout.fragment_scene, null);

        mGridView = (GridView) view.findViewById(R.id.scene_gridview);
        mLLayoutSpeed = (LinearLayout) view.findViewById(R.id.speed_llayout);
        mLLayoutSpeed.setVisibility(View.GONE);
        mSeekBarSpeed = (SeekBar) view.findViewById(R.id.speed_seekBar);
        mSeekBarSpeed.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSeekBarSpeed.setProgress(mSeekBarProgress);

        view.findViewById(R.id.scene_btn_menu).setOnClickListener(this);
        view.findViewById(R.id.scene_btn_light).setOnClickListener(this);

        // The receiver is removed in onDestroy, not when the view is destroyed.
        LocalBroadcastManager.getInstance(context).registerReceiver(sceneReceiver, makeLocalFilter());

        init();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // setProgress with the value the bar already has does not redraw or notify, so a zero
        // position is first moved to 50 and then back; both calls arrive with fromUser false and
        // send nothing.
        if (mSeekBarProgress == 0) {
            mSeekBarSpeed.setProgress(50);
            mSeekBarSpeed.setProgress(0);
        } else {
            mSeekBarSpeed.setProgress(mSeekBarProgress);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.i(TAG, "onHiddenChanged() - " + hidden);
        if (!hidden) {
            init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sceneReceiver);
    }

    //设置适配器
    void init() {
        // The parent may call init before this fragment is attached, or before a restored one has
        // its view. It returns early then, and onCreateView calls init again.
        if (getActivity() == null || mGridView == null) return;
        refreshCheckedLights();
        //根据照灯数量，设置相应的自定义预设数量
        LightDB db = new LightDB(getActivity());
        // The adapter is rebuilt from this value on every init, so the grid follows lights added
        // or removed since it was last shown.
        int maxRecognize = db.selectMaxRecognize();
        db.close();

        adapter = new SceneGridViewAdapter(context, maxRecognize);
        mGridView.setAdapter(adapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //item点击后：发送对应场景命令并选中该按钮
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While editing, a tap only leaves edit mode; no command is sent.
                if (adapter.isEditing()) {
                    adapter.toggleEditState();
                    return;
                }

                //获取场景数据：自定义场景或者预设场景
                final SceneEntity scene;
                //部分位置映射到其他场景数据
                if (position == 0) {
                    scene = (SceneEntity) adapter.getItem(2);
                } else if (position == 1) {
                    scene = (SceneEntity) adapter.getItem(8);
                } else if (position == 2) {
                    scene = (SceneEntity) adapter.getItem(0);
                } else if (position == 8) {
                    scene = (SceneEntity) adapter.getItem(1);
                } else {
                    scene = (SceneEntity) adapter.getItem(position);
                }

                if (null == scene) {
                    // A cell with no scene opens the custom scene list instead of sending
                    // anything.
                    startActivity(new Intent(getActivity(), CustomSceneListActivity.class));
                } else {
                    byte[] buf = null;
                    int sceneId = scene.getScene_id();
                    //预设场景
                    if (sceneId > 0 && sceneId < 12) {
                        mLLayoutSpeed.setVisibility(View.GONE);
                        buf = new byte[]{(byte) 0xB8, (byte) 0x02, (byte) sceneId, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

                    } else if (sceneId >= 12 && sceneId < 15) {
                        //可调速场景
                        mLLayoutSpeed.setVisibility(View.VISIBLE);

                        // The bar's current value is stored in the scene before the command is
                        // built, so ids 12 to 14 start at the speed already shown.
                        scene.setSpeedProgress(mSeekBarSpeed.getProgress());
                        buf = DataUtil.getCustomSceneData(scene);
                    }
                    Log.i(TAG, "sceneId=" + sceneId + "，选中的灯泡个数：" + mCheckedLights.size());

                    //发送数据
                    sendData(buf);

                    // The tapped position, not the remapped item index, is marked selected.
                    adapter.select(position);
                }
            }
        });

        //长按响应编辑
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions above 13, except the last cell, toggle editing; returning true
                // consumes the press so no item click follows, and the rest return false.
                if ((position > 13) && (position != adapter.getCount() - 1)) {
                    adapter.toggleEditState();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * 当前是否处于编辑状态
     */
    public boolean isEditing() {
        return adapter.isEditing();
    }

    /**
     * 取消场景编辑状态
     */
    public void cancelEditing() {
        // Does nothing if init has not built an adapter yet or the grid is not in edit mode.
        if (adapter != null && adapter.isEditing()) {
            adapter.toggleEditState();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scene_btn_menu:
                ((MainActivity) context).openDrawer();
                break;
            case R.id.scene_btn_light:
                // A new dialog each time, so it reads the current lights from the database when
                // opened.
                new SceneLightSelectDialog(context).show();
                break;
            default:
                break;
        }
    }

    /**
     * Lists every stored light with a checkbox that sets whether it receives scene commands;
     * changes go to the database and to mCheckedLights at once, and the confirm button only closes
     * the dialog.
     */
    private class SceneLightSelectDialog extends Dialog implements android.view.View.OnClickListener {
        private Button btn_sure;
        private ListView lv_light;
        private List<LightEntity> lights;

        SceneLightSelectDialog(Context context) {
            super(context);

            LightDB db = new LightDB(context);
            // Loaded once per dialog; each checkbox then edits its LightEntity in this list so
            // redraws show the new state.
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

        /**
         * 初始化控件
         */
        private void initView() {
            btn_sure = (Button) findViewById(R.id.scene_select_light_btn_sure);
            lv_light = (ListView) findViewById(R.id.scene_select_light_lv_light);
            btn_sure.setOnClickListener(this);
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

        class LightAdapter extends BaseAdapter {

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
                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_expand_child, parent, false);
                    holder.check_box = (CheckBox) convertView.findViewById(R.id.item_expand_child_checkBox1);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                final LightEntity temp = lights.get(position);
                holder.check_box.setText(temp.getName());
                // The listener is removed before setChecked so a recycled row does not fire the
                // previous row's listener with this row's state.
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
                        } else if (mCheckedLights.size() == 1) {
                            buttonView.setChecked(true);
                        } else {
                            db.updateApplyScene(temp.getMac(), false);
                            temp.setApplyScene(false);
                            mCheckedLights.remove(temp.mac);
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

    private IntentFilter makeLocalFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);
        return intentFilter;
    }

    //检测到报警后响应处理
    private final BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Only byte 1 equal to 0x0B with byte 2 equal to 0x01 counts as an alarm; the
                // dialog is raised through the handler as message 0x0c.
                if (value[1] == 0x0B && value[2] == 0x01) {
                    handler.sendEmptyMessage(0x0c);
                }
            }
        }
    };
    /**
     * True while no alarm dialog is open; the handler clears it when showing one and either button
     * sets it back, so repeated reports show only one dialog.
     */
    private boolean isBuilder = true;

    /**
     * The dialog cannot be cancelled by back or outside taps, so only its two buttons close it;
     * the positive one also asks the handler to send the alarm-off command.
     */
    protected void isStopAlarmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        TextView titleName = new TextView(getActivity());
        titleName.setText("提示");
        titleName.setTextSize(20);
        titleName.setGravity(Gravity.CENTER);
        dialog.setCustomTitle(titleName);
        dialog.setMessage(getString(R.string.alarm_tips));
        dialog.setNegativeButton(getString(R.string.alarm_n),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isBuilder = true;
                        keepDailog(dialog, false);
                    }
                });
        dialog.setPositiveButton(getString(R.string.alarm_y),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isBuilder = true;
                        handler.sendEmptyMessage(0x07);
                        keepDailog(dialog, false);
                    }
                });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Writes !flag through reflection into a field named mShowing declared by the dialog's
     * superclass, then dismisses; both buttons pass false, so true is written first. If the field
     * lookup or write throws, the error is printed and dismiss is not reached.
     */
    private void keepDailog(DialogInterface dialog, boolean flag) {
        Field field;
        try {
            field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !flag);
            dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bound to the looper of the thread that created the fragment; 0x0c shows the alarm dialog
     * once, and 0x07 sends the alarm-off command.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0x0c) {
                if (isBuilder) {
                    isBuilder = false;
                    isStopAlarmDialog();
                }
            }
            // 发送停止报警命令
            if (msg.what == 0x07) {
                // The alarm-off command goes to every connected light, not only those in
                // mCheckedLights.
                for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                    if (gatt != null) {
                        LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_ALARM_OFF, LeUtil.FLAG_DEFAULT);
                    }
                }
            }
        }
    };
}
