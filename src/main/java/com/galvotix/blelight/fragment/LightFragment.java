/*
 * Shows the saved BLE lights and light groups in two grids and keeps them in step with local
 * broadcasts from BluetoothLeService and the control and group screens. onCreateView registers
 * gattReceiver and builds the grids; the receiver dispatches on the action and routes password
 * replies to handlePw, which compares them with the stored password and, on a match, calls
 * handleConnect and sends clock data. The master toggle writes on/off state to LightDB and sends a
 * command over every GATT in BluetoothLeService.mBluetoothGatts; isFromUser lets handleConnect
 * check it without sending anything. A long press flips a delete mode shared by both adapters, and
 * lights picked in ScanActivity arrive through onActivityResult.
 */
package com.galvotix.blelight.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.adapter.LightGridViewAdapter;
import com.galvotix.blelight.adapter.LightGroupGridViewAdapter;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.GroupEntity;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.magic.ui.GroupControlActivity;
import com.galvotix.blelight.magic.ui.LightControlActivity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.GroupActivity;
import com.galvotix.blelight.ui.ScanActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Utoast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 普通设备列表界面主fragment
 */
public class LightFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "LightFragment";

    /**
     * Fragment-level delete-mode flag, flipped together with both adapters in changeDeleteMode;
     * back() reads it to decide whether to leave delete mode.
     */
    private boolean isDeleteMode;
    /**
     * Host activity, set in onCreate and again in onCreateView; used for the DB helpers, intents
     * and toasts.
     */
    private Context context;

    /**
     * Null until onCreateView registers the receiver; onDestroy checks for this before
     * unregistering.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    private LightGridViewAdapter lightAdapter;
    private GridView gridView;

    private LightGroupGridViewAdapter lightGroupAdapter;
    private GridView gridView_group;


    /**
     * Lists every action onReceive dispatches on; an action handled there but not added here would
     * never be delivered.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);
        intentFilter.addAction(LightControlActivity.ACTION_NAME_CHANGED);
        intentFilter.addAction(LightControlActivity.ACTION_ICON_CHANGED);
        intentFilter.addAction(LightControlActivity.ACTION_CORRECT_PW);
        intentFilter.addAction(GroupActivity.ACTION_GROUP_CHANGED);
        return intentFilter;
    }


    /**
     * 处理蓝牙连接广播
     */
    private void handleConnect(String macAddr) {
        // Only lights already in the grid adapter can be marked connected; the lookup is by MAC
        // address.
        LightEntity lightEntity = lightAdapter.getLightEntity(macAddr);
        if(lightEntity != null) {
            lightEntity.setConnected(1);
            lightAdapter.notifyDataSetChanged();
            // setChecked on an unchecked button fires checkedChangeListener, so isFromUser is
            // cleared first and the listener skips sending turn-on commands and sets the flag back
            // to true. When the button is already checked, setChecked(true) fires no callback, so
            // the flag must stay true or the next user tap would be swallowed.
            if(!tBtn_turn_all.isChecked()) {
                //更新总开关状态
                isFromUser = false;
            }
            tBtn_turn_all.setChecked(true);
        } else {
            Utoast.show(context, "连线处理\nLe is null");
        }
    }

    /**
     * 处理蓝牙密码验证广播
     */
    private void handlePw(final String macAddr, byte[] value) {
        // A reply for a light already marked connected is ignored, so repeated password replies do
        // not resend the clock data.
        LightEntity lightEntity = lightAdapter.getLightEntity(macAddr);
        if(lightEntity != null && lightEntity.isConnected()) {
            return;
        }
        LightDB lightDB = new LightDB(context);
        // The stored record supplies both the light type and the password, which is kept as a
        // decimal string and compared through Integer.parseInt.
        LightEntity le = lightDB.selectLight(macAddr);
        int pwd;
        // TYPE_MIGIC replies are handed whole to Data.parsePwd; for other types the four bytes at
        // indexes 3 to 6 (copyOfRange excludes index 7) go to DataUtil.decodePw.
        if (le.type == LightEntity.TYPE_MIGIC) {
            pwd = Data.parsePwd(value);
        } else {
            byte[] pwdByteArray = Arrays.copyOfRange(value, 3, 7);
            pwd  = DataUtil.decodePw(pwdByteArray);
        }
        if(pwd == Integer.parseInt(le.getPassword())) {
            //密码正确
            handleConnect(macAddr);
            final BluetoothGatt gatt = LeUtil.getGatt(macAddr);

            if (le.type == LightEntity.TYPE_MIGIC) {
                //魔光精灵发送时间数据
                LeUtil.sendMsg(gatt, Data.mkRtcData(), LeUtil.FLAG_DEFAULT);
            } else {
                //小彩秀发送时间数据
                LeUtil.sendMsg(gatt, DataUtil.getRtcData(), LeUtil.FLAG_ALARM);
                //发送定时播放状态
                final int clockState = lightDB.getClockState(macAddr);
                // The clock-state packet is DATA_HEAD, 5, 1 and the stored state cast to a byte;
                // it is written on a new Timer thread 500 ms after the clock data, so the two
                // writes are not issued back to back.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        byte[] data = new byte[]{BleProtocolConstant.DATA_HEAD, 5, 1,
                                (byte) clockState};
                        LeUtil.sendMsg(gatt, data, LeUtil.FLAG_ALARM);
                    }
                }, 500L);

            }

        } else {
            //密码错误，删除该设备的保存数据，并不保存该设备
            ConnectDB connectDB = new ConnectDB(context);
            // On a wrong password only the ConnectDB entry is removed; the LightDB record and the
            // grid entry stay as they are.
            connectDB.deleteMac(macAddr);
            connectDB.close();
        }

        lightDB.close();
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the grid entities and adapters are
     * only touched from that thread here. le is looked up once per broadcast by the MAC extra and
     * is null when that extra is absent or the light is not in the grid.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String macAddr = intent
                    .getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
            final LightEntity le;

            le = lightAdapter.getLightEntity(macAddr);
            if (intent.getAction().equals(
                    BluetoothLeService.ACTION_GATT_CONNECTED)) {
                //连接成功，如果4秒内没有接收到密码，就重新请求一次
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs 4 s after connecting on the Timer's thread; if no valid password
                        // reply has marked a listed light connected by then, the password is
                        // requested again.
                        if (le != null && !le.isConnected()) {
                            BluetoothGatt gatt = LeUtil.getGatt(macAddr);
                            // The password request is retried at most once per connect broadcast,
                            // because only a single delayed task is scheduled.
                            LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_READ_PW, LeUtil.FLAG_ALARM);

                        }
                    }
                }, 4000L);
            } else if (intent.getAction().equals(
                    BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
                // Marking the light not connected lets its next password reply pass the
                // isConnected check in handlePw again.
                if(le != null) {
                    le.setConnected(0);
                    lightAdapter.notifyDataSetChanged();
                } else {
                    Log.e(TAG, "ACTION_GATT_DISCONNECTED - le is null. " + macAddr);
                }
            } else if (intent.getAction().equals(
                    BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
            } else if (intent.getAction().equals(
                    BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                byte[] value =
                        intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Broadcasts without a data payload, or from a light not in the grid, are dropped.
                if(value == null || le == null) {
                    return;
                }
                // For TYPE_MIGIC, a 7-byte reply starting with Data.RX_PWD is a password reply,
                // and a reply of at least 3 bytes starting with Data.RX_STATE carries state; the
                // two checks are separate ifs. For every other type, a reply whose second byte is
                // 2 goes straight to handlePw.
                if (le.type == LightEntity.TYPE_MIGIC) {
                    if (value.length == 7 &&
                            Arrays.equals(Data.RX_PWD, Arrays.copyOfRange(value, 0, 2))) {
                        handlePw(macAddr, value);
                    }
                    if (value.length >= 3 &&
                            Arrays.equals(Data.RX_STATE, Arrays.copyOfRange(value, 0, 2))) {
                        //魔光精灵
                        LightDB lightDB = new LightDB(getActivity());
                        // value[2] is stored as the on/off state; brightness and colour are stored
                        // only when the reply is exactly 8 bytes long.
                        lightDB.updateturnOn(macAddr, value[2]);
                        if (value.length == 8) {
                            lightDB.updateBright(macAddr, value[7]);
                            // Masking with 0xff turns the signed bytes into 0 to 255, e.g. byte -1
                            // becomes 255, so Color.rgb gets valid channel values.
                            int color = Color.rgb(value[4] & 0xff, value[5] & 0xff, value[6] & 0xff);
                            lightDB.updateColor(macAddr, color);
                        }
                        lightDB.close();
                    }
                } else if (value[1] == 2) {
                    //小彩秀
                    handlePw(macAddr, value);
                }

            } else if (intent.getAction().equals(GroupActivity.ACTION_GROUP_CHANGED)) {
                // All groups are reloaded from GroupDB, but the grid's data is replaced only when
                // at least one group comes back.
                GroupDB groupDB = new GroupDB(context);
                List<GroupEntity> list = groupDB.selectAllGroupsByEntity();
                groupDB.close();
                if (list != null && list.size() > 0) {
                    lightGroupAdapter.setData(list);
                }
            } else if (intent.getAction().equals(
                    LightControlActivity.ACTION_NAME_CHANGED)) {
                // A light matched by MAC is renamed first; otherwise the group id extra (-1 when
                // absent) is looked up in the group adapter, and no match means nothing changes.
                String name = intent.getStringExtra(LightControlActivity.EXTRA_NAME);
                if(le != null) {
                    le.setName(name);
                    lightAdapter.notifyDataSetChanged();
                } else {
                    int id = intent.getIntExtra(LightControlActivity.EXTRA_GROUP_ID, -1);
                    GroupEntity ge = lightGroupAdapter.getGroupEntity(id);
                    if(ge != null) {
                        ge.setName(name);
                        lightGroupAdapter.notifyDataSetChanged();
                    }
                }

            } else if (intent.getAction().equals(
                    LightControlActivity.ACTION_ICON_CHANGED)) {
                // Same lookup order as the name change: the light by MAC first, then the group by
                // id.
                String icon = intent.getStringExtra(LightControlActivity.EXTRA_ICON);
                if(le != null) {
                    le.setIcon(icon);
                    lightAdapter.notifyDataSetChanged();
                } else {
                    int id = intent.getIntExtra(LightControlActivity.EXTRA_GROUP_ID, -1);
                    GroupEntity ge = lightGroupAdapter.getGroupEntity(id);
                    if(ge != null) {
                        ge.setIcon(icon);
                        lightGroupAdapter.notifyDataSetChanged();
                    }
                }

            } else if (intent.getAction().equals(
                    LightControlActivity.ACTION_CORRECT_PW)) {
                // Marks the light connected without going through handlePw, so no clock data is
                // sent from this path.
                handleConnect(macAddr);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Registered in onCreateView and removed only in onDestroy.
        mLocalBroadcastManager.registerReceiver(gattReceiver, makeFilter());

        // Inflated without a parent, so layout params from the XML root are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_light, null);
        initView(view);

        return view;
    }

    /**
     * 初始化设备列表的view并添加监听
     */
    private void initView(View v) {
        // Runs right after the receiver is registered; since broadcasts arrive on the main thread,
        // none can reach handleConnect before tBtn_turn_all and the adapters are set here.
        v.findViewById(R.id.light_btn_menu).setOnClickListener(this);
        tBtn_turn_all = v.findViewById(R.id.light_tog_turn_all);
        gridView = v.findViewById(R.id.light_gridview);
        gridView_group = v.findViewById(R.id.light_group_gridview);
        tBtn_turn_all.setOnCheckedChangeListener(checkedChangeListener);
        v.findViewById(R.id.light_btn_scan).setOnClickListener(this);
        v.findViewById(R.id.light_btn_edit).setOnClickListener(this);

        // config light grid view
        lightAdapter = new LightGridViewAdapter(context);
        // Leaves delete mode once the light grid empties and no groups remain.
        lightAdapter.setOnEmptyListener(new LightGridViewAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                if(lightGroupAdapter.getCount() == 0) {
                    changeDeleteMode();
                }
            }
        });
        gridView.setAdapter(lightAdapter);
        gridView.setOnItemClickListener(mLightItemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        // config light group grid view
        lightGroupAdapter = new LightGroupGridViewAdapter(context);
        // Mirrors the light grid's listener: delete mode is toggled only when both grids are
        // empty.
        lightGroupAdapter.setOnEmptyListener(new LightGroupGridViewAdapter.OnEmptyListener() {
            @Override
            public void empty() {
                if(lightAdapter.getCount() == 0) {
                    changeDeleteMode();
                }
            }
        });
        gridView_group.setAdapter(lightGroupAdapter);
        gridView_group.setOnItemClickListener(mGroupItemClickListener);
        gridView_group.setOnItemLongClickListener(itemLongClickListener);
    }



    /**
     * True when the next check change comes from the user; handleConnect clears it just before
     * checking the toggle itself.
     */
    private boolean isFromUser = true;
    /**
     * Checking from the user marks every non-null GATT's light on with both side flags set to 1 in
     * LightDB, then sends the turn-on command that matches the stored type. Unchecking does the
     * same with 0 and the turn-off command, without consulting isFromUser.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    LightDB lightDB = new LightDB(getActivity());
                    if(isChecked) {
                        if(isFromUser) {
                            for(final BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                                if(gatt != null) {
                                    String mac = gatt.getDevice().getAddress();
                                    lightDB.updateturnOn(mac, 1);
                                    lightDB.updateSideIsOpen1(mac, 1);
                                    lightDB.updateSideIsOpen2(mac, 1);

                                    LightEntity le = lightDB.selectLight(mac);
                                    if (le.type == LightEntity.TYPE_MIGIC) {
                                        //magic light spirit
                                        LeUtil.sendMsg(gatt, Data.TURN_ON, LeUtil.FLAG_DEFAULT);
                                    } else {
                                        LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_TURN_ALL_ON, LeUtil.FLAG_DEFAULT);
                                    }
                                }
                            }
                        } else {
                            //由于连接动作设置总开关状态
                            isFromUser = true;
                        }
                    } else {
                        for(final BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                            if(gatt != null) {
                                String mac = gatt.getDevice().getAddress();
                                lightDB.updateturnOn(mac, 0);
                                lightDB.updateSideIsOpen1(mac, 0);
                                lightDB.updateSideIsOpen2(mac, 0);
                                LightEntity le = lightDB.selectLight(mac);
                                if (le.type == LightEntity.TYPE_MIGIC) {
                                    //magic light spirit
                                    LeUtil.sendMsg(gatt, Data.TURN_OFF, LeUtil.FLAG_DEFAULT);
                                } else {
                                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_TURN_ALL_OFF, LeUtil.FLAG_DEFAULT);
                                }
                            }
                        }
                    }
                    // The DB helper is opened and closed on every change, even when no GATT is
                    // present.
                    lightDB.close();
                }
            };

    private ToggleButton tBtn_turn_all;

    @Override
    public void onClick(View v) {
        Intent intent;
        // Scan and edit first leave delete mode through back() so the grids are normal when the
        // user returns.
        switch (v.getId()) {
            case R.id.light_btn_scan:
                back();
                intent = new Intent(context, ScanActivity.class);
                // The selected devices come back through onActivityResult under REQUEST_SCAN.
                startActivityForResult(intent, REQUEST_SCAN);
                break;
            // Assumes the host activity is MainActivity.
            case R.id.light_btn_menu:
                ((MainActivity)context).openDrawer();
                break;
            case R.id.light_btn_edit:
                back();
                intent = new Intent(context, GroupActivity.class);
                startActivity(intent);
                break;
        }
    }


    /**
     * TYPE_MIGIC lights open the LightControlActivity in magic.ui and all others the one in ui;
     * both get FLAG_LIGHT and the entity as a parcel. While in delete mode this listener is
     * detached.
     */
    private AdapterView.OnItemClickListener mLightItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LightEntity le = (LightEntity) lightAdapter.getItem(position);
            Log.e("##3", "灯泡类型：" + le.type);
            Intent intent;
            if (le.type == LightEntity.TYPE_MIGIC) {
                //魔光精灵
                intent = new Intent(context, LightControlActivity.class);
            } else {
                //小彩秀，小蔡秀PRO
                intent = new Intent(context, com.galvotix.blelight.ui.LightControlActivity.class);
            }
            intent.putExtra(LightControlActivity.FLAG_KEY, LightControlActivity.FLAG_LIGHT);
            intent.putExtra(LightEntity.KEY_PARCELABLE, le);
            startActivity(intent);
        }
    };

    /**
     * Member MACs are loaded by group name; an empty group only shows a toast. If any member is
     * TYPE_MIGIC the group opens GroupControlActivity, otherwise the LightControlActivity in ui.
     */
    private AdapterView.OnItemClickListener mGroupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // 获取当前组组员
            GroupEntity groupEntity = (GroupEntity) lightGroupAdapter.getItem(position);
            GroupDB groupDB = new GroupDB(context);
            List<String> list = groupDB.selectLightMacInGroup(groupEntity.getName());
            groupDB.close();
            if (list != null && list.size() > 0) {
                groupEntity.setChildren(list);
                Intent intent;
                if (containsMagicLight(list)) {
                    //魔光精灵
                    intent = new Intent(context, GroupControlActivity.class);
                } else {
                    //小彩秀，小彩秀PRO
                    intent = new Intent(context, com.galvotix.blelight.ui.LightControlActivity.class);
                }
                intent.putExtra(LightControlActivity.FLAG_KEY, LightControlActivity.FLAG_GROUP);
                // The group is passed under this literal key, so receiving activities must read
                // exactly this string.
                intent.putExtra("com.tuner168.ble_light.entity.GroupEntity", groupEntity);
                startActivity(intent);
            } else {
                Toast.makeText(context, R.string.light_group_empty, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shared by both grids; returning true consumes the press so no item click follows it.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            changeDeleteMode();
            return true;
        }
    };

    public static final int REQUEST_SCAN = 0x01;
    /**
     * Extra key under which ScanActivity must return the chosen LightEntity list.
     */
    public static final String SELECTED_DEVICES = "selected_devices";
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_SCAN) {
            if(resultCode == Activity.RESULT_OK) {
                // Each device is added with the R.string.ble_name default name, whatever it
                // advertised; isDefautName is true only when the trimmed advertised name equals
                // the first entry of BLE_NAMES, and false for a null name.
                ArrayList<LightEntity> list = data.getParcelableArrayListExtra(SELECTED_DEVICES);
                LightDB lightDB = new LightDB(context);
                for(LightEntity le : list) {
                    String name = getResources().getString(R.string.ble_name);
                    lightAdapter.addLight(new LightEntity(le.mac, name, le.type));

                    boolean isDefautName = le.getName() != null ?
                            le.getName().trim().equals(BleProtocolConstant.BLE_NAMES.get(0)) : false;

                    lightDB.insertLight(le.mac, name, isDefautName, le.type, le.sideLight);
                }
                lightDB.close();
                // The drawer is refreshed after the insert so it lists the new lights.
                lightAdapter.notifyDataSetChanged();
                ((MainActivity)getActivity()).refreshDrawerItems();
            }
        }
    }

    /**
     * Collects the distinct types from getRecognize for the given MACs and reports whether
     * TYPE_MIGIC is among them; e.g. three MACs with types A, A and TYPE_MIGIC give the list [A,
     * TYPE_MIGIC] and return true.
     */
    private boolean containsMagicLight(List<String> list) {
        List<Integer> typeList = new ArrayList<>();
        LightDB lightDB = new LightDB(getActivity());
        for (String mac : list) {
            int type = lightDB.getRecognize(mac);
            if (!typeList.contains(type)) {
                typeList.add(type);
            }
        }
        lightDB.close();
        return typeList.contains(LightEntity.TYPE_MIGIC);
    }

    /**
     * Each adapter flips its own mode, and that adapter's state decides whether its item click
     * listener is removed; the long-click listeners stay attached, so a long press always switches
     * back.
     */
    private void changeDeleteMode() {
        isDeleteMode = !isDeleteMode;
        lightAdapter.changeDeleteMode();
        lightAdapter.notifyDataSetChanged();
        if(lightAdapter.isDeleteMode()) {
            gridView.setOnItemClickListener(null);
        } else {
            gridView.setOnItemClickListener(mLightItemClickListener);
        }

        lightGroupAdapter.changeDeleteMode();
        lightGroupAdapter.notifyDataSetChanged();
        if(lightGroupAdapter.isDeleteMode()) {
            gridView_group.setOnItemClickListener(null);
        } else {
            gridView_group.setOnItemClickListener(mGroupItemClickListener);
        }
    }

    /**
     * Only ever leaves delete mode and never enters it; it is public so the host can call it too.
     */
    public void back() {
        if(isDeleteMode) {
            changeDeleteMode();
        }
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without BLE the activity finishes before this screen has a view, so nothing was registered.
        if (mLocalBroadcastManager != null)
            mLocalBroadcastManager.unregisterReceiver(gattReceiver);
    }
}
