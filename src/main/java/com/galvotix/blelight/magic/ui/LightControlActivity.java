/*
 * Drives either one Bluetooth LE light or a group of lights from a single screen: a color palette,
 * a brightness bar, an on/off switch, mode tabs, rename and icon changes. onCreate loads the light
 * or group from the intent and the databases. It fills up to four GATT slots in mGattArr, each
 * with a matching characteristic in mCharacteristics. Each control then sends its command through
 * LeUtil to every filled slot and mirrors the result into LightDB and the fields mColor,
 * mBrightness and isLightTurnOn. Message 7 on mHandler repaints the palette center from those
 * values. A local broadcast receiver, filtered by MAC, tracks connection events, password replies
 * and state reports, while picture changes go through album or camera, then CropImageActivity, and
 * end in a stored icon and an ACTION_ICON_CHANGED broadcast.
 */
package com.galvotix.blelight.magic.ui;

import android.Manifest;
import android.app.Activity;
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
import android.widget.RelativeLayout.LayoutParams;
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
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.BaseActivity;
import com.galvotix.blelight.ui.CropImageActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.DialogUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.MyTextWatcher;
import com.galvotix.blelight.utils.PermissionSettingPage;
import com.galvotix.blelight.utils.Uscreen;
import com.galvotix.blelight.utils.Utoast;
import com.galvotix.blelight.view.CamberedSeekBar2;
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

/**
 * Work reaches this class from several threads: UI callbacks and mHandler run on the main thread,
 * while java.util.Timer tasks run on their own threads and write shared fields such as sendAble
 * and isLightTurnOn.
 */
public class LightControlActivity extends BaseActivity {
    /**
     * 标识，用来判断是进入的灯泡控制界面还是组控制界面
     */
    public static final String FLAG_KEY = "light_or_group";
    /**
     * 灯泡
     */
    public static final int FLAG_LIGHT = 6;
    /**
     * 组
     */
    public static final int FLAG_GROUP = 7;
    /**
     * Carries the new name in the ACTION_NAME_CHANGED broadcast built by showEditNameDialog.
     */
    public static final String EXTRA_NAME = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_NAME";
    /**
     * Carries the cropped image path in the ACTION_ICON_CHANGED broadcast sent from
     * onActivityResult.
     */
    public static final String EXTRA_ICON = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_ICON";
    /**
     * Names the group in both change broadcasts; a single light is named instead by
     * BluetoothLeService.EXTRA_DEVICE_MAC.
     */
    public final static String EXTRA_GROUP_ID = "com.galvotix.blelight.ui.LightControlActivity.EXTRA_GROUP_ID";
    /**
     * 密码正确
     */
    public static final String ACTION_CORRECT_PW = "com.galvotix.blelight.ui.LightControlActivity.ACTION_CORRECT_PW";
    /**
     * 名称的变化
     */
    public static final String ACTION_NAME_CHANGED = "com.galvotix.blelight.ui.LightControlActivity.ACTION_NAME_CHANGED";
    /**
     * 图标的变化
     */
    public static final String ACTION_ICON_CHANGED = "com.galvotix.blelight.ui.LightControlActivity.ACTION_ICON_CHANGED";
    /**
     * 发送指令间隔
     */
    public static final int SEND_INTERVAL = 100;
    /**
     * 连接超时时间
     */
    private static final int CONNECT_DELAY = 5000;
    private static final String TAG = "焕彩灯控";
    /**
     * MODE_DEFAULT and MODE_CUSTOM both show the palette and send colors. MODE_WHITE hides the
     * palette, and both color listeners skip sending while it is active. Only MODE_CUSTOM is
     * reported to the menu, as the last flag of updateMenus and updateMenus2.
     */
    private static final int MODE_DEFAULT = 3;
    private static final int MODE_CUSTOM = 4;
    private static final int MODE_WHITE = 5;

    /**
     * 模式标识
     */
    private int mCurrentMode = MODE_DEFAULT;
    /**
     * Holds up to four connections, index-aligned with mCharacteristics. A single light only ever
     * uses slot 0; a group fills slots from its connected members. Every send loop skips null
     * slots, so an empty array makes all controls send nothing.
     */
    private BluetoothGatt[] mGattArr = new BluetoothGatt[4];
    /**
     * 更换图片对应的几个RequestCode
     */
    private static final int REQUEST_ALBUM = 0;//相册
    /**
     * Result codes chain: REQUEST_ALBUM or REQUEST_CAMERA start CropImageActivity with
     * REQUEST_FINISH, whose result carries the final path.
     */
    private static final int REQUEST_CAMERA = 1;//照相
    private static final int REQUEST_FINISH = 2;//裁剪完成
    /**
     * 灯泡需要的数据
     */
    private LightEntity mLightEntity;
    /**
     * 组需要的数据
     */
    private GroupEntity mGroupEntity;
    /**
     * 用来标志发的是灯泡信息还是组信息，灯泡为6，组为7
     */
    private int mFlag;
    /**
     * Built once on first use and reused; it cannot be cancelled by the user and is closed either
     * by handlePw or by the connRunnable timeout.
     */
    private Dialog connectingDialog;
    /**
     * Non-null only while a password dialog is open; its dismiss listener resets it to null, so
     * showPwInputDialog never stacks two of them.
     */
    private PwInputDialog mPwInputDialog;
    /**
     * Set by the connect broadcast and handleConnect, cleared only by the disconnect broadcast in
     * light mode; it gates the custom and white tab sends for a single light.
     */
    private boolean isConnected;
    /**
     * 是否真实连接上（可以接收到或发出命令）
     */
    private boolean isRealConnect;
    private String name;
    private SeekBar brightnessSeekBar;
    private SelectPicPopupWindow popupWindow;
    /**
     * mDir and mPhotoName together name the file the camera writes to; both are saved in
     * onSaveInstanceState so the REQUEST_CAMERA result can still find the photo after the activity
     * is recreated.
     */
    private File mDir;
    private String mPhotoName;
    private TextView txt_menu, txt_connection;
    private CamberedSeekBar2 csb;
    private LinearLayout controlLlHead;
    /**
     * Same length and index order as mGattArr; a slot's characteristic can stay null when its GATT
     * has no matching service.
     */
    private BluetoothGattCharacteristic[] mCharacteristics;
    private RelativeLayout rel_palette;
    /**
     * Drag-time throttle: a send clears it and a Timer sets it back after SEND_INTERVAL ms. For
     * example, drag events at 0, 30, 60 and 110 ms send at 0 ms and then at about 110 ms; the
     * events between are dropped.
     */
    private boolean sendAble = true;
    /**
     * Shared by the color and brightness listeners: release posts it for the final value, and a
     * new touch on either control removes the pending one before it runs.
     */
    private Runnable mSendRunnable;
    /**
     * Last color sent or reported; the custom tab resends it and setCurrentState overwrites it
     * from the device report.
     */
    private int mColor;
    private MenuPop pop_menu;
    /**
     * Read from LightDB only in viewState and otherwise only passed through to the menu.
     */
    private boolean isInductionOn;
    /**
     * 1 means on, 0 off. It is written to LightDB through updateturnOn, and message 7 paints the
     * palette center gray whenever it is not 1.
     */
    private byte isLightTurnOn = 0;
    /**
     * Device brightness level, not seek bar progress: progress is this value times 3, so the
     * default 0x0f shows as progress 45.
     */
    private byte mBrightness = 0x0f;
    private TextView txt_name;
    private RadioGroup mTopTabRadio;
    /**
     * Created during field initialization on the main thread, so messages run there. It handles
     * what 1 and 3 (check the switch), 2 (show the header and refresh the menu), 4 (alarm dialog)
     * and 7 (repaint the center color).
     */
    private Handler mHandler = new MyHandler();
    private LightControlActivity mContext;
    /**
     * Cleared when the user cancels the password dialog so the following connect timeout shows no
     * failure toast; connRunnable and showConnectingDialog set it back to true.
     */
    private boolean isNeedToast = true;
    // 原始灯泡类型，整数值
    private int mLightType;
    /**
     * For a group this becomes the largest count among connected members, just as mLightType
     * becomes the largest type.
     */
    private int sideCount = 0;
    /**
     * True while no alarm dialog is open; message 4 clears it before opening one, and either
     * dialog button sets it back, so repeated messages open only one dialog.
     */
    private boolean builderIsShow = true;
    private InductionSwitch switch1;

