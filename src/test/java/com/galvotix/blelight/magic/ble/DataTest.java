package com.galvotix.blelight.magic.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvotix.blelight.entity.ClockEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void modeTableSkipsTheSpecialProtocolModes() {
        List<Integer> skipped = Arrays.asList(10, 11, 12, 19, 26, 33, 40, 47, 54);
        assertEquals(Data.MODE_COUNT, Data.mode_array.size());
        int previous = -1;
        for (int i = 0; i < Data.MODE_COUNT; i++) {
            int mode = Data.mode_array.get(i);
            assertTrue(mode > previous && !skipped.contains(mode));
            previous = mode;
        }
        assertEquals(55, previous);
        assertArrayEquals(new byte[]{0x3c, 0x06, 9}, Data.mkMode(9));
        assertArrayEquals(new byte[]{0x3c, 0x06, 13}, Data.mkMode(10));
        assertArrayEquals(new byte[]{0x3c, 0x06, 55}, Data.mkMode(46));
    }

    @Test
    public void passwordFramesAreBigEndian() {
        assertArrayEquals(new byte[]{0x3c, 0x01, 0x00, 0x00, 0x04, (byte) 0xd2}, Data.mkPwdSet("1234"));
        assertArrayEquals(new byte[]{0x3c, 0x02, 0x00, 0x0f, 0x42, 0x3f}, Data.mkPwdVer("999999"));
        assertEquals(999999, Data.parsePwd(new byte[]{0x4c, 0x02, 0x00, 0x0f, 0x42, 0x3f, 0x01}));
    }

    @Test
    public void colourBrightnessAndSpeedFrames() {
        assertArrayEquals(new byte[]{0x3c, 0x05, 0x12, 0x34, (byte) 0xff}, Data.mkColor(0xff1234ff));
        assertArrayEquals(new byte[]{0x3c, 0x07, 20}, Data.mkBrightness(20));
        assertArrayEquals(new byte[]{0x3c, 0x08, 4}, Data.mkSpeed(4));
        assertArrayEquals(new byte[]{0x3c, 0x08, 9}, Data.mkSpeed(12));
        assertArrayEquals(new byte[]{0x3c, 0x08, 0}, Data.mkSpeed(-3));
    }

    @Test
    public void clockFrameCarriesRepeatSwitchAndMode() {
        ClockEntity clock = new ClockEntity();
        clock.setStart_hour(6);
        clock.setStart_minute(45);
        clock.setStop_hour(7);
        clock.setStop_minute(15);
        clock.setStop_switch(1);
        clock.setMonday(1);
        clock.setFriday(1);
        clock.setClock_switch(1);
        clock.setScene_id_primary(5);
        assertArrayEquals(new byte[]{0x3c, 0x03, 6, 45, 7, 15, (byte) 0x91, 0x01, 5}, Data.mkClock(clock));

        clock.setStop_switch(0);
        clock.setClock_switch(0);
        assertArrayEquals(new byte[]{0x3c, 0x03, 6, 45, 24, 0, 0x11, 0x01, 5}, Data.mkClock(clock));
    }

    @Test
    public void rtcFrameSendsTheYearLowByteFirst() {
        Calendar now = Calendar.getInstance();
        byte[] frame = Data.mkRtcData();
        assertEquals(9, frame.length);
        assertArrayEquals(new byte[]{0x3c, 0x09}, Arrays.copyOf(frame, 2));
        assertEquals(now.get(Calendar.DAY_OF_MONTH) - 1, frame[5]);
        assertEquals(now.get(Calendar.MONTH), frame[6]);
        assertEquals(now.get(Calendar.YEAR), (frame[7] & 0xff) | (frame[8] & 0xff) << 8);
    }
}
