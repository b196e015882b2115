/*
 * Keeps MAC addresses of scene lights in table_scenelight through a writable database opened in
 * the constructor. Rows are added with isScene 1, read back as LightSceneEntry objects and removed
 * by MAC.
 */
package com.galvotix.blelight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvotix.blelight.entity.LightSceneEntry;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SceneLightDB {
    private final String TAG = "LightDB";
    
    private DBHelper dbHelper;
    private SQLiteDatabase db;
    
    public SceneLightDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }
    
    public void insertLight(String mac) {
        Cursor cursor = db.rawQuery("select mac from table_scenelight where mac = ?", new String[] { String.valueOf(mac) });
        // Every insert writes isScene as 1.
        db.execSQL("insert into table_scenelight(mac, isScene) " +
                "values(?,?)", new Object[] {
                mac, 1
        });
        cursor.close();
    }
    public List<LightSceneEntry> selectAllLight() {
        List<LightSceneEntry> lights = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_scenelight", null);
        while (cursor.moveToNext()) {
            LightSceneEntry l = new LightSceneEntry();
            l.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            // The isScene column is not read; every returned entry is set to 1.
            l.setIsScene(1); // 查询结果统一标记为场景灯

            lights.add(l);
        }
        cursor.close();
        return lights;
    }
    
    public void deleteLight(String mac) {
        Cursor cursor = db.rawQuery("select mac from table_scenelight where mac = ?", new String[] { String.valueOf(mac) });
        // Deletes only when at least one row has this MAC, and then removes every matching row;
        // otherwise it just logs.
        if (cursor.moveToFirst()) {
            db.execSQL("delete from table_scenelight where mac = ?", new Object[] { String.valueOf(mac) });
        }
        else {
            Log.e(TAG, "mac:" + mac + " is not exist");
        }
        cursor.close();
    }
    
    /**
     * Closes only the database connection.
     */
    public void close() {
        db.close();
    }

}
