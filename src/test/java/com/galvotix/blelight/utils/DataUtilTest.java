/*
 * Checks DataUtil's password encoding, which XORs the six-digit number with 4 and writes it as
 * four little-endian hex bytes, and checks its RTC frame.
 */
package com.galvotix.blelight.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
    private static final byte HEAD = (byte) 0xB8;

    @Test
    public void passwordIsXoredAndLittleEndian() {
        // 123456 ^ 4 = 0x0001E244, sent low byte first.
        String encoded = DataUtil.encodePw("123456");
        assertEquals("44E20100", encoded);
        assertArrayEquals(new byte[]{0x44, (byte) 0xE2, 0x01, 0x00}, DataUtil.hexToBytes(encoded));
        assertEquals(123456, DataUtil.decodePw(DataUtil.hexToBytes(encoded)));
        // Zero encodes as 0 ^ 4 = 4, so the low byte reads 04.
        assertEquals("04000000", DataUtil.encodePw("000000"));
        // A password containing non-digits encodes to null.
        assertNull(DataUtil.encodePw("12ab56"));
    }

    @Test
    public void rtcFrameHoldsTodayWithZeroBasedDayAndMonth() {
        Calendar now = Calendar.getInstance();
        byte[] frame = DataUtil.getRtcData();

        // The frame is ten bytes with the header B8 01 07, so its date fields sit one byte later
        // than in Data.mkRtcData's frame. The day minus one is at 6, the zero-based month at 7,
        // and the year, low byte first, at 8 and 9.
        assertEquals(10, frame.length);
        assertArrayEquals(new byte[]{HEAD, 0x01, 0x07}, new byte[]{frame[0], frame[1], frame[2]});
        assertEquals(now.get(Calendar.DAY_OF_MONTH) - 1, frame[6]);
        assertEquals(now.get(Calendar.MONTH), frame[7]);
        assertEquals(now.get(Calendar.YEAR), (frame[8] & 0xFF) | (frame[9] & 0xFF) << 8);
    }
}
