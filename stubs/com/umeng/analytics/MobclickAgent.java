/*
 * Stand-in for the Umeng analytics SDK, whose served versions no longer have updateOnlineConfig.
 * It only logs each call with android.util.Log and sends nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context){
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context){
		Log.i(TAG, "onPause " + context.getClass().getName());
	}

	public static void updateOnlineConfig(Context context){
		Log.i(TAG, "updateOnlineConfig " + context.getClass().getName());
	}
}
