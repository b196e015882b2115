/*
 * Builds and recognises the byte commands exchanged with the device. Each outgoing command starts
 * with 0x3c and a command byte, and each reply prefix starts with 0x4c. Static helpers turn
 * password strings, colors, mode indexes, the current time, clock entries, brightness and speed
 * into byte arrays, and parsePwd reads a 32-bit password back out of a reply. A static initializer
 * fills mode_array once at class load, and mkMode depends on it. No instance state is kept.
 */
package com.galvotix.blelight.magic.ble;

import android.graphics.Color;
import android.util.SparseIntArray;

import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.utils.DataUtil;

import java.util.Calendar;

public class Data {

    private final static String TAG = "Data";

    /**
     * Hex-text prefixes that are joined with an 8-digit hex password and passed to
     * DataUtil.hexToBytes.
     */
    private static final String CMD_PWD_SET = "3c01";
    private static final String CMD_PWD_VER = "3c02";

    public static final int MODE_COUNT = 47;

    public static final byte[] TURN_ON = new byte[]{0x3c, 0x04, 0x01};// 开灯
    public static final byte[] TURN_OFF = new byte[]{0x3c, 0x04, 0x00};// 关灯



    public static final byte[] GET_STATE = new byte[]{};// 查询灯的状态
    public static final byte[] FLASH_ON = new byte[]{};
    public static final byte[] FLASH_OFF = new byte[]{};

    public static final byte[] RX_PWD = new byte[]{0x4c, 0x02};// 返回设备密码（设定密码时）
    public static final byte[] RX_PWD_SUCCESS = new byte[]{0x4c, 0x01};// 返回校验密码成功（校验密码时）
    public static final byte[] RX_STATE = new byte[]{0x4c, 0x04};// 返回灯的状态
    public static final byte[] RX_STATE_OFF = new byte[]{0x4c, 0x04, 0x00};// 灯状态 灭
    public static final byte[] RX_STATE_ON_1 = new byte[]{0x4c, 0x04, 0x01, 0x01};// 灯状态 亮
    public static final byte[] RX_STATE_ON_2 = new byte[]{0x4c, 0x04, 0x01, 0x00};


    // convert gui mode index to protocol mode index
    public static final SparseIntArray mode_array = new SparseIntArray();

    static {
        // n walks protocol numbers 0 to 55 while i counts the ones kept. Nine values are skipped,
        // so 56 - 9 = 47 entries fill exactly MODE_COUNT. For example, GUI 9 maps to 9, GUI 10
        // maps to 13, and GUI 16 maps to 20.
        for (int i = 0, n = 0; i < MODE_COUNT && n < 56; n++) {
            // skip special protocol mode: 10,11,12,19,26,33,40,47,54
            if (n == 10 || n == 11 || n == 12 || n == 19 || n == 26 || n == 33 || n == 40 || n == 47 || n == 54) continue;
            mode_array.put(i++, n);
        }
    }

    public static final int[] music_mode_indexs = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 41, 42, 43, 44, 45, 46, 47};


    /**
     * 设置设备密码
     *
     * @return 指令 设置设备密码
     */
    public static byte[] mkPwdSet(String pwd) {
        // Integer.valueOf throws NumberFormatException on text that isn't a decimal int. %08x
        // zero-pads to four bytes, so "1234" becomes "3c01000004d2", and a negative value prints
        // as two's complement, so -1 becomes ffffffff.
        return DataUtil.hexToBytes(CMD_PWD_SET + String.format("%08x", Integer.valueOf(pwd)));
    }

    /**
     * 校验设备密码
     *
     * @return 指令 校验设备密码
     */
    public static byte[] mkPwdVer(String pwd) {
        return DataUtil.hexToBytes(CMD_PWD_VER + String.format("%08x", Integer.valueOf(pwd)));
    }

    /**
     * 解析密码
     *
     * @return 解析设备返回的密码
     */
    public static int parsePwd(byte[] rx_data) {
        // Reads bytes 2 to 5 big-endian, so rx_data needs at least 6 bytes or an
        // ArrayIndexOutOfBoundsException follows. For example, 00 00 04 d2 gives 1234; a byte 2 of
        // 0x80 or above yields a negative int.
        return ((rx_data[2] & 0xff) << 24) + ((rx_data[3] & 0xff) << 16) + ((rx_data[4] & 0xff) << 8) + ((rx_data[5] & 0xff) << 0);
    }

    public static byte[] mkColor(int color) {
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        // Alpha is dropped, and each 0 to 255 channel goes out as one byte.
        return new byte[]{0x3c, 0x05, (byte) R, (byte) G, (byte) B};
    }

    public static byte[] mkMode(int mode) {
        // SparseIntArray.get returns 0 for a key outside 0 to 46, so an unknown GUI index sends
        // protocol mode 0.
        return new byte[]{0x3c, 0x06, (byte) mode_array.get(mode)};
    }

    public static byte[] mkRtcData() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        // Uses local time from the default Calendar. The order is second, minute, hour, day of
        // month minus one (so 1..31 is sent as 0..30), the already 0-based Calendar month, then
        // the year's low byte followed by its high byte.
        return new byte[]{
                0x3c,
                0x09,
                (byte) cal.get(Calendar.SECOND),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) (cal.get(Calendar.DAY_OF_MONTH) - 1),
                (byte) cal.get(Calendar.MONTH),
                (byte) ((year >> 0) & 0xff),
                (byte) ((year >> 8) & 0xff)
        };
    }

    public static byte[] mkClock(ClockEntity entity) {
        byte[] bytes;

        bytes = new byte[9];
        bytes[0] = 0x3c;
        bytes[1] = 0x03;
        bytes[2] = (byte) entity.getStart_hour();
        bytes[3] = (byte) entity.getStart_minute();
        // A stop switch of 0 sends hour 24, minute 0, a value outside the 0 to 23 hour range, in
        // place of the entity's stop time.
        if (entity.getStop_switch() == 0) {
            bytes[4] = 24;
            bytes[5] = 0;
        } else {
            bytes[4] = (byte) entity.getStop_hour();
            bytes[5] = (byte) entity.getStop_minute();
        }
        // Bit 7 of the repeat byte carries the on or off action, and bits 0 to 6 keep the repeat
        // value. For example, repeat 0x1f becomes 0x9f with turn-on and stays 0x1f without it.
        int repeat = entity.getRepeat();
        if (entity.isTurnOn()) repeat |= 0x80;
        else repeat &= 0x7f;
        bytes[6] = (byte) repeat;
        bytes[7] = 0x01;
        bytes[8] = (byte) entity.getScene_id_primary();

        return bytes;
    }

    public static byte[] mkBrightness(int brightness) {
        // No range check is applied, so only the low 8 bits of brightness are sent; 256 becomes 0.
        return new byte[]{0x3c, 0x07, (byte) brightness};
    }

    /**
     * speed: 0 ~ 9
     */
    public static byte[] mkSpeed(int speed) {
        // Clamps out-of-range input, so 12 is sent as 9 and -3 as 0.
        if (speed > 9) speed = 9;
        if (speed < 0) speed = 0;
        return new byte[]{0x3c, 0x08, (byte) speed};
    }
}
