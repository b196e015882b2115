/*
 * Writes to, reads from and subscribes to a light device's GATT characteristics, using connections
 * kept in BluetoothLeService.mBluetoothGatts, an array whose slots may be null. All access goes
 * through one service, uuid_service: writes go to uuid_char1 or uuid_char3 depending on the flag,
 * and reads and notifications use uuid_char2. Connections are found by MAC address and closed by
 * clearing their slots; getGatt and the close methods are synchronized on the class. Both write
 * overloads share one static timestamp that logs writes sent less than 100 ms apart.
 */
package com.galvotix.blelight.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.service.BluetoothLeService;

import static com.galvotix.blelight.service.BluetoothLeService.mBluetoothGatts;

import java.util.UUID;

/**
 * 低功耗蓝牙
 */
public class LeUtil {

    private static final String TAG = "LeUtil";
    /**
     * sendMsg maps FLAG_DEFAULT to uuid_char1 and FLAG_ALARM to uuid_char3. Any other value finds
     * no characteristic, and sendMsg returns false.
     */
    public static final int FLAG_DEFAULT = 1;
    public static final int FLAG_ALARM = 3;

    public static final UUID uuid_service = UUID
            .fromString("00001000-0000-1000-8000-00805f9b34fb"),
            uuid_char1 = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"),
            uuid_char2 = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb"),
            uuid_char3 = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb"),
            CLIENT_CHARACTERISTIC_CONFIG = UUID
                    .fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Time in ms of the last write made by either sendMsg overload. It is used only to log close
     * writes, never to delay them.
     */
    private static long time;

    /**
     * 发送指令
     *
     * @param gatt  BluetoothGatt
     * @param value 数据
     * @param flag  FLAG_DEFAULT 或 FLAG_ALARM
     */
    public static boolean sendMsg(BluetoothGatt gatt, byte[] value, int flag) {
        // A null connection, null data or empty data returns false before any lookup.
        if (gatt == null || value == null || value.length == 0) {
            Log.e(TAG, "sendMsg() - BluetoothGatt or data is null.");
            return false;
        }
        try {
            BluetoothGattService service = gatt.getService(uuid_service);
            if (service == null)
                return false;
            BluetoothGattCharacteristic characteristic = null;
            // The switch has no default case, so an unknown flag leaves characteristic null and is
            // caught by the check below.
            switch (flag) {
                case FLAG_DEFAULT:
                    characteristic = service.getCharacteristic(uuid_char1);
                    break;
                case FLAG_ALARM:
                    characteristic = service.getCharacteristic(uuid_char3);
                    break;
            }
            if (characteristic == null) {
                return false;
            }
            long t = System.currentTimeMillis();
            long dur = t - time;
            // For example, if the last write was at 1000 ms and this one is at 1060 ms, dur is 60
            // and the bytes are logged with interval=60, but the write still goes ahead.
            if (dur < 100) {
                Log.e(TAG, "sendMsg() - " + DataUtil.arrayToStr(value) + ", interval=" + dur);
            }
            time = t;
            characteristic.setValue(value);
            // Write-without-response gets no acknowledgement, so the returned value shows only
            // whether the write was queued.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            return gatt.writeCharacteristic(characteristic);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An address with no open connection makes getGatt return null, so the null check in the first
     * overload returns false.
     */
    public static boolean sendMsg(String mac, byte[] value, int flag) {
        BluetoothGatt gatt = getGatt(mac);
        return sendMsg(gatt, value, flag);
    }

    /**
     * Sends the same bytes to every non-null slot and ignores each result. Unlike getGatt, this
     * method does not hold the class lock.
     */
    public static void sendToAll(byte[] value, int flag) {
        for (BluetoothGatt gatt : mBluetoothGatts) {
            if (gatt != null)
                sendMsg(gatt, value, flag);
        }
    }

    /**
     * 发送指令
     *
     * @param gatt           BluetoothGatt
     * @param characteristic BluetoothGattCharacteristic
     * @param value          byte[]
     */
    public static boolean sendMsg(BluetoothGatt gatt,
                                  BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt == null || characteristic == null) {
            Log.e(TAG, "sendMsg() - BluetoothGatt or BluetoothGattCharacteristic is null.");
            return false;
        }
        long t = System.currentTimeMillis();
        long dur = t - time;
        if (dur < 100) {
            Log.e(TAG, "sendMsg() - " + DataUtil.arrayToStr(value) + ", interval=" + dur);
        }
        time = t;
        characteristic.setValue(value);
        characteristic
                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * 读取
     *
     * @param gatt BluetoothGatt
     * @return boolean
     */
    public static boolean readMsg(BluetoothGatt gatt) {
        if (gatt == null) {
            Log.e(TAG, "readMsg() - BluetoothGatt is null.");
            return false;
        }
        try {
            BluetoothGattService service = gatt.getService(uuid_service);
            if (service == null)
                return false;
            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(uuid_char2);
            return gatt.readCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 开启通知
     *
     * @param gatt BluetoothGatt
     * @return boolean
     */
    public static boolean notify(BluetoothGatt gatt) {
        if (gatt == null) {
            Log.e(TAG, "readMsg() - BluetoothGatt is null.");
            return false;
        }
        try {
            BluetoothGattService service = gatt.getService(uuid_service);
            if (service == null)
                return false;
            BluetoothGattCharacteristic characteristic = service
                    .getCharacteristic(uuid_char2);
            if (characteristic == null)
                return false;
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            return gatt.setCharacteristicNotification(characteristic, true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取BluetoothGatt
     *
     * @param mac String
     * @return BluetoothGatt
     */
    public synchronized static BluetoothGatt getGatt(String mac) {
        for (BluetoothGatt gatt : mBluetoothGatts) {
            if (gatt != null && gatt.getDevice().getAddress().equals(mac)) {
                return gatt;
            }
        }
        return null;
    }

    /**
     * 关闭BluetoothGatt
     *
     * @param mac String
     */
    public synchronized static void closeGatt(String mac) {
        for (int i = 0; i < mBluetoothGatts.length; i++) {
            if (mBluetoothGatts[i] != null && mBluetoothGatts[i].getDevice().getAddress().equals(mac)) {
                mBluetoothGatts[i].disconnect();
                mBluetoothGatts[i].close();
                mBluetoothGatts[i] = null;
                break;
            }
        }
    }

    /**
     * 关闭BluetoothGatt
     */
    public synchronized static void close() {
        for (int i = 0; i < mBluetoothGatts.length; i++) {
            if (mBluetoothGatts[i] != null) {
                mBluetoothGatts[i].disconnect();
                mBluetoothGatts[i].close();
                mBluetoothGatts[i] = null;
            }
        }
    }

    /**
     * 关闭BluetoothGatt
     */
    public synchronized static void close(Context context) {
        for (int i = 0; i < mBluetoothGatts.length; i++) {
            if (mBluetoothGatts[i] != null) {
                mBluetoothGatts[i].disconnect();
                // The address is read before close(), and the broadcast goes out while the slot
                // still holds the gatt.
                String mac = mBluetoothGatts[i].getDevice().getAddress();
                // 关闭前广播断开连接
                Intent intent = new Intent(BluetoothLeService.ACTION_GATT_DISCONNECTED);
                intent.putExtra(BluetoothLeService.EXTRA_DEVICE_MAC, mac);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                mBluetoothGatts[i].close();
                mBluetoothGatts[i] = null;
            }
        }
    }
}
