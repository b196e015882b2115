/*
 * Lets the user change the password of one light: the dialog collects the old and new passwords,
 * checks the old one against the LightEntity, then sends the new one over BLE. The caller sets the
 * entity through the constructor or setLightEntity before showing the dialog, since both buttons
 * read it. On submit, the OnOkListener gets the new password and the dialog closes. The light is
 * then written either with one Data.mkPwdSet message or, when LightDB.isMagicLight is false, by a
 * PwTask that sends three messages 100 ms apart on a Timer thread. Cancel sends DATA_FLASH_OFF and
 * closes.
 */
package com.galvotix.blelight.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.Uscreen;

import java.util.Timer;
import java.util.TimerTask;

public class SetPasswordDialog extends Dialog implements View.OnClickListener {

    private EditText et_password_old;
    private EditText et_password_new;
    private Button btn_cancel;
    private Button btn_submit;
    private Context context;
    private OnOkListener listener;
    /**
     * Light whose password is changed; both button handlers read it, so it has to be set before
     * the user can click.
     */
    private LightEntity entity;

    public SetPasswordDialog(Context context) {
        super(context);
        this.context = context;
    }

    public SetPasswordDialog(Context context, LightEntity entity) {
        super(context);
        this.context = context;
        this.entity = entity;
    }

    public void setLightEntity(LightEntity entity) {
        this.entity = entity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.setting_dialog_pw_title);
        this.setContentView(R.layout.dialog_password_setting);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Sets the width on the window's own attribute object to 90% of the screen width; a
        // 1080-pixel-wide screen gives 972.
        lp.width = (int) (Uscreen.getScreenWidth(getContext()) * 0.9f);//设置宽度
        initView();
    }

    private void initView() {
        et_password_old = (EditText) findViewById(R.id.password_et_old);
        et_password_new = (EditText) findViewById(R.id.password_et_new);
        et_password_old.setHint(R.string.setting_pw_must_6);
        et_password_new.setHint(R.string.setting_pw_must_6);
        btn_cancel = (Button) findViewById(R.id.password_btn_cancel);
        btn_submit = (Button) findViewById(R.id.password_btn_submit);
        btn_cancel.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.password_btn_submit:
                String old = et_password_old.getText()
                        .toString().trim();
                String password = et_password_new.getText()
                        .toString().trim();
                // An empty old password gets its own toast rather than falling through to the
                // mismatch message.
                if (old.length() == 0) {
                    Toast.makeText(context, R.string.setting_oldpw_null, Toast.LENGTH_LONG).show();
                    break;
                }
                if (old.equals(entity.getPassword())) {
                    // Only length is checked here: five characters are rejected, six or more pass.
                    if (password.length() < 6) {
                        Toast.makeText(context, R.string.setting_illegal_pw, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (entity != null) {
                        if (listener != null) {
                            // The listener hears the new password before any message is sent, so
                            // it learns of it whether or not the light accepts it.
                            listener.getText(password);
                        }
                        et_password_old.setText("");
                        et_password_new.setText("");
                        // The dialog is closed before sending; the Timer path keeps sending on its
                        // own thread after that.
                        this.cancel();

                        if (LightDB.isMagicLight(context, entity.getMac())) {
                            LeUtil.sendMsg(entity.getMac(), Data.mkPwdSet(password), LeUtil.FLAG_DEFAULT);
                        } else {
                            Timer timer = new Timer();
                            // Zero delay and a 100 ms period: the three sends happen at about 0,
                            // 100 and 200 ms, and the fourth run, at about 300 ms, stops the
                            // timer.
                            timer.schedule(new PwTask(entity.getMac(), password, timer), 0, 100);
                        }
                    } else {
                        Log.e("SetPasswordDialog", "LightEntity is null.");
                    }
                } else {
                    Log.e("密码设置", "old password mismatch");
                    Toast.makeText(context, R.string.setting_toast_pw, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.password_btn_cancel:
                // Turns off the flashing that SettingSelectLightDialog starts with DATA_FLASH_ON
                // when this light is picked.
                LeUtil.sendMsg(
                        LeUtil.getGatt(entity.getMac()),
                        BleProtocolConstant.DATA_FLASH_OFF,
                        LeUtil.FLAG_DEFAULT);
                et_password_old.setText("");
                et_password_new.setText("");
                this.cancel();
                break;
        }
    }

    /**
     * Sends one message per timer tick, chosen by step: the encoded new password, then
     * DATA_READ_PW, then DATA_FLASH_OFF, then it stops itself and its Timer.
     */
    private class PwTask extends TimerTask {

        int step;
        BluetoothGatt gatt;
        String newPw;
        Timer timer;

        PwTask(String mac, String newPw, Timer timer) {
            this.newPw = newPw;
            // The GATT handle is looked up once here, so every step writes to the same connection
            // object.
            this.gatt = LeUtil.getGatt(mac);
            this.timer = timer;
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    // With a new password of 123456 the encoded part is 44E20100 (see encodePw),
                    // giving B8020544E2010000.
                    String hex = "B80205" + DataUtil.encodePw(newPw) + "00";
                    LeUtil.sendMsg(gatt, DataUtil.hexToBytes(hex), LeUtil.FLAG_ALARM);
                    break;
                case 1:
                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_READ_PW, LeUtil.FLAG_ALARM);
                    break;
                case 2:
                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_FLASH_OFF, LeUtil.FLAG_DEFAULT);
                    break;
                default:
                    this.cancel();
                    // Ends the timer's thread too, which would otherwise outlive the task.
                    timer.cancel();
                    break;
            }
            // Incremented after every run, including the stopping run, so each case runs once.
            step++;
        }
    }

    /**
     * Receives the new password on submit, once the old password matched and the new one has at
     * least six characters.
     */
    public interface OnOkListener {
        void getText(String newpw);
    }

    public void setOnOkListener(OnOkListener listener) {
        this.listener = listener;
    }
}
