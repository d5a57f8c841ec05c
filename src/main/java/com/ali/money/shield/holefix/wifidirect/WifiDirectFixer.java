/*
 * Deletes the Wi-Fi Direct permission file under the system root through RootShell, then reports
 * success by checking that the file is gone.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 以ROOT权限删除WifiDirect的权限文件，使系统不再提供该功能
 *
 */
public class WifiDirectFixer {

	public static boolean removeWifiDirectPermission(Context context) {
		File root = Environment.getRootDirectory();
		File permission = new File(root, "etc/permissions/android.hardware.wifi.direct.xml");
		// 先把系统分区挂载为可写，再删除权限文件
		RootShell.run("mount -o remount,rw " + root.getAbsolutePath(),
				"rm \"" + permission.getAbsolutePath() + "\"");
		// Success is judged by the file, not by the shell output.
		return !permission.exists();
	}
}
