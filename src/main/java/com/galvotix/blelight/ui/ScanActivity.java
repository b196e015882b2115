/*
 * Lets the user scan for nearby lights over Bluetooth LE, tick some of them, and hand the ticked
 * ones back to the caller as the activity result. The scan toggle drives the screen. Turning it on
 * clears both lists and asks ScanActivityPermissionsDispatcher to start a scan, and turning it off
 * stops the scan. onResume turns it on once Bluetooth and, on some API levels, location services
 * are ready. Each scan result is filtered and parsed on a worker thread, then posted to MyHandler,
 * which adds it to the list on the thread that created the activity. Lights whose MAC is already
 * stored in LightDB are left out, and finish() packs mDevicesSelected into the result.
 */
package com.galvotix.blelight.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ble.ble.LeScanRecord;
import com.ble.ble.scan.LeScanResult;
import com.ble.ble.scan.LeScanner;
import com.ble.ble.scan.OnLeScanListener;
import com.galvotix.blelight.R;
import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.fragment.LightFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class ScanActivity extends BaseActivity {
    private static final String TAG = "ScanActivity";

    /**
     * Message codes sent to mHandler; MSG_SCAN_DEVICE carries a LightEntity in msg.obj, and
     * MSG_SCAN_STOPPED makes the handler uncheck the scan toggle.
     */
    private static final int MSG_SCAN_STARTED = 1;
    private static final int MSG_SCAN_DEVICE = 2;
    private static final int MSG_SCAN_STOPPED = 3;

    private DeviceListAdapter mLeDeviceListAdapter;
    /**
     * Devices the user has ticked, shared by the row checkboxes and the row click listener; both
     * add and remove entries here, and finish() returns whatever is left.
     */
    private ArrayList<LightEntity> mDevicesSelected = new ArrayList<>();
    /**
     * MACs of lights already saved in LightDB, loaded once in onCreate and read by every scan
     * worker thread to skip known lights.
     */
    private List<String> mExistingMacs;
    private ToggleButton mToggleButton;
    private ProgressBar mProgressBar;


    /**
     * Created while the activity is constructed, so its messages are handled on that thread's
     * looper; the scan callbacks reach the UI only through this handler.
     */
    private Handler mHandler = new MyHandler(this);

    /**
     * Forwards scan callbacks from LeScanner: start and stop become handler messages, and each
     * result is handed to handleScanResult for filtering.
     */
    private final OnLeScanListener mOnScanListener = new OnLeScanListener() {
        @Override
        public void onScanStart() {
            mHandler.sendEmptyMessage(MSG_SCAN_STARTED);
        }

        @Override
        public void onLeScan(final LeScanResult scanResult) {
            handleScanResult(scanResult);
        }

        @Override
        public void onScanStop() {
            mHandler.sendEmptyMessage(MSG_SCAN_STOPPED);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // TODO: 这里处理扫描失败的情况
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_scan);
        // Loaded before the list is wired up, so the filter is in place before any scan can begin.
        mExistingMacs = getExistingMacs();

        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(mLeDeviceListAdapter = new DeviceListAdapter());
        listView.setOnItemClickListener(mOnItemClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mToggleButton = (ToggleButton) findViewById(R.id.tog_scan);
        // Checking the toggle starts a fresh scan, either from the user or from onResume and
        // readyToScan; unchecking it hides the progress bar and stops the scan. The handler also
        // unchecks it when the scan stops on its own.
        mToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Both the visible list and the selection are reset, so a new scan never keeps
                // ticks from an earlier one.
                mLeDeviceListAdapter.clear();
                mDevicesSelected.clear();
                mProgressBar.setVisibility(View.VISIBLE);
                //扫描
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // Below API 31 the location permission path is used; from API 31 up the
                    // Bluetooth scan and connect path is used.
                    ScanActivityPermissionsDispatcher.startLeScanWithPermissionCheck(this);
                } else {
                    ScanActivityPermissionsDispatcher.startLeScanOnAndroid12WithPermissionCheck(this);
                }
            } else {
                //隐藏指示器
                mProgressBar.setVisibility(View.GONE);
                LeScanner.stopScan();
            }
        });
    }


    /**
     * The toggle is set before super.onResume; setChecked only fires the listener when the state
     * actually changes, so resuming with the toggle already on does not restart the scan.
     */
    @Override
    protected void onResume() {
        if (readyToScan()) {
            mToggleButton.setChecked(true);
        }
        super.onResume();
    }

    /**
     * Returns true only when the Bluetooth adapter is on and location is not required or is
     * enabled. Below API 23 and above API 31, Bluetooth alone is enough. At API 31 itself and from
     * 23 to 30, location services must also be on. Every false return shows a prompt first: an
     * enable-Bluetooth request, or a dialog offering to turn on location or leave the screen.
     */
    private boolean readyToScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S){
                //① Android API > 31 不再检查Location
                return true;
            } else {
                //① Android 6.0开始，需要检查Location是否已经开启
                //② Android 11 和 12，如果没找到，则不能进行蓝牙扫描
                if (LeScanner.isLocationEnabled(this)) {
                    // Android 11 have to locate the devices, or can't find any device.
                    return true;
                } else {
                    showAlertDialog(R.string.scan_tips_location_service_disabled, R.string.to_enable,
                            (dialog, which) -> LeScanner.requestEnableLocation(this),
                            (dialog, which) -> finish());
                    return false;
                }
            }
        } else {
            //① 蓝牙未开启，则提示打开蓝牙
            LeScanner.requestEnableBluetooth(this);
            return false;
        }
    }

    /**
     * Cancelling the request with code 233 closes the screen; every other result goes to the base
     * class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 233 && resultCode == RESULT_CANCELED) {
            // 如果用户没有开启蓝牙，则直接返回前一个界面
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops any running scan whenever the screen is no longer visible; onResume will start a new
     * one when it returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LeScanner.stopScan();
    }

    @Override
    public void finish() {
        Intent intent = new Intent(this, LightFragment.class);
        // "selected_devices" is set, with RESULT_OK, only when at least one device is ticked.
        int result = RESULT_CANCELED;
        if (mDevicesSelected.size() > 0) {
            result = RESULT_OK;
            intent.putParcelableArrayListExtra("selected_devices", mDevicesSelected);
        }
        // The result is set before super.finish() so the caller receives it; with nothing ticked
        // it is RESULT_CANCELED and carries no list.
        setResult(result, intent);
        super.finish();
    }


    /**
     * Tapping a row toggles that device in mDevicesSelected, and the redraw updates the row
     * checkbox from the new selection state.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final LightEntity device = mLeDeviceListAdapter.getItem(position);
            try {
                if (mDevicesSelected.contains(device)) {
                    mDevicesSelected.remove(device);
                } else {
                    mDevicesSelected.add(device);
                }
                mLeDeviceListAdapter.notifyDataSetChanged();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Each callback gets its own thread. A result is posted only if it has a scan record, a name
     * that matches BleProtocolConstant.BLE_NAMES after trimming, a MAC that is not already saved,
     * and manufacturer data. Any result that fails one of these is dropped silently.
     */
    private void handleScanResult(final LeScanResult scanResult) {
        new Thread() {
            @Override
            public void run() {
                LeScanRecord record = scanResult.getLeScanRecord();
                if (record == null) return;
                BluetoothDevice bd = scanResult.getDevice();
                String name = bd.getName();
                // The device name is preferred, and the advertised local name from the scan record
                // is the fallback.
                if (name == null) {
                    name = record.getLocalName();
                }
                String mac = bd.getAddress();
                if (name != null
                        && BleProtocolConstant.BLE_NAMES.contains(name.trim())
                        && !mExistingMacs.contains(mac)) {
                    byte[] data = record.getFirstManufacturerSpecificData();
                    if (data != null) {
                        LightEntity item = new LightEntity(mac, name.trim());
                        // The advertised length decides where type and side-light count are read
                        // from. For example, an 8-byte block with data[6] = 0x03 and data[7] =
                        // 0x02 gives type 3 and sideLight 2, while a 12-byte block takes the type
                        // from data[11] and the side light from data[9].
                        switch (data.length) {
                            case 6://早期设备，广播只有6个字节，不区分设备类型
                                //其他的设备则还是会有8 个字节或者12 个字节的信息，
                                item.type = 4;
                                item.sideLight = 0;//早期设备不区分侧灯
                                break;
                            case 8:
                                // Masking with 0xff turns the signed byte into 0..255, so a byte
                                // of 0xFE becomes 254 rather than -2.
                                item.type = data[6] & 0xff;
                                item.sideLight = data[7] & 0xff;
                                break;
                            case 12:
                                item.type = data[11] & 0xff;
                                item.sideLight = data[9] & 0xff;
                                break;
                            // Other lengths are only logged; the item is still posted with
                            // whatever type and sideLight LightEntity starts with.
                            default:
                                Log.e(TAG, "厂商数据长度异常：" + data.length);
                                break;
                        }
                        Log.i(TAG, "onLeScan() - 灯泡类型[" + item.type + "] 侧灯数[" + item.sideLight + "]");
                        Message msg = new Message();
                        msg.what = MSG_SCAN_DEVICE;
                        msg.obj = item;
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }.start();
    }

    /**
     * Builds a list of the MACs stored in LightDB and closes the database right after the read. A
     * null or empty table gives an empty list, so no scanned device is filtered out.
     */
    private List<String> getExistingMacs() {
        List<String> macs = new ArrayList<>();
        LightDB lightDB = new LightDB(this);
        List<LightEntity> lightEntities = lightDB.selectAllLight();
        lightDB.close();
        if (lightEntities != null && lightEntities.size() > 0) {
            for (LightEntity lightEntity : lightEntities) {
                macs.add(lightEntity.getMac());
            }
        }
        return macs;
    }


    /**
     * Backs the device list; mDevices holds the lights found by the current scan in arrival order,
     * and each row's checkbox mirrors mDevicesSelected.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<LightEntity> mDevices = new ArrayList<>();
        private LayoutInflater mLayoutInflater;

        DeviceListAdapter() {
            super();
            mLayoutInflater = getLayoutInflater();
        }

        /**
         * A device already in the list, judged by LightEntity.equals, is ignored, so repeated
         * advertisements from the same light do not add rows.
         */
        void addDevice(LightEntity device) {
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                notifyDataSetChanged();
            }
        }

        void clear() {
            mDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public LightEntity getItem(int position) {
            return mDevices.get(position);
        }

        /**
         * Ids are just positions, so they change whenever clear() resets the list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view tag. Every row shows the same
         * fixed name string with the device MAC below it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = mLayoutInflater.inflate(R.layout.item_scan_device_list, null);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.mac = (TextView) view.findViewById(R.id.mac);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final LightEntity device = mDevices.get(position);

            holder.name.setText(getResources().getString(R.string.ble_name));
            holder.mac.setText(device.mac);
            // The old listener is removed first, because a recycled view still carries a listener
            // bound to another device, and setChecked would otherwise add or remove that device.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(mDevicesSelected.contains(device));
            // A fresh listener is bound to this row's device; the contains check keeps the
            // selection free of duplicates when the box is checked.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (!mDevicesSelected.contains(device)) {
                            mDevicesSelected.add(device);
                        }
                    } else {
                        mDevicesSelected.remove(device);
                    }
                }
            });
            return view;
        }
    }

    /**
     * Holds the row's three views so getView does not look them up again for recycled rows.
     */
    private static class ViewHolder {
        TextView name;
        TextView mac;
        CheckBox checkBox;
    }

    /**
     * Holds the activity weakly; once it is collected, incoming messages are ignored.
     * MSG_SCAN_STARTED falls through with no action.
     */
    private static class MyHandler extends Handler {
        WeakReference<ScanActivity> reference;

        MyHandler(ScanActivity activity) {
            this.reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScanActivity activity = reference.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SCAN_DEVICE:
                        activity.mLeDeviceListAdapter.addDevice((LightEntity) msg.obj);
                        break;
                    // Unchecking the toggle runs its listener, which hides the progress bar and
                    // calls stopScan.
                    case MSG_SCAN_STOPPED:
                        activity.mToggleButton.setChecked(false);
                        break;
                }
            }
        }
    }

    /*---------- Runtime Permission Handling ----------*/

    public void startLeScan() {
        // Called by the dispatcher once the location permissions below API 31 are granted.
        LeScanner.startScan(mOnScanListener);
    }

    /**
     * Shown when the system says a rationale is due; Enable asks the system again through
     * request.proceed(), and the other button reports a denial through request.cancel().
     */
    public void showRationaleForLocation(final PermissionRequest request) {
        // NOTE: Request the permission by calling request.proceed().
        Log.e(TAG, "showRationaleForLocation()");
        showAlertDialog(R.string.scan_tips_no_location_permission, R.string.to_enable,
                (dialog, which) -> request.proceed(),
                (dialog, which) -> request.cancel()
        );
    }

    /**
     * A plain denial only logs; the toggle stays on and no scan runs until it is toggled again.
     */
    public void onLocationDenied() {
        Log.e(TAG, "onLocationDenied()");
    }

    /**
     * Reached when the system will no longer prompt, so the dialog offers the app's settings page
     * or closes the screen.
     */
    public void onLocationNeverAskAgain() {
        Log.e(TAG, "onLocationNeverAskAgain()");
        showAlertDialog(R.string.scan_tips_no_location_permission, R.string.to_enable,
                (dialog, which) -> LeScanner.startAppDetailsActivity(this),
                (dialog, which) -> finish());
    }

    /**
     * Called by the dispatcher once the Bluetooth scan and connect permissions are granted on API
     * 31 and up.
     */
    public void startLeScanOnAndroid12() {
        LeScanner.startScan(mOnScanListener);
    }

    /**
     * Same rationale dialog as the lower-API path, wired to the Bluetooth permission request.
     */
    public void showRationaleForLocationOnAndroid12(final PermissionRequest request) {
        // NOTE: Request the permission by calling request.proceed().
        Log.e(TAG, "showRationaleForLocationOnAndroid12()");
        showAlertDialog(R.string.scan_tips_no_location_permission, R.string.to_enable,
                (dialog, which) -> request.proceed(),
                (dialog, which) -> request.cancel()
        );
    }

    /**
     * Like onLocationDenied, this only logs.
     */
    public void onLocationDeniedOnAndroid12() {
        Log.e(TAG, "onLocationDeniedOnAndroid12()");
    }

    /**
     * Offers the settings page or leaves the screen, as on the lower-API path.
     */
    public void onLocationNeverAskAgainOnAndroid12() {
        Log.e(TAG, "onLocationNeverAskAgainOnAndroid12()");
        showAlertDialog(R.string.scan_tips_no_location_permission, R.string.to_enable,
                (dialog, which) -> LeScanner.startAppDetailsActivity(this),
                (dialog, which) -> finish());
    }

    /**
     * The dispatcher matches the request code to one of its two permission sets and calls back
     * into this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to the dispatcher
        ScanActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
