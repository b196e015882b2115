/*
 * Runs a screen that controls either one Bluetooth LE light or a named group of connected lights,
 * as chosen by the FLAG_KEY extra. onCreate loads the light or group from the local databases,
 * fills up to four GATT links and their write characteristics, registers the broadcast receiver
 * and builds the views; onResume then shows the controls for the light type and restores the
 * stored state. The colour wheel, the brightness and colour-temperature bars, the mode and preset
 * buttons and the switches each write a byte frame to every filled link, and most of them also
 * save the new state per MAC address. Broadcasts, filtered by MAC address, track the connection,
 * rebind characteristics, check the connection password and apply state reports. Timer threads do
 * part of the sending and pass screen updates back through mHandler, sharing the colour,
 * brightness and mode fields and the sendAble throttle with the main thread.
 */
package com.galvotix.blelight.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.GroupEntity;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.DialogUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.MyTextWatcher;
import com.galvotix.blelight.utils.PermissionSettingPage;
import com.galvotix.blelight.utils.Uscreen;
import com.galvotix.blelight.utils.Utoast;
import com.galvotix.blelight.view.CamberedSeekBar2;
import com.galvotix.blelight.view.CtrlMenuPopupWindow;
import com.galvotix.blelight.view.InductionSwitch;
import com.galvotix.blelight.view.PwInputDialog;
import com.galvotix.blelight.view.SelectPicPopupWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_ALARM_OFF;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_FLASH_OFF;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_FLASH_ON;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_INDUCTION_OFF;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_INDUCTION_ON;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_READ_STATE;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_SIDE_OFF1;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_SIDE_OFF2;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_SIDE_ON1;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_SIDE_ON2;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_TURN_OFF;
import static com.galvotix.blelight.constant.BleProtocolConstant.DATA_TURN_ON;
import static com.galvotix.blelight.utils.LeUtil.uuid_char1;
import static com.galvotix.blelight.utils.LeUtil.uuid_service;

/**
 * 灯控制界面
 */

public class LightControlActivity extends BaseActivity {
    private static final String TAG = "LightControlActivity";
    private LightControlActivity mContext;

    /**
     * Intent extra that selects the screen's flavour: FLAG_LIGHT drives one light through slot 0,
     * and FLAG_GROUP drives the group members found among the open links. FLAG_LIGHT is also used
     * when the extra is missing.
     */
    public static final String FLAG_KEY = "light_or_group";
    public static final int FLAG_LIGHT = 6, FLAG_GROUP = 7;
    /**
     * This screen broadcasts ACTION_NAME_CHANGED and ACTION_ICON_CHANGED locally with EXTRA_NAME
     * or EXTRA_ICON, plus the light's MAC or EXTRA_GROUP_ID. It receives ACTION_CORRECT_PW, which
     * must also carry a matching EXTRA_DEVICE_MAC because the receiver filters by MAC before it
     * checks the action.
     */
    public static final String ACTION_NAME_CHANGED = "com.galvotix.blelight.ui.LightControlActivity.ACTION_NAME_CHANGED";
    public static final String ACTION_CORRECT_PW = "com.galvotix.blelight.ui.LightControlActivity.ACTION_CORRECT_PW";
    public static final String ACTION_ICON_CHANGED = "com.galvotix.blelight.ui.LightControlActivity.ACTION_ICON_CHANGED";
    public static final String EXTRA_NAME = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_NAME";
    public static final String EXTRA_ICON = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_ICON";
    public static final String EXTRA_GROUP_ID = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_GROUP_ID";
    /**
     * Values of mCurrentMode, one for each mode button: default colour, custom palette and white.
     */
    private static final int MODE_DEFAULT = 3;
    private static final int MODE_CUSTOM = 4;
    private static final int MODE_WHITE = 5;
    /**
     * Request codes chain: an album pick or camera shot each start the crop screen with
     * REQUEST_FINISH, and its result sets the picture.
     */
    public static final int REQUEST_ALBUM = 0, REQUEST_CAMERA = 1, REQUEST_FINISH = 2;
    /**
     * Milliseconds that the connecting dialog waits before connRunnable reports a failed
     * connection.
     */
    private static final int CONNECT_DELAY = 5000;
    /**
     * Minimum gap in milliseconds between throttled writes. The brightness bar waits twice this,
     * 150 ms, before its final frame on release.
     */
    public static final int SEND_INTEVAL = 75;

    /**
     * Last colour, brightness and colour temperature sent or loaded. They start at red 255, green
     * 255, blue 0 and brightness 15 until viewState, a state report or a control overwrites them.
     */
    private byte mR = (byte) 0xFF, mG = (byte) 0xFF, mB = 0, mBrightness = 15, colorTemp;
    /**
     * 1 means the light is on and any other value means off; every check compares against 1.
     */
    private byte isLightTurnOn;
    /**
     * Side light states, 1 for on, matching the side switches and the database columns.
     */
    private byte isSide01, isSide02;

    /**
     * Starts as MODE_DEFAULT and changes only in the mode listener, which a user tap or a state
     * report can trigger.
     */
    private int mCurrentMode = MODE_DEFAULT;

    /**
     * Four link slots. A single light uses only slot 0, and a group fills them in order. Every
     * send loop skips null slots, so an empty slot means no write.
     */
    private BluetoothGatt[] mGattArr = new BluetoothGatt[4];
    /**
     * A single flag shared by the colour wheel, the brightness bar and the colour-temperature bar.
     * A throttled send on any one of them also blocks the other two for SEND_INTEVAL ms.
     */
    private boolean sendAble = true; // 是否可以继续给灯发送数据

    private LightEntity mLightEntity;
    private GroupEntity mGroupEntity;
    private String mPhotoName;
    private RadioGroup radioGroup;
    private TextView txt_connection;
    private Dialog connectingDialog;
    /**
     * isConnected follows the link and the UI state; isRealConnect becomes true only after the
     * password matches or ACTION_CORRECT_PW arrives, and becomes false on disconnect. The password
     * timeout reads isRealConnect.
     */
    private boolean isConnected, isRealConnect;
    private boolean isAlarm;//是否正在响铃
    private boolean builderIsShow = true;//选择是否停止报警的对话框是否展示
    private boolean isNeedToast = true;//连接失败是否需要弹出Toast
    private TextView txt_name, txt_menu;
    private LinearLayout lin_sideLight1, lin_sideLight2, lin_side, lin_colour_temp;
    private InductionSwitch switch1, sideSwitch1, sideSwitch2;
    private RelativeLayout rel_palette;
    private CamberedSeekBar2 csb;
    private SeekBar colourTempSeekBar, brightnessSeekBar;
    /**
     * For a single light both come from its entity. For a group each keeps the largest value among
     * the members, starting from 1 and 0, so the layout fits the most capable member.
     */
    private int recognizeInt = 1, sideCount = 0;//型号 以及 侧灯个数
    private String name;
    private int mFlag;
    private PwInputDialog mPwInputDialog;
    /**
     * Directory and file name of the pending camera photo. They are saved in onSaveInstanceState
     * so the camera result can still find the file.
     */
    private File mDir;
    /**
     * Loaded from the database in viewState, changed by the menu and by 14-byte state reports, and
     * passed to the menu so it shows the matching item.
     */
    private boolean isInductionOn;// 灯光感应是否开启
    /**
     * True while a state report selects the mode button, so the mode listener only shows the
     * reported mode and sends nothing back to the light.
     */
    private boolean isReporting;
    private CtrlMenuPopupWindow pop_menu;
    private SelectPicPopupWindow popupWindow;
    /**
     * Parallel to mGattArr: index i holds the write characteristic of link i, or null when the
     * service was not found.
     */
    private BluetoothGattCharacteristic[] mCharacteristics;

    private LinearLayout controlLlHead;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 1 and 3 both only check the main switch; Timer tasks post them so that
                // the switch is changed on the main thread.
                case 1:       //RGB模式
                    switch1.setChecked(true);
                    break;

                // Shows the head area before setViewVisibility, which hides it again for types 1
                // and 2 and for any type it does not list. The menu is then refreshed, because it
                // depends on whether the custom mode is active.
                case 2:      //设置隐藏显示
                    controlLlHead.setVisibility(View.VISIBLE);
                    setViewVisibility();
                    // 配置主菜单,以供其它操作
                    if (mFlag == FLAG_LIGHT) {
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
                    }
                    break;

                case 3: // 打开灯开关
                    switch1.setChecked(true);
                    break;

                case 4: // 停止报警？
                    // builderIsShow lets only one alarm question open at a time; both buttons of
                    // that dialog set it back to true.
                    if (builderIsShow) {
                        builderIsShow = false;
                        isStopAlarmDialog();
                    }
                    break;

                case 5:
                    break;

                case 6: //停止报警
                    //发送停止报警数据
                    for (BluetoothGatt gatt : mGattArr) {
                        if (gatt != null) {
                            LeUtil.sendMsg(gatt, DATA_ALARM_OFF, LeUtil.FLAG_DEFAULT);
                        }
                    }
                    break;

