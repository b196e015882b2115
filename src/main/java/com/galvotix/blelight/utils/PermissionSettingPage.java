package com.galvotix.blelight.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens the system settings page of this app, where the user can grant denied permissions.
 */
public class PermissionSettingPage {
    private static final String TAG = "PermissionSettingPage";

    /**
     * @param newTask start the settings page in a new task. A context that is not an activity
     *                always needs one.
     * @return false when no settings screen could be opened
     */
    public static boolean start(Context context, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start() - no app details screen, opening the settings list", e);
        }
        // Some systems have no per-app details screen; the general settings list is the fallback.
        Intent fallback = new Intent(Settings.ACTION_SETTINGS);
        fallback.setFlags(intent.getFlags());
        try {
            context.startActivity(fallback);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "start() - no settings screen", e);
            return false;
        }
    }
}
