/*
 * Fills list-row avatars. Each row first shows a placeholder, then the memory-cache bitmap if
 * there is one. Otherwise one pool task per path decodes the cached file, or downloads and saves
 * it, and puts the bitmap in ImageMemoryCache. Back on the Handler's thread, the task redraws the
 * adapter so the next show() for that path hits the cache. mLoading keeps at most one task in
 * flight per path.
 */
package com.britelix.ucam_phone.forum;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 列表行的头像：内存缓存中有就直接显示，否则在 HttpUtils.sThreadPool 中读本地缓存或下载，完成后刷新列表。
 */
class ForumAvatarLoader {
	private final BaseAdapter mAdapter;
	private final Set<String> mLoading = new HashSet<String>();
	private final Handler mHandler = new Handler();
	private boolean mbStop = false;

	ForumAvatarLoader(BaseAdapter adapter) {
		mAdapter = adapter;
	}

	void stop() {
		mbStop = true;
		mLoading.clear();
	}

	void show(ImageView icon, final String path, final String url) {
		// The placeholder goes on first so a recycled ImageView never keeps another row's avatar
		// while its own loads.
		icon.setImageResource(R.drawable.ic_forum_user_default);
		if (TextUtils.isEmpty(path)) {
			return;
		}
		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(path);
		if (bitmap != null) {
			icon.setImageBitmap(bitmap);
			return;
		}
		// Any new request re-arms loading after stop().
		mbStop = false;
		if (!mLoading.add(path)) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Tasks that were queued before stop() return without doing any work.
				if (mbStop) {
					return;
				}
				Bitmap bmp = null;
				if (!new File(path).exists()) {
					bmp = HttpUtils.getBitmap(url);
					if (bmp != null) {
						// The image is saved as PNG when the URL's last segment contains "PNG" in
						// any letter case.
						BitmapUtils.saveBitmap(path, bmp, url.substring(url.lastIndexOf("/") + 1).toUpperCase().contains("PNG"));
					}
				} else {
					bmp = BitmapUtils.createPictureThumbnail(path, 128, 128);
				}
				if (bmp != null) {
					ImageMemoryCache.get().addBitmapToMemory(path, bmp);
				}
				final boolean loaded = bmp != null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The path is cleared even on failure so a later show() can retry.
						// Redrawing only on success stops a failing download from triggering
						// getView, another attempt and another redraw over and over.
						mLoading.remove(path);
						if (loaded) {
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
}