    /**
     * Order matters here: mCharacteristics must exist before initLightData or initGroupData fill
     * it, and initView must create the views before setupState and pop_menu are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_ctrl_migic);
        mContext = this;
        // Sized to match the four slots of mGattArr, which the init methods index in parallel.
        if (mCharacteristics == null) {
            mCharacteristics = new BluetoothGattCharacteristic[4];
        }
        // Restores the camera target file so a photo taken before the activity was recreated can
        // still be cropped.
        if (savedInstanceState != null) {
            mDir = (File) savedInstanceState.getSerializable("dir");
            mPhotoName = savedInstanceState.getString("photo_name");
        }
        // If the extra is missing, the screen opens as a single light.
        mFlag = getIntent().getIntExtra(FLAG_KEY, FLAG_LIGHT);
        // For a light, the parcel only supplies the MAC and the connected flag; every other field
        // is reloaded from LightDB by MAC.
        if (mFlag == FLAG_LIGHT) {
            LightEntity lightEntity = getIntent().getParcelableExtra(LightEntity.KEY_PARCELABLE);
            LightDB dataBase = new LightDB(getApplicationContext());
            mLightEntity = dataBase.selectLight(lightEntity.getMac());
            isConnected = lightEntity.isConnected();
            // The connected state from the caller overrides whatever the database row holds.
            mLightEntity.setConnected(isConnected ? 1 : 0);
            dataBase.close();
            initLightData();
        } else if (mFlag == FLAG_GROUP) {
            // For a group, the row is found by name in GroupDB, but the member MAC list is taken
            // from the parcel.
            GroupEntity groupEntity = getIntent().getParcelableExtra("com.tuner168.ble_light.entity.GroupEntity");
            GroupDB database = new GroupDB(getApplicationContext());
            mGroupEntity = database.selectGroupByName(groupEntity.getName());
            mGroupEntity.setChildren(groupEntity.getChildren());
            database.close();
            initGroupData();
        }
        // LocalBroadcastManager delivers asynchronously broadcasts through the main looper, so the
        // receiver cannot run before onCreate has finished building the views it touches.
        LocalBroadcastManager.getInstance(this).registerReceiver(mGattReceiver, makeFilter());
        initView();
        // Only a single light is restored from its saved row here; group values come from
        // viewState in onResume.
        if (mFlag == FLAG_LIGHT) {
            setupState();
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM ? true : false);
        } else if (mFlag == FLAG_GROUP) {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM ? true : false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the controls are refreshed from LightDB after
        // other screens may have changed the stored values.
        setViewVisibility();
        viewState();
    }

    /**
     * Restores brightness, color and the on state of the single light from its LightDB row by MAC.
     */
    private void setupState() {
        LightDB localdb = new LightDB(this);
        int localBrightness = localdb.selectBright(mLightEntity.getMac());
        // Kept in mBrightness too, which viewState shows again when no slot is filled.
        mBrightness = (byte) localBrightness;
        Log.i(TAG, "setupState() - localBrightness=" + localBrightness);
        // Level times 3 gives the progress, e.g. a stored level 5 shows as 15; the brightness
        // listener divides by 3 to go back.
        brightnessSeekBar.setProgress(localBrightness * 3);
        int localColor = localdb.selectColor(mLightEntity.getMac());
        csb.setCenterColor(localColor);

        boolean localState = localdb.selectTurnOn(mLightEntity.getMac());
        isLightTurnOn = (byte) (localState ? 1 : 0);
        switch1.setChecked(localState);

        localdb.close();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the file chosen in takePhoto survives recreation while the camera app is open.
        outState.putSerializable("dir", mDir);
        outState.putString("photo_name", mPhotoName);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattReceiver);
        // The connect timeout and the delayed sends must not run on a destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open menu and consumes the key; only a second press leaves the
        // screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && pop_menu.isShowing()) {
            pop_menu.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results do nothing; all cases only act on RESULT_OK.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A picked URI with an authority is a content URI, resolved to a file path through
                // the MediaStore DATA column; one without an authority is used as a plain file
                // path.
                case REQUEST_ALBUM:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            //查询选择图片
                            Cursor cursor = getContentResolver().query(
                                    uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            //返回 没找到选择图片
                            if (null == cursor) {
                                return;
                            }
                            //光标移动至开头 获取图片路径
                            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            // A URI with no row or no DATA column names no picture file.
                            if (!cursor.moveToFirst() || index < 0) {
                                cursor.close();
                                return;
                            }
                            String path = cursor.getString(index);
                            cursor.close();
                            Log.i(TAG, "path=" + path);

                            Intent picture_crop_Intent = new Intent(this, CropImageActivity.class);
                            picture_crop_Intent.putExtra(CropImageActivity.EXTRA_PATH, path);
                            startActivityForResult(picture_crop_Intent, REQUEST_FINISH);
                        } else {
                            // A URI with no authority is taken as a file URI, so its path is
                            // handed to the cropper unchanged.
                            Log.i(TAG, "path=" + uri.getPath());
                            Intent picture_crop_Intent = new Intent(this, CropImageActivity.class);
                            picture_crop_Intent.putExtra(CropImageActivity.EXTRA_PATH, uri.getPath());
                            startActivityForResult(picture_crop_Intent, REQUEST_FINISH);
                        }
                    }
                    break;
                case REQUEST_CAMERA:
                    // The camera writes to the file chosen in takePhoto, so the returned intent is
                    // not read. onSaveInstanceState keeps that file if the screen is recreated.
                    File file = new File(mDir, mPhotoName);
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.putExtra(CropImageActivity.EXTRA_PATH, file.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_FINISH);
                    break;
                // The cropped image becomes the palette target, is stored as the light's or
                // group's icon, and is broadcast so other screens can update.
                case REQUEST_FINISH:
                    if (data != null) {
                        final String path = data.getStringExtra(CropImageActivity.EXTRA_PATH);
                        csb.setTargetImage(path);
                        // The intent is built before the branch; a light is identified in it by
                        // MAC and a group by id, and both get the path.
                        Intent i = new Intent(ACTION_ICON_CHANGED);
                        if (mFlag == FLAG_LIGHT) {
                            mLightEntity.setIcon(path);
                            LightDB lightDB = new LightDB(getApplicationContext());
                            lightDB.updateIcon(mLightEntity.getMac(), path);
                            lightDB.close();
                            i.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mLightEntity.getMac());
                        } else if (mFlag == FLAG_GROUP) {
                            mGroupEntity.setIcon(path);
                            GroupDB groupDB = new GroupDB(getApplicationContext());
                            groupDB.updateIcon(mGroupEntity.getName(), path);
                            groupDB.close();
                            i.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                        }
                        i.putExtra(EXTRA_ICON, path);
                        LocalBroadcastManager.getInstance(mContext)
                                .sendBroadcast(i);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only hides the palette in white mode and never shows it again; the tab listener makes it
     * visible when leaving white mode.
     */
    private void setViewVisibility() {
        if (mCurrentMode == MODE_WHITE) {
            rel_palette.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads color, on state and brightness from LightDB for the filled slots; when several are
     * filled, the last one's row wins. With no slot filled, the earlier field values are kept.
     */
    private void viewState() {
        LightDB localdb = new LightDB(this);
        for (BluetoothGatt gatt : mGattArr) {
            if (gatt != null) {
                String mac = gatt.getDevice().getAddress();
                LightEntity entity = localdb.selectLight(mac);
                mColor = entity.getColor();
                isLightTurnOn = (byte) entity.getTurnOn();
                mBrightness = (byte) entity.getBright();
            }
        }
        // A group always reports disconnected to the menu; a light also refreshes its induction
        // flag from the database.
        if (mFlag != FLAG_LIGHT) {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM ? true : false);
        } else {
            isInductionOn = localdb.selectInduction(mLightEntity.getMac());
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM ? true : false);
        }
        switch1.setChecked(isLightTurnOn == 1 ? true : false);
        brightnessSeekBar.setProgress(mBrightness * 3);
        // Message 7 repaints the palette center from the values just loaded.
        mHandler.sendEmptyMessage(7);
        localdb.close();
    }

    /**
     * 解析灯泡信息
     */
    private void initLightData() {
        // Fills slot 0 with the existing connection for the light's MAC. When one exists,
        // GET_STATE asks the light to report; the answer arrives as ACTION_GATT_DATA_AVAILABLE and
        // reaches setCurrentState through handleRxData.
        try {
            mLightType = mLightEntity.getType();
            sideCount = mLightEntity.getSideLight();
            Log.i(TAG, "initLightData() - 灯泡类型[" + mLightType + "] 灯珠数量[" + sideCount + "]");
            name = mLightEntity.getName();
            isConnected = mLightEntity.isConnected();
            mGattArr[0] = LeUtil.getGatt(mLightEntity.getMac());
            if (mGattArr[0] != null) {
                mCharacteristics[0] = mGattArr[0].getService(LeUtil.uuid_service).getCharacteristic
                        (LeUtil.uuid_char1);
                LeUtil.sendMsg(mGattArr[0], Data.GET_STATE, LeUtil.FLAG_DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析组信息
     */
    private void initGroupData() {
        // Scans the service's open connections for MACs listed as group members. Type and
        // side-light count become the maximum over members, e.g. types 1 and 3 give 3. Matching
        // connections are then packed into the slots from index 0 in scan order.
        try {
            name = mGroupEntity.getName();
            List<String> children = mGroupEntity.getChildren();
            List<BluetoothGatt> gatts = new ArrayList<>();
            LightDB lightDB = null;
            BluetoothGatt[] bluetoothGatts = BluetoothLeService.mBluetoothGatts;
            for (BluetoothGatt gatt : bluetoothGatts) {
                if (gatt != null) {
                    String mac = gatt.getDevice().getAddress();
                    if (children.contains(mac)) {
                        lightDB = new LightDB(this);
                        int type = lightDB.getRecognize(mac);
                        if (mLightType < type) {
                            mLightType = type;//灯型
                        }
                        int count = lightDB.getSideCount(mac);
                        if (sideCount < count) {
                            sideCount = count;//侧光的数量
                        }
                        lightDB.close();
                        gatts.add(gatt);
                    }
                }
            }
            // Characteristics are only taken when the service exists, so a slot can hold a
            // connection with a null characteristic.
            if (gatts.size() > 0) {
                for (int i = 0; i < gatts.size(); i++) {
                    mGattArr[i] = gatts.get(i);
                    BluetoothGattService service = mGattArr[i].getService(LeUtil.uuid_service);
                    if (service != null) {
                        mCharacteristics[i] = service.getCharacteristic(LeUtil.uuid_char1);
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化主界面
     */
    private void initView() {
        // Builds the palette in code, sized from the screen width. With a 1080 px screen, the seek
        // arc is 1080 by 648 and the center image 799 by 642 (0.740 and 0.595 of the width,
        // truncated). The center image is added second so it draws over the arc.
        controlLlHead = (LinearLayout) findViewById(R.id.control_ll_head);
        rel_palette = (RelativeLayout) findViewById(R.id.control_relativeLayout_palette);
        ImageView centerTarget = new ImageView(this);
        int csbWidth = (int) (Uscreen.getScreenWidth(this) * 1.0f);
        int csbHeight = (int) (Uscreen.getScreenWidth(this) * 0.6f);
        csb = new CamberedSeekBar2(this, csbWidth, csbHeight);
        LayoutParams layoutParams = new LayoutParams(csbWidth, csbHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        csb.setLayoutParams(layoutParams);

        int targetWidth = (int) (Uscreen.getScreenWidth(this) * 0.740f);
        int targetHeight = (int) (Uscreen.getScreenWidth(this) * 0.595f);
        LayoutParams params = new LayoutParams(targetWidth, targetHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerTarget.setLayoutParams(params);
        centerTarget.setImageResource(R.mipmap.control_palette_center);
        rel_palette.addView(csb);
        rel_palette.addView(centerTarget);

        csb.setOnColorChangedListener(mColorChangedListener);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_name = (TextView) findViewById(R.id.control_txt_name);
        mTopTabRadio = (RadioGroup) findViewById(R.id.control_radiogroup);
        switch1 = (InductionSwitch) findViewById(R.id.control_switch_induction);
        txt_name.setText(name);
        // A group name is always shown in the primary color; a single light is gray while
        // disconnected.
        if (!isConnected && mFlag != FLAG_GROUP) {
            txt_name.setTextColor(Color.GRAY);
        } else {
            txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // Both modes open the rename dialog and start the lights flashing so the user can see
        // which device is being named; the dialog turns flashing off again.
        txt_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (mFlag) {
                    case FLAG_LIGHT:
                        showEditNameDialog();
                        flash(true);
                        break;
                    case FLAG_GROUP:
                        showEditNameDialog();
                        flash(true);
                        break;
                    default:
                        break;
                }
            }
        });
        // Switch changes send from a Timer thread: each filled slot gets TURN_ON or TURN_OFF and
        // its stored on state is updated, then message 7 repaints the center on the main thread.
        InductionSwitch.OnChangeListener listener1 = new InductionSwitch.OnChangeListener() {

            @Override
            public void onChange(InductionSwitch view, boolean on) {
                if (view.getId() == R.id.control_switch_induction) {
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            final byte[] turnOnOff = on ? Data.TURN_ON : Data.TURN_OFF;
                            LightDB lightDB = new LightDB(getApplicationContext());
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    LeUtil.sendMsg(mGattArr[i], turnOnOff, LeUtil.FLAG_DEFAULT);
                                    String mac = mGattArr[i].getDevice().getAddress();
                                    isLightTurnOn = (byte) (on ? 1 : 0);
                                    lightDB.updateturnOn(mac, isLightTurnOn);
                                }
                            }
                            mHandler.sendEmptyMessage(7);
                            lightDB.close();
                        }
                    }, 0);
                }
            }
        };
        switch1.setOnChangeListener(listener1);

        mTopTabRadio.setOnCheckedChangeListener(mCheckedChangeListener);
        popupWindow = new SelectPicPopupWindow(mContext, popupMenuItemClickListener);
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarListener);
        txt_connection = (TextView) findViewById(R.id.control_txt_connection);
        // Only a single light shows a connection label; a group hides it.
        if (mFlag == FLAG_LIGHT) {
            if (isConnected) {
                txt_connection.setText(R.string.control_connected);
            } else {
                txt_connection.setText(R.string.control_disconnected);
            }
        } else if (mFlag == FLAG_GROUP) {
            txt_connection.setVisibility(View.GONE);
        }
        txt_menu = (TextView) findViewById(R.id.control_txt_menu);
        txt_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop_menu.isShowing()) {
                    pop_menu.dismiss();
                } else {
                    pop_menu.showAsDropDown(txt_menu);
                }
            }
        });
        // Created last, but onCreate and the listeners only use pop_menu after initView has
        // returned.
        pop_menu = new MenuPop(this, mMenuClickListener);
    }

    /**
     * Names are limited to 15 characters by the filter. The dialog stays open through
     * DialogUtil.keepDailog when the name is blank or, for a group, when updateGroupName reports
     * failure.
     */
    private void showEditNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.control_dialog_edit_name_title);
        EditText edt = new EditText(this);
        edt.setTextColor(getResources().getColor(R.color.main_txt_color));
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(15);
        edt.setFilters(new InputFilter[]{lengthFilter});
        edt.addTextChangedListener(new MyTextWatcher(edt));
        builder.setView(edt);
        final EditText finalEdt = edt;
        builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String newName = finalEdt.getText().toString();
                // Whitespace-only input counts as empty and keeps the dialog open with a toast.
                if (newName.trim().length() > 0) {
                    Intent i = new Intent(ACTION_NAME_CHANGED);
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            txt_name.setText(newName);
                            LightDB ledDB = new LightDB(getApplicationContext());
                            ledDB.updateName(mLightEntity.getMac(), newName);
                            ledDB.close();
                            i.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mLightEntity.getMac());

                            mLightEntity.setName(newName);
                            DialogUtil.keepDailog(dialog, false);
                            flash(false);
                            break;
                        case FLAG_GROUP:
                            GroupDB groupDB = new GroupDB(getApplicationContext());
                            // A light rename is always written, but a group rename depends on this
                            // result; on false the screen keeps the old name and no broadcast is
                            // sent.
                            boolean updated = groupDB.updateGroupName(mGroupEntity.getName(), newName);
                            groupDB.close();
                            if (updated) {
                                txt_name.setText(newName);
                                mGroupEntity.setName(newName);
                                i.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                                DialogUtil.keepDailog(dialog, false);
                                flash(false);
                            } else {
                                DialogUtil.keepDailog(dialog, true);
                                Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
                                return;
                            }
                            break;
                    }
                    // The broadcast carries the new name plus the MAC or group id put on it above.
                    i.putExtra(EXTRA_NAME, newName);
                    LocalBroadcastManager.getInstance(mContext)
                            .sendBroadcast(i);
                } else {
                    Utoast.show(mContext, R.string.group_add_group_null);
                    DialogUtil.keepDailog(dialog, true);
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel closes the dialog and stops flashing on every filled slot, as
                // flash(false) does.
                DialogUtil.keepDailog(dialog, false);
                for (BluetoothGatt gatt : mGattArr) {
                    if (gatt != null) {
                        LeUtil.sendMsg(gatt, Data.FLASH_OFF, LeUtil.FLAG_DEFAULT);
                    }
                }
            }
        }).show();
    }

    /**
     * FLASH_ON or FLASH_OFF is sent to every filled slot through the default characteristic flag
     * of LeUtil.
     */
    private void flash(boolean onOff) {
        final byte[] flash = onOff ? Data.FLASH_ON : Data.FLASH_OFF;
        for (BluetoothGatt gatt : mGattArr) {
            if (gatt != null) {
                LeUtil.sendMsg(gatt, flash, LeUtil.FLAG_DEFAULT);
            }
        }
    }

    /**
     * 处理接收到的密码或状态数据
     *
     * @param mac
     * @param txValue
     */
    private void handleRxData(String mac, byte[] txValue) {
        // At least 3 bytes are needed; the first two select a password reply or a state report,
        // and any other prefix is ignored.
        if (txValue == null || txValue.length < 3) {
            return;
        }
        byte[] pwData = Arrays.copyOfRange(txValue, 0, 2);
        if (Arrays.equals(Data.RX_PWD, pwData)) {
            handlePw(mac, txValue);
        } else if (Arrays.equals(Data.RX_STATE, pwData)) {
            setCurrentState(mac, txValue);
        }
    }

    /**
     * 读取指令时，对灯泡状态改变View
     *
     * @param txValue
     */
    private void setCurrentState(String mac, byte[] txValue) {
        // The first three bytes are compared with the off pattern, then the first four with the
        // two on patterns. Arrays.copyOfRange pads with zeros past the end, so a 3-byte report
        // that is not the off pattern is compared as if padded to four.
        if (txValue == null || txValue.length < 3) {
            return;
        }
        LightDB lightDB = new LightDB(getApplicationContext());
        if (Arrays.equals(Data.RX_STATE_OFF, Arrays.copyOfRange(txValue, 0, 3))) {
            Log.i(TAG, "关灯状态");
        } else if (Arrays.equals(Data.RX_STATE_ON_1, Arrays.copyOfRange(txValue, 0, 4))) {
            Log.i(TAG, "开灯状态：" + "模式(" + txValue[4] + ") 速度(" + txValue[5] + ")");
        } else if (Arrays.equals(Data.RX_STATE_ON_2, Arrays.copyOfRange(txValue, 0, 4))) {
            mBrightness = txValue[7];
            // Each color byte is masked to 0..255 before Color.rgb, so a byte read as -1 becomes
            // 255; the result always has full alpha.
            mColor = Color.rgb(txValue[4] & 0xFF, txValue[5] & 0xFF, txValue[6] & 0xFF);
            csb.setCenterColor(mColor);
            brightnessSeekBar.setProgress(txValue[7] * 3);
            lightDB.updateColor(mac, mColor);
            lightDB.updateBright(mac, mBrightness);
            // Checking a tab fires mCheckedChangeListener when the selection changes, and that
            // listener then sends the tab's command to the lights.
            if (mColor == Color.WHITE) {
                mTopTabRadio.check(R.id.control_radio_white);
            } else {
                mTopTabRadio.check(R.id.control_radio_default);
            }
            Log.i(TAG, "开灯状态：" + "颜色(" + String.format("#%08x", mColor) + ") 亮度(" + mBrightness + ")");
        } else {
            Log.e(TAG, mac + "状态数据不符合协议: " + DataUtil.arrayToStr(txValue));
        }
        // Byte 2 is stored as the on state for every report, matched or not; a value of 1 checks
        // the switch and lights the palette center.
        lightDB.updateturnOn(mac, txValue[2]);
        isLightTurnOn = txValue[2];
        switch1.setChecked(isLightTurnOn == 1 ? true : false);
        mHandler.sendEmptyMessage(7);
        lightDB.close();
    }

    /**
     * Runs only until the first accepted password. The reply's parsed password is compared with
     * the stored one; a match counts as a real connection, any other value opens the password
     * dialog.
     */
    private void handlePw(String mac, byte[] txValue) {
        if (isRealConnect) {
            return;
        }
        int pw = Data.parsePwd(txValue);
        final LightDB lightDB = new LightDB(getApplicationContext());
        String localPw = lightDB.selectPassword(mac);
        // The connecting dialog closes whether or not the password matches.
        dismissConnectingDialog();
        Log.i(TAG, "返回的密码：" + pw + ", 数据库密码：" + localPw);
        if (pw == Integer.parseInt(localPw)) {
            //密码正确，才算真实连接上了
            isRealConnect = true;
            handleConnect();
            final BluetoothGatt gatt = LeUtil.getGatt(mac);
            // After a match the light is asked for its state at once, and the RTC data follows 500
            // ms later from a Timer thread.
            LeUtil.sendMsg(gatt, Data.GET_STATE, LeUtil.FLAG_DEFAULT);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    LeUtil.sendMsg(gatt, Data.mkRtcData(), LeUtil.FLAG_DEFAULT);
                }
            }, 500);
            addToAutoList(mac);
        } else {
            showPwInputDialog(mac, pw);
        }
        lightDB.close();
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    /**
     * Marks the device connected, enables the switch and assumes it is on. For a single light it
     * also cancels the pending connect timeout and updates the label and menu.
     */
    private void handleConnect() {
        txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        isConnected = true;
        switch1.setEnabled(true);
        isLightTurnOn = 1;
        switch1.setChecked(true);
        mHandler.sendEmptyMessage(7);

        if (mFlag == FLAG_LIGHT) {
            txt_connection.setText(R.string.control_connected);
            mHandler.removeCallbacks(connRunnable);
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM ? true : false);
        }
    }

    private void addToAutoList(String mac) {
        ConnectDB database = new ConnectDB(this);
        // When the list is full, saved MACs that are not currently connected are removed and the
        // insert is tried once more.
        int code = database.insertMac(mac);
        // Success, duplicate and failure only log; only a full list triggers cleanup and a second
        // insert.
        switch (code) {
            case ConnectDB.RESULT_SUCCESS:
                Log.i(TAG, mac + "成功插入自动连接数据库");
                break;
            case ConnectDB.RESULT_ALREADY_EXIST:
                Log.e(TAG, "自动连接数据库已存在" + mac);
                break;
            case ConnectDB.RESULT_FULL:
                delFromAutoList();
                database.insertMac(mac);
                Log.e(TAG, "自动连接数据库已满");
                break;
            case ConnectDB.RESULT_FAIL:
                Log.e(TAG, mac + "插入自动连接数据库失败");
                break;
        }
        database.close();
    }

    /**
     * Collects the MACs of every open connection from the service, then deletes each saved MAC not
     * among them; an empty or null saved list changes nothing.
     */
    private void delFromAutoList() {
        ConnectDB database = new ConnectDB(this);
        List<String> total = database.selectAllMac();
        List<String> connected = new ArrayList<>();
        BluetoothGatt[] bluetoothGatts = BluetoothLeService.mBluetoothGatts;
        for (BluetoothGatt gatt : bluetoothGatts) {
            if (gatt != null) {
                try {
                    // A connection whose device lookup throws is skipped and does not count as
                    // connected.
                    connected.add(gatt.getDevice().getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (total != null && total.size() > 0) {
            for (String mac : total) {
                if (!connected.contains(mac)) {
                    database.deleteMac(mac);
                }
            }
        }
        database.close();
    }

    /**
     * The dialog shows only if none is open. Cancelling disconnects the single light and
     * suppresses the timeout toast. When the countdown goes below zero without a real connection,
     * the light is disconnected as well.
     */
    private void showPwInputDialog(String mac, int pw) {
        if (mPwInputDialog == null) {
            mPwInputDialog = new PwInputDialog(mContext, mac, pw);
            mPwInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPwInputDialog = null;
                }
            });
            mPwInputDialog.setListener(new PwInputDialog.OnClickListener() {

                @Override
                public void cancel(PwInputDialog dialog) {
                    if (mLightEntity != null) {
                        Log.e(TAG, "用户放弃输入密码，断开连接");
                        MainActivity.mLeService.disconnect(mLightEntity.getMac());
                        isNeedToast = false;
                    }
                }

                @Override
                public void onTimeChanged(PwInputDialog dialog, int time) {
                    if (time < 0) {
                        if (mLightEntity != null && !isRealConnect) {
                            Log.e(TAG, "倒计时结束，尚未输入正确密码，断开连接");
                            MainActivity.mLeService.disconnect(mLightEntity.getMac());
                        }
                    }
                }
            });
            mPwInputDialog.show();
        }
    }

    /**
     * A new timeout is started only when the dialog was not already showing, so repeated connect
     * taps do not extend the wait.
     */
    private void showConnectingDialog() {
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
            // An earlier timeout still pending is dropped, and a password cancel from an earlier
            // attempt must not hide this attempt's failure.
            mHandler.removeCallbacks(connRunnable);
            isNeedToast = true;
            // connRunnable fires after CONNECT_DELAY, 5000 ms, unless handleConnect removes it
            // first.
            mHandler.postDelayed(connRunnable, CONNECT_DELAY);
        }
    }

    /**
     * Does nothing unless external storage is mounted. The photo file name is the current time in
     * milliseconds plus ".png", stored in mPhotoName for the REQUEST_CAMERA result.
     */
    private void takePhoto() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // Launch camera to take photo
                if (null == mDir) {
                    mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            Constants.IMAGES_DIR);
                }
                if (!mDir.exists()) {
                    //新建文件夹
                    mDir.mkdirs();
                }
                mPhotoName = String.valueOf(System.currentTimeMillis()) + ".png";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File file = new File(mDir, mPhotoName);
                Uri imgUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imgUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".provider",
                            file);
                } else {
                    imgUri = Uri.fromFile(file);
                }
                intent.putExtra("orientation", 0);
                //指定照片保存路径（SD卡）
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The positive button opens the permission settings page; the negative one closes the picture
     * picker.
     */
    private void showPermissionTips() {
        showAlertDialog(R.string.pick_picture_tips, R.string.to_grant_permission,
                (dialog, which) -> PermissionSettingPage.start(LightControlActivity.this, false),
                (dialog, which) -> popupWindow.dismiss());
    }

    /**
     * Registers the five actions that mGattReceiver dispatches on.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);
        filter.addAction(ACTION_CORRECT_PW);
        return filter;
    }

    /**
     * 连接超时后提示并关闭连接对话框
     */
    private final Runnable connRunnable = new Runnable() {

        @Override
        public void run() {
            // The failure toast shows only if no connection arrived and the user did not cancel a
            // password prompt; the flag is reset afterwards for the next attempt.
            if (!isConnected && isNeedToast) {
                Utoast.show(mContext, R.string.control_toast_connec_fail);
            }
            isNeedToast = true;
            dismissConnectingDialog();
        }
    };

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.action_connect:
                    // The service's reconnect timer is stopped before a manual connect.
                    MainActivity.mLeService.stopReconnTimer();
                    if (MainActivity.mLeService.isBtEnabled()) {
                        switch (mFlag) {//flag:组还是灯泡
                            // Connect and disconnect act only on a single light; for a group they
                            // do nothing but close the menu.
                            case FLAG_GROUP:
                                break;
                            case FLAG_LIGHT:
                                final String mac = mLightEntity.getMac();
                                // A return value of 4 shows the control_connect_full toast instead
                                // of the connecting dialog and timeout.
                                if (MainActivity.mLeService.connect(mac) == 4) {
                                    Utoast.show(mContext, R.string.control_connect_full);
                                } else {
                                    showConnectingDialog();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        Utoast.show(mContext, R.string.control_toast_bt_disenabled);
                    }
                    break;
                case R.id.action_disconnect:
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            String mac = mLightEntity.getMac();
                            // Disconnecting also removes the light from the auto-connect list.
                            ConnectDB database = new ConnectDB(mContext);
                            database.deleteMac(mac);
                            database.close();
                            MainActivity.mLeService.disconnect(mac);
                            break;
                        case FLAG_GROUP:
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.action_change_picture:
                    Log.e(TAG, "action_change_picture");
                    popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                default:
                    break;
            }
            // The menu closes after any item.
            pop_menu.dismiss();
        }
    };

    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events for other devices return early: a single light compares the MAC, a group
            // checks its member list.
            final String address = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
            switch (mFlag) {
                case FLAG_LIGHT:
                    if (!address.equals(mLightEntity.getMac())) {
                        return;
                    }
                    break;
                case FLAG_GROUP:
                    if (!mGroupEntity.getChildren().contains(address)) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            // A link alone only sets the flag; the screen shows connected after the password
            // exchange calls handleConnect.
            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                isConnected = true;
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
                // Disconnect updates the views only for a single light; group members dropping off
                // change nothing here.
                if (mFlag == FLAG_LIGHT) {
                    txt_name.setTextColor(Color.GRAY);
                    isConnected = false;
                    isRealConnect = false;
                    switch1.setEnabled(false);
                    txt_connection.setText(R.string.control_disconnected);
                    pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM ? true : false);
                }
            } else if (intent.getAction().equals
                    (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // After service discovery the slot's connection and characteristic are refreshed
                // so sends use the live ones.
                if (mFlag == FLAG_LIGHT) {
                    mGattArr[0] = LeUtil.getGatt(address);
                    if (mGattArr[0] != null) {
                        BluetoothGattService service = mGattArr[0].getService(LeUtil.uuid_service);
                        if (service != null) {
                            mCharacteristics[0] = service.getCharacteristic(LeUtil.uuid_char1);
                        }
                    }
                } else if (mFlag == FLAG_GROUP) {
                    if (mGroupEntity.getChildren().contains(address)) {
                        for (int i = 0; i < mGattArr.length; i++) {
                            // In group mode the device takes back the slot it already holds, or
                            // else the first empty slot. If all four slots are taken by other
                            // devices, it is not added.
                            if (mGattArr[i] == null || mGattArr[i].getDevice().getAddress().equals(address)) {
                                try {
                                    mGattArr[i] = LeUtil.getGatt(address);
                                    if (mGattArr[i] != null) {
                                        BluetoothGattService service = mGattArr[i]
                                                .getService(LeUtil.uuid_service);
                                        if (service != null) {
                                            mCharacteristics[i] = service.getCharacteristic(LeUtil
                                                    .uuid_char1);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (ACTION_CORRECT_PW.equals(intent.getAction())) {//connect&&correct pw
                // For ACTION_CORRECT_PW the stored password is sent as verification and the RTC
                // data follows 200 ms later on the main thread before the screen counts as
                // connected.
                LightDB lightDB = new LightDB(mContext);
                final String pw = lightDB.selectPassword(address);
                lightDB.close();
                LeUtil.sendMsg(address, Data.mkPwdVer(pw), LeUtil.FLAG_DEFAULT);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LeUtil.sendMsg(address, Data.mkRtcData(), LeUtil.FLAG_DEFAULT);
                    }
                }, 200);
                isRealConnect = true;
                handleConnect();
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                // Only a single light handles incoming data; groups ignore state and password
                // reports.
                if (mFlag == FLAG_LIGHT) {
                    final byte[] txData = intent.getByteArrayExtra(BluetoothLeService
                            .EXTRA_DATA);
                    if (txData != null) {
                        Log.d(TAG, "收到数据：" + DataUtil.arrayToStr(txData));
                        handleRxData(address, txData);
                    }
                }
            }
        }
    };

    /**
     * Messages from Timer threads and listeners are run here on the main thread, so view changes
     * from background sends happen safely on the UI thread.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 开灯
                    switch1.setChecked(true);
                    break;
                case 2:
                    controlLlHead.setVisibility(View.VISIBLE);
                    setViewVisibility();
                    if (mFlag == FLAG_LIGHT) {
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM ? true : false);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM ? true : false);
                    }
                    break;
                case 3:
                    switch1.setChecked(true);
                    break;
                // builderIsShow keeps a second alarm dialog from opening while one is shown.
                case 4:
                    if (builderIsShow) {
                        builderIsShow = false;
                        isStopAlarmDialog();
                    }
                    break;
                // A single light shows its stored color when on and gray when off. A group takes
                // the stored color of the last filled slot, 0xFFFFFF if none, and likewise shows
                // gray when off.
                case 7:
                    LightDB db = new LightDB(mContext);
                    if (mFlag == FLAG_LIGHT) {
                        int color = isLightTurnOn == 1 ? db.selectColor(mLightEntity.getMac()) : Color
                                .GRAY;
                        csb.setCenterColor(color);
                    } else {
                        int color16 = 0xFFFFFF;
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                String mac = gatt.getDevice().getAddress();
                                color16 = db.selectColor(mac);
                            }
                        }
                        csb.setCenterColor(isLightTurnOn == 1 ? color16 : Color.GRAY);
                    }
                    db.close();
                    break;
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touch or back; both buttons reset builderIsShow, and the
     * positive one also sends message 6.
     */
    private void isStopAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(this);
        title.setText(R.string.tip);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.alarm_tips));
        builder.setNegativeButton(getString(R.string.alarm_n), (dialog, which) -> {
            builderIsShow = true;
            keepDialog(dialog, false);

        });

        builder.setPositiveButton(getString(R.string.alarm_y), (dialog, which) -> {
            builderIsShow = true;
            mHandler.sendEmptyMessage(6);
            keepDialog(dialog, false);
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Sets Dialog's private mShowing field through reflection before dismiss. With false, mShowing
     * becomes true and dismiss closes the dialog; with true, mShowing becomes false, so dismiss
     * does nothing and the dialog stays open. Any failure is only logged.
     */
    private void keepDialog(DialogInterface dialog, boolean falg) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !falg);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CamberedSeekBar2.OnColorChangedListener mColorChangedListener = new CamberedSeekBar2.OnColorChangedListener() {

        @Override
        public void onStartTrackingTouch(int color) {
            // A new touch drops any final send still pending from an earlier release.
            mHandler.removeCallbacks(mSendRunnable);
        }

        @Override
        public void onColorChange(int color) {
            // Drag sends are throttled by sendAble and skipped in white mode. Each one goes to
            // every filled slot and stores the color and current on state; message 3 then checks
            // the switch.
            if (sendAble && mCurrentMode != MODE_WHITE) {
                sendAble = false;
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                mColor = color;
                Log.d(TAG, "onColorChange() - " + String.format("#%08x", color));
                byte[] data = Data.mkColor(color);
                LightDB dataBase = new LightDB(mContext);
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                        String add = mGattArr[i].getDevice().getAddress();
                        dataBase.updateColor(add, color);
                        dataBase.updateturnOn(add, isLightTurnOn);
                    } else {
                        Log.d(TAG, "mGattArr[" + i + "] is null");
                    }
                }
                mHandler.sendEmptyMessage(3);
                dataBase.close();
            }
        }

        @Override
        public void onStopTrackingTouch(int color) {
            // On release the final color is sent SEND_INTERVAL ms later, so it still goes out even
            // if the last drag event was dropped by the throttle.
            if (mCurrentMode != MODE_WHITE) {
                mColor = color;
                final byte[] data = Data.mkColor(color);
                mSendRunnable = new Runnable() {

                    @Override
                    public void run() {
                        sendAble = false;
                        new Timer().schedule(new TimerTask() {

                            @Override
                            public void run() {
                                sendAble = true;
                            }
                        }, SEND_INTERVAL);
                        LightDB dataBase = new LightDB(mContext);
                        for (int i = 0; i < mGattArr.length; i++) {
                            if (mGattArr[i] != null) {
                                // Here the on state comes from the send result: 1 if
                                // LeUtil.sendMsg returned true, otherwise 0, and that value is
                                // stored for the slot.
                                isLightTurnOn = (byte) (LeUtil.sendMsg(mGattArr[i],
                                        mCharacteristics[i], data) ? 1 : 0);
                                String add = mGattArr[i].getDevice().getAddress();
                                dataBase.updateColor(add, color);
                                dataBase.updateturnOn(add, isLightTurnOn);
                            }
                        }
                        dataBase.close();
                        mHandler.sendEmptyMessage(1);
                    }
                };
                mHandler.postDelayed(mSendRunnable, SEND_INTERVAL);
            }
        }
    };

    /**
     * Switching tabs changes the brightness range and palette, records the mode and sends a color:
     * the stored color for the default tab, mColor for the custom tab, white for the white tab.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            boolean setColor;
            final byte[] data;
            switch (checkedId) {
                case R.id.control_radio_default:
                    // With max 20 the levels sent run from 0 to 6 (20 / 3 = 6); the white tab's
                    // max 10 gives levels 0 to 3.
                    brightnessSeekBar.setMax(20);
                    csb.setVisiable();
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.VISIBLE);
                    mCurrentMode = MODE_DEFAULT;
                    csb.setColorEnabled(true);
                    csb.useDefault(R.mipmap.control_palette02);
                    LightDB dataBase1 = new LightDB(mContext);
                    if (mFlag == FLAG_LIGHT) {
                        int color = dataBase1.selectLight(mLightEntity.getMac()).getColor();
                        mBrightness = (byte) dataBase1.selectLight(mLightEntity.getMac()).getBright();
                        mColor = color;
                    } else {
                        // For a group, the stored color of the last filled slot becomes the one
                        // sent to all slots.
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                String add = gatt.getDevice().getAddress();
                                mColor = dataBase1.selectColor(add);
                            }
                        }
                    }
                    dataBase1.close();
                    data = Data.mkColor(mColor);
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] != null) {
                            LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                            switch1.setChecked(true);
                        }
                        // These two statements sit inside the loop, so they run once for each of
                        // the four slots, filled or not.
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    break;
                case R.id.control_radio_custom:
                    brightnessSeekBar.setMax(20);
                    csb.setVisiable();
                    rel_palette.setVisibility(View.VISIBLE);
                    mCurrentMode = MODE_CUSTOM;
                    mHandler.sendEmptyMessage(2);
                    csb.setColorEnabled(true);
                    data = Data.mkColor(mColor);
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            String path = mLightEntity.getIcon();
                            // An icon path shorter than 3 characters is treated as no icon, and
                            // the picture picker opens instead.
                            if (path != null && path.length() >= 3) {
                                csb.setTargetImage(path);
                            } else {
                                Log.e(TAG, "icon == null || icon.length() < 3");
                                popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                            // A single light only sends when connected, and then through slot 0
                            // alone.
                            if (isConnected) {
                                LeUtil.sendMsg(mGattArr[0], data, LeUtil.FLAG_DEFAULT);
                                switch1.setChecked(true);
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        case FLAG_GROUP:
                            String iconPath = mGroupEntity.getIcon();
                            if (iconPath != null && iconPath.length() >= 3) {
                                csb.setTargetImage(iconPath);
                            } else {
                                popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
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
                case R.id.control_radio_white:
                    brightnessSeekBar.setMax(10);
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.GONE);
                    mCurrentMode = MODE_WHITE;
                    csb.setColorEnabled(false);
                    data = Data.mkColor(Color.WHITE);
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            if (isConnected) {
                                // The switch follows the send result, while isLightTurnOn is set
                                // to 1 regardless.
                                setColor = LeUtil.sendMsg(mGattArr[0], data, LeUtil.FLAG_DEFAULT);
                                switch1.setChecked(setColor);
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(3);
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        case FLAG_GROUP:
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] != null) {
                                    // In a group, the on state ends up as the result of the last
                                    // filled slot's send.
                                    isLightTurnOn = (byte) (LeUtil.sendMsg(mGattArr[i], data, LeUtil.FLAG_DEFAULT) ? 1
                                            : 0);
                                }
                            }
                            mHandler.sendEmptyMessage(3);
                            mHandler.sendEmptyMessage(7);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener popupMenuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            popupWindow.dismiss();
            Intent intent;
            switch (v.getId()) {
                case R.id.text_album:
                    // Both picture sources require the storage and camera permissions; without
                    // them the tips dialog opens instead.
                    if (checkPermissions()) {
                        popupWindow.dismiss();
                        intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } else {
                        showPermissionTips();
                    }
                    break;
                case R.id.text_camera:
                    if (checkPermissions()) {
                        takePhoto();
                    } else {
                        showPermissionTips();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress becomes a level by integer division, e.g. progress 14 gives level 4; it
            // is sent SEND_INTERVAL ms after release with isUp true, so it is also stored.
            final int p = seekBar.getProgress() / 3;
            mSendRunnable = new Runnable() {

                @Override
                public void run() {
                    sendAble = false;
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            sendAble = true;
                        }
                    }, SEND_INTERVAL);
                    sendBrightnessData(p, true);
                }
            };
            mHandler.postDelayed(mSendRunnable, SEND_INTERVAL);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mHandler.removeCallbacks(mSendRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            // Only user drags send, throttled by sendAble, and with isUp false, so these levels
            // are sent but not stored.
            if (fromUser) {
                if (sendAble) {
                    sendAble = false;
                    new Timer().schedule(new TimerTask() {

                        @Override
                        public void run() {
                            sendAble = true;
                        }
                    }, SEND_INTERVAL);
                    sendBrightnessData(progress / 3, false);
                }
            }
        }
    };

    /**
     * Sends the level to every filled slot through its characteristic. When isUp is true, each
     * slot is also stored as on with this brightness and message 3 checks the switch. Message 7
     * repaints in both cases.
     */
    private void sendBrightnessData(final int p, boolean isUp) {
        mBrightness = (byte) p;
        final byte[] data = Data.mkBrightness(mBrightness);
        LightDB dataBase = new LightDB(mContext);
        Log.i(TAG, "sendBrightnessData() - 灯泡类型[" + mLightType + "] mCurrentMode=" + mCurrentMode);
        for (int i = 0; i < mGattArr.length; i++) {
            if (mGattArr[i] != null) {
                LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], data);
                String add = mGattArr[i].getDevice().getAddress();
                if (isUp) {
                    isLightTurnOn = 1;
                    dataBase.updateturnOn(add, isLightTurnOn);
                    dataBase.updateBright(add, mBrightness);
                    mHandler.sendEmptyMessage(3);
                }
            }
        }
        mHandler.sendEmptyMessage(7);
        dataBase.close();
    }

    /**
     * Below Android M, permissions are granted at install, so this returns true; otherwise the
     * first missing permission returns false.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        for (String s : permissions) {
            if (PermissionChecker.checkSelfPermission(this, s) != PackageManager
                    .PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