                case 7: //更新界面
                    // Picks the colour for the wheel centre. A single light shows its stored
                    // colour while on and gray otherwise. A group takes the colour of the last
                    // filled slot, and the line below turns it gray when the light is off.
                    LightDB db = new LightDB(mContext);
                    int color = 0xFFFFFF;
                    switch (mFlag) {
                        case FLAG_LIGHT: // 如果是单灯
                            int defaultColor = Color.GRAY;
                            if (isLightTurnOn == 1) {//灯是打开时
                                color = db.selectColor(mLightEntity.mac);
                            } else {
                                color = defaultColor;
                            }
                            break;

                        case FLAG_GROUP:     // 如果是组控制界面
                        default:
                            // Later slots overwrite earlier ones, so with lights in slots 0 and 2
                            // the colour of slot 2 is shown. When no slot is filled, color stays
                            // 0xFFFFFF.
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    color = db.selectColor(mGattArr[i].getDevice().getAddress());
                                }
                            }
                            break;
                    }
                    csb.setCenterColor(isLightTurnOn == 1 ? color : Color.GRAY);
                    db.close();
                    break;
            }
        }
    };

    /**
     * Takes the local broadcasts listed in makeFilter, which are delivered on the main thread, and
     * handles only those about this screen's light or group members.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @SuppressLint("ResourceType")
        @Override
        public void onReceive(Context context, Intent intent) {
            String macAddress = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
            // A single light accepts only its own MAC, and a group only MACs in its child list;
            // other MACs return before any action is handled.
            switch (mFlag) {
                case FLAG_LIGHT:
                    if (!macAddress.equals(mLightEntity.getMac())) {
                        return;
                    }
                    break;

                case FLAG_GROUP:     // 如果是组情况
                    if (!mGroupEntity.getChildren().contains(macAddress)) {
                        return;
                    }
                    break;
            }

            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                // Only the flag is set here. The name colour, switches and menu change later in
                // handleConnect, once the password is accepted.
                isConnected = true;
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
                // A group screen ignores disconnects, so its slots and switch stay as they are.
                if (mFlag == FLAG_LIGHT) {
                    txt_name.setTextColor(Color.GRAY);
                    isConnected = false;
                    isRealConnect = false;
                    switch1.setEnabled(isConnected);
                    txt_connection.setText(R.string.control_disconnected);

                    pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                }

            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if (mFlag == FLAG_LIGHT) {
                    // Fetches the link again and, when the service is present, binds the write
                    // characteristic. Without it the characteristic-based sends for slot 0 have no
                    // target.
                    mGattArr[0] = LeUtil.getGatt(macAddress);
                    if (mGattArr[0] != null) {
                        BluetoothGattService gattService = mGattArr[0].getService(uuid_service);
                        if (gattService != null) {
                            mCharacteristics[0] = gattService.getCharacteristic(uuid_char1);
                        }
                    }
                } else if (mFlag == FLAG_GROUP) {
                    // The newly discovered link goes back into the slot its device already holds,
                    // or else into the first empty slot, and the receiver returns right after,
                    // whether or not a link was found. When all four slots are taken by other
                    // devices, the device is not tracked.
                    if (!mGroupEntity.getChildren().contains(macAddress)) {
                        return;
                    }
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] == null || mGattArr[i].getDevice().getAddress().equals(macAddress)) {
                            try {
                                mGattArr[i] = LeUtil.getGatt(macAddress);
                                if (mGattArr[i] != null) {
                                    BluetoothGattService gattService = mGattArr[i].getService(uuid_service);
                                    if (gattService != null) {
                                        mCharacteristics[i] = gattService.getCharacteristic(uuid_char1);
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                }
            } else if (ACTION_CORRECT_PW.equals(intent.getAction())) {// 用户输入了正确的连接密码
                // The password was confirmed elsewhere, so the same connect handling as a locally
                // matched password runs.
                isRealConnect = true;
                handleConnect();
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                // Only a single-light screen parses incoming data; group members' data is ignored.
                if (mFlag == FLAG_LIGHT) {
                    byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                    if (data != null) {
                        handleData(macAddress, data);
                        // Builds a hex dump for the log, for example the bytes 0xB8 0x0A become
                        // "B8 0A ".
                        StringBuilder sb = new StringBuilder(data.length);
                        for (byte byteChar : data) {
                            sb.append(String.format("%02X ", byteChar));
                        }
                        Log.i(TAG, "收到数据：" + sb.toString());
                    }
                }

            }
        }
    };

    /**
     * Posted by showConnectingDialog with a 5000 ms delay and removed by handleConnect. When it
     * runs, it shows a failure toast if still not connected, unless isNeedToast was cleared by
     * cancelling the password dialog.
     */
    private final Runnable connRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnected) {   //超时后仍未连接上
                if (isNeedToast) {
                    Utoast.show(mContext, R.string.control_toast_connec_fail);
                }
            }
            // Clearing isNeedToast suppresses only this one toast; it is set back to true for the
            // next attempt.
            isNeedToast = true;
            dismissConnectingDialog();
        }
    };

    /**
     * Shared by the main switch and both side switches, told apart by view id. Each change starts
     * its own Timer thread, which writes the on or off frame to every filled slot and saves the
     * state per MAC.
     */
    private InductionSwitch.OnChangeListener mChangeListener = new InductionSwitch.OnChangeListener() {
        @Override
        public void onChange(InductionSwitch switcyBox, final boolean isChecked) {
            switch (switcyBox.getId()) {
                case R.id.control_switch_induction: //灯开关
                    //将指令放入子线程中执行，避免耗时操作堵塞ui线程
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            // The on state is stored as checked for every slot whatever sendMsg
                            // returns. Message 7 then repaints the wheel centre, gray when
                            // switched off.
                            byte[] data = isChecked ? DATA_TURN_ON : DATA_TURN_OFF;
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    boolean lastSuccess = LeUtil.sendMsg(mGattArr[i], data, LeUtil.FLAG_DEFAULT);
                                    String macAddress = mGattArr[i].getDevice().getAddress();
                                    Log.e(TAG, "开关：" + lastSuccess);
                                    isLightTurnOn = (byte) (isChecked ? 1 : 0);
                                    db.updateturnOn(macAddress, isLightTurnOn);
                                }
                            }
                            mHandler.sendEmptyMessage(7); //更新界面
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight1:
                    //将指令放入子线程中执行，避免耗时操作堵塞ui线程
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            byte[] data = isChecked ? DATA_SIDE_ON1 : DATA_SIDE_OFF1;
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    boolean sent = LeUtil.sendMsg(mGattArr[i], data, LeUtil.FLAG_DEFAULT);
                                    String macAddress = mGattArr[i].getDevice().getAddress();
                                    Log.e(TAG, "开关：" + sent);
                                    // A side light is stored as on only when it was checked and
                                    // the write returned true, so a failed write saves 0.
                                    isSide01 = (byte) (isChecked && sent ? 1 : 0);
                                    db.updateSideIsOpen1(macAddress, isSide01);
                                }
                            }
                            db.close();
                        }
                    }, 0);

                    break;
                case R.id.control_switch_sidelight2:
                    //将指令放入子线程中执行，避免耗时操作堵塞ui线程
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            byte[] data = isChecked ? DATA_SIDE_ON2 : DATA_SIDE_OFF2;
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    boolean sent = LeUtil.sendMsg(mGattArr[i], data, LeUtil.FLAG_DEFAULT);
                                    String macAddress = mGattArr[i].getDevice().getAddress();
                                    Log.e(TAG, "开关：" + sent);
                                    isSide02 = (byte) (isChecked && sent ? 1 : 0);
                                    db.updateSideIsOpen2(macAddress, isSide02);
                                }
                            }
                            db.close();
                        }
                    }, 0);

                    break;
            }
        }
    };

    // 自定义popup menu 监听
    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu is dismissed after any item. Connect and disconnect act only on a single
            // light; a group screen does nothing for them.
            switch (v.getId()) {
                case R.id.action_change_picture:
                    Log.e(TAG, "action_change_picture");
                    popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.action_connect:
                    // The service's reconnect timer is stopped before a manual connect. A result
                    // of 4 shows the connect-full toast; any other result shows the waiting dialog
                    // and starts its timeout.
                    MainActivity.mLeService.stopReconnTimer();
                    if (MainActivity.mLeService.isBtEnabled()) {
                        switch (mFlag) {
                            case FLAG_LIGHT:
                                String mac = mLightEntity.getMac();
                                int result = MainActivity.mLeService.connect(mac);
                                if (result == 4) {
                                    Utoast.show(mContext, R.string.control_connect_full);
                                } else {
                                    showConnectingDialog();
                                }
                                break;
                        }
                    } else {
                        Utoast.show(mContext, R.string.control_toast_bt_disenabled);
                    }

                    break;
                case R.id.action_disconnect:
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            // The MAC is removed from the auto-connect table before the link is
                            // closed, so it is not listed for automatic reconnection.
                            String mac = mLightEntity.getMac();

                            ConnectDB db = new ConnectDB(mContext);
                            db.deleteMac(mac);
                            db.close();

                            MainActivity.mLeService.disconnect(mac);
                            break;
                    }
                    break;
                case R.id.action_turn_on:
                    // Requires a filled slot 0. The sensor setting is written to the light, stored
                    // as 1 or 0, and the menu is rebuilt to offer the opposite item. A group only
                    // refreshes its menu.
                    if (mFlag == FLAG_LIGHT) {
                        isInductionOn = true;
                        LeUtil.sendMsg(mGattArr[0], DATA_INDUCTION_ON, LeUtil.FLAG_DEFAULT);
                        LightDB db = new LightDB(mContext);
                        db.updateInduction(mGattArr[0].getDevice().getAddress(), 1);
                        db.close();
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);// 组连接时不能自动连接，同时改变菜单
                    }
                    break;
                case R.id.action_turn_off:
                    if (mFlag == FLAG_LIGHT) {
                        isInductionOn = false;
                        LeUtil.sendMsg(mGattArr[0], DATA_INDUCTION_OFF, LeUtil.FLAG_DEFAULT);
                        LightDB db = new LightDB(mContext);
                        db.updateInduction(mGattArr[0].getDevice().getAddress(), 0);
                        db.close();
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);// 组连接时不能自动连接，同时改变菜单
                    }
                    break;
            }
            pop_menu.dismiss();
        }
    };


    /**
     * Listener of the colour wheel. While the finger moves, frames go out at most once per
     * SEND_INTEVAL. On release, the final colour is sent 75 ms later, so the light ends on the
     * colour under the finger.
     */
    private CamberedSeekBar2.OnColorChangedListener mColorChangedListener = new CamberedSeekBar2.OnColorChangedListener() {
        @Override
        public void onColorChange(int color) {
            // Example: with touch events every 10 ms, the first event sends and sets sendAble to
            // false, the next seven are dropped, and the Timer sets it back after 75 ms. White
            // mode sends nothing, because its frame carries no colour.
            if (sendAble && mCurrentMode != MODE_WHITE) {   // 避免组模式发送次数过多
                sendAble = false;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        sendAble = true;
                        timer.cancel();
                    }
                }, SEND_INTEVAL); //避免发送间隔太短，灯控是单片机，加一个延时
                // Each channel from 0 to 255 is narrowed to a byte that keeps the same bits. For
                // color 0xFFC86400, mR is 0xC8 (−56 as a Java byte), mG is 0x64 and mB is 0x00.
                mR = (byte) Color.red(color);
                mG = (byte) Color.green(color);
                mB = (byte) Color.blue(color);
                Log.d(TAG, "onColorChange() - "
                        + String.format("color=#%08x r=0x%02x g=0x%02x b=0x%02x", color, mR, mG, mB));

                // The colour frame carries the three channels and the current brightness, and goes
                // through each slot's bound characteristic.
                final byte[] data = {(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                LightDB db = new LightDB(mContext);
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                        String macAddress = mGattArr[i].getDevice().getAddress();
                        db.updateColor(macAddress, color);
                        db.updateturnOn(macAddress, isLightTurnOn);
                    } else {
                        Log.d(TAG, "mGattArr[" + i + "] is null");
                    }
                }
                // Each slot's colour and current on state are saved before message 3 checks the
                // switch.
                mHandler.sendEmptyMessage(3);
                db.close();
            }
        }

        @Override
        public void onStartTrackingTouch(int color) {
        }

        @Override
        public void onStopTrackingTouch(int color) { //松手刷新最后一次数据
            // The release frame is sent from a Timer thread after one SEND_INTEVAL, so it does not
            // follow straight on a throttled frame.
            if (mCurrentMode != MODE_WHITE) {
                mR = (byte) Color.red(color);
                mG = (byte) Color.green(color);
                mB = (byte) Color.blue(color);
                final byte[] data = {(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};// 传过去灯亮的指令
                final int mColor = color;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LightDB db = new LightDB(mContext);
                        for (int i = 0; i < mGattArr.length; i++) {
                            if (mGattArr[i] != null) {
                                boolean sent = LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                                // Here the on state follows the write's result, so a failed write
                                // stores the light as off.
                                isLightTurnOn = (byte) (sent ? 1 : 0);
                                String macAddress = mGattArr[i].getDevice().getAddress();
                                db.updateColor(macAddress, mColor);
                                db.updateturnOn(macAddress, isLightTurnOn);
                            }
                        }
                        db.close();
                        mHandler.sendEmptyMessage(1);
                    }
                }, SEND_INTEVAL);
            }
        }
    };

    // 三个圆形按键的对应事件
    private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Handles only the preset group colortemp_rg. Each button sets a fixed brightness and
            // colour temperature: radio0 15/10, radio1 10/10, radio2 7/10, radio3 2/10, radio4
            // 0/20; an unknown id keeps mBrightness and colorTemp.
            if (group.getId() == R.id.colortemp_rg) {
                byte brightness = mBrightness;
                byte temperature = colorTemp;
                switch (checkedId) {
                    case R.id.radio0://容易确定UI从最亮->最暗定义为上右左下,圆形按键顺序为 右、左、下、上
                        brightness = (byte) 0x0f;
                        temperature = (byte) 0x0a;
                        break;
                    case R.id.radio1:
                        brightness = (byte) 0x0a;
                        temperature = (byte) 0x0a;
                        break;
                    case R.id.radio2:
                        brightness = (byte) 0x07;
                        temperature = (byte) 0x0a;
                        break;
                    case R.id.radio3:
                        brightness = (byte) 0x02;
                        temperature = (byte) 0x0a;
                        break;
                    case R.id.radio4:
                        brightness = (byte) 0x0;
                        temperature = (byte) 0x14;
                        break;
                }
                // Moving the sliders from code sends nothing; the preset's own frame follows.
                brightnessSeekBar.setProgress(brightness);
                colourTempSeekBar.setProgress(temperature);

                // The preset goes only into the frame and the sliders; mBrightness, colorTemp and
                // the database keep their previous values.
                byte data[] = {(byte) 0xB8, 6, 1, brightness, temperature};//发送数据
                Log.e(TAG, "圆形按键：" + DataUtil.arrayToStr(data));
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                    }
                }
            }
        }
    };

    /**
     * Mode buttons. Each choice reconfigures the layout through message 2 and, unless a state
     * report made it, sends a frame that turns the light on in the new mode.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            byte[] data;
            switch (checkedId) {
                // Default colour mode: shows the palette and loads the colour to send from the
                // database, then turns the lights on with it unless a state report caused this
                // change.
                case R.id.control_radio_default:   //Rgb模式
                    csb.setVisiable();

                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.VISIBLE);
                    mCurrentMode = MODE_DEFAULT;
                    csb.setColorEnabled(true);
                    csb.useDefault(R.mipmap.control_palette02);
                    lin_colour_temp.setVisibility(View.GONE);

                    String macAddress;
                    LightDB db = new LightDB(mContext);
                    switch (mFlag) {
                        // A single light takes colour and brightness from its own record; a group
                        // takes only the colour, from the last filled slot, and keeps the current
                        // mBrightness.
                        case FLAG_LIGHT: // 如果是单灯
                            macAddress = mLightEntity.mac;
                            int color = db.selectLight(macAddress).getColor();
                            mBrightness = (byte) db.selectLight(macAddress).getBright();
                            mR = (byte) Color.red(color);
                            mG = (byte) Color.green(color);
                            mB = (byte) Color.blue(color);
                            break;
                        case FLAG_GROUP: // 如果是组连接
                        default:
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    macAddress = mGattArr[i].getDevice().getAddress();
                                    int mColor = db.selectColor(macAddress);
                                    mR = (byte) Color.red(mColor);
                                    mG = (byte) Color.green(mColor);
                                    mB = (byte) Color.blue(mColor);
                                }
                            }
                            break;
                    }

                    db.close();
                    // 发送数据，令灯亮
                    data = new byte[]{(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                    // With isReporting set nothing is written and the switch is left alone; the on
                    // state and the repaint of message 7 happen in both cases.
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] != null && !isReporting) {
                            LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                            switch1.setChecked(true);
                        }

                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    break;

                case R.id.control_radio_custom://调色板模式
                    csb.setVisiable();

                    // Custom palette mode sends the colour that is already held in mR, mG and mB,
                    // without reading the database.
                    mCurrentMode = MODE_CUSTOM;
                    mHandler.sendEmptyMessage(2);
                    csb.setColorEnabled(true);
                    lin_colour_temp.setVisibility(View.GONE);
                    data = new byte[]{(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            String icon = mLightEntity.getIcon();
                            // An icon path shorter than 3 characters counts as no picture, so the
                            // picture chooser opens instead of the palette image.
                            if (icon != null && icon.length() >= 3) {
                                // 设置背景图片
                                csb.setTargetImage(icon);
                            } else {
                                Log.e(TAG, "icon == null || icon.length() < 3");
                                popupWindow.showAtLocation((View) findViewById(R.id.control),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                            // A single light is written only while connected; if it is not
                            // connected, the switch and on state stay as they are.
                            if (isConnected) {
                                LeUtil.sendMsg(mGattArr[0], data, LeUtil.FLAG_DEFAULT);
                                switch1.setChecked(true);
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        // A group uses the group's own icon, then writes the colour to each filled
                        // slot and marks the lights on, whatever the writes return.
                        case FLAG_GROUP:
                            String icon2 = mGroupEntity.getIcon();
                            if (icon2 == null || icon2.length() < 3) {// 如果组背景图片为null
                                popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            } else {
                                // 设置背景图片
                                csb.setTargetImage(icon2);
                            }
                            // 发送数据，令灯亮
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    LeUtil.sendMsg(mGattArr[i], data, LeUtil.FLAG_DEFAULT);
                                    switch1.setChecked(true);
                                }
                            }
                            isLightTurnOn = 1;
                            mHandler.sendEmptyMessage(7);

                            break;
                    }
                    break;

                case R.id.control_radio_white:   //常光模式

                    // White mode hides the palette and disables colour picking on the wheel; the
                    // frame depends on the light type below.
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.GONE);
                    mCurrentMode = MODE_WHITE;
                    csb.setColorEnabled(false);

                    byte[] data2 = null;

                    // The white-mode frame depends on the light type. Type 3 sends a full white
                    // colour frame, while types 1, 2, 4, 5 and 6 send a brightness and
                    // colour-temperature frame (type 1 with temperature 0).
                    switch (recognizeInt) {
                        case 3:   //常光
                            data2 = new byte[]{(byte) 0xB8, 1, (byte) 255, (byte) 255, (byte) 255, mBrightness, 8};
                            break;

                        case 4://双色灯和小吸顶灯
                        case 6:
                            if (mFlag == FLAG_LIGHT) {
                                LightDB db2 = new LightDB(mContext);
                                mBrightness = (byte) db2.selectLight(mLightEntity.mac).getBright();
                                colorTemp = (byte) db2.selectColorTemp(mLightEntity.mac);
                                db2.close();
                                // 照顾界面
                                brightnessSeekBar.setProgress(mBrightness);
                                colourTempSeekBar.setProgress(colorTemp);
                            }
                            data2 = new byte[]{(byte) 0xB8, 6, 1, mBrightness, colorTemp};
                            break;

                        case 5:    //doyou灯
                            if (mFlag == FLAG_LIGHT) {
                                LightDB db2 = new LightDB(mContext);
                                mBrightness = (byte) db2.selectLight(mLightEntity.mac).getBright();
                                colorTemp = (byte) db2.selectColorTemp(mLightEntity.mac);
                                db2.close();
                                // 照顾界面
                                brightnessSeekBar.setProgress(mBrightness);
                                colourTempSeekBar.setProgress(colorTemp);
                            }
                            data2 = new byte[]{(byte) 0xB8, 6, 1, mBrightness, colorTemp};
                            break;

                        case 1://白色戏水灯
                        case 2://rgb+双色灯
                            data2 = new byte[]{(byte) 0xB8, 6, 1, mBrightness, (byte) (recognizeInt == 1 ? 0 : colorTemp)};
                            break;
                    }

                    // Only type 5 shows the colour-temperature bar when entering white mode;
                    // setViewVisibility gives the same rule.
                    if (recognizeInt == 5) {
                        lin_colour_temp.setVisibility(View.VISIBLE);
                    }

                    // A single light sends only when connected and not reporting. A group sends to
                    // every slot, and the stored on state ends up as the result of the last filled
                    // slot's write.
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            if (isConnected && !isReporting) {
                                LeUtil.sendMsg(mGattArr[0], data2, LeUtil.FLAG_DEFAULT);
                                switch1.setChecked(LeUtil.sendMsg(mGattArr[0], data2, LeUtil.FLAG_DEFAULT));
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(3);
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        case FLAG_GROUP:
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    isLightTurnOn = (byte) (LeUtil.sendMsg(mGattArr[i], data2, LeUtil.FLAG_DEFAULT) ? 1 : 0);
                                }
                            }
                            mHandler.sendEmptyMessage(3);
                            mHandler.sendEmptyMessage(7);

                            break;
                    }

                    break;
            }
        }
    };

    private View.OnClickListener popupMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Camera and album both need all three storage and camera permissions; otherwise the
            // tips dialog offers the settings page.
            popupWindow.dismiss();
            switch (view.getId()) {
                case R.id.text_camera:
                    if (checkPermissions()) {
                        takePhoto();
                    } else {
                        showPermissionTips();
                    }
                    break;
                case R.id.text_album:
                    if (checkPermissions()) {
                        popupWindow.dismiss();
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } else {
                        showPermissionTips();
                    }
                    break;
            }
        }
    };

    // 亮度控制条监听器
    private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarlListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {  //停止滑动
            // The final brightness goes out 150 ms after release on a Timer thread, one
            // SEND_INTEVAL later than a throttled frame would.
            final int progress = seekBar.getProgress();
            new Timer().schedule(new TimerTask() {
                public void run() {
                    sendBrightnessData(progress, true);
                }
            }, SEND_INTEVAL * 2);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {    //开始滑动
            // Touching the bar sends the current value at once, before any throttling.
            int progress = seekBar.getProgress();
            sendBrightnessData(progress, true);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user are sent, throttled by sendAble; setProgress called from code
            // passes fromUser false and sends nothing.
            if (fromUser && sendAble) {
                sendAble = false;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        sendAble = true;
                        timer.cancel();
                    }
                }, SEND_INTEVAL); //避免发送间隔太短，灯控是单片机，加一个延时
                sendBrightnessData(progress, true);
            }
        }
    };

    // 色温条监听器
    private final SeekBar.OnSeekBarChangeListener mColorTempSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // As on the brightness bar, setProgress calls made from code are not sent.
            if (fromUser && sendAble) {
                sendAble = false;
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        sendAble = true;
                        timer.cancel();
                    }
                }, SEND_INTEVAL);
                // The frame pairs the new temperature with the current mBrightness; the database
                // is written only on release.
                colorTemp = (byte) progress;
                byte data[] = {(byte) 0xB8, 6, 1, mBrightness, colorTemp};
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {//开始滑动
            // Touching the bar sends its current value at once.
            colorTemp = (byte) seekBar.getProgress();
            byte data[] = {(byte) 0xB8, 6, 1, mBrightness, colorTemp};
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the frame is sent again and, for each filled slot, the temperature and
            // the on state are saved.
            colorTemp = (byte) seekBar.getProgress();
            byte data[] = {(byte) 0xB8, 6, 1, mBrightness, colorTemp};
            Log.e(TAG, "onStopTrackingTouch -- recognizeInt = " + recognizeInt + ", mCurrentMode = " + mCurrentMode);
            LightDB db = new LightDB(mContext);
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                    String macAddress = mGattArr[i].getDevice().getAddress();
                    isLightTurnOn = 1;
                    // 保存到数据库
                    db.updateColorTemp(macAddress, colorTemp);
                    db.updateturnOn(macAddress, isLightTurnOn);
                    mHandler.sendEmptyMessage(3);
                    mHandler.sendEmptyMessage(7);
                }
            }
            db.close();
        }
    };

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the title feature must be requested before setContentView,
        // mCharacteristics must exist before the init methods fill it, and pop_menu is created in
        // initView, so the menu update has to come after initView.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏要放在上面才会生效
        setContentView(R.layout.activity_light_control);
        mContext = LightControlActivity.this;

        mCharacteristics = new BluetoothGattCharacteristic[4];
        if (savedInstanceState != null) {
            // A camera result can reach a recreated screen, which needs the photo's file.
            mDir = (File) savedInstanceState.getSerializable("dir");
            mPhotoName = savedInstanceState.getString("photo_name");
        }
        Intent intent = getIntent();
        mFlag = intent.getIntExtra(FLAG_KEY, FLAG_LIGHT);
        switch (mFlag) {
            case FLAG_GROUP:
                // The group passed in the intent gives the name for the database lookup, and its
                // child list replaces the list held by the loaded record.
                GroupEntity group = intent.getParcelableExtra("com.tuner168.ble_light.entity.GroupEntity");
                GroupDB db = new GroupDB(getApplicationContext());
                mGroupEntity = db.selectGroupByName(group.getName());
                mGroupEntity.setChildren(group.getChildren());
                db.close();
                initGroupData();
                break;
            case FLAG_LIGHT:
                // The light record is reloaded from the database by MAC, but the connected state
                // comes from the passed entity.
                LightEntity light = intent.getParcelableExtra(LightEntity.KEY_PARCELABLE);
                LightDB db2 = new LightDB(getApplicationContext());
                mLightEntity = db2.selectLight(light.getMac());
                isConnected = light.isConnected();
                mLightEntity.setConnected(isConnected ? 1 : 0);
                db2.close();
                initLightData();
                break;
        }

        // Registered before initView, so broadcasts can arrive as soon as the main thread is free,
        // and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, makeFilter());
        initView();

        // 配置主菜单
        if (mFlag == FLAG_LIGHT) {
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        } else if (mFlag == FLAG_GROUP) {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen: the layout is rebuilt for the type and mode, then the
        // stored state is applied to the controls.
        setViewVisibility();
        viewState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the photo target across recreation, so that REQUEST_CAMERA can rebuild the file in
        // onActivityResult.
        outState.putSerializable("dir", mDir);
        outState.putString("photo_name", mPhotoName);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first closes an open menu and is consumed; otherwise the usual handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && pop_menu.isShowing()) {
            pop_menu.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Album and camera results start the crop
        // screen, and its REQUEST_FINISH result sets, saves and broadcasts the new picture.
        if (resultCode != RESULT_OK) {
            // 不做处理
        } else {
            switch (requestCode) {
                case REQUEST_ALBUM:
                    if (data != null) {
                        Uri uri = data.getData();
                        String path = null;  // 图片真实地址
                        // A URI without an authority is treated as a plain file path; any other
                        // URI is resolved through the media store's DATA column.
                        if (TextUtils.isEmpty(uri.getAuthority())) {
                            Log.i(TAG, "path=" + uri.getPath());
                            Intent intent = new Intent(LightControlActivity.this, CropImageActivity.class);
                            intent.putExtra(CropImageActivity.EXTRA_PATH, uri.getPath());
                            startActivityForResult(intent, REQUEST_FINISH);
                        } else {
                            Cursor cursor = getContentResolver().query(uri,
                                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            if (cursor == null) {
                                return;
                            }
                            // A URI with no row or no DATA column names no picture file.
                            boolean found = cursor.moveToFirst(); //光标移动至开头 获取图片路径
                            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            // A URI with no row or no DATA column names no picture file.
                            if (!found || index < 0) {
                                cursor.close();
                                return;
                            }
                            path = cursor.getString(index);
                            cursor.close();
                            Log.i(TAG, "path=" + path);
                            Intent intent = new Intent(LightControlActivity.this, CropImageActivity.class);
                            intent.putExtra(CropImageActivity.EXTRA_PATH, path);
                            startActivityForResult(intent, REQUEST_FINISH);
                        }
                    }
                    break;
                case REQUEST_CAMERA:
                    // Rebuilds the photo path from mDir and mPhotoName, which takePhoto set or
                    // onCreate restored.
                    File file = new File(mDir, mPhotoName);
                    Intent intent = new Intent(LightControlActivity.this, CropImageActivity.class);
                    intent.putExtra(CropImageActivity.EXTRA_PATH, file.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_FINISH);
                    break;
                case REQUEST_FINISH:
                    // The crop result carries the saved path. The picture is stored on the light
                    // or the group, and ACTION_ICON_CHANGED names the light's MAC or the group id.
                    if (data != null) {
                        String savePath = data.getStringExtra(CropImageActivity.EXTRA_PATH);
                        csb.setTargetImage(savePath);
                        Intent intent2 = new Intent(ACTION_ICON_CHANGED);
                        switch (mFlag) {
                            case FLAG_LIGHT:
                                mLightEntity.setIcon(savePath);
                                LightDB db = new LightDB(getApplicationContext());
                                db.updateIcon(mLightEntity.getMac(), savePath);
                                db.close();
                                intent2.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mLightEntity.getMac());
                                break;
                            case FLAG_GROUP:
                                mGroupEntity.setIcon(savePath);
                                GroupDB db2 = new GroupDB(getApplicationContext());
                                db2.updateIcon(mGroupEntity.getName(), savePath);
                                db2.close();
                                intent2.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                                break;
                        }
                        intent2.putExtra(EXTRA_ICON, savePath);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent2);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 设置控件显示
    private void setViewVisibility() {
        // All three areas are hidden first, then shown per light type. Types 1 and 2 keep the head
        // and palette hidden, and only type 2 shows the colour-temperature bar.
        controlLlHead.setVisibility(View.GONE);
        lin_colour_temp.setVisibility(View.GONE);
        rel_palette.setVisibility(View.GONE);
        switch (recognizeInt) {
            case 2:  // RGB加双色温
                lin_colour_temp.setVisibility(View.VISIBLE);
                break;

            case 3:   //常光
            case 4:   //双色温
                controlLlHead.setVisibility(View.VISIBLE);
                rel_palette.setVisibility(View.VISIBLE);
                lin_colour_temp.setVisibility(View.GONE);

                break;
            case 5:    //doyou灯
                // Type 5 shows the colour-temperature bar only in white mode. Example: type 5 in
                // white mode shows the head and the temperature bar, and the palette is hidden
                // again below.
                if (mCurrentMode == MODE_WHITE) {
                    lin_colour_temp.setVisibility(View.VISIBLE);
                }
                controlLlHead.setVisibility(View.VISIBLE);
                rel_palette.setVisibility(View.VISIBLE);

                break;
            case 6:
                controlLlHead.setVisibility(View.VISIBLE);
                rel_palette.setVisibility(View.VISIBLE);
                lin_colour_temp.setVisibility(View.GONE);

                break;
        }

        // White mode hides the palette for every type.
        if (mCurrentMode == MODE_WHITE) {
            rel_palette.setVisibility(View.GONE);
        }

        // One side light shows only its switch; two show both switches and the side area; any
        // other count hides all three.
        switch (sideCount) {
            case 1:
                lin_sideLight1.setVisibility(View.VISIBLE);
                lin_sideLight2.setVisibility(View.GONE);
                lin_side.setVisibility(View.GONE);
                break;
            case 2:
                lin_sideLight1.setVisibility(View.VISIBLE);
                lin_sideLight2.setVisibility(View.VISIBLE);
                lin_side.setVisibility(View.VISIBLE);
                break;
            case 0:
            default:
                lin_sideLight1.setVisibility(View.GONE);
                lin_sideLight2.setVisibility(View.GONE);
                lin_side.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Loads colour, on state, side lights, brightness and colour temperature from the database for
     * each filled slot, so the last filled slot wins for a group. With no filled slot the fields
     * keep their previous values.
     */
    private void viewState() {
        LightDB db2 = new LightDB(LightControlActivity.this);
        for (int i = 0; i < mGattArr.length; i++) {
            if (mGattArr[i] != null) {
                String macAddress = mGattArr[i].getDevice().getAddress();

                LightEntity light = db2.selectLight(macAddress);
                int color = light.getColor();
                mR = (byte) Color.red(color);
                mG = (byte) Color.green(color);
                mB = (byte) Color.blue(color);
                isLightTurnOn = (byte) light.getTurnOn();
                isSide01 = (byte) light.getSideisopen1();
                isSide02 = (byte) light.getSideisopen2();
                mBrightness = (byte) light.getBright();

                // 获取冷暖值
                colorTemp = (byte) db2.selectColorTemp(macAddress);
            }
        }

        // A group's menu is built without auto-connect; a single light reads its sensor setting
        // first, so the menu shows the right item.
        if (mFlag != FLAG_LIGHT) {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
        } else {
            isInductionOn = db2.selectInduction(mLightEntity.mac); // 更新灯光感应状态
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        }
        // UI赋值
        switch1.setChecked(isLightTurnOn == 1);
        sideSwitch1.setChecked(isSide01 == 1);
        sideSwitch2.setChecked(isSide02 == 1);
        brightnessSeekBar.setProgress(mBrightness);
        // The colour-temperature bar is set only where it can be seen in white mode, for types 2
        // and 5.
        if (mCurrentMode == MODE_WHITE && (recognizeInt == 2 || recognizeInt == 5)) {
            colourTempSeekBar.setProgress(colorTemp);
        }
        mHandler.sendEmptyMessage(7); //刷新界面
        db2.close();
    }

    /**
     * Reads the type and side count that setViewVisibility uses, binds slot 0 and its
     * characteristic, and asks the light for its state. Any exception is printed, leaving the
     * defaults in place.
     */
    private void initLightData() {
        try {
            recognizeInt = mLightEntity.type;
            sideCount = mLightEntity.getSideLight();
            Log.i(TAG, "initLightData() - 灯泡类型[" + recognizeInt + "] 侧灯个数[" + sideCount + "]");
            name = mLightEntity.getName();
            isConnected = mLightEntity.isConnected();
            mGattArr[0] = LeUtil.getGatt(mLightEntity.getMac());
            if (mGattArr[0] != null) {
                BluetoothGattService gattService = mGattArr[0].getService(uuid_service);
                if (gattService != null) {
                    mCharacteristics[0] = gattService.getCharacteristic(uuid_char1);
                }
                // A state report that later arrives with data[1] equal to 10 is applied by
                // setCurrentState.
                LeUtil.sendMsg(mGattArr[0], DATA_READ_STATE, LeUtil.FLAG_ALARM);   //获取灯的状态
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the open service links whose MAC is in the group, while taking the highest type and
     * side count among them. Example: members of types 2 and 5 with 0 and 1 side lights give type
     * 5 and one side light.
     */
    private void initGroupData() {
        try {
            name = mGroupEntity.getName();
            List<String> children = mGroupEntity.getChildren();
            List<BluetoothGatt> gattList = new ArrayList<BluetoothGatt>();
            for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                if (gatt != null) {
                    String macAddress = gatt.getDevice().getAddress();
                    if (children.contains(macAddress)) {
                        LightDB db = new LightDB(this);
                        // recognizeInt and sideCount start at 1 and 0, so a group whose members
                        // are all of a lower stored value keeps these starting values.
                        if (recognizeInt < db.getRecognize(macAddress)) {
                            recognizeInt = db.getRecognize(macAddress);
                        }
                        if (sideCount < db.getSideCount(macAddress)) {
                            sideCount = db.getSideCount(macAddress);
                        }
                        db.close();
                        gattList.add(gatt);
                    }
                }
            }
            // Members take slots in the order of the service's link list, each with its
            // characteristic when the service is found.
            if (gattList.size() > 0) {
                for (int i = 0; i < gattList.size(); i++) {
                    mGattArr[i] = gattList.get(i);
                    BluetoothGattService gattService = mGattArr[i].getService(uuid_service);
                    if (gattService != null) {
                        mCharacteristics[i] = gattService.getCharacteristic(uuid_char1);
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        // Looks up and wires all views and builds the palette. lin_colour_temp and pop_menu are
        // assigned near the end, so nothing before that point may use them.
        controlLlHead = findViewById(R.id.control_ll_head);

        rel_palette = findViewById(R.id.control_relativeLayout_palette);
        lin_sideLight1 = this.findViewById(R.id.control_rel_sidelight1);
        lin_sideLight2 = this.findViewById(R.id.control_rel_sidelight2);
        lin_side = this.findViewById(R.id.lin_side);
        sideSwitch1 = this.findViewById(R.id.control_switch_sidelight1);
        sideSwitch2 = this.findViewById(R.id.control_switch_sidelight2);
        sideSwitch1.setOnChangeListener(mChangeListener);
        sideSwitch2.setOnChangeListener(mChangeListener);
        ImageView centerIv = new ImageView(this);
        int screenWidth = Uscreen.getScreenWidth(this);
        // The wheel is screen width by 0.6 of it and the centre image 0.74 by 0.595 of it. On a
        // 1080-pixel-wide screen that is 1080×648 and 799×642, as each product is cast to int.
        csb = new CamberedSeekBar2(this, (int) (1.00f * screenWidth),
                (int) (0.6f * screenWidth));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (1.00f * screenWidth),
                (int) (0.6f * screenWidth));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        csb.setLayoutParams(lp);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams((int) (0.74f * screenWidth),
                (int) (0.595f * screenWidth));
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerIv.setLayoutParams(lp2);
        centerIv.setImageResource(R.mipmap.control_palette_center);
        rel_palette.addView(csb);
        rel_palette.addView(centerIv);
        csb.setOnColorChangedListener(mColorChangedListener);
        //返回按钮
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_name = findViewById(R.id.control_txt_name);
        radioGroup = findViewById(R.id.control_radiogroup);
        switch1 = findViewById(R.id.control_switch_induction);
        txt_name.setText(name);
        // Only a disconnected single light gets a gray name; a group name always uses the primary
        // colour.
        if (!isConnected && mFlag != FLAG_GROUP) {
            txt_name.setTextColor(Color.GRAY);
        } else {
            txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        //修改灯的名字
        txt_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flavours open the name dialog and start the flash frame on every filled
                // slot; the dialog's buttons stop the flash again.
                switch (mFlag) {
                    case FLAG_LIGHT: // 灯
                        showEditNameDialog();
                        flash(true);
                        break;
                    case FLAG_GROUP: // 组
                        showEditNameDialog();
                        flash(true);
                        break;
                }
            }
        });

        switch1.setOnChangeListener(mChangeListener);

        radioGroup.setOnCheckedChangeListener(mCheckedChangeListener);

        // 初始化popup图片选择窗
        popupWindow = new SelectPicPopupWindow(mContext, popupMenuItemClickListener);

        brightnessSeekBar = findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarlListener);

        colourTempSeekBar = findViewById(R.id.color_temp_seekBar);
        colourTempSeekBar.setOnSeekBarChangeListener(mColorTempSeekBarChangeListener);

        txt_connection = (TextView) findViewById(R.id.control_txt_connection);

        // A group hides the connection text; a single light shows connected or disconnected, and
        // its bar starts from the stored colour temperature.
        if (mFlag == FLAG_LIGHT) {
            LightDB db2 = new LightDB(LightControlActivity.this);
            colorTemp = (byte) db2.selectColorTemp(mLightEntity.getMac());
            db2.close();
            if (mCurrentMode == MODE_WHITE && (recognizeInt == 2 || recognizeInt == 5)) {
                colourTempSeekBar.setProgress(colorTemp);
            }
            if (isConnected) {
                txt_connection.setText(R.string.control_connected);
            } else {
                txt_connection.setText(R.string.control_disconnected);
            }
        } else if (mFlag == FLAG_GROUP) {
            txt_connection.setVisibility(View.GONE);
        }
        txt_menu = findViewById(R.id.control_txt_menu);
        txt_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the menu text toggles the menu below it.
                if (pop_menu.isShowing()) {
                    pop_menu.dismiss();
                } else {
                    pop_menu.showAsDropDown(txt_menu);
                }
            }
        });

        // 初始化popup菜单
        initMenu();

        // Found only now; any code that runs before this line and uses lin_colour_temp finds it
        // null.
        lin_colour_temp =  this.findViewById(R.id.lin_color_temp);
        RadioGroup colortemp_rg = (RadioGroup) this.findViewById(R.id.colortemp_rg);
        colortemp_rg.setOnCheckedChangeListener(mCheckedChangeListener2);
    }

    // 初始化自定义menu
    private void initMenu() {
        // The menu items report to mMenuClickListener.
        pop_menu = new CtrlMenuPopupWindow(this, mMenuClickListener);
    }

    // 修改灯的名字的对话框
    @SuppressLint("ResourceType")
    private void showEditNameDialog() {
        // Names are cut to 15 characters. A blank name keeps the dialog open with a toast; a valid
        // one is saved, broadcast as ACTION_NAME_CHANGED and stops the flashing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.control_dialog_edit_name_title);
        final EditText edt = new EditText(this);
        edt.setTextColor(getResources().getColor(R.color.main_txt_color));
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        edt.addTextChangedListener(new MyTextWatcher(edt));
        builder.setView(edt);
        builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {// 设置确定按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = edt.getText().toString();
                // trim makes an input of only spaces count as empty.
                if (name == null || name.trim().length() <= 0) {
                    Utoast.show(mContext, R.string.group_add_group_null);
                    DialogUtil.keepDailog(dialog, true);
                } else {
                    Intent intent = new Intent(ACTION_NAME_CHANGED);
                    switch (mFlag) {
                        case FLAG_LIGHT: // 若当前是灯
                            txt_name.setText(name);
                            LightDB db = new LightDB(getApplicationContext());
                            db.updateName(mLightEntity.getMac(), name);
                            db.close();
                            mLightEntity.setName(name);
                            intent.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mLightEntity.getMac());
                            DialogUtil.keepDailog(dialog, false);
                            flash(false);
                            break;
                        case FLAG_GROUP: // 若当前是组
                            GroupDB db2 = new GroupDB(getApplicationContext());
                            // updateGroupName returns false when the name is taken; the dialog
                            // then stays open and nothing is broadcast.
                            boolean isUpdated = db2.updateGroupName(mGroupEntity.getName(), name);
                            db2.close();
                            if (!isUpdated) { // 组名已存在
                                DialogUtil.keepDailog(dialog, true);
                                Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
                                return;
                            } else {
                                txt_name.setText(name);
                            }
                            mGroupEntity.setName(name);
                            intent.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                            DialogUtil.keepDailog(dialog, false);
                            flash(false);

                            break;
                    }
                    // The broadcast carries the new name together with the MAC or the group id
                    // added above.
                    intent.putExtra(EXTRA_NAME, name);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {// 设置取消按钮
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.keepDailog(dialog, false);
                // Cancelling also stops the flash that was started when the dialog opened.
                for (BluetoothGatt gatt : mGattArr) {
                    if (gatt != null) {
                        LeUtil.sendMsg(gatt, DATA_FLASH_OFF, LeUtil.FLAG_DEFAULT);
                    }
                }
            }
        });
        builder.show();
    }

    // 闪烁效果
    private void flash(boolean isEdit) {
        // Writes the flash-on or flash-off frame to every filled slot.
        byte[] data = isEdit ? DATA_FLASH_ON : DATA_FLASH_OFF;
        for (BluetoothGatt gatt : mGattArr) {
            if (gatt != null) {
                LeUtil.sendMsg(gatt, data, LeUtil.FLAG_DEFAULT);
            }
        }
    }

    /**
     * Dispatches an incoming frame by its second byte: 2 goes to the password check, 11 asks
     * whether to stop the alarm, 10 applies a state report. Frames shorter than 3 bytes and other
     * values are ignored.
     */
    private void handleData(String mac, byte[] data) {
        if (data != null && data.length >= 3) {
            switch (data[1]) {
                case 2:
                    handlePw(mac, data);
                    break;

                case 11:  // 用户成功按下了按键
                    mHandler.sendEmptyMessage(4);
                    break;

                case 10:
                    Log.e(TAG, "Alarm Stop");
                    setCurrentState(mac, data);
                    break;
            }
        }
    }

    /**
     * Applies a state report of at least 9 bytes to the fields, controls and database; a 14-byte
     * report also carries colour temperature, sensor, alarm and both side lights. Shorter reports
     * are logged and dropped.
     */
    private void setCurrentState(final String macAddress, byte[] data) {
        LightDB db = new LightDB(getApplicationContext());
        int color = 0xFFFFFFFF;
        if (data.length < 9) {
            Log.e(TAG, "数据长度有误");
            db.close();
            return;
        }
        // check() calls the mode listener only when the selection actually changes. That
        // listener would send the colour still stored in the database, because the colour from
        // this report is written further down, so it sends nothing while isReporting is set.
        isReporting = true;
        if (data[7] == (byte) 0x00) {//彩灯
            // Bytes are masked to read as 0 to 255; for example 0xC8 is −56 as a byte and 200
            // after masking. A zero at index 7 selects the default colour mode, anything else
            // white mode.
            color = Color.rgb(data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF);
            radioGroup.check(R.id.control_radio_default);
        } else {
            radioGroup.check(R.id.control_radio_white);
        }
        isReporting = false;
        // The on state from index 3 is always saved; the colour is saved and shown only when index
        // 3 is 1, so a report from a light that is off keeps the last colour.
        db.updateturnOn(macAddress, data[3]); //更新是否亮的状态
        if (data[3] == 1) { //只有灯是亮的时候，才更新颜色
            db.updateColor(macAddress, color);
            mR = (byte) Color.red(color);
            mG = (byte) Color.green(color);
            mB = (byte) Color.blue(color);
            csb.setCenterColor(color); //更新中间圆图的颜色
            Log.i(TAG, "setCurrentState() - "
                    + String.format("color=#%06x r=0x%02x g=0x%02x b=0x%02x", color, mR, mG, mB));
        }
        // Brightness from index 8 is stored and shown; setProgress from code does not trigger a
        // brightness send.
        mBrightness = data[8];
        db.updateBright(macAddress, mBrightness);
        brightnessSeekBar.setProgress(data[8]); //更新亮度

        isLightTurnOn = data[3];
        switch1.setChecked(isLightTurnOn == 1);
        mHandler.sendEmptyMessage(7); //更新界面

        // Example 14-byte report: index 9 temperature, 10 sensor (1 is on), 11 alarm (1 asks to
        // stop), 12 and 13 the two side lights.
        if (data.length == 14) {
            colorTemp = data[9];
            db.updateColorTemp(macAddress, colorTemp);
            isInductionOn = data[10] == 1;
            db.updateInduction(macAddress, data[10]);// 保存灯光感应状态
            if (mFlag == FLAG_LIGHT) {
                mHandler.sendEmptyMessage(5);
                pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
            }
            // A ringing alarm opens the stop question through message 4, at most one dialog at a
            // time.
            isAlarm = data[11] == 1;
            if (isAlarm) { //正在响铃
                mHandler.sendEmptyMessage(4);
            }
            isSide01 = data[12];
            sideSwitch1.setChecked(isSide01 == 1);
            db.updateSideIsOpen1(macAddress, isSide01);
            isSide02 = data[13];
            sideSwitch2.setChecked(isSide02 == 1);
            db.updateSideIsOpen2(macAddress, isSide02);
            // The colour-temperature bar is updated for type 2, or for type 5 in white mode.
            if (recognizeInt == 2 || (mCurrentMode == MODE_WHITE && recognizeInt == 5)) {
                colourTempSeekBar.setProgress(colorTemp);
            }

            Log.e(TAG, "获取的亮度：" + data[8] + "，色温：" + colorTemp);
        }
        db.close();
    }

    /**
     * Compares the password reported by the light with the stored one. On a match it finishes the
     * connect; otherwise it asks the user. The connecting dialog is closed in both cases.
     */
    private void handlePw(String macAddress, byte[] data) {
        // Copies bytes 3 to 6; Arrays.copyOfRange pads with zeros when the frame is shorter, so a
        // 3-byte frame yields four zero bytes.
        byte[] pw = Arrays.copyOfRange(data, 3, 7);
        int mPw = DataUtil.decodePw(pw);
        LightDB db = new LightDB(getApplicationContext());
        String savedPw = db.selectPassword(macAddress);
        dismissConnectingDialog();
        Log.i(TAG, "校验连接密码");
        // The stored password must parse as a decimal int for this comparison.
        if (mPw == Integer.parseInt(savedPw)) {
            isRealConnect = true;
            handleConnect();
            // After a match, a state request goes out at once, the clock frame after 500 ms and
            // the alarm-state frame after 1000 ms, so the three writes are spaced out.
            final BluetoothGatt gatt = LeUtil.getGatt(macAddress);
            LeUtil.sendMsg(gatt, DATA_READ_STATE, LeUtil.FLAG_ALARM);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() { //自动校对一下灯上面的当前时间
                    byte[] data = DataUtil.getRtcData();
                    LeUtil.sendMsg(gatt, data, LeUtil.FLAG_ALARM);
                }
            }, 500);
            // A verified light is added to the auto-connect table.
            addToAutoList(macAddress);
            final int clockState = db.getClockState(macAddress);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // 同步闹钟状态
                    byte[] data = new byte[]{(byte) 0xB8, 5, 1, (byte) clockState};
                    LeUtil.sendMsg(gatt, data, LeUtil.FLAG_ALARM);
                }
            }, 1000);
        } else {
            // A mismatch opens the password dialog, unless one is already showing.
            showPwInputDialog(macAddress, mPw);
        }
        db.close();
    }

    /**
     * 取消显示连接等待框
     */
    private void dismissConnectingDialog() {
        // Safe to call when the dialog was never built or is already closed.
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * 处理连接成功事件
     */
    @SuppressLint("ResourceType")
    private void handleConnect() {
        // Enables all three switches, marks the light on and connected and repaints; a single
        // light also shows connected, cancels the connect timeout and refreshes its menu.
        sideSwitch1.setEnabled(true);
        sideSwitch2.setEnabled(true);
        txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        isConnected = true;
        switch1.setEnabled(true);
        isLightTurnOn = 1;
        switch1.setChecked(true);
        mHandler.sendEmptyMessage(7);
        if (mFlag == FLAG_LIGHT) {
            // 改变界面状态
            txt_connection.setText(R.string.control_connected);
            mHandler.removeCallbacks(connRunnable);

            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        }
    }

    /**
     * 添加一个mac地址到自动连接数据库
     */
    private void addToAutoList(String macAddress) {
        // On RESULT_FULL the table drops every MAC without an open link and tries the insert once
        // more; the second result is not checked.
        ConnectDB db = new ConnectDB(this);
        int result = db.insertMac(macAddress);
        switch (result) {
            case ConnectDB.RESULT_SUCCESS: // 插入数据库成功
                Log.i(TAG, macAddress + "成功插入自动连接数据库");
                break;
            case ConnectDB.RESULT_ALREADY_EXIST: // 记录已经存在
                Log.e(TAG, "自动连接数据库已存在" + macAddress);
                break;
            case ConnectDB.RESULT_FULL: // 数据库已满
                delFromAutoList(); // 删除无效连接
                db.insertMac(macAddress);
                Log.e(TAG, "自动连接数据库已满");
                break;
            case ConnectDB.RESULT_FAIL: // 插入失败
                Log.e(TAG, macAddress + "插入自动连接数据库失败");
                break;
        }
        db.close();
    }

    /**
     * 清理自动连接数据库
     */
    private void delFromAutoList() {
        // Keeps only MACs that have an open link in the service's list and deletes every other
        // stored MAC.
        ConnectDB db = new ConnectDB(this);
        List<String> addressList = db.selectAllMac();
        List<String> allConnected = new ArrayList<String>();
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
            if (gatt != null) {
                try {
                    allConnected.add(gatt.getDevice().getAddress()); // 已连接设备
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A null or empty table leaves nothing to delete.
        if (addressList != null && addressList.size() > 0) {
            for (String macAddress : addressList) {
                if (!allConnected.contains(macAddress)) {
                    db.deleteMac(macAddress);
                }
            }
        }

        db.close();
    }

    // 显示灯连接密码输入框dialog
    private void showPwInputDialog(String macAddress, int pw) {
        // Only one dialog exists at a time: a second call while it is showing does nothing, and
        // the dismiss listener clears the field for the next one.
        if (mPwInputDialog == null) {
            mPwInputDialog = new PwInputDialog(mContext, macAddress, pw);
            mPwInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPwInputDialog = null;
                }
            });

            mPwInputDialog.setListener(new PwInputDialog.OnClickListener() {

                @Override
                public void onTimeChanged(PwInputDialog dialog, int time) {
                    // A negative time means the countdown ended; the light is disconnected unless
                    // a correct password was confirmed meanwhile.
                    if (time < 0 && mLightEntity != null && !isRealConnect) {// 超时未输入密码，则断开连接
                        Log.e(TAG, "倒计时结束，尚未输入正确密码，断开连接");
                        MainActivity.mLeService.disconnect(mLightEntity.getMac());
                    }
                }

                @Override
                public void cancel(PwInputDialog dialog) {
                    // Cancelling disconnects and clears isNeedToast, so the pending timeout shows
                    // no failure toast.
                    if (mLightEntity != null) {
                        Log.e(TAG, "用户放弃输入密码，断开连接");
                        MainActivity.mLeService.disconnect(mLightEntity.getMac());
                        isNeedToast = false;
                    }
                }
            });

            mPwInputDialog.show();
        }
    }

    /**
     * 显示连接等待框
     */
    private void showConnectingDialog() {
        // Built once and reused. The timeout is posted only when the dialog is not already
        // showing, so one showing has one pending timeout.
        if (connectingDialog == null) {
            connectingDialog = new Dialog(this);
            connectingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            connectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            connectingDialog.getWindow().getAttributes().alpha = 0.6f;
            connectingDialog.setContentView(R.layout.dialog_connecting);
            connectingDialog.setCancelable(false);
        }
        if (!connectingDialog.isShowing()) {
            connectingDialog.show();
            mHandler.postDelayed(connRunnable, CONNECT_DELAY);
        }
    }

    private void takePhoto() {
        // 执行拍照前，应该先判断SD卡是否存在
        String SDState = Environment.getExternalStorageState();
        // Nothing happens when external storage is not mounted.
        if (SDState.equals(Environment.MEDIA_MOUNTED)) {
            try {
                // The directory is created on the first shot and kept in mDir for later ones.
                if (mDir == null) {
                    mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + Constants.IMAGES_DIR);// 创建照片的存储目录
                }
                if (!mDir.exists()) {
                    mDir.mkdirs();
                }
                // The file name is the current time in milliseconds plus ".png", so each shot gets
                // a new file.
                mPhotoName = String.valueOf(System.currentTimeMillis()) + ".png";
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                File file = new File(mDir, mPhotoName);
                // From Android N a file URI cannot be handed to the camera app, so the file is
                // shared through a FileProvider with the package name plus ".provider" as
                // authority, with read access granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // authorities 为 包名 + ".provider"
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this,
                            getPackageName() + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                intent.putExtra("orientation", 0);
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, REQUEST_CAMERA); // 如果照片拍摄取消，resultCode值为0
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return true：已全部授权， false：未全部授权
     */
    private boolean checkPermissions() {
        // Below Android M permissions are granted at install time, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// 23 版本以上才有动态权限申请
            return true;
        }
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // Returns false on the first of the three permissions not granted; all three are needed
        // for true.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void showPermissionTips() {
        // The confirm button opens the app's permission settings; cancel only closes the picture
        // chooser.
        DialogInterface.OnClickListener ok = (dialog, which) -> PermissionSettingPage.start(this, false);
        DialogInterface.OnClickListener cancel = (dialog, which) -> popupWindow.dismiss();
        showAlertDialog(R.string.pick_picture_tips, R.string.to_grant_permission, ok, cancel);
    }

    /**
     * Sets mBrightness, reloads the colour from the database and writes the frame for the light
     * type to every filled slot. update, which every call shown here passes as true, also saves
     * the on state and brightness.
     */
    private void sendBrightnessData(final int progress, boolean update) { //update代表是否改变数据库
        mBrightness = (byte) progress;
        LightDB db = new LightDB(mContext);
        // A group takes the colour of the last filled slot; a single light takes its own.
        switch (mFlag) {
            case FLAG_GROUP:
            default:
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        String macAddress = mGattArr[i].getDevice().getAddress();
                        int color = db.selectColor(macAddress);
                        mR = (byte) Color.red(color);
                        mG = (byte) Color.green(color);
                        mB = (byte) Color.blue(color);
                    }
                }
                break;
            case FLAG_LIGHT:
                String macAddress = mLightEntity.mac;
                int color = db.selectColor(macAddress);
                mR = (byte) Color.red(color);
                mG = (byte) Color.green(color);
                mB = (byte) Color.blue(color);
                break;
        }
        byte[] data = null;
        // Types 3 to 6 send a colour frame outside white mode. In white mode type 3 sends full
        // white and types 4 and 6 temperature 0; types 1 and 2 always send brightness with
        // temperature 0 or colorTemp.
        switch (recognizeInt) {
            case 3:   //常光模式下不可以改灯的颜色
                data = mCurrentMode == MODE_WHITE ? new byte[]{(byte) 0xB8, 1, (byte) 255, (byte) 255, (byte) 255, mBrightness, 8}
                        : new byte[]{(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                break;

            case 4:    //数色灯
            case 6://小吸顶灯
                data = mCurrentMode == MODE_WHITE ? new byte[]{(byte) 0xB8, 6, 1, mBrightness, 0}
                        : new byte[]{(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                break;

            case 5:    //doyou灯
                data = mCurrentMode == MODE_WHITE ? new byte[]{(byte) 0xB8, 6, 1, mBrightness, colorTemp}
                        : new byte[]{(byte) 0xB8, 1, mR, mG, mB, mBrightness, 8};
                break;

            case 1://白色戏水灯
                data = new byte[]{(byte) 0xB8, 6, 1, mBrightness, 0};
                break;

            case 2://rgb+双色灯
                data = new byte[]{(byte) 0xB8, 6, 1, mBrightness, colorTemp};
                break;
        }
        Log.i(TAG, "sendBrightnessData() - 灯泡类型[" + recognizeInt + "] mCurrentMode[" + mCurrentMode + "]");

        // Each slot gets the same frame through its own characteristic.
        for (int j = 0; j < mGattArr.length; j++) {
            if (mGattArr[j] != null) {
                LeUtil.sendMsg(mGattArr[j], mCharacteristics[j], data);
                String macAddress = mGattArr[j].getDevice().getAddress();
                // 保存数据到数据库
                if (update) {
                    isLightTurnOn = 1;
                    db.updateturnOn(macAddress, isLightTurnOn);
                    db.updateBright(macAddress, mBrightness);
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        // The wheel centre is repainted once after all writes.
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    /**
     * 是否停止报警
     */
    private void isStopAlarmDialog() {
        // The dialog cannot be cancelled, so one of the two buttons must be pressed. Both reset
        // builderIsShow, and only the yes button sends the alarm-off frame through message 6.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        TextView tv = new TextView(this);
        tv.setText(R.string.tip);
        tv.setTextSize(20);
        tv.setGravity(Gravity.CENTER);

        builder.setCustomTitle(tv);

        builder.setMessage(getString(R.string.alarm_tips));

        //设置不同的点击事件
        builder.setNegativeButton(getString(R.string.alarm_n),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builderIsShow = true;
                        keepDialog(dialog, false);
                    }
                });

        builder.setPositiveButton(getString(R.string.alarm_y),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builderIsShow = true;
                        mHandler.sendEmptyMessage(6);
                        keepDialog(dialog, false);
                    }
                });

        builder.setCancelable(false);
        builder.show();
    }

    // 设置对话框是否自动关闭
    private void keepDialog(DialogInterface dialogInterface, boolean isKeep) {
        // Sets the mShowing field of the dialog class's superclass, found by reflection, to the
        // opposite of isKeep, then calls dismiss. Any exception, such as a missing field, is
        // printed and ignored.
        try {
            Field field = dialogInterface.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialogInterface, !isKeep);
            dialogInterface.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static IntentFilter makeFilter() {
        // The four service actions plus ACTION_CORRECT_PW are all that gattReceiver handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);
        filter.addAction(ACTION_CORRECT_PW);
        return filter;
    }
}
