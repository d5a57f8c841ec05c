/*
 * Reports whether the package manager lists the Wi-Fi Direct system feature as present on this
 * device.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查设备是否支持WifiDirect（存在漏洞）
 *
 */
public class WifiDirectChecker {

	public static boolean isWifiDirectSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
	}
}
