/*
 * Backs a list of videos, each row showing a title and a thumbnail. getView shows a cached
 * thumbnail or clears the image and calls loadThumb. loadThumb, on a pool thread, decodes the
 * saved file or downloads and saves the image, caches the bitmap, and posts a refresh. clear and
 * addMedias do not notify, so callers call notifyDataSetChanged themselves.
 */
package com.britelix.ucam_phone.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 教程视频列表：缩略图 + 标题。缩略图在 HttpUtils.sThreadPool 中下载，保存在缓存的 thumb 目录并放入内存缓存。
 */
public class DeviceMediaListAdapter extends BaseAdapter {
	private static final int UPDATE_ITEM = 1;
	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<DeviceMediaInfo> mMediaList = new ArrayList<DeviceMediaInfo>();
	/**
	 * Thumbnail paths with a load in flight. add returns false for a duplicate, so each path has
	 * at most one load running while getView is called again and again.
	 */
	private Set<String> mLoading = new HashSet<String>();
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_ITEM) {
				notifyDataSetChanged();
			}
		}
	};

	public DeviceMediaListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public void clear() {
		mMediaList.clear();
	}

	public void addMedias(List<DeviceMediaInfo> list) {
		mMediaList.addAll(list);
	}

	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mMediaList.size()) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.device_media_list_item, parent, false);
		}
		// Unlike getItem, there is no bounds check here; position comes from the list view within
		// getCount.
		final DeviceMediaInfo info = mMediaList.get(position);
		((TextView) view.findViewById(R.id.media_title)).setText(info.mTitle);
		ImageView thumb = (ImageView) view.findViewById(R.id.media_thumb);
		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(info.mThumbPath);
		if (bitmap != null) {
			thumb.setImageBitmap(bitmap);
		} else {
			// The image is cleared so a recycled row does not show the previous item's thumbnail
			// while loading.
			thumb.setImageDrawable(null);
			loadThumb(info);
		}
		return view;
	}

	private void loadThumb(final DeviceMediaInfo info) {
		if (!mLoading.add(info.mThumbPath)) return;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (new File(info.mThumbPath).exists()) {
					// A thumbnail already saved on disk is decoded at 320 by 180 instead of being
					// downloaded again.
					bitmap = BitmapUtils.createPictureThumbnail(info.mThumbPath, 320, 180);
				} else if ((bitmap = HttpUtils.getBitmap(info.mThumbUrl)) != null) {
					// The image is saved as PNG when the URL contains "PNG" anywhere in any case.
					BitmapUtils.saveBitmap(info.mThumbPath, bitmap, info.mThumbUrl.toUpperCase().contains("PNG"));
				}
				if (bitmap != null) {
					ImageMemoryCache.get().addBitmapToMemory(info.mThumbPath, bitmap);
				}
				// Removal is posted to the handler rather than done on the pool thread, which
				// keeps HashSet changes off that thread. A failed load is removed too, so a later
				// getView retries it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoading.remove(info.mThumbPath);
					}
				});
				if (bitmap != null) {
					// A refresh is sent only when a bitmap was cached; a failed load leaves the
					// row blank.
					mHandler.sendEmptyMessage(UPDATE_ITEM);
				}
			}
		});
	}

	/**
	 * 一条教程视频：标题、视频地址和缩略图地址
	 */
	public static class DeviceMediaInfo {
		public String mTitle;
		private String mDataUrl;
		private String mThumbUrl;
		private String mThumbPath;

		public void setDataUrl(Context context, String url) {
			mDataUrl = url;
		}

		public String getDataUrl() {
			return mDataUrl;
		}

		public void setThumbUrl(Context context, String url) {
			mThumbUrl = url;
			// The path depends only on the URL hash: a hash of -12345 gives
			// "<cache>/thumb/-12345.jpgs", so the same URL always reuses the same file. This is
			// the only place mThumbPath is set.
			mThumbPath = MainUtils.getCachePath(context) + "/thumb/" + url.hashCode() + ".jpgs";
		}
	}
}
