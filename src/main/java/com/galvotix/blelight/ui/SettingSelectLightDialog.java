/*
 * Lists the lights that have an open GATT connection and hands the one tapped to a
 * SetPasswordDialog. The list is built once in the constructor from the non-null entries of
 * BluetoothLeService.mBluetoothGatts, each looked up by address in LightDB, so connections made
 * later do not appear. Tapping a row sets the entity on the password dialog, shows it, closes this
 * dialog and sends DATA_FLASH_ON to that light.
 */
package com.galvotix.blelight.ui;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.utils.LeUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingSelectLightDialog extends Dialog {

    private ListView lv_light;
    private TextView txt_noDevice;
    private List<LightEntity> data;
    private SetPasswordDialog dialog;
    private Context context;

    /**
     * The password dialog is passed in rather than created here, so its listener and state stay
     * with the caller.
     */
    public SettingSelectLightDialog(Context context, SetPasswordDialog dialog) {
        super(context);
        this.context = context;
        this.dialog = dialog;
        LightDB db = new LightDB(context);
        data = new ArrayList<>();
        for (BluetoothGatt gatt : BluetoothLeService.mBluetoothGatts) {
            if (gatt != null) {
                // One entry per non-null connection, in the order of mBluetoothGatts; the
                // selectLight result is added as returned.
                data.add(db.selectLight(gatt.getDevice().getAddress()));
            }
        }
        db.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.setting_dialog_title);
        this.setContentView(R.layout.dialog_password_light_select);
        initView();
    }

    private void initView() {
        lv_light = (ListView) findViewById(R.id.password_set_listview);
        txt_noDevice = (TextView) findViewById(R.id.txt_no_device);
        LightAdapter adapter = new LightAdapter();
        lv_light.setAdapter(adapter);
        lv_light.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match the data list because getItem indexes it directly.
                LightEntity entity = (LightEntity) adapter.getItem(position);
                dialog.setLightEntity(entity);
                dialog.show();
                // The password dialog is shown before this one is cancelled, so the user goes
                // straight from one to the other.
                SettingSelectLightDialog.this.cancel();

                // DATA_FLASH_OFF from the password dialog's cancel button or from the last step of
                // its PwTask turns this flashing off.
                LeUtil.sendMsg(
                        LeUtil.getGatt(entity.getMac()),
                        BleProtocolConstant.DATA_FLASH_ON,
                        LeUtil.FLAG_DEFAULT);
            }
        });
    }

    public class LightAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and the holder
            // stored as its tag saves the findViewById on reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_password_set, parent, false);
                holder.tv_light_name = (TextView) convertView.findViewById(R.id.password_set_light_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The no-device text is hidden once any row is drawn; with an empty list getView is
            // never called, so it keeps its layout state.
            txt_noDevice.setVisibility(View.GONE);
            holder.tv_light_name.setText(data.get(position).getName());
            return convertView;
        }

        class ViewHolder {
            TextView tv_light_name;
        }
    }
}
