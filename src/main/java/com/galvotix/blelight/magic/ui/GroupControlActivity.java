/*
 * Screen that drives the connected lights of one saved group at once over BLE. onCreate loads the
 * group from GroupDB and records the distinct light types of its members from LightDB. It then
 * copies matching connections from BluetoothLeService.mBluetoothGatts into the four slots of
 * mGattArr, keeping each command characteristic at the same index of mCharacteristics; a broadcast
 * receiver refills these slots when services are discovered later. Each control (colour wheel,
 * brightness and colour-temperature bars, mode and preset radio groups, power and side switches)
 * builds a frame chosen by each light's type, writes it to every non-null slot and saves the new
 * state per address in LightDB. Shared fields carry the last values between these paths, and Timer
 * threads hand view updates back through numbered MyHandler messages.
 */
package com.galvotix.blelight.magic.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.constant.Constants;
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
import com.galvotix.blelight.view.SelectPicPopupWindow;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 分组灯控制界面
 */

public class GroupControlActivity extends BaseActivity {

    private static final String TAG = "GroupControlActivity";

    /**
     * The two flag values are read from the FLAG_KEY extra; a missing extra defaults to
     * FLAG_LIGHT, which onCreate only logs, so group data is loaded only for FLAG_GROUP.
     */
    public static final int FLAG_GROUP = 7;
    public static final int FLAG_LIGHT = 6;
    public static final String FLAG_KEY = "light_or_group";
    /**
     * 操作的间隔时间
     */
    public static final int SEND_INTERVAL = 75;

    /**
     * Album and camera results both lead to CropImageActivity, and the cropped path comes back
     * under REQUEST_FINISH.
     */
    private static final int REQUEST_ALBUM = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FINISH = 2;

    /**
     * mCurrentMode changes only in mCheckedChangeListener; MODE_WHITE hides the palette, blocks
     * colour sends and changes which brightness frame getBrightnessData builds.
     */
    private static final int MODE_DEFAULT = 3;
    private static final int MODE_CUSTOM = 4;
    private static final int MODE_WHITE = 5;
    private int mCurrentMode = MODE_DEFAULT;

    /**
     * Same object as this, kept for listeners and Timer tasks that need the activity as a Context.
     */
    private GroupControlActivity mContext;
    private int mFlag;
    private TextView txt_name;
    private TextView txt_connection;
    private InductionSwitch switch1;
    private SeekBar brightnessSeekBar;

    /**
     * Fixed at four slots; index i of mGattArr pairs with index i of mCharacteristics, and every
     * loop skips null slots, so an empty group sends nothing.
     */
    private BluetoothGatt[] mGattArr = new BluetoothGatt[4];
    private BluetoothGattCharacteristic[] mCharacteristics;
    /**
     * Row read from GroupDB by name, with its children list taken from the launching intent.
     */
    private GroupEntity mGroupEntity;
    private boolean isConnected;
    /**
     * Send throttle shared by the colour wheel, brightness bar and colour-temperature bar: a send
     * clears it and a Timer sets it back after SEND_INTERVAL ms, so a drag on one control can
     * suppress a send on another in the same window.
     */
    private boolean sendAble = true;
    /**
     * Keeps at most one alarm dialog on screen: message 4 clears it before opening the dialog and
     * either dialog button sets it again.
     */
    private boolean builderIsShow = true;
    /**
     * Created with the activity on the main thread, so its messages run there; Timer tasks post to
     * it to touch views. Codes: 1 and 3 turn the power switch on, 2 reapplies visibility, 4 opens
     * the alarm dialog, 6 sends alarm-off, 7 repaints the wheel centre.
     */
    private Handler mHandler = new MyHandler();
    /**
     * logo _ 拍摄图片用来存放的文件夹
     */
    private File mDir;
    /**
     * Timestamp-based name of the current camera file; saved with mDir in onSaveInstanceState.
     */
    private String mPhotoName;
    private LinearLayout controlLlHead;
    private RelativeLayout rel_palette;
    private InductionSwitch sideSwitch1;
    private InductionSwitch sideSwitch2;

    private LinearLayout lin_side;
    private LinearLayout lin_sideLight1;
    private LinearLayout lin_sideLight2;
    private CamberedSeekBar2 csb;
    private SelectPicPopupWindow popupWindow;

    /**
     * Cached frame values shared by all send paths; they start as yellow at brightness 15 and are
     * overwritten from LightDB by viewState and by the per-light loops before building frames.
     */
    private byte mR = (byte) 0xFF;
    private byte mG = (byte) 0xFF;
    private byte mB = (byte) 0x0;
    private byte mBrightness = 15;
    /**
     * Byte flags that hold 1 for on and 0 for off.
     */
    private byte isLightTurnOn = 0;
    private byte isSide01 = 0;
    private byte isSide02 = 0;

    /**
     * Group name from the DB row, shown by initView in txt_name.
     */
    private String name;

    /**
     * Highest type among connected group members, starting at 1; viewState restores the
     * temperature bar only when it is 2 or 5.
     */
    private int recognizeInt = 1;// 取灯组中灯类型的最大值
    /**
     * Highest side-light count among connected members: 1 shows one side row, 2 shows both plus
     * lin_side, any other value hides them.
     */
    private int sideCount = 0;

    // 组成一个该分组的所有灯泡的类型
    private final List<Integer> mLightTypeList = new ArrayList<>();

