package com.britelix.ucam_phone.photo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地相册列表：缩略图由后台线程生成并缓存，视频在行内播放
 */
public class MediaFileListAdapter extends BaseAdapter {
	private static final int UPDATE_ITEM = 1;

	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<MediaFileInfo> mMediaList = new ArrayList<MediaFileInfo>();
	private boolean mbEdit = false;
	/** -1表示没有在播放的行 */
	private int mPlayPosition = -1;
	private VideoPlayerView mPlayerView;

	private Deque<MediaFileInfo> mDeque = new Deque<MediaFileInfo>(16);
	private ThumbThread mThumbThread;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_ITEM) {
				notifyDataSetChanged();
			}
		}
	};

	public MediaFileListAdapter(TabPhotoFrame frame) {
		mActivity = frame.getActivity();
		mInflater = LayoutInflater.from(mActivity);
	}

	public void addMedia(MediaFileInfo info) {
		mMediaList.add(info);
		notifyDataSetChanged();
	}

	public void clear() {
		stopPlay();
		mMediaList.clear();
		notifyDataSetChanged();
	}

	/** 只从列表移除，文件由调用者删除 */
	public void delMedia(MediaFileInfo info) {
		int index = mMediaList.indexOf(info);
		if (index == mPlayPosition || (index != -1 && index < mPlayPosition)) {
			stopPlay();
		}
		mMediaList.remove(info);
		notifyDataSetChanged();
	}

	/** 删除选中的文件和列表项 */
	public void delSelect() {
		stopPlay();
		for (int i = mMediaList.size() - 1; i >= 0; i--) {
			MediaFileInfo info = mMediaList.get(i);
			if (info.isChecked()) {
				File file = info.getFile();
				if (file.exists()) {
					file.delete();
				}
				mMediaList.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	public ArrayList<String> getCheckList() {
		ArrayList<String> list = new ArrayList<String>();
		for (MediaFileInfo info : mMediaList) {
			if (info.isChecked()) {
				list.add(info.getPath());
			}
		}
		return list;
	}

	public void setEdit(boolean edit) {
		mbEdit = edit;
		if (!mbEdit) {
			for (MediaFileInfo info : mMediaList) {
				info.setCheck(false);
			}
		}
		notifyDataSetChanged();
	}

	public boolean isEdit() {
		return mbEdit;
	}

	/** 全选与全不选切换 */
	public void selectAll() {
		boolean check = !isSelectAll();
		for (MediaFileInfo info : mMediaList) {
			info.setCheck(check);
		}
		notifyDataSetChanged();
	}

	public boolean isSelectAll() {
		for (MediaFileInfo info : mMediaList) {
			if (!info.isChecked()) {
				return false;
			}
		}
		return mMediaList.size() > 0;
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

	private class ViewHolder {
		ImageView mThumb;
		ImageView mPlay;
		ImageView mCheck;
		ViewGroup mVideoLayout;
		TextView mName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.photo_media_item, parent, false);
			holder = new ViewHolder();
			holder.mThumb = (ImageView) convertView.findViewById(R.id.media_thumb);
			holder.mPlay = (ImageView) convertView.findViewById(R.id.media_play);
			holder.mCheck = (ImageView) convertView.findViewById(R.id.media_check);
			holder.mVideoLayout = (ViewGroup) convertView.findViewById(R.id.media_video_ll);
			holder.mName = (TextView) convertView.findViewById(R.id.media_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MediaFileInfo info = mMediaList.get(position);
		holder.mName.setText(info.getFile().getName());

		boolean playing = (position == mPlayPosition);
		holder.mVideoLayout.setVisibility(playing ? View.VISIBLE : View.GONE);
		if (!playing && mPlayerView != null && mPlayerView.getParent() == holder.mVideoLayout) {
			holder.mVideoLayout.removeAllViews();
		}
		holder.mPlay.setVisibility(info.isVideo() && !playing ? View.VISIBLE : View.GONE);

		holder.mThumb.setImageResource(R.drawable.ic_forum_list_bg);
		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(info.getPath());
		if (bitmap != null) {
			holder.mThumb.setImageBitmap(bitmap);
		} else {
			if (mThumbThread == null) {
				mThumbThread = new ThumbThread();
				mThumbThread.start();
			}
			synchronized (mDeque) {
				mDeque.addFirst(info);
				mDeque.notify();
			}
		}

		if (mbEdit) {
			holder.mCheck.setVisibility(View.VISIBLE);
			holder.mCheck.setImageResource(info.isChecked() ? R.drawable.ic_check_yes : R.drawable.ic_check_no);
		} else {
			holder.mCheck.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void stopThumThread() {
		if (mThumbThread != null) {
			mThumbThread.mbExit = true;
			synchronized (mDeque) {
				mDeque.notify();
			}
			mThumbThread = null;
		}
	}

	private final class ThumbThread extends Thread {
		volatile boolean mbExit = false;

		ThumbThread() {
			super("MediaThumbThread");
		}

		@Override
		public void run() {
			try {
				while (!mbExit) {
					MediaFileInfo info;
					synchronized (mDeque) {
						while ((info = mDeque.pollFirst()) == null && !mbExit) {
							mDeque.wait();
						}
					}
					if (info != null && ImageMemoryCache.get().getBitmapFromMemory(info.getPath()) == null
							&& loadThumb(info)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/** 缩略图保存在数据目录(图片)或视频缓存目录(视频)，再放入内存缓存 */
	private boolean loadThumb(MediaFileInfo info) {
		String dir = info.isVideo() ? MainUtils.getCacheVideoPath(mActivity) + File.separator + "Thumbnail"
				: MainUtils.getDataPath(mActivity) + File.separator + "PhotoThumbnail";
		String thumbPath = dir + File.separator + info.getPath().hashCode() + ".jpg";
		Bitmap bitmap = BitmapUtils.createPictureThumbnail(thumbPath, 480, 270);
		if (bitmap == null) {
			if (info.isVideo()) {
				bitmap = ThumbnailUtils.createVideoThumbnail(info.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
			} else {
				bitmap = BitmapUtils.createPictureThumbnail(info.getPath(), 480, 270);
			}
			if (bitmap == null) {
				return false;
			}
			BitmapUtils.saveBitmap(thumbPath, bitmap, false);
		}
		ImageMemoryCache.get().addBitmapToMemory(info.getPath(), bitmap);
		return true;
	}

	private VideoPlayerView getPlayer() {
		if (mPlayerView == null) {
			mPlayerView = new VideoPlayerView(mActivity);
			mPlayerView.initVideoView(false);
			mPlayerView.initCtrlView(true, true, true, true);
			mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
				@Override
				public void onStatus(int what, long extra) {
					// 10001结束，10002失败
					if (what == VideoPlayerView.STATUS_BACK || (what == VideoPlayerView.STATUS_END && !mPlayerView.isRePlay())) {
						stopPlay();
					}
				}
			});
			mPlayerView.setOnCtrlListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.video_maxplay:
						if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					case R.id.video_maxcanale:
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
					case R.id.video_play:
						if (mPlayerView.isPlay()) {
							pausePlay();
						} else {
							mPlayerView.play();
						}
						break;
					}
				}
			});
		}
		return mPlayerView;
	}

	/** 在列表的这一行播放本地视频 */
	public void startPaly(ListView listView, int position) {
		MediaFileInfo info = (MediaFileInfo) getItem(position);
		if (info == null || !info.isVideo()) {
			return;
		}
		if (mPlayPosition != position) {
			stopPlay();
			mPlayPosition = position;
			setVideoLayout(listView, true);
		}
		getPlayer().forceopen(info.getPath(), "video_hwaccel=" + AppPreference.get().getHwaccel());
	}

	public boolean isPlay() {
		return mPlayPosition != -1 && mPlayerView != null && mPlayerView.isPlay();
	}

	public void pausePlay() {
		if (mPlayerView != null) {
			mPlayerView.pause();
		}
	}

	public void stopPlay() {
		if (mPlayerView == null) {
			return;
		}
		mPlayerView.close();
		ViewParent parent = mPlayerView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mPlayerView);
		}
		if (mPlayPosition != -1) {
			mPlayPosition = -1;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		notifyDataSetChanged();
	}

	/** 把播放器移到列表的播放行(ListView)或横屏全屏容器(其他ViewGroup) */
	public void setVideoLayout(View view, boolean auto) {
		if (mPlayPosition == -1) {
			return;
		}
		VideoPlayerView player = getPlayer();
		ViewParent parent = player.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(player);
		}
		ViewGroup container = null;
		if (view instanceof ListView) {
			ListView listView = (ListView) view;
			View item = listView.getChildAt(mPlayPosition - listView.getFirstVisiblePosition());
			if (item != null) {
				container = ((ViewHolder) item.getTag()).mVideoLayout;
				container.setVisibility(View.VISIBLE);
			}
		} else if (view instanceof ViewGroup) {
			container = (ViewGroup) view;
		}
		if (container != null) {
			container.removeAllViews();
			container.addView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (auto) {
			notifyDataSetChanged();
		}
	}
}
