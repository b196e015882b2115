/*
 * Robolectric tests of the alarm screen: listing stored alarms, adding, editing and deleting them,
 * and the refusals on save. Each test writes lights and alarms straight into the databases, then
 * starts MainActivity with its service through AppHost. It connects any FakeLights through the
 * service and opens the alarm page from the drawer. Add and edit screens are built from the
 * intents that MainActivity started. Scene pickers run as real activities whose results are passed
 * back. The assertions compare list rows, stored rows and the exact frames each FakeLight
 * received.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.ui.ClockAddActivity;
import com.galvotix.blelight.ui.ClockEditActivity;
import com.galvotix.blelight.ui.SceneSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import antistatic.spinnerwheel.AbstractWheel;

@RunWith(RobolectricTestRunner.class)
public class ClocksTest {

    private static final String LAMP = "AA:BB:CC:DD:EE:01";
    /**
     * Stored as type 7, which light() and startOnClocks treat as the magic kind.
     */
    private static final String MAGIC = "AA:BB:CC:DD:EE:07";

    /**
     * Both fields are set by startOnClocks, which every test calls before using them.
     */
    private MainActivity main;
    private ListView list;

    /** A stored light of this type; a magic light answers the password read as magic lights do. */
    private static FakeLight light(String mac, int type) {
        LightDB db = new LightDB(AppHost.app());
        db.insertLight(mac, "Light " + type, true, type, 0);
        db.close();
        // The reply is registered for the frame the service writes during its password read; type
        // 7 gets magicPasswordReply, the others passwordReply.
        return new FakeLight(mac).replyTo("B80200", type == 7
                ? FakeLight.magicPasswordReply("000000", 0) : FakeLight.passwordReply("000000", 1));
    }

    /** Starts the app, lets the service connect the lights (handshake included), opens Timers. */
    private void startOnClocks(FakeLight... lights) {
        main = AppHost.startMain().get();
        for (FakeLight light : lights) {
            light.connectThroughService();
            // Marked connected, a light gets its clock (RTC), a normal one then its alarm mask.
            String last = light.mac.equals(MAGIC) ? "3C09" : "B80501";
            // Waits up to 5 seconds of real time for the last handshake frame. clearWritten then
            // leaves only the frames caused by the test's own actions.
            assertTrue(AppHost.waitFor(() -> light.wrote(last), 5000));
            light.clearWritten();
        }
        drawerTo(R.string.drawer_clock);
        list = main.findViewById(R.id.clock_listview);
    }

    private void drawerTo(int title) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Matches items by title string. The loop has no break, so every item with that title is
        // clicked.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (main.getString(title).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        // Idling lets the page switch finish before the page's views are looked up.
        AppHost.idle();
    }

    /** Stores an alarm as the add screen does; stop -1 means no stop time, days run from Monday. */
    private static void clock(String mac, int scene, int start, int stop, String days, int number) {
        // One digit per day, Monday first: "1000000" is Monday only, "0000001" Sunday only.
        int[] d = days.chars().map(c -> c - '0').toArray();
        // Times are HHMM integers: 815 becomes hour 8, minute 15. A stop of -1 is stored as 00:00
        // with the stop flag 0.
        int end = Math.max(stop, 0);
        ClockDB db = new ClockDB(AppHost.app());
        db.insertClock(mac, 1, scene, start / 100, start % 100, end / 100, end % 100, stop < 0 ? 0 : 1,
                d[0], d[1], d[2], d[3], d[4], d[5], d[6], number);
        db.close();
    }

    private static List<ClockEntity> stored() {
        ClockDB db = new ClockDB(AppHost.app());
        List<ClockEntity> all = db.selectAllClock();
        db.close();
        return all;
    }

    private static int openDatabases() {
        // Counts the open databases through SQLiteDatabase's static getActiveDatabases, read by
        // reflection.
        List<SQLiteDatabase> all = ReflectionHelpers.callStaticMethod(SQLiteDatabase.class, "getActiveDatabases");
        return (int) all.stream().filter(SQLiteDatabase::isOpen).count();
    }

    private static void click(AdapterView<?> view, int position) {
        // A fresh row view comes from the adapter, so the click works even before the list or grid
        // lays out its children. The idle then runs any posted work.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        AppHost.idle();
    }

    private static void setTime(Activity screen, int id, int hour, int minute) {
        screen.findViewById(id).performClick();
        // The latest dialog is the time picker that the click just opened. Each wheel's item index
        // is the hour or the minute.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AbstractWheel) dialog.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        ((AbstractWheel) dialog.findViewById(R.id.wheel_minute)).setCurrentItem(minute);
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    /** Taps the scene row, checks which picker opens, taps its grid cell and hands back the result. */
    @SuppressWarnings("unchecked")
    private static void pickScene(Activity screen, int row, Class<?> picker, int cell) throws Exception {
        screen.findViewById(row).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        // The picker is built with the request intent, so it reads the same extras. Its result
        // code and data are then delivered as the answer to that request.
        Activity scenes = Robolectric.buildActivity((Class<Activity>) picker, intent).setup().get();
        click((AdapterView<?>) scenes.findViewById(R.id.scene_se_gridview), cell);
        shadowOf(screen).receiveResult(intent, shadowOf(scenes).getResultCode(), shadowOf(scenes).getResultIntent());
    }

    private Activity openAdd() {
        main.findViewById(R.id.clock_btn_add).performClick();
        // The add screen is started with startActivity, so it is read from the next started
        // activity, not from a for-result request.
        return Robolectric.buildActivity(ClockAddActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void chooseLight(Activity add, int row) {
        add.findViewById(R.id.clock_add_btn_light).performClick();
        // The tests rely on row 0 being LAMP and row 1 MAGIC.
        click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.password_set_listview), row);
    }

    private String row(int position) {
        View v = list.getAdapter().getView(position, null, list);
        // The repeat text is trimmed before the row is joined as name|start-stop|repeat|scene.
        return text(v, R.id.item_clock_tv_light_name) + "|" + text(v, R.id.item_clock_tv_start_time) + "-"
                + text(v, R.id.item_clock_tv_stop_time) + "|" + text(v, R.id.item_clock_tv_repeat).trim()
                + "|" + text(v, R.id.item_clock_scene_name);
    }

    @Test
    public void clockScreenListsTheStoredAlarms() {
        light(LAMP, 3);
        light(MAGIC, 7);
        clock(LAMP, 4, 730, 815, "1000000", 1);
        clock(MAGIC, 0, 605, -1, "1111111", 1);
        // No lights are connected, so the list is built from the databases alone.
        startOnClocks();

        assertEquals(2, list.getCount());
        assertEquals("Light 3|07:30-08:15|Mon|Tea time", row(0));
        // The magic alarm has no stop time. It shows 00:00, and its end block is INVISIBLE rather
        // than GONE.
        assertEquals("Light 7|06:05-00:00|Every day|Mode 1", row(1));
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list)
                .findViewById(R.id.item_clock_lin_end).getVisibility());
    }

    @Test
    public void addAlarmsSendsThemToEachKindOfLight() throws Exception {
        FakeLight lamp = light(LAMP, 3);
        FakeLight magic = light(MAGIC, 7);
        startOnClocks(lamp, magic);

        // Each entry holds start, stop, the weekday checkbox to tick, and the scene grid cell.
        int[][] alarms = {{730, 815, R.id.clock_add_checkbox_monday, 3}, {2000, 2100, R.id.clock_add_checkbox_tuesday, 0}};
        for (int[] a : alarms) {
            Activity add = openAdd();
            chooseLight(add, 0);
            setTime(add, R.id.clock_add_btn_start_time, a[0] / 100, a[0] % 100);
            setTime(add, R.id.clock_add_btn_stop_time, a[1] / 100, a[1] % 100);
            add.findViewById(a[2]).performClick();
            pickScene(add, R.id.clock_add_lay_scene, SceneSelectActivity.class, a[3]);
            // Each save is expected to write exactly two frames to the lamp.
            int frames = lamp.written().size() + 2;
            add.findViewById(R.id.clock_add_btn_save).performClick();
            assertTrue(add.isFinishing());
            // The save finishes the add screen before the frames are written, so the test waits on
            // the frame count.
            assertTrue(AppHost.waitFor(() -> lamp.written().size() == frames, 3000));
        }
        assertEquals(List.of("B8060A071E080F010400000000", "B8050101", "B8070A14001500020300000000", "B8050103"),
                lamp.written());

        Activity add = openAdd();
        chooseLight(add, 1);
        setTime(add, R.id.clock_add_btn_start_time, 6, 0);
        // Turns the stop time off, so this magic alarm has only a start.
        add.findViewById(R.id.clock_add_checkbox_stoptime_switch).performClick();
        add.findViewById(R.id.clock_add_checkbox_sunday).performClick();
        // A type 7 light opens the magic scene picker. Its cell 10 is shown as "Mode 11", just as
        // cell 0 is "Mode 1".
        pickScene(add, R.id.clock_add_lay_scene, com.galvotix.blelight.magic.ui.SceneSelectActivity.class, 10);
        assertEquals("Mode 11", text(add.getWindow().getDecorView(), R.id.clock_add_tv_scene));
        add.findViewById(R.id.clock_add_btn_save).performClick();
        // The magic frame is already written after one idle, so no real-time wait is needed here.
        AppHost.idle();
        assertEquals(List.of("3C0306001800C0010D"), magic.written());

        assertEquals(3, stored().size());
        assertEquals(3, list.getCount());
        assertEquals("Light 3|07:30-08:15|Mon|Tea time", row(0));
        assertEquals("Light 3|20:00-21:00|Tue|Sunrise", row(1));
        // Only the first 14 characters, "Light 7|06:00-", are compared, because the stop text of
        // this alarm is not checked.
        assertEquals("Light 7|06:00-", row(2).substring(0, 14));
        assertTrue(row(2), row(2).endsWith("|Sun|Mode 11"));
    }

    @Test
    public void editAnAlarmStoresSendsAndShowsIt() throws Exception {
        FakeLight lamp = light(LAMP, 3);
        FakeLight magic = light(MAGIC, 7);
        clock(LAMP, 4, 730, 815, "1000000", 1);
        clock(MAGIC, 13, 600, -1, "0000001", 1);
        startOnClocks(lamp, magic);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity edit = Robolectric.buildActivity(ClockEditActivity.class, intent).setup().get();
        assertEquals("07:30", text(edit.getWindow().getDecorView(), R.id.clock_edit_btn_start_time));
        setTime(edit, R.id.clock_edit_btn_start_time, 6, 45);
        // The click turns Monday off, and the next one turns Friday on.
        edit.findViewById(R.id.clock_edit_checkbox_monday).performClick();
        edit.findViewById(R.id.clock_edit_checkbox_friday).performClick();
        pickScene(edit, R.id.clock_edit_lay_scene, SceneSelectActivity.class, 5);
        edit.findViewById(R.id.clock_edit_btn_save).performClick();
        assertTrue(edit.isFinishing());
        assertTrue(AppHost.waitFor(() -> lamp.written().size() == 2, 3000));
        assertEquals(List.of("B8060A062D080F100600000000", "B8050101"), lamp.written());
        // The row shows the new start, the single Friday repeat and scene cell 5's name.
        assertEquals("Light 3|06:45-08:15|Fri|Yoga", row(0));

        list.performItemClick(list.getChildAt(1), 1, 1);
        edit = Robolectric.buildActivity(ClockEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Mode 11", text(edit.getWindow().getDecorView(), R.id.clock_edit_tv_scene));
        // Turns the alarm off. The save still sends a frame to the magic light and stores
        // clock_switch as 0.
        edit.findViewById(R.id.clock_edit_checkbox_clock_switch).performClick();
        edit.findViewById(R.id.clock_edit_btn_save).performClick();
        AppHost.idle();
        assertEquals(List.of("3C030600180040010D"), magic.written());
        assertEquals(0, stored().get(1).getClock_switch());
    }

    @Test
    public void deleteInEditModeUpdatesTheLightsAndBackLeavesEditMode() {
        FakeLight lamp = light(LAMP, 3);
        FakeLight magic = light(MAGIC, 7);
        clock(LAMP, 4, 730, 815, "1000000", 1);
        clock(LAMP, 5, 900, 915, "1000000", 2);
        clock(MAGIC, 13, 600, -1, "0000001", 1);
        LightDB db = new LightDB(AppHost.app());
        // Seeds the lamp's stored clock state before the screen starts; the delete below sends an
        // update for this light.
        db.updateColokState(LAMP, 3);
        db.close();
        startOnClocks(lamp, magic);
        TextView editButton = main.findViewById(R.id.clock_btn_edit);

        editButton.performClick();
        AppHost.idle();
        assertEquals("Done", editButton.getText().toString());
        list.getChildAt(0).findViewById(R.id.item_clock_btn_delete).performClick();
        AppHost.idle();
        assertEquals(List.of("B8050102"), lamp.written());
        // After the first delete the rows are the lamp's alarm number 2 and then the magic alarm,
        // so child 1 is the magic alarm.
        list.getChildAt(1).findViewById(R.id.item_clock_btn_delete).performClick();
        AppHost.idle();
        assertEquals(List.of("3C030600180040010D"), magic.written());
        assertEquals(1, list.getCount());
        assertEquals(1, stored().size());
        // The one alarm left is the lamp's alarm number 2.
        assertEquals(2, stored().get(0).getNumber());

        // In edit mode, back only leaves edit mode, so no exit dialog appears.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
        assertEquals("Edit", editButton.getText().toString());
        assertNull("Back left edit mode instead of asking to exit", ShadowDialog.getLatestDialog());
        editButton.performClick();
        // Switching to another page and back has to reset the edit mode that the click above
        // turned on.
        drawerTo(R.string.drawer_light);
        drawerTo(R.string.drawer_clock);
        assertEquals("Edit", editButton.getText().toString());
    }

    @Test
    public void saveRefusesEachInvalidAlarm() throws Exception {
        FakeLight lamp = light(LAMP, 3);
        FakeLight magic = light(MAGIC, 7);
        // The lamp already holds four alarms: 07:30-09:00 on Monday, plus three with no days.
        clock(LAMP, 4, 730, 900, "1000000", 1);
        for (int n = 2; n <= 4; n++) {
            clock(LAMP, 4, 1000 + n * 100, 1030 + n * 100, "0000000", n);
        }
        clock(MAGIC, 13, 600, -1, "0100000", 1);
        startOnClocks(lamp, magic);
        Activity add = openAdd();
        View save = add.findViewById(R.id.clock_add_btn_save);

        // With no times set, the time check refuses first. Each later step fixes one field to
        // reach the next refusal.
        save.performClick();
        assertEquals(add.getString(R.string.alarm_time_tips), ShadowToast.getTextOfLatestToast());
        setTime(add, R.id.clock_add_btn_start_time, 7, 0);
        setTime(add, R.id.clock_add_btn_stop_time, 8, 0);
        save.performClick();
        assertEquals(add.getString(R.string.clock_lights_unselected_text), ShadowToast.getTextOfLatestToast());
        chooseLight(add, 0);
        save.performClick();
        assertEquals(add.getString(R.string.clock_scene_unselected_text), ShadowToast.getTextOfLatestToast());
        pickScene(add, R.id.clock_add_lay_scene, SceneSelectActivity.class, 3);
        // Monday 07:00-08:00 overlaps the stored Monday 07:30-09:00.
        add.findViewById(R.id.clock_add_checkbox_monday).performClick();
        int open = openDatabases();
        save.performClick();
        assertEquals(add.getString(R.string.clock_overlap), ShadowToast.getTextOfLatestToast());
        assertEquals("the check closes its database", open, openDatabases());
        // Without Monday nothing overlaps, but the lamp's four stored alarms lead to
        // clock_light_toomore_text.
        add.findViewById(R.id.clock_add_checkbox_monday).performClick();
        save.performClick();
        assertEquals(add.getString(R.string.clock_light_toomore_text), ShadowToast.getTextOfLatestToast());
        // The magic light already holds one alarm, which leads to clock_light_toomore_text2.
        chooseLight(add, 1);
        pickScene(add, R.id.clock_add_lay_scene, com.galvotix.blelight.magic.ui.SceneSelectActivity.class, 0);
        save.performClick();
        assertEquals(add.getString(R.string.clock_light_toomore_text2), ShadowToast.getTextOfLatestToast());

        // After every refusal the screen stays open, the store still holds only the five seeded
        // alarms, and neither light received a frame.
        assertFalse(add.isFinishing());
        assertEquals(5, stored().size());
        assertEquals(List.of(), lamp.written());
        assertEquals(List.of(), magic.written());
    }
}
