/*
 * Drives the magic light's control screen end to end under Robolectric. setUp stores one light and
 * starts the main screen. connect() links a FakeLight through the app's service and waits out its
 * handshake. open() taps the grid item and builds the control screen from the exact intent
 * MainActivity started. Each test then acts on the screen by touches and clicks and checks three
 * things: the bytes the FakeLight received, the row in LightDB, and what the views draw. The app
 * mixes real-time timers with looper posts, so waits go through pass() or AppHost.waitFor. Calling
 * connect() before open() decides whether the screen starts connected.
 */
package com.galvotix.blelight;

import static com.galvotix.blelight.AppHost.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;


import com.galvotix.blelight.adapter.LightGridViewAdapter;
import com.galvotix.blelight.db.GroupDB;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.GroupEntity;
import com.galvotix.blelight.entity.LightEntity;
import com.galvotix.blelight.magic.ble.Data;
import com.galvotix.blelight.magic.ui.LightControlActivity;
import com.galvotix.blelight.ui.CropImageActivity;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.LeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The magic light's control screen (type 7), run from the Light screen. Legacy graphics: the
 * views' drawing is read back as recorded draw calls (switch picture, centre disc colour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MagicControlTest {
    /**
     * The one light's address; every database lookup, FakeLight and grid query in these tests keys
     * on it.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:07";
    private MainActivity main;
    private GridView gridView;
    private LightGridViewAdapter grid;
    private FakeLight light;
    private LightControlActivity screen;
    /**
     * Kept so a test can recreate the screen; after a recreation the live instance is
     * controller.get(), not the screen field.
     */
    private ActivityController<LightControlActivity> controller;

    /** A magic light stored red, brightness 5 and on, listed on the Light screen. */
    @Before
    public void setUp() {
        // The row is written and the database closed before the main screen starts, so the grid
        // lists the light on its first load as item 0.
        LightDB db = new LightDB(AppHost.app());
        db.insertLight(MAC, "Magic", true, LightEntity.TYPE_MIGIC, 0);
        db.updateColor(MAC, Color.RED);
        db.updateBright(MAC, 5);
        db.updateturnOn(MAC, 1);
        db.close();
        main = AppHost.startMain().get();
        gridView = main.findViewById(R.id.light_gridview);
        grid = (LightGridViewAdapter) gridView.getAdapter();
        // Registers a canned reply, built by magicPasswordReply, for writes beginning 3C02;
        // connect() later waits for the handshake to reach the B80200 write.
        light = new FakeLight(MAC).replyTo("3C02", FakeLight.magicPasswordReply("000000", 0));
    }

    /** The service links the light; the handshake runs to its end. */
    private void connect() {
        light.connectThroughService();
        // Waits up to 4000 ms for both the grid's entity to report connected and the B80200 write;
        // clearWritten then drops the handshake bytes so tests see only what the screen sends.
        assertTrue(AppHost.waitFor(() -> grid.getLightEntity(MAC).isConnected() && light.wrote("B80200"), 4000));
        light.clearWritten();
    }

    /** Taps the light on the Light screen and opens the screen it starts. */
    private void open() {
        // The started intent is taken from the main activity's shadow rather than launched by the
        // system, then built with setup() so the screen runs through create, start and resume; the
        // group test instead passes 7 with a GroupEntity.
        gridView.performItemClick(gridView.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LightControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(6, intent.getIntExtra("light_or_group", 0));
        controller = Robolectric.buildActivity(LightControlActivity.class, intent).setup();
        screen = controller.get();
        AppHost.idle();
    }

    /** Lets the app's timers (real time) and delayed posts (looper time) run. */
    private static void pass(long ms) {
        // The condition never holds, so waitFor just lets ms of real time pass for timer threads;
        // idleFor then moves the main looper clock by the same span so delayed posts run too.
        AppHost.waitFor(() -> false, ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Canvas drawn(View v) {
        // Legacy graphics records draw calls on the shadow canvas instead of pixels, and the
        // helpers below read those calls back.
        Canvas canvas = new Canvas();
        v.draw(canvas);
        return canvas;
    }

    private View wheel() {
        return ((ViewGroup) screen.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
    }

    /** The colour of the wheel's centre disc as drawn. */
    private int centre() {
        ShadowCanvas canvas = shadowOf(drawn(wheel()));
        // Takes the paint of the last circle drawn, which relies on the centre disc being drawn
        // after any other circle in the wheel.
        return canvas.getDrawnCircle(canvas.getCirclePaintHistoryCount() - 1).paint.getColor();
    }

    private boolean switchShownOn() {
        // visualize turns the recorded calls into text; the switch counts as on when the checked
        // background's resource name appears in it.
        return ShadowCanvas.visualize(drawn(screen.findViewById(R.id.control_switch_induction)))
                .contains("switch_bg_checked");
    }

    private SeekBar bar() {
        return screen.findViewById(R.id.brightness_seekBar);
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.control_txt_connection)).getText().toString();
    }

    private View menuItem(int id) {
        // Opens the menu on each call and looks the item up in the newest popup, so item
        // visibility is read fresh after state changes.
        screen.findViewById(R.id.control_txt_menu).performClick();
        return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private LightEntity stored() {
        // A fresh LightDB reads what the screen committed, not the grid's in-memory entity.
        LightDB db = new LightDB(AppHost.app());
        LightEntity le = db.selectLight(MAC);
        db.close();
        return le;
    }

    private String lastWritten() {
        List<String> written = light.written();
        // An empty log gives "" instead of an index exception, so assertEquals fails with a
        // readable message.
        return written.isEmpty() ? "" : written.get(written.size() - 1);
    }

    @Test
    public void openingShowsTheStoredStateThenTheLightsStateReport() {
        connect();
        open();
        // Gives the screen's opening requests 200 ms to go out; the log still stays empty.
        pass(200);
        assertTrue("GET_STATE is empty: nothing is sent", light.written().isEmpty());
        assertEquals(screen.getString(R.string.control_connected), status());
        // The bar shows stored brightness times 3, so 5 becomes 15.
        assertEquals("brightness 5 shows as 15", 15, bar().getProgress());
        assertEquals(Color.RED, centre());
        assertTrue(switchShownOn());

        // Feeds a state report from the light: afterwards the bar shows 12, which is the stored
        // brightness 4 times 3, and blue is both drawn and stored.
        light.notifyApp(DataUtil.hexToBytes("4C0401000000FF04"));
        AppHost.idle();
        assertEquals(12, bar().getProgress());
        assertEquals(Color.BLUE, centre());
        assertEquals(Color.BLUE, stored().getColor());
        assertEquals(4, stored().getBright());
        assertTrue(((RadioButton) screen.findViewById(R.id.control_radio_default)).isChecked());
        assertTrue("checking the colour tab sends the colour back", light.wrote("3C050000FF"));

        // A shorter report turns the state off: the switch draws unchecked, the disc goes gray and
        // turnOn 0 is stored.
        light.notifyApp(DataUtil.hexToBytes("4C0400"));
        AppHost.idle();
        assertFalse(switchShownOn());
        assertEquals(Color.GRAY, centre());
        assertEquals(0, stored().getTurnOn());
    }

    @Test
    public void connectFromTheMenuThenTheSwitchTurnsTheLightOffAndOn() {
        // No connect() here, so the screen opens disconnected and the menu's connect item starts
        // the link.
        open();
        assertEquals(screen.getString(R.string.control_disconnected), status());
        menuItem(R.id.action_connect).performClick();
        // linkUp lets the connection attempt from the menu succeed on the FakeLight side.
        light.linkUp();
        assertTrue(AppHost.waitFor(() -> screen.getString(R.string.control_connected).equals(status()), 4000));
        assertFalse("the connecting dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        // Once connected, the menu shows the disconnect item and hides the connect item.
        assertEquals(View.VISIBLE, menuItem(R.id.action_disconnect).getVisibility());
        assertEquals(View.GONE, menuItem(R.id.action_connect).getVisibility());

        // The screen takes the light's link with the end of the handshake, 200 ms after B8 02 00.
        assertTrue(AppHost.waitFor(() -> light.wrote("B80200"), 2000));
        // Waits 400 ms of real time, past the 200 ms named above, so the screen holds the link
        // before the switch is touched.
        AppHost.waitFor(() -> false, 400);
        View sw = screen.findViewById(R.id.control_switch_induction);
        light.clearWritten();
        // A tap at (1,1) with no move toggles the lit switch off: 3C0400 is sent and turnOn 0 is
        // stored.
        touch(sw, MotionEvent.ACTION_DOWN, 1, 1);
        touch(sw, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(AppHost.waitFor(() -> light.wrote("3C0400") && stored().getTurnOn() == 0, 2000));
        assertFalse(switchShownOn());
        assertEquals(Color.GRAY, centre());
        touch(sw, MotionEvent.ACTION_DOWN, 1, 1);
        // Dragging to three times the switch's width turns it back on; the disc returns to the
        // stored red.
        touch(sw, MotionEvent.ACTION_MOVE, sw.getWidth() * 3, 1);
        touch(sw, MotionEvent.ACTION_UP, sw.getWidth() * 3, 1);
        assertTrue(AppHost.waitFor(() -> light.wrote("3C0401") && stored().getTurnOn() == 1, 2000));
        assertTrue(switchShownOn());
        assertEquals(Color.RED, centre());
    }

    @Test
    public void touchingTheWheelSendsAndStoresThePickedColour() {
        connect();
        open();
        View wheel = wheel();
        // The wheel's midpoint falls on the centre disc, so a full touch there must send nothing
        // within 200 ms.
        float cx = wheel.getWidth() / 2f, cy = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, cx, cy);
        touch(wheel, MotionEvent.ACTION_MOVE, cx, cy);
        touch(wheel, MotionEvent.ACTION_UP, cx, cy);
        pass(200);
        assertTrue("the centre disc is no part of the ring", light.written().isEmpty());

        // On the ring. Legacy graphics keeps no pixels in the wheel's picture, so the colour under
        // the finger is read back from what the screen stored and sent, not predicted.
        touch(wheel, MotionEvent.ACTION_DOWN, cx + 60, cy);
        // 60 px right of centre lies on the ring; down, move and up each fire at the same point.
        touch(wheel, MotionEvent.ACTION_MOVE, cx + 60, cy);
        touch(wheel, MotionEvent.ACTION_UP, cx + 60, cy);
        pass(200);
        LightEntity le = stored();
        assertNotEquals(Color.RED, le.getColor());
        assertEquals(1, le.getTurnOn());
        // Builds the expected frame from the stored colour with the app's own Data.mkColor, then
        // formats it like the FakeLight log: spaces removed, uppercase.
        String picked = DataUtil.arrayToStr(Data.mkColor(le.getColor())).replace(" ", "").toUpperCase();
        assertTrue(picked.startsWith("3C05"));
        assertEquals("sent while dragging, then again on release", Arrays.asList(picked, picked), light.written());
        // The disc then draws the picked colour, the same value that was stored.
        assertEquals(le.getColor(), centre());
    }

    @Test
    public void theTabsSendWhiteOrTheStoredColourAndThePictureTabAsksForAPicture() {
        connect();
        open();
        View palette = screen.findViewById(R.id.control_relativeLayout_palette);
        // The white tab sends white, hides the palette and caps the bar at 10; the default tab
        // sends the stored red, shows the palette and caps the bar at 20.
        screen.findViewById(R.id.control_radio_white).performClick();
        assertEquals("3C05FFFFFF", lastWritten());
        assertEquals(View.GONE, palette.getVisibility());
        assertEquals(10, bar().getMax());

        screen.findViewById(R.id.control_radio_default).performClick();
        assertEquals("3C05FF0000", lastWritten());
        assertEquals(View.VISIBLE, palette.getVisibility());
        assertEquals(20, bar().getMax());

        // The log is cleared so lastWritten proves the custom tab itself resends the stored
        // colour.
        light.clearWritten();
        screen.findViewById(R.id.control_radio_custom).performClick();
        AppHost.idle();
        assertEquals("3C05FF0000", lastWritten());
        PopupWindow picker = shadowOf(AppHost.app()).getLatestPopupWindow();
        // With no picture stored yet, the custom tab opens the picture picker, and the menu then
        // offers the change-picture item.
        assertTrue("no picture yet: the picker opens", picker.isShowing());
        assertTrue(picker.getContentView().findViewById(R.id.text_album).isShown());
        assertEquals(View.VISIBLE, menuItem(R.id.action_change_picture).getVisibility());
    }

    @Test
    public void theBrightnessBarSendsAndStoresTheLevel() {
        connect();
        open();
        SeekBar bar = bar();
        // A touch on the bar's last pixel sets progress to the maximum of 20; integer division
        // gives 20 / 3 = 6, which is both sent and stored, and the light is stored as on.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f);
        pass(200);
        assertEquals(20, bar.getProgress());
        assertEquals("progress 20 / 3", "3C0706", lastWritten());
        assertEquals(6, stored().getBright());
        assertEquals(1, stored().getTurnOn());
    }

    @Test
    public void renamingStoresTheNameAndTheLightScreenShowsIt() {
        open();
        // Tapping the name opens an AlertDialog whose custom frame holds the EditText as its first
        // child.
        screen.findViewById(R.id.control_txt_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with the field empty keeps the dialog attached, shows the empty-name toast
        // and leaves the stored name unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue("an empty name keeps the dialog", dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals(screen.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        assertEquals("Magic", stored().getName());

        EditText edit = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        edit.setText("Desk");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After 50 ms the dialog is gone and the new name appears on the screen, in the database
        // and in the main activity's grid cell.
        pass(50);
        assertFalse(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("Desk", ((TextView) screen.findViewById(R.id.control_txt_name)).getText().toString());
        assertEquals("Desk", stored().getName());
        assertEquals("Desk", ((TextView) gridView.getChildAt(0).findViewById(R.id.item_light_tv_name)).getText().toString());
    }

    @Test
    public void aCroppedAlbumPictureBecomesThePaletteAndTheGridPicture() throws Exception {
        // Permissions and mounted storage are granted up front so the picker goes straight to its
        // intents; the 40x30 PNG in the cache dir is the album file.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(AppHost.app().getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();
        screen.findViewById(R.id.control_radio_custom).performClick();
        PopupWindow picker = shadowOf(AppHost.app()).getLatestPopupWindow();
        // The camera path sends a capture intent whose output URI comes from the app's provider
        // authority; a RESULT_OK with null data still starts the crop, with a path ending in the
        // URI's last segment.
        picker.getContentView().findViewById(R.id.text_camera).performClick();
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.galvotix.blelight.provider", output.getAuthority());
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String photo = shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("path");
        assertTrue(photo.endsWith("/HYBlueLight/images/" + output.getLastPathSegment()));

        // The change-picture item reopens the same picker, so the earlier reference still finds
        // the album entry.
        menuItem(R.id.action_change_picture).performClick();
        picker.getContentView().findViewById(R.id.text_album).performClick();
        IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The album result carries a file URI, and the crop intent gets that file's plain path.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(picture.getPath(), crop.intent.getStringExtra("path"));

        // A cancelled crop leaves the stored icon null.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled crop changes nothing", stored().getIcon());
        // Runs the real crop activity to get a genuine result intent with the cropped file's path.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        String icon = shadowOf(cropper).getResultIntent().getStringExtra("path");
        // Passing that result back stores the icon, and the main screen's grid entity takes it
        // too.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        AppHost.idle();
        assertTrue(new File(icon).isFile());
        assertEquals(icon, stored().getIcon());
        assertEquals("the Light screen took the picture", icon, grid.getLightEntity(MAC).getIcon());

        screen.findViewById(R.id.control_radio_default).performClick();
        // The picker is dismissed first, so isShowing afterwards tells whether the custom tab
        // opened it again.
        picker.dismiss();
        screen.findViewById(R.id.control_radio_custom).performClick();
        assertFalse("with a picture the palette shows it and no picker opens", picker.isShowing());
    }

    @Test
    public void withoutStoragePermissionThePickerOffersTheSettingsPage() {
        // No permissions are granted here, so the album entry shows an androidx AlertDialog, and
        // its positive button opens this package's app details settings.
        open();
        screen.findViewById(R.id.control_radio_custom).performClick();
        shadowOf(AppHost.app()).getLatestPopupWindow().getContentView().findViewById(R.id.text_album).performClick();
        androidx.appcompat.app.AlertDialog tips = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.galvotix.blelight", settings.getDataString());
    }

    @Test
    public void anUnconnectedLightOpensWithItsStoredBrightness() {
        open();
        // Without connect() the screen still shows the stored brightness, colour and on state,
        // with status disconnected.
        pass(100);
        assertEquals(screen.getString(R.string.control_disconnected), status());
        assertEquals("brightness 5 shows as 15", 15, bar().getProgress());
        assertEquals(Color.RED, centre());
        assertTrue(switchShownOn());
    }

    @Test
    public void inGroupModeALightThatReconnectsGetsEachFrameOnce() {
        // The group exists both in GroupDB and as a GroupEntity passed under that extra key with
        // light_or_group 7; the screen is built directly, not through the grid.
        GroupDB groups = new GroupDB(AppHost.app());
        groups.insertGroup("Desk");
        groups.insertLightInGroup("Desk", MAC);
        groups.close();
        GroupEntity group = new GroupEntity();
        group.setName("Desk");
        group.setChildren(Collections.singletonList(MAC));
        connect();
        screen = Robolectric.buildActivity(LightControlActivity.class, new Intent(AppHost.app(), LightControlActivity.class)
                .putExtra("light_or_group", 7).putExtra("com.tuner168.ble_light.entity.GroupEntity", group)).setup().get();

        // Drops the link and reconnects through the service, then waits for a new GATT before
        // reporting connected.
        light.disconnected();
        MainActivity.mLeService.connect(MAC);
        assertTrue(AppHost.waitFor(() -> LeUtil.getGatt(MAC) != null, 3000));
        light.connected();
        // Gives the reconnection's handshake 1500 ms to finish before the log is cleared.
        pass(1500);
        light.clearWritten();
        View sw = screen.findViewById(R.id.control_switch_induction);
        touch(sw, MotionEvent.ACTION_DOWN, 1, 1);
        touch(sw, MotionEvent.ACTION_UP, 1, 1);
        // After the first 3C04 frame arrives, 200 ms more pass, and exactly one such frame must be
        // logged, not one per connection.
        assertTrue(AppHost.waitFor(() -> light.wrote("3C04"), 2000));
        pass(200);
        assertEquals(1, light.written().stream().filter(w -> w.startsWith("3C04")).count());
    }

    @Test
    public void anAlbumPickThatNamesNoFileStartsNoCropAndAPhotoSurvivesARecreatedScreen() throws Exception {
        // The AppHost helpers do the permission and intent steps; pickFileWithoutPath yields null
        // here, with no crop started.
        AppHost.allowPictures();
        open();
        shadowOf(main).clearNextStartedActivities();
        screen.findViewById(R.id.control_radio_custom).performClick();
        PopupWindow picker = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertNull(AppHost.pickFileWithoutPath(screen, picker.getContentView().findViewById(R.id.text_album)));

        // photoAcrossRecreate hands back the camera intent after the screen is rebuilt, so the
        // crop start is read from controller.get(); its path still matches the capture URI's last
        // segment.
        Intent camera = AppHost.photoAcrossRecreate(controller, picker.getContentView().findViewById(R.id.text_camera));
        String photo = shadowOf(controller.get()).getNextStartedActivityForResult().intent.getStringExtra("path");
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.endsWith("/HYBlueLight/images/" + output.getLastPathSegment()));
    }
}
