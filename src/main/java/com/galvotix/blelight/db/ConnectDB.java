/*
 * Keeps up to four device MACs in table_connect, a list that the method comment describes as the
 * devices from the last connection. insertMac first checks capacity and then checks for a
 * duplicate, and it reports the outcome with the RESULT_ codes. selectAllMac returns the stored
 * MACs in query order, and deleteMac removes one by value. All three share a single writable
 * handle that close() releases.
 */
package com.galvotix.blelight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConnectDB {
    private final String TAG = "ConnectDB";

    /**
     * The insertMac results are 0 for success, 1 when the MAC already exists, 2 when the list is
     * full and -1 when the count query fails.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ALREADY_EXIST = RESULT_SUCCESS + 1;
    public static final int RESULT_FULL = RESULT_SUCCESS + 2;
    public static final int RESULT_FAIL = -1;

    private SQLiteDatabase db;
    private DBHelper dbHelper;

    public ConnectDB(Context context){
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /*插入Mac数据到上次连接*/
    public int insertMac(String mac){
        // Because the capacity check runs before the duplicate check, re-adding a stored MAC when
        // four are already stored returns RESULT_FULL, not RESULT_ALREADY_EXIST.
        Cursor cursor = db.rawQuery("select count(mac) from table_connect ",null);
        if(cursor.moveToFirst()){
            if(cursor.getInt(0) >= 4){
                Log.e(TAG,"已有四个mac");
                cursor.close();
                return RESULT_FULL;
            }
        } else {
            cursor.close();
            return RESULT_FAIL;
        }

        // If a row with the same MAC is found, nothing is inserted, so each MAC appears at most
        // once when added through this method.
        Cursor cursor1 = db.rawQuery("select mac from table_connect where mac = ?",new String[]{String.valueOf(mac)});
        if(cursor1.moveToFirst()){
            //mac已存在
            Log.e(TAG, mac + "isExist!");
            cursor.close();
            cursor1.close();
            return RESULT_ALREADY_EXIST;
        }

        db.execSQL("insert into table_connect(mac) values(?)",new Object[]{mac});
        cursor.close();
        cursor1.close();
        return RESULT_SUCCESS;
    }

    public List<String> selectAllMac(){
        List<String> macList=new  ArrayList();
        Cursor cursor =db.rawQuery("select * from table_connect",null);
        while (cursor.moveToNext()){
            macList.add(cursor.getString(cursor.getColumnIndex("mac")));
        }
        Log.d(TAG, "selectAllMac() - " + macList.size());
        cursor.close();
        return macList;
    }

    public void deleteMac(String mac){
        // The lookup only decides whether to delete or to log that the MAC is missing; a missing
        // MAC changes nothing.
        Cursor cursor =db.rawQuery("select * from table_connect where mac = ?",new String[]{String.valueOf(mac)});
        if(cursor.moveToFirst()){
            db.execSQL("delete from table_connect where mac = ?",new Object[]{String.valueOf(mac)});
        } else{
            Log.e(TAG, mac + " is not exist!");
        }
        cursor.close();
    }

    public void close() {
        db.close();
    }
}
