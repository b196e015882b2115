/*
 * Keeps the play mode in the private preferences file named by Constants.SETTINGS. Every write
 * commits synchronously before returning.
 */
package com.galvotix.blelight.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvotix.blelight.constant.Constants;
import com.galvotix.blelight.entity.Music;

public class SharedPreferencesUtil {

    private SharedPreferences.Editor editor;
    private SharedPreferences sp;


    public SharedPreferencesUtil(Context context) {
        sp = context.getSharedPreferences(Constants.SETTINGS, Context.MODE_PRIVATE);
        // One editor serves all writes made through this object.
        editor = sp.edit();
    }

    private final String KEY_PLAY_MODE = "play_mode";

    public void setPlayMode(int mode) {
        editor.putInt(KEY_PLAY_MODE, mode);
        editor.commit();
    }

    public int getPlayMode() {
        // Defaults to PLAY_LOOPING when nothing is stored or after clear().
        return sp.getInt(KEY_PLAY_MODE, Music.PLAY_LOOPING);
    }

    /**
     * 清除所有数据
     */
    public void clear() {
        // Removes every key in this preferences file, not only the play mode.
        editor.clear();
        editor.commit();
    }

}
