/*
 * Tests the Scene screen and the custom-scene list and editor, using real SQLite-backed LightDB
 * and SceneDB records and FakeLights connected through the service. openScenes stores lights of
 * one type, connects each one, clears what it has written and opens the Scene page, so later
 * checks see only scene frames. The tests tap or long-press grid cells through cell(), which
 * scrolls a position into view, and check the last frame each light received. Custom scenes are
 * seeded straight into SceneDB. When the list starts the editor for a result, the test builds the
 * editor itself and hands its result back with returnResult, because Robolectric does not deliver
 * it.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.drag;
import static com.galvotix.blelight.AppHost.slide;
import static com.galvotix.blelight.AppHost.touch;
import static com.galvotix.blelight.AppHost.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.galvotix.blelight.adapter.LightGridViewAdapter;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.SceneEntity;
import com.galvotix.blelight.fragment.SceneFragment;
import com.galvotix.blelight.ui.CustomSceneActivity;
import com.galvotix.blelight.ui.CustomSceneListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Scene screen. NATIVE graphics give the colour wheel its pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    static final String MAC1 = "AA:BB:CC:DD:EE:01";
    static final String MAC2 = "AA:BB:CC:DD:EE:02";
    /**
     * The two arrays run in parallel: a fixed scene with id n sent in its frame has its name at
     * PRESET_NAMES[n - 1] and its icon at PRESET_ICONS[n - 1].
     */
    static final int[] PRESET_NAMES = {R.string.scene_text_colorful, R.string.scene_text_sea,
            R.string.scene_text_sunup, R.string.scene_text_tea, R.string.scene_text_orange,
            R.string.scene_text_yoga, R.string.scene_text_paty, R.string.scene_text_rain,
            R.string.scene_text_sunset, R.string.scene_text_read, R.string.scene_text_candle};
    static final int[] PRESET_ICONS = {R.mipmap.scene_colorful, R.mipmap.scene_sea, R.mipmap.scene_sunup,
            R.mipmap.scene_tea, R.mipmap.scene_orange, R.mipmap.scene_yoga, R.mipmap.scene_paty,
            R.mipmap.scene_rain, R.mipmap.scene_sunset, R.mipmap.scene_read, R.mipmap.scene_candle};

    private MainActivity main;
    /**
     * The lights connected by openScenes, in the order their macs were given.
     */
    private final List<FakeLight> lights = new ArrayList<>();

    /** Stores lights of this type, starts the app, connects them and opens the Scene screen. */
    private void openScenes(int type, String... macs) {
        LightDB db = new LightDB(AppHost.app());
        for (String mac : macs) {
            // substring(15) of a 17-character mac is its last byte, so MAC1 is stored as Lamp 01.
            db.insertLight(mac, "Lamp " + mac.substring(15), true, type, 0);
        }
        db.close();
        main = AppHost.startMain().get();
        LightGridViewAdapter grid = (LightGridViewAdapter) ((GridView) main.findViewById(R.id.light_gridview)).getAdapter();
        for (String mac : macs) {
            // Type 7 lights are answered with the magic password reply, and every other type with
            // the normal one.
            FakeLight light = new FakeLight(mac).replyTo("B80200", type == 7
                    ? FakeLight.magicPasswordReply("000000", 0) : FakeLight.passwordReply("000000", 1));
            light.connectThroughService();
            assertTrue(AppHost.waitFor(() -> grid.getLightEntity(mac).isConnected(), 4000));
            // A normal light gets its alarm mask 500 ms after the password check.
            assertTrue(AppHost.waitFor(() -> type == 7 || light.wrote("B80501"), 3000));
            // The handshake frames are cleared, so each test sees only what the scene screen
            // writes.
            light.clearWritten();
            lights.add(light);
        }
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        AppHost.idle();
    }

    private GridView grid() {
        return main.findViewById(R.id.scene_gridview);
    }

    /** The grid's cell at this position, scrolled into view. */
    private View cell(int position) {
        GridView grid = grid();
        grid.setSelection(position);
        AppHost.idle();
        // setSelection scrolls the grid, and the child index is the position minus the first
        // visible one: position 14 with the first visible at 8 gives child 6.
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    private void tap(int position) {
        grid().performItemClick(cell(position), position, position);
        AppHost.idle();
    }

    private void longPress(int position) {
        View cell = cell(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        touch(grid(), MotionEvent.ACTION_DOWN, x, y);
        // The main looper is advanced 200 ms past the long-press timeout while the finger is down,
        // so the grid's long-press fires before ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(grid(), MotionEvent.ACTION_UP, x, y);
        AppHost.idle();
    }

    private static String last(FakeLight light) {
        List<String> written = light.written();
        // Returns null when the light has written nothing.
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    private static int storeCustomScene(String name, int style, int speedProgress, int... colors) {
        SceneEntity scene = new SceneEntity();
        scene.setName(name);
        scene.setStyle(style);
        scene.setSpeedProgress(speedProgress);
        // Colours are keyed 0, 1, 2 in the order given, one per colour box.
        SparseArray<Object> array = new SparseArray<>();
        for (int i = 0; i < colors.length; i++) {
            array.put(i, colors[i]);
        }
        scene.setColorArray(array);
        SceneDB db = new SceneDB(AppHost.app());
        // The id returned by insert is what the edit test compares against after saving.
        int id = db.insert(scene);
        db.close();
        return id;
    }

    private static List<SceneEntity> customScenes() {
        SceneDB db = new SceneDB(AppHost.app());
        List<SceneEntity> scenes = db.selectCustomScene();
        db.close();
        return scenes;
    }

    private static CustomSceneListActivity openList() {
        AppHost.prepare();
        // AppHost.prepare runs before the list is built without going through MainActivity.
        return Robolectric.buildActivity(CustomSceneListActivity.class,
                new Intent(AppHost.app(), CustomSceneListActivity.class)).setup().get();
    }

    private static int boxColor(Activity editor, int box) {
        RadioGroup boxes = editor.findViewById(R.id.custom_scene_rg_colors);
        // Each colour box's background is a ColorDrawable, and a cleared box reads as colour 0.
        return ((ColorDrawable) boxes.getChildAt(box).getBackground()).getColor();
    }

    /** Hands the editor's result back to the list, as Android does when the editor finishes. */
    private static void returnResult(Activity list, ShadowActivity.IntentForResult request, Activity editor) {
        assertTrue(editor.isFinishing());
        // The result is delivered with the original request intent plus the editor's result code
        // and data, just as it is when a started activity finishes.
        shadowOf(list).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle();
    }

    @Test
    public void lightsButtonChoosesTheSceneLightsAndKeepsTheLastOne() {
        openScenes(4, MAC1, MAC2);
        main.findViewById(R.id.scene_btn_light).performClick();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.scene_select_light_lv_light);
        CheckBox box1 = rows.getChildAt(0).findViewById(R.id.item_expand_child_checkBox1);
        CheckBox box2 = rows.getChildAt(1).findViewById(R.id.item_expand_child_checkBox1);
        // Both lights start as scene lights.
        assertTrue(box1.isChecked() && box2.isChecked());

        box2.performClick();
        box1.performClick();
        AppHost.idle();
        // Unchecking MAC2 and then MAC1 leaves MAC1 checked, because the last checked light cannot
        // be unchecked; the re-fetched row is read so a refreshed view is checked.
        assertTrue("the last checked light stays checked",
                ((CheckBox) rows.getChildAt(0).findViewById(R.id.item_expand_child_checkBox1)).isChecked());
        LightDB db = new LightDB(AppHost.app());
        // The choice is saved at once, so only MAC1 is still a scene light in the database.
        assertEquals(List.of(MAC1), db.selectSceneMacs());
        db.close();

        dialog.findViewById(R.id.scene_select_light_btn_sure).performClick();
        tap(3);
        // Cell 3 sends the fixed scene with id 04, and only to MAC1.
        assertEquals("B8020400000000", last(lights.get(0)));
        assertTrue(lights.get(1).written().isEmpty());
    }

    @Test
    public void eachFixedSceneCellSendsTheSceneItShows() {
        openScenes(4, MAC1);
        for (int position = 0; position < 11; position++) {
            View cell = cell(position);
            tap(position);
            String frame = last(lights.get(0));
            // Characters 4 and 5 of the frame carry the scene id in hex, and that id selects the
            // expected name and icon.
            int id = Integer.parseInt(frame.substring(4, 6), 16);
            assertEquals("B802" + frame.substring(4, 6) + "00000000", frame);
            assertEquals("cell " + position, main.getString(PRESET_NAMES[id - 1]), text(cell, R.id.item_scene_tv_name));
            // The icon is matched through the resource id Robolectric records for the cell's
            // background.
            assertEquals(PRESET_ICONS[id - 1], shadowOf(cell.findViewById(R.id.item_scene_iv_icon).getBackground()).getCreatedFromResId());
        }
        // The cells are not in preset order: cells 0 to 2 send ids 03, 09 and 01, and cell 8 sends
        // 02.
        assertEquals("the swapped cells", List.of("B8020300000000", "B8020900000000", "B8020100000000"),
                lights.get(0).written().subList(0, 3));
        assertEquals("B8020200000000", lights.get(0).written().get(8));
        // Fixed scenes keep the speed bar hidden.
        assertEquals(View.GONE, main.findViewById(R.id.speed_llayout).getVisibility());
    }

    @Test
    public void speedScenesShowTheBarAndSendItsSpeed() {
        openScenes(4, MAC1);
        // With one light of type 4 and no custom scenes, cell 13 is the Strobe speed scene.
        assertEquals("Strobe", text(cell(13), R.id.item_scene_tv_name));
        tap(13);
        assertEquals(View.VISIBLE, main.findViewById(R.id.speed_llayout).getVisibility());
        // Tapping a speed scene shows the bar and writes the scene's frame at once.
        assertEquals("B807070200", last(lights.get(0)));

        SeekBar bar = main.findViewById(R.id.speed_seekBar);
        slide(bar, 55);
        assertTrue(bar.getProgress() >= 50);
        // The frame ends with the progress in tens: a progress of 50 gives B807070205.
        assertEquals("B80707020" + bar.getProgress() / 10, last(lights.get(0)));
    }

    @Test
    public void lastGridCellOpensTheListOfStoredCustomScenes() {
        storeCustomScene("Dusk", 1, 40, 0xFFFF0000);
        openScenes(4);
        GridView grid = grid();
        // The stored custom scene follows the speed scenes at cell 14, and the list cell is the
        // grid's last cell.
        assertEquals("Dusk", text(cell(14), R.id.item_scene_tv_name));
        tap(grid.getCount() - 1);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomSceneListActivity.class.getName(), next.getComponent().getClassName());

        CustomSceneListActivity list = Robolectric.buildActivity(CustomSceneListActivity.class, next).setup().get();
        ListView rows = list.findViewById(R.id.custom_scene_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("Dusk", text(rows.getChildAt(0), R.id.item_custom_scene_name));
        // Style 1 is labelled Jump in the list, style 2 Strobe and style 0 Gradient.
        assertEquals("Jump", text(rows.getChildAt(0), R.id.item_custom_scene_style));
    }

    @Test
    public void newCustomSceneIsPaintedSavedAndListed() {
        CustomSceneListActivity list = openList();
        list.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        // Adding a scene uses request code 2015; editing one uses 2016.
        assertEquals(2015, request.requestCode);
        CustomSceneActivity editor = Robolectric.buildActivity(CustomSceneActivity.class, request.intent).setup().get();

        editor.findViewById(R.id.tv_save).performClick();
        assertEquals(editor.getString(R.string.scene_name_not_be_null), ShadowToast.getTextOfLatestToast());
        // Saving without a name shows a toast and leaves the editor open.
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.custom_scene_et_name)).setText("Party");
        editor.findViewById(R.id.tv_save).performClick();
        assertEquals(editor.getString(R.string.scene_select_colors), ShadowToast.getTextOfLatestToast());
        // With a name but no colours the save is refused again and nothing is stored.
        assertTrue(customScenes().isEmpty());
        View wheel = ((RelativeLayout) editor.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
        // Touch points lie on a circle of radius 0.35 of the wheel's height around its centre, so
        // they land on coloured pixels, which NATIVE graphics supply.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, r = wheel.getHeight() * 0.35f;
        RadioGroup boxes = editor.findViewById(R.id.custom_scene_rg_colors);
        // Right, top and left of the centre pick three different colours for boxes 0, 1 and 2.
        float[][] points = {{cx + r, cy}, {cx, cy - r}, {cx - r, cy}};
        for (int box = 0; box < 3; box++) {
            boxes.getChildAt(box).performClick();
            touch(wheel, MotionEvent.ACTION_DOWN, points[box][0], points[box][1]);
            touch(wheel, MotionEvent.ACTION_UP, points[box][0], points[box][1]);
            assertNotEquals(0, boxColor(editor, box));
        }
        // A long click clears box 1 again, leaving colours only in boxes 0 and 2.
        boxes.getChildAt(1).performLongClick();
        assertEquals("a long press clears the box", 0, boxColor(editor, 1));
        editor.findViewById(R.id.style_radio2).performClick();
        SeekBar speed = editor.findViewById(R.id.speed_seekBar);
        slide(speed, 70);
        editor.findViewById(R.id.tv_save).performClick();

        SceneEntity stored = customScenes().get(0);
        assertEquals("Party", stored.getName());
        assertEquals(2, stored.getStyle());
        assertEquals(speed.getProgress(), stored.getSpeedProgress());
        assertEquals(boxColor(editor, 0), stored.getColorArray().get(0));
        assertEquals(boxColor(editor, 2), stored.getColorArray().get(2));
        // The SparseArray keeps the keys 0 and 2, so the gap left by the cleared box is not closed
        // up.
        assertEquals(2, stored.getColorArray().size());
        // The list only refreshes once it receives the editor's result.
        returnResult(list, request, editor);
        ListView rows = list.findViewById(R.id.custom_scene_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("Party", text(rows.getChildAt(0), R.id.item_custom_scene_name));
        assertEquals("Strobe", text(rows.getChildAt(0), R.id.item_custom_scene_style));
    }

    @Test
    public void tappingACustomSceneEditsIt() {
        int id = storeCustomScene("Dusk", 1, 40, 0xFFFF0000, 0xFF0000FF);
        CustomSceneListActivity list = openList();
        ListView rows = list.findViewById(R.id.custom_scene_list);
        View row = rows.getChildAt(0);
        // The row is tapped with raw touches at x 100, and the looper is idled 300 ms so the click
        // reaches the list before the started intent is read.
        touch(rows, MotionEvent.ACTION_DOWN, 100, row.getTop() + row.getHeight() / 2f);
        touch(rows, MotionEvent.ACTION_UP, 100, row.getTop() + row.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(2016, request.requestCode);
        CustomSceneActivity editor = Robolectric.buildActivity(CustomSceneActivity.class, request.intent).setup().get();
        EditText name = editor.findViewById(R.id.custom_scene_et_name);
        assertEquals("Dusk", name.getText().toString());
        // The editor is filled from the stored scene, so box 1 shows the second stored colour.
        assertEquals(0xFF0000FF, boxColor(editor, 1));

        name.setText("Dawn");
        editor.findViewById(R.id.style_radio0).performClick();
        editor.findViewById(R.id.tv_save).performClick();
        SceneEntity stored = customScenes().get(0);
        assertEquals(id, stored.get_id());
        assertEquals("Dawn", stored.getName());
        assertEquals(0, stored.getStyle());
        // The id and the speed are kept from the stored scene; only the name and style change.
        assertEquals(40, stored.getSpeedProgress());
        returnResult(list, request, editor);
        assertEquals(1, rows.getChildCount());
        assertEquals("Dawn", text(rows.getChildAt(0), R.id.item_custom_scene_name));
        assertEquals("Gradient", text(rows.getChildAt(0), R.id.item_custom_scene_style));
    }

    @Test
    public void sendButtonSendsTheCustomSceneToTheSceneLights() {
        storeCustomScene("Dusk", 1, 45, 0xFFFF0000, 0xFF0000FF);
        openScenes(4, MAC1);
        tap(grid().getCount() - 1);
        CustomSceneListActivity list = Robolectric.buildActivity(CustomSceneListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.custom_scene_list);
        View send = rows.getChildAt(0).findViewById(R.id.item_custom_scene_send);
        int[] at = new int[2], base = new int[2];
        send.getLocationInWindow(at);
        rows.getLocationInWindow(base);
        // The send button's window location minus the list's gives the touch point in the list's
        // own coordinates.
        float x = at[0] - base[0] + send.getWidth() / 2f, y = at[1] - base[1] + send.getHeight() / 2f;
        touch(rows, MotionEvent.ACTION_DOWN, x, y);
        // The frame is sent on release, not on touch-down.
        assertTrue("nothing goes out before the release", lights.get(0).written().isEmpty());
        touch(rows, MotionEvent.ACTION_UP, x, y);
        // The frame carries the stored colours as RGB without their alpha byte: FF0000 and then
        // 0000FF.
        assertEquals(List.of("B8070201" + "04" + "FF0000" + "0000FF"), lights.get(0).written());
    }

    @Test
    public void swipingACustomSceneRevealsDeleteWhichRemovesIt() {
        storeCustomScene("Dusk", 1, 40, 0xFFFF0000);
        CustomSceneListActivity list = openList();
        ListView rows = list.findViewById(R.id.custom_scene_list);
        View row = rows.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f, w = rows.getWidth();
        // Dragging left by 190 px from the right edge opens the row's hidden right part.
        drag(rows, w - 10, w - 200, y);
        int right = list.getResources().getDimensionPixelSize(R.dimen.list_right_item_w);
        // The row scrolls by exactly the width of the right part.
        assertEquals("the delete part is shown", right, row.getScrollX());
        assertEquals(1, customScenes().size());

        // Tapping the middle of the revealed right part deletes the scene from the database and
        // the list, and the row scrolls back to 0.
        touch(rows, MotionEvent.ACTION_DOWN, w - right / 2f, y);
        touch(rows, MotionEvent.ACTION_UP, w - right / 2f, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(customScenes().isEmpty());
        assertEquals(0, rows.getCount());
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void longPressInTheGridEntersEditModeToDeleteACustomScene() {
        storeCustomScene("Dusk", 1, 40, 0xFFFF0000);
        openScenes(4);
        longPress(3);
        // A long press on a fixed scene does not show any delete button.
        assertEquals("a fixed scene has no edit mode", View.GONE, cell(14).findViewById(R.id.item_scene_btn_delete).getVisibility());
        longPress(14);
        assertEquals(View.VISIBLE, cell(14).findViewById(R.id.item_scene_btn_delete).getVisibility());
        assertEquals(View.GONE, cell(13).findViewById(R.id.item_scene_btn_delete).getVisibility());
        tap(5);
        // In edit mode a tap on cell 5 only hides the delete button, starts no activity and sends
        // no scene.
        assertEquals("a tap only leaves edit mode", View.GONE, cell(14).findViewById(R.id.item_scene_btn_delete).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        longPress(14);
        cell(14).findViewById(R.id.item_scene_btn_delete).performClick();
        AppHost.idle();
        assertTrue(customScenes().isEmpty());
        assertEquals(15, grid().getCount());
        // After the delete, the grid shrinks to 15 cells and the list cell moves into position 14.
        assertEquals(main.getString(R.string.scene_custom_list), text(cell(14), R.id.item_scene_tv_name));
    }

    @Test
    public void magicLightsGetTheModesAndTheirProtocolNumbers() {
        openScenes(7, MAC1);
        // A magic light gets a grid of 47 mode cells.
        assertEquals(47, grid().getCount());
        assertEquals("Mode 11", text(cell(10), R.id.item_scene_tv_name));
        tap(10);
        // The frame sends 0D (13) for the cell labelled Mode 11.
        assertEquals("protocol mode 13 follows 9, skipping 10 to 12", List.of("3C060D"), lights.get(0).written());
        LightDB db = new LightDB(AppHost.app());
        // Sending a mode also records the light as turned on.
        assertTrue(db.selectTurnOn(MAC1));
        db.close();
    }

    @Test
    public void magicSpeedBarSendsTheSpeed() {
        openScenes(7, MAC1);
        SeekBar bar = main.findViewById(R.id.speed_seekBar);
        // For magic lights the speed bar shows without any scene being tapped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.speed_llayout).getVisibility());
        slide(bar, 30);
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 90);
        // The sent speed is reversed from the progress: a progress of 30 gives 9 - 3 = 6, so the
        // frame is 3C0806.
        assertEquals("3C080" + (9 - bar.getProgress() / 10), last(lights.get(0)));
    }

    @Test
    public void lightsThatTakeNoColoursGetOnlyThePresetScenes() {
        storeCustomScene("Dusk", 1, 40, 0xFFFF0000);
        openScenes(2, MAC1);
        // Eleven cells are just the PRESET_NAMES scenes, with the stored Dusk scene left out.
        assertEquals("no speed scenes, custom scenes or list cell", 11, grid().getCount());
    }

    @Test
    public void aRecreatedSceneScreenKeepsOneChildPage() {
        AppHost.store(MAC1, 5);
        ActivityController<MainActivity> controller = AppHost.startMain();
        ((ListView) controller.get().findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        AppHost.idle();
        // Recreating the activity restores its fragments, which is what this test checks for
        // duplicates.
        controller.recreate();
        AppHost.idle();
        int pages = 0;
        for (Fragment page : controller.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof SceneFragment) {
                pages++;
                assertEquals(1, page.getChildFragmentManager().getFragments().size());
                // There is exactly one SceneFragment, holding one child fragment and one view in
                // frame_content.
                assertEquals(1, ((ViewGroup) page.getView().findViewById(R.id.frame_content)).getChildCount());
            }
        }
        assertEquals(1, pages);
    }
}
