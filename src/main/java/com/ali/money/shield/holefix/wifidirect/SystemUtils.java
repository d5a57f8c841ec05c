/*
 * Static helpers for the channel name of the package file, free external storage, package lookup,
 * copying from assets, and a flag recording that the bundled package has been copied out.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 系统相关的工具方法
 *
 */
public class SystemUtils {

	/** 扫描时复制到存储卡的默认安装包是否准备好 */
	private static volatile boolean defaultApkReady = false;

	/**
	 * 安装包名中的渠道号，没有渠道时为default
	 */
	public static String getChannel(String channel) {
		// Null or empty gives default; any other value, such as abc, is returned unchanged.
		return channel == null || channel.length() == 0 ? "default" : channel;
	}

	/**
	 * 存储卡的可用空间（字节）
	 */
	public static long getAvailableStorageBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long multiply avoids int overflow: 16384 available blocks of 4096 bytes give
		// 67108864 bytes, which is 64 MiB.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void setDefaultApkReady(boolean ready) {
		// The field is volatile, so a write on one thread is seen by a later read on another.
		defaultApkReady = ready;
	}

	public static boolean hasLocalApk() {
		return defaultApkReady;
	}

	/**
	 * 把assets中的文件复制到指定目录
	 */
	public static void copyAsset(Context context, String assetName, String fileName, String dirPath) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			// Overwrites any existing file; the folder must already exist.
			FileOutputStream out = new FileOutputStream(new File(dirPath, fileName));
			try {
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
