package com.ble.ble.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.ble.ble.LeScanRecord;

/**
 * Stand-in for the com.ble BLE SDK's LeScanner: one BLE scan at a time on the platform
 * BluetoothLeScanner (no filters), ending by itself after SCAN_PERIOD_MS, plus the SDK's helpers
 * that open the Bluetooth, location and app-settings screens.
 */
public class LeScanner {
    private static final String TAG = "LeScanner";

    public static final int REQUEST_ENABLE_BT = 233;
    public static final long SCAN_PERIOD_MS = 5000;

    private static OnLeScanListener sListener;
    private static BluetoothLeScanner sScanner;
    private static ScanCallback sCallback;
    private static Handler sHandler;

    private static final Runnable sAutoStop = LeScanner::stopScan;

    /**
     * Calls onScanStart, then onLeScan for every advertisement, then onScanStop when stopScan is
     * called or the scan period has passed. A running scan is replaced without onScanStop.
     */
    public static void startScan(OnLeScanListener listener) {
        stopPlatformScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = (adapter != null && adapter.isEnabled())
                ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Log.e(TAG, "startScan() - Bluetooth is off or missing");
            listener.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            listener.onScanStop();
            return;
        }
        sListener = listener;
        sScanner = scanner;
        sCallback = new PlatformCallback();
        sHandler = new Handler(Looper.getMainLooper());
        // onScanStart comes first: the platform may deliver results inside startScan.
        listener.onScanStart();
        scanner.startScan(sCallback);
        sHandler.postDelayed(sAutoStop, SCAN_PERIOD_MS);
    }

    /** Ends the running scan with onScanStop; does nothing when no scan is running. */
    public static void stopScan() {
        OnLeScanListener listener = sListener;
        stopPlatformScan();
        if (listener != null) {
            listener.onScanStop();
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static void requestEnableLocation(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void requestEnableBluetooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public static void startAppDetailsActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /** Stops the platform scan and the timer and forgets the listener. */
    private static void stopPlatformScan() {
        if (sHandler != null) {
            sHandler.removeCallbacks(sAutoStop);
        }
        if (sScanner != null) {
            sScanner.stopScan(sCallback);
        }
        sListener = null;
        sScanner = null;
        sCallback = null;
        sHandler = null;
    }

    private static class PlatformCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            sListener.onLeScan(toLeScanResult(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "onScanFailed() - errorCode=" + errorCode);
            OnLeScanListener listener = sListener;
            stopPlatformScan();
            listener.onScanFailed(errorCode);
            listener.onScanStop();
        }

        private static LeScanResult toLeScanResult(ScanResult result) {
            ScanRecord record = result.getScanRecord();
            LeScanRecord leScanRecord = record == null ? null : LeScanRecord.parseFromBytes(record.getBytes());
            return new LeScanResult(result.getDevice(), leScanRecord);
        }
    }
}
