/*
 * Robolectric tests of MainActivity's navigation. They cover drawer rows and the screens they
 * show, menu buttons, the order of the back key's steps, the Bluetooth prompt, guides and pages
 * picked by language and light type, screens kept across recreation, and the service's background
 * notification. Helpers start the activity through AppHost and tap drawer rows using views built
 * by the adapter. They find the shown screen as the single visible fragment in the content frame.
 * start also registers a local receiver that counts ACTION_STOP_MUSIC broadcasts in stopMusic, and
 * the first test resets that count before checking it.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.fragment.ClockFragment;
import com.galvotix.blelight.fragment.LightFragment;
import com.galvotix.blelight.fragment.MusicFragment;
import com.galvotix.blelight.fragment.SceneFragment;
import com.galvotix.blelight.fragment.SettingFragment;
import com.galvotix.blelight.fragment.UserAgreementAndPrivacyPolicy;
import com.galvotix.blelight.fragment.UserGuideFragment;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.LauncherActivity;
import com.galvotix.blelight.ui.PrivacyPolicyActivity;
import com.galvotix.blelight.utils.NotificationUtil;
import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private MainActivity main;
    /**
     * Counts the stop-music broadcasts received since the last reset.
     */
    private int stopMusic;

    private void start() {
        main = AppHost.startMain().get();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopMusic++;
            }
        }, new IntentFilter(MainActivity.ACTION_STOP_MUSIC));
    }

    /** Taps the drawer row at this position. */
    private void tapRow(int position) {
        ListView list = main.findViewById(R.id.drawer_list);
        // Builds the row from the adapter instead of taking a laid-out child, so any position can
        // be tapped.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** The screen shown in the content frame. */
    private Fragment shown() {
        List<Fragment> visible = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only fragments in the content frame that are not hidden count. The assertion below
            // fails unless exactly one is shown.
            if (f.getId() == R.id.frame_content && !f.isHidden()) visible.add(f);
        }
        assertEquals(1, visible.size());
        return visible.get(0);
    }

    private boolean drawerOpen() {
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // The drawer slides open and shut. Fifty rounds of idling and scrolling let the slide
        // finish before its state is read.
        for (int i = 0; i < 50; i++) {
            AppHost.idle();
            layout.computeScroll();
        }
        return layout.isDrawerOpen(main.findViewById(R.id.navigation_drawer));
    }

    private void longPress(int gridId, int position) {
        GridView grid = main.findViewById(gridId);
        // Calls the long-click listener directly with no view, using the position as the id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        AppHost.idle();
    }

    /** Whether the cell at this grid position shows its delete button. */
    private boolean deleteShown(int gridId, int position, int buttonId) {
        GridView grid = main.findViewById(gridId);
        // Builds a fresh cell, so the button's visibility reflects the adapter's current mode.
        return grid.getAdapter().getView(position, null, grid).findViewById(buttonId).getVisibility() == View.VISIBLE;
    }

    private boolean lightDeleteShown() {
        return deleteShown(R.id.light_gridview, 0, R.id.item_light_btn_delete);
    }

    /** A light of type 3 and one custom scene, which shows at scene grid position 14. */
    private static void storeLightAndCustomScene() {
        store(MAC, 3);
        SceneEntity custom = new SceneEntity();
        custom.setName("Mine");
        SparseArray<Object> colors = new SparseArray<>();
        // Opaque red in ARGB.
        colors.put(0, 0xFFFF0000);
        custom.setColorArray(colors);
        SceneDB sceneDB = new SceneDB(AppHost.app());
        sceneDB.insert(custom);
        sceneDB.close();
    }

    private boolean sceneDeleteShown() {
        return deleteShown(R.id.scene_gridview, 14, R.id.item_scene_btn_delete);
    }

    @Test
    public void everyDrawerRowOpensItsScreenAndEveryMenuButtonOpensTheDrawer() {
        storeLightAndCustomScene();
        start();
        ListView list = main.findViewById(R.id.drawer_list);
        // After a light of type 3 is stored, the drawer has seven rows, with music at 2. Without
        // that light it has six rows.
        assertEquals("the music row shows with a light of type 3", 7, list.getCount());
        assertEquals("the Light row is checked at start", 0, list.getCheckedItemPosition());
        longPress(R.id.light_gridview, 0);
        assertTrue(lightDeleteShown());
        tapRow(1);
        assertFalse("leaving Light leaves delete mode", lightDeleteShown());
        longPress(R.id.scene_gridview, 14);
        assertTrue(sceneDeleteShown());
        tapRow(0);
        assertFalse("leaving Scene leaves edit mode", sceneDeleteShown());

        Class<?>[] screens = {LightFragment.class, SceneFragment.class, MusicFragment.class, ClockFragment.class,
                SettingFragment.class, UserGuideFragment.class, UserAgreementAndPrivacyPolicy.class};
        int[] menus = {R.id.light_btn_menu, R.id.scene_btn_menu, R.id.music_btn_menu, R.id.clock_btn_menu,
                R.id.setting_btn_menu, R.id.btn_menu, R.id.btn_menu};
        stopMusic = 0;
        // Walks from the last row to the first, so every tap leaves a different screen. Each tap
        // must close the drawer and check its row, and each screen's menu button must open the
        // drawer again. Rows 5 and 6 share the btn_menu id.
        for (int position = screens.length - 1; position >= 0; position--) {
            tapRow(position);
            assertEquals(screens[position], shown().getClass());
            assertFalse(drawerOpen());
            assertEquals(position, list.getCheckedItemPosition());
            shown().getView().findViewById(menus[position]).performClick();
            assertTrue(screens[position].getSimpleName(), drawerOpen());
        }
        // The walk visits rows 6 down to 0. Only the taps on rows 4, 3, 1 and 0 broadcast a stop.
        assertEquals("Setting, Clock, Scene and Light stop the music", 4, stopMusic);

        LightDB db = new LightDB(main);
        db.deleteLight(MAC);
        db.close();
        // Deleting the only light removes the music row, so rows 2 to 5 now open screens[3] to
        // screens[6].
        main.refreshDrawerItems();
        assertEquals(6, list.getCount());
        for (int position = 2; position < 6; position++) {
            tapRow(position);
            assertEquals(screens[position + 1], shown().getClass());
        }
    }

    @Test
    public void backClosesTheDrawerThenDeleteOrEditModeThenAsksToExit() {
        storeLightAndCustomScene();
        ActivityController<MainActivity> controller = AppHost.startMain();
        main = controller.get();
        main.findViewById(R.id.light_btn_menu).performClick();
        assertTrue(drawerOpen());
        // Back first closes the open drawer, then leaves the Light screen's delete mode, then the
        // Scene screen's edit mode, and none of these asks to exit.
        back();
        assertFalse(drawerOpen());
        longPress(R.id.light_gridview, 0);
        back();
        assertFalse(lightDeleteShown());
        tapRow(1);
        longPress(R.id.scene_gridview, 14);
        back();
        assertFalse(sceneDeleteShown());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only with nothing left to close does back show the exit dialog. Negative keeps the
        // activity, and positive finishes it.
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        back();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());
        // Destroying the finished activity must leave no service connection bound.
        controller.destroy();
        assertTrue("the service is unbound", shadowOf(AppHost.app()).getBoundServiceConnections().isEmpty());
    }

    private void back() {
        // The activity must report that it handled the key.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AppHost.idle();
    }

    @Test
    public void bluetoothOffAsksOnceToTurnItOn() {
        AppHost.prepare();
        // With Bluetooth off, setting up the activity starts the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Pausing and resuming must not ask a second time.
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    private String guideAsset() {
        ListView list = main.findViewById(R.id.drawer_list);
        // The guide is the second-to-last drawer row.
        tapRow(list.getCount() - 2);
        PDFView guide = shown().getView().findViewById(R.id.pdfView);
        // Reads the text in the PDF view's first child. The test expects the asset name followed
        // by " (1)".
        return ((TextView) guide.getChildAt(0)).getText().toString();
    }

    @Test
    public void userGuideFollowsLanguageAndMagicLights() {
        start();
        assertEquals("user_guide_en.pdf (1)", guideAsset());
        // A light of type 7 together with Chinese qualifiers selects the Chinese guide for magic
        // lights.
        store(MAC, 7);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        start();
        assertEquals("user_guide_zh_rcn_magic.pdf (1)", guideAsset());
    }

    private String pageOpenedBy(Activity from, View link) {
        link.performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Builds the page from the intent the link started and returns the URL its WebView last
        // loaded.
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        AppHost.idle();
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void agreementAndPrivacyLinksOpenTheirPageInTheDeviceLanguage() {
        AppHost.prepare();
        // Clears the default preferences, so the launcher shows the dialog that holds both links.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().clear().commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("file:///android_asset/user_agreement_en.html",
                pageOpenedBy(launcher, dialog.findViewById(R.id.tvUserAgreement)));
        assertEquals("file:///android_asset/privacy_policy_en.html",
                pageOpenedBy(launcher, dialog.findViewById(R.id.tvPrivacyPolicy)));

        RuntimeEnvironment.setQualifiers("zh-rCN");
        start();
        // In Chinese, the same pages open from the agreement screen at drawer row 5, and they load
        // the zh assets.
        tapRow(5);
        assertEquals("file:///android_asset/user_agreement_zh.html",
                pageOpenedBy(main, main.findViewById(R.id.lay_user_agreement)));
        assertEquals("file:///android_asset/privacy_policy_zh.html",
                pageOpenedBy(main, main.findViewById(R.id.lay_privacy_policy)));
    }

    @Test
    public void aLanguageChangeKeepsTheScreenShown() {
        ActivityController<MainActivity> controller = AppHost.startMain();
        main = controller.get();
        tapRow(5);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        // Applies the new language as a configuration change on the running activity, then checks
        // that the agreement screen is still the one shown.
        controller.configurationChange(AppHost.app().getResources().getConfiguration());
        main = controller.get();
        assertEquals(UserAgreementAndPrivacyPolicy.class, shown().getClass());
    }

    @Test
    public void aRecreatedScreenKeepsTheScreenShownAndItsScreens() {
        ActivityController<MainActivity> controller = AppHost.startMain();
        main = controller.get();
        tapRow(1);
        // After recreation, the shown screen and the checked row come back, and the drawer can
        // still switch between Light and Scene.
        controller.recreate();
        main = controller.get();
        AppHost.idle();
        assertEquals(SceneFragment.class, shown().getClass());
        assertEquals(1, ((ListView) main.findViewById(R.id.drawer_list)).getCheckedItemPosition());
        tapRow(0);
        assertEquals(LightFragment.class, shown().getClass());
        tapRow(1);
        assertEquals(SceneFragment.class, shown().getClass());
    }

    @Test
    public void inTheBackgroundTheNotificationBringsTheAppBack() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startMain();
        // The service instance is read from the activity's static field right after startup.
        BluetoothLeService service = MainActivity.mLeService;
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = am.getRunningAppProcesses().get(0);
        // Marks the app's process as cached, so it counts as being in the background when the
        // activity stops.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        recentTask();

        controller.pause().stop();
        // Stopping in the background puts the service in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(nm).getNotification(1);
        assertNotNull(notification);
        assertTrue("no other app can fill in the tap", shadowOf(notification.contentIntent).isImmutable());
        assertEquals("no other app can catch the tap", AppHost.app().getPackageName(),
                shadowOf(notification.contentIntent).getSavedIntent().getPackage());

        // Sending the notification's intent must start LauncherActivity.
        notification.contentIntent.send();
        AppHost.idle();
        Intent front = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), front.getComponent().getClassName());

        // Coming back to the front ends the foreground state and removes the notification.
        controller.restart().resume();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(1));
    }

    /** The app's task in the recent list, not running (id -1), so a relaunch shows as a started activity. */
    private static void recentTask() {
        ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.id = -1;
        task.baseIntent = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        // Installs the single recent task as the only one the ActivityManager reports.
        shadowOf(am).setRecentTasks(Collections.singletonList(task));
    }

    @Test
    public void movingToTheAppsOwnScreenShowsNoNotificationAndATapInFrontStartsNothing() {
        ActivityController<MainActivity> controller = AppHost.startMain();
        main = controller.get();
        recentTask();
        // Opens the privacy page from the agreement screen, so the app stops only because its own
        // activity took the front.
        tapRow(5);
        main.findViewById(R.id.lay_privacy_policy).performClick();
        Robolectric.buildActivity(PrivacyPolicyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        controller.pause().stop();
        // No foreground notification is shown in this case.
        assertNull(shadowOf(MainActivity.mLeService).getLastForegroundNotification());

        // A tap broadcast while the app is in front must start no activity.
        AppHost.app().sendBroadcast(new Intent(NotificationUtil.ACTION_APP));
        AppHost.idle();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }
}
