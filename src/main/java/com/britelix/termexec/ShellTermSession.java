/*
 * Keeps one long-lived "sh" process. exec writes each command to its stdin as a line, and a daemon
 * thread reads the merged output and logs it line by line. The constructor starts both, and the
 * session is usable only while isRunning is true. After finish kills the process, exec does
 * nothing.
 */
package com.britelix.termexec;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 常驻的shell会话：exec写入一条命令(如"ip neigh", 刷新热点上设备的邻居表), 输出由读线程读取。
 */
public class ShellTermSession {
	private static final String TAG = "Hz-ShellTermSession";
	private Process mProcess;
	private OutputStream mInput;

	public ShellTermSession(Context context) {
		try {
			// Merging stderr into stdout lets the single reader drain both streams, so error
			// output also ends up in the log.
			mProcess = new ProcessBuilder("sh").redirectErrorStream(true).start();
			mInput = mProcess.getOutputStream();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
			Thread readThread = new Thread("ShellTermSession") {
				public void run() {
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							Log.d(TAG, line);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// As a daemon, the reader does not keep the process alive. It also ends by itself when
			// readLine returns null after the shell exits.
			readThread.setDaemon(true);
			readThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			// A null process makes isRunning false, so every later exec call is ignored.
			mProcess = null;
		}
	}

	public void exec(String command) {
		if (!isRunning()) {
			return;
		}
		try {
			// The trailing newline makes the shell run the line, and flush pushes it to the
			// process at once instead of leaving it buffered.
			mInput.write((command + "\n").getBytes());
			mInput.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isRunning() {
		return mProcess != null && mProcess.isAlive();
	}

	public void finish() {
		if (mProcess != null) {
			mProcess.destroy();
		}
	}
}
