/*
 * Defines the schema at version 2 for the app's SQLite database. The clock and connect classes
 * each build one of these helpers to get a writable handle. onCreate builds every table at the
 * version 2 layout directly and seeds the fixed scene rows. onUpgrade handles only the step from
 * version 1 to 2, adding the newer columns and three extra scenes.
 */
package com.galvotix.blelight.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galvotix.blelight.constant.Constants;

public class DBHelper extends SQLiteOpenHelper{

    /**
     * Raising this value needs a matching branch in onUpgrade; otherwise an older database opens
     * with its old layout.
     */
    private static final int DATABASE_VERSION = 2;

    public DBHelper(Context context) {
        super(context, Constants.DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("DBHelper","创建数据库：" + db.getVersion());
        // UNIQUE(mac) allows one row per MAC, so inserting a duplicate MAC fails.
        db.execSQL("CREATE table IF NOT EXISTS table_light(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, name TEXT, " +
                "password TEXT, icon TEXT, color INTEGER, bright INTEGER, induction INTEGER, x Real, y Real, is_hy INTEGER, color_temp INTEGER, enableclock INTEGER,recognizelight INTEGER,sideLight INTEGER," +
                "sideisopen1 INTEGER,sideisopen2 INTEGER,turnOn INTEGER, is_scene INTEGER, UNIQUE(mac))");

        db.execSQL("CREATE table IF NOT EXISTS table_group(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "group_name TEXT, icon TEXT, color INTEGER, bright INTEGER, induction INTEGER, x Real, y Real, UNIQUE(group_name))");

        db.execSQL("CREATE table IF NOT EXISTS table_relation(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, group_name TEXT)");

        db.execSQL("CREATE table IF NOT EXISTS table_scene(_id INTEGER PRIMARY KEY AUTOINCREMENT, scene_name TEXT," +
                " scene_id INTEGER, icon TEXT, color INTEGER, bright INTEGER, color_list TEXT, change_style INTEGER," +
                " change_speed INTEGER)");

        // There is no foreign key here; scene_id_primary holds a table_scene._id only because
        // ClockDB uses it that way.
        db.execSQL("CREATE table IF NOT EXISTS table_clock(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mac TEXT, switch INTEGER, start_hour INTEGER, start_minute INTEGER, stop_hour INTEGER, " +
                "stop_minute INTEGER, stop_switch INTEGER, scene_id_primary INTEGER, " +
                "monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, " +
                "friday INTEGER, saturday INTEGER, sunday INTEGER, number INTEGER)");

        db.execSQL("CREATE table IF NOT EXISTS table_connect(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT)");

        //插入默认场景
        for(int i = 0; i < Constants.FIXED_SCENE_COUNT; i++) {
            db.execSQL("insert into table_scene(scene_name, icon, scene_id, color, bright) values(?,?,?,?,?)",new Object[]{String.valueOf(i),"icon",(i+1),0,0});
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS table_music(_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER," +
                " title TEXT, artist TEXT, data TEXT, duration INTEGER, dummy INTEGER)");

        //创建灯泡是否加入场景表
        db.execSQL("CREATE table IF NOT EXISTS table_scenelight(_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT,isScene INTEGER, UNIQUE(mac))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("DBHelper","升级数据库：" + oldVersion + "->" + newVersion);
        // Only the exact 1-to-2 step is handled; any other pair of versions leaves the schema
        // unchanged.
        if(oldVersion == 1 && newVersion == 2) {
            upgrade1To2(db);
        }
    }

    private void upgrade1To2(SQLiteDatabase db) {
        // These columns already exist in tables created by onCreate, so this path must run only on
        // a version 1 database.
        db.execSQL("ALTER TABLE table_light ADD COLUMN is_scene INTEGER");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN color_list TEXT");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN change_style INTEGER");
        db.execSQL("ALTER TABLE table_scene ADD COLUMN change_speed INTEGER");
        //插入默认场景
        for(int i = 11; i < 14; i++) {
            db.execSQL("insert into table_scene(scene_name, icon, scene_id, color, bright) values(?,?,?,?,?)",new Object[]{String.valueOf(i),"icon",(i+1),0,0});
        }
    }

}
