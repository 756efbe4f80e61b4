/*
 * Exercises several small utilities in separate cases: the ActivityManager singleton's finish
 * calls, IniUtils reading and rewriting a file, and the Deque's two ends. It also covers
 * BitmapUtils saving and thumbnailing, with ImageMemoryCache holding the result. Files go under
 * MainUtils' cache folders.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** ActivityManager, IniUtils, Deque, BitmapUtils, ImageMemoryCache */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** 退出登录/升级固件后只留下指定的 Activity */
	@Test
	public void finishOthersActivity() {
		// ListActivity serves only as a class distinct from Activity, so finishOthersActivity can
		// be told which one to keep.
		Activity keep = Robolectric.buildActivity(ListActivity.class).setup().get();
		Activity other = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityManager.get().addActivity(keep);
		ActivityManager.get().addActivity(other);
		// Both activities are registered on the shared manager, and only the one whose class
		// differs from the given one is finished.
		ActivityManager.get().finishOthersActivity(ListActivity.class);
		assertTrue(other.isFinishing());
		assertFalse(keep.isFinishing());
		ActivityManager.get().finishActivity(keep);
		assertTrue(keep.isFinishing());
	}

	/** UCam 网络参数文件: 改写的键替换旧值, 其他内容保留 */
	@Test
	public void iniKeepsOtherEntries() throws Exception {
		String path = MainUtils.getNetParamFile(mContext);
		IniUtils ini = new IniUtils(path);
		ini.set("net", "port", 9500);
		ini.set("sys", "sn", "old");
		assertTrue(ini.save());

		// A new instance reads the file saved above. The port entry must survive although this
		// pass never sets it, "sn" is replaced, and "vercode" is appended to its section.
		ini = new IniUtils(path);
		ini.set("sys", "sn", "abc");
		ini.set("sys", "vercode", 3);
		ini.save();
		String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		// The exact text shows that sections and keys keep the order they were first set, one
		// key=value per line with "\n" endings.
		assertEquals("[net]\nport=9500\n[sys]\nsn=abc\nvercode=3\n", text);
	}

	/** 缩略图加载队列: 新请求放在头部先处理, 空时返回 null */
	@Test
	public void dequeOrder() {
		// Three items go into a deque built with 2, and all three come back. After addLast a,
		// addFirst b and addFirst c, the order from head to tail is c, b, a.
		Deque<String> deque = new Deque<>(2);
		deque.addLast("a");
		deque.addFirst("b");
		deque.addFirst("c");
		assertEquals("a", deque.pollLast());
		assertEquals("c", deque.pollFirst());
		assertEquals("b", deque.pollFirst());
		// Once the deque is empty, polling gives null rather than throwing.
		assertNull(deque.pollFirst());
	}

	/** 下载的图片保存后可作缩略图读出并进入内存缓存; 下载失败 (null) 时不保存 */
	@Test
	public void saveAndCacheBitmap() {
		String path = MainUtils.getCachePath(mContext) + "/thumb/1.jpgs";
		assertNull(BitmapUtils.createPictureThumbnail(path, 128, 128));
		// A null bitmap is refused and leaves no file behind.
		assertFalse(BitmapUtils.saveBitmap(path, null, 50, 50, 40));
		assertFalse(new File(path).exists());

		assertTrue(BitmapUtils.saveBitmap(path, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), false));
		Bitmap thumb = BitmapUtils.createPictureThumbnail(path, 16, 16);
		ImageMemoryCache.get().addBitmapToMemory(path, thumb);
		// assertSame requires the cache to hand back the very instance stored under the path key.
		assertSame(thumb, ImageMemoryCache.get().getBitmapFromMemory(path));
		ImageMemoryCache.get().clearCache();
		assertNull(ImageMemoryCache.get().getBitmapFromMemory(path));
	}
}
