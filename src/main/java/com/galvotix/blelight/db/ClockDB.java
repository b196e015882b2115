/*
 * Stores per-device alarm rows in table_clock, each keyed by a device MAC and holding a slot
 * number, start and stop times, on/off flags, seven weekday flags and the _id of a table_scene
 * row. The constructor opens one writable handle that every method shares until close() is called.
 * Each read builds ClockEntity objects by running extra queries for every alarm row: one to fetch
 * the linked scene and one to fetch the light's name from table_light. getAvailableNum lists the
 * free slots from 1 to 4, and one of them can be passed to insertClock. selectLastClock reads back
 * the newest row, which is how a caller can learn the autoincrement _id after an insert.
 */
package com.galvotix.blelight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvotix.blelight.entity.ClockEntity;

import java.util.ArrayList;
import java.util.List;

public class ClockDB {
    private final String TAG = "ClockDB";

    /**
     * Opened once in the constructor and shared by all methods; it must not be used after close().
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    /**
     * On the first open, getWritableDatabase makes DBHelper create or upgrade the schema, so the
     * tables exist before any query here runs.
     */
    public ClockDB(Context context){
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /*插入闹钟数据*/
    public int insertClock(String mac,int nClockSwitch,int nSceneId,int nStartHour, int nStartMinute,
                            int nStopHour, int nStopMinute, int nStopSwitch,
                            int nMon, int nTue, int nWed, int nThu, int nFri, int nSat, int nSun, int nClockNum){

        // count() always yields exactly one row, so the else branch is only a guard. When four or
        // more rows already exist for this MAC, the method returns -1 and inserts nothing, which
        // caps each MAC at four alarms on this path.
        Cursor cursor = db.rawQuery("select count(mac) from table_clock where mac = ?",new String[]{String.valueOf(mac)});
        if(cursor.moveToFirst()){
            if(cursor.getInt(0) >= 4){
                Log.e(TAG,"该mac 已有四个闹钟");
                cursor.close();
                return -1;
            }
        } else {
            cursor.close();
            return -1;
        }
        cursor.close();

        // Every value is bound as a parameter. nClockNum is written to the number column without
        // checking it against other rows, so the caller has to pass a free slot, for example one
        // from getAvailableNum.
        db.execSQL("insert into table_clock(mac, switch, scene_id_primary, start_hour, start_minute, stop_hour, stop_minute, stop_switch, " +
                "monday, tuesday, wednesday, thursday, friday, saturday, sunday, number) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{mac,nClockSwitch,nSceneId,nStartHour, nStartMinute,
                        nStopHour, nStopMinute, nStopSwitch, nMon, nTue, nWed, nThu, nFri, nSat, nSun, nClockNum});
        Log.e(TAG, "insertClock() - scene_id_primary=" + nSceneId);
        // Returns 0 on success, not the new _id; selectLastClock can read that row back.
        return 0;
    }

