/*
 * Hosts the app's seven screens as fragments inside one content frame and switches among them from
 * a navigation drawer, hiding the current fragment and then showing or adding the target. onCreate
 * sets up the drawer, adds or restores the screens, checks for BLE support, then binds
 * BluetoothLeService and registers a receiver for locale and screen broadcasts. The bound service
 * is kept in a public static field. The receiver pauses the service's reconnect timer when the
 * screen turns off and resumes it on unlock while the app is in the foreground. The back key
 * unwinds the drawer and editing states before it offers to exit.
 */
package com.galvotix.blelight;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.fragment.ClockFragment;
import com.galvotix.blelight.fragment.DrawerFragment;
import com.galvotix.blelight.fragment.LightFragment;
import com.galvotix.blelight.fragment.MusicFragment;
import com.galvotix.blelight.fragment.SceneFragment;
import com.galvotix.blelight.fragment.SettingFragment;
import com.galvotix.blelight.fragment.UserAgreementAndPrivacyPolicy;
import com.galvotix.blelight.fragment.UserGuideFragment;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.BaseActivity;
import com.galvotix.blelight.utils.NotificationUtil;
import com.galvotix.blelight.utils.Utoast;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Action of the local broadcast that changeFragment sends when moving to index 0, 1, 3 or 4.
     */
    public static final String ACTION_STOP_MUSIC = "com.galvotix.blelight.MainActivity.ACTION_STOP_MUSIC";

    /**
     * Set by mServiceConnection once binding completes and cleared on disconnect. It is static, so
     * it is shared across activity instances and stays null until onServiceConnected runs.
     */
    public static BluetoothLeService mLeService;
    private DrawerFragment mDrawerFragment;

    /**
     * Screen table. changeFragment and onKeyDown cast its entries by fixed index, so this order
     * must match those casts. On recreation, onCreate swaps in the restored instances of the same
     * classes.
     */
    private Fragment mFragments[] = new Fragment[] {
            new LightFragment(),    //0
            new SceneFragment(),    //1
            new MusicFragment(),    //2
            new ClockFragment(),    //3
            new SettingFragment(),   //4
            new UserGuideFragment(),   //5
            new UserAgreementAndPrivacyPolicy() //6
    };
    /**
     * Index in mFragments of the visible screen. changeFragment updates it and onKeyDown reads it.
     */
    private int mCurrentIndex = 0;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName componentname) {
            mLeService = null;
        }

        // Takes the service from its local binder, initializes it and starts its reconnect timer
        // each time the binding connects.
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            mLeService = ((BluetoothLeService.LocalBinder) ibinder).getService();
            mLeService.initialize();
            mLeService.startReconnTimer();
        }
    };


    /**
     * Handles the actions from makeFilter. The screen-off and unlock branches switch the inherited
     * isActive flag and timer together with the service's reconnect timer.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                Notification notification = NotificationUtil.getMainNotification(MainActivity.this);
                // Rebuilding the notification and reusing its id replaces the existing foreground
                // notification after a locale change.
                mLeService.startForeground(NotificationUtil.NOTIFICATION_MAIN_ID, notification);
            }else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d(TAG, "屏幕亮");
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.w(TAG, "屏幕灭");
                // On screen off, marks the activity inactive, starts the inherited timer and stops
                // reconnect attempts.
                isActive = false;
                startTimer();
                mLeService.stopReconnTimer();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {//屏幕解锁
                Log.d(TAG, "屏幕解锁");
                // Unlock resumes reconnection only when the app is in the foreground, so unlocking
                // into another app leaves it stopped.
                if (isAppOnForeground()) { // 应用在前台
                    isActive = true;
                    stopTimer();
                    mLeService.startReconnTimer();
                    Log.i(TAG, "屏幕解锁进到前台");
                }
            }
        }
    };

    /**
     * Makes onResume ask to enable Bluetooth at most once per activity instance, so a declined
     * prompt does not reappear on every resume.
     */
    private boolean mReqEnableBt = true;

    /**
     * Whether onCreate bound the service and registered mReceiver, so onDestroy undoes only that.
     */
    private boolean mBound;

    /**
     * Actions handled by mReceiver. onCreate registers the filter only after binding the service.
     */
    private IntentFilter makeFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        return intentFilter;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the drawer.
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp attaches mDrawerItemClickListener, so drawer selections drive changeFragment.
        mDrawerFragment.setUp(mDrawerLayout, mDrawerItemClickListener);

        // The Light fragment is added before the BLE checks, so it is committed even if the
        // activity then finishes. A recreated activity gets its screens back from the fragment
        // manager instead: they take their places in mFragments, and the one not hidden is current.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_content, mFragments[0])
                    .commit();
            // Marks drawer position 0 as selected to match the Light screen just added.
            mDrawerFragment.check(0);
        } else {
            // Each restored fragment replaces the mFragments entry of the same class, so later
            // hide and show calls act on the instances the manager holds. The last match that is
            // not hidden sets mCurrentIndex.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                for (int i = 0; i < mFragments.length; i++) {
                    if (mFragments[i].getClass() == fragment.getClass()) {
                        mFragments[i] = fragment;
                        if (!fragment.isHidden()) {
                            mCurrentIndex = i;
                        }
                    }
                }
            }
        }

        // Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Utoast.show(this, R.string.error_ble_not_supported);
            // mBound is still false at this point, so onDestroy skips unbinding and unregistering.
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Utoast.show(this, R.string.error_bluetooth_not_supported);
            finish();
            return;
        }

        // BIND_AUTO_CREATE creates the service if needed. mServiceConnection then fills mLeService
        // asynchronously.
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        registerReceiver(mReceiver, makeFilter());
        mBound = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() && mReqEnableBt) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            // Cleared after the first request, so returning from the enable dialog, accepted or
            // not, does not reopen it.
            mReqEnableBt = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without BLE or an adapter, onCreate finished before binding and registering.
        if (mBound) {
            unbindService(mServiceConnection);
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Has the drawer rebuild its item list.
     */
    public void refreshDrawerItems() {
        mDrawerFragment.refreshItems();
    }

    private final AdapterView.OnItemClickListener mDrawerItemClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Without the music item, list positions from 2 on are shifted by one fragment
            int fragmentIndex = position;
            if (!mDrawerFragment.isMusicEnabled() && position >= 2) {
                // Example with music hidden: position 2 maps to index 3 (ClockFragment), and
                // position 5 maps to index 6.
                fragmentIndex = position + 1;
            }
            changeFragment(mCurrentIndex, fragmentIndex);
            // The drawer is checked by list position, not by fragment index, because the two
            // differ when music is hidden.
            mDrawerFragment.check(position);
            mDrawerFragment.closeDrawer();
        }
    };

    /**
     * First calls back or cancelEditing on the outgoing screen, then sends the stop-music
     * broadcast for some targets, then hides the old fragment and shows or adds the new one. Both
     * indices must be valid mFragments positions, and fromIndex is expected to be the visible
     * screen.
     */
    public void changeFragment(int fromIndex, int toIndex) {

        if (fromIndex == 0) {
            ((LightFragment)mFragments[0]).back();
        } else if (fromIndex == 1 && mFragments[1] instanceof SceneFragment) {
            ((SceneFragment) mFragments[1]).cancelEditing();
        } else if (fromIndex == 3) {
            ((ClockFragment)mFragments[3]).cancelEditing();
        }

        // Indices 2, 5 and 6 send no ACTION_STOP_MUSIC broadcast. The broadcast is sent even when
        // fromIndex equals toIndex.
        if (toIndex == 0 || toIndex == 1 || toIndex == 3 || toIndex ==  4) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_STOP_MUSIC));
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Selecting the current screen again skips the transaction, though the exit calls and
        // broadcast above have already run.
        if (fromIndex != toIndex) {
            mCurrentIndex = toIndex;
            // A first visit adds the fragment to the frame. Later visits only show it, so each
            // fragment instance stays in the manager while hidden.
            if (!mFragments[toIndex].isAdded()) {
                transaction.hide(mFragments[fromIndex]);
                transaction.add(R.id.frame_content, mFragments[toIndex]);
                transaction.commit();
            } else {
                transaction
                        .hide(mFragments[fromIndex])
                        .show(mFragments[toIndex])
                        .commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. Each press undoes one layer in this order: drawer, Light delete
        // mode, Scene editing, Clock editing. Only after those does it open the exit dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mDrawerFragment.isDrawerOpen()) {
                    mDrawerFragment.closeDrawer();
                } else if (mCurrentIndex == 0 && ((LightFragment)mFragments[0]).isDeleteMode()) {
                    ((LightFragment)mFragments[0]).back();
                } else if (mCurrentIndex == 1 && ((SceneFragment) mFragments[1]).isEditing()) {
                    ((SceneFragment) mFragments[1]).cancelEditing();
                } else if (mCurrentIndex == 3 && ((ClockFragment) mFragments[3]).isEditing()) {
                    ((ClockFragment) mFragments[3]).cancelEditing();
                } else {
                    showExitDialog();
                }
                return true;
                // Volume up is consumed only to lift the music screen's mute. Otherwise it falls
                // through to default key handling.
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (((MusicFragment)mFragments[2]).isMute()) {
                        ((MusicFragment)mFragments[2]).cancelMute();
                        return true;
                    }
        }

        // Every other key, and volume up when not muted, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_dialog_title);
        builder.setMessage(R.string.main_dialog_exit_tip);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.main_dialog_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the inherited timer before finishing. onDestroy then unbinds the service
                // and unregisters the receiver if onCreate set mBound.
                stopTimer();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Public so code holding this activity can open the navigation drawer.
     */
    public void openDrawer() {
        mDrawerFragment.openDrawer();
    }
}
