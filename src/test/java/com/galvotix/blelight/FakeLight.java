package com.galvotix.blelight;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A light played by the tests through Robolectric's Bluetooth shadows: it offers the app's GATT
 * service, records every frame the app writes, answers frames with set replies, and sends
 * notifications and connection changes to the app's callback.
 */
public class FakeLight {

    public final String mac;
    public final BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private final List<String> written = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> replies = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    public FakeLight(String mac) {
        this.mac = mac;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
    }

    /** A normal light's reply to the password read: B8 02 00, the encoded password, then flag. */
    public static byte[] passwordReply(String password, int flag) {
        return DataUtil.hexToBytes("B80200" + DataUtil.encodePw(password) + String.format("%02X", flag));
    }

    /** A magic light's reply to the password read: 4C 02, the password big-endian, then flag. */
    public static byte[] magicPasswordReply(String password, int flag) {
        return DataUtil.hexToBytes("4C02" + String.format("%08X", Integer.parseInt(password)) + String.format("%02X", flag));
    }

    /** Whenever the app writes a frame starting with the hex prefix, the light notifies reply. */
    public FakeLight replyTo(String hexPrefix, byte[] reply) {
        replies.put(hexPrefix.toUpperCase(), reply);
        return this;
    }

    private void attach(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(LeUtil.uuid_service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LeUtil.uuid_char1,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(LeUtil.uuid_char3,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(LeUtil.uuid_char2,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(LeUtil.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyChar);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String hex = DataUtil.arrayToStr(c.getValue()).replace(" ", "").toUpperCase();
                written.add(hex);
                appCallback.onCharacteristicWrite(g, c, status);
                for (Map.Entry<String, byte[]> e : new ArrayList<>(replies.entrySet())) {
                    if (hex.startsWith(e.getKey())) {
                        notifyApp(e.getValue());
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }
        });
        app = appCallback;
        gatt = newGatt;
    }

    /** The app's service connects to this light and the link comes up; the handshake then runs. */
    public void connectThroughService() {
        MainActivity.mLeService.connect(mac);
        linkUp();
    }

    /** Once the app has started connecting to this light, the link comes up. */
    public void linkUp() {
        if (!AppHost.waitFor(this::hasGatt, 5000)) {
            throw new AssertionError("the app never connected to " + mac);
        }
        connected();
    }

    /** The link comes up: the app's callback hears STATE_CONNECTED and the manager reports it. */
    public void connected() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** The link drops: the app's callback hears STATE_DISCONNECTED. */
    public void disconnected() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_DISCONNECTED, device);
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The light sends a notification on 0x1002. */
    public void notifyApp(byte[] value) {
        notifyChar.setValue(value);
        app.onCharacteristicChanged(gatt, notifyChar);
    }

    public boolean hasGatt() {
        return gatt != null;
    }

    /** Every frame the app wrote, as upper-case hex without spaces, oldest first. */
    public List<String> written() {
        synchronized (written) {
            return new ArrayList<>(written);
        }
    }

    /** True when the app wrote a frame starting with the hex prefix. */
    public boolean wrote(String hexPrefix) {
        for (String w : written()) {
            if (w.startsWith(hexPrefix.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    public void clearWritten() {
        written.clear();
    }
}
