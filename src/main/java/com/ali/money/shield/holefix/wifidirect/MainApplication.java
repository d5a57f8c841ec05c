/*
 * Reads the CHANNEL meta-data of the app's own manifest once at startup into a static field, which
 * getChannel returns.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 应用入口，保存清单中的渠道号
 *
 */
public class MainApplication extends Application {

	private static String channel;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Null when the key is missing or not a string; SystemUtils.getChannel maps that
				// to default.
				channel = info.metaData.getString("CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * 渠道号，来自清单的meta-data
	 */
	public static String getChannel() {
		return channel;
	}
}
