/*
 * Writes !isKeep into the private mShowing field declared by the dialog's superclass, through
 * reflection, and then calls dismiss; any lookup or access failure is only printed.
 */
package com.galvotix.blelight.utils;

import android.content.DialogInterface;

import java.lang.reflect.Field;

public class DialogUtil {

	public static void keepDailog(DialogInterface dialog, boolean isKeep) {
		Field field = null;
		try {
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, !isKeep);
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