    /**
     * count() returns 0 for a MAC with no rows, so an unknown MAC gives 0 through the first
     * branch.
     */
    public int getClockCount(String mac){
        Cursor cursor = db.rawQuery("select count(mac) from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        if(cursor.moveToFirst()){
            int nCount = cursor.getInt(0);
            cursor.close();
            Log.e(TAG,mac + "下闹钟个数：" + nCount);
            return nCount;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Returns, in ascending order, the slot numbers 1 to 4 that no row of this MAC uses. For
     * example, if the used numbers are 1 and 3, the result is [2, 4]. If all four are used, the
     * list is empty.
     */
    public List<Integer> getAvailableNum(String mac){
        List<Integer> nAvailableNum = new ArrayList<>();
        List<Integer> nUsedNum = new ArrayList<>();
        Cursor cursor = db.rawQuery("select number from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            int nUsed = cursor.getInt(cursor.getColumnIndex("number"));
            nUsedNum.add(nUsed);
        }
        cursor.close();
        // The exclusive bound of 5 limits the candidates to 1, 2, 3 and 4.
        for (int i = 1; i < 5; i++){
            if(!nUsedNum.contains(i)){
                nAvailableNum.add(i);
            }
        }
        return nAvailableNum;
    }
    /**
     * Returns the number column (the slot) of the row with this _id, or -1 when no such row
     * exists.
     */
    public int getClockNumber(int nClockId){
        int clock_number;
        Cursor cursor = db.rawQuery("select * from table_clock where _id = " + nClockId,null);
        if(cursor.moveToNext()){
            String mac = cursor.getString(cursor.getColumnIndex("mac"));
            clock_number = cursor.getInt(cursor.getColumnIndex("number"));
            Log.e(TAG,mac + " 闹钟" + clock_number);
            cursor.close();
            return clock_number;
        }
        cursor.close();
        return -1;
    }

    /**
     * Returns one entity per table_clock row across all MACs, in query order. Scene and light
     * fields keep the entity's defaults when no matching row is found.
     */
    public List<ClockEntity> selectAllClock(){
        List<ClockEntity> lightEntities=new  ArrayList();
        Cursor cursor =db.rawQuery("select * from table_clock",null);

        while (cursor.moveToNext()){
            int scene_id_primary = cursor.getInt(cursor.getColumnIndex("scene_id_primary"));
            // scene_id_primary points at table_scene._id, not at that table's scene_id column,
            // which is a separate value copied into the entity below.
            Cursor cursor1 = db.rawQuery("select * from table_scene where _id = " + scene_id_primary,null);
            Cursor cursor2 = db.rawQuery("select * from table_light where mac = ?",new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            ClockEntity clockEntity=new ClockEntity();
            //获取其中一个闹钟的数据
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));
            clockEntity.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
            clockEntity.setScene_id_primary(scene_id_primary);

            //获取闹钟所选场景的数据
            if(cursor1.moveToFirst()){
                clockEntity.setScene_name(cursor1.getString(cursor1.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor1.getString(cursor1.getColumnIndex("icon")));
                clockEntity.setScene_id(cursor1.getInt(cursor1.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor1.getInt(cursor1.getColumnIndex("color")));
                clockEntity.setBright(cursor1.getInt(cursor1.getColumnIndex("bright")));
            }

            // table_light declares UNIQUE(mac), so there is at most one row here.
            if(cursor2.moveToFirst()){
                clockEntity.setLight_name(cursor2.getString(cursor2.getColumnIndex("name")));
            }

            lightEntities.add(clockEntity);
            // The inner cursors are closed on every pass, so only one pair is open at a time.
            cursor1.close();
            cursor2.close();
        }
        cursor.close();
        return lightEntities;
    }

    /**
     * Sorting by _id ascending and then moving to the last row picks the row with the highest _id,
     * which is the most recent insert. On an empty table it returns a new entity with no fields
     * set, not null.
     */
    public ClockEntity selectLastClock(){
        Cursor cursor =db.rawQuery("select * from table_clock order by _id asc",null);
        ClockEntity clockEntity=new ClockEntity();
        if(cursor.moveToLast()){
            int scene_id_primary = cursor.getInt(cursor.getColumnIndex("scene_id_primary"));
            Log.e(TAG, "selectLastClock() - scene_id_primary=" + scene_id_primary);
            Cursor cursor1 = db.rawQuery("select * from table_scene where _id = " + scene_id_primary,null);
            Cursor cursor2 = db.rawQuery("select * from table_light where mac = ?",new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            //获取最后一个闹钟的数据
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));
            clockEntity.setScene_id_primary(scene_id_primary);

            //获取闹钟所选场景的数据
            if(cursor1.moveToFirst()){
                clockEntity.setScene_name(cursor1.getString(cursor1.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor1.getString(cursor1.getColumnIndex("icon")));
                clockEntity.setScene_id(cursor1.getInt(cursor1.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor1.getInt(cursor1.getColumnIndex("color")));
                clockEntity.setBright(cursor1.getInt(cursor1.getColumnIndex("bright")));
            }

            if(cursor2.moveToFirst()){
                clockEntity.setLight_name(cursor2.getString(cursor2.getColumnIndex("name")));
            }
            cursor1.close();
            cursor2.close();
        }
        cursor.close();
        return clockEntity;
    }

    /**
     * Works like selectAllClock but only for one MAC. scene_id_primary is taken from the scene
     * row's own _id inside the scene branch, so it is set only when that scene row exists.
     */
    public  List<ClockEntity> selectClockByMac(String mac){
        List<ClockEntity> lightEntities = new ArrayList();
        Cursor cursor = db.rawQuery("select * from table_clock where mac = ?",new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()){
            ClockEntity clockEntity=new ClockEntity();
            Cursor cursor1 = db.rawQuery("select * from table_scene where _id = " + cursor.getInt(cursor.getColumnIndex("scene_id_primary")),null);
            Cursor cursor2 = db.rawQuery("select * from table_light where mac = ?",new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));

            if(cursor1.moveToFirst()){
                clockEntity.setScene_name(cursor1.getString(cursor1.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor1.getString(cursor1.getColumnIndex("icon")));
                clockEntity.setScene_id_primary(cursor1.getInt(cursor1.getColumnIndex("_id")));
                clockEntity.setScene_id(cursor1.getInt(cursor1.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor1.getInt(cursor1.getColumnIndex("color")));
                clockEntity.setBright(cursor1.getInt(cursor1.getColumnIndex("bright")));
            }
            if(cursor2.moveToFirst()){
                clockEntity.setLight_name(cursor2.getString(cursor2.getColumnIndex("name")));
            }

            cursor1.close();
            cursor2.close();
            lightEntities.add(clockEntity);
        }
        cursor.close();
        return lightEntities;
    }

    /**
     * Overwrites every column except number on the row with this _id. It returns the 1-based
     * position of that _id among the given MAC's rows ordered by _id, or -1 when the _id does not
     * exist.
     */
    public int updateClock(int nClockId, String mac,int nClockSwitch,int nSceneId,int nStartHour, int nStartMinute,
                            int nStopHour, int nStopMinute, int nStopSwitch,
                            int nMon, int nTue, int nWed, int nThu, int nFri, int nSat, int nSun){
        int nClockNum = 0;
        Cursor cursor =db.rawQuery("select * from table_clock where _id = " + nClockId + " order by _id asc",null);
        Cursor cursor1 = db.rawQuery("select _id from table_clock where mac = ? order by _id asc",new String[]{String.valueOf(mac)});
        // Counts rows until the target _id is reached. For example, if the MAC has rows with _id
        // 5, 8 and 9 and nClockId is 8, the count goes 1, then 2, and breaks, so the result is 2.
        // If the _id is not among the MAC's rows, the loop runs to the end and the count equals
        // the MAC's row count.
        while (cursor1.moveToNext()){
            nClockNum++;
            if(nClockId == cursor1.getInt(cursor1.getColumnIndex("_id"))){
                break;
            }
        }
        // The existence check on _id decides between running the update and returning -1.
        if(cursor.moveToFirst()){
            // Only mac is bound as a parameter; the integers are placed in the SQL text.
            // scene_id_primary is written as quoted text, which SQLite converts to an integer
            // through the column's INTEGER affinity.
            db.execSQL("update table_clock set mac = ?, switch = " + nClockSwitch + "," +
                            "scene_id_primary = '" + nSceneId + "', start_hour = " + nStartHour + ", " +
                            "start_minute = " + nStartMinute+ ", stop_hour = " + nStopHour + ", " +
                            "stop_minute = " + nStopMinute + ", stop_switch = " + nStopSwitch + ", monday = " + nMon +", " +
                            "tuesday =" + nTue + ", wednesday = " + nWed + ", thursday = " + nThu + ", friday = " + nFri + ", " +
                            "saturday = " + nSat + ", sunday = " + nSun + " where _id = "+ nClockId,
                    new Object[]{String.valueOf(mac)});
            cursor.close();
            cursor1.close();
            return nClockNum;
        } else{
            Log.e(TAG,nClockId + ":_id不存在");
            cursor.close();
            cursor1.close();
            return -1;
        }
    }

    /**
     * Runs the same update as updateClock but skips the position count. It returns 0 on success or
     * -1 when the _id does not exist.
     */
    public int updateClock2(int nClockId, String mac,int nClockSwitch,int nSceneId,int nStartHour, int nStartMinute,
                           int nStopHour, int nStopMinute, int nStopSwitch,
                           int nMon, int nTue, int nWed, int nThu, int nFri, int nSat, int nSun){
        Cursor cursor =db.rawQuery("select * from table_clock where _id = " + nClockId + " order by _id asc",null);
        if(cursor.moveToFirst()){
            db.execSQL("update table_clock set mac = ?, switch = " + nClockSwitch + "," +
                    "scene_id_primary = '" + nSceneId + "', start_hour = " + nStartHour + ", " +
                    "start_minute = " + nStartMinute+ ", stop_hour = " + nStopHour + ", " +
                    "stop_minute = " + nStopMinute + ", stop_switch = " + nStopSwitch + ", monday = " + nMon +", " +
                    "tuesday =" + nTue + ", wednesday = " + nWed + ", thursday = " + nThu + ", friday = " + nFri + ", " +
                    "saturday = " + nSat + ", sunday = " + nSun + " where _id = "+ nClockId,
                    new Object[]{String.valueOf(mac)});
            cursor.close();
        } else{
            Log.e(TAG,nClockId + ":_id不存在");
            cursor.close();
            return -1;
        }
        return 0;
    }

    /**
     * Deletes one alarm by _id and returns its slot number so the caller knows which slot became
     * free, or returns -1 when the _id does not exist.
     */
    public int deleteClock(int nClockId){
        Cursor cursor =db.rawQuery("select * from table_clock where _id = " + nClockId,null);
        if(cursor.moveToFirst()){
            // The number has to be read before the delete, because the row is gone afterwards.
            int nClockNumber = cursor.getInt(cursor.getColumnIndex("number"));
            db.execSQL("delete from table_clock where _id = " + nClockId);
            cursor.close();
            return nClockNumber;
        }
        else{
            Log.e(TAG,nClockId + ":_id不存在");
            cursor.close();
            return -1;
        }
    }

    public void deleteClock(String mac){
        Cursor cursor =db.rawQuery("select * from table_clock where mac = ?",new String[]{String.valueOf(mac)});
        // Removes every alarm stored for this MAC; if there are none, nothing changes.
        db.execSQL("delete from table_clock where mac = ?",new Object[]{String.valueOf(mac)});
        cursor.close();
    }

    public void close() {
        db.close();
    }
}
