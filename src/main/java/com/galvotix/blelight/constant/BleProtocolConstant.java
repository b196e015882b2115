/*
 * Defines the fixed byte frames and codes the app sends to the lights over Bluetooth Low Energy,
 * along with the accepted device names and a default password. Every frame begins with DATA_HEAD,
 * then a command byte (usually a CMD1 code), then argument bytes. The frames are built once when
 * the class loads and are shared, so callers send them as they are and do not edit them.
 */
package com.galvotix.blelight.constant;

import java.util.ArrayList;
import java.util.List;

public class BleProtocolConstant {
    /**
     * Filled by the static block below with three names; "Ble_Light" and "Ble-Light" differ only
     * in the separator, so each spelling is listed.
     */
    public static final List<String> BLE_NAMES = new ArrayList<>();
    /**
     * Six characters, all the digit zero.
     */
    public static final String DEFAULT_PW = "000000";
    public static final byte DATA_HEAD = (byte) 0xb8;//数据头
    // 指令1
    public static final byte CMD1_TONING = 0x01;//调色指令
    public static final byte CMD1_MODEL = 0x02;//模式指令
    public static final byte CMD1_SWITCH = 0x03;//开关指令
    public static final byte CMD1_FLASH = 0x04;//闪烁指令
    public static final byte CMD1_INDUCTION = 0x05;//感应指令
    public static final byte CMD1_WHITE_SWITCH = 0x06;//白光控制指令
    // 指令3
    public static final byte CMD3_RTC = 0x01;//RTC开关
    public static final byte CMD3_SET_PASSWORD = 0x02;//	设置密码
    public static final byte CMD3_AUTH_PASSWORD = 0x03;//验证密码
    public static final byte CMD3_VERIFICATION = 0x04;
    public static final byte CMD3_ALARM_SWITCH = 0x05; //闹钟开关
    public static final byte CMD3_ALARM_1=0x06;//	设置第一组闹钟内容
    public static final byte CMD3_ALARM_2=0x07;//	设置第二组闹钟内容
    public static final byte CMD3_ALARM_3=0x08;//	设置第三组闹钟内容
    public static final byte CMD3_ALARM_4=0x09;//	设置第四组闹钟内容
    public static final byte CMD3_CURRENT_STATE =0x0A;//查询当前闹钟状态
    public static final byte CMD3_ALARM_STATE=0x0B;//	查询闹钟里的内容状态

    static {
        BLE_NAMES.add("Ble_Light");
        BLE_NAMES.add("MNC_Light");
        BLE_NAMES.add("Ble-Light");
    }

    // 验证数据
    public static final byte[] DATA_VERIFICATION = {DATA_HEAD, 0x04, 0x04, (byte) 0xe3, 0x24, (byte) 0xa8, 0x69};
    // 灯开关
    public static final byte[] DATA_TURN_ON = {DATA_HEAD, CMD1_SWITCH, 0x01, 0x02};// 开灯
    /**
     * The third byte is 0x01 for on and 0x00 for off. The fourth byte is 0x02 for this pair and
     * 0x01 or 0x00 for the all-lights pair below.
     */
    public static final byte[] DATA_TURN_OFF = {DATA_HEAD, CMD1_SWITCH, 0x00, 0x02};// 关灯
    public static final byte[] DATA_TURN_ALL_ON = {DATA_HEAD, CMD1_SWITCH, 0x01, 0x01};// 全开灯
    public static final byte[] DATA_TURN_ALL_OFF = {DATA_HEAD, CMD1_SWITCH, 0x00, 0x00};// 全关灯

    // 侧面灯开关1
    public static final byte[] DATA_SIDE_ON1 = {DATA_HEAD, (byte) 0x07, 0x01};
    /**
     * Together with DATA_SIDE_ON1, this uses the literal command byte 0x07, and the second pair
     * uses 0x08. The last byte is 0x01 for on and 0x00 for off.
     */
    public static final byte[] DATA_SIDE_OFF1 = {DATA_HEAD, (byte) 0x07, 0x00};
    // 侧面灯开关2
    public static final byte[] DATA_SIDE_ON2 = {DATA_HEAD, (byte) 0x08, 0x01};
    public static final byte[] DATA_SIDE_OFF2 = {DATA_HEAD, (byte) 0x08, 0x00};
    // 灯闪烁
    public static final byte[] DATA_FLASH_ON = {DATA_HEAD, CMD1_FLASH, 0x01};
    public static final byte[] DATA_FLASH_OFF = {DATA_HEAD, CMD1_FLASH, 0x00};
    // 照明灯开关1
    public static final byte[] DATA_INDUCTION_ON = {DATA_HEAD, CMD1_INDUCTION, 0x01};
    /**
     * Three bytes like the flash pair: header, CMD1_INDUCTION, then 0x01 or 0x00.
     */
    public static final byte[] DATA_INDUCTION_OFF = {DATA_HEAD, CMD1_INDUCTION, 0x00};
    // 照明灯开关2
    public static final byte[] DATA_WHITE_ON = {DATA_HEAD, CMD1_WHITE_SWITCH, 0x01, 0x0f, 0x00};
    /**
     * Unlike the other on/off frames these are five bytes long; the on frame carries 0x0f in its
     * fourth byte where the off frame has 0x00.
     */
    public static final byte[] DATA_WHITE_OFF = {DATA_HEAD, CMD1_WHITE_SWITCH, 0x00, 0x00, 0x00};

