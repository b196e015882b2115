package com.galvotix.blelight.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.SparseArray;

import com.galvotix.blelight.entity.SceneEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
    private static final byte HEAD = (byte) 0xB8;

    private static SceneEntity scene(int sceneId, int speedProgress) {
        SceneEntity scene = new SceneEntity();
        scene.setScene_id(sceneId);
        scene.setSpeedProgress(speedProgress);
        return scene;
    }

    @Test
    public void passwordIsXoredAndLittleEndian() {
        // 123456 ^ 4 = 0x0001E244, sent low byte first.
        String encoded = DataUtil.encodePw("123456");
        assertEquals("44E20100", encoded);
        assertArrayEquals(new byte[]{0x44, (byte) 0xE2, 0x01, 0x00}, DataUtil.hexToBytes(encoded));
        assertEquals(123456, DataUtil.decodePw(DataUtil.hexToBytes(encoded)));
        assertEquals("04000000", DataUtil.encodePw("000000"));
        assertNull(DataUtil.encodePw("12ab56"));
    }

    @Test
    public void customSceneFrameCarriesStyleSpeedAndEachColour() {
        SceneEntity scene = scene(15, 55);
        scene.setStyle(1);
        SparseArray<Object> colors = new SparseArray<>();
        colors.put(0, 0xFFFF0000);
        colors.put(3, 0xFF0080FF);
        scene.setColorArray(colors);

        assertArrayEquals(new byte[]{HEAD, 0x07, 0x02, 0x01, 0x05,
                (byte) 0xFF, 0x00, 0x00,
                0x00, (byte) 0x80, (byte) 0xFF}, DataUtil.getCustomSceneData(scene));
    }

    @Test
    public void speedSceneFrameTakesSpeedZeroToNine() {
        assertArrayEquals(new byte[]{HEAD, 0x07, 0x07, 0x00, 0x00}, DataUtil.getCustomSceneData(scene(12, 0)));
        assertArrayEquals(new byte[]{HEAD, 0x07, 0x07, 0x01, 0x04}, DataUtil.getCustomSceneData(scene(13, 49)));
        assertArrayEquals(new byte[]{HEAD, 0x07, 0x07, 0x02, 0x09}, DataUtil.getCustomSceneData(scene(14, 100)));
    }

    @Test
    public void clockFrameHoldsTimesRepeatAndScene() {
        Context context = RuntimeEnvironment.getApplication();
        // Alarm 1, 07:30 to 08:00, every day, fixed scene row 3.
        byte[] frame = DataUtil.getColokData(new byte[]{1, 7, 30, 8, 0, 0x7f, 3}, context);
        assertArrayEquals(new byte[]{HEAD, 0x06, 0x0A, 7, 30, 8, 0, (byte) 0xFF, 3, 0, 0, 0, 0}, frame);

        // Alarm 4 with the speed-scene row 12 (not white): scene byte 13, then RGB and brightness.
        frame = DataUtil.getColokData(new byte[]{4, 22, 5, 23, 59, 0x01, 12}, context);
        assertArrayEquals(new byte[]{HEAD, 0x09, 0x0A, 22, 5, 23, 59, 0x01, 13, 0, 0, 0, 0}, frame);

        assertNull(DataUtil.getColokData(new byte[]{5, 0, 0, 0, 0, 0, 1}, context));
    }

    @Test
    public void rtcFrameHoldsTodayWithZeroBasedDayAndMonth() {
        Calendar now = Calendar.getInstance();
        byte[] frame = DataUtil.getRtcData();

        assertEquals(10, frame.length);
        assertArrayEquals(new byte[]{HEAD, 0x01, 0x07}, new byte[]{frame[0], frame[1], frame[2]});
        assertEquals(now.get(Calendar.DAY_OF_MONTH) - 1, frame[6]);
        assertEquals(now.get(Calendar.MONTH), frame[7]);
        assertEquals(now.get(Calendar.YEAR), (frame[8] & 0xFF) | (frame[9] & 0xFF) << 8);
    }

    @Test
    public void enableClockSetsOneBitPerAlarm() {
        assertEquals(0x04, DataUtil.enableClock(0x00, 3, 1));
        assertEquals(0x04, DataUtil.enableClock(0x05, 1, 0));
        assertEquals(0x0D, DataUtil.enableClock(0x05, 4, 2));
        assertEquals(0x05, DataUtil.enableClock(0x05, 2, 0));
    }
}
