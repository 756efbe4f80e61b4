/*
 * Shows forum posts as list rows with a 16:9 media area, and moves one shared VideoPlayerView into
 * the row at mPlayPosition while every other row shows a thumbnail. When a thumbnail is not in
 * ImageMemoryCache, getView starts the worker if needed and queues a MediaItem on a bounded deque.
 * MediaAdapterThread downloads or decodes the image into the cache, then posts UPDATE_ITEM so the
 * handler redraws the list and getView finds the bitmap. The public update methods edit matching
 * entries in mMediaList and redraw. The play methods open, pause or close the player and set
 * mPlayPosition to -1 when playback is closed or hidden.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppCloudDataListAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private View.OnClickListener mClickListener = null;
	/**
	 * List index of the row that holds the player, or -1 when no row does; getView, isPlay,
	 * isPause and setVideoLayout all read it.
	 */
	public int mPlayPosition = -1;

	/**
	 * Shared by the caller of addToLoadQueue and the worker thread, and guarded by its own
	 * monitor. It stays null until startThumThread creates it, which getView always does before it
	 * queues anything.
	 */
	private Deque<MediaItem> mDeque;
	/**
	 * Counts queued and in-progress requests. It is raised on the caller's thread and lowered by
	 * the worker after each item, and addToLoadQueue compares it with mMaxDeque to decide when to
	 * drop the tail.
	 */
	private int mRunningCount;
	/**
	 * Deque capacity and the cap for head inserts. The value -1 turns addToLoadQueue into a no-op,
	 * but startThumThread raises any value below 2 to 16.
	 */
	private int mMaxDeque = 10;
	private MediaAdapterThread mAdapterThread = null;
	/**
	 * The Handler is built with no Looper argument, so it binds to the constructing thread's
	 * looper; building the adapter on the main thread is what runs UPDATE_ITEM redraws there.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
	private static final int UPDATE_ITEM = 1;

	public VideoPlayerView mPlayerView;

	public AppCloudDataListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);

		// One player instance is reused for every row; setVideoLayout detaches it and adds it to
		// the target container.
		mPlayerView = new VideoPlayerView(mActivity);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int what, long extra) {
				// Both codes close the player, clear the play position and return to portrait;
				// STATUS_END does so only when isRePlay() is false.
				switch (what) {
				case VideoPlayerView.STATUS_BACK:
					mPlayerView.close();
					mPlayPosition = -1;
					notifyDataSetChanged();

					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case VideoPlayerView.STATUS_END:
					/** 重播流程 */
					if (!mPlayerView.isRePlay()) {
						mPlayerView.close();
						mPlayPosition = -1;
						notifyDataSetChanged();

						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					break;
				default:
					break;
				}
			}
		});

		// Returning false leaves the long press unconsumed.
		mPlayerView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		/** 控制层 */
		mPlayerView.setOnCtrlListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.video_maxplay:
					// Fullscreen is toggled by flipping the requested orientation; any orientation
					// other than landscape or portrait leaves it unchanged.
					int orientation = mActivity.getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				case R.id.video_maxcanale:
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case R.id.video_play:
					// With no playing row, isPause returns false, so this branch calls pausePlay.
					if (isPause()) {
						startPlay();
					} else {
						pausePlay();
					}
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Appends in the given order and redraws once at the end; a null list throws.
	 */
	public void addForums(List<ForumDataInfo> list) {
		for (int i = 0; i < list.size(); i++) {
			mMediaList.add(list.get(i));
		}
		notifyDataSetChanged();
	}

	public void addForum(ForumDataInfo mediaInfo) {
		mMediaList.add(mediaInfo);
		notifyDataSetChanged();
	}

	public void delForum(ForumDataInfo mediaInfo) {
		// Playback is stopped whichever item is removed, because removal can shift the row that
		// mPlayPosition indexes.
		stopPlay();
		mPlayPosition = -1;
		mMediaList.remove(mediaInfo);
		notifyDataSetChanged();
	}

	public void clear() {
		mMediaList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Every post whose mUserID matches is updated: code 1 sets mFollow to 1, 2 sets 2, 3 sets 0,
	 * and any other code leaves it as is. An empty userID returns without redrawing.
	 */
	public void updateFollow(String userID, int fellow) {
		if (TextUtils.isEmpty(userID)) {
			return;
		}

		ForumDataInfo mediaInfo;
		for (int i = 0; i < mMediaList.size(); i++) {
			mediaInfo = mMediaList.get(i);
			if (mediaInfo == null) {
				continue;
			}
			if (userID.equals(mediaInfo.mUserID)) {
				if (fellow == 1) {
					mediaInfo.mFollow = 1;
				} else if (fellow == 2) {
					mediaInfo.mFollow = 2;
				} else if (fellow == 3) {
					mediaInfo.mFollow = 0;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Flips the like state of every post with this mID, using the strings "true" and "false".
	 * Example: is_like "true" with mLikeNum 0 becomes "false", and the count drops to -1 and is
	 * clamped back to 0.
	 */
	public void chengeLike(String fmIDStr) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}

		ForumDataInfo mediaInfo;
		for (int i = 0; i < mMediaList.size(); i++) {
			mediaInfo = mMediaList.get(i);
			if (mediaInfo == null) {
				continue;
			}
			if (fmIDStr.equals(mediaInfo.mID)) {
				if ("true".equals(mediaInfo.is_like)) {
					mediaInfo.is_like = "false";
					mediaInfo.mLikeNum--;
					if (mediaInfo.mLikeNum < 0) {
						mediaInfo.mLikeNum = 0;
					}
				} else {
					mediaInfo.is_like = "true";
					mediaInfo.mLikeNum++;
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Sets the state outright instead of flipping it: 1 marks liked and adds one, 2 marks unliked
	 * and subtracts one with a floor of 0, and other codes change nothing. is_like is not read
	 * first, so two calls with 1 add 2.
	 */
	public void updateLike(String fmIDStr, int likec) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}

		ForumDataInfo mediaInfo;
		for (int i = 0; i < mMediaList.size(); i++) {
			mediaInfo = mMediaList.get(i);
			if (mediaInfo == null) {
				continue;
			}
			if (fmIDStr.equals(mediaInfo.mID)) {
				try {
					if (likec == 1) {
						mediaInfo.is_like = "true";
						mediaInfo.mLikeNum += 1;
					} else if (likec == 2) {
						mediaInfo.is_like = "false";
						mediaInfo.mLikeNum -= 1;
						if (mediaInfo.mLikeNum < 0) {
							mediaInfo.mLikeNum = 0;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		notifyDataSetChanged();
	}

	public void deleteForum(String fmIDStr) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}

		ForumDataInfo mediaInfo;
		for (int i = 0; i < mMediaList.size(); i++) {
			mediaInfo = mMediaList.get(i);
			if (mediaInfo == null) {
				continue;
			}
			if (fmIDStr.equals(mediaInfo.mID)) {
				// Stops playback only when the removed index is at or before the playing row.
				// Example: playing row 3, deleting row 1 stops it, deleting row 5 keeps it. With
				// mPlayPosition -1 the test never passes.
				if (i <= mPlayPosition) {
					stopPlay();
				}
				// Only the first matching post is removed, because the loop breaks right after.
				mMediaList.remove(mediaInfo);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void updatePrivteOpen(String fmIDStr, boolean isOpen) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}

		ForumDataInfo mediaInfo;
		for (int i = 0; i < mMediaList.size(); i++) {
			mediaInfo = mMediaList.get(i);
			if (mediaInfo == null) {
				continue;
			}
			if (fmIDStr.equals(mediaInfo.mID)) {
				// Only the first post with this mID gets the "publish" or "private" status.
				mediaInfo.mPostStatus = isOpen ? "publish" : "private";
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing, so doWithDequeItem can skip
		// requests for rows removed after they were queued.
		if (position < 0 || mMediaList.size() == 0 || mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.app_cloud_datalist_item, null);
			viewHolder.mExtendFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_extends);
			viewHolder.mBodyFrame = (ViewGroup) convertView.findViewById(R.id.community_forum_datalist_body);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ForumDataInfo mediaInfo = (ForumDataInfo) getItem(position);
		// The extension frame is hidden on every bind; only the body frame is used.
		viewHolder.mExtendFrame.setVisibility(android.view.View.GONE);
		viewHolder.mBodyFrame.setVisibility(android.view.View.VISIBLE);

		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// The height is 9/16 of the shorter screen side, so it stays the same after rotation.
		// Example: 1080x1920 gives 1080*9/16 = 607 after integer division.
		int w = Math.min(dm.heightPixels, dm.widthPixels);
		int heightPixels = w * 9 / 16;

		View v = viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
		layoutParams.height = heightPixels;
		v.setLayoutParams(layoutParams);

		// Recycled views are re-tagged on every bind so the shared click listener reads the
		// current row index from the clicked view.
		viewHolder.mBodyFrame.findViewById(R.id.user_opt).setTag(position);
		viewHolder.mBodyFrame.findViewById(R.id.user_fabu).setTag(position);
		viewHolder.mBodyFrame.findViewById(R.id.user_del).setTag(position);
		viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll).setTag(position);
		viewHolder.mBodyFrame.findViewById(R.id.user_opt).setOnClickListener(mClickListener);
		viewHolder.mBodyFrame.findViewById(R.id.user_fabu).setOnClickListener(mClickListener);
		viewHolder.mBodyFrame.findViewById(R.id.user_del).setOnClickListener(mClickListener);
		viewHolder.mBodyFrame.findViewById(R.id.user_forum_ll).setOnClickListener(mClickListener);

		// Only the playing video row shows the player frame. The visibility checks skip
		// setVisibility calls that would change nothing.
		if (mPlayPosition > -1 && position == mPlayPosition && mediaInfo.isVideo()) {

			if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.GONE) {
				viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.GONE);
			}
			if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.VISIBLE) {
				viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.VISIBLE);
			}

		} else {
			if (viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).getVisibility() != View.GONE) {
				viewHolder.mBodyFrame.findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
			}
			if (viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).getVisibility() != View.VISIBLE) {
				viewHolder.mBodyFrame.findViewById(R.id.user_thumb_ll).setVisibility(View.VISIBLE);
			}

			ImageView ivVideoPlay = (ImageView) viewHolder.mBodyFrame.findViewById(R.id.user_video_play);
			if (mediaInfo.isVideo()) {
				ivVideoPlay.setVisibility(View.VISIBLE);
			} else {
				ivVideoPlay.setVisibility(View.GONE);
			}

			ImageView imageView = (ImageView) viewHolder.mBodyFrame.findViewById(R.id.user_thum);
			// The placeholder is set first so a recycled view never keeps the previous row's
			// bitmap while the new one loads.
			imageView.setImageResource(R.drawable.ic_forum_list_bg);

			Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(mediaInfo.getThumbPath());
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// The worker is started lazily on the first cache miss, or again after it has
				// ended.
				if (mAdapterThread == null || !mAdapterThread.isRunning()) {
					startThumThread();
				}
				// Requests go to the head, so the rows bound most recently load first. The same
				// position can be queued again on each rebind; nothing removes duplicates.
				addToLoadQueue(new MediaItem(position, 1), true);
			}
		}

		return convertView;
	}

	/**
	 * Must run before addToLoadQueue, which locks on mDeque.
	 */
	public void startThumThread() {
		if (mMaxDeque < 2) {
			mMaxDeque = 16;
		}
		// A new deque and worker thread are made only when no live worker exists; otherwise the
		// pending requests are kept.
		if (mAdapterThread == null || !mAdapterThread.isAlive()) {
			mDeque = new Deque<MediaItem>(mMaxDeque);
			mRunningCount = 0;
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}

	/**
	 * Only signals the worker and drops the reference. The deque and any pending requests stay
	 * until the next startThumThread builds a new deque.
	 */
	public void stopThumThread() {
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	/**
	 * With beginEnd true the item goes to the head, and once mRunningCount reaches mMaxDeque the
	 * tail entry is dropped to keep the queue bounded. Example: with a cap of 10 and 10 counted,
	 * the 11th request pushes out the oldest waiting one. With false it goes to the tail without a
	 * cap.
	 */
	protected void addToLoadQueue(MediaItem item, boolean beginEnd) {
		if (mMaxDeque == -1) {
			return;
		}

		synchronized (mDeque) {
			if (beginEnd) {
				mDeque.addFirst(item); /* 从头部插入 */
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast(); /* 从尾部删除 */
					--mRunningCount;
				}
			} else {
				mDeque.addLast(item);
			}
			// Wakes the worker parked in wait() on the same deque.
			mDeque.notify();
		}
		++mRunningCount;
	}

	/**
	 * Runs on the worker thread and returns true only when a bitmap was put in the cache. Type 1
	 * is the post thumbnail and type 2 the user image. A missing local file is downloaded, saved
	 * and cached; an existing file is decoded at 960x540 or 128x128. A failed download or decode
	 * returns false, so no redraw is posted.
	 */
	private boolean doWithDequeItem(MediaItem item) {
		ForumDataInfo mediaInfo = (ForumDataInfo) getItem(item.position);
		if (mediaInfo == null) {
			return false;
		}

		if (item.type == 1) {
			boolean isPNG = false;
			if (!mediaInfo.isExistThumb()) {
				Bitmap bitmap = HttpUtils.getBitmap(mediaInfo.getThumbUrl());
				if (bitmap != null) {
					// The file name is the text after the last '/'. Example: ".../photo.png" gives
					// "PHOTO.PNG", which contains "PNG", so the PNG flag is true. The check
					// matches "PNG" anywhere in the name.
					String fileName = mediaInfo.getThumbUrl().substring(mediaInfo.getThumbUrl().lastIndexOf("/") + 1);
					if (fileName.toUpperCase().contains("PNG")) {
						isPNG = true;
					} else {
						isPNG = false;
					}
					BitmapUtils.saveBitmap(mediaInfo.getThumbPath(), bitmap, isPNG);
					ImageMemoryCache.get().addBitmapToMemory(mediaInfo.getThumbPath(), bitmap);
					return true;
				}
			} else {
				Bitmap bitmap = BitmapUtils.createPictureThumbnail(mediaInfo.getThumbPath(), 960, 540);
				if (bitmap != null) {
					ImageMemoryCache.get().addBitmapToMemory(mediaInfo.getThumbPath(), bitmap);
					return true;
				}
			}
		} else if (item.type == 2) {
			boolean isPNG = false;
			if (!mediaInfo.isExistUserImage()) {
				Bitmap bitmap = HttpUtils.getBitmap(mediaInfo.getUserImageUrl());
				if (bitmap != null) {
					String fileName = mediaInfo.getUserImageUrl()
							.substring(mediaInfo.getUserImageUrl().lastIndexOf("/") + 1);
					if (fileName.toUpperCase().contains("PNG")) {
						isPNG = true;
					} else {
						isPNG = false;
					}
					BitmapUtils.saveBitmap(mediaInfo.getUserImagePath(), bitmap, isPNG);
					ImageMemoryCache.get().addBitmapToMemory(mediaInfo.getUserImagePath(), bitmap);
					return true;
				}
			} else {
				Bitmap bitmap = BitmapUtils.createPictureThumbnail(mediaInfo.getUserImagePath(), 128, 128);
				if (bitmap != null) {
					ImageMemoryCache.get().addBitmapToMemory(mediaInfo.getUserImagePath(), bitmap);
					return true;
				}
			}
		}
		return false;
	}

	private final class MediaAdapterThread extends Thread {

		private boolean mbExit = false;
		private boolean mbRunning = false;

		public MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}

		public void run() {
			// Background priority keeps image decoding from competing with UI rendering.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			MediaItem item;

			try {
				while (!mbExit) {
					mbRunning = true;
					// Polls and waits under the deque's lock; addToLoadQueue notifies on the
					// same deque. The exit flag is checked only after a poll, so a thread parked
					// in wait() leaves after the next notify.
					while (true) {
						synchronized (mDeque) {
							item = mDeque.pollFirst();
							if (item != null || mbExit) {
								break;
							}
							mDeque.wait();
						}
					}
					// The redraw is posted to the main-thread handler, because
					// notifyDataSetChanged must not be called from this worker.
					if (doWithDequeItem(item)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
					--mRunningCount;
				}
			} catch (Exception e) {
			}

			mbRunning = false;
		}

		public void stopThread() {
			// The flag is set before notifyAll so a worker woken from wait() sees it on its next
			// check.
			mbExit = true;
			synchronized (mDeque) {
				mDeque.notifyAll();
			}
		}

		public boolean isRunning() {
			return mbRunning;
		}
	}

	/**
	 * Static, holding only the adapter reference it was given, and reacts to UPDATE_ITEM alone.
	 */
	public static class MediaAdapterHandler extends Handler {

		protected BaseAdapter mAdapterBase;

		MediaAdapterHandler(BaseAdapter adapter_base) {
			mAdapterBase = adapter_base;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_ITEM) {
				mAdapterBase.notifyDataSetChanged();
			}
		}
	}

	private final class ViewHolder {

		ViewGroup mExtendFrame;
		ViewGroup mBodyFrame;
	}

	private class MediaItem {
		MediaItem(int pos, int type) {
			this.position = pos;
			this.type = type;
		}

		int position;
		/**
		 * Positions are captured when the request is queued and resolved later through getItem, so
		 * they refer to whatever row is at that index by then.
		 */
		int type; // 1 = Thumb image, 2 = User Image
	}

	/**
	 * 开始播放
	 */
	public void startPaly(AbsListView listView, int position) {
		// With no network the user gets a toast, and nothing else changes.
		if (!WiFiManager.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
			return;
		}

		int count = getCount();
		// Positions out of range are clamped: below -1 becomes 0 and past the end becomes the last
		// index. Example: 5 items and position 9 gives 4. -1 stays -1 and returns at the null
		// check.
		if (count > 0) {
			if (position < -1) {
				position = 0;
			} else if (position > count - 1) {
				position = count - 1;
			}
		} else {
			position = -1;
		}

		ForumDataInfo mediaInfo = (ForumDataInfo) getItem(position);
		if (mediaInfo == null) {
			return;
		}
		if (!mediaInfo.isVideo()) {
			return;
		}

		// A new row moves the player into that row. The same row only redraws because the player
		// is already there.
		if (mPlayPosition != position) {
			mPlayPosition = position;
			setVideoLayout(listView, true);
		} else {
			notifyDataSetChanged();
		}

		// MOV files and data type 1 go through downplayopen with the app's video cache path;
		// everything else streams with open.
		if (mediaInfo.isVideoMov() || mediaInfo.mVideoDataType == 1) {
			mPlayerView.downplayopen(mediaInfo.getDataUrl(), MainUtils.getCacheVideoPath(mActivity), true);
		} else {
			// The hardware-acceleration setting is read from preferences on each open, so a
			// changed setting applies to the next video.
			String options = "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1";
			mPlayerView.open(mediaInfo.getDataUrl(), options);
		}
	}

	/**
	 * 开始重播
	 */
	public void startPlay() {
		mPlayerView.play();
	}

	/**
	 * 暂停播放
	 */
	public void pausePlay() {
		mPlayerView.pause();
	}

	/**
	 * 播放位置
	 */
	public int getPlayPosition() {
		return mPlayPosition;
	}

	/**
	 * 暂停并且隐藏播放窗口
	 */
	public void pauseHide() {
		// The player stays open but paused. Setting mPlayPosition to -1 makes every row, including
		// the old one, show its thumbnail again.
		pausePlay();
		mPlayPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * 停止播放
	 */
	public void stopPlay() {
		// Closes the player and forces portrait, so leaving fullscreen does not depend on a
		// separate call.
		mPlayerView.close();
		mPlayPosition = -1;

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		notifyDataSetChanged();
	}

	/**
	 * 是否可暂停
	 */
	public boolean isPlay() {
		// With no playing row, isPlay and isPause both return false whatever the player reports.
		if (mPlayPosition == -1) {
			return false;
		}
		return mPlayerView.isPlay();
	}

	/**
	 * 可否重播播放流
	 */
	public boolean isPause() {
		if (mPlayPosition == -1) {
			return false;
		}
		return !mPlayerView.isPlay();
	}

	public void setVideoLayout(View view, boolean auto) {
		// Playback is paused before the player is moved, and isPlaying records whether it may be
		// resumed at the end.
		boolean isPlaying = false;
		if (mPlayerView.isPlay()) {
			pausePlay();
			isPlaying = true;
		}

		ViewParent parent = mPlayerView.getParent();
		// removeAllViews clears every child of the old parent, not only the player.
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeAllViews();
		}

		try {
			// Blocks the calling thread for 16 ms before the player is re-attached.
			Thread.sleep(16);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (view instanceof AbsListView) {
			AbsListView absListView = (AbsListView) view;
			// The child index is relative to the first visible row. Example: first visible 12 and
			// mPlayPosition 14 gives child 2. If the row is off screen, getChildAt returns null
			// and the method returns with the player detached and paused.
			View viewitem = absListView.getChildAt(mPlayPosition - absListView.getFirstVisiblePosition());
			if (viewitem == null) {
				return;
			}
			Object tag = viewitem.getTag();
			if (tag == null) {
				return;
			}
			ViewHolder viewHolder = (ViewHolder) tag;

			ForumDataInfo mediaInfo = (ForumDataInfo) getItem(mPlayPosition);
			if (mediaInfo == null) {
				return;
			}

			// The player fills the row's video container at full width and height and is reset to
			// portrait layout.
			ViewGroup viewGroup = (ViewGroup) viewHolder.mBodyFrame.findViewById(R.id.user_video_ll);
			viewGroup.removeAllViews();
			viewGroup.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			notifyDataSetChanged();
		} else if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			viewGroup.removeAllViews();
			viewGroup.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// Playback resumes only if it was playing and auto is false; startPaly passes true because
		// open starts playback itself.
		if (!mPlayerView.isPlay() && isPlaying && !auto) {
			startPlay();
		}
	}

	/*
	 * 论坛点击量统计
	 */
	public void updateViewPost(final String postid) {
		// Posts the view count on the shared HttpUtils pool without waiting and ignores the
		// response.
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("post_id", postid);
				HttpUtils.submitText("http://forum-host.example/api/new/views.php", map);
			}
		});
	}
}
