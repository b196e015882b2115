package com.galvotix.blelight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvotix.blelight.constant.BleProtocolConstant;
import com.galvotix.blelight.entity.LightEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps table_light, one row per stored light keyed by mac. Each instance opens its own DBHelper
 * and keeps one writable handle until close().
 */
public class LightDB {
    private static final String TAG = "LightDB";

    private DBHelper dbHelper;
    private SQLiteDatabase db;

    public LightDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /** True when the stored light is of type 7; an unknown mac gives false. */
    public static boolean isMagicLight(Context context, String mac) {
        LightDB lightDB = new LightDB(context);
        boolean magic = lightDB.getRecognize(mac) == LightEntity.TYPE_MIGIC;
        lightDB.close();
        return magic;
    }

    /** True when at least one stored light is of type 7. */
    public static boolean isHasMagicLight(Context context) {
        LightDB lightDB = new LightDB(context);
        Cursor cursor = lightDB.db.rawQuery("select count(*) from table_light where recognizelight = ?",
                new String[]{String.valueOf(LightEntity.TYPE_MIGIC)});
        boolean has = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        lightDB.close();
        return has;
    }

    /**
     * Adds a light found by a scan with the default password, the apply-scene flag set and every
     * other column left empty. A mac that is already stored is left as it is.
     */
    public void insertLight(String mac, String name, boolean isDefaultName, int type, int sideLight) {
        db.execSQL("insert or ignore into table_light(mac, name, password, is_hy, recognizelight, sideLight, is_scene) " +
                "values(?,?,?,?,?,?,?)", new Object[]{
                mac, name, BleProtocolConstant.DEFAULT_PW, isDefaultName ? 1 : 0, type, sideLight, 1
        });
    }

    /** Removes the light and its group memberships. */
    public void deleteLight(String mac) {
        db.execSQL("delete from table_light where mac = ?", new Object[]{String.valueOf(mac)});
        db.execSQL("delete from table_relation where mac = ?", new Object[]{String.valueOf(mac)});
    }

    /** Returns null when the mac is not stored. */
    public LightEntity selectLight(String mac) {
        LightEntity light = null;
        Cursor cursor = db.rawQuery("select * from table_light where mac = ?", new String[]{String.valueOf(mac)});
        if (cursor.moveToFirst()) {
            light = readLight(cursor);
        } else {
            Log.e(TAG, "selectLight() - mac:" + mac + " is not exist");
        }
        cursor.close();
        return light;
    }

    /** All stored lights in insertion order; empty, never null, when there are none. */
    public List<LightEntity> selectAllLight() {
        List<LightEntity> lights = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_light order by _id asc", null);
        while (cursor.moveToNext()) {
            lights.add(readLight(cursor));
        }
        cursor.close();
        return lights;
    }

    /** Macs of the lights that custom scenes are sent to. */
    public List<String> selectSceneMacs() {
        List<String> macs = new ArrayList<>();
        Cursor cursor = db.rawQuery("select mac from table_light where is_scene = ? order by _id asc", new String[]{"1"});
        while (cursor.moveToNext()) {
            macs.add(cursor.getString(cursor.getColumnIndex("mac")));
        }
        cursor.close();
        return macs;
    }

    /** Highest stored light type, or 0 when no light is stored. */
    public int selectMaxRecognize() {
        Cursor cursor = db.rawQuery("select max(recognizelight) from table_light", null);
        int max = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return max;
    }

    public int selectColor(String mac) {
        return selectInt(mac, "color");
    }

    public int selectColorTemp(String mac) {
        return selectInt(mac, "color_temp");
    }

    public int selectBright(String mac) {
        return selectInt(mac, "bright");
    }

    public boolean selectInduction(String mac) {
        return selectInt(mac, "induction") != 0;
    }

    public boolean selectTurnOn(String mac) {
        return selectInt(mac, "turnOn") == 1;
    }

