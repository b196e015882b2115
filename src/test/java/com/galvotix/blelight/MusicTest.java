/*
 * Robolectric tests of the music screen. setUp fills the media store with three five-second
 * tracks, makes every player report that length, and makes players fail on wrong-state calls as a
 * device would. Each test stores lights, starts the main activity, opens the music screen from the
 * drawer, and then taps tracks or buttons. It checks what the player plays, what the screen shows
 * and which frames the fake lights receive. Audio levels reach the app only through
 * DeviceVisualizer, whose latest field points at the visualizer the app listens to. tearDown
 * releases the player held by MediaUtil so the next test starts without one.
 */
package com.galvotix.blelight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvotix.blelight.adapter.LightGridViewAdapter;
import com.galvotix.blelight.db.LightDB;
import com.galvotix.blelight.entity.Music;
import com.galvotix.blelight.utils.DataUtil;
import com.galvotix.blelight.utils.MediaUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Registers DeviceVisualizer as the shadow of Visualizer, so every Visualizer the app creates in
 * these tests uses its methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.DeviceVisualizer.class)
public class MusicTest {
    /**
     * Light addresses. start stores MAGIC with type 7 and COLOUR with type 4, and connect gives
     * MAGIC the 3C handshake and COLOUR the B8 one.
     */
    static final String MAGIC = "AA:BB:CC:DD:EE:07", COLOUR = "AA:BB:CC:DD:EE:04";
    /**
     * Each track's length in ms, used both in the MediaStore rows and in every player's media
     * info. That is why the total time reads "00:05" and why idling TRACK_MS + 500 runs a track
     * past its end.
     */
    static final int TRACK_MS = 5000;

