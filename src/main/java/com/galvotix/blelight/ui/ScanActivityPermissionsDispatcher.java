/*
 * Gates the start of a scan in ScanActivity behind runtime permissions, with one path for the two
 * location permissions and one for the Bluetooth scan and connect permissions; the activity picks
 * the path by API level. Each WithPermissionCheck method starts the scan at once if all its
 * permissions are held. Otherwise it shows the activity's rationale dialog or asks the system
 * directly. The system's answer comes back through onRequestPermissionsResult, where the request
 * code, 0 or 1, picks the path and decides between starting the scan, reporting a denial and
 * handling a permanent refusal.
 */
package com.galvotix.blelight.ui;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ScanActivityPermissionsDispatcher {
  private static final int REQUEST_STARTLESCAN = 0;

  /**
   * Both location permissions must be granted for the lower-API path to start scanning.
   */
  private static final String[] PERMISSION_STARTLESCAN = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private static final int REQUEST_STARTLESCANONANDROID12 = 1;

  private static final String[] PERMISSION_STARTLESCANONANDROID12 = new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

  private ScanActivityPermissionsDispatcher() {
  }

  static void startLeScanWithPermissionCheck(ScanActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLESCAN)) {
      target.startLeScan();
    } else {
      // A rationale is shown only when the system reports one is due; otherwise the system dialog
      // is opened directly.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLESCAN)) {
        target.showRationaleForLocation(new ScanActivityStartLeScanPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_STARTLESCAN, REQUEST_STARTLESCAN);
      }
    }
  }

  static void startLeScanOnAndroid12WithPermissionCheck(ScanActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLESCANONANDROID12)) {
      target.startLeScanOnAndroid12();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLESCANONANDROID12)) {
        target.showRationaleForLocationOnAndroid12(new ScanActivityStartLeScanOnAndroid12PermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_STARTLESCANONANDROID12, REQUEST_STARTLESCANONANDROID12);
      }
    }
  }

  /**
   * Request codes other than 0 and 1 are ignored.
   */
  static void onRequestPermissionsResult(ScanActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTLESCAN:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.startLeScan();
      } else {
        // After a refusal, no rationale due means the user chose not to be asked again, so the
        // never-ask path runs instead of the plain denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLESCAN)) {
          target.onLocationNeverAskAgain();
        } else {
          target.onLocationDenied();
        }
      }
      break;
      case REQUEST_STARTLESCANONANDROID12:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.startLeScanOnAndroid12();
      } else {
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLESCANONANDROID12)) {
          target.onLocationNeverAskAgainOnAndroid12();
        } else {
          target.onLocationDeniedOnAndroid12();
        }
      }
      break;
      default:
      break;
    }
  }

  /**
   * Handed to the activity's rationale dialog; proceed re-asks the system and cancel reports a
   * denial. The weak reference makes both do nothing once the activity is gone.
   */
  private static final class ScanActivityStartLeScanPermissionRequest implements PermissionRequest {
    private final WeakReference<ScanActivity> weakTarget;

    private ScanActivityStartLeScanPermissionRequest(ScanActivity target) {
      this.weakTarget = new WeakReference<ScanActivity>(target);
    }

    @Override
    public void proceed() {
      ScanActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_STARTLESCAN, REQUEST_STARTLESCAN);
    }

    @Override
    public void cancel() {
      ScanActivity target = weakTarget.get();
      if (target == null) return;
      target.onLocationDenied();
    }
  }

  /**
   * Same role as the request above, for the API 31 Bluetooth permissions.
   */
  private static final class ScanActivityStartLeScanOnAndroid12PermissionRequest implements PermissionRequest {
    private final WeakReference<ScanActivity> weakTarget;

    private ScanActivityStartLeScanOnAndroid12PermissionRequest(ScanActivity target) {
      this.weakTarget = new WeakReference<ScanActivity>(target);
    }

    @Override
    public void proceed() {
      ScanActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_STARTLESCANONANDROID12, REQUEST_STARTLESCANONANDROID12);
    }

    @Override
    public void cancel() {
      ScanActivity target = weakTarget.get();
      if (target == null) return;
      target.onLocationDeniedOnAndroid12();
    }
  }
}
