/*
 * Writes each event to the log at INFO, followed by its properties in HashMap's {key=value} form.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.util.Log;

import java.util.HashMap;

/**
 * 使用统计：把事件及其属性写入日志
 *
 */
public class UsageTracker {

	private static final String TAG = "UsageTracker";

	public static void trackEventWithProperties(String event, HashMap<String, String> props) {
		Log.i(TAG, event + " " + props);
	}
}
