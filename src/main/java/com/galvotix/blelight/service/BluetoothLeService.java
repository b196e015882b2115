/*
 * Runs an Android bound service that holds up to four BLE GATT connections to lights in the static
 * mBluetoothGatts table and reports their events as local broadcasts carrying the device address.
 * Clients bind, call initialize(), then connect one address, a list through connectMulti, or the
 * stored auto-connect list through startReconnTimer. connect(int, String) lets only one attempt be
 * pending at a time, guarded by mConnecting and a 3 s timeout timer. After service discovery, a
 * timed handshake sends verification, password, notify and password-read messages, then announces
 * that services were discovered. A disconnect of an auto-list device, or Bluetooth turning back
 * on, restarts the reconnect timer.
 */
package com.galvotix.blelight.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.ui.BaseActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.IntentTools;
import com.galvotix.blelight.utils.LeUtil;
import com.galvotix.blelight.utils.LogWriter;
import com.galvotix.blelight.utils.NotificationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLeService extends Service {
    private final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Milliseconds the timeout task waits before it clears mConnecting and closes a link that has
     * not connected.
     */
    private final int CONNECT_TIMEOUT = 3000;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Four connection slots, indexed by connect(int, String). A slot is filled as soon as
     * connectGatt returns, so an occupied slot may still be connecting.
     */
    public static BluetoothGatt[] mBluetoothGatts = new BluetoothGatt[4];

    private LogWriter mLogWriter = new LogWriter();
    /**
     * Device of the latest connectGatt call. The timeout task reads it to decide which address to
     * close and log.
     */
    private BluetoothDevice mBluetoothDevice;
    private Timer mConnectTimer;
    private Timer multiTimer;
    private Timer reconnTimer;
    /**
     * True from a successful connectGatt call until the connected callback, the timeout task or a
     * failed lookup clears it. The disconnect callback does not clear it.
     */
    private boolean mConnecting;

    /**
     * Set in onCreate. Every broadcastUpdate depends on it, so events before onCreate cannot be
     * delivered.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    public final static String ACTION_GATT_CONNECTED =
            "com.galvotix.blelight.service.BluetoothLeService.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.galvotix.blelight.service.BluetoothLeService.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.galvotix.blelight.service.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_DATA_AVAILABLE =
            "com.galvotix.blelight.service.BluetoothLeService.ACTION_GATT_DATA_AVAILABLE";
    /**
     * Extra holding the raw characteristic value bytes, sent only with ACTION_GATT_DATA_AVAILABLE.
     */
    public final static String EXTRA_DATA =
            "com.galvotix.blelight.service.BluetoothLeService.EXTRA_DATA";
    /**
     * Extra holding the device address, attached to every broadcast so receivers can tell the four
     * links apart.
     */
    public final static String EXTRA_DEVICE_MAC =
            "com.galvotix.blelight.service.BluetoothLeService.EXTRA_DEVICE_MAC";

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt == null)
                return;
            String address = gatt.getDevice().getAddress();
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery is started before the connected broadcast. Its result
                    // arrives later in onServicesDiscovered, which begins the handshake.
                    Log.i(TAG, address + " - discoverServices:" + gatt.discoverServices());
                    broadcastUpdate(ACTION_GATT_CONNECTED, address);
                    mConnecting = false;
                    // Cancels the pending timeout so it cannot close this now-connected link.
                    stopConnectTimer();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, address + " - disconnected");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED, address);
                    LeUtil.closeGatt(address);
                    // The auto list is read again from the database, so a device removed from it
                    // since the last read is not reconnected. startReconnTimer does nothing if its
                    // timer already runs.
                    autoList = queryAutoList();
                    if (autoList != null && autoList.contains(address) && isActive)
                        startReconnTimer();
                    break;
            }
            // The status is only logged, so a failed state change is still handled by newState
            // above.
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(TAG, "onConnectionStateChange() - status = " + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The handshake runs on its own Timer, one step every 200 ms, and the task cancels
                // that Timer after its last step.
                Timer timer = new Timer();
                timer.schedule(new ServicesDiscoveredTask(gatt, timer), 0, 200);
            } else {
                Log.e(TAG, address + " onServicesDiscovered() - status = " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            // Characters 4 to 7 of a UUID string are the 16-bit short form of a base UUID; for
            // "0000abcd-0000-1000-..." the log shows 0xabcd.
            Log.i(TAG, address + " onCharacteristicChanged() - 0x" + characteristic.getUuid().toString().substring(4, 8)
                    + " <- " + DataUtil.arrayToStr(characteristic.getValue()));
            // Notifications from the light reach receivers the same way as read results, as
            // ACTION_GATT_DATA_AVAILABLE with the value bytes.
            broadcastUpdate(ACTION_GATT_DATA_AVAILABLE, address, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null)
                return;
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_DATA_AVAILABLE, address, characteristic);
            } else {
                Log.e(TAG, address + " onCharacteristicRead() - status = " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null)
                return;
            String address = gatt.getDevice().getAddress();
            // The short UUID is taken before the status check but appears only in the success log.
            String uuid = characteristic.getUuid().toString().substring(4, 8);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, address + " onCharacteristicWrite() - 0x" + uuid + " -> " + DataUtil.arrayToStr(characteristic.getValue()));
            } else {
                Log.e(TAG, address + " onCharacteristicWrite() - status = " + status);
            }
        }
    };

    /**
     * Handshake state machine for one link. Each run performs step `step` and then advances it, so
     * steps 0 to 4 run at 0, 200, 400, 600 and 800 ms, and the services-discovered broadcast is
     * sent at 1000 ms.
     */
    private class ServicesDiscoveredTask extends TimerTask {
        /**
         * Written and read only on the Timer's own thread, so no locking is needed.
         */
        int step = 0;
        BluetoothGatt gatt;
        String mac;
        Timer timer;

        ServicesDiscoveredTask(BluetoothGatt gatt, Timer timer) {
            this.gatt = gatt;
            this.timer = timer;
            this.mac = gatt.getDevice().getAddress();
        }

        @Override
        public void run() {
            switch (step) {
                case 0:
                    // Asks for a high-priority connection before any message is sent.
                    requestHighPriority(gatt);
                    break;
                case 1:
                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_VERIFICATION, LeUtil.FLAG_ALARM);
                    break;
                case 2:
                    try {
                        // The stored light is looked up by address to choose the password and its
                        // message format. The database is closed before anything is sent.
                        LightDB db = new LightDB(getApplicationContext());
                        LightEntity entity = db.selectLight(mac);
                        String password = entity == null ? null : entity.getPassword();
                        db.close();
                        // With no stored password, or no stored light, a fixed default is used, so
                        // this step always sends something.
                        if (password == null)
                            password = BleProtocolConstant.DEFAULT_PW;
                        // MIGIC-type lights get a password message built by Data.mkPwdVer and sent
                        // with FLAG_DEFAULT. All other lights, including unknown ones with a null
                        // entity, get the hex command below sent with FLAG_ALARM.
                        if (entity != null && entity.type == LightEntity.TYPE_MIGIC) {
                            LeUtil.sendMsg(gatt, Data.mkPwdVer(password), LeUtil.FLAG_DEFAULT);
                        } else {
                            // Hex text: a fixed prefix, the encoded password, then "00".
                            // hexToBytes turns it into the bytes that are sent.
                            String cmd = "B80305" + DataUtil.encodePw(password) + "00";
                            Log.i(TAG, "发送密码");
                            LeUtil.sendMsg(gatt, DataUtil.hexToBytes(cmd), LeUtil.FLAG_ALARM);
                        }
                    } catch (NumberFormatException e) {
                        // A NumberFormatException from this step is only printed, and the
                        // handshake still goes on to step 3.
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // notify is called three times within this one step.
                    for (int i = 0; i < 3; i++) {
                        LeUtil.notify(gatt);
                    }
                    break;
                case 4:
                    LeUtil.sendMsg(gatt, BleProtocolConstant.DATA_READ_PW, LeUtil.FLAG_ALARM);
                    break;
                default:
                    // After cancel() the task never runs again, so the services-discovered
                    // broadcast is sent once per discovery, and the Timer's thread ends.
                    timer.cancel();
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, mac);
            }

            // Also runs after the default branch, but the Timer has already been cancelled, so the
            // task is not run again.
            step++;
        }
    }

    /**
     * On API levels below 21 nothing is requested and nothing is logged.
     */
    private void requestHighPriority(BluetoothGatt gatt) {
        if (gatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "requestHighPriority() - " + gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
        }
    }

    /**
     * Address-only event, used for connected, disconnected and services-discovered.
     */
    private void broadcastUpdate(String action, String mac) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_MAC, mac);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the characteristic's current value into the intent along with the address.
     */
    private void broadcastUpdate(final String action, String mac,
                                 final BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        byte[] data = characteristic.getValue();

        intent.putExtra(EXTRA_DEVICE_MAC, mac);
        intent.putExtra(EXTRA_DATA, data);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false until initialize() has found an adapter, even if Bluetooth is on.
     */
    public boolean isBtEnabled() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "isBtEnabled() - BluetoothAdapter is null.");
            return false;
        } else {
            return mBluetoothAdapter.isEnabled();
        }
    }

    /**
     * Must succeed before connect, getDbDevices or the reconnect timer, because each of them uses
     * mBluetoothAdapter. A repeat call keeps the manager and fetches the adapter again.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Runs connect(int, String) on a new thread. Because that method is synchronized, threads
     * started together wait for each other, and its boolean result is discarded.
     */
    class ConnectThread implements Runnable {
        private int gattIndex;
        private String mac;

        public ConnectThread(int gattIndex, String mac) {
            this.gattIndex = gattIndex;
            this.mac = mac;
        }

        @Override
        public void run() {
            connect(gattIndex, mac);
        }
    }

    /**
     * 连接蓝牙
     */
    public int connect(String mac) {
        // A slot already holding mac returns its number plus one, before any free slot is used.
        // Otherwise slots are scanned in order and the first free slot gets a background connect.
        // That connect can still be refused while another attempt is pending.
        for (int i = 0; i < mBluetoothGatts.length; i++) {
            if (mBluetoothGatts[i] != null && mBluetoothGatts[i].getDevice().getAddress().equals(mac))
                return i + 1;
        }
        if (mBluetoothGatts[0] == null) {
            new Thread(new ConnectThread(0, mac)).start();
        } else if (mBluetoothGatts[1] == null) {
            new Thread(new ConnectThread(1, mac)).start();
            return 1;
        } else if (mBluetoothGatts[2] == null) {
            new Thread(new ConnectThread(2, mac)).start();
            return 2;
        } else if (mBluetoothGatts[3] == null) {
            new Thread(new ConnectThread(3, mac)).start();
            return 3;
        } else {
            // With all four slots occupied by other addresses, no connect is started.
            return 4;
        }
        // Only the slot 0 branch reaches this line. A new connect into slot 0 returns 0, into slot
        // 2 returns 2, and a full table returns 4.
        return 0;
    }

    /**
     * Asks every slot holding mac to disconnect. The slot itself is left as it is here; the
     * disconnect callback handles it through LeUtil.closeGatt.
     */
    public synchronized void disconnect(String mac) {
        for (BluetoothGatt mBluetoothGatt : mBluetoothGatts) {
            if (mBluetoothGatt != null) {
                if (mBluetoothGatt.getDevice().getAddress().equals(mac)) {
                    mBluetoothGatt.disconnect();
                }
            }
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    private synchronized boolean connect(int gattIndex, String address) {
        // A null adapter means initialize() has not succeeded. In that case the slot stays empty
        // and no timer starts.
        if (mBluetoothAdapter == null || address == null) {
            Log.e(TAG, "connect() - BluetoothAdapter not initialized or unspecified mac.");
            return false;
        }
        // A second attempt while one is pending returns false and leaves the slot untouched; calls
        // are serialized, so two at once cannot both pass this check. The timer starts before
        // connectGatt, so a hung attempt ends after CONNECT_TIMEOUT.
        if (mConnecting)
            return false;
        else
            startConnectTimer();

        try {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // autoConnect is false, so the system makes a direct connection attempt, and the
            // timeout task ends it if it hangs.
            mBluetoothGatts[gattIndex] = device.connectGatt(this, false, mGattCallback);
            mBluetoothDevice = device;
            mConnecting = true;
            Log.i(TAG, "开始连接：" + address);
            return true;
        } catch (IllegalArgumentException e) {
            // Raised by getRemoteDevice for a malformed address. The timer started above is
            // stopped and the flag cleared, so the next attempt is not blocked.
            e.printStackTrace();
            stopConnectTimer();
            mConnecting = false;
            return false;
        }
    }

    // 连接超时
    private void startConnectTimer() {
        // Only one timeout runs at a time. A call while one is pending keeps the existing
        // deadline.
        if (mConnectTimer == null) {
            mConnectTimer = new Timer();
            mConnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // After 3 s, a device the manager does not report as connected has its link
                    // closed. A connected one is left open, and in both cases the pending flag is
                    // cleared.
                    if (mBluetoothManager.getConnectionState(mBluetoothDevice,
                            BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED
                            && mBluetoothDevice != null) {
                        LeUtil.closeGatt(mBluetoothDevice.getAddress());
                    }
                    Log.w(TAG, "连接超时：" + mBluetoothDevice.getAddress());
                    mConnecting = false;
                    stopConnectTimer();
                }
            }, CONNECT_TIMEOUT);
        }
    }

    /**
     * Cancelling ends the Timer's thread. Clearing the field lets startConnectTimer create a new
     * one.
     */
    private void stopConnectTimer() {
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
        }
    }

    /**
     * Connects one device per second in list order. connect(int, String) refuses while another
     * attempt is pending, so a tick that finds one pending waits for the next. The list must not
     * change while the timer runs, and a call during a running batch is ignored.
     */
    public void connectMulti(List<BluetoothDevice> devices) {
        if (devices == null || devices.size() == 0) {
            Log.e(TAG, "connectMulti() - devices is null.");
            return;
        }
        // A call while multiTimer exists is ignored, even with a different list.
        if (multiTimer == null) {
            multiTimer = new Timer();
            multiTimer.schedule(new TimerTask() {
                int index = 0;

                @Override
                public void run() {
                    // A tick that sees a pending attempt leaves index unchanged, so the same
                    // device is tried on a later tick.
                    if (mConnecting)
                        return;
                    BluetoothDevice device = devices.get(index);
                    String mac = device.getAddress();
                    connect(mac);
                    // index advances even when connect(mac) starts nothing, for example when the
                    // address already has a slot or all slots are full. With 3 devices and no
                    // waits, the timer stops after the third tick.
                    index++;
                    if (index == devices.size()) {
                        stopMultiTimer();
                    }
                }
            }, 0, 1000);
        }
    }

    private void stopMultiTimer() {
        if (multiTimer != null) {
            multiTimer.cancel();
            multiTimer = null;
        }
    }

    /**
     * Builds a device object for every stored light. Returns null rather than an empty list when
     * none are stored, and needs initialize() first.
     */
    public ArrayList<BluetoothDevice> getDbDevices() {
        LightDB db = new LightDB(this);
        List<LightEntity> list = db.selectAllLight();
        db.close();
        ArrayList<BluetoothDevice> devices = null;
        if (list != null && list.size() > 0) {
            devices = new ArrayList<>();
            for (LightEntity e : list) {
                devices.add(mBluetoothAdapter.getRemoteDevice(e.getMac()));
            }
        }
        return devices;
    }

    /**
     * Addresses from ConnectDB that should be reconnected automatically. Both the disconnect
     * callback and the reconnect timer refresh it, and getConCount reads it.
     */
    private List<String> autoList;

    /**
     * After 3 s, and then every 3 s, tries one listed address per tick, round-robin. It stops once
     * every listed address is connected, when Bluetooth is off, or when
     * BaseActivity.isActive is false. Nothing starts for an empty list.
     */
    public void startReconnTimer() {
        autoList = queryAutoList();
        if (autoList == null || autoList.size() == 0)
            return;
        if (reconnTimer == null) {
            reconnTimer = new Timer();
            reconnTimer.schedule(new TimerTask() {
                int index = 0;
                @Override
                public void run() {
                    Log.d(TAG, "ReconnTimer running...");
                    try {
                        autoList = queryAutoList();
                        // The timer stops when the connected count equals the list size. For
                        // example, 2 listed addresses with both linked give 2 == 2. A null list or
                        // Bluetooth being off also stops it.
                        if (autoList == null || autoList.size() == getConCount() || !mBluetoothAdapter.isEnabled() || !BaseActivity.isActive) {
                            stopReconnTimer();
                        } else {
                            // Clamps index when the list has shrunk. With index 2 and a list now
                            // of 2 entries, index becomes 1.
                            if (index > autoList.size() - 1)
                                index = autoList.size() - 1;
                            String mac = autoList.get(index);
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
                            // Only addresses the manager reports as disconnected are passed to
                            // connect. A link that is still connecting is skipped on this tick.
                            if (mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED)
                                connect(mac);
                            // Wraps to 0 after the last entry, so each address is tried every size
                            // × 3 s.
                            index++;
                            if (index == autoList.size())
                                index = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 3000, 3000);
        }
    }

    /**
     * Safe to call when no timer runs. It is also called from inside the timer's own task, which
     * ends that timer after the current run.
     */
    public void stopReconnTimer() {
        if (reconnTimer != null) {
            reconnTimer.cancel();
            reconnTimer = null;
            Log.d(TAG, "stopReconnTimer()");
        }
    }

    // 读取自动连接列表
    private List<String> queryAutoList() {
        // Opens and closes its own ConnectDB on each call. It is called on every reconnect tick
        // and every disconnect.
        ConnectDB db = new ConnectDB(this);
        List<String> autoList = db.selectAllMac();
        db.close();
        return autoList;
    }

    // 获取已连接数量
    private int getConCount() {
        // Counts only slots whose device is on autoList and that the manager reports as
        // connected. An occupied slot that is still connecting does not count.
        int count = 0;
        try {
            for (BluetoothGatt gatt : mBluetoothGatts) {
                if (gatt != null && autoList.contains(gatt.getDevice().getAddress())) {
                    if (mBluetoothManager.getConnectionState(gatt.getDevice(),
                            BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED)
                        count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Service lifetime flag: true from onCreate until onDestroy. The disconnect callback uses it
     * so a destroyed service does not start reconnecting.
     */
    private boolean isActive;

    @Override
    public void onCreate() {
        isActive = true;
        super.onCreate();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers are registered globally here and must be unregistered in onDestroy.
        registerReceiver(receiver, new IntentFilter(NotificationUtil.ACTION_APP));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Every bind gets the same LocalBinder, which hands back this instance. This only works for
     * clients in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Clears isActive first so callbacks that arrive later do not start reconnecting, then cancels
     * all three timers and unregisters both receivers from onCreate.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        isActive = false;
        LeUtil.close();
        mLogWriter.close();
        stopConnectTimer();
        stopMultiTimer();
        stopReconnTimer();
        unregisterReceiver(receiver);
        unregisterReceiver(bluetoothReceiver);
        super.onDestroy();
    }

    /**
     * Any ACTION_APP broadcast brings the app to the front, whatever extras it carries.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IntentTools.takeAppToFront(context);
        }
    };

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra reads as STATE_OFF, which matches no case, so nothing happens.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    Log.e(TAG, "BluetoothAdapter.STATE_ON");
                    // 蓝牙打开后延迟2秒再开始重连
                    final Timer timer = new Timer();
                    // One-shot Timer that starts reconnecting 2 s after Bluetooth is on, then
                    // cancels itself so its thread ends.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startReconnTimer();
                            timer.cancel();
                        }
                    }, 2000);

                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.e(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                    break;
            }
        }
    };

    private final IBinder mBinder;

    public BluetoothLeService() {
        mBinder = new LocalBinder();
    }

    /**
     * Gives bound clients direct access to the service's public methods such as connect,
     * disconnect and connectMulti.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
