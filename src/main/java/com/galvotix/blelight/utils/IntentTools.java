/*
 * Builds a launcher-home intent and brings this app's task back to the foreground. takeAppToFront
 * does nothing if the first running process is this package at foreground importance. Otherwise it
 * scans recent tasks whose base intent resolves to this package, then moves each such live task
 * forward or starts it again from its base intent.
 */
package com.galvotix.blelight.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class IntentTools {
    private static final String TAG = "IntentTools";

    /**
     * 返回桌面的Intent
     */
    public static Intent startHomeActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    public static void takeAppToFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am.getRunningAppProcesses();
        // The check uses only the first entry of the running-process list.
        ActivityManager.RunningAppProcessInfo topProcess = processes.get(0);
        if (topProcess.processName.equals(context.getPackageName()) &&
                topProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Log.i(TAG, "App已在前台");
        } else {
            Log.i(TAG, "准备从RecentTask中获取当前项目的Activity");
            List<ActivityManager.RecentTaskInfo> tasks =
                    am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            PackageManager pm = context.getPackageManager();
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RecentTaskInfo task = tasks.get(i);
                Intent intent = new Intent(task.baseIntent);
                // Copies the base intent, clears RESET_TASK_IF_NEEDED and adds NEW_TASK, because
                // the launch may come from a non-activity context.
                intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                // Each task is matched by resolving its intent and comparing the activity's
                // package with this app's package name.
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo != null &&
                        resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    // A non-negative id means the task is still running, so it is moved forward.
                    // Otherwise the activity is started again from the base intent, marked as
                    // launched from history.
                    if (task.id >= 0) {
                        am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        Log.i(TAG, "把历史栈移动到前台");
                    } else {
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY |
                                    Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            context.startActivity(intent);
                            Log.i(TAG, "通过原始的intent启动");
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "无法从历史任务栈中获取活动");
                        }
                    }
                }
            }
        }
    }
}
