package com.ble.ble.scan;

import android.bluetooth.BluetoothDevice;

import com.ble.ble.LeScanRecord;

/**
 * Stand-in for the com.ble BLE SDK's LeScanResult: one advertisement seen by LeScanner.
 */
public class LeScanResult {
    private final BluetoothDevice mDevice;
    private final LeScanRecord mLeScanRecord;

    public LeScanResult(BluetoothDevice device, LeScanRecord leScanRecord) {
        mDevice = device;
        mLeScanRecord = leScanRecord;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The parsed advertisement, or null when the platform gave no record. */
    public LeScanRecord getLeScanRecord() {
        return mLeScanRecord;
    }
}