    /** Alarm enable mask, bits 0 to 3 for clocks 1 to 4. */
    public int getClockState(String mac) {
        return selectInt(mac, "enableclock");
    }

    /** Light type, 7 for a magic light; 0 when the mac is not stored. */
    public int getRecognize(String mac) {
        return selectInt(mac, "recognizelight");
    }

    public int getSideCount(String mac) {
        return selectInt(mac, "sideLight");
    }

    public String selectPassword(String mac) {
        String password = null;
        Cursor cursor = db.rawQuery("select password from table_light where mac = ?", new String[]{String.valueOf(mac)});
        if (cursor.moveToFirst()) {
            password = cursor.getString(0);
        } else {
            Log.e(TAG, "selectPassword() - mac:" + mac + " is not exist");
        }
        cursor.close();
        return password;
    }

    public void updateName(String mac, String name) {
        update(mac, "name", name);
    }

    public void updatePassword(String mac, String password) {
        update(mac, "password", password);
    }

    public void updateIcon(String mac, String icon) {
        update(mac, "icon", icon);
    }

    public void updateColor(String mac, int color) {
        update(mac, "color", color);
    }

    public void updateBright(String mac, int bright) {
        update(mac, "bright", bright);
    }

    public void updateColorTemp(String mac, int colorTemp) {
        update(mac, "color_temp", colorTemp);
    }

    public void updateInduction(String mac, int induction) {
        update(mac, "induction", induction);
    }

    public void updateturnOn(String mac, int turnOn) {
        update(mac, "turnOn", turnOn);
    }

    public void updateSideIsOpen1(String mac, int open) {
        update(mac, "sideisopen1", open);
    }

    public void updateSideIsOpen2(String mac, int open) {
        update(mac, "sideisopen2", open);
    }

    public void updateColokState(String mac, int state) {
        update(mac, "enableclock", state);
    }

    public void updateApplyScene(String mac, boolean isScene) {
        update(mac, "is_scene", isScene ? 1 : 0);
    }

    public void close() {
        db.close();
        dbHelper.close();
    }

    /** The column name comes from this class only; the values are bound. */
    private void update(String mac, String column, Object value) {
        db.execSQL("update table_light set " + column + " = ? where mac = ?", new Object[]{value, String.valueOf(mac)});
    }

    /** A NULL column or an unknown mac gives 0. */
    private int selectInt(String mac, String column) {
        int value = 0;
        Cursor cursor = db.rawQuery("select " + column + " from table_light where mac = ?", new String[]{String.valueOf(mac)});
        if (cursor.moveToFirst()) {
            value = cursor.getInt(0);
        } else {
            Log.e(TAG, "select " + column + " - mac:" + mac + " is not exist");
        }
        cursor.close();
        return value;
    }

    /** Fills every stored field; connected stays 0 for the caller to set. */
    private LightEntity readLight(Cursor cursor) {
        LightEntity light = new LightEntity();
        light.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        light.setName(cursor.getString(cursor.getColumnIndex("name")));
        light.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        light.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        light.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        light.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
        light.setInduction(cursor.getInt(cursor.getColumnIndex("induction")));
        light.setX(cursor.getFloat(cursor.getColumnIndex("x")));
        light.setY(cursor.getFloat(cursor.getColumnIndex("y")));
        light.setHYLight(cursor.getInt(cursor.getColumnIndex("is_hy")) != 0);
        light.setType(cursor.getInt(cursor.getColumnIndex("recognizelight")));
        light.setSideLight(cursor.getInt(cursor.getColumnIndex("sideLight")));
        light.setSideisopen1(cursor.getInt(cursor.getColumnIndex("sideisopen1")));
        light.setSideisopen2(cursor.getInt(cursor.getColumnIndex("sideisopen2")));
        light.setTurnOn(cursor.getInt(cursor.getColumnIndex("turnOn")));
        light.setApplyScene(cursor.getInt(cursor.getColumnIndex("is_scene")) != 0);
        return light;
    }
}
