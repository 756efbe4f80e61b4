/*
 * Checks MainUtils' file and formatting helpers against Robolectric's application folders. The
 * write helper creates files under the cache and data paths, and those files feed the MD5 check,
 * cache trimming, recursive size and delete, and the JSON cache round trip. Other cases check
 * where the folder getters point and the text produced for GPS coordinates and durations.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainUtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Creates missing parent folders before writing, so tests can place files at any depth. It
	 * returns the same File so calls can be chained, as with setLastModified.
	 */
	private static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/** 固件和安装包的校验: 文件不存在或内容不同时为 false */
	@Test
	public void checkMd5() throws Exception {
		File file = write(new File(MainUtils.getCachePath(mContext), "gpcamver/fw.bin"), "abc");
		// The expected digest is the MD5 of the three bytes "abc". The upper-case copy on the next
		// line shows the comparison ignores hex case.
		assertTrue(MainUtils.checkMd5(file.getPath(), "900150983cd24fb0d6963f7d28e17f72"));
		assertTrue(MainUtils.checkMd5(file.getPath(), "900150983CD24FB0D6963F7D28E17F72"));
		assertFalse(MainUtils.checkMd5(file.getPath(), "00000000000000000000000000000000"));
		// A path that does not exist yields false rather than an exception.
		assertFalse(MainUtils.checkMd5(file.getPath() + ".missing", "900150983cd24fb0d6963f7d28e17f72"));
	}

	/** 启动时清理缓存: 只留下最新的 max 个 */
	@Test
	public void deleteCacheFilesKeepsNewest() throws Exception {
		File dir = new File(MainUtils.getCachePath(mContext), "icon");
		for (int i = 0; i < 5; i++) {
			// Modification times rise with i, from 1000000 for file 0 up to 5000000 for file 4, so
			// with max 3 the two oldest, 0 and 1, are removed.
			write(new File(dir, i + ".jpgs"), "x").setLastModified(1000000L * (i + 1));
		}
		MainUtils.deleteCacheFiles(dir.getPath(), 3);
		String[] left = dir.list();
		// File.list returns names in no fixed order, so they are sorted before comparing.
		Arrays.sort(left);
		assertEquals(Arrays.asList("2.jpgs", "3.jpgs", "4.jpgs"), Arrays.asList(left));
	}

	/** JSON 缓存: 保存时创建目录, 没有缓存时读出 "" */
	@Test
	public void jsonCacheRoundTrip() {
		String path = MainUtils.getCachePath(mContext) + "/new/userinfo.json";
		// Read before anything was saved: the missing file, and its missing "new" folder, give an
		// empty string.
		assertEquals("", MainUtils.getJsonText(path));
		MainUtils.saveJsonText(path, "{\"author_name\":\"测试\"}");
		assertEquals("{\"author_name\":\"测试\"}", MainUtils.getJsonText(path));
	}

	/** 相册在外部存储的 DCIM 下, 其他目录在应用自己的目录下 */
	@Test
	public void folders() {
		File media = new File(MainUtils.MEDIA_FOLDER);
		assertTrue(media.isAbsolute());
		assertEquals(Environment.DIRECTORY_DCIM, media.getParentFile().getName());
		String appDir = mContext.getApplicationInfo().dataDir;
		for (String path : new String[] {MainUtils.getCachePath(mContext), MainUtils.getCacheVideoPath(mContext),
				MainUtils.getDownLoadPath(mContext), MainUtils.getUpdatePath(mContext), MainUtils.getDataPath(mContext)}) {
			assertTrue(path, path.startsWith(appDir));
		}
	}

	/** 删除整个目录 (清除缩略图) 和统计大小 */
	@Test
	public void deleteFileIsRecursive() throws Exception {
		File dir = new File(MainUtils.getDataPath(mContext), "PhotoThumbnail");
		write(new File(dir, "a/b.jpg"), "1234");
		write(new File(dir, "c.jpg"), "56");
		// The total is 4 bytes in the nested a/b.jpg plus 2 in c.jpg, which is 6, so the size
		// includes subfolders.
		assertEquals(6, MainUtils.getFileSize(dir));
		MainUtils.deleteFile(dir);
		assertFalse(dir.exists());
	}

	/** 发给记录仪的 GPS 文字: 度.分.秒 */
	@Test
	public void gpsText() {
		// Fractions become minutes and seconds: 0.5 degree is 30 minutes, and 0.545 degree is 32.7
		// minutes, which gives 32 minutes and 42 seconds.
		assertEquals("E113.30.00", MainUtils.changeLon(113.5));
		assertEquals("N22.32.42", MainUtils.changeLat(22.545));
		// A negative longitude becomes W with the sign dropped and the degrees padded to three
		// digits. Here 0.01 degree is 0.6 minute, which gives 00 minutes and 36 seconds.
		assertEquals("W001.00.36", MainUtils.changeLon(-1.01));
	}

	@Test
	public void makeTimeString() {
		// Under an hour, 65 seconds prints as two-digit minutes and seconds. From one hour on, the
		// hours lead without padding, so 3601 gives 1:00:01.
		assertEquals("01:05", MainUtils.makeTimeString(mContext, 65));
		assertEquals("1:00:01", MainUtils.makeTimeString(mContext, 3601));
	}
}
