/*
 * Holds shared app constants: two directory paths, the database file name, a settings key string,
 * a result code with scene id and name keys, and a scene count.
 */
package com.galvotix.blelight.constant;

public class Constants {
    public static final String IMAGES_DIR = "/HYBlueLight/images/";
    public static final String ICON_DIR = "/HYBlueLight/icons/";
    public static final String DB_NAME = "ble_light.db";
    public static final String SETTINGS = "com.tuner168.ble_light.constant.SETTINGS";

    public static final int SCENE_RESULT = 101;
    public static final String SCENEID_KEY = "sceneid_key";
    public static final String SCENE_NAME_KEY = "scene_name_key";

    public static final int FIXED_SCENE_COUNT = 14;
}
