/*
 * Robolectric tests exercise scanning, connecting, password entry, the master switch, deleting and
 * reconnecting lights across MainActivity, the control screens and BluetoothLeService, with
 * FakeLight objects standing in for the peripherals. The AskedGatt shadow adds every address the
 * app asks to disconnect to a static list; setUp clears that list so each test asserts only its
 * own disconnects. start() must run before grid(), shown() or open(), because they read the
 * activity it creates. open() taps a grid item and builds whichever control screen it launched,
 * menu() taps a popup item, and linkUp/link bring a fake link up and wait for the handshake.
 * Outcomes driven by the service are polled with AppHost.waitFor under time limits.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.remembered;
import static com.galvotix.blelight.AppHost.store;
import static com.galvotix.blelight.AppHost.storedPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.ConnectDB;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.fragment.LightFragment;
import com.galvotix.blelight.service.BluetoothLeService;
import com.galvotix.blelight.ui.BaseActivity;
import com.galvotix.blelight.ui.ScanActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.view.PwInputDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;

/**
 * Registering AskedGatt here makes every BluetoothGatt in these tests use it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LightsTest.AskedGatt.class)
public class LightsTest {

    /** Robolectric's gatt, also noting each disconnect the app asks for. */
    @Implements(BluetoothGatt.class)
    public static class AskedGatt extends ShadowBluetoothGatt {
        /**
         * The list is static, so it collects disconnects from every gatt in the test.
         */
        static final List<String> disconnects = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Robolectric injects the shadowed gatt here, and its device address is what gets
         * recorded.
         */
        @RealObject
        BluetoothGatt real;

        @Implementation
        @Override
        protected void disconnect() {
            // The address is recorded first, and then Robolectric's own disconnect runs.
            disconnects.add(real.getDevice().getAddress());
            super.disconnect();
        }
    }

    private MainActivity main;

    @Before
    public void setUp() {
        AskedGatt.disconnects.clear();
    }

    private void start() {
        main = AppHost.startMain().get();
    }

    private GridView grid() {
        return main.findViewById(R.id.light_gridview);
    }

    /**
     * A linear search of the grid's items by MAC that returns null when none match; callers
     * dereference the result, so an absent light fails the test with an exception.
     */
    private LightEntity shown(String mac) {
        for (int i = 0; i < grid().getCount(); i++) {
            LightEntity le = (LightEntity) grid().getItemAtPosition(i);
            if (le.mac.equals(mac)) {
                return le;
            }
        }
        return null;
    }

    /** Taps the light in the grid and starts the control screen it opens. */
    @SuppressWarnings("unchecked")
    private Activity open(int position) throws Exception {
        // Idling first makes the grid's children exist before getChildAt is called.
        AppHost.idle();
        grid().performItemClick(grid().getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen class is taken from the intent because it depends on the light type: type 5
        // opens ui.LightControlActivity and type 7 opens the magic one.
        Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the screen's menu, then the item. */
    private static void menu(Activity screen, int item) {
        screen.findViewById(R.id.control_txt_menu).performClick();
        // Takes the latest popup, which is the menu just opened by the click above.
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        AppHost.idle();
    }

    /** The light's link comes up after the app asked for it; waits for the handshake's password read. */
    private static void linkUp(FakeLight light) {
        light.linkUp();
        // Waits up to 5 s for the password read, B80200.
        assertTrue(AppHost.waitFor(() -> light.wrote("B80200"), 5000));
    }

    /** Connects a light through the service, as a reconnect does, until the Light screen shows it connected. */
    private void link(FakeLight light) {
        // Asks the service directly, as a reconnect would, without going through a control screen.
        MainActivity.mLeService.connect(light.mac);
        linkUp(light);
        assertTrue(AppHost.waitFor(() -> shown(light.mac).isConnected(), 3000));
    }

    private static String connectionText(Activity screen) {
        return ((TextView) screen.findViewById(R.id.control_txt_connection)).getText().toString();
    }

    @Test
    public void connectFromTheMenuChecksThePasswordAndRemembersTheLight() throws Exception {
        store("AA:BB:CC:DD:08:01", 5);
        store("AA:BB:CC:DD:08:02", 7);
        // The type-5 light answers with a normal password reply and the type-7 light with the
        // magic one, both for "000000".
        FakeLight normal = new FakeLight("AA:BB:CC:DD:08:01").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight magic = new FakeLight("AA:BB:CC:DD:08:02").replyTo("B80200", FakeLight.magicPasswordReply("000000", 0));
        start();

        Activity screen = open(0);
        assertEquals(com.galvotix.blelight.ui.LightControlActivity.class, screen.getClass());
        menu(screen, R.id.action_connect);
        linkUp(normal);
        // B80501 is written last, so once it is seen the earlier handshake frames can be checked
        // without waiting.
        assertTrue(AppHost.waitFor(() -> normal.wrote("B80501"), 3000));
        assertTrue(normal.wrote("B80404E324A869"));
        assertTrue(normal.wrote("B80305" + DataUtil.encodePw("000000") + "00"));
        assertTrue(normal.wrote("B80107"));
        assertEquals(screen.getString(R.string.control_connected), connectionText(screen));
        assertTrue(shown(normal.mac).isConnected());
        // One connected light is enough for the master switch to show as on.
        assertTrue(((ToggleButton) main.findViewById(R.id.light_tog_turn_all)).isChecked());
        // Only the connected light is remembered, and the second one joins it at the end.
        assertEquals(Collections.singletonList(normal.mac), remembered());

        Activity magicScreen = open(1);
        assertEquals(com.galvotix.blelight.magic.ui.LightControlActivity.class, magicScreen.getClass());
        menu(magicScreen, R.id.action_connect);
        linkUp(magic);
        // The magic light's handshake uses 3C frames.
        assertTrue(AppHost.waitFor(() -> magic.wrote("3C09"), 3000));
        assertTrue(magic.wrote("3C0200000000"));
        assertEquals(magicScreen.getString(R.string.control_connected), connectionText(magicScreen));
        assertTrue(shown(magic.mac).isConnected());
        assertEquals(2, remembered().size());
    }

    /** An advertisement: the complete local name, then manufacturer data (2 company-id bytes first). */
    private static ScanResult advert(String mac, String name, int... manufacturer) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        // An AD length counts its type byte too, so "Ble_Light" (9 bytes) is written as length 10,
        // then 0x09 and the name.
        raw.write(n.length + 1);
        raw.write(0x09);
        raw.write(n, 0, n.length);
        // The manufacturer field works the same way: 8 values give a length of 9, followed by 0xFF
        // and the values.
        raw.write(manufacturer.length + 1);
        raw.write(0xFF);
        for (int b : manufacturer) {
            raw.write(b);
        }
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(raw.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void scanListsNewLightsAndAddsTheTickedOnes() {
        store("AA:BB:CC:DD:06:00", 1);
        start();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // With only a type-1 light stored, the drawer has 6 rows.
        assertEquals("no music row while only a type-1 light is stored", 6, drawer.getCount());

        main.findViewById(R.id.light_btn_scan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, request.intent).setup().get();
        // The scan screen asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT; the test grants both and
        // delivers the permission result by hand.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)),
                new HashSet<>(Arrays.asList(asked.requestedPermissions)));
        shadowOf(AppHost.app()).grantPermissions(asked.requestedPermissions);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Every registered callback gets the same five adverts.
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // By the asserts below: 06:01 becomes type 5 with side light 2, 06:02 type 3 with side
            // light 1, and 06:04 type 4 from its short data, while 06:03's name and the already
            // stored 06:00 keep both of them out of the list.
            cb.onScanResult(1, advert("AA:BB:CC:DD:06:01", "Ble_Light", 0x01, 0x02, 0, 0, 0, 0, 5, 2));
            cb.onScanResult(1, advert("AA:BB:CC:DD:06:02", "MNC_Light", 0x01, 0x02, 0, 0, 0, 0, 0, 0, 0, 1, 0, 3));
            cb.onScanResult(1, advert("AA:BB:CC:DD:06:04", "Ble-Light", 0x01, 0x02, 1, 2, 3, 4));
            cb.onScanResult(1, advert("AA:BB:CC:DD:06:03", "Other_Light", 0x01, 0x02, 0, 0, 0, 0, 5, 2));
            cb.onScanResult(1, advert("AA:BB:CC:DD:06:00", "Ble_Light", 0x01, 0x02, 0, 0, 0, 0, 5, 2));
        }
        ListView list = scan.findViewById(R.id.device_list);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 3, 3000));
        // The list fails if a fourth row shows up within 300 ms.
        assertFalse("only new lights with the names of the app's lights", AppHost.waitFor(() -> list.getCount() > 3, 300));
        // Every row except 06:04 is ticked.
        for (int i = 0; i < 3; i++) {
            LightEntity row = (LightEntity) list.getItemAtPosition(i);
            if (row.mac.endsWith("04")) {
                assertEquals("an early light's 6 bytes", 4, row.type);
            } else {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        scan.findViewById(R.id.back).performClick();
        assertTrue(scan.isFinishing());

        // The scan's result goes back to main by hand, and main then adds the ticked lights.
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        AppHost.idle();
        LightDB db = new LightDB(AppHost.app());
        LightEntity first = db.selectLight("AA:BB:CC:DD:06:01");
        LightEntity second = db.selectLight("AA:BB:CC:DD:06:02");
        assertNull("an unticked row is not added", db.selectLight("AA:BB:CC:DD:06:04"));
        db.close();
        assertEquals(5, first.type);
        assertEquals(2, first.sideLight);
        assertEquals(3, second.type);
        assertEquals(1, second.sideLight);
        // The grid holds 3 lights: the stored one and the two added.
        assertEquals(3, grid().getCount());
        assertNotNull(shown("AA:BB:CC:DD:06:02"));
        // Adding a light of type above 2 brings in the music row, giving 7 rows.
        assertEquals("the music row appears for a type above 2", 7, drawer.getCount());
    }

    private PwInputDialog askedForPassword(Activity screen, FakeLight light) {
        menu(screen, R.id.action_connect);
        linkUp(light);
        // Waits up to 3 s for the password dialog to become the latest dialog.
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PwInputDialog, 3000));
        return (PwInputDialog) ShadowDialog.getLatestDialog();
    }

    private static void enter(PwInputDialog dialog, String password, int button) {
        ((EditText) dialog.findViewById(R.id.edt_pw)).setText(password);
        dialog.findViewById(button).performClick();
        AppHost.idle();
    }

    @Test
    public void aLightWithAnotherPasswordConnectsOnceTheUserEntersIt() throws Exception {
        store("AA:BB:CC:DD:09:01", 5);
        start();
        Activity screen = open(0);
        // The light answers with "123456" while the stored password is "000000", so the app has to
        // ask for the password.
        FakeLight light = new FakeLight("AA:BB:CC:DD:09:01").replyTo("B80200", FakeLight.passwordReply("123456", 1));
        PwInputDialog dialog = askedForPassword(screen, light);

        // Clearing here keeps only the frames sent after the password was entered.
        light.clearWritten();
        enter(dialog, "123456", R.id.btn_ok);
        assertFalse(dialog.isShowing());
        assertTrue("the alarm mask, the last step, goes out", AppHost.waitFor(() -> light.wrote("B80501"), 5000));
        for (String step : new String[] {"B80305", "B80200", "B80A00", "B80107"}) {
            assertTrue(step, light.wrote(step));
        }
        // The accepted password replaces the stored one.
        assertEquals("123456", storedPassword("AA:BB:CC:DD:09:01"));
        assertTrue(AppHost.waitFor(() -> shown("AA:BB:CC:DD:09:01").isConnected(), 3000));
        assertEquals(screen.getString(R.string.control_connected), connectionText(screen));
        assertEquals(Collections.singletonList("AA:BB:CC:DD:09:01"), remembered());
        // A password entered correctly asks for no disconnect.
        assertTrue(AskedGatt.disconnects.isEmpty());
    }

    @Test
    public void aWrongPasswordKeepsAskingAndCancelDisconnects() throws Exception {
        store("AA:BB:CC:DD:09:01", 5);
        start();
        Activity screen = open(0);
        PwInputDialog dialog = askedForPassword(screen,
                new FakeLight("AA:BB:CC:DD:09:01").replyTo("B80200", FakeLight.passwordReply("123456", 1)));

        // A wrong entry keeps the dialog open and shows a toast.
        enter(dialog, "654321", R.id.btn_ok);
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.control_error_wrong_pw2), ShadowToast.getTextOfLatestToast());
        // Cancelling asks exactly one disconnect for this light, keeps "000000" as the stored
        // password, and neither remembers nor connects the light.
        enter(dialog, "", R.id.btn_cancel);
        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("AA:BB:CC:DD:09:01"), AskedGatt.disconnects);
        assertEquals("000000", storedPassword("AA:BB:CC:DD:09:01"));
        assertTrue(remembered().isEmpty());
        assertFalse(shown("AA:BB:CC:DD:09:01").isConnected());
    }

    @Test
    public void disconnectFromTheMenuForgetsTheLight() throws Exception {
        store("AA:BB:CC:DD:10:01", 5);
        FakeLight light = new FakeLight("AA:BB:CC:DD:10:01").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        start();
        Activity screen = open(0);
        menu(screen, R.id.action_connect);
        linkUp(light);
        // A completed connect makes the light remembered.
        assertTrue(AppHost.waitFor(() -> remembered().contains(light.mac), 3000));

        // The disconnect item forgets the light at once and asks its gatt to disconnect.
        menu(screen, R.id.action_disconnect);
        assertTrue(remembered().isEmpty());
        assertEquals(Collections.singletonList(light.mac), AskedGatt.disconnects);
        // The shown state turns to disconnected only after the link-down event arrives.
        light.disconnected();
        AppHost.idle();
        assertEquals(screen.getString(R.string.control_disconnected), connectionText(screen));
        assertFalse(shown(light.mac).isConnected());
    }

    @Test
    public void theMasterSwitchTurnsEveryConnectedLightOffAndOn() {
        store("AA:BB:CC:DD:11:01", 5);
        store("AA:BB:CC:DD:11:02", 7);
        store("AA:BB:CC:DD:11:03", 5);
        FakeLight normal = new FakeLight("AA:BB:CC:DD:11:01").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight magic = new FakeLight("AA:BB:CC:DD:11:02").replyTo("B80200", FakeLight.magicPasswordReply("000000", 0));
        start();
        link(normal);
        link(magic);
        ToggleButton all = main.findViewById(R.id.light_tog_turn_all);
        assertTrue(all.isChecked());
        // Being switched on by a connection must not send an on frame to the light.
        assertFalse("a switch turned on by a connection sends nothing", normal.wrote("B80301"));

        // Turning off sends B8030000 to the normal light and 3C0400 to the magic one, and the
        // stored on flag and side light 1 follow.
        all.performClick();
        assertTrue(normal.wrote("B8030000"));
        assertTrue(magic.wrote("3C0400"));
        LightDB db = new LightDB(AppHost.app());
        assertFalse(db.selectTurnOn(normal.mac) || db.selectTurnOn(magic.mac));
        assertEquals(0, db.selectLight(normal.mac).getSideisopen1());

        // Turning back on sends B8030101 and 3C0401, and the magic light's side light 2 is stored
        // as 1.
        all.performClick();
        assertTrue(normal.wrote("B8030101"));
        assertTrue(magic.wrote("3C0401"));
        assertTrue(db.selectTurnOn(normal.mac) && db.selectTurnOn(magic.mac));
        assertEquals(1, db.selectLight(magic.mac).getSideisopen2());
        assertFalse("a light that is not connected keeps its state", db.selectTurnOn("AA:BB:CC:DD:11:03"));
        db.close();
    }

    private LightFragment lightScreen() {
        return (LightFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_content);
    }

    private static void tapDelete(GridView grid) {
        AppHost.idle();
        // The delete button on the first grid item must be visible, which is how delete mode
        // shows.
        View delete = grid.getChildAt(0).findViewById(R.id.item_light_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        AppHost.idle();
    }

    private void longPress() {
        AppHost.idle();
        // Calls the long-click listener directly instead of simulating a touch.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
        AppHost.idle();
    }

    @Test
    public void deletingALightRemovesEverythingStoredAboutIt() {
        String mac = "AA:BB:CC:DD:23:01";
        store(mac, 5);
        // The light is put in group Hall, given one clock and remembered in ConnectDB, so the
        // delete has to clear all three.
        GroupDB groups = new GroupDB(AppHost.app());
        groups.insertGroup("Hall");
        groups.insertLightInGroup("Hall", mac);
        ClockDB clocks = new ClockDB(AppHost.app());
        clocks.insertClock(mac, 1, 1, 7, 0, 8, 0, 1, 1, 1, 1, 1, 1, 0, 0, 1);
        ConnectDB connect = new ConnectDB(AppHost.app());
        connect.insertMac(mac);
        connect.close();
        FakeLight light = new FakeLight(mac).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        start();
        link(light);

        longPress();
        assertTrue(lightScreen().isDeleteMode());
        // One delete removes the light's row, its group membership, its clocks and its remembered
        // entry, and asks one disconnect for it.
        tapDelete(grid());
        assertEquals(0, grid().getCount());
        LightDB lights = new LightDB(AppHost.app());
        assertNull(lights.selectLight(mac));
        lights.close();
        assertTrue(groups.selectLightMacInGroup("Hall").isEmpty());
        assertEquals(0, clocks.getClockCount(mac));
        assertTrue(remembered().isEmpty());
        assertEquals(Collections.singletonList(mac), AskedGatt.disconnects);
        // Delete mode stays on while a group is left to delete, and deleting that group ends it.
        assertTrue("the group is still there to delete", lightScreen().isDeleteMode());

        tapDelete(main.findViewById(R.id.light_group_gridview));
        assertFalse(lightScreen().isDeleteMode());
        groups.close();
        clocks.close();
    }

    @Test
    public void deletingTheLastLightWithNoGroupsEndsDeleteMode() {
        store("AA:BB:CC:DD:23:02", 5);
        start();
        longPress();
        // With the last light gone and no groups, delete mode ends.
        tapDelete(grid());
        assertEquals(0, grid().getCount());
        assertFalse(lightScreen().isDeleteMode());
    }

    @Test
    public void theServiceReconnectsRememberedLightsAndStopsWhenAllAreConnected() {
        String mac = "AA:BB:CC:DD:47:01";
        store(mac, 5);
        ConnectDB connect = new ConnectDB(AppHost.app());
        connect.insertMac(mac);
        connect.close();
        FakeLight light = new FakeLight(mac).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        start();
        // Reconnects wait on BaseActivity.isActive, so the activity must count as active here.
        assertTrue(BaseActivity.isActive);

        // Up to 8 s for the service's reconnect to create a gatt for the remembered light.
        assertTrue("a reconnect within two ticks", AppHost.waitFor(light::hasGatt, 8000));
        light.connected();
        assertTrue(AppHost.waitFor(() -> shown(mac).isConnected(), 3000));
        assertTrue(((ToggleButton) main.findViewById(R.id.light_tog_turn_all)).isChecked());
        // reconnTimer is private, so it is read by reflection; it must become null once every
        // remembered light is connected.
        assertTrue("the timer stops at its next tick", AppHost.waitFor(
                () -> ReflectionHelpers.getField(MainActivity.mLeService, "reconnTimer") == null, 5000));
    }

    @Test
    public void aLightDeletedWhileConnectingThatStillLinksAndRepliesCrashesNothing() {
        String mac = "AA:BB:CC:DD:25:01";
        store(mac, 5);
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default uncaught-exception handler is replaced so crashes on background threads are
        // collected; the finally block puts the old handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            start();
            FakeLight light = new FakeLight(mac);
            MainActivity.mLeService.connect(mac);
            assertTrue(AppHost.waitFor(light::hasGatt, 5000));
            longPress();
            // The light is deleted while its connect is still pending, and then the link comes up
            // and the password reply arrives.
            tapDelete(grid());
            light.connected();
            light.notifyApp(FakeLight.passwordReply("000000", 1));
            AppHost.idle();
            // The wait of up to 5 s covers the password check that the failure message places 4 s
            // after the reply.
            AppHost.waitFor(() -> !crashes.isEmpty(), 5000);
            assertTrue("the password check 4 s on: " + crashes, crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aLightIsKnownByItsMacAndA128BitUuidIsReadWhole() throws Exception {
        // Two entities with the same MAC but different names collapse into one set entry, so
        // equality goes by MAC.
        assertEquals(1, new HashSet<>(Arrays.asList(new LightEntity("AA:BB:CC:DD:48:01", "Desk"),
                new LightEntity("AA:BB:CC:DD:48:01", "Hall"))).size());
        // parseUuidFrom is called by reflection with 16 bytes; they are read in reverse order, so
        // the last byte 6E becomes the first and the UUID starts 6e400001.
        Object uuid = ReflectionHelpers.callStaticMethod(Class.forName("com.galvotix.blelight.service.BluetoothUuid"),
                "parseUuidFrom", ClassParameter.from(byte[].class, DataUtil.hexToBytes("9ECADC240EE5A9E093F3A3B50100406E")));
        assertEquals("6e400001-b5a3-f393-e0a9-e50e24dcca9e", uuid.toString());
    }

    @Test
    public void aRememberedLightIsReconnectedBesideAnotherAndAskedAgainHoldsOneLink() throws Exception {
        String mac = "AA:BB:CC:DD:47:02";
        store(mac, 5);
        store("AA:BB:CC:DD:47:03", 5);
        ConnectDB connect = new ConnectDB(AppHost.app());
        connect.insertMac(mac);
        connect.close();
        FakeLight kept = new FakeLight(mac).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight other = new FakeLight("AA:BB:CC:DD:47:03").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        start();
        // The other light is linked first, and since it is not on the remembered list it must not
        // stop the reconnects to the kept one.
        link(other);
        assertTrue("a light not on the list does not end the reconnects", AppHost.waitFor(kept::hasGatt, 8000));
        linkUp(kept);

        other.disconnected();
        AppHost.idle();
        // Once the other link drops, slot 0 of the service's static gatt array is empty.
        assertNull(BluetoothLeService.mBluetoothGatts[0]);
        menu(open(0), R.id.action_connect);
        // Asking to connect again must not fill slot 0 within 500 ms.
        assertFalse("no second link to a connected light", AppHost.waitFor(() -> BluetoothLeService.mBluetoothGatts[0] != null, 500));
    }

    @Test
    public void aBatchConnectWaitsForASlowLightInsteadOfSkippingTheNext() {
        store("AA:BB:CC:DD:49:01", 5);
        store("AA:BB:CC:DD:49:02", 5);
        FakeLight slow = new FakeLight("AA:BB:CC:DD:49:01").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        FakeLight next = new FakeLight("AA:BB:CC:DD:49:02").replyTo("B80200", FakeLight.passwordReply("000000", 1));
        start();
        // The batch's first light gets a gatt, and the second must get none within 1.5 s until the
        // first one connects.
        MainActivity.mLeService.connectMulti(Arrays.asList(slow.device, next.device));
        assertTrue(AppHost.waitFor(slow::hasGatt, 3000));
        assertFalse(AppHost.waitFor(next::hasGatt, 1500));
        slow.connected();
        assertTrue("the next light gets its turn", AppHost.waitFor(next::hasGatt, 3000));
    }
}
