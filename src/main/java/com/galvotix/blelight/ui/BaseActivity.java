/*
 * Base for activities that tracks whether the whole app has gone to the background and switches
 * the shared BLE service between reconnect mode and foreground-notification mode. When onStop
 * finds the process no longer in the foreground, it starts a 30 s one-shot timer, clears the
 * static isActive, stops the service's reconnect timer and promotes the service with the main
 * notification. onResume reverses this whenever isActive is false. When the timer fires it only
 * logs if the app is still in the background, then disposes of itself.
 */
package com.galvotix.blelight.ui;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvotix.blelight.MainActivity;
import com.galvotix.blelight.R;
import com.galvotix.blelight.utils.NotificationUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {
	private static final int DELAY = 30000;
	private Timer mTimer = null;
	/**
	 * It is static, so it is shared by every subclass; because it starts false, the first onResume
	 * after launch also takes the foreground branch.
	 */
	public static boolean isActive;// 可见为true，不可见为false

	// Synchronized: the timer's own thread also calls stopTimer.
	protected synchronized void startTimer() {
		// The null check turns repeated calls into no-ops while a timer is pending.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!isActive) {
						Log.e("BaseActivity", "退到后台30s后仍处于后台");
					}
					// Clearing mTimer here lets the next trip to the background schedule a fresh
					// timer.
					stopTimer();
				}
			}, DELAY);
		}
	}

	protected synchronized void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void showAlertDialog(int messageResId, int okResId,
			DialogInterface.OnClickListener onOk,
			DialogInterface.OnClickListener onCancel) {
		// With setCancelable(false), back presses and outside touches do not dismiss the dialog,
		// so only the two buttons close it.
		new AlertDialog.Builder(this)
				.setMessage(messageResId)
				.setPositiveButton(okResId, onOk)
				.setNegativeButton(R.string.dialog_cancel, onCancel)
				.setCancelable(false).create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop also runs when another of the app's own activities covers this one, so the
		// process check tells that case apart from leaving the app.
		if (!isAppOnForeground()) {
			Log.w("BaseActivity", "进入后台");
			startTimer();
			isActive = false;
			if (MainActivity.mLeService != null) {
				MainActivity.mLeService.stopReconnTimer();
				Notification notification = NotificationUtil
						.getMainNotification(this);
				MainActivity.mLeService.startForeground(NotificationUtil.NOTIFICATION_MAIN_ID, notification);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isActive) { /* 上一次退到后台 */
			Log.i("BaseActivity", "进入前台");
			stopTimer();
			isActive = true;
			if (MainActivity.mLeService != null) {
				MainActivity.mLeService.stopForeground(true);
				MainActivity.mLeService.startReconnTimer();
			}
		}
	}

	/**
	 * 
	 * @return true-程序处于前台
	 */
	protected boolean isAppOnForeground() {
		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Only the app's own process at IMPORTANCE_FOREGROUND counts; any other importance,
			// such as visible, makes this return false.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