    private LinearLayout lin_colour_temp;
    private SeekBar colourTempSeekBar;
    /**
     * Colour temperature as sent in the fourth payload byte of 0xB8 0x06 frames.
     */
    private byte colourTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_control);  // 创建视图
        mContext = this;
        // Allocated before initGroupData, which fills it alongside mGattArr.
        mCharacteristics = new BluetoothGattCharacteristic[4];
        // Restores the camera target so a REQUEST_CAMERA result delivered after recreation can
        // still rebuild the file path.
        if (savedInstanceState != null) {
            mDir = (File) savedInstanceState.getSerializable("dir");
            mPhotoName = savedInstanceState.getString("photo_name");
        }

        mFlag = getIntent().getIntExtra(FLAG_KEY, FLAG_LIGHT); // 判断当前界面的flag

        if (mFlag == FLAG_LIGHT) {
            Log.e(TAG, "不好！灯组控制界面传来单个灯的flag！！！");
        } else if (mFlag == FLAG_GROUP) {   // 从灯组界面跳转 传过来一个 灯组实体
            // The parcel's name selects the DB row, whose id and icon come from the database,
            // while the member list is taken from the parcel itself.
            GroupEntity entity = getIntent().getParcelableExtra("com.tuner168.ble_light.entity.GroupEntity");
            GroupDB groupDB = new GroupDB(getApplicationContext());

            mGroupEntity = groupDB.selectGroupByName(entity.getName());
            mGroupEntity.setChildren(entity.getChildren());
            groupDB.close();
            // Must run before initView, which shows the name this sets.
            initGroupData();
        }
        // Registered before the views exist; the receiver only touches views in FLAG_LIGHT mode.
        // It stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, makeFilter());
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume after initView has bound the views, so visibility follows the
        // current mode and the switches reflect states saved while away.
        setViewVisibility();
        viewState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across recreation while the camera app is in front.
        outState.putSerializable("dir", mDir);
        outState.putString("photo_name", mPhotoName);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);  // 注销蓝牙连接广播接收器
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick, capture or crop, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ALBUM:
                    if (data != null) {
                        Uri uri = data.getData();
                        // A URI with an authority is a content URI, so its file path is read from
                        // the MediaStore DATA column; a URI without one is treated as a plain file
                        // path.
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            //查询选择图片
                            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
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
                            String pic_path = cursor.getString(index);
                            cursor.close();
                            Log.i(TAG, "path=" + pic_path);
                            Intent intent = new Intent(this, CropImageActivity.class);
                            intent.putExtra(CropImageActivity.EXTRA_PATH, pic_path);
                            // The crop result returns here under REQUEST_FINISH.
                            startActivityForResult(intent, REQUEST_FINISH);
                        } else {
                            Log.i(TAG, "path=" + uri.getPath());
                            Intent intent = new Intent(this, CropImageActivity.class);
                            intent.putExtra(CropImageActivity.EXTRA_PATH, uri.getPath());
                            startActivityForResult(intent, REQUEST_FINISH);
                        }
                    }
                    break;
                // The camera writes to the EXTRA_OUTPUT file chosen in takePhoto, so the result
                // intent is not read here.
                case REQUEST_CAMERA:
                    // This relies on mDir and mPhotoName still holding the values that takePhoto
                    // set for this capture; onSaveInstanceState keeps them if the activity is
                    // recreated meanwhile.
                    File file = new File(mDir, mPhotoName);
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.putExtra(CropImageActivity.EXTRA_PATH, file.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_FINISH);
                    break;
                case REQUEST_FINISH:
                    if (data == null) {
                        break;
                    }
                    // Path of the cropped image, shown on the wheel right away and then stored.
                    String iconPath = data.getStringExtra(CropImageActivity.EXTRA_PATH);
                    // 从本地设置图片本来就不需要广播刷新
                    csb.setTargetImage(iconPath);
                    //设置完成发送广播刷新列表页
                    Intent intent1 = new Intent(LightControlActivity.ACTION_ICON_CHANGED);
                    // Only a group stores the icon; GroupDB.updateIcon is keyed by the group name,
                    // and the broadcast carries the group id so the list page can refresh that
                    // row.
                    if (mFlag == FLAG_GROUP) {
                        mGroupEntity.setIcon(iconPath);
                        GroupDB db = new GroupDB(getApplicationContext());
                        db.updateIcon(mGroupEntity.getName(), iconPath);
                        db.close();
                        intent1.putExtra(LightControlActivity.EXTRA_GROUP_ID, mGroupEntity.getId());
                    }
                    intent1.putExtra(LightControlActivity.EXTRA_ICON, iconPath);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent1);
                    break;
            }
        }
        // Passed to the superclass for every request code and result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置view的可见性
     */
    private void setViewVisibility() {
        // Resets the head and palette to visible and the temperature row to hidden, then reapplies
        // the rules below from mLightTypeList, mCurrentMode and sideCount.
        controlLlHead.setVisibility(View.VISIBLE);
        rel_palette.setVisibility(View.VISIBLE);
        lin_colour_temp.setVisibility(View.GONE);
        // Type 5 shows the temperature row only in white mode, while type 2 without type 5 shows
        // it in every mode; for example types [3, 5] hide it in default mode and show it in white
        // mode, and [2, 3] always show it.
        if (mLightTypeList.contains(5)) {
            if (mCurrentMode == MODE_WHITE) {
                lin_colour_temp.setVisibility(View.VISIBLE);
            }
        } else if (mLightTypeList.contains(2)) {
            lin_colour_temp.setVisibility(View.VISIBLE);
        }
        //白光模式时隐藏调色板
        if (mCurrentMode == MODE_WHITE) rel_palette.setVisibility(View.GONE);
        //侧灯光控制显示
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
            default:
                lin_sideLight1.setVisibility(View.GONE);
                lin_sideLight2.setVisibility(View.GONE);
                lin_side.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 根据数据库中存储的信息来设置各个控件的状态
     */
    private void viewState() {
        // Each non-null slot overwrites the same shared fields, so the state of the last connected
        // light wins; with lights in slots 0 and 2, the screen shows slot 2's saved colour, power,
        // side and brightness values.
        LightDB db = new LightDB(this);
        for (int i = 0; i < mGattArr.length; i++) {
            if (mGattArr[i] != null) {
                String address = mGattArr[i].getDevice().getAddress();
                LightEntity entity = db.selectLight(address);
                // 给界面上灯的状态赋值
                int color = entity.getColor();
                mR = (byte) Color.red(color);
                mG = (byte) Color.green(color);
                mB = (byte) Color.blue(color);
                isLightTurnOn = (byte) entity.getTurnOn();
                isSide01 = (byte) entity.getSideisopen1();
                isSide02 = (byte) entity.getSideisopen2();
                mBrightness = (byte) entity.getBright();
                colourTemp = (byte) db.selectColorTemp(address);
            }
        }
        switch1.setChecked(isLightTurnOn == 1);
        sideSwitch1.setChecked(isSide01 == 1);
        sideSwitch2.setChecked(isSide02 == 1);
        // The byte brightness becomes the bar's progress directly.
        brightnessSeekBar.setProgress(mBrightness);
        // The temperature bar is only restored in white mode when the highest type is 2 or 5.
        if (mCurrentMode == MODE_WHITE) {
            if (recognizeInt == 2 || recognizeInt == 5) {
                colourTempSeekBar.setProgress(colourTemp);
            }
        }
        // 更新中间的颜色 即代表是否点亮
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    /**
     * 初始化分组的灯
     */
    private void initGroupData() {
        // Any exception aborts the rest of the setup and is only logged, leaving the fields filled
        // so far.
        try {
            LightDB lightDB = new LightDB(this);
            name = mGroupEntity.getName();
            // The type list covers every member address, connected or not, so visibility rules
            // also count offline lights.
            List<String> macs = mGroupEntity.getChildren();
            int recognize;
            // 先将传过来 组成灯组的mac对应的灯类型放入本界面的成员列表
            for (String child : macs) {
                recognize = lightDB.getRecognize(child);
                if (!mLightTypeList.contains(recognize))
                    mLightTypeList.add(recognize);
            }
            Log.i(TAG, "initGroupData() - 灯组包含的灯泡类型：" + mLightTypeList.toString());
            List<BluetoothGatt> gattList = new ArrayList<>();
            // Only connections whose address is a member are kept; recognizeInt and sideCount are
            // maxima over these connected members, e.g. connected types 3 and 5 give recognizeInt
            // 5.
            for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
                if (gatt != null) {
                    String address = gatt.getDevice().getAddress();
                    if (macs.contains(address)) {
                        if (recognizeInt < lightDB.getRecognize(address))
                            recognizeInt = lightDB.getRecognize(address);
                        if (sideCount < lightDB.getSideCount(address))
                            sideCount = lightDB.getSideCount(address);
                        gattList.add(gatt);
                    }
                }
            }
            lightDB.close();
            // Connections fill slots in list order; a slot whose service is not discovered yet
            // keeps a null characteristic until gattReceiver sees ACTION_GATT_SERVICES_DISCOVERED.
            if (gattList.size() > 0) {
                for (int i = 0; i < gattList.size(); i++) {
                    mGattArr[i] = gattList.get(i);
                    BluetoothGattService gattService = mGattArr[i].getService(LeUtil.uuid_service); // 获取服务
                    if (gattService != null) {
                        // 获取命令特征值
                        mCharacteristics[i] = gattService.getCharacteristic(LeUtil.uuid_char1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        controlLlHead = (LinearLayout) findViewById(R.id.control_ll_head);
        rel_palette = (RelativeLayout) findViewById(R.id.control_relativeLayout_palette);
        lin_sideLight1 = (LinearLayout) findViewById(R.id.control_rel_sidelight1);
        lin_sideLight2 = (LinearLayout) findViewById(R.id.control_rel_sidelight2);
        lin_side = (LinearLayout) findViewById(R.id.lin_side);//幻彩联动总布局
        sideSwitch1 = (InductionSwitch) findViewById(R.id.control_switch_sidelight1);
        sideSwitch2 = (InductionSwitch) findViewById(R.id.control_switch_sidelight2);
        sideSwitch1.setOnChangeListener(mChangeListener);
        sideSwitch2.setOnChangeListener(mChangeListener);
        // Centre image overlaid on the colour wheel.
        ImageView imageView = new ImageView(this);
        // Sizes scale with screen width: the wheel is width by 0.6 width and the centre image 0.74
        // by 0.595 width; on a 1080 px screen that is 1080 by 648 and 799 by 642 after truncation.
        int scrWidth = Uscreen.getScreenWidth(this);
        int w1 = (int) (scrWidth * 1.0f);
        int h1 = (int) (scrWidth * 0.6f);
        int w2 = (int) (scrWidth * 0.74f);
        int h2 = (int) (scrWidth * 0.595f);
        csb = new CamberedSeekBar2(this, w1, h1);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w1, h1);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        csb.setLayoutParams(layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(w2, h2);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        imageView.setImageResource(R.mipmap.control_palette_center);
        // The wheel is added first so the centre image is drawn on top of it.
        rel_palette.addView(csb);
        rel_palette.addView(imageView);
        csb.setOnColorChangedListener(mColorChangedListener);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txt_name = (TextView) findViewById(R.id.control_txt_name);
        RadioGroup group = (RadioGroup) findViewById(R.id.control_radiogroup);
        switch1 = (InductionSwitch) findViewById(R.id.control_switch_induction);

        txt_name.setText(name);
        // In group mode the name is always shown in the primary colour; grey applies only to a
        // disconnected single light.
        if (!isConnected && mFlag != FLAG_GROUP) {
            txt_name.setTextColor(Color.GRAY);
        } else {
            txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // Both branches do the same thing: open the rename dialog and start the lights flashing so
        // the user can see which ones are being renamed.
        txt_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFlag == FLAG_LIGHT) {
                    showEditNameDialog();
                    flash(true);
                } else if (mFlag == FLAG_GROUP) {
                    showEditNameDialog();
                    flash(true);
                }
            }
        });

        // One listener serves the power switch and both side switches, told apart by view id.
        switch1.setOnChangeListener(mChangeListener);
        group.setOnCheckedChangeListener(mCheckedChangeListener);
        popupWindow = new SelectPicPopupWindow(mContext, popupMenuItemClickListener);
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarListener);
        colourTempSeekBar = (SeekBar) findViewById(R.id.color_temp_seekBar);
        colourTempSeekBar.setOnSeekBarChangeListener(mColorTempSeekBarChangeListener);

        txt_connection = (TextView) findViewById(R.id.control_txt_connection);
        // Group mode hides the connection text, since it tracks only one device.
        if (mFlag == FLAG_GROUP) {
            txt_connection.setVisibility(View.GONE);
        }
        // INVISIBLE hides the menu but keeps its space in the layout.
        findViewById(R.id.control_txt_menu).setVisibility(View.INVISIBLE);

        lin_colour_temp = (LinearLayout) findViewById(R.id.lin_color_temp);
        RadioGroup rg_colourTemp = (RadioGroup) findViewById(R.id.colortemp_rg);
        // Preset buttons for brightness and temperature, handled by mCheckedChangeListener2.
        rg_colourTemp.setOnCheckedChangeListener(mCheckedChangeListener2);

    }

    private void showEditNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.control_dialog_edit_name_title);
        final EditText edt = new EditText(this);
        edt.setTextColor(getResources().getColor(R.color.main_txt_color));
        // Caps the name at 15 characters; MyTextWatcher checks the characters as they are typed.
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});//名称长度限制
        edt.addTextChangedListener(new MyTextWatcher(edt));//名称合法性检测
        builder.setView(edt);
        builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = edt.getText().toString();
                // A blank or whitespace-only name shows a toast and keeps the dialog open.
                if (newName.trim().length() > 0) {
                    // 名字发生改变，需要修改两个界面 - 1.设备列表 2.设备控制
                    Intent intent = new Intent(LightControlActivity.ACTION_NAME_CHANGED);
                    if (mFlag == FLAG_GROUP) {
                        GroupDB groupDB = new GroupDB(getApplicationContext());
                        // updateGroupName returns false when the name is already taken; the dialog
                        // then stays open and no broadcast goes out.
                        boolean updated = groupDB.updateGroupName(mGroupEntity.getName(), newName);
                        groupDB.close();
                        if (!updated) {
                            DialogUtil.keepDailog(dialog, true);
                            Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
                            return;
                        }
                        txt_name.setText(newName);
                        mGroupEntity.setName(newName);
                        intent.putExtra(LightControlActivity.EXTRA_GROUP_ID, mGroupEntity.getId());
                        // Success closes the dialog and stops the flashing that opening it
                        // started.
                        DialogUtil.keepDailog(dialog, false);
                        flash(false);
                        Log.e(TAG, "###### " + newName);

                    }
                    // The broadcast is sent outside group mode as well, then without a group id.
                    Log.e(TAG, "######");
                    // 发送一个广播 告诉设备列表 名字发生了改变  -- 包括灯和灯组
                    intent.putExtra(LightControlActivity.EXTRA_NAME, newName);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    Utoast.show(mContext, R.string.group_add_group_null);
                    DialogUtil.keepDailog(dialog, true);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the dialog and sends flash-off to each light, the same frame
                // flash(false) sends.
                DialogUtil.keepDailog(dialog, false);
                for (BluetoothGatt gatt : mGattArr) {
                    if (gatt != null)
                        LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_FLASH_OFF, LeUtil.FLAG_DEFAULT);
                }
            }
        });
        builder.show();
    }

    /**
     * 编辑灯的名字的那个dialog显示后闪烁灯
     *
     * @param flash 设置闪烁为true 还是关闭闪烁false
     */
    private void flash(boolean flash) {
        // Sends the flash-on or flash-off frame to every non-null slot.
        byte[] bytes;
        if (flash)
            bytes = BleProtocolConstant.DATA_FLASH_ON;
        else
            bytes = BleProtocolConstant.DATA_FLASH_OFF;
        for (BluetoothGatt gatt : mGattArr) {
            if (gatt != null)
                LeUtil.sendMsg(gatt, bytes, LeUtil.FLAG_DEFAULT);
        }
    }

    /**
     * 点击设置图表的弹窗选择拍照直接调用系统自带相机
     */
    private void takePhoto() {
        // Does nothing when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // 保存下拍摄的照片   隐式启动拍照意图 并携带拍照返回的路径
                if (mDir == null)
                    mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.IMAGES_DIR);
                if (!mDir.exists())
                    mDir.mkdirs();
                // Millisecond timestamps give each capture its own file name.
                mPhotoName = String.valueOf(System.currentTimeMillis()) + ".png";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri imageUri;
                File file = new File(mDir, mPhotoName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                // EXTRA_OUTPUT makes the camera write the full image to this file, which the
                // REQUEST_CAMERA branch then opens.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.putExtra("orientation", 0);
                startActivityForResult(intent, REQUEST_CAMERA);  // 需要让页面跳转走 从而让result（拿到图片地址） 进行跳转
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送亮度流程到设备
     *
     * @param updateDb 查到控制的设备是灯组是否需要更新灯mac对应亮度数据库表
     */
    private void sendBrightnessData(int progress, boolean updateDb) {
        // Every light's own stored colour is loaded into mR, mG and mB before its frame is built,
        // because RGB frames embed those fields; each light keeps its colour while the brightness
        // changes.
        LightDB db = new LightDB(mContext);
        if (mFlag != FLAG_LIGHT) {
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    String address = mGattArr[i].getDevice().getAddress();
                    int color = db.selectColor(address);
                    mR = (byte) Color.red(color);
                    mG = (byte) Color.green(color);
                    mB = (byte) Color.blue(color);

                    int recognize = db.getRecognize(address);
                    Log.i(TAG, "sendBrightnessData() - 灯泡类型[" + recognize + "] mCurrentMode[" + mCurrentMode + "]");
                    // getBrightnessData also sets mBrightness to progress, so updateBright below
                    // stores the new value.
                    byte[] bytes = getBrightnessData(recognize, progress);
                    LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                    // When updateDb is true, each light is also marked on and its brightness
                    // saved, and message 3 turns the power switch on.
                    if (updateDb) {
                        isLightTurnOn = 1;
                        db.updateturnOn(address, isLightTurnOn);
                        db.updateBright(address, mBrightness);
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }
        // Repaints the wheel centre once after all slots.
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    /**
     * 关闭音乐闹钟对话框
     */
    private void isStopAlarmDialog() {
        // The dialog cannot be cancelled by back or outside taps, so only its buttons close it;
        // both set builderIsShow again.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(this);
        title.setText(R.string.tip);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.alarm_tips));
        builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builderIsShow = true;
                keepDialog(dialog, false);
            }
        });
        builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builderIsShow = true;
                // Message 6 sends alarm-off to every connected light on the main thread.
                mHandler.sendEmptyMessage(6);
                keepDialog(dialog, false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 执行对话框确认并消失的方法
     */
    private void keepDialog(DialogInterface dialog, boolean b) {
        // If the reflection fails, for example because the field is absent, the exception is
        // logged before dismiss is reached, so the dialog stays open.
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // b为true时将mShowing设为false，使对话框保持显示
            field.set(dialog, !b);
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 权限检测
     *
     * @return 权限是否获取
     */
    private boolean checkPermissions() {
        // Below Android M permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // 检测权限
        String[] permissionArray = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}; // 手机用到的权限
        // All three permissions are required; the first one not granted returns false.
        for (String aPermissionArray : permissionArray) {
            int flag = PermissionChecker.checkSelfPermission(this, aPermissionArray);  // 判断权限
            if (flag != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 打开系统权限设置界面
     */
    private void showPermissionTips() {
        // Two strings and two handlers go to BaseActivity.showAlertDialog: the first handler opens
        // the app permission settings through PermissionSettingPage, the second closes the picture
        // popup.
        showAlertDialog(R.string.pick_picture_tips,
                R.string.to_grant_permission,
                (dialog, which) -> PermissionSettingPage.start(GroupControlActivity.this, false),
                (dialog, which) -> popupWindow.dismiss());
    }

    /**
     * All three actions carry EXTRA_DEVICE_MAC, which gattReceiver reads.
     */
    private IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }

    /**
     * 蓝牙连接改变广播接收器
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String address = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
            // In group mode, events from addresses outside the group are dropped.
            if (mFlag == FLAG_GROUP && !mGroupEntity.getChildren().contains(address))
                return;
            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                isConnected = true;
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
                if (mFlag == FLAG_LIGHT) {
                    txt_name.setTextColor(Color.GRAY);
                    isConnected = false;
                    switch1.setEnabled(false);
                    txt_connection.setText(R.string.control_disconnected);
                }
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if (mFlag == FLAG_LIGHT) {
                    mGattArr[0] = LeUtil.getGatt(address);
                    if (mGattArr[0] == null) return;
                    BluetoothGattService gattService = mGattArr[0].getService(LeUtil.uuid_service); // 获取服务
                    if (gattService != null) { // 获取命令特征值
                        mCharacteristics[0] = gattService.getCharacteristic(LeUtil.uuid_char1);
                    }
                } else if (mFlag == FLAG_GROUP && mGroupEntity.getChildren().contains(address)) {
                    // The discovered gatt goes back into the slot its light already holds, or
                    // else into the first empty slot. When all four slots hold other lights,
                    // nothing is stored.
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] == null || mGattArr[i].getDevice().getAddress().equals(address)) {
                            try {
                                mGattArr[i] = LeUtil.getGatt(address);
                                // When the service has no connection for the address, the slot is
                                // left null and handling ends.
                                if (mGattArr[i] == null) return;
                                BluetoothGattService gattService = mGattArr[i].getService(LeUtil.uuid_service); // 获取服务
                                if (gattService != null) { // 获取命令特征值
                                    mCharacteristics[i] = gattService.getCharacteristic(LeUtil.uuid_char1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * 开关监听器（主开关及侧灯开关）
     */
    private InductionSwitch.OnChangeListener mChangeListener = new InductionSwitch.OnChangeListener() {
        @Override
        public void onChange(InductionSwitch inductionSwitch, final boolean isChecked) {
            // Each case runs its work on a fresh Timer thread with no delay, so the database
            // writes and BLE sends happen off the main thread.
            switch (inductionSwitch.getId()) {
                case R.id.control_switch_induction: // 主显开关
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    String address = gatt.getDevice().getAddress();
                                    byte[] data;
                                    int recognize = db.getRecognize(address);
                                    // Type 7 lights get the Data protocol frames and all other
                                    // types get BleProtocolConstant frames; the on state is stored
                                    // whatever the send returns.
                                    data = getSwitchData(recognize, isChecked);
                                    Log.d(TAG, "主开关：" + LeUtil.sendMsg(gatt, data, LeUtil.FLAG_DEFAULT));
                                    isLightTurnOn = (byte) (isChecked ? 1 : 0);
                                    db.updateturnOn(address, isLightTurnOn);
                                }
                            }
                            // Repaints the wheel centre on the main thread once every light is
                            // handled.
                            mHandler.sendEmptyMessage(7);
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight1:
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            byte[] data = isChecked ? BleProtocolConstant.DATA_SIDE_ON1 : BleProtocolConstant.DATA_SIDE_OFF1;
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    // A side light is stored as on only when the switch is on and
                                    // the write succeeded; isSide01 is recomputed per light, so
                                    // each row gets its own outcome.
                                    boolean sent = LeUtil.sendMsg(gatt, data, LeUtil.FLAG_DEFAULT);
                                    String address = gatt.getDevice().getAddress();
                                    Log.e(TAG, "侧灯1开关：" + sent);
                                    isSide01 = (byte) ((isChecked && sent) ? 1 : 0);
                                    db.updateSideIsOpen1(address, isSide01);
                                }
                            }
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight2:

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            byte[] data = isChecked ? BleProtocolConstant.DATA_SIDE_ON2 : BleProtocolConstant.DATA_SIDE_OFF2;
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    // Same rule as side light 1: stored on only when checked and
                                    // the write succeeded.
                                    boolean sent = LeUtil.sendMsg(gatt, data, LeUtil.FLAG_DEFAULT);
                                    String address = gatt.getDevice().getAddress();
                                    Log.e(TAG, "侧灯2开关：" + sent);
                                    isSide02 = (byte) ((isChecked && sent) ? 1 : 0);
                                    db.updateSideIsOpen2(address, isSide02);
                                }
                            }
                            db.close();
                        }
                    }, 0);
                    break;
            }
        }
    };

    private CamberedSeekBar2.OnColorChangedListener mColorChangedListener = new CamberedSeekBar2.OnColorChangedListener() {

        @Override
        public void onColorChange(int selectColor) {
            // Colour changes are ignored in white mode and limited to one send per SEND_INTERVAL;
            // the fields are set first because getColorData's non-Magic frame reads them, e.g. red
            // at brightness 15 gives B8 01 FF 00 00 0F 08.
            if (sendAble && mCurrentMode != MODE_WHITE) {
                sendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                mR = (byte) Color.red(selectColor);
                mG = (byte) Color.green(selectColor);
                mB = (byte) Color.blue(selectColor);
                Log.d(TAG, "onColorChange() - " + String.format("color=#%08x r=0x%02x g=0x%02x b=0x%02x",
                        selectColor, mR, mG, mB));
                LightDB db = new LightDB(mContext);
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        String address = mGattArr[i].getDevice().getAddress();
                        int recognize = db.getRecognize(address);
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], getColorData(recognize, selectColor));
                        // Saves the colour and the current power flag as they are; only the switch
                        // shown is forced on through message 3.
                        db.updateColor(address, selectColor);
                        db.updateturnOn(address, isLightTurnOn);
                    } else {
                        Log.e(TAG, "mGattArr[" + i + "] is null");
                    }
                }
                mHandler.sendEmptyMessage(3);
                db.close();
            }
        }

        @Override
        public void onStartTrackingTouch(int i) {

        }

        @Override
        public void onStopTrackingTouch(final int selectColor) {
            // Resends the released colour after SEND_INTERVAL, so it reaches the lights even when
            // the throttle dropped its last change event; the power flag follows the send result.
            if (mCurrentMode != MODE_WHITE) {
                mR = (byte) Color.red(selectColor);
                mG = (byte) Color.green(selectColor);
                mB = (byte) Color.blue(selectColor);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LightDB db = new LightDB(mContext);
                        for (int i = 0; i < mGattArr.length; i++) {
                            if (mGattArr[i] != null) {
                                String address = mGattArr[i].getDevice().getAddress();
                                int recognize = db.getRecognize(address);
                                boolean sent = LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], getColorData(recognize, selectColor));
                                isLightTurnOn = (byte) (sent ? 1 : 0);
                                db.updateColor(address, selectColor);
                                db.updateturnOn(address, isLightTurnOn);
                            }
                        }
                        db.close();
                        // Message 1 turns the power switch on whatever the sends returned.
                        mHandler.sendEmptyMessage(1);
                    }
                }, SEND_INTERVAL);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, final int checkedId) {
            byte[] bytes;
            // An unknown button id keeps the current brightness and temperature.
            int light = mBrightness;
            int hot = colourTemp;
            if (group.getId() == R.id.colortemp_rg) {
                switch (checkedId) {
                    case R.id.radio0:
                        light = 15;
                        hot = 10;
                        break;
                    case R.id.radio1:
                        light = 10;
                        hot = 10;
                        break;
                    case R.id.radio2:
                        light = 7;
                        hot = 10;
                        break;
                    case R.id.radio3:
                        light = 2;
                        hot = 10;
                        break;
                    case R.id.radio4:
                        light = 0;
                        hot = 20;
                        break;
                    default:
                        break;
                }
                // Progress set from code reports fromUser false, so the bars' listeners do not
                // send again; a value above the bar's max is clamped, e.g. radio0's 15 shows as 10
                // in white mode while the frame still carries 15.
                brightnessSeekBar.setProgress((byte) light);
                colourTempSeekBar.setProgress(hot);
                // The same frame goes to every light whatever its type, e.g. radio1 sends B8 06 01
                // 0A 0A; nothing is written to LightDB.
                bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, (byte) light, (byte) hot};
                Log.e(TAG, "圆形按键：" + DataUtil.arrayToStr(bytes));
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null)
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                }
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are sent, at most one per SEND_INTERVAL, and each send marks the
            // lights on.
            if (fromUser && sendAble) {
                sendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                sendBrightnessData(progress, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Sends at touch start, so a tap without a drag still applies the current value.
            sendBrightnessData(seekBar.getProgress(), true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            final int progress = seekBar.getProgress();
            // The final value is sent after 150 ms, longer than SEND_INTERVAL, from a Timer
            // thread; sendBrightnessData only posts view changes through mHandler.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sendBrightnessData(progress, true);
                }
            }, 150);
        }
    };
    private final SeekBar.OnSeekBarChangeListener mColorTempSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The frame pairs the current brightness with the new temperature, e.g. brightness 10
            // and temperature 5 give B8 06 01 0A 05; only this callback saves the temperature and
            // power per light.
            colourTemp = (byte) seekBar.getProgress();
            byte[] bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, colourTemp};
            Log.e(TAG, "onStopTrackingTouch -- recognizeInt = " + recognizeInt + ", mCurrentMode = " + mCurrentMode);
            LightDB lightDB = new LightDB(mContext);
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                    String address = mGattArr[i].getDevice().getAddress();
                    isLightTurnOn = 1;
                    lightDB.updateColorTemp(address, colourTemp);
                    lightDB.updateturnOn(address, isLightTurnOn);
                    //刷新界面
                    mHandler.sendEmptyMessage(3);
                    mHandler.sendEmptyMessage(7);
                }
            }
            lightDB.close();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Sends at touch start without saving; the stop callback persists the final value.
            colourTemp = (byte) seekBar.getProgress();
            byte[] bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, colourTemp};
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], bytes);  // 发送改变色温的数据
                    //刷新界面
                    mHandler.sendEmptyMessage(3);
                }
            }

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The frame is built from mBrightness, so the brightness most recently set is sent
            // along with the new temperature.
            // Only user drags are sent, at most one frame per SEND_INTERVAL.
            if (fromUser && sendAble) {
                sendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                // Drag values are sent but not saved to LightDB.
                colourTemp = (byte) progress;
                byte[] bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, colourTemp};
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        LeUtil.sendMsg(mGattArr[i], mCharacteristics[i], bytes);  // 发送改变色温的数据
                        //刷新界面
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }
    };

    /**
     * 跟view绑定的监听器
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.control_radio_default: {  // 默认模式
                    // Default and custom modes use a brightness range of 0 to 20, white mode 0 to
                    // 10; changing the max clamps the current progress.
                    brightnessSeekBar.setMax(20);
                    csb.setVisiable();
                    // Message 2 runs after this callback returns, so setViewVisibility sees the
                    // mode set below.
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.VISIBLE);
                    mCurrentMode = MODE_DEFAULT;
                    csb.setColorEnabled(true);
                    csb.useDefault(R.mipmap.control_palette02);
                    lin_colour_temp.setVisibility(View.GONE);
                    LightDB db = new LightDB(mContext);
                    // Loads each connected light's stored colour in turn; the last connected
                    // light's colour is what gets sent to all of them.
                    if (mFlag != FLAG_LIGHT) {
                        for (int i = 0; i < mGattArr.length; i++) {
                            if (mGattArr[i] != null) {
                                int selectColor = db.selectColor(mGattArr[i].getDevice().getAddress());
                                mR = (byte) Color.red(selectColor);
                                mG = (byte) Color.green(selectColor);
                                mB = (byte) Color.blue(selectColor);
                            }
                        }
                    }
                    // Masking with 0xFF turns the signed bytes back into 0 to 255, e.g. (byte)
                    // 0xFF is -1 and -1 & 0xFF is 255.
                    int selectColor = Color.rgb(mR & 0xFF, mG & 0xFF, mB & 0xFF);
                    for (BluetoothGatt gatt : mGattArr) {
                        if (gatt != null) {
                            String address = gatt.getDevice().getAddress();
                            int recognize = db.getRecognize(address);
                            LeUtil.sendMsg(gatt, getColorData(recognize, selectColor), LeUtil.FLAG_DEFAULT);
                            switch1.setChecked(true);
                        }
                        // These two lines run once per slot, empty or not, so message 7 is posted
                        // four times.
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    db.close();
                    break;
                }
                case R.id.control_radio_custom:  // 定制模式

                    brightnessSeekBar.setMax(20);
                    csb.setVisiable();
                    mCurrentMode = MODE_CUSTOM;
                    mHandler.sendEmptyMessage(2);
                    csb.setColorEnabled(true);
                    lin_colour_temp.setVisibility(View.GONE);
                    // Custom mode only acts in group mode: it shows the saved icon, or opens the
                    // picture popup when no icon path of at least three characters is stored, then
                    // resends the cached colour to every light.
                    if (mFlag == GroupControlActivity.FLAG_GROUP) {
                        String address;
                        String icon = mGroupEntity.getIcon();
                        if (icon != null && icon.length() >= 3) {
                            csb.setTargetImage(icon);
                        } else {
                            popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        int currentColor = Color.rgb(mR & 0xFF, mG & 0xFF, mB & 0xFF);
                        LightDB db = new LightDB(mContext);
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                address = gatt.getDevice().getAddress();
                                int recognize = db.getRecognize(address);
                                LeUtil.sendMsg(gatt, getColorData(recognize, currentColor), LeUtil.FLAG_DEFAULT);
                                switch1.setChecked(true);
                            }
                        }
                        db.close();
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    break;
                case R.id.control_radio_white:
                    // White mode hides and disables the wheel; the temperature row appears only
                    // when the group has a type 5 light.
                    brightnessSeekBar.setMax(10);
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.GONE);
                    mCurrentMode = MODE_WHITE;
                    csb.setColorEnabled(false);
                    if (mLightTypeList.contains(5)) {
                        lin_colour_temp.setVisibility(View.VISIBLE);
                    }
                    // 白灯模式需要根据不同珠子进行赋值
                    if (mFlag == GroupControlActivity.FLAG_GROUP) {
                        LightDB db = new LightDB(mContext);
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                int recognize = db.getRecognize(gatt.getDevice().getAddress());
                                // The power flag is the result of the last send in slot order.
                                boolean sent = LeUtil.sendMsg(gatt, getWhiteData(recognize), LeUtil.FLAG_DEFAULT);
                                isLightTurnOn = (byte) (sent ? 1 : 0);
                            }
                        }
                        mHandler.sendEmptyMessage(3);
                        mHandler.sendEmptyMessage(7);
                        db.close();
                    }
                // White mode has no break above, so control falls into default, which only breaks.
                default:
                    break;
            }
        }
    };
    private View.OnClickListener popupMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup closes before either choice is handled.
            popupWindow.dismiss();
            switch (v.getId()) {
                case R.id.text_camera: // 拍照
                    if (checkPermissions()) {
                        takePhoto();
                    } else {
                        showPermissionTips();
                    }
                    break;
                case R.id.text_album:  // 相册
                    if (checkPermissions()) {
                        popupWindow.dismiss();
                        //创建ACTION_PICK隐式意图获取图库图片
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        //跳转 选择图像
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } else {
                        showPermissionTips();
                    }
                    break;
            }
        }
    };

    /**
     * Type 7 lights use the Data on/off frames and every other type uses the BleProtocolConstant
     * ones.
     */
    private byte[] getSwitchData(int recognize, boolean isChecked) {
        if (recognize == 7) {
            return (isChecked) ? Data.TURN_ON : Data.TURN_OFF;
        } else {
            return (isChecked) ? BleProtocolConstant.DATA_TURN_ON : BleProtocolConstant.DATA_TURN_OFF;
        }
    }

    /**
     * Only type 7 uses selectColor directly; other types build B8 01 from mR, mG, mB and
     * mBrightness, which callers must set first.
     */
    private byte[] getColorData(int recognize, int selectColor) {
        if (recognize == 7) {
            return Data.mkColor(selectColor);
        } else {
            return new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, mBrightness, 0x08};
        }
    }

    /**
     * Sets mBrightness as a side effect before building the frame, and returns null for types it
     * does not list.
     */
    private byte[] getBrightnessData(int recognize, int progress) {
        mBrightness = (byte) progress;
        byte[] data;
        switch (recognize) {
            case 7:
                // Progress is divided and truncated for type 7, e.g. 20 gives 8 and 10 gives 4.
                data = Data.mkBrightness((int) (progress / 2.2857144F));
                break;
            case 2:
                data = new byte[]{(byte) 0xB8, 0x06, 0x1, mBrightness, colourTemp};
                break;
            // Type 5 outside white mode falls into case 3 and gets an RGB frame, e.g. colour
            // FF8000 at brightness 12 gives B8 01 FF 80 00 0C 08.
            case 5:
                if (mCurrentMode == MODE_WHITE) {
                    data = new byte[]{(byte) 0xB8, 0x06, 0x1, mBrightness, colourTemp};
                    break;
                }
            case 3:
                if (mCurrentMode == MODE_WHITE) {
                    data = new byte[]{(byte) 0xB8, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, mBrightness, 0x08};
                    break;
                } else {
                    data = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, mBrightness, 0x08};
                    break;
                }
            // Types 4 and 6 send a temperature frame with temperature 0 in white mode and an RGB
            // frame otherwise.
            case 4:
            case 6:
                if (mCurrentMode == MODE_WHITE) {
                    data = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, 0x00};
                } else {
                    data = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, mBrightness, 0x08};
                }
                break;
            case 1:
                // Type 1 always gets a temperature frame with temperature 0, in every mode.
                data = new byte[]{(byte) 0xB8, 0x06, 0x1, mBrightness, 0x00};
                break;
            default:
                data = null;
                break;
        }
        return data;
    }

    /**
     * Returns null for types 1 and 2 and for any type not listed.
     */
    private byte[] getWhiteData(int recognize) {
        byte[] data = null;
        switch (recognize) {
            case 7: // Magic-三通道
                data = Data.mkColor(Color.WHITE);
                break;
            case 5: // Mix-变色温灯
            case 6: // Mix-单白灯
            case 4: // Mix-幻彩灯
                data = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, colourTemp};
                break;
            case 3: // Rgb-变色灯
                data = new byte[]{(byte) 0xB8, 0x01, (byte) 0xFF, (byte) 0XFF, (byte) 0XFF, mBrightness, 0x08};
                break;

        }
        return data;
    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch1.setChecked(true);
                    break;
                case 2:// 显示view
                    controlLlHead.setVisibility(View.VISIBLE);
                    setViewVisibility();
                    break;
                case 3: // 灯改变了颜色/亮度发送消息更改数据库之后 刷新
                    switch1.setChecked(true);
                    break;
                case 4: // 发出警告
                    if (builderIsShow) {
                        builderIsShow = false;
                        isStopAlarmDialog();
                    }
                    break;
                case 6: // 停止响铃
                    for (BluetoothGatt gatt : mGattArr) {
                        if (gatt != null)
                            LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_ALARM_OFF, LeUtil.FLAG_DEFAULT);
                    }
                    break;
                case 7:// 根据开关状态更新中间的颜色
                    LightDB lightDB = new LightDB(mContext);
                    // Starts at 0xFFFFFF, then each connected slot overwrites it with that light's
                    // stored colour, so the last one wins; when isLightTurnOn is not 1 the centre
                    // shows grey.
                    int color = 0xFFFFFF;
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] != null) {
                            color = lightDB.selectColor(mGattArr[i].getDevice().getAddress());
                        }
                    }
                    csb.setCenterColor(isLightTurnOn == 1 ? color : Color.GRAY);
                    lightDB.close();
                    break;
            }
        }
    }
}
