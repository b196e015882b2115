/*
 * Shows a non-cancelable password prompt for one device address with a 25-second countdown. On a
 * correct entry it stores the password, adds the address to auto-connect and sends a short command
 * sequence to the device. A java.util.Timer ticks once a second on its own thread. Each tick posts
 * the remaining seconds to mHandler for the TextView and reports them to the listener, whose
 * presence also decides whether the timeout closes the dialog. dismiss() and the timeout both
 * reach cancelTimer, and a correct password starts a separate Timer running SendTask.
 */
package com.galvotix.blelight.view;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.LightControlActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Uscreen;
import com.galvotix.blelight.utils.Utoast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PwInputDialog extends Dialog implements View.OnClickListener
{
    private static final String TAG = "PwInputDialog" ;

    private final String mAddress;
    /**
     * Expected password as a number; it is compared with the parsed entry and saved zero-padded to
     * six digits.
     */
    private final int mRealPw ;
    private OnClickListener mListener;
    private EditText mEdt;
    private Timer mTimer;
    private TextView mTvLeftTime;
    /**
     * Built with the no-argument constructor, so messages run on the Looper of the thread that
     * created the dialog, taking the label update off the timer thread; msg.what carries the
     * seconds to show.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            {
                mTvLeftTime.setText(String.valueOf(msg.what));
            }
        }
    };

    public PwInputDialog(Context context,String address, int realPw)
    {
        super(context);
        mAddress = address ;
        mRealPw = realPw ;
    }

    public PwInputDialog setListener(OnClickListener listener)
    {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input_pw);
        // The back key and outside taps do not close the dialog, so only the buttons, a correct
        // password or the countdown do.
        setCancelable(false);
        WindowManager.LayoutParams params = window.getAttributes();
        // Requests 90% of the screen width, e.g. 1080 px gives 972.
        params.width = (int) (Uscreen.getScreenWidth(getContext()) * 0.9f);
        initView();
    }

    private void initView()
    {
        mTvLeftTime = findViewById(R.id.txt_count_down);
        mEdt = findViewById(R.id.edt_pw);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        startTimer();
    }

    private void startTimer()
    {
        // The null check stops a second call from scheduling a second countdown.
        if (mTimer == null)
        {
            mTimer = new Timer();
            mTimer.schedule(new TimerTask()
            {
                // Seconds left; owned by this task and only touched on the timer thread.
                int what = 25;

                @Override
                public void run() {
                    try
                    {
                        // Each tick shows the value before decrementing: the first tick, at delay
                        // 0, shows 25 and reports 24 to the listener.
                        mHandler.sendEmptyMessage(what);
                        {
                            --what;
                            if (mListener != null)
                            {
                                mListener.onTimeChanged(PwInputDialog.this, what);
                                // what drops below zero on the 26th tick, about 25 s after start,
                                // when the label shows 0; the close happens only when a listener
                                // is set, since this test sits inside the null check.
                                if (what < 0)
                                {
                                    dismiss();
                                    // Cancelling from inside its own task is allowed: this run
                                    // finishes and no later ticks fire.
                                    cancelTimer();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * The null check lets both the timeout path and dismiss() call this; the second call does
     * nothing. The timeout path runs on the timer thread, so the calls are synchronized.
     */
    private synchronized void cancelTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
            Log.w(TAG, "dismiss()");
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_cancel:
                // Closes before notifying, so the listener sees an already dismissed dialog.
                dismiss();
                if (mListener != null)
                    mListener.cancel(PwInputDialog.this);
                break;
            case R.id.btn_ok:
                final String inputPwStr = mEdt.getText().toString();
                // Empty input gets the same toast as a wrong password.
                if(inputPwStr.length() == 0) Utoast.show(getContext(), R.string.control_error_wrong_pw2);
                else if(Integer.parseInt(inputPwStr) == mRealPw)
                {
                    // Parsing drops leading zeros, so an entry of 001234 matches a stored 1234.
                    dismiss();
                    LightDB db = new LightDB(getContext());
                    // Saved zero-padded to six digits: 1234 becomes "001234".
                    db.updatePassword(mAddress,String.format("%06d",mRealPw));
                    db.close();
                    addToAutoList();
                    //发广播给设置界面，更新是否有密码item
                    Intent intentTg = new Intent(LightControlActivity.ACTION_CORRECT_PW);
                    intentTg.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mAddress);
                    // The command sequence runs on its own Timer, not mTimer, so dismissing the
                    // dialog does not stop it; SendTask cancels that Timer after its last step.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentTg);
                    //进行连接操作

                    Timer sendTimer = new Timer();
                    // The first step runs at once, then one every 500 ms; the task holds sendTimer
                    // so it can cancel it itself.
                    sendTimer.schedule(new SendTask(inputPwStr, sendTimer), 0, 500);
                }
                else Utoast.show(getContext(), R.string.control_error_wrong_pw2);
                break;
        }
    }
    @Override
    public void dismiss()
    {
        super.dismiss();
        Log.e(TAG, "dismiss()");
        // Stops the countdown on every close path, including the buttons and a correct password.
        cancelTimer();
    }

    private void addToAutoList()
    {
        ConnectDB db = new ConnectDB(getContext());
        // On RESULT_FULL, entries not connected now are pruned and the insert is tried once more;
        // the result of that retry is not checked.
        int state = db.insertMac(mAddress);
        switch (state)
        {
            case ConnectDB.RESULT_FULL:
                deleteFromAutoList();
                db.insertMac(mAddress);
                Log.e(TAG, "自动连接数据库已满");
                break;
            case ConnectDB.RESULT_SUCCESS:
                Log.i(TAG, mAddress + "成功插入自动连接数据库");
                break;
            case ConnectDB.RESULT_ALREADY_EXIST:
                Log.e(TAG, "自动连接数据库已存在" + mAddress);
                break;
            case ConnectDB.RESULT_FAIL:
                Log.e(TAG, mAddress + "插入自动连接数据库失败");
                break;
        }
        db.close();
    }

    /**
     * Deletes each stored MAC that has no GATT in BluetoothLeService.mBluetoothGatts, so connected
     * devices keep their place; if every stored device is connected, nothing is freed.
     */
    private void deleteFromAutoList()
    {
        ConnectDB db = new ConnectDB(getContext());
        List<String> macList = db.selectAllMac();
        List<String> macNow = new ArrayList<>();
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts)
        {
            // Null entries are skipped, and a failing lookup only leaves that one address out of
            // the connected set.
            if (gatt != null)
            {
                try
                {
                    macNow.add(gatt.getDevice().getAddress());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // A null or empty table needs no pruning.
        if (macList != null && macList.size() > 0)
        {
            for (String mac : macList)
            {
                if (!macNow.contains(mac))
                {
                    db.deleteMac(mac);
                }
            }
        }
        db.close();
    }

    /**
     * Runs every 500 ms with i as the step. Step 0 sends the password, 1 is an idle tick, 2 reads
     * the password, 3 reads state, 4 sends RTC data and 5 sends the stored clock state; after that
     * the task cancels its Timer. The GATT is looked up once, when the task is built.
     */
    private class SendTask extends TimerTask
    {
        String inputPwStr; BluetoothGatt gatt;int i = 0 ; Timer timer;
        SendTask(String inputPwStr, Timer timer)
        {
            this.inputPwStr = inputPwStr;
            this.timer = timer;
            gatt = LeUtil.getGatt(mAddress);
        }
        public void run()
        {
            switch(i)
            {
                case 0:
                    // The entered text goes through DataUtil.encodePw and is placed between fixed
                    // hex fields before conversion to bytes.
                    byte[] sendPwCmd = DataUtil.hexToBytes("B803" + "05" + DataUtil.encodePw(inputPwStr) + "00");
                    LeUtil.sendMsg(gatt, sendPwCmd, LeUtil.FLAG_ALARM);
                    break;
                case 1:
                    // Leaves a 500 ms gap between sending the password and reading it back.
                    break;
                case 2: LeUtil.sendMsg(gatt,BleProtocolConstant.DATA_READ_PW, LeUtil.FLAG_ALARM);
                    break;
                case 3:LeUtil.sendMsg(gatt,BleProtocolConstant.DATA_READ_STATE,LeUtil.FLAG_ALARM);
                    break;
                case 4:
                {
                    byte[] sendRtcCmd = DataUtil.getRtcData();
                    LeUtil.sendMsg(gatt, sendRtcCmd, LeUtil.FLAG_ALARM);
                }
                    break;
                case 5:
                {
                    LightDB db = new LightDB(getContext());
                    int state = db.getClockState(mAddress);
                    db.close();
                    // The stored clock state is cast to byte, so only its low eight bits are sent.
                    byte[] sendClockSetCmd = new byte[]{(byte) 0xB8, 0x05, 0x01, (byte) state};
                    LeUtil.sendMsg(gatt, sendClockSetCmd, LeUtil.FLAG_ALARM);
                }
                    break;
                // Reached on the seventh tick, about 3 s after start; cancel stops any further
                // runs.
                default: timer.cancel();
                    break;
            };
            i++;
        }
    }
    /**
     * onTimeChanged runs on the timer thread, not the UI thread, and gets the value after the
     * decrement, from 24 down to -1.
     */
    public interface OnClickListener
    {
        void cancel(PwInputDialog dialog);

        // 当前剩余秒数
        void onTimeChanged(PwInputDialog dialog, int second);
    }
}
