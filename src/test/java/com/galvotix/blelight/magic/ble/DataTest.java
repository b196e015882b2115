/*
 * Checks Data's mode table and frame builders. mode_array must rise strictly, end at 55 and leave
 * out the listed protocol values, and mkMode must send the table entry for an index.
 */
package com.galvotix.blelight.magic.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // Values start above -1 and rise strictly, so index 9 holding 9 means 0 to 9 are all
        // present. Index 10 then skips 10, 11 and 12 to reach 13, and index 46 holds the last
        // entry, 55.
        assertArrayEquals(new byte[]{0x3c, 0x06, 9}, Data.mkMode(9));
        assertArrayEquals(new byte[]{0x3c, 0x06, 13}, Data.mkMode(10));
        assertArrayEquals(new byte[]{0x3c, 0x06, 55}, Data.mkMode(46));
    }

    @Test
    public void rtcFrameSendsTheYearLowByteFirst() {
        Calendar now = Calendar.getInstance();
        byte[] frame = Data.mkRtcData();
        assertEquals(9, frame.length);
        assertArrayEquals(new byte[]{0x3c, 0x09}, Arrays.copyOf(frame, 2));
        // The day is sent minus one, and the month is sent as Calendar gives it, which is also
        // zero-based. Each year byte is masked to undo sign extension before the two are joined.
        assertEquals(now.get(Calendar.DAY_OF_MONTH) - 1, frame[5]);
        assertEquals(now.get(Calendar.MONTH), frame[6]);
        assertEquals(now.get(Calendar.YEAR), (frame[7] & 0xff) | (frame[8] & 0xff) << 8);
    }
}
