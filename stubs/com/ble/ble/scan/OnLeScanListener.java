package com.ble.ble.scan;

/**
 * Stand-in for the com.ble BLE SDK's OnLeScanListener: the callbacks of one LeScanner scan.
 */
public interface OnLeScanListener {

    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanStop();

    void onScanFailed(int errorCode);
}