    /**
     * Only two bytes, the header and a literal 0x09, with no argument byte.
     */
    public static final byte[] DATA_ALARM_OFF = {DATA_HEAD, (byte) 0x09};//闹钟关闭
    // 情景模式开关
    public static final byte[] DATA_SCENE_00 = {DATA_HEAD, CMD1_MODEL, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Each scene frame carries its number as the third byte, followed by four zero bytes, so
     * DATA_SCENE_10 sends 0x0a.
     */
    public static final byte[] DATA_SCENE_01 = {DATA_HEAD, CMD1_MODEL, 0x01, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_02 = {DATA_HEAD, CMD1_MODEL, 0x02, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_03 = {DATA_HEAD, CMD1_MODEL, 0x03, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_04 = {DATA_HEAD, CMD1_MODEL, 0x04, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_05 = {DATA_HEAD, CMD1_MODEL, 0x05, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_06 = {DATA_HEAD, CMD1_MODEL, 0x06, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_07 = {DATA_HEAD, CMD1_MODEL, 0x07, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_08 = {DATA_HEAD, CMD1_MODEL, 0x08, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_09 = {DATA_HEAD, CMD1_MODEL, 0x09, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_10 = {DATA_HEAD, CMD1_MODEL, 0x0a, 0x00, 0x00, 0x00, 0x00};
    public static final byte[] DATA_SCENE_11 = {DATA_HEAD, CMD1_MODEL, 0x0b, 0x00, 0x00, 0x00, 0x00};
    // 读取数据
    public static final byte[] DATA_READ_PW = {DATA_HEAD, (byte) 0x02, 0x00};
    /**
     * The second bytes 0x02 and 0x0a are literals whose values equal CMD3_SET_PASSWORD and
     * CMD3_CURRENT_STATE.
     */
    public static final byte[] DATA_READ_STATE = {DATA_HEAD, (byte) 0x0a, 0x00};
    // 颜色值
    private static final byte[] COLOR_1 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x00, 0x00, 0x07, 0x07};
    /**
     * Each entry is seven bytes: header, CMD1_TONING, three value bytes, then 0x07 twice; for
     * example COLOR_3 has value bytes 0xff, 0xff, 0x00.
     */
    private static final byte[] COLOR_2 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x7d, 0x00, 0x07, 0x07};
    private static final byte[] COLOR_3 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, (byte) 0xff, 0x00, 0x07, 0x07};
    private static final byte[] COLOR_4 = {DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xff, 0x00, 0x07, 0x07};
    private static final byte[] COLOR_5 = {DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xff, (byte) 0xff, 0x07, 0x07};
    private static final byte[] COLOR_6 = {DATA_HEAD, CMD1_TONING, 0x00, 0x00, (byte) 0xff, 0x07, 0x07};
    private static final byte[] COLOR_7 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x00, (byte) 0xff, 0x07, 0x07};
    /**
     * Indexes 0 to 6 map to COLOR_1 through COLOR_7 in order, so COLORS[2] is COLOR_3; any other
     * index throws.
     */
    public static final byte[][] COLORS = {COLOR_1, COLOR_2, COLOR_3, COLOR_4, COLOR_5, COLOR_6, COLOR_7};

    /**
     * Same value bytes as COLOR_1 but only five bytes long, ending after the third value byte with
     * no trailing 0x07 pair.
     */
    private static final byte[] COLOR_11 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x00, 0x00};
    private static final byte[] COLOR_22 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x7d, 0x00};
    private static final byte[] COLOR_33 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, (byte) 0xff, 0x00};
    private static final byte[] COLOR_44 = {DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xff, 0x00};
    private static final byte[] COLOR_55 = {DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xff, (byte) 0xff};
    private static final byte[] COLOR_66 = {DATA_HEAD, CMD1_TONING, 0x00, 0x00, (byte) 0xff};
    private static final byte[] COLOR_77 = {DATA_HEAD, CMD1_TONING, (byte) 0xff, 0x00, (byte) 0xff};
    /**
     * Kept in the same order as COLORS, so COLORS2[i] and COLORS[i] hold the same three value
     * bytes.
     */
    public static final byte[][] COLORS2 = {COLOR_11, COLOR_22, COLOR_33, COLOR_44, COLOR_55, COLOR_66, COLOR_77};
}
