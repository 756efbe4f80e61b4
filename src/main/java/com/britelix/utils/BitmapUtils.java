/*
 * Loads picture files as down-sampled bitmaps and writes bitmaps or raw JPEG bytes to files,
 * creating parent folders as needed. Compressed bitmaps go through a temporary file that is then
 * renamed.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片的读取, 缩略和保存.
 */
public class BitmapUtils {

	/** 读取图片, 缩小到不超过 width x height, 文件不存在时返回 null */
	public static Bitmap createPictureThumbnail(String path, int width, int height) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, with no pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// The sample doubles while both halved sides stay at least the target, so the result is
		// never smaller than width x height. For example, 4000x3000 with a 1000x750 target: 2 fits
		// (2000x1500), 4 fits (1000x750), 8 does not (500x375), so the sample is 4 and the result
		// is 1000x750.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 保存图片, png 为 false 时保存为 jpg */
	public static boolean saveBitmap(String path, Bitmap bitmap, boolean png) {
		return compress(path, bitmap, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
	}

	/** 缩放到 width x height 后保存为 jpg */
	public static boolean saveBitmap(String path, Bitmap bitmap, int width, int height, int quality) {
		if (bitmap == null) {
			return false;
		}
		// The target size is used as given, so the aspect ratio can change.
		return compress(path, Bitmap.createScaledBitmap(bitmap, width, height, true),
				Bitmap.CompressFormat.JPEG, quality);
	}

	private static boolean compress(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return false;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		// 先写临时文件再改名, 其他线程不会读到写了一半的图片
		File tmp = new File(path + ".tmp");
		boolean ok;
		try (OutputStream out = new FileOutputStream(tmp)) {
			ok = bitmap.compress(format, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// True only when both the compression and the rename succeed.
		return ok && tmp.renameTo(file);
	}

	/** 保存 jpg 数据 */
	public static boolean savejpgfile(String path, byte[] data, int len) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		// Writes the first len bytes straight to the final file, with no temporary file.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data, 0, len);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
