package com.galvotix.blelight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.BaseActivity;
import com.galvotix.blelight.utils.MediaUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Sets the host up as a phone with Bluetooth LE on, binds the app's service as Android would, and
 * waits for the app's timer threads.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with BLE, Bluetooth on, the agreement accepted, and the app's statics cleared. */
    public static void prepare() {
        Arrays.fill(BluetoothLeService.mBluetoothGatts, null);
        MainActivity.mLeService = null;
        BaseActivity.isActive = false;
        // The library's singleton outlives a test and keeps the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The music player singleton keeps the first test's context and its timers: released and dropped.
        MediaUtil music = ReflectionHelpers.getStaticField(MediaUtil.class, "mInstance");
        if (music != null) {
            music.relase();
            ReflectionHelpers.setStaticField(MediaUtil.class, "mInstance", null);
        }
        // The file provider keeps the roots it read first, which lie in an earlier test's storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("is_user_agree", true).commit();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothLeService.class), service.onBind(null));
    }

    /** Prepares the host and starts MainActivity with its service bound. */
    public static ActivityController<MainActivity> startMain() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a light as a scan adds it, named by its mac: custom scenes on, no side lights. */
    public static void store(String mac, int type) {
        LightDB db = new LightDB(app());
        db.insertLight(mac, mac, true, type, 0);
        db.close();
    }

    /** The password stored for this light. */
    public static String storedPassword(String mac) {
        LightDB db = new LightDB(app());
        String password = db.selectPassword(mac);
        db.close();
        return password;
    }

    /** The text of the TextView with this id inside parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The lights the app connects again by itself. */
    public static List<String> remembered() {
        ConnectDB db = new ConnectDB(app());
        List<String> macs = db.selectAllMac();
        db.close();
        return macs;
    }

    /** One finger event at (x, y). */
    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger pressed at x0, moved to x1 and lifted there, at height y. */
    public static void drag(View v, float x0, float x1, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
        touch(v, MotionEvent.ACTION_MOVE, x1, y);
        touch(v, MotionEvent.ACTION_UP, x1, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A finger put down on a seek bar's track at this progress and lifted there. */
    public static void slide(SeekBar bar, int progress) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    /** Lets the screens read pictures and take photos: storage and camera granted, storage mounted. */
    public static void allowPictures() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A tap on the album row, and the album answers with a file app's content URI, whose provider
     * has no DATA column. Returns what the screen started next, or null.
     */
    public static IntentForResult pickFileWithoutPath(Activity screen, View albumRow) throws IOException {
        albumRow.performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        File shared = new File(Environment.getExternalStorageDirectory(), "HYBlueLight/images/shared.png");
        shared.getParentFile().mkdirs();
        shared.createNewFile();
        Uri uri = FileProvider.getUriForFile(screen, "com.galvotix.blelight.provider", shared);
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * A tap on the camera row; the screen is recreated while the camera is in front, then the photo
     * comes back. Returns the camera's request; the crop that the new screen starts comes next.
     */
    public static Intent photoAcrossRecreate(ActivityController<? extends Activity> controller, View cameraRow) {
        cameraRow.performClick();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);
        return camera;
    }

    /** Idles the main looper until the condition holds, for at most timeoutMs of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
