/*
 * Routes log calls through the UCamClient singleton to its native logger, mapping v, d, i, w and e
 * to levels 0 to 4; the first call creates the client.
 */
package com.britelix.carcamera.ucamclient;

public class Log {
	public static void i(String TAG, String msg) {
		UCamClient.get().sendLog(2, TAG, msg);
	}
	
	public static void e(String TAG, String msg) {
		UCamClient.get().sendLog(4, TAG, msg);
	}
	
	public static void v(String TAG, String msg) {
		UCamClient.get().sendLog(0, TAG, msg);
	}
	
	public static void w(String TAG, String msg) {
		UCamClient.get().sendLog(3, TAG, msg);
	}
	
	public static void d(String TAG, String msg) {
		UCamClient.get().sendLog(1, TAG, msg);
	}
}
