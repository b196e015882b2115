/*
 * Static helpers for the light's BLE messages and the data around them. Packet builders fill
 * fixed-size byte arrays, most starting with 0xb8, and log them through arrayToStr. The password
 * codec turns a numeric password into four reversed-order bytes XORed with 4 and back, with
 * hexToBytes turning hex text into bytes. isClockAvailable reads ClockDB and uses the day and time
 * overlap checks to reject conflicting clocks. The remaining helpers turn times and bits into text
 * or parse scan records.
 */
package com.galvotix.blelight.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.db.ClockDB;
import com.galvotix.blelight.db.SceneDB;
import com.galvotix.blelight.entity.ClockEntity;
import com.galvotix.blelight.entity.SceneEntity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DataUtil {

    private static final String TAG = "DataUtil";

    /**
     * Truncates a double in [0, max), so a positive max yields 0 to max - 1.
     */
    public static int random(int max) {
        double r = Math.random() * max;
        return (int) r;
    }

    /**
     * Logs every service, characteristic and descriptor of the connection, at error, info and warn
     * levels respectively.
     */
    public static void printUuid(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            Log.e(TAG, "service_uuid: " + service.getUuid().toString());
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                Log.i(TAG, "characteristic_uuid: " + characteristic.getUuid().toString()
                        + ", propertiry = " + characteristic.getProperties()
                        + ", permission = " + characteristic.getPermissions());
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.w(TAG, "descriptor_uuid: " + descriptor.getUuid().toString()
                            + ", permission = " + descriptor.getPermissions());
                }
            }
        }
    }

    public static String arrayToStr(byte[] bytes) {
        if (bytes == null) {
            Log.e(TAG, "printByteArray() - Array is null.");
            return null;
        }
        // Two lowercase hex characters per byte; %02x formats a byte argument as unsigned, so
        // (byte) 0xb8 gives b8, not a sign-extended value.
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }

        return builder.toString();
    }

    /**
     * Returns the password as eight hex digits in reversed byte order after XOR with 4; a string
     * that does not parse as an int returns null.
     */
    public static String encodePw(String password) {
        try {
            int i = Integer.parseInt(password);
            i ^= 4;
            String hex = String.format("%08X", i);
            StringBuilder builder = new StringBuilder(8);
            // Reads the four byte pairs from last to first: 123456 is 0x1E240, XOR 4 gives
            // 0x1E244, formatted as 0001E244 and emitted as 44E20100.
            for (int index = 3; index > -1; index--) {
                int begin = index * 2;
                int end = begin + 2;
                builder.append(hex.substring(begin, end));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int decodePw(byte[] bytes) {
        try {
            StringBuilder builder = new StringBuilder(bytes.length);
            // Reverses encodePw: the bytes are read last to first, so 44 E2 01 00 becomes
            // 0001E244, which is parsed and XORed with 4 back to 123456.
            for (int i = bytes.length - 1; i > -1; i--) {
                builder.append(String.format("%02X", bytes[i]));
            }
            // A value above 7FFFFFFF, or an empty or null array, throws here and is answered with
            // -1.
            int i = Integer.parseInt(builder.toString(), 16);
            return i ^= 4;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static byte[] getRtcData() {
        byte[] head = {(byte) 0xb8, (byte) 0x01, (byte) 0x07};
        byte[] body = new byte[7];
        byte[] data = new byte[10];
        // Two digits each for second, minute, hour, day and month, then a four-digit year, read at
        // fixed offsets below.
        String dateStr = new SimpleDateFormat("ssmmHHddMMyyyy").format(new Date());
        for (int i = 0; i < 5; i++) {
            int start = i * 2;
            int end = start + 2;
            String tmp = dateStr.substring(start, end);
            // Second, minute and hour are stored as they are; day and month are stored one lower,
            // so the 1st becomes 0.
            if (i < 3) {
                body[i] = Byte.parseByte(tmp);
            } else {
                body[i] = (byte) (Integer.parseInt(tmp) - 1);
            }
        }
        // The year goes into body[5] and body[6], low byte first: a year of 0x07E8 gives body[5] =
        // 0xE8 and body[6] = 0x07.
        String hex = String.format("%04x", Integer.parseInt(dateStr.substring(10, 14)));
        for (int i = 0; i < 2; i++) {
            int start = i * 2;
            int end = start + 2;
            body[7 - i - 1] = (byte) Integer.parseInt(hex.substring(start, end), 16);
        }
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(body, 0, data, head.length, body.length);
        Log.i(TAG, "getRtcData() - " + arrayToStr(data));
        return data;
    }

    public static byte[] getColokData(byte[] clock, Context context) {
        // Changes the caller's array: accepted clock numbers are 1 to 4, which become 6 to 9 here
        // and are used as the second header byte; anything else returns null.
        clock[0] += 5;
        if (clock[0] < 6 || clock[0] > 9) {
            Log.e(TAG, "getColokData() - 与数据协议冲突的闹钟编号：" + clock[0]);
            return null;
        }
        // A value of 0x7f has its top bit set and becomes 0xff; other values are sent unchanged.
        if (clock[5] == 0x7f) {
            clock[5] = (byte) (clock[5] ^ 0x80);
            Log.e(TAG, "每天重复：" + DataUtil.byteToBinaryString(clock[5]));
        }
        byte[] head = {(byte) 0xb8, clock[0], (byte) 0x0a};
        // Bytes 1 to 5 of the clock are sent as they are; byte 6 is used only as the scene key.
        byte[] clockData = Arrays.copyOfRange(clock, 1, 6);
        byte[] sceneData = new byte[5];
        byte[] data = new byte[13];

        SceneDB db = new SceneDB(context);
        SceneEntity entity = db.selectScene(clock[6]);
        db.close();
        int scene_id = entity.getScene_id();
        // Scene 12 sends its own color: first byte 12 for white and 13 otherwise, then red, green,
        // blue and brightness; any other scene sends just its id followed by four zeros.
        if (scene_id == 12) {
            int color = entity.getColor();
            if (color == Color.WHITE) {
                sceneData[0] = 12;
            } else {
                sceneData[0] = 13;
            }
            int bright = entity.getBright();
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            sceneData[1] = (byte) r;
            sceneData[2] = (byte) g;
            sceneData[3] = (byte) b;
            sceneData[4] = (byte) bright;
        } else {
            sceneData[0] = (byte) scene_id;
        }
        // 13 bytes in all: 3 header, 5 clock and 5 scene bytes.
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(clockData, 0, data, head.length, clockData.length);
        System.arraycopy(sceneData, 0, data, head.length + clockData.length, sceneData.length);

        Log.i(TAG, "getColokData() - " + arrayToStr(data));
        return data;
    }

    private static final int ENABLE_CLOCK_1 = 0x01;
    private static final int ENABLE_CLOCK_2 = 0x02;
    private static final int ENABLE_CLOCK_3 = 0x04;
    private static final int ENABLE_CLOCK_4 = 0x08;

    /**
     * Returns bit number offset of n as 0 or 1; a negative offset throws.
     */
    private static int bit(int n, int offset) throws IllegalArgumentException {
        if (offset < 0) {
            throw new IllegalArgumentException("bitIndex must >= 0");
        }
        return (n >> offset) & 0x01;
    }

    /**
     * @param value  byte
     * @param enable 0-false; otherwise-true
     * @return byte
     */
    public static int enableClock(int value, int clockNumber, int enable) throws IllegalArgumentException {
        if (clockNumber < 1 || clockNumber > 4) {
            throw new IllegalArgumentException("clockNUmber must > 0 && <= 4");
        }
        // Any non-zero enable counts as 1 so that it can be compared with a single bit.
        enable = enable == 0 ? 0 : 1;
        // Clock k maps to bit k - 1; when that bit already matches, value is returned unchanged,
        // so the XOR below always flips it toward the wanted state. Example: value 0101, clock 2,
        // enable 1 reads bit 1 as 0 and XORs 0x02, giving 0111.
        if (bit(value, clockNumber - 1) == enable) {
            Log.e(TAG, "enableClock() - " + DataUtil.byteToBinaryString((byte) value));
            return value;
        }
        switch (clockNumber) {
            case 1: {
                value ^= ENABLE_CLOCK_1;
                break;
            }
            case 2: {
                value ^= ENABLE_CLOCK_2;
                break;
            }
            case 3: {
                value ^= ENABLE_CLOCK_3;
                break;
            }
            case 4: {
                value ^= ENABLE_CLOCK_4;
                break;
            }
        }
        Log.e(TAG, "enableClock() - " + DataUtil.byteToBinaryString((byte) value));
        return value;
    }

    /**
     * Returns false when the given clock conflicts with another saved clock of the same light on a
     * shared repeat day; a null or empty list of saved clocks gives true.
     */
    public static boolean isClockAvailable(Context context, ClockEntity defaultClock) {
        ClockDB db = new ClockDB(context);
        List<ClockEntity> clocks = db.selectClockByMac(defaultClock.getMac());
        db.close();
        if (clocks == null) {
            return true;
        }
        if (clocks.size() == 0)
            return true;

        int[] defStartTime = new int[2];
        defStartTime[0] = defaultClock.getStart_hour();
        defStartTime[1] = defaultClock.getStart_minute();
        int[] defStopTime = new int[2];
        defStopTime[0] = defaultClock.getStop_hour();
        defStopTime[1] = defaultClock.getStop_minute();
        int[] defWeeks = defaultClock.getWeeks();
        for (ClockEntity clock : clocks) {
            int[] weeks = clock.getWeeks();
            if (isRepeatdayOverlap(defWeeks, weeks)) {
                // Clocks with a stop time are compared only with other such clocks and conflict
                // when their periods overlap; the others conflict only on the same start hour and
                // minute. The clock itself is skipped by id.
                if (defaultClock.isStop()) {
                    if (defaultClock.get_id() == clock.get_id()) continue;
                    if (!clock.isStop()) continue;
                    int[] startTime = new int[2];
                    startTime[0] = clock.getStart_hour();
                    startTime[1] = clock.getStart_minute();
                    int[] stopTime = new int[2];
                    stopTime[0] = clock.getStop_hour();
                    stopTime[1] = clock.getStop_minute();
                    // Checked both ways because isTimeOverlap only tests whether the first
                    // period's ends fall inside the second; with a given clock of 08:00-12:00 and
                    // a saved one of 09:00-10:00, only the swapped call matches.
                    if (isTimeOverlap(defStartTime, defStopTime, startTime, stopTime)) {
                        return false;
                    }
                    if (isTimeOverlap(startTime, stopTime, defStartTime, defStopTime)) {
                        return false;
                    }
                } else {
                    if (defaultClock.get_id() == clock.get_id()) continue;
                    if (clock.isStop()) continue;
                    if (defaultClock.getStart_hour() == clock.getStart_hour()
                            && defaultClock.getStart_minute() == clock.getStart_minute()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断两个闹钟是否在同一天需要执行。如果是，则任何操作都需要判断闹钟的开始和结束时间。
     *
     * @param a 参照对象的重复日。{0，0，0，0，0，0，0}，1 代表该天重复
     * @param b 预占对象的重复日。{0，0，0，0，0，0，0}，1 代表该天重复
     * @return true: 代表有需要同时执行的天数；否则 false。
     */
    private static boolean isRepeatdayOverlap(int[] a, int[] b) {
        // Loops over a's length, so b must have at least as many entries.
        for (int i = 0; i < a.length; i++) {
            if (a[i] == 1 && b[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断两个闹钟在同一天内是否有重合的时间段。
     *
     * @param startTime_ref 参照对象开始时间。{H，M}
     * @param stopTime_ref  参照对象结束时间。{H，M}
     * @param startTime_pre 预占对象开始时间。{H，M}
     * @param stopTime_pre  预占对象结束时间。{H，M}
     * @return true 表示时间段有重合；否则没有。
     */
    private static boolean isTimeOverlap(int[] startTime_ref, int[] stopTime_ref,
                                         int[] startTime_pre, int[] stopTime_pre) {
        // Times become minutes after midnight; for example, 08:30 is 510.
        int ref_start = startTime_ref[0] * 60 + startTime_ref[1];
        int pre_start = startTime_pre[0] * 60 + startTime_pre[1];
        int ref_stop = stopTime_ref[0] * 60 + stopTime_ref[1];
        int pre_stop = stopTime_pre[0] * 60 + stopTime_pre[1];
        // A start after its stop marks a period across midnight: 22:00-02:00 is 1320 to 120, and a
        // reference start of 23:00 (1380) counts as inside.
        if (pre_start <= pre_stop) {
            if (ref_start >= pre_start && ref_start <= pre_stop) {
                return true;
            }

            if (ref_stop >= pre_start && ref_stop <= pre_stop) {
                return true;
            }
        } else {
            // 预占时间段跨越午夜
            if (ref_start >= pre_start || ref_start < pre_stop) {
                return true;
            }
            if (ref_stop >= pre_start || ref_stop <= pre_stop) {
                return true;
            }
        }
        return false;
    }

    public static String millisecondsToMmss(int milliseconds) {
        if (milliseconds < 0) {
            return "00:00";
        }
        // Minutes are not capped at 59: 125000 ms gives 02:05 and 6000000 ms gives 100:00.
        int seconds = milliseconds / 1000;
        int minute = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d", minute) + ":" + String.format("%02d", seconds);
    }

    public static String secondsToMmss(int seconds) {
        if (seconds < 0) {
            return "00:00";
        }
        // Same as millisecondsToMmss but for whole seconds: 125 gives 02:05.
        int minute = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d", minute) + ":" + String.format("%02d", seconds);
    }

    public static String byteToBinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        // Most significant bit first; the byte is sign-extended to int, but only bits 0 to 7 are
        // read, so (byte) 0xff gives 11111111.
        for (int i = 7; i > -1; i--) {
            sb.append(bit(b, i));
        }
        return sb.toString();
    }

    public static byte[] getMusicData(int color, int brightness, int speed) {
        byte[] data = new byte[7];
        // Brightness is clamped to 12..15 and speed to 4..9, then both are written after the five
        // color bytes, giving seven bytes.
        if (brightness > 15) brightness = 15;
        else if (brightness < 12) brightness = 12;
        if (speed > 9) speed = 9;
        else if (speed < 4) speed = 4;
        // color is a row index into COLORS2, and the first five bytes of that row are copied.
        System.arraycopy(BleProtocolConstant.COLORS2[color], 0, data, 0, 5);
        data[5] = (byte) brightness;
        data[6] = (byte) speed;
        return data;
    }

    public static final byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            // An odd-length string gets a 0 before its last digit, so ABC is read as AB 0C.
            hex = hex.substring(0, hex.length() - 1) + "0" + hex.substring(hex.length() - 1, hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int begin = i * 2;
            int end = begin + 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(begin, end), 16);
        }
        return bytes;
    }

    public static byte[] getCustomSceneData(SceneEntity entity) {
        int scene_id = entity.getScene_id();
        int dex = 3;
        byte[] data;
        // Scenes 12 to 14 use a short five-byte form whose fourth byte is the offset from 12 (0 to
        // 2) and whose fifth byte is the speed.
        if (scene_id > 11 && scene_id < 15) {
            data = new byte[5];
            data[0] = (byte) 0xb8;
            data[1] = (byte) 0x07;
            data[2] = (byte) 0x07;
            data[dex++] = (byte) (scene_id - 12);
            data[dex] = (byte) entity.getSpeed();
            Log.d(TAG, "getCustomSceneData() - " + DataUtil.arrayToStr(data));
            return data;
        }

        SparseArray<Object> colors = entity.getColorArray();
        // Other scenes get a header, the color count, style and speed, then three bytes per color;
        // two colors give 11 bytes.
        data = new byte[3 * colors.size() + 5];
        data[0] = (byte) 0xb8;
        data[1] = (byte) 0x07;
        data[2] = (byte) colors.size();
        data[dex++] = (byte) entity.getStyle();
        data[dex++] = (byte) entity.getSpeed();
        for (int i = 0; i < colors.size(); i++) {
            // Colors are taken in ascending key order; each is written as red, green and blue by
            // shifting 16, 8 and 0, so 0xFF336699 gives 33 66 99 and alpha is dropped.
            int color = (int) colors.get(colors.keyAt(i));
            for (int j = 0; j < 3; j++) {
                data[dex++] = (byte) ((color >> ((3 - j - 1) << 3)) & 0xff);
            }
        }

        Log.d(TAG, "getCustomSceneData() - " + DataUtil.arrayToStr(data));
        return data;
    }

    //解析魔魅数据
    public static byte[] parseManufacturerData(byte[] scanRecord) {
        byte[] mdata = null;
        // Walks the advertising payload as length, type and data structures, where the length
        // counts the type byte.
        for (int i = 0; i < scanRecord.length; ) {
            int length = scanRecord[i++] & 0xFF;
            // A zero length byte is skipped on its own, since i has already moved past it.
            if (length == 0) {
                continue;
            }
            // A structure running past the end of the record stops the walk and leaves the result
            // null.
            if (i + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[i] & 0xFF;
            // Type 0xFF is manufacturer-specific data; the bytes after the type are returned, and
            // the walk stops at the first such structure.
            if (type == 0xFF) {
                mdata = new byte[length - 1];
                System.arraycopy(scanRecord, i + 1, mdata, 0, mdata.length);
                break;
            }
            i += length;
        }
        Log.d(TAG, "parseManufacturerData() - " + DataUtil.arrayToStr(mdata));
        return mdata;
    }

}
