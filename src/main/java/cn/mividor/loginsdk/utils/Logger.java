/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package cn.mividor.loginsdk.utils;

import android.util.Log;

public class Logger {
	public static final String TAG = "GYYX_KEY";
	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