    /** Robolectric's Visualizer, plus the capture size range a device reports and a way to play a level. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * The shadow that most recently had a listener set. It stays null until the app registers
         * a capture listener, and setUp clears it so a test never feeds an earlier test's
         * visualizer.
         */
        static DeviceVisualizer latest;

        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The app sees a fixed capture size range of 128 to 1024.
            return new int[]{128, 1024};
        }

        @Implementation
        @Override
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean wave, boolean fft) {
            // Recorded before delegating, so the test reaches exactly the visualizer whose
            // listener the app set.
            latest = this;
            return super.setDataCaptureListener(listener, rate, wave, fft);
        }

        /** One waveform capture of audio at this unsigned 8-bit level (128 is silence). */
        void capture(int level) {
            setSource(new VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    // Every sample gets the same byte, so the waveform is flat at this level. For
                    // example, 0xA0 is 160, which is 32 above the silence level of 128.
                    Arrays.fill(waveform, (byte) level);
                    return 0;
                }
            });
            // Hands the filled waveform to the listener passed to setDataCaptureListener.
            triggerDataCapture();
        }
    }

    private MainActivity main;

    @Before
    public void setUp() {
        AppHost.prepare();
        // No visualizer is known until the app registers a listener in this test.
        DeviceVisualizer.latest = null;
        // Both permissions are granted by default; the permission test denies them itself before
        // starting.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The device's music: MediaStore rows (Robolectric's media provider) and what the player finds in each file.
        for (String[] track : new String[][]{{"Anna", "Morning"}, {"Bob", "Evening"}, {"Cleo", "Night"}}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Audio.Media.ARTIST, track[0]);
            row.put(MediaStore.Audio.Media.TITLE, track[1]);
            row.put(MediaStore.Audio.Media.DISPLAY_NAME, track[1] + ".mp3");
            row.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
            row.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
            row.put(MediaStore.Audio.Media.DURATION, TRACK_MS);
            AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
        }
        // Every data source reports TRACK_MS of audio and a 100 ms preparation delay, so
        // tapTrack's 200 ms idle lets playback start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100));
        // Calls in a wrong state fail as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    @After
    public void tearDown() {
        // Releases the shared player so no player or visualizer carries over into the next test.
        MediaUtil.getInstance(AppHost.app()).relase();
    }

    /** Stores lights (mac, type) as a scan would and starts the app. */
    private void start(Object... macTypes) {
        // Writes the lights before the activity starts, so the activity reads them. Pairs are read
        // at even indexes, so start(MAGIC, 7, COLOUR, 4) stores two lights, named Light0 and
        // Light2.
        LightDB db = new LightDB(AppHost.app());
        for (int i = 0; i < macTypes.length; i += 2) {
            db.insertLight((String) macTypes[i], "Light" + i, true, (Integer) macTypes[i + 1], 0);
        }
        db.close();
        main = AppHost.startMain().get();
    }

    /** Lets the service connect the light and waits for the end of its handshake. */
    private FakeLight connect(String mac, boolean magic) {
        // Each kind of light answers its own password query with a matching reply, which lets the
        // service finish that light's handshake.
        FakeLight light = magic ? new FakeLight(mac).replyTo("3C02", FakeLight.magicPasswordReply("000000", 0))
                : new FakeLight(mac).replyTo("B80200", FakeLight.passwordReply("000000", 1));
        light.connectThroughService();
        LightGridViewAdapter grid = (LightGridViewAdapter) ((GridView) main.findViewById(R.id.light_gridview)).getAdapter();
        // Waits up to 4 s until the grid shows the light connected and the light has received both
        // the B80200 write and its type's follow-up write.
        assertTrue(AppHost.waitFor(() -> grid.getLightEntity(mac).isConnected()
                && light.wrote("B80200") && light.wrote(magic ? "3C09" : "B80501"), 4000));
        // Drops the handshake writes, so index 0 of written() is the first frame the music sends.
        light.clearWritten();
        return light;
    }

    private void tapDrawer(int row) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The row index serves as both the position and the id.
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        AppHost.idle();
    }

    private void tapTrack(int row) {
        ListView list = main.findViewById(R.id.music_listview);
        // Uses the adapter's item id, then idles past the 100 ms preparation delay so the tapped
        // track is playing.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idleFor(200);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs whatever comes due, such as progress updates
        // and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static MediaPlayer player() {
        return MediaUtil.getInstance(AppHost.app()).getMediaPlayer();
    }

    /** The screen shows this track and the player plays its file. */
    private void assertPlaying(String message, String title) {
        assertEquals(message, title, text(R.id.music_tv_title));
        ListView list = main.findViewById(R.id.music_listview);
        String heard = null;
        for (int i = 0; i < list.getCount(); i++) {
            Music music = (Music) list.getItemAtPosition(i);
            // Matches each list item's file against the data source the player was given, so the
            // check covers the file heard and not only the title shown.
            if (DataSource.toDataSource(music.data).equals(shadowOf(player()).getDataSource())) {
                heard = music.title;
            }
        }
        assertEquals(message, title, heard);
        assertTrue(message, player().isPlaying());
    }

    /** Plays the level until the light got a new frame and then none for 400 ms; returns its last frame. */
    private static String drive(int level, FakeLight light) {
        // last[0] holds the wall-clock time of the latest new frame (0 until one arrives), and
        // last[1] holds the frame count at that moment.
        int before = light.written().size();
        long[] last = {0, before};
        assertTrue(AppHost.waitFor(() -> {
            // A capture is fed on every poll, so the level keeps playing until the light's output
            // settles.
            DeviceVisualizer.latest.capture(level);
            int count = light.written().size();
            if (count != last[1]) {
                last[0] = System.currentTimeMillis();
                last[1] = count;
            }
            // Done once at least one new frame arrived and none followed for 400 ms. The whole
            // wait fails after 3 s.
            return count > before && System.currentTimeMillis() - last[0] > 400;
        }, 3000));
        List<String> written = light.written();
        return written.get(written.size() - 1);
    }

    private static String musicFrame(int colour, int brightness, int speed) {
        // Builds the expected frame as upper-case hex without spaces, the form the fake light's
        // written entries take.
        return DataUtil.arrayToStr(DataUtil.getMusicData(colour, brightness, speed)).replace(" ", "").toUpperCase();
    }

    @Test
    public void musicPlaysFromTheListDrivesTheLightsAndStopsOnLeaving() {
        // Stores and connects one light of each kind, so one capture can be checked on both
        // protocols.
        start(MAGIC, 7, COLOUR, 4);
        FakeLight[] lights = {connect(MAGIC, true), connect(COLOUR, false)};
        // Drawer row 2 opens the music screen.
        tapDrawer(2);
        ListView list = main.findViewById(R.id.music_listview);
        assertEquals(3, list.getCount());
        // The list shows the tracks in the reverse of their insert order: Night, Evening, Morning.
        // Row 1 is therefore Evening.
        assertEquals("Night", ((TextView) list.getChildAt(0).findViewById(R.id.item_music_tv_title)).getText().toString());

        tapTrack(1);
        // Idling 1.5 s more puts the current time at "00:01".
        idleFor(1500);
        assertPlaying("a tapped track plays", "Evening");
        assertEquals("00:01", text(R.id.music_tv_current_time));
        assertEquals("00:05", text(R.id.music_tv_total_time));

        // A single capture at 160 makes the colour light's first frame musicFrame(0, 15, 9) and
        // sends the magic light a 3C06 frame.
        DeviceVisualizer.latest.capture(0xA0);
        assertTrue(lights[0].written().get(0).startsWith("3C06"));
        assertEquals(musicFrame(0, 15, 9), lights[1].written().get(0));

        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        // The mute button mutes the music stream. Pressing volume up unmutes it and sets the
        // button back to its mute label.
        main.findViewById(R.id.music_btn_mute).performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(main.getString(R.string.music_screen_mute), text(R.id.music_btn_mute));

        // Leaving for the Light screen stops playback.
        tapDrawer(0);
        assertFalse(player().isPlaying());
    }

    @Test
    public void theListWaitsForPermissionsAndPlayControlsFollowThePlayModeKeptAcrossStarts() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // Both permissions are denied before the start, so opening the screen must request them.
        shadowOf(AppHost.app()).denyPermissions(permissions);
        start(COLOUR, 4);
        tapDrawer(2);
        ListView list = main.findViewById(R.id.music_listview);
        assertEquals(0, list.getCount());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
        // Storage alone loads the list; a track tapped without the microphone asks again and plays nothing.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Result 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED: storage is granted and the
        // microphone is denied.
        main.onRequestPermissionsResult(request.requestCode, permissions, new int[]{0, -1});
        assertEquals(3, list.getCount());
        assertEquals(main.getString(R.string.music_screen_permission_denied), ShadowToast.getTextOfLatestToast());
        tapTrack(0);
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        assertNotSame(request, again);
        assertEquals(Arrays.asList(permissions), Arrays.asList(again.requestedPermissions));
        // The player may not exist yet, so either no player or a stopped one passes.
        assertTrue(player() == null || !player().isPlaying());
        shadowOf(AppHost.app()).grantPermissions(permissions);
        main.onRequestPermissionsResult(again.requestCode, permissions, new int[]{0, 0});

        tapTrack(0);
        assertPlaying("a tapped track plays", "Night");
        // From Night, two quick taps on next move to Evening and then Morning. Only the last one
        // may end up playing.
        main.findViewById(R.id.music_btn_next).performClick();
        main.findViewById(R.id.music_btn_next).performClick();
        idleFor(200);
        assertPlaying("quick taps play the track shown", "Morning");
        // Next after the last row, Morning, wraps to Night, and prev from Night wraps back to
        // Morning.
        main.findViewById(R.id.music_btn_next).performClick();
        idleFor(200);
        assertPlaying("looping wraps to the first track", "Night");
        main.findViewById(R.id.music_btn_prev).performClick();
        idleFor(200);
        assertPlaying("and back to the last", "Morning");
        // The play button pauses, and a second tap resumes.
        main.findViewById(R.id.music_btn_play).performClick();
        assertFalse(player().isPlaying());
        main.findViewById(R.id.music_btn_play).performClick();

        // Running past Morning's end plays the next track, which wraps to Night.
        idleFor(TRACK_MS + 500);
        assertPlaying("at its end the next track plays, from the first again", "Night");
        // The mode button moves from the looping mode to random, and on the next tap to single.
        main.findViewById(R.id.music_btn_mode).performClick();
        assertEquals(main.getString(R.string.music_screen_mode_random), text(R.id.music_btn_mode));
        idleFor(TRACK_MS + 500);
        assertNotEquals("shuffle plays another track", "Night", text(R.id.music_tv_title));
        main.findViewById(R.id.music_btn_mode).performClick();
        assertEquals(main.getString(R.string.music_screen_mode_single), text(R.id.music_btn_mode));
        String single = text(R.id.music_tv_title);
        idleFor(TRACK_MS + 500);
        assertPlaying("repeat one plays the track again", single);

        // Restarting the activity checks that the single mode chosen above is read back.
        main = AppHost.startMain().get();
        tapDrawer(2);
        assertEquals("the mode is kept", main.getString(R.string.music_screen_mode_single), text(R.id.music_btn_mode));
    }

    @Test
    public void silentAudioHandsTheLightsToTheLittleAppleLevelsUntilTheMusicChanges() {
        start(MAGIC, 7, COLOUR, 4);
        FakeLight[] lights = {connect(MAGIC, true), connect(COLOUR, false)};
        tapDrawer(2);
        tapTrack(0);
        // Fifty silent captures at 128 give no level changes from the audio itself.
        for (int i = 0; i < 50; i++) {
            DeviceVisualizer.latest.capture(128);
        }
        // little_apple_waveform starts 122, 140: level changes of -6, then 18.
        assertTrue(AppHost.waitFor(() -> lights[1].written().size() >= 2, 3000));
        assertEquals(musicFrame(0, 6, 10), lights[1].written().get(0));
        assertEquals(musicFrame(1, 18, 22), lights[1].written().get(1));
        assertTrue(lights[0].written().get(0).startsWith("3C06"));
        // After a mode frame, the magic light gets a 3C08 speed frame ending in 00.
        assertEquals("a magic light gets speeds within 30 s of a mode", "3C0800", lights[0].written().get(1));

        // A real change in the audio (144 - 128) takes over from the file: then the lights go quiet.
        assertTrue(drive(0x90, lights[1]).endsWith("0F09"));
        // The level now sits at 144.
        int count = lights[1].written().size();
        // 0x91 is 145, a change of only 1 from 144.
        DeviceVisualizer.latest.capture(0x91);
        assertEquals("changes under 2 send nothing", count, lights[1].written().size());
        // 0x94 is 148, a change of 4, so frames resume.
        assertTrue(drive(0x94, lights[1]).endsWith("0C08"));
        assertEquals("3C0801", lights[0].written().get(lights[0].written().size() - 1));
    }

    @Test
    public void aPlayerErrorReleasesTheOldEffectsTheTrackStillMovesOnAndABrokenFileIsNotRetried() {
        // An array, so the create listener lambda can increment it.
        int[] players = {0};
        // Replaces setUp's listener: it keeps the device-like state checks and also counts every
        // player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players[0]++;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        start(COLOUR, 4);
        tapDrawer(2);
        tapTrack(1);
        idleFor(1000);
        // Reads the private visualizer before the error, so the test can check that this exact one
        // gets released.
        Visualizer old = ReflectionHelpers.getField(MediaUtil.getInstance(AppHost.app()), "mVisualizer");
        // Simulates the media server dying while Evening plays.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertThrows("the dead player's visualizer is released", IllegalStateException.class, old::getEnabled);
        idleFor(200);
        assertPlaying("the track plays again on a new player", "Evening");
        idleFor(TRACK_MS + 500);
        assertPlaying("and the next follows at its end", "Morning");

        // A copy of the normal media info that reports an error 100 ms into playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 100);
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ListView list = main.findViewById(R.id.music_listview);
        // Attaches the broken info to row 0's file only (Night), so the other tracks still play
        // normally.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((Music) list.getItemAtPosition(0)).data), broken);
        // Neither the tap nor the error that follows may create another player.
        int made = players[0];
        tapTrack(0);
        idleFor(2000);
        assertEquals("a broken file is not tried again and again", made, players[0]);
        assertFalse(player().isPlaying());
    }

    @Test
    public void aTrackIsKnownByItsId() {
        Music a = new Music(), b = new Music();
        // Both tracks have _id 7, and only their titles differ. The set keeping one of them shows
        // that equality and hashing go by _id.
        a._id = b._id = 7;
        b.title = "Evening";
        assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
    }
}
