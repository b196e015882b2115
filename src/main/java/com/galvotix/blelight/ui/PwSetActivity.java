/*
 * Lets the user pick a light and change its six-digit password, in one of two modes chosen by an
 * intent extra. In modify mode the list shows lights with an open GATT connection, and a password
 * typed into SetPasswordDialog gets a 3 s success check. In reset mode the list shows stored
 * lights that are not connected; tapping one connects it and waits for its reply. Replies arrive
 * through a local broadcast receiver, which uses LightDB.isMagicLight to tell two device families
 * apart and parses each family's frames. inputPw holds the pending password and isSuccess whether
 * the device confirmed it; timer threads read both and report failure through mHandler.
 */
package com.galvotix.blelight.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.DialogUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Utoast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PwSetActivity extends BaseActivity {
    private final String TAG = PwSetActivity.class.getSimpleName();
    /**
     * Intent extra key whose int value, FLAG_MODIFY or FLAG_RESET, is read once in onCreate; when
     * it is absent, flag stays -1, the list stays empty and no title is set.
     */
    public static final String EXTRA_FLAG = "com.galvotix.blelight.ui.PwSetActivity";
    public static final int FLAG_MODIFY = 0;
    public static final int FLAG_RESET = 1;

    private PwSetActivity mContext;

    private ListView listView;
    private DeviceAdapter mDeviceAdapter;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Set true only by a GATT connected broadcast for mCurrentLight and cleared on each reset tap,
     * so connectingRunnable can tell whether the connection came up within its 5 s window.
     */
    private boolean isConnected;
    /**
     * Set by pwdSetSuccess and cleared by the 3 s check timers or by a new modify input; in reset
     * mode it decides whether a device reply resends the password or removes the light from the
     * list.
     */
    private boolean isSuccess;

    // 0: modify, 1:reset
    private int flag = -1;

    private TextView txt_title;
    private LightEntity mCurrentLight;
    private AlertDialog mResetDialog;
    private Dialog connectingDialog;
    /**
     * Password awaiting confirmation as an int, or -1 when none is pending; pwdSetSuccess and the
     * successful check timers put it back to -1.
     */
    private int inputPw = -1;
    /**
     * The 3 s success check of the password submitted last in modify mode.
     */
    private Timer mCheckTimer;

    /**
     * Created while the activity is built on the main thread, so it is bound to the main looper;
     * timer threads send it an empty message, and any message shows the failure toast on the UI
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Utoast.show(mContext, R.string.setting_pw_fail);
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String mac = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);

            // Broadcasts that arrive before any light is tapped, or that come from other devices,
            // are ignored.
            if (mCurrentLight == null) {
                return;
            }

            if (!mac.equals(mCurrentLight.getMac())) {
                return;
            }

            if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_CONNECTED)) {
                isConnected = true;
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DISCONNECTED)) {
            } else if (intent.getAction().equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                byte[] bytes = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if (LightDB.isMagicLight(context, mCurrentLight.getMac())) {
                    // A two-byte success frame from this family confirms the pending password,
                    // which is passed on as inputPw.
                    if (bytes.length == 2 && Arrays.equals(Data.RX_PWD_SUCCESS, bytes)) {
                        pwdSetSuccess(mac,inputPw);
                    }
                    // The remaining frames matter only in reset mode, where the device reports its
                    // current password after connecting.
                    if (flag != FLAG_RESET) {
                        return;
                    }
                    // A seven-byte frame starting with RX_PWD carries the stored password; a zero
                    // status byte at index 6 lets the app verify with that password and ask the
                    // user for a new one, and any other status aborts with an error and a
                    // disconnect.
                    if (bytes.length == 7 && Arrays.equals(Data.RX_PWD, Arrays.copyOfRange(bytes, 0, 2))) {
                        if (bytes[6] == 0) {
                            LeUtil.sendMsg(mac, Data.mkPwdVer(String.valueOf(Data.parsePwd(bytes))),LeUtil.FLAG_DEFAULT);
                            showPwResetDialog();
                        } else {
                            Utoast.show(mContext, R.string.setting_pw_reset_error);
                            MainActivity.mLeService.disconnect(mac);
                        }
                    }
                } else {
                    // Frames from the other family need at least 8 bytes, because the code reads
                    // indexes 1, 3 to 6 and 7.
                    if (bytes.length < 8) {
                        return;
                    }
                    if (bytes[1] == 0x02) {
                        // A reply with type byte 0x02 proves the link works, so the connecting
                        // dialog closes and its 5 s timeout callback is removed before it can
                        // report a failure.
                        dismissConnectingDialog();
                        mHandler.removeCallbacks(connectingRunnable);

                        // Bytes 3 to 6 hold the device's password; it counts as set only when it
                        // decodes to the same number as inputPw, for example 123456 against
                        // 123456.
                        byte[] pw = Arrays.copyOfRange(bytes, 3, 7);
                        int pass = DataUtil.decodePw(pw);
                        if (mac.equals(mCurrentLight.getMac())) {
                            if (inputPw == pass)
                                pwdSetSuccess(mac, pass);
                        }
                        if (flag != FLAG_RESET) {
                            return;
                        }
                        // Status byte 1 means reset may go ahead: before a success the app sends
                        // the reported password back under the B80304 prefix and opens the reset
                        // dialog, and once isSuccess is set the light leaves the list.
                        if (bytes[7] == 1) {
                            if (!isSuccess) {
                                LeUtil.sendMsg(LeUtil.getGatt(mac), DataUtil.hexToBytes("B80304" + DataUtil.encodePw(String.format("%06d", pass))),LeUtil.FLAG_ALARM);
                                showPwResetDialog();
                            } else {
                                mDeviceAdapter.remove(mac);
                            }
                        } else {
                            Utoast.show(mContext, R.string.setting_pw_reset_error);
                            MainActivity.mLeService.disconnect(mac);
                        }
                    }

                }
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LightEntity light = (LightEntity) mDeviceAdapter.getItem(position);
            mCurrentLight = light;
            // Each tap makes the light the one the receiver listens to; modify mode sends
            // DATA_FLASH_ON over that light's GATT and opens the password dialog, while reset mode
            // starts a connection.
            switch (flag) {
                case FLAG_MODIFY:
                    LeUtil.sendMsg(LeUtil.getGatt(light.getMac()), BleProtocolConstant.DATA_FLASH_ON,LeUtil.FLAG_DEFAULT);
                    SetPasswordDialog dialog = new SetPasswordDialog(mContext, light);
                    dialog.setOnOkListener(new SetPasswordDialog.OnOkListener() {
                        @Override
                        public void getText(String str) {
                            try {
                                // Non-numeric text is logged and ignored, so no check starts for
                                // it.
                                int temp = Integer.parseInt(str);
                                // A newer password replaces the pending one, so the earlier check
                                // is dropped and its success flag cleared before it could touch
                                // the newer password.
                                if (mCheckTimer != null) {
                                    mCheckTimer.cancel();
                                }
                                isSuccess = false;
                                inputPw = temp;
                                // One-shot check 3 s later: if no confirmation arrived, mHandler
                                // shows the failure toast, otherwise the pending state is cleared;
                                // cancelling the timer afterwards ends its thread.
                                final Timer timer = new Timer();
                                mCheckTimer = timer;
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!isSuccess) {
                                            mHandler.obtainMessage().sendToTarget();
                                        } else {
                                            isSuccess = false;
                                            inputPw = -1;
                                        }
                                        timer.cancel();
                                    }
                                }, 3000);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                    break;
                case FLAG_RESET:
                    // Cleared before connecting so that an earlier connection cannot satisfy the 5
                    // s timeout check.
                    isConnected = false;
                    MainActivity.mLeService.connect(light.getMac());
                    showConnectingDialog();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_pw);

        mContext = this;

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_title = (TextView) findViewById(R.id.pw_set_title);
        mDeviceAdapter = new DeviceAdapter();
        listView = (ListView) findViewById(R.id.pw_set_list);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // Addresses of lights that currently have an open GATT; modify mode lists exactly those,
        // and reset mode lists the stored lights that are not among them.
        List<String> list = getConnectedDevices();
        LightDB db = new LightDB(this);
        flag = getIntent().getIntExtra(EXTRA_FLAG, -1);
        switch (flag) {
            case FLAG_MODIFY:
                txt_title.setText(R.string.setting_pw_modify);
                for (String mac : list) {
                    LightEntity entity = db.selectLight(mac);
                    mDeviceAdapter.add(entity);
                }
                mDeviceAdapter.notifyDataSetChanged();
                break;
            case FLAG_RESET:
                txt_title.setText(R.string.setting_pw_reset);
                List<LightEntity> lights = db.selectAllLight();
                if (lights != null && lights.size() > 0) {
                    for (LightEntity entity : lights) {
                        if (!list.contains(entity.getMac())) {
                            mDeviceAdapter.add(entity);
                        }
                    }
                    mDeviceAdapter.notifyDataSetChanged();
                }
                break;
        }
        db.close();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered only after the list is filled and paired with the unregister in onDestroy.
        mLocalBroadcastManager.registerReceiver(gattReceiver, makeFilter());
    }

    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE);

        return intentFilter;
    }

    /**
     * Called on a confirmed password: it tells LightControlActivity the password is correct, then
     * saves the value zero-padded to six digits in the entity and in LightDB, adds the light to
     * the auto-connect list and clears inputPw. For example, 1234 is stored and shown as 001234.
     */
    private void pwdSetSuccess(String mac, int inputPw) {
        isSuccess = true;
        Intent msgAct = new Intent(LightControlActivity.ACTION_CORRECT_PW);
        msgAct.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mac);
        mLocalBroadcastManager.sendBroadcast(msgAct);
        Utoast.show(mContext, getString(R.string.setting_pw_success) + String.format("%06d", inputPw));
        mCurrentLight.setPassword(String.format("%06d", inputPw));
        LightDB db = new LightDB(mContext);
        db.updatePassword(mac, String.format("%06d", inputPw));
        db.close();
        addToAutoList(mac);
        this.inputPw = -1;
    }

    /**
     * When ConnectDB reports it is full, disconnected entries are pruned and the insert is tried
     * once more; the result of the second attempt is not checked.
     */
    private void addToAutoList(String mac) {
        ConnectDB db = new ConnectDB(this);
        int result = db.insertMac(mac);
        if (result == ConnectDB.RESULT_FULL) {
            delFromAutoList();
            db.insertMac(mac);
        }
        db.close();
    }

    /**
     * Deletes every stored auto-connect MAC that has no open GATT, keeping the ones that are in
     * use; the address of each GATT is read inside a try so that one failure does not stop the
     * loop.
     */
    private void delFromAutoList() {
        ConnectDB db = new ConnectDB(this);
        List<String> list = db.selectAllMac();
        List<String> macs = new ArrayList<>();
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
            if (gatt != null)
                try {
                    macs.add(gatt.getDevice().getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        if (list != null && list.size() > 0) {
            for (String mac : list) {
                if (!macs.contains(mac)) {
                    db.deleteMac(mac);
                }
            }
        }
        db.close();
    }

    private void showPwResetDialog() {

        // The dialog is built only when none is open, and dismissResetDialog sets the field back
        // to null so the next call builds a fresh one.
        if (mResetDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setting_pw_be_reset);

            final EditText edtPw = new EditText(this);
            edtPw.setTextColor(getResources().getColor(R.color.main_txt_color));
            edtPw.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Digits only, at most six, so together with the length check below only exactly six
            // digits are accepted.
            edtPw.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            edtPw.setHintTextColor(Color.GRAY);
            edtPw.setHint(R.string.setting_pw_must_6);
            builder.setView(edtPw);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCurrentLight == null) {
                        Log.e(TAG, "mCurrentLight is null.");
                        DialogUtil.keepDailog(dialog, false);
                        return;
                    }

                    String newPw = edtPw.getText().toString().trim();
                    // Shorter input is refused with a toast, and keepDailog gets true; every other
                    // path passes false.
                    if (newPw.length() < 6) {
                        Utoast.show(mContext, R.string.setting_illegal_pw);
                        DialogUtil.keepDailog(dialog, true);
                    } else {
                        DialogUtil.keepDailog(dialog, false);
                        // Leading zeros are lost here, for example "012345" becomes 12345, and
                        // pwdSetSuccess restores them with its %06d format.
                        inputPw =Integer.parseInt(newPw);
                        if(LightDB.isMagicLight(mContext,mCurrentLight.mac)) {
                            LeUtil.sendMsg(mCurrentLight.getMac(), Data.mkPwdSet(newPw),LeUtil.FLAG_DEFAULT);
                        } else {
                            // The other family gets a PwTask that writes the password at once and
                            // reads it back 100 ms later, and the reply is handled by the
                            // receiver.
                            Timer timer = new Timer();
                            timer.schedule(new PwTask(mCurrentLight.getMac(), newPw, timer), 0, 100);
                        }
                        // Same 3 s check as in modify mode: it shows the failure toast unless the
                        // receiver confirmed the password in time.
                        final Timer timer2 = new Timer();
                        timer2.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    inputPw = -1;
                                    isSuccess = false;
                                } else {
                                    mHandler.obtainMessage().sendToTarget();
                                }
                                timer2.cancel();
                            }
                        }, 3000);
                        dismissResetDialog();
                    }
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling abandons the reset, so the connection opened for it is dropped.
                    DialogUtil.keepDailog(dialog, false);
                    if (mCurrentLight != null)
                        MainActivity.mLeService.disconnect(mCurrentLight.getMac());
                    dismissResetDialog();
                }
            });
            mResetDialog = builder.create();
            mResetDialog.show();
        }
    }

    private void dismissResetDialog() {
        if (mResetDialog != null) {
            mResetDialog.dismiss();
            mResetDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalBroadcastManager.unregisterReceiver(gattReceiver);
    }

    /**
     * Reads the service's static GATT list and skips null slots.
     */
    private List<String> getConnectedDevices() {
        List<String> list = new ArrayList<>();
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
            if (gatt != null)
                list.add(gatt.getDevice().getAddress());
        }
        return list;
    }

    private class DeviceAdapter extends BaseAdapter {
        private List<LightEntity> lights;
        private LayoutInflater mInflater;

        public DeviceAdapter() {
            lights = new ArrayList<LightEntity>();
            mInflater = getLayoutInflater();
        }

        /**
         * Duplicates, as judged by LightEntity.equals, are skipped, so the same light is not
         * listed twice.
         */
        public void add(LightEntity entity) {
            if (!lights.contains(entity)) {
                lights.add(entity);
            }
        }

        /**
         * Only the first light with a matching MAC is removed, and the loop must break right
         * after, since the for-each iterator would throw a ConcurrentModificationException if it
         * went on after the removal.
         */
        public void remove(String mac) {
            for (LightEntity entity : lights) {
                if (entity.getMac().equals(mac)) {
                    lights.remove(entity);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return lights.size();
        }

        @Override
        public Object getItem(int i) {
            return lights.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id because the list holds no other stable key.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = mInflater.inflate(R.layout.item_pw_set, null);
                viewHolder.name = (TextView) view.findViewById(R.id.txt_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            LightEntity device = lights.get(i);
            viewHolder.name.setText(device.getName());
            return view;
        }
    }

    private static class ViewHolder {
        TextView name;
    }

    /**
     * Runs on a Timer thread every 100 ms: step 0 writes the new password, step 1 reads it back,
     * and any later step cancels the task and its timer.
     */
    private class PwTask extends TimerTask {
        BluetoothGatt gatt;
        String newPw;
        Timer timer;

        /**
         * Starts at 0 and goes up once per run, so the write happens at 0 ms, the read at 100 ms
         * and the cancel at 200 ms.
         */
        int step;

        PwTask(String mac, String pw, Timer timer) {
            newPw = pw;
            // The GATT is looked up once, when the task is created, and every step uses that same
            // object.
            gatt = LeUtil.getGatt(mac);
            this.timer = timer;
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    // The hex frame is the B80205 prefix, the encoded password and a trailing 00
                    // byte.
                    String hex = "B80205" + DataUtil.encodePw(newPw) + "00";
                    LeUtil.sendMsg(gatt, DataUtil.hexToBytes(hex),LeUtil.FLAG_ALARM);
                    break;
                case 1:
                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_READ_PW,LeUtil.FLAG_ALARM);
                    break;

                default:
                    // Cancelling both the task and its Timer stops further runs and ends the timer
                    // thread.
                    cancel();
                    timer.cancel();
                    break;
            }
            step++;
        }
    }



    private void showConnectingDialog() {
        // The dialog is built once and reused; it is semi-transparent and cannot be cancelled, so
        // only dismissConnectingDialog closes it.
        if (connectingDialog == null) {
            connectingDialog = new Dialog(this);
            connectingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            connectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            connectingDialog.getWindow().getAttributes().alpha = 0.6f;
            connectingDialog.setContentView(R.layout.dialog_connecting);
            connectingDialog.setCancelable(false);
        }
        // The 5 s timeout is posted only when the dialog is newly shown, so repeated taps do not
        // queue extra timeouts.
        if (!connectingDialog.isShowing()) {
            connectingDialog.show();
            mHandler.postDelayed(connectingRunnable, 5000);
        }
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
    }

    private final Runnable connectingRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs 5 s after the dialog appears unless a data reply removed it first; it shows the
            // failure toast only when no connected broadcast came, and closes the dialog in both
            // cases.
            if (!isConnected) {
                Utoast.show(mContext, R.string.control_toast_connec_fail);
            }
            dismissConnectingDialog();
        }
    };
}
