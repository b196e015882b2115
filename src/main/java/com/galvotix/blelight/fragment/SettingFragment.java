/*
 * Shows the settings page, whose two rows open the password screen, and confirms password changes
 * sent to a light. A password entered in the dialog is kept in pw as pending. The GATT data
 * receiver, registered in onCreate and removed in onDestroy, compares each password reply from a
 * light with it. On a match it sets isSuccess, shows the new password and stores it under that
 * light's address. A timer started with each entry reports failure if no match arrived within
 * three seconds.
 */
package com.galvotix.blelight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.PwSetActivity;
import com.galvotix.blelight.ui.SetPasswordDialog;
import com.galvotix.blelight.utils.DataUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置界面，修改、重置密码等功能
 */
public class SettingFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "MusicFragment";
    private Context context;
    private RelativeLayout lay_pw_modify, lay_pw_reset;
    private SetPasswordDialog dialog;
    private int pw = -1;// 待从机确认的密码
    /**
     * Set by the receiver on a matching reply and read and cleared by the timeout check; both run
     * on the main thread.
     */
    private boolean isSuccess;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mLocalBroadcastManager.registerReceiver(gattReceiver,
                new IntentFilter(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        dialog = new SetPasswordDialog(context);
        // 接收对话框输入的密码
        dialog.setOnOkListener(new SetPasswordDialog.OnOkListener() {
            @Override
            public void getText(String text) {
                // 将密码存入pw
                pw = Integer.parseInt(text);
                Log.e(TAG, "xxxxxxxxxxxxx---");
                // 设置超时机制
                final Timer timer = new Timer();
                // After 3000 ms, a failure toast is shown if no matching reply has set isSuccess.
                // Otherwise the flag and the pending password are cleared for the next attempt.
                // The check runs on the main thread, where the receiver sets the flags, and the
                // timer is cancelled so its thread ends.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isSuccess) {
                                    Toast.makeText(context, R.string.setting_pw_fail, Toast.LENGTH_LONG).show();
                                } else {
                                    isSuccess = false;
                                    pw = -1;
                                }
                            }
                        });
                    }
                }, 3000);
            }
        });

        View view = inflater.inflate(R.layout.fragment_setting, null);

        lay_pw_modify = (RelativeLayout) view.findViewById(R.id.setting_lay_pw_modify);
        lay_pw_reset = (RelativeLayout) view.findViewById(R.id.setting_lay_pw_reset);

        view.findViewById(R.id.setting_btn_menu).setOnClickListener(this);
        lay_pw_modify.setOnClickListener(this);
        lay_pw_reset.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.setting_btn_menu:
                ((MainActivity) context).openDrawer();
                break;
            case R.id.setting_lay_pw_modify:
                intent = new Intent(context, PwSetActivity.class);
                // 0 is passed for the modify row and 1 for the reset row; PwSetActivity reads the
                // value under its own class name.
                intent.putExtra(PwSetActivity.class.getName(), 0);
                startActivity(intent);
                break;
            case R.id.setting_lay_pw_reset:
                intent = new Intent(context, PwSetActivity.class);
                intent.putExtra(PwSetActivity.class.getName(), 1);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so replies are heard for the whole life of the
        // fragment, not just while its view exists.
        mLocalBroadcastManager.unregisterReceiver(gattReceiver);
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 监听从机响应
            if (action.equals(BluetoothLeService.ACTION_GATT_DATA_AVAILABLE)) {
                final byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if (data != null) {
                    // 设置密码响应
                    if (data[1] == 0x02) {
                        // copyOfRange excludes its end, so this takes the four bytes at indexes 3
                        // to 6, which DataUtil.decodePw turns into the number.
                        byte[] temp = Arrays.copyOfRange(data, 3, 7);
                        int remotePwd = DataUtil.decodePw(temp);
                        // 这里判断数据是否从机回复的密码
                        if (pw == remotePwd) {
                            isSuccess = true;
                            // %06d pads to six digits, so a password of 42 is shown and stored as
                            // 000042.
                            Toast.makeText(context, context.getResources().getString(R.string.setting_pw_success) + String.format("%06d", remotePwd), Toast.LENGTH_LONG).show();
                            // 存入数据库
                            String address = intent.getStringExtra(BluetoothLeService.EXTRA_DEVICE_MAC);
                            LightDB db = new LightDB(context);
                            db.updatePassword(address, String.format("%06d", remotePwd));
                            db.close();
                        }
                        // Cleared whether or not the reply matched, so only the first password
                        // reply after an entry can confirm it; a later reply is compared against
                        // -1.
                        pw = -1;// 密码重置
                    }
                }
            }
        }
    };
}
