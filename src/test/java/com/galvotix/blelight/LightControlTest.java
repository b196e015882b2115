/*
 * Robolectric tests drive the light-control screen against a FakeLight and check two things: the
 * hex frames written to the light and the values kept in LightDB. Each test first calls open(),
 * which stores one light, starts MainActivity, can connect the light through the service, taps the
 * light in the grid and builds LightControlActivity from the intent that tap started. open() fills
 * the shared fields main, gridView, grid, light and controller, so it must run before any helper
 * that reads them. Results that may land after an action returns are polled with AppHost.waitFor
 * under a time limit. The last test builds a CamberedSeekBar on its own, without any screen.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.slide;
import static com.galvotix.blelight.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;


import com.galvotix.blelight.adapter.LightGridViewAdapter;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.ui.CropImageActivity;
import com.galvotix.blelight.ui.LightControlActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.view.CamberedSeekBar;
import com.galvotix.blelight.view.CamberedSeekBar2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode lets views draw real pixels, which the arc-bar test needs because it
 * compares the reported colour with a pixel read back from a drawn bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightControlTest {
    /**
     * The only light these tests store and open; stored() and every database check look it up by
     * this address.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * All five fields are set by open(); light is the fake peripheral whose written frames the
     * tests inspect, and controller is kept so a test can recreate the screen.
     */
    private MainActivity main;
    private GridView gridView;
    private LightGridViewAdapter grid;
    private FakeLight light;
    private ActivityController<LightControlActivity> controller;

    /** Stores a light as a scan does, optionally lets the service connect it, then taps it in the Light screen. */
    private LightControlActivity open(int type, int sideLight, boolean connect) {
        // Seeds brightness 7, colour rgb(10, 20, 30) = 0A141E and temperature 4, so frames such as
        // B8010A141E0708 and B806010704 carry these exact numbers before the light reports
        // anything.
        LightDB db = new LightDB(AppHost.app());
        // Tests pass sideLight 2 when both side-light switches must be shown, and 0 otherwise.
        db.insertLight(MAC, "Lamp", true, type, sideLight);
        db.updateBright(MAC, 7);
        db.updateColor(MAC, Color.rgb(10, 20, 30));
        db.updateColorTemp(MAC, 4);
        db.close();
        // Main starts only after the row exists, so the grid lists this light at position 0, which
        // the item click below relies on.
        main = AppHost.startMain().get();
        gridView = main.findViewById(R.id.light_gridview);
        grid = (LightGridViewAdapter) gridView.getAdapter();
        light = new FakeLight(MAC);
        if (connect) {
            // The password reply is set before connecting, so the handshake's password read is
            // answered with "000000"; the wait then runs until B80501, the frame sent last in the
            // handshake.
            light.replyTo("B80200", FakeLight.passwordReply("000000", 1));
            light.connectThroughService();
            assertTrue(AppHost.waitFor(() -> light.wrote("B80501"), 4000));
            assertTrue(grid.getLightEntity(MAC).isConnected());
        }
        // Position 0 is the only stored light.
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LightControlActivity.class.getName(), next.getComponent().getClassName());
        // Clearing the started activities leaves later checks on main seeing only activities
        // started after this point.
        shadowOf(main).clearNextStartedActivities();
        // Clearing here drops the handshake frames, so any frame the tests find afterwards was
        // caused by the screen or by the test's own actions.
        light.clearWritten();
        // setup() runs create, start and resume with the grid's intent, and idle() then runs the
        // tasks those steps queued on the main looper.
        controller = Robolectric.buildActivity(LightControlActivity.class, next).setup();
        AppHost.idle();
        return controller.get();
    }

    /** A tap on a switch: left half turns it off, right half on. */
    private static void flip(View sw, boolean on) {
        // The x offset is 2 px in from the chosen edge; with a width of 100, on taps at x = 98 and
        // off taps at x = 2.
        float x = on ? sw.getWidth() - 2 : 2;
        touch(sw, MotionEvent.ACTION_DOWN, x, 2);
        touch(sw, MotionEvent.ACTION_UP, x, 2);
    }

    private static LightDB db() {
        return new LightDB(AppHost.app());
    }

    /** Waits until the stored light matches. */
    private static boolean stored(Predicate<LightEntity> test) {
        // Each poll opens its own LightDB, reads the row and closes it again, so every try sees
        // the current row; polling gives up after 2000 ms.
        return AppHost.waitFor(() -> { LightDB d = db(); LightEntity e = d.selectLight(MAC); d.close(); return test.test(e); }, 2000);
    }

    private static View popup() {
        // The menu and the picture choice both show in popup windows, so this must be called after
        // the click that opens the one wanted.
        return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
    }

    private boolean waitWrote(String hex) {
        // Polls the fake light's written frames for up to 2 s.
        return AppHost.waitFor(() -> light.wrote(hex), 2000);
    }

    @Test
    public void openingShowsTheStoredStateThenTheLightsReportedState() {
        LightControlActivity screen = open(5, 2, true);
        SeekBar brightness = screen.findViewById(R.id.brightness_seekBar);
        // Before any report arrives, the bar shows the brightness 7 that open() stored.
        assertEquals("stored brightness", 7, brightness.getProgress());
        assertEquals("Lamp", ((TextView) screen.findViewById(R.id.control_txt_name)).getText().toString());
        assertEquals(screen.getString(R.string.control_connected),
                ((TextView) screen.findViewById(R.id.control_txt_connection)).getText().toString());
        // open() cleared the written frames before building the screen, so this state request was
        // sent by the screen itself when it opened.
        assertTrue("state read", light.written().contains("B80A00"));

        // on, RGB C8 64 1E, colour mode, brightness 12, temperature 9, sensing on, no alarm, side lights 1/0
        light.notifyApp(DataUtil.hexToBytes("B80A0001C8641E000C0901000100"));
        AppHost.idle();
        // After the report, the bar follows the reported brightness 0x0C = 12 in place of the
        // stored 7.
        assertEquals(12, brightness.getProgress());
        assertTrue(((RadioButton) screen.findViewById(R.id.control_radio_default)).isChecked());
        // The report is also written to the database: colour C8641E, brightness 12, on,
        // temperature 9, sensing, and side lights 1 and 0.
        LightDB db = db();
        LightEntity stored = db.selectLight(MAC);
        assertEquals(Color.rgb(0xC8, 0x64, 0x1E), stored.getColor());
        assertEquals(12, stored.getBright());
        assertEquals(1, stored.getTurnOn());
        assertEquals(9, db.selectColorTemp(MAC));
        assertTrue(db.selectInduction(MAC));
        assertEquals(1, stored.getSideisopen1());
        assertEquals(0, stored.getSideisopen2());
        db.close();
    }

    @Test
    public void theSwitchTurnsTheLightOnAndOff() {
        LightControlActivity screen = open(5, 0, true);
        View sw = screen.findViewById(R.id.control_switch_induction);
        // Turning off writes B8030002 and turning on writes B8030102; each must also reach the
        // stored on flag.
        flip(sw, false);
        assertTrue(waitWrote("B8030002"));
        assertTrue(stored(e -> e.getTurnOn() == 0));
        flip(sw, true);
        assertTrue(waitWrote("B8030102"));
        assertTrue(stored(e -> e.getTurnOn() == 1));
    }

    @Test
    public void theColourWheelSendsAndStoresTheTouchedColour() {
        LightControlActivity screen = open(5, 0, true);
        // The colour tab is selected first so the wheel is shown, and the mode frame it sends is
        // cleared so only the wheel's frames remain.
        screen.findViewById(R.id.control_radio_default).performClick();
        AppHost.idle();
        light.clearWritten();
        touchWheel(screen);
        // Waits until at least two frames have been written, then checks only the latest one.
        assertTrue(AppHost.waitFor(() -> light.written().size() >= 2, 2000));
        // the right of the middle ring is red on the hue wheel; brightness stays the stored 7
        String frame = light.written().get(light.written().size() - 1);
        // The colour bytes follow the 4-character prefix: characters 4–6 hold red, 6–8 green and
        // 8–10 blue.
        int r = Integer.parseInt(frame.substring(4, 6), 16), g = Integer.parseInt(frame.substring(6, 8), 16),
                b = Integer.parseInt(frame.substring(8, 10), 16);
        // The check allows for the exact hue: red must be FF while green and blue both stay below
        // 0x80.
        assertTrue(frame, frame.startsWith("B801") && frame.endsWith("0708") && r == 0xFF && g < 0x80 && b < 0x80);
        // The colour stored for the light must equal the one just sent.
        assertTrue(stored(e -> e.getColor() == Color.rgb(r, g, b)));
    }

    /** Presses, drags and releases on the right of the wheel's middle ring. */
    private static View wheel(LightControlActivity screen) {
        // The wheel is the palette layout's first child, and the instanceof check fails at once if
        // a different view sits there.
        View wheel = ((ViewGroup) screen.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
        assertTrue(wheel instanceof CamberedSeekBar2);
        return wheel;
    }

    private static void touchWheel(LightControlActivity screen) {
        View wheel = wheel(screen);
        // x is the centre plus 0.35 × height, on the right of the middle ring; for a 400 × 400
        // view that gives (340, 200), with down, move and up all at that one point.
        float x = wheel.getWidth() / 2f + wheel.getHeight() * 0.35f, y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void theModeTabsSendTheStoredColourOrWhite() {
        LightControlActivity screen = open(5, 0, true);
        View palette = screen.findViewById(R.id.control_relativeLayout_palette), temp = screen.findViewById(R.id.lin_color_temp);
        screen.findViewById(R.id.control_radio_white).performClick();
        AppHost.idle();
        // The white frame is B80601 followed by brightness 07 and temperature 04.
        assertTrue("white with the stored brightness 7 and temperature 4", light.written().contains("B806010704"));
        // White mode hides the colour palette and shows the colour-temperature controls; the
        // colour tab below reverses both.
        assertEquals(View.GONE, palette.getVisibility());
        assertEquals(View.VISIBLE, temp.getVisibility());

        screen.findViewById(R.id.control_radio_default).performClick();
        AppHost.idle();
        // The colour tab sends the stored colour rgb(10, 20, 30) = 0A141E again.
        assertTrue("stored colour 0A141E", light.written().contains("B8010A141E0708"));
        assertEquals(View.VISIBLE, palette.getVisibility());
        assertEquals(View.GONE, temp.getVisibility());

        // Frames are cleared so that the picture tab's own frame is checked on its own.
        light.clearWritten();
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        assertTrue(light.written().contains("B8010A141E0708"));
        View pick = popup();
        // With no picture stored, the picture tab also opens the popup that offers album or
        // camera.
        assertTrue("no picture yet: the picture choice opens", pick.findViewById(R.id.text_album).isShown());
    }

    @Test
    public void brightnessTemperaturePresetsAndSideLights() {
        LightControlActivity screen = open(5, 2, true);
        screen.findViewById(R.id.control_radio_default).performClick();
        AppHost.idle();
        SeekBar brightness = screen.findViewById(R.id.brightness_seekBar);
        // Brightness 15 shows up as 0F in place of the 07 that came before it.
        slide(brightness, 15);
        assertTrue("stored colour at brightness 15", waitWrote("B8010A141E0F08"));
        assertTrue(stored(e -> e.getBright() == 15));

        screen.findViewById(R.id.control_radio_white).performClick();
        AppHost.idle();
        // Brightness 15 carries over into white mode, so temperature 12 goes out as B806010F0C.
        slide(screen.findViewById(R.id.color_temp_seekBar), 12);
        assertTrue(waitWrote("B806010F0C"));
        LightDB db = db();
        assertEquals(12, db.selectColorTemp(MAC));
        db.close();

        int[] presets = {R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4};
        // Read by the B806010704 layout, presets 0–3 send brightness 0F, 0A, 07 and 02 at
        // temperature 0A, and the last preset sends 00 at 14.
        String[] frames = {"B806010F0A", "B806010A0A", "B80601070A", "B80601020A", "B806010014"};
        for (int i = 0; i < presets.length; i++) {
            screen.findViewById(presets[i]).performClick();
            assertTrue(frames[i], light.written().contains(frames[i]));
        }

        // Both side-light switches are shown because open() stored sideLight 2.
        assertTrue(screen.findViewById(R.id.control_switch_sidelight1).isShown());
        assertTrue(screen.findViewById(R.id.control_switch_sidelight2).isShown());
        flip(screen.findViewById(R.id.control_switch_sidelight1), true);
        flip(screen.findViewById(R.id.control_switch_sidelight2), false);
        assertTrue(waitWrote("B80701"));
        assertTrue(waitWrote("B80800"));
        assertTrue(stored(e -> e.getSideisopen1() == 1 && e.getSideisopen2() == 0));
    }

    @Test
    public void theMenuConnectsThenSwitchesLightSensing() {
        // The light is stored but not connected, so the menu must first offer connect.
        LightControlActivity screen = open(5, 0, false);
        light.replyTo("B80200", FakeLight.passwordReply("000000", 1));
        screen.findViewById(R.id.control_txt_menu).performClick();
        View menu = popup();
        assertTrue(menu.findViewById(R.id.action_connect).isShown());
        // The sensing item stays hidden until the light is connected.
        assertFalse("sensing only when connected", menu.findViewById(R.id.action_turn_on).isShown());
        menu.findViewById(R.id.action_connect).performClick();
        // The password reply was set before connecting, so the link's password read is answered as
        // soon as the link comes up.
        light.linkUp();
        assertTrue("the screen asks the state once the password matches", AppHost.waitFor(() -> light.wrote("B80A00"), 4000));
        assertTrue(waitWrote("B8050100"));

        // The test keeps using the content view it got from the first popup, so it relies on the
        // menu reusing that same view.
        screen.findViewById(R.id.control_txt_menu).performClick();
        assertTrue(menu.findViewById(R.id.action_disconnect).isShown());
        menu.findViewById(R.id.action_turn_on).performClick();
        assertTrue(light.written().contains("B80501"));
        LightDB db = db();
        // The same db object is read after turn-on and after turn-off, and each read must show the
        // new sensing value.
        assertTrue(db.selectInduction(MAC));
        screen.findViewById(R.id.control_txt_menu).performClick();
        menu.findViewById(R.id.action_turn_off).performClick();
        assertTrue(light.written().contains("B80500"));
        assertFalse(db.selectInduction(MAC));
        db.close();
    }

    @Test
    public void renamingStoresTheNameAndTheLightScreenShowsIt() {
        LightControlActivity screen = open(5, 0, true);
        TextView name = screen.findViewById(R.id.control_txt_name);
        name.performClick();
        // Tapping the name makes the light flash (B80401) until the dialog is closed, when B80400
        // is sent.
        assertTrue("the light flashes while renamed", light.written().contains("B80401"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) shadowOf(dialog).getView();
        // An empty name shows the toast, keeps the dialog open and leaves the shown name
        // unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(screen.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog stays up", dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("Lamp", name.getText().toString());

        edit.setText("Dsk");
        // With the cursor after "D" in "Dsk", inserting "e" at 1 gives "Desk", and the cursor must
        // move on to 2.
        edit.setSelection(1);
        edit.getText().insert(1, "e");
        assertEquals("typing inside the name keeps the cursor there", 2, edit.getSelectionStart());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("Desk", name.getText().toString());
        assertTrue(light.written().contains("B80400"));
        LightDB db = db();
        assertEquals("Desk", db.selectLight(MAC).getName());
        db.close();
        // The rename also reaches the grid item in MainActivity, not just the control screen.
        assertEquals("Desk", ((TextView) gridView.getChildAt(0).findViewById(R.id.item_light_tv_name)).getText().toString());
    }

    @Test
    public void aRingingAlarmIsStoppedOnRequest() {
        LightControlActivity screen = open(5, 0, true);
        // A B80B01 notification asks whether to stop the ringing alarm; the negative button must
        // send no B809.
        light.notifyApp(DataUtil.hexToBytes("B80B01"));
        AppHost.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.alarm_tips), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertFalse(light.wrote("B809"));

        // This report differs from the first test's one in the byte its comment names "no alarm":
        // 01 here instead of 00, so the question is asked again.
        light.notifyApp(DataUtil.hexToBytes("B80A0001C8641E000C0901010000"));
        AppHost.idle();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(light.written().contains("B809"));
    }

    @Test
    public void aPictureFromTheAlbumOrCameraBecomesThePaletteAndTheGridPicture() throws Exception {
        LightControlActivity screen = open(5, 0, true);
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        // Without permissions, the album choice shows a tips dialog, and its positive button opens
        // this app's details page in settings.
        popup().findViewById(R.id.text_album).performClick();
        androidx.appcompat.app.AlertDialog tips = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.pick_picture_tips), ((TextView) tips.findViewById(android.R.id.message)).getText().toString());
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // With permissions granted, the album choice starts ACTION_PICK for a result instead.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.control_txt_menu).performClick();
        popup().findViewById(R.id.action_change_picture).performClick();
        popup().findViewById(R.id.text_album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // A solid-blue 64 × 64 PNG written to the files directory stands for the picked photo.
        File photo = new File(screen.getFilesDir(), "blue.png");
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's URI leads to CropImageActivity, with the file's absolute path in the
        // "path" extra.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra("path"));
        // The cropper's OK result goes back to the screen by hand, because Robolectric does not
        // pass results between activities on its own.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.crop_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        String icon = shadowOf(cropper).getResultIntent().getStringExtra("path");
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        AppHost.idle();

        LightDB db = db();
        // The cropped picture's path becomes the light's icon, both in the database and in the
        // grid adapter's entity.
        assertEquals(icon, db.selectLight(MAC).getIcon());
        db.close();
        assertEquals(icon, grid.getLightEntity(MAC).getIcon());
        light.clearWritten();
        touchWheel(screen);
        // With the blue picture as the palette, a touch on the ring sends 0000FF at the stored
        // brightness 07.
        assertTrue("the palette is the blue picture", waitWrote("B8010000FF0708"));
        // Leaving the picture tab and coming back must load the stored picture again, not the
        // default wheel.
        screen.findViewById(R.id.control_radio_default).performClick();
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        light.clearWritten();
        touchWheel(screen);
        assertTrue("the picture tab shows the stored picture", waitWrote("B8010000FF0708"));

        // The camera choice needs external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.findViewById(R.id.control_txt_menu).performClick();
        popup().findViewById(R.id.action_change_picture).performClick();
        popup().findViewById(R.id.text_camera).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the crop path has to come from the file the screen
        // passed as EXTRA_OUTPUT; the file names are compared.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        String shot = crop.getStringExtra("path");
        assertTrue(shot, shot.contains("/HYBlueLight/images/") && shot.endsWith(".png"));
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith(new File(shot).getName()));
    }

    @Test
    public void theWheelSendsNothingOffItsRingOrInWhite() {
        LightControlActivity screen = open(5, 0, true);
        screen.findViewById(R.id.control_radio_default).performClick();
        AppHost.idle();
        View wheel = wheel(screen);
        light.clearWritten();
        // One touch at the centre and one at (2, 2), both off the ring.
        for (float[] p : new float[][]{{wheel.getWidth() / 2f, wheel.getHeight() / 2f}, {2, 2}}) {
            touch(wheel, MotionEvent.ACTION_DOWN, p[0], p[1]);
            touch(wheel, MotionEvent.ACTION_UP, p[0], p[1]);
        }
        screen.findViewById(R.id.control_radio_white).performClick();
        AppHost.idle();
        light.clearWritten();
        touchWheel(screen);
        // A fixed 300 ms wait gives any delayed frame the time to arrive before the list is
        // checked.
        AppHost.waitFor(() -> false, 300);
        assertTrue(light.written().toString(), light.written().isEmpty());
    }

    @Test
    public void cancellingTheRenameOrThePictureChangesNothing() {
        LightControlActivity screen = open(5, 0, true);
        screen.findViewById(R.id.control_txt_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Desk");
        // Cancelling still ends the flash with B80400 but keeps the old name.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue("flash off", light.written().contains("B80400"));
        assertEquals("Lamp", ((TextView) screen.findViewById(R.id.control_txt_name)).getText().toString());

        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        popup().findViewById(R.id.text_album).performClick();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancelled album result must start no crop and leave the icon null.
        shadowOf(screen).receiveResult(album, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
        LightDB db = db();
        assertEquals("Lamp", db.selectLight(MAC).getName());
        assertEquals(null, db.selectLight(MAC).getIcon());
        db.close();
    }

    @Test
    public void aStateReportShowsTheLightsModeAndSendsNothingBack() {
        // The type-3 light's reports are shorter and end after the brightness byte.
        LightControlActivity screen = open(3, 0, true);
        light.clearWritten();
        // on, RGB C8 64 1E, colour mode, brightness 12; then on in white mode
        light.notifyApp(DataUtil.hexToBytes("B80A0001C8641E000C"));
        AppHost.idle();
        assertTrue(((RadioButton) screen.findViewById(R.id.control_radio_default)).isChecked());
        // The report FFFFFF with the byte 01 after it selects the white tab.
        light.notifyApp(DataUtil.hexToBytes("B80A0001FFFFFF010C"));
        AppHost.idle();
        assertTrue(((RadioButton) screen.findViewById(R.id.control_radio_white)).isChecked());
        // Showing a reported mode sends nothing, unlike tapping the tab, which does send a frame.
        assertTrue("the light keeps its state, wrote " + light.written(), light.written().isEmpty());
    }

    @Test
    public void anAlbumPickThatNamesNoFileStartsNoCropAndAPhotoSurvivesARecreatedScreen() throws Exception {
        LightControlActivity screen = open(5, 0, true);
        AppHost.allowPictures();
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        // An album result that names no file must start no crop activity.
        assertNull(AppHost.pickFileWithoutPath(screen, popup().findViewById(R.id.text_album)));

        screen.findViewById(R.id.control_txt_menu).performClick();
        popup().findViewById(R.id.action_change_picture).performClick();
        // The camera intent is started, the screen is recreated, and then the result is delivered,
        // so the crop intent has to come from the new activity instance.
        Intent camera = AppHost.photoAcrossRecreate(controller, popup().findViewById(R.id.text_camera));
        String shot = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("path");
        // The "/" prefix makes the check match the whole file name, not just its end.
        assertTrue(shot, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().endsWith("/" + new File(shot).getName()));
    }

    @Test
    public void aWheelDragReleasedOffTheRingSendsItsLastColour() {
        LightControlActivity screen = open(5, 0, true);
        screen.findViewById(R.id.control_radio_default).performClick();
        AppHost.idle();
        light.clearWritten();
        View wheel = wheel(screen);
        // cx ± ring are the right (red) and left (cyan) points of the middle ring.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f, ring = wheel.getHeight() * 0.35f;
        touch(wheel, MotionEvent.ACTION_DOWN, cx + ring, cy);
        touch(wheel, MotionEvent.ACTION_MOVE, cx + ring, cy);
        touch(wheel, MotionEvent.ACTION_MOVE, cx - ring, cy);
        // The release at (0, 0) is off the ring.
        touch(wheel, MotionEvent.ACTION_UP, 0, 0);
        // the left of the ring is cyan; the move there fell inside the send interval
        assertTrue(light.written().toString(), AppHost.waitFor(() -> {
            String frame = light.written().get(light.written().size() - 1);
            return Integer.parseInt(frame.substring(4, 6), 16) < 0x80 && Integer.parseInt(frame.substring(8, 10), 16) > 0x80;
        }, 2000));
    }

    @Test
    public void theArcBarReportsTheColourUnderTheFingerAndKeepsItsProgress() {
        // The bar is built at 400 × 400 and drawn on a white bitmap, so each of its pixels can be
        // read back.
        CamberedSeekBar bar = new CamberedSeekBar(AppHost.app(), 400, 400);
        Bitmap shown = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shown);
        canvas.drawColor(Color.WHITE);
        bar.draw(canvas);
        // A one-element array lets the anonymous listener store the colour it receives.
        int[] picked = {0};
        bar.setOnColorChangedListener(new CamberedSeekBar.OnColorChangedListener() {
            public void onColorChange(int color) {
                picked[0] = color;
            }

            public void onStopTrackingTouch(int color) {
            }
        });
        // near the outer edge of the colour ring, right of the centre
        touch(bar, MotionEvent.ACTION_DOWN, 350, 200);
        // The colour the bar reports must be exactly the pixel drawn at the touched point.
        assertEquals(Integer.toHexString(shown.getPixel(350, 200)), Integer.toHexString(picked[0]));

        // setProgress(5) is read back unchanged, and after the tap on the arc's top the progress
        // reads 7.
        bar.setProgress(5);
        assertEquals(5, bar.getProgress());
        // a tap on the top of the arc, 120 degrees past its start
        touch(bar, MotionEvent.ACTION_DOWN, 200, 28);
        touch(bar, MotionEvent.ACTION_UP, 200, 28);
        assertEquals(7, bar.getProgress());
    }
}
