/*
 * Robolectric tests for grouping lights: creating, renaming and deleting groups, editing their
 * members, setting a group icon, and sending control frames to every member. Each test seeds the
 * databases through start(), which also launches the main screen and sets main, so start must run
 * before any helper that reads main. Tests that check frames then connect FakeLights through the
 * app's service, tap a group to get the intent it starts, build that control screen from the
 * intent, drive its views, and assert on the frames each FakeLight recorded, on database rows,
 * toasts and adapters. Asynchronous outcomes are polled with AppHost.waitFor rather than read
 * once.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.drag;
import static com.galvotix.blelight.AppHost.slide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;


import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.GroupEntity;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ui.GroupControlActivity;
import com.galvotix.blelight.ui.CropImageActivity;
import com.galvotix.blelight.ui.GroupActivity;
import com.galvotix.blelight.ui.LightControlActivity;
import com.galvotix.blelight.utils.LeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Three lights stored by every test; C is always stored as type 3 and serves as the light left
     * outside a group or as its third member.
     */
    private static final String A = "AA:BB:CC:DD:EE:01", B = "AA:BB:CC:DD:EE:02", C = "AA:BB:CC:DD:EE:03";

    /**
     * Set only by start(); groupGrid, tapGroup, openGroupScreen and connect all read it.
     */
    private MainActivity main;

    /** Stores the lights as a scan does, groups them, and opens the Light screen. */
    private void start(int typeA, int typeB, String group, String... members) {
        LightDB lights = new LightDB(AppHost.app());
        lights.insertLight(A, "Lamp A", true, typeA, 0);
        lights.insertLight(B, "Lamp B", true, typeB, 0);
        lights.insertLight(C, "Lamp C", true, 3, 0);
        lights.close();
        // With a null group no group rows are written, so the group grid starts empty; groups
        // inserted before calling start come before this one in the grid, as j23 relies on.
        if (group != null) {
            GroupDB groups = new GroupDB(AppHost.app());
            groups.insertGroup(group);
            for (String mac : members) {
                groups.insertLightInGroup(group, mac);
            }
            groups.close();
        }
        // The main screen is started after the rows exist so that its grids load the seeded lights
        // and groups.
        main = AppHost.startMain().get();
    }

    /** The service connects a FakeLight and the Light screen marks it connected after the handshake. */
    private FakeLight connect(String mac, boolean magic) {
        // Any frame starting B80200 is answered with a password reply; the tests give the magic
        // form with flag 0 to lights they treat as magic and the normal form with flag 1 to the
        // others.
        FakeLight light = new FakeLight(mac).replyTo("B80200",
                magic ? FakeLight.magicPasswordReply("000000", 0) : FakeLight.passwordReply("000000", 1));
        light.connectThroughService();
        GridView grid = main.findViewById(R.id.light_gridview);
        // Polls the Light grid for up to 4 s until this light's entry reports connected, which is
        // when the handshake has finished.
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                LightEntity le = (LightEntity) grid.getAdapter().getItem(i);
                if (le.mac.equals(mac) && le.isConnected()) {
                    return true;
                }
            }
            return false;
        }, 4000));
        // Clearing here keeps handshake frames out of later prefix checks and counts.
        light.clearWritten();
        return light;
    }

    private GridView groupGrid() {
        return main.findViewById(R.id.light_group_gridview);
    }

    private GroupEntity shownGroup(int position) {
        return (GroupEntity) groupGrid().getAdapter().getItem(position);
    }

    /** Taps a cell of the group grid and returns the screen it starts. */
    private Intent tapGroup(int position) {
        GridView grid = groupGrid();
        // A freshly built cell stands in for the clicked view, and the position also serves as the
        // row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        // Returns null when the tap started no screen, which aGroupWithoutLightsOnlySaysSo
        // asserts.
        return shadowOf(main).getNextStartedActivity();
    }

    private GroupActivity openGroupScreen() {
        main.findViewById(R.id.light_btn_edit).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The edit button on the Light screen must start GroupActivity, which is then built and
        // resumed from that same intent.
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GroupActivity.class, next).setup().get();
    }

    /** Types into the latest dialog's text field and presses OK. */
    private static AlertDialog enterName(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        // Idling after OK lets work posted by the click run before the caller reads the dialog,
        // the database or the toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return dialog;
    }

    /** Picks a colour in the wheel's ring, 60 px right of its centre. */
    private static void turnWheel(Activity screen) {
        View wheel = ((ViewGroup) screen.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
        ViewGroup.LayoutParams size = wheel.getLayoutParams();
        // The touch point comes from the layout params: for a wheel 400 px wide the centre x is
        // 200, so the drag lands at x 260 on the centre row.
        drag(wheel, size.width / 2f + 60, size.width / 2f + 60, size.height / 2f);
    }

    private static void waitWrote(FakeLight light, String hexPrefix) {
        // The failure message lists everything the light received, so a wrong or missing frame is
        // visible at once.
        assertTrue(light.mac + " got " + hexPrefix + ", wrote " + light.written(),
                AppHost.waitFor(() -> light.wrote(hexPrefix), 3000));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private static String text(int res) {
        return AppHost.app().getString(res);
    }

    private static List<String> members(String group) {
        GroupDB db = new GroupDB(AppHost.app());
        List<String> macs = db.selectLightMacInGroup(group);
        db.close();
        return macs;
    }

    private static int lightCount() {
        LightDB db = new LightDB(AppHost.app());
        int count = db.selectAllLight().size();
        db.close();
        return count;
    }

    @Test
    public void j24_createGroupsFromTheLightScreen() {
        start(3, 3, null);
        GroupActivity screen = openGroupScreen();

        screen.findViewById(R.id.group_btn_add).performClick();
        // The dialog closes, so the long name is accepted; the stored name keeps the first 15
        // characters, "Living room lam".
        assertFalse("a name longer than 15 is cut", enterName("Living room lamps").isShowing());
        screen.findViewById(R.id.group_btn_add).performClick();
        enterName("Bedroom");

        screen.findViewById(R.id.group_btn_add).performClick();
        // A taken name keeps the dialog open with an exists toast; the next entry reuses that same
        // dialog because it is still the latest one.
        AlertDialog taken = enterName("Bedroom");
        assertTrue(taken.isShowing());
        assertEquals(text(R.string.group_add_group_exist), toast());
        // A name of only spaces counts as empty and is refused with its own toast.
        AlertDialog empty = enterName("   ");
        assertTrue(empty.isShowing());
        assertEquals(text(R.string.group_add_group_null), toast());
        empty.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        GroupDB db = new GroupDB(AppHost.app());
        // Groups come back in insertion order, and the refused names added no rows.
        assertEquals(Arrays.asList("Living room lam", "Bedroom"), db.selectAllGroups());
        db.close();
        ExpandableListView list = screen.findViewById(R.id.group_expandablelistview);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // The main screen's group grid updates on its own, so it is polled until both groups show.
        assertTrue(AppHost.waitFor(() -> groupGrid().getAdapter().getCount() == 2, 2000));
        assertEquals("Bedroom", shownGroup(1).getName());
    }

    @Test
    public void j25_addLightsNotYetInTheGroup() {
        start(3, 3, "Kitchen", B);
        GroupActivity screen = openGroupScreen();
        ExpandableListView list = screen.findViewById(R.id.group_expandablelistview);
        list.getChildAt(0).findViewById(R.id.item_group_btn_add).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView offered = dialog.findViewById(R.id.add_light_lv_light);
        // Kitchen holds B, so the dialog offers A and C, with C second.
        assertEquals("only lights not in the group", 2, offered.getAdapter().getCount());
        assertEquals("Lamp C", ((LightEntity) offered.getAdapter().getItem(1)).getName());
        ((CheckBox) offered.getAdapter().getView(1, null, offered).findViewById(R.id.item_expand_child_checkBox1)).setChecked(true);
        dialog.findViewById(R.id.add_light_btn_sure).performClick();
        AppHost.idle();

        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(B, C), members("Kitchen"));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void j26_removeTickedLightsFromTheGroup() {
        start(3, 3, "Kitchen", A, B, C);
        GroupActivity screen = openGroupScreen();
        ExpandableListView list = screen.findViewById(R.id.group_expandablelistview);
        list.expandGroup(0);
        AppHost.idle();
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        ((CheckBox) row.findViewById(R.id.item_expand_child_checkBox1)).setChecked(true);
        row = list.getExpandableListAdapter().getChildView(0, 2, false, null, list);
        ((CheckBox) row.findViewById(R.id.item_expand_child_checkBox1)).setChecked(true);
        list.getChildAt(0).findViewById(R.id.item_group_btn_delete).performClick();

        assertEquals(Arrays.asList(B), members("Kitchen"));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        // All three lights remain stored: removing them from a group does not delete them.
        assertEquals(3, lightCount());
    }

    @Test
    public void j12to15_aGroupOfNormalLightsSendsEachMemberItsFrame() {
        start(3, 5, "Kitchen", A, B);
        FakeLight a = connect(A, false), b = connect(B, false);
        Intent next = tapGroup(0);
        assertEquals(LightControlActivity.class.getName(), next.getComponent().getClassName());
        // The group's intent is expected to carry 7 under light_or_group.
        assertEquals(7, next.getIntExtra("light_or_group", 0));
        Activity screen = Robolectric.buildActivity(LightControlActivity.class, next).setup().get();
        LightDB db = new LightDB(AppHost.app());

        View onOff = screen.findViewById(R.id.control_switch_induction);
        // Dragging the switch from x 1 to x 1000 turns the group on and back to x 0 turns it off;
        // every member gets the same on or off frame.
        drag(onOff, 1, 1000, 1);
        waitWrote(a, "B8030102");
        waitWrote(b, "B8030102");
        drag(onOff, 1, 0, 1);
        waitWrote(a, "B8030002");
        waitWrote(b, "B8030002");
        // Turning off is also stored for each member.
        assertTrue(AppHost.waitFor(() -> !db.selectTurnOn(A) && !db.selectTurnOn(B), 2000));

        turnWheel(screen);
        waitWrote(a, "B801");
        waitWrote(b, "B801");
        // Picking a colour stores each member as on again, even though the group was just turned
        // off.
        assertTrue(AppHost.waitFor(() -> db.selectTurnOn(A) && db.selectTurnOn(B), 2000));

        slide(screen.findViewById(R.id.brightness_seekBar), 9);
        assertTrue(AppHost.waitFor(() -> db.selectBright(A) == 9 && db.selectBright(B) == 9, 2000));
        // Only the tail of A's last frame after the slide to 9 is pinned.
        assertTrue(a.written().get(a.written().size() - 1).endsWith("0908"));

        screen.findViewById(R.id.control_radio_white).performClick();
        waitWrote(a, "B80601");
        waitWrote(b, "B80601");
        db.close();
    }

    @Test
    public void j12to15_aGroupWithAMagicLightSendsEachMemberItsKindOfFrame() {
        // A type 7 light in the group makes the group tap start GroupControlActivity rather than
        // LightControlActivity.
        start(7, 3, "Kitchen", A, B);
        FakeLight a = connect(A, true), b = connect(B, false);
        Intent next = tapGroup(0);
        assertEquals(GroupControlActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(GroupControlActivity.class, next).setup().get();
        LightDB db = new LightDB(AppHost.app());

        View onOff = screen.findViewById(R.id.control_switch_induction);
        drag(onOff, 1, 1000, 1);
        // Each member gets its own kind of frame for the same action: A the 3C frames, B the B8
        // frames.
        waitWrote(a, "3C0401");
        waitWrote(b, "B8030102");
        assertTrue(AppHost.waitFor(() -> db.selectTurnOn(A) && db.selectTurnOn(B), 2000));

        turnWheel(screen);
        waitWrote(a, "3C05");
        waitWrote(b, "B801");

        slide(screen.findViewById(R.id.brightness_seekBar), 20);
        waitWrote(a, "3C0708");
        assertTrue(AppHost.waitFor(() -> db.selectBright(B) == 20, 2000));

        screen.findViewById(R.id.control_radio_white).performClick();
        // White sends FFFFFF in both kinds of colour frame.
        waitWrote(a, "3C05FFFFFF");
        waitWrote(b, "B801FFFFFF");
        db.close();
    }

    @Test
    public void aGroupWithoutLightsOnlySaysSo() {
        start(3, 3, "Empty");
        // A group with no members starts no screen and shows a toast instead.
        assertNull(tapGroup(0));
        assertEquals(text(R.string.light_group_empty), toast());
    }

    @Test
    public void j19_renameAGroupKeepingItsLights() {
        start(7, 3, "Kitchen", A, B);
        GroupDB groups = new GroupDB(AppHost.app());
        groups.insertGroup("Hall");
        groups.close();
        Activity screen = Robolectric.buildActivity(GroupControlActivity.class, tapGroup(0)).setup().get();

        screen.findViewById(R.id.control_txt_name).performClick();
        // Renaming to Hall, inserted above, is refused and leaves the dialog open and Kitchen's
        // members as they were.
        AlertDialog taken = enterName("Hall");
        assertTrue(taken.isShowing());
        assertEquals(text(R.string.control_toast_groupname_already_exist), toast());
        assertEquals(Arrays.asList(A, B), members("Kitchen"));

        enterName("Den");
        assertFalse(taken.isShowing());
        // A rename moves the members to the new name, leaves none under the old one, and the main
        // grid shows the new name.
        assertEquals(Arrays.asList(A, B), members("Den"));
        assertTrue(members("Kitchen").isEmpty());
        assertEquals("Den", shownGroup(0).getName());
    }

    @Test
    public void j20_aCroppedPictureBecomesTheGroupIcon() {
        start(3, 3, "Kitchen", A, B);
        // The storage and camera permissions are granted before the picture screens open.
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Activity screen = Robolectric.buildActivity(LightControlActivity.class, tapGroup(0)).setup().get();

        screen.findViewById(R.id.control_radio_custom).performClick();
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.text_album).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album result's file URI is handed to the crop screen as a plain path extra.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/p.png")));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/p.png", crop.getStringExtra("path"));
        // The crop screen's returned path becomes the group icon, both in the database and in the
        // main grid.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/icons/k.png"));
        AppHost.idle();

        GroupDB db = new GroupDB(AppHost.app());
        assertEquals("/sdcard/icons/k.png", db.selectGroupByName("Kitchen").getIcon());
        db.close();
        assertEquals("/sdcard/icons/k.png", shownGroup(0).getIcon());
    }

    @Test
    public void j23_deletingAGroupKeepsItsLights() {
        GroupDB groups = new GroupDB(AppHost.app());
        groups.insertGroup("Hall");
        groups.insertLightInGroup("Hall", C);
        groups.close();
        start(3, 3, "Kitchen", A, B);
        GridView grid = groupGrid();
        // Position 1 is Kitchen, because Hall was inserted before start.
        View cell = grid.getAdapter().getView(1, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 1, 1);
        // The cell is built again after the long click, because the delete button shows only in a
        // view built after the grid enters delete mode.
        cell = grid.getAdapter().getView(1, null, grid);
        View delete = cell.findViewById(R.id.item_light_btn_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();

        GroupDB db = new GroupDB(AppHost.app());
        // Only the group is removed: Kitchen's membership rows go with it, Hall keeps C, and all
        // three lights stay stored.
        assertEquals(Arrays.asList("Hall"), db.selectAllGroups());
        db.close();
        assertTrue(members("Kitchen").isEmpty());
        assertEquals(Arrays.asList(C), members("Hall"));
        assertEquals(3, lightCount());
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** The link drops and the service connects the light again; its handshake ends about 1 s later. */
    private static void reconnect(FakeLight light) {
        light.disconnected();
        MainActivity.mLeService.connect(light.mac);
        // The new connection attempt has started once LeUtil holds a gatt for the MAC; only then
        // can connected() reach the app.
        assertTrue(AppHost.waitFor(() -> LeUtil.getGatt(light.mac) != null, 3000));
        light.connected();
        // The condition is never true, so this is a fixed 1.5 s pause for the handshake to end,
        // and its result is ignored.
        AppHost.waitFor(() -> false, 1500);
        light.clearWritten();
    }

    private static long count(FakeLight light, String hexPrefix) {
        // The match is case-sensitive, since recorded frames are upper case; callers pass
        // upper-case prefixes.
        return light.written().stream().filter(w -> w.startsWith(hexPrefix)).count();
    }

    @Test
    public void aMemberThatReconnectsWhileTheGroupIsOpenGetsEachFrameOnce() {
        start(7, 3, "Kitchen", A, B);
        FakeLight a = connect(A, true), b = connect(B, false);
        Activity screen = Robolectric.buildActivity(GroupControlActivity.class, tapGroup(0)).setup().get();
        // A reconnects while GroupControlActivity is open; the count below expects exactly one on
        // frame for A, not one per connection.
        reconnect(a);
        b.clearWritten();
        drag(screen.findViewById(R.id.control_switch_induction), 1, 1000, 1);
        waitWrote(b, "B8030102");
        waitWrote(a, "3C0401");
        assertEquals(a.written().toString(), 1, count(a, "3C0401"));

        // LightControlActivity is built directly from the group's intent, so the same check covers
        // the other control screen, with B reconnecting this time.
        Activity normal = Robolectric.buildActivity(LightControlActivity.class, tapGroup(0)).setup().get();
        reconnect(b);
        a.clearWritten();
        drag(normal.findViewById(R.id.control_switch_induction), 1, 0, 1);
        waitWrote(b, "B8030002");
        assertEquals(b.written().toString(), 1, count(b, "B8030002"));
    }

    @Test
    public void anAlbumPickThatNamesNoFileStartsNoCropAndAPhotoSurvivesARecreatedGroupScreen() throws Exception {
        start(7, 3, "Kitchen", A, B);
        AppHost.allowPictures();
        ActivityController<GroupControlActivity> controller = Robolectric.buildActivity(GroupControlActivity.class, tapGroup(0)).setup();
        // Screens started from main earlier are dropped so they cannot be mistaken for ones this
        // test expects.
        shadowOf(main).clearNextStartedActivities();
        Activity screen = controller.get();
        screen.findViewById(R.id.control_radio_custom).performClick();
        View picker = shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        // The album helper is expected to return null, matching the test's claim that a pick
        // naming no file starts no crop.
        assertNull(AppHost.pickFileWithoutPath(screen, picker.findViewById(R.id.text_album)));

        Intent camera = AppHost.photoAcrossRecreate(controller, picker.findViewById(R.id.text_camera));
        // The recreated screen's next screen for result carries the path; if it were /x/123.jpg,
        // the camera's output URI must end with "/123.jpg".
        String shot = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("path");
        assertTrue(shot, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/" + new File(shot).getName()));
    }
}
