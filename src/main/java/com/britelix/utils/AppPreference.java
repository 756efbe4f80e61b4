/*
 * Wraps one private SharedPreferences file with typed getters and setters for user, server, device
 * and GPS settings. Each call reopens the file through sp(). sp() prefers the process's current
 * Application and falls back to the context saved by initUCamPreference. A missing key reads as ""
 * for strings and as the stated default for other types. Writes use apply(), so they are visible
 * in memory at once and reach disk in the background.
 */
package com.britelix.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置, 保存在 SharedPreferences 中.
 * get() 在 initUCamPreference 之前也可用: 总是打开进程的 Application 的同一个文件.
 */
public class AppPreference {

	private static final String PREF_NAME = "ucam_preference";

	/**
	 * These strings are the keys stored in the file. Changing one makes values saved earlier
	 * unreadable.
	 */
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_USER_TOKEN = "user_token";
	private static final String KEY_USER_IMG = "user_img";
	private static final String KEY_USER_NICKNAME = "user_nickname";
	private static final String KEY_USER_CITY = "user_city";
	private static final String KEY_CUR_DEVICE_MODE = "cur_device_mode";
	private static final String KEY_SERVER_NAME = "server_name";
	private static final String KEY_SERVER_ADDR = "server_addr";
	private static final String KEY_SERVER_PORT = "server_port";
	private static final String KEY_UDP_PORT = "udp_port";
	private static final String KEY_VIDEO_MODE = "video_mode";
	private static final String KEY_HWACCEL = "hwaccel";
	private static final String KEY_GPCAM_LAST_DEVICE = "gpcam_last_device";
	private static final String KEY_GPCAM_DEVICE_ID = "gpcam_device_id";
	private static final String KEY_GPCAM_VERSION = "gpcam_version";
	private static final String KEY_GPCAM_BIND_DEVICE = "gpcam_bind_device";
	private static final String KEY_SUPPORT_1080 = "support_1080";
	private static final String KEY_SUPPORT_UPLOADPIC = "support_uploadpic";
	private static final String KEY_LAST_GPS_LAT = "last_gps_lat";
	private static final String KEY_LAST_GPS_LON = "last_gps_lon";

	/** 设备连接后重新查询设备支持的功能 */
	public static boolean bUpdateSupport = false;

	/**
	 * Created at class load, so get() never returns null.
	 */
	private static AppPreference sInstance = new AppPreference();

	private Context mContext;

	private AppPreference() {
	}

	public static void initUCamPreference(Context context) {
		// Only the application context is kept, so no activity is held by this singleton.
		sInstance.mContext = context.getApplicationContext();
	}

	public static AppPreference get() {
		return sInstance;
	}

