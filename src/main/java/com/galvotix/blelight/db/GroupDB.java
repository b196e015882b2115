package com.galvotix.blelight.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvotix.blelight.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps table_group and table_relation. A group is keyed by its unique name, and table_relation
 * links each member mac to that name.
 */
public class GroupDB {
    private static final String TAG = "GroupDB";

    private DBHelper dbHelper;
    private SQLiteDatabase db;

    public GroupDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /** Returns false, and stores nothing, when a group already has this name. */
    public boolean insertGroup(String name) {
        if (isGroupExist(name)) {
            Log.e(TAG, "insertGroup() - " + name + " already exists");
            return false;
        }
        db.execSQL("insert into table_group(group_name) values(?)", new Object[]{name});
        return true;
    }

    /** Group names in creation order; empty, never null, when there are none. */
    public List<String> selectAllGroups() {
        List<String> names = new ArrayList<>();
        Cursor cursor = db.rawQuery("select group_name from table_group order by _id asc", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /** Groups in creation order with id, name and icon; the children are left null. */
    public List<GroupEntity> selectAllGroupsByEntity() {
        List<GroupEntity> groups = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_group order by _id asc", null);
        while (cursor.moveToNext()) {
            groups.add(readGroup(cursor));
        }
        cursor.close();
        return groups;
    }

    /** Returns null when no group has this name; the children are left null. */
    public GroupEntity selectGroupByName(String name) {
        GroupEntity group = null;
        Cursor cursor = db.rawQuery("select * from table_group where group_name = ?", new String[]{String.valueOf(name)});
        if (cursor.moveToFirst()) {
            group = readGroup(cursor);
        } else {
            Log.e(TAG, "selectGroupByName() - " + name + " is not exist");
        }
        cursor.close();
        return group;
    }

    /** Member macs in the order they were added; empty, never null. */
    public List<String> selectLightMacInGroup(String group) {
        List<String> macs = new ArrayList<>();
        Cursor cursor = db.rawQuery("select mac from table_relation where group_name = ? order by _id asc",
                new String[]{String.valueOf(group)});
        while (cursor.moveToNext()) {
            macs.add(cursor.getString(0));
        }
        cursor.close();
        return macs;
    }

    public void insertLightInGroup(String group, String mac) {
        db.execSQL("insert into table_relation(mac, group_name) values(?,?)", new Object[]{mac, group});
    }

    public void deleteLightInGroup(String group, String mac) {
        db.execSQL("delete from table_relation where group_name = ? and mac = ?", new Object[]{group, mac});
    }

    public void updateIcon(String groupName, String icon) {
        db.execSQL("update table_group set icon = ? where group_name = ?", new Object[]{icon, groupName});
    }

    /**
     * Renames the group and its member links together. Returns false when another group already
     * has the new name; keeping the same name succeeds without a change.
     */
    public boolean updateGroupName(String oldName, String newName) {
        if (newName.equals(oldName)) {
            return true;
        }
        if (isGroupExist(newName)) {
            Log.e(TAG, "updateGroupName() - " + newName + " already exists");
            return false;
        }
        db.execSQL("update table_group set group_name = ? where group_name = ?", new Object[]{newName, oldName});
        db.execSQL("update table_relation set group_name = ? where group_name = ?", new Object[]{newName, oldName});
        return true;
    }

    /** Removes the group and its member links; the lights themselves stay. */
    public void deleteGroup(String name) {
        db.execSQL("delete from table_relation where group_name = ?", new Object[]{name});
        db.execSQL("delete from table_group where group_name = ?", new Object[]{name});
    }

    public void close() {
        db.close();
        dbHelper.close();
    }

    private boolean isGroupExist(String name) {
        Cursor cursor = db.rawQuery("select _id from table_group where group_name = ?", new String[]{String.valueOf(name)});
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    private GroupEntity readGroup(Cursor cursor) {
        GroupEntity group = new GroupEntity();
        group.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        group.setName(cursor.getString(cursor.getColumnIndex("group_name")));
        group.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
        return group;
    }
}
