package com.galvotix.blelight.service;

import android.os.ParcelUuid;

import java.util.Locale;

/**
 * Builds ParcelUuid values from raw UUID bytes in little-endian order.
 */
class BluetoothUuid {

    /*
     * UUID-16: 0000XXXX-0000-1000-8000-00805F9B34FB, where XXXX is the 16 bit short form
     */
    static final int UUID_BYTES_16_BIT = 2;
    static final int UUID_BYTES_32_BIT = 4;
    static final int UUID_BYTES_128_BIT = 16;

    /**
     * The bytes are little-endian, e.g. {0x0d, 0x18} gives "0000180d-0000-1000-8000-00805f9b34fb".
     * A null array throws NullPointerException.
     */
    static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        String uuid = "00000000-0000-1000-8000-00805f9b34fb";
        int dataLength = uuidBytes.length;

        // 16 bit and 32 bit UUIDs are expanded with the Bluetooth base UUID and 128 bit ones are
        // taken whole; any other length yields the base UUID itself.
        if (dataLength == UUID_BYTES_16_BIT) {
            uuid = String.format(Locale.US, "0000%02x%02x-0000-1000-8000-00805f9b34fb", uuidBytes[1], uuidBytes[0]);
        } else if (dataLength == UUID_BYTES_32_BIT) {
            uuid = String.format(Locale.US, "%02x%02x%02x%02x-0000-1000-8000-00805f9b34fb", uuidBytes[3], uuidBytes[2], uuidBytes[1], uuidBytes[0]);
        } else if (dataLength == UUID_BYTES_128_BIT) {
            StringBuilder sb = new StringBuilder();
            for (int i = uuidBytes.length - 1; i >= 0; i--) {
                sb.append(String.format(Locale.US, "%02x", uuidBytes[i]));
                // Dashes after the 4th, 6th, 8th and 10th byte give the 8-4-4-4-12 form.
                if (i == 12 || i == 10 || i == 8 || i == 6)
                    sb.append('-');
            }
            uuid = sb.toString();
        }
        return ParcelUuid.fromString(uuid);
    }

}