	/** 进程的 Application 先于任何 Activity 和 Service 存在, 所以 initUCamPreference 之前也能读写 */
	private SharedPreferences sp() {
		// currentApplication returns null before the process's Application exists. mContext is
		// used then, so at least one of the two must be set.
		Context context = ActivityThread.currentApplication();
		if (context == null) {
			context = mContext;
		}
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private String getString(String key) {
		// A missing key gives "", not null.
		return sp().getString(key, "");
	}

	private void putString(String key, String value) {
		// Each setter does its own edit and apply. Several setters in a row are separate writes.
		sp().edit().putString(key, value).apply();
	}

	public String getUserId() {
		return getString(KEY_USER_ID);
	}

	public void setUserId(String id) {
		putString(KEY_USER_ID, id);
	}

	public String getUserName() {
		return getString(KEY_USER_NAME);
	}

	public void setUserName(String name) {
		putString(KEY_USER_NAME, name);
	}

	public String getUserToken() {
		return getString(KEY_USER_TOKEN);
	}

	public void setUserToken(String token) {
		putString(KEY_USER_TOKEN, token);
	}

	public String getUserImg() {
		return getString(KEY_USER_IMG);
	}

	public void setUserImg(String img) {
		putString(KEY_USER_IMG, img);
	}

	public void setUserNickName(String name) {
		putString(KEY_USER_NICKNAME, name);
	}

	public String getUserCity() {
		return getString(KEY_USER_CITY);
	}

	public void setUserCity(String city) {
		putString(KEY_USER_CITY, city);
	}

	/** 0 无设备, 1 UCam, 2 GPCam */
	public int getCurDeviceMode() {
		return sp().getInt(KEY_CUR_DEVICE_MODE, 0);
	}

	public void setCurDeviceMode(int mode) {
		sp().edit().putInt(KEY_CUR_DEVICE_MODE, mode).apply();
	}

	public void setServerAddrPort(String name, String addr, String port) {
		// All three values go in one editor, so they are applied together.
		sp().edit().putString(KEY_SERVER_NAME, name).putString(KEY_SERVER_ADDR, addr)
				.putString(KEY_SERVER_PORT, port).apply();
	}

	public String getServerAddr() {
		return getString(KEY_SERVER_ADDR);
	}

	public String getServerPort() {
		return getString(KEY_SERVER_PORT);
	}

	public int getUDPPort() {
		// 9500 is returned until a port has been saved.
		return sp().getInt(KEY_UDP_PORT, 9500);
	}

	public void setUDPPort(int port) {
		sp().edit().putInt(KEY_UDP_PORT, port).apply();
	}

	public int getVideoMode() {
		return sp().getInt(KEY_VIDEO_MODE, 0);
	}

	public void setVideoMode(int mode) {
		sp().edit().putInt(KEY_VIDEO_MODE, mode).apply();
	}

	/** 硬件解码: 1 打开, 0 关闭 (播放参数 video_hwaccel=) */
	public int getHwaccel() {
		// Stored as a boolean and returned as 1 or 0.
		return sp().getBoolean(KEY_HWACCEL, false) ? 1 : 0;
	}

	public void setHwaccel(boolean hwaccel) {
		sp().edit().putBoolean(KEY_HWACCEL, hwaccel).apply();
	}

	public String getGpCamLastDevice() {
		return getString(KEY_GPCAM_LAST_DEVICE);
	}

	public void setGpCamLastDevice(String mac) {
		putString(KEY_GPCAM_LAST_DEVICE, mac);
	}

	public String getGpCamDeviceId() {
		return getString(KEY_GPCAM_DEVICE_ID);
	}

	public void setGpCamDeviceId(String id) {
		putString(KEY_GPCAM_DEVICE_ID, id);
	}

	public String getGpCamVersion() {
		return getString(KEY_GPCAM_VERSION);
	}

	public void setGpCamVersion(String version) {
		putString(KEY_GPCAM_VERSION, version);
	}

	public String getGpCamBindDevice() {
		return getString(KEY_GPCAM_BIND_DEVICE);
	}

	public void setGpCamBindDevice(String device) {
		putString(KEY_GPCAM_BIND_DEVICE, device);
	}

	public boolean getSupport1080() {
		return sp().getBoolean(KEY_SUPPORT_1080, false);
	}

	public void setSupport1080(boolean support) {
		sp().edit().putBoolean(KEY_SUPPORT_1080, support).apply();
	}

	public boolean getSupportUploadpic() {
		return sp().getBoolean(KEY_SUPPORT_UPLOADPIC, false);
	}

	public void setSupportUploadpic(boolean support) {
		sp().edit().putBoolean(KEY_SUPPORT_UPLOADPIC, support).apply();
	}

	public void saveLastGps(float lat, float lon) {
		// Both coordinates go in one edit. They are stored as float, which keeps about 7
		// significant digits.
		sp().edit().putFloat(KEY_LAST_GPS_LAT, lat).putFloat(KEY_LAST_GPS_LON, lon).apply();
	}

	public float getLastGpsLat() {
		// 0 is returned when no position has been saved.
		return sp().getFloat(KEY_LAST_GPS_LAT, 0);
	}

	public float getLastGpsLon() {
		return sp().getFloat(KEY_LAST_GPS_LON, 0);
	}
}
