/*
 * Shared helpers that return app folder paths, device and package information, and system
 * settings. They also format times and coordinates and read, write, copy, delete, measure and hash
 * files. Almost every helper is a stand-alone static call. Most file helpers create parent folders
 * first and report errors with a return value instead of throwing.
 */
package com.britelix.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 公共工具: 应用目录, 文件, 版本信息, 时间与 GPS 格式.
 */
public class MainUtils {

	/** 相册目录 (外部存储 DCIM 下) */
	public static final String MEDIA_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + Environment.DIRECTORY_DCIM + File.separator + "UCam";

	/**
	 * Internal cache directory; the other paths below are subfolders of the internal files
	 * directory.
	 */
	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getCacheVideoPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + "videocache";
	}

	public static String getDownLoadPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + "download";
	}

	public static String getUpdatePath(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + "update";
	}

	public static String getDataPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + File.separator + "data";
	}

	/** UCam 网络参数文件 */
	public static String getNetParamFile(Context context) {
		return getDataPath(context) + File.separator + "netparam.ini";
	}

	public static String getSN(Context context) {
		// ANDROID_ID is returned as "" when it is null.
		String sn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return sn == null ? "" : sn;
	}

	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Needs phone-state permission. Any exception from the call is turned into "".
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			// 没有权限 (Android 10 起不再提供)
			return "";
		}
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		// "" when the package info or its version name is missing.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getProperty(String key, String defaultValue) {
		// Returns defaultValue when the system property is not set.
		return SystemProperties.get(key, defaultValue);
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isZh(Context context) {
		// True for any Chinese language setting, such as "zh" with any region.
		return context.getResources().getConfiguration().locale.getLanguage().startsWith("zh");
	}

	/** 秒数显示为 mm:ss 或 h:mm:ss */
	public static String makeTimeString(Context context, long secs) {
		if (secs >= 3600) {
			// For example 3725 s gives "1:02:05", and 125 s gives "02:05".
			return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
		}
		return String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
	}

	/** 解析 "yyyy-MM-dd HH:mm:ss" (format 为 null 时) 格式的时间, 失败时返回当前时间 */
	public static Date parseServerTime(String time, String format) {
		// A null format means the server pattern. A parse failure returns the current time, so bad
		// input looks the same as a valid "now".
		SimpleDateFormat sdf = new SimpleDateFormat(format == null ? "yyyy-MM-dd HH:mm:ss" : format, Locale.US);
		try {
			return sdf.parse(time);
		} catch (Exception e) {
			return new Date();
		}
	}

	/** 经度: E/W 度.分.秒 */
	public static String changeLon(double lon) {
		// For example 116.5 gives "E116.30.00", and -0.5 gives "W000.30.00".
		return (lon < 0 ? "W" : "E") + toDms(Math.abs(lon), "%03d");
	}

	/** 纬度: N/S 度.分.秒 */
	public static String changeLat(double lat) {
		return (lat < 0 ? "S" : "N") + toDms(Math.abs(lat), "%02d");
	}

	private static String toDms(double value, String degreeFormat) {
		// Rounds to whole seconds before splitting. For example 39.9999 × 3600 = 143999.64 →
		// 144000 → "40.00.00".
		long secs = Math.round(value * 3600);
		return String.format(Locale.US, degreeFormat + ".%02d.%02d", secs / 3600, secs / 60 % 60, secs % 60);
	}

	public static void saveJsonText(String path, String text) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// Overwrites any existing file. Failures are only logged.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 读取文件内容, 文件不存在时返回 "" */
	public static String getJsonText(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length, and the loop reads until it is full or the
			// stream ends.
			byte[] data = new byte[(int) file.length()];
			int len = 0;
			while (len < data.length) {
				int n = in.read(data, len, data.length - len);
				if (n < 0) {
					break;
				}
				len += n;
			}
			return new String(data, 0, len, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** 删除文件或整个目录 */
	public static void deleteFile(File file) {
		// listFiles returns null for plain files, which ends the recursion. Children go first
		// because a folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static long getFileSize(File file) {
		// A plain file gives its own length. A folder gives the sum of its contents, counted
		// recursively.
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFileSize(child);
		}
		return size;
	}

	/** 目录中只保留最新的 max 个文件 */
	public static void deleteCacheFiles(String dir, int max) {
		File[] files = new File(dir).listFiles();
		if (files == null || files.length <= max) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Newest first, so the entries from index max on are the oldest. A folder counts
				// as one entry and is deleted whole.
				return Long.compare(f2.lastModified(), f1.lastModified());
			}
		});
		for (int i = max; i < files.length; i++) {
			deleteFile(files[i]);
		}
	}

	public static void getAllFiles(String dir, List<File> fileList) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Descends into subfolders and appends only plain files, so fileList keeps
				// whatever it held before.
				getAllFiles(file.getAbsolutePath(), fileList);
			} else {
				fileList.add(file);
			}
		}
	}

	public static boolean copyFile(String src, String dst) {
		File dstFile = new File(dst);
		dstFile.getParentFile().mkdirs();
		// Overwrites dst. Both streams are closed even after an error.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dstFile)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String bytesToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Two uppercase hex digits per byte. The & 0xff turns a negative byte such as -1 into
			// 255, giving "FF".
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** 比较文件的 MD5, 文件不存在时为 false */
	public static boolean checkMd5(String path, String md5) {
		File file = new File(path);
		if (!file.isFile() || md5 == null) {
			return false;
		}
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				digest.update(buf, 0, n);
			}
			// The expected value is trimmed and compared without case, so "ab12..." matches
			// "AB12...".
			return bytesToHexString(digest.digest()).equalsIgnoreCase(md5.trim());
		} catch (Exception e) {
			return false;
		}
	}

	/** 网络是否能访问 url (阻塞) */
	public static boolean checkInternet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// getResponseCode sends a GET and waits up to 5 s to connect and 5 s to read. Only
			// status 200 counts as reachable.
			int code = conn.getResponseCode();
			conn.disconnect();
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			return false;
		}
	}
}
