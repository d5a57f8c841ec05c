/*
 * Runs commands as root: it starts su, writes each command and then exit to its stdin, and reads
 * its stdout to the end.
 */
package com.ali.money.shield.holefix.wifidirect;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过su以ROOT权限执行命令
 *
 */
public class RootShell {

	/**
	 * @return 大于0：su授予了ROOT权限；0：没有ROOT权限
	 */
	public static int getRootState(Context context) {
		String output = run("id");
		// When su cannot start, the output is null, which also gives 0.
		return output != null && output.contains("uid=0") ? 1 : 0;
	}

	/**
	 * 在su中依次执行命令
	 *
	 * @return 命令的输出，无法执行su时为null
	 */
	public static String run(String... commands) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream stdin = process.getOutputStream();
			for (String command : commands) {
				stdin.write((command + "\n").getBytes("UTF-8"));
			}
			// exit ends the shell, so stdout reaches its end and the read loop stops.
			stdin.write("exit\n".getBytes("UTF-8"));
			stdin.close();

			InputStream stdout = process.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = stdout.read(buffer)) > 0) {
				output.write(buffer, 0, count);
			}
			process.waitFor();
			return output.toString("UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
