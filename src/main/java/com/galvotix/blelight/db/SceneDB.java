/*
 * Stores and reads lighting scenes in table_scene through one writable database that the
 * constructor opens and every method shares until close() releases it. Rows with scene_id below 15
 * are read as fixed scenes with icon, color and brightness. Rows with scene_id 15 are custom
 * scenes that also carry a change style, a speed and a color list. The color list is kept as text:
 * colorArr2String turns the SparseArray into position#hex entries joined by ';', and parseColors
 * turns that text back into an array when custom scenes are read.
 */
package com.galvotix.blelight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.galvotix.blelight.entity.SceneEntity;

import java.util.ArrayList;
import java.util.List;

public class SceneDB {
    private static final String TAG = "SceneDB";
    
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    
    /**
     * The database is opened once here, so each instance holds an open connection until close() is
     * called.
     */
    public SceneDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /** 插入新的自定义场景，成功后返回这条数据的id */
    public int insert(SceneEntity scene) {
        // Custom scenes always get scene_id 15, which is what selectCustomScene filters on and
        // what keeps them out of selectFixedScene.
        db.execSQL("insert into table_scene(scene_name, scene_id, color_list, change_style, change_speed) " +
                "values(?,?,?,?,?)", new Object[] {
                scene.getName(),
                15, // 自定义场景的scene_id固定为15
                colorArr2String(scene.getColorArray()),
                scene.getStyle(),
                scene.getSpeedProgress()
        });
        int insertId;
        // The new _id is read from the last row in ascending _id order, that is the largest _id in
        // the table, which is taken as the row just inserted; an empty result gives -1.
        Cursor cursor = db.rawQuery("select * from table_scene order by _id asc", null);
        if (cursor.moveToLast()) {
            insertId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        else {
            insertId = -1;
            Log.e(TAG, "insertScene() - 未查询到刚刚插入的数据id");
        }
        cursor.close();
        return insertId;
    }
    /**
     * Writes name, color list, style and speed to the row matched by _id; scene_id is left alone,
     * so a custom scene stays at 15.
     */
    public void update(SceneEntity scene) {
        ContentValues values = new ContentValues();
        values.put("scene_name", scene.getName());
        values.put("color_list", colorArr2String(scene.getColorArray()));
        values.put("change_style", scene.getStyle());
        values.put("change_speed", scene.getSpeedProgress());
        db.update("table_scene", values, "_id = ?", new String[]{
                String.valueOf(scene.get_id())
        });
    }

    /**
     * Writes each entry as its key in decimal, '#', then the color as eight lowercase hex digits,
     * joined by ';'. For example, keys 0 and 1 with colors 0xFFFF0000 and 0xFF00FF00 give
     * "0#ffff0000;1#ff00ff00", and an empty array gives "". Every value must be an Integer or the
     * cast throws ClassCastException.
     */
    private String colorArr2String(SparseArray<Object> colors) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < colors.size(); i++) {
            int color = (Integer) colors.get(colors.keyAt(i));
            // %08x prints a negative int as its two's-complement bits, so 0xFFFF0000 (-65536)
            // becomes ffff0000 rather than a signed number.
            sb.append(String.format("%d#%08x", colors.keyAt(i), color));
            if (i < colors.size() - 1)
                sb.append(';');
        }
        Log.d(TAG, "colorArr2String() - " + sb.toString());
        return sb.toString();
    }
    /**
     * Fixed scenes come back ordered by scene_id, with style, speed and color list not read.
     */
    public List<SceneEntity> selectFixedScene() {
        List<SceneEntity> scenes = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_scene where scene_id < 15 order by scene_id asc", null);
        while (cursor.moveToNext()) {
            SceneEntity scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));

            scenes.add(scene);
        }
        cursor.close();
        return scenes;
    }
    public List<SceneEntity> selectCustomScene() {
        List<SceneEntity> scenes = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_scene where scene_id = 15", null);
        while (cursor.moveToNext()) {
            SceneEntity scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));
            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            scene.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            scene.setColorArray(parseColors(cursor.getString(cursor.getColumnIndex("color_list"))));

            scenes.add(scene);
        }
        cursor.close();
        return scenes;
    }
    /**
     * Returns null when no row has this _id; a NULL color_list leaves the color array unset.
     */
    public SceneEntity selectScene(int id) {
        SceneEntity scene = null;
        Cursor cursor = db.rawQuery("select * from table_scene where _id = " + id, null);
        if (cursor.moveToFirst()) {
            scene = new SceneEntity();
            scene.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            scene.setName(cursor.getString(cursor.getColumnIndex("scene_name")));
            scene.setScene_id(cursor.getInt(cursor.getColumnIndex("scene_id")));
            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));

            scene.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
            scene.setColor(cursor.getInt(cursor.getColumnIndex("color")));
            scene.setBright(cursor.getInt(cursor.getColumnIndex("bright")));

            scene.setStyle(cursor.getInt(cursor.getColumnIndex("change_style")));
            scene.setSpeedProgress(cursor.getInt(cursor.getColumnIndex("change_speed")));
            String c_list = cursor.getString(cursor.getColumnIndex("color_list"));
            if (c_list != null) {
                scene.setColorArray(parseColors(c_list));
            }
        }
        else {
            Log.e(TAG, "selectScene() - id[" + id + "] is not exist");
        }
        cursor.close();
        return scene;
    }
    /** 解析 "位置#颜色" 以 ';' 分隔的字符串 */
    private SparseArray<Object> parseColors(String colorsStr) {
        // An empty array is stored as "", which holds no entry (split would give one empty piece).
        String[] posAndColor = colorsStr.isEmpty() ? new String[0] : colorsStr.split(";");
        SparseArray<Object> color_array = null;
        if (posAndColor != null) {
            color_array = new SparseArray<>();
            for (String pc: posAndColor) {
                // The position is the first character alone, e.g. '3' from "3#ff00ff00".
                Integer position = Integer.valueOf(pc.substring(0, 1));
                // Parsed as a long because values such as ffff0000 exceed Integer.MAX_VALUE;
                // narrowing keeps the bits, so "ffff0000" gives 4294901760 and then -65536.
                Integer color = (int)(long)Long.valueOf(pc.substring(pc.indexOf('#') + 1), 16);
                color_array.put(position, color);
            }
        }
        return color_array;
    }
    public void delete(int id) {
        db.execSQL("delete from table_scene where _id = " + id);
    }
    /**
     * Closes the database and then the helper; the instance is not usable afterwards.
     */
    public void close() {
        db.close();
        dbHelper.close();
    }
}
