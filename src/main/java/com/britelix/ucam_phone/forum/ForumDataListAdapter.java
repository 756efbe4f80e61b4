/*
 * Adapter for the forum post list. mMediaList holds both posts and header rows, and mViewType
 * picks the layout. A single VideoPlayerView is moved into whichever row mPlayPosition names, and
 * stopPlay() resets that position to -1. Cache misses for thumbnails and avatars go through
 * addToLoadQueue() into a bounded deque. One MediaAdapterThread, started lazily, downloads or
 * decodes each item into ImageMemoryCache and posts UPDATE_ITEM, and the handler then redraws the
 * list so getView() finds the bitmap.
 */
package com.britelix.ucam_phone.forum;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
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

/**
 * 论坛帖子列表：每行一个帖子（头像、作者、内容、图片或视频、赞/评论/浏览数），
 * 视频在行内播放。mViewType 1 的行是推荐页头，2 的行是用户信息头。
 */
public class ForumDataListAdapter extends BaseAdapter {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private View.OnClickListener mClickListener = null;
	/**
	 * Adapter position of the row holding the player; -1 means no row.
	 */
	public int mPlayPosition = -1;

	private Deque<MediaItem> mDeque;
	/**
	 * Counts queued items plus the one being worked on; it is guarded by the deque's lock and
	 * capped by mMaxDeque.
	 */
	private int mRunningCount;
	/**
	 * At most 16 load requests are held; older ones get dropped when newer rows ask.
	 */
	private int mMaxDeque = 16;
	private MediaAdapterThread mAdapterThread = null;
	/**
	 * Created while the adapter is built, so it uses that thread's Looper and its redraws run
	 * there.
	 */
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
	private static final int UPDATE_ITEM = 1;

	private String mHeadUserId;
	private ForumUserInfo mHeadUserInfo;

	public VideoPlayerView mPlayerView;

	public ForumDataListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);

		// This one player instance is shared by every row; rows only provide a container for it.
		mPlayerView = new VideoPlayerView(mActivity);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int what, long extra) {
				switch (what) {
				case VideoPlayerView.STATUS_BACK:
					stopPlay();
					break;
				// Playback end closes the player unless the player is set to replay.
				case VideoPlayerView.STATUS_END:
					/** 重播流程 */
					if (!mPlayerView.isRePlay()) {
						stopPlay();
					}
					break;
				default:
					break;
				}
			}
		});

		/** 控制层 */
		mPlayerView.setOnCtrlListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.video_maxplay:
					// The maximise button flips between portrait and landscape, and the player is
					// told the new orientation as well.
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
					// Cancelling full screen always returns to portrait.
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case R.id.video_play:
					// The play button toggles play and pause.
					if (isPause()) {
						mPlayerView.play();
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
	 * 推荐页头（官方视频、违章查询），数据到来之前也显示
	 */
	public void setupForumRecommendHeadView() {
		ForumDataInfo head = new ForumDataInfo();
		// The header is appended, so it becomes the first row only when this is called on an empty
		// list.
		head.mViewType = 1;
		addForum(head);
	}

	/**
	 * 用户信息头（ForumUserHeadView）作为第一行
	 */
	public void setupForumWorksHeadView(String userId, ForumUserInfo info) {
		// These are read only when the type-2 row is first inflated.
		mHeadUserId = userId;
		mHeadUserInfo = info;
		ForumDataInfo head = new ForumDataInfo();
		head.mViewType = 2;
		addForum(head);
	}

	public void addForums(List<ForumDataInfo> list) {
		mMediaList.addAll(list);
		notifyDataSetChanged();
	}

	public void addForum(ForumDataInfo info) {
		mMediaList.add(info);
		notifyDataSetChanged();
	}

	public void clear() {
		// Playback stops first so mPlayPosition never points into the emptied list.
		stopPlay();
		mMediaList.clear();
		notifyDataSetChanged();
	}

	/**
	 * 1 已关注，2 互相关注，3 未关注；该作者的每个帖子都更新，界面由 updatePlayItemView 刷新
	 */
	public void updateFollow(String userID, int fellow) {
		if (TextUtils.isEmpty(userID)) {
			return;
		}
		for (ForumDataInfo info : mMediaList) {
			if (userID.equals(info.mUserID)) {
				// Input 3 maps to 0 (not followed); any other value leaves the post unchanged.
				// Nothing is redrawn here.
				if (fellow == 1) {
					info.mFollow = 1;
				} else if (fellow == 2) {
					info.mFollow = 2;
				} else if (fellow == 3) {
					info.mFollow = 0;
				}
			}
		}
	}

	/**
	 * 切换点赞状态，赞数不小于0；界面由 updatePlayItemView 刷新
	 */
	public void chengeLike(String fmIDStr) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}
		for (ForumDataInfo info : mMediaList) {
			if (fmIDStr.equals(info.mID)) {
				// Liking raises the count by one, and unliking lowers it without going below 0:
				// "true" with a count of 0 becomes "false" with 0. Every post with the id is
				// toggled.
				if ("true".equals(info.is_like)) {
					info.is_like = "false";
					info.mLikeNum = Math.max(0, info.mLikeNum - 1);
				} else {
					info.is_like = "true";
					info.mLikeNum++;
				}
			}
		}
	}

	public void deleteForum(String fmIDStr) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}
		for (int i = 0; i < mMediaList.size(); i++) {
			if (fmIDStr.equals(mMediaList.get(i).mID)) {
				// Removing a row shifts the positions after it, so playback stops before
				// mPlayPosition can point at the wrong post.
				stopPlay();
				mMediaList.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void updatePrivteOpen(String fmIDStr, boolean isOpen) {
		if (TextUtils.isEmpty(fmIDStr)) {
			return;
		}
		for (ForumDataInfo info : mMediaList) {
			if (fmIDStr.equals(info.mID)) {
				// Only the first matching post changes, and the list is redrawn even when none
				// matched.
				info.mPostStatus = isOpen ? "publish" : "private";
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
		if (position < 0 || mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Types 0, 1 and 2 follow mViewType. Android requires getItemViewType to stay below this
		// count, so mViewType must stay in 0..2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return mMediaList.get(position).mViewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForumDataInfo info = mMediaList.get(position);
		if (info.mViewType == 1) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.community_forum_recommend_head, parent, false);
			}
			convertView.findViewById(R.id.forum_head_ydsp).setOnClickListener(mClickListener);
			convertView.findViewById(R.id.forum_head_wzcx).setOnClickListener(mClickListener);
			return convertView;
		} else if (info.mViewType == 2) {
			// The user head is bound only when inflated; a recycled head keeps the user it was
			// first given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.community_userhead, parent, false);
				((ForumUserHeadView) convertView).setUserInfo(mHeadUserId, mHeadUserInfo);
			}
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.community_forum_datalist_item, parent, false);
			holder = new ViewHolder();
			holder.mIcon = (ImageView) convertView.findViewById(R.id.user_icon);
			holder.mName = (TextView) convertView.findViewById(R.id.user_name);
			holder.mCity = (TextView) convertView.findViewById(R.id.user_city);
			holder.mTime = (TextView) convertView.findViewById(R.id.user_pubtime);
			holder.mContent = (TextView) convertView.findViewById(R.id.user_context);
			holder.mOpt = (TextView) convertView.findViewById(R.id.user_opt);
			holder.mLike = (ImageView) convertView.findViewById(R.id.user_like);
			holder.mLikeNum = (TextView) convertView.findViewById(R.id.user_like_text);
			holder.mPostNum = (TextView) convertView.findViewById(R.id.user_post_text);
			holder.mLookNum = (TextView) convertView.findViewById(R.id.user_look_text);
			holder.mForum = convertView.findViewById(R.id.user_forum_ll);
			holder.mThumbFrame = convertView.findViewById(R.id.user_thumb_ll);
			holder.mVideoFrame = convertView.findViewById(R.id.user_video_frame_ll);
			holder.mVideo = (ViewGroup) convertView.findViewById(R.id.user_video_ll);
			holder.mThum = (ImageView) convertView.findViewById(R.id.user_thum);
			holder.mPlay = convertView.findViewById(R.id.user_video_play);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 16:9，按屏幕短边算，横竖屏一样高
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mForum.getLayoutParams();
		// Height is nine sixteenths of the shorter screen side: on a 1080 by 1920 screen, 1080 * 9
		// / 16 = 607 pixels.
		layoutParams.height = Math.min(dm.heightPixels, dm.widthPixels) * 9 / 16;
		holder.mForum.setLayoutParams(layoutParams);

		// Each clickable view gets the row position as its tag and the shared listener, so a
		// single handler can dispatch by view id and position.
		int[] ids = {R.id.user_icon, R.id.user_forum_ll, R.id.user_post_ll, R.id.user_share, R.id.user_opt_ll,
				R.id.user_like_ll, R.id.user_extend_down};
		for (int id : ids) {
			View v = convertView.findViewById(id);
			v.setTag(position);
			v.setOnClickListener(mClickListener);
		}
		bindInfo(convertView, holder, info);

		// Only the row at mPlayPosition, and only when it is a video, shows the video frame; every
		// other row shows the thumbnail.
		if (mPlayPosition == position && info.isVideo()) {
			holder.mThumbFrame.setVisibility(View.GONE);
			holder.mVideoFrame.setVisibility(View.VISIBLE);
		} else {
			holder.mVideoFrame.setVisibility(View.GONE);
			holder.mThumbFrame.setVisibility(View.VISIBLE);
			// A recycled row that still holds the shared player lets go of it, so the player can
			// be placed in the row that is actually playing.
			if (mPlayerView.getParent() == holder.mVideo) {
				holder.mVideo.removeAllViews();
			}
			holder.mPlay.setVisibility(info.isVideo() ? View.VISIBLE : View.GONE);
			holder.mThum.setImageResource(R.drawable.ic_forum_list_bg);
			Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(info.getThumbPath());
			if (bitmap != null) {
				holder.mThum.setImageBitmap(bitmap);
			} else {
				// A cache miss queues a type-1 (thumbnail) request, even with no URL; the worker
				// then drops it.
				loadItem(position, 1);
			}
		}

		holder.mIcon.setImageResource(R.drawable.ic_forum_user_default);
		Bitmap icon = ImageMemoryCache.get().getBitmapFromMemory(info.getUserImagePath());
		if (icon != null) {
			holder.mIcon.setImageBitmap(icon);
		} else if (!TextUtils.isEmpty(info.getUserImageUrl())) {
			loadItem(position, 2);
		}
		return convertView;
	}

	/**
	 * 文字、赞和关注状态；不动视频
	 */
	private void bindInfo(View row, ViewHolder holder, ForumDataInfo info) {
		holder.mName.setText(info.mUserName);
		holder.mCity.setText(info.mCity);
		holder.mTime.setText(info.mPubTime);
		// Content that is empty, or is the literal placeholder "空", hides the text view.
		if (TextUtils.isEmpty(info.mContent) || "空".equals(info.mContent)) {
			holder.mContent.setVisibility(View.GONE);
		} else {
			holder.mContent.setVisibility(View.VISIBLE);
			holder.mContent.setText(info.mContent);
		}
		holder.mLikeNum.setText(info.mLikeNum + "");
		holder.mPostNum.setText(info.mPostNum + "");
		holder.mLookNum.setText(info.mLookNum);
		holder.mLike.setImageResource("true".equals(info.is_like) ? R.drawable.ic_forum_like_p : R.drawable.ic_forum_like_n);
		View opt = row.findViewById(R.id.user_opt_ll);
		// A negative value (own post) hides the follow button.
		if (info.mFollow < 0) {
			opt.setVisibility(View.GONE);
		} else {
			// 100 or more shows delete, 1 shows followed, 2 shows mutual, and any other value from
			// 0 up shows follow. The button looks selected for 1 and 2.
			opt.setVisibility(View.VISIBLE);
			// 100 自己的作品：这个按钮是删除
			holder.mOpt.setText(info.mFollow >= 100 ? R.string.file_delete : info.mFollow == 1 ? R.string.forum_follow_yes
					: info.mFollow == 2 ? R.string.forum_follow_each : R.string.forum_follow_add);
			opt.setSelected(info.mFollow == 1 || info.mFollow == 2);
		}
	}

	/**
	 * 刷新可见行的数字和关注状态，正在播放的视频不受影响
	 */
	public void updatePlayItemView(ListView listView) {
		int first = listView.getFirstVisiblePosition();
		// Child i of the ListView is adapter position first + i. Rows whose tag is not a
		// ViewHolder, such as the headers, are skipped, and the player is left untouched.
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			ForumDataInfo info = (ForumDataInfo) getItem(first + i);
			if (info != null && row.getTag() instanceof ViewHolder) {
				bindInfo(row, (ViewHolder) row.getTag(), info);
			}
		}
	}

	private void loadItem(int position, int type) {
		// The worker starts on the first cache miss, and again after stopThumThread() has cleared
		// it.
		if (mAdapterThread == null) {
			startThumThread();
		}
		MediaItem item = new MediaItem(position, type);
		item.info = mMediaList.get(position);
		addToLoadQueue(item, true);
	}

	private void startThumThread() {
		// Each start gets a fresh deque and count; an old thread keeps waiting only on its own
		// queue.
		mDeque = new Deque<MediaItem>(mMaxDeque);
		mRunningCount = 0;
		mAdapterThread = new MediaAdapterThread(mDeque);
		mAdapterThread.start();
	}

	public void stopThumThread() {
		if (mAdapterThread != null) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}

	protected void addToLoadQueue(MediaItem item, boolean beginEnd) {
		synchronized (mDeque) {
			if (beginEnd) {
				// New requests go to the front so the rows most recently bound load first. When 16
				// are already counted, the oldest tail item is dropped: a 17th request keeps the
				// count at 16.
				mDeque.addFirst(item); /* 从头部插入 */
				if (mRunningCount >= mMaxDeque) {
					mDeque.pollLast(); /* 从尾部删除 */
					--mRunningCount;
				}
			} else {
				// Tail appends are not capped.
				mDeque.addLast(item);
			}
			++mRunningCount;
			// Wakes the worker if it is waiting on an empty queue.
			mDeque.notify();
		}
	}

	/**
	 * 1 缩略图，2 头像：本地没有就下载保存，再放进内存缓存
	 */
	private boolean doWithDequeItem(MediaItem item) {
		ForumDataInfo info = item.info;
		if (info == null) {
			return false;
		}
		// Type 1 uses the thumbnail URL and path; any other type uses the avatar's.
		String url = item.type == 1 ? info.getThumbUrl() : info.getUserImageUrl();
		String path = item.type == 1 ? info.getThumbPath() : info.getUserImagePath();
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
			return false;
		}
		Bitmap bitmap;
		// With no cached file, the image is downloaded, saved under path and cached as downloaded.
		// With a file, it is decoded at 960x540 for thumbnails or 128x128 for avatars.
		if (!(item.type == 1 ? info.isExistThumb() : info.isExistUserImage())) {
			bitmap = HttpUtils.getBitmap(url);
			if (bitmap == null) {
				return false;
			}
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			BitmapUtils.saveBitmap(path, bitmap, fileName.toUpperCase().contains("PNG"));
		} else {
			bitmap = item.type == 1 ? BitmapUtils.createPictureThumbnail(path, 960, 540)
					: BitmapUtils.createPictureThumbnail(path, 128, 128);
			if (bitmap == null) {
				return false;
			}
		}
		// Keyed by path, which is the same key getView() looks up.
		ImageMemoryCache.get().addBitmapToMemory(path, bitmap);
		return true;
	}

	/**
	 * 从队列头取请求，队列空了就等；每个线程只用创建时的队列
	 */
	private final class MediaAdapterThread extends Thread {
		private final Deque<MediaItem> mQueue;
		private volatile boolean mbExit = false;

		public MediaAdapterThread(Deque<MediaItem> queue) {
			super("MediaAdapterThread");
			mQueue = queue;
		}

		public void run() {
			// Background priority keeps decoding from competing with the UI thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while (!mbExit) {
					MediaItem item;
					synchronized (mQueue) {
						// Waits while the queue is empty and leaves the wait once stopThread()
						// sets mbExit.
						while ((item = mQueue.pollFirst()) == null && !mbExit) {
							mQueue.wait();
						}
					}
					// Only a successful load asks for a redraw, so failures cause no extra
					// getView() passes.
					if (item != null && doWithDequeItem(item)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
					synchronized (mQueue) {
						// The count drops after each pass, so a slot frees up once its item is
						// finished.
						--mRunningCount;
					}
				}
			} catch (InterruptedException e) {
			}
		}

		public void stopThread() {
			synchronized (mQueue) {
				// Setting the flag under the queue lock and notifying wakes a waiting thread at
				// once. An item already being worked on finishes first, and queued items are never
				// run.
				mbExit = true;
				mQueue.notify();
			}
		}
	}

	public static class MediaAdapterHandler extends Handler {
		protected BaseAdapter mAdapterBase;

		MediaAdapterHandler(BaseAdapter adapter_base) {
			mAdapterBase = adapter_base;
		}

		@Override
		public void handleMessage(Message msg) {
			// Each successful load sends one message, and each message redraws the whole list.
			if (msg.what == UPDATE_ITEM) {
				mAdapterBase.notifyDataSetChanged();
			}
		}
	}

	private final class ViewHolder {
		ImageView mIcon, mThum, mLike;
		TextView mName, mCity, mTime, mContent, mOpt, mLikeNum, mPostNum, mLookNum;
		View mForum, mThumbFrame, mVideoFrame, mPlay;
		ViewGroup mVideo;
	}

	private class MediaItem {
		MediaItem(int pos, int type) {
			this.position = pos;
			this.type = type;
		}

		int position;
		int type; // 1 = Thumb image, 2 = User Image
		ForumDataInfo info;
	}

	/**
	 * 开始播放
	 */
	public void startPaly(AbsListView listView, int position) {
		// Without a network, a toast is shown and playback state stays the same.
		if (!WiFiManager.isNetworkAvailable(mActivity)) {
			Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
			return;
		}
		ForumDataInfo info = (ForumDataInfo) getItem(position);
		if (info == null || !info.isVideo()) {
			return;
		}
		// A different row closes the current stream, records the new position and moves the player
		// into that row. The same row is only redrawn.
		if (mPlayPosition != position) {
			mPlayerView.close();
			mPlayPosition = position;
			setVideoLayout(listView, true);
		} else {
			notifyDataSetChanged();
		}
		// MOV files and data type 1 are downloaded to the cache video path and played from there.
		// Everything else is streamed with options such as "video_hwaccel=<pref>;open_datamode=1".
		if (info.isVideoMov() || info.mVideoDataType == 1) {
			mPlayerView.downplayopen(info.getDataUrl(), MainUtils.getCacheVideoPath(mActivity), true);
		} else {
			String options = "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1";
			mPlayerView.open(info.getDataUrl(), options);
		}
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
		pausePlay();
		// The player stays open but no row shows it, because mPlayPosition is -1.
		mPlayPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * 停止播放
	 */
	public void stopPlay() {
		mPlayerView.close();
		// Orientation is reset and the list redrawn only when a row was showing the player.
		if (mPlayPosition != -1) {
			mPlayPosition = -1;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			notifyDataSetChanged();
		}
	}

	public boolean isPlay() {
		return mPlayPosition != -1 && mPlayerView.isPlay();
	}

	public boolean isPause() {
		return mPlayPosition != -1 && !mPlayerView.isPlay();
	}

	/**
	 * 把播放器放进正在播放的那一行（列表），或者放进横屏时的全屏容器
	 */
	public void setVideoLayout(View view, boolean auto) {
		boolean isPlaying = false;
		// The player is paused while it moves between parents; it is resumed at the end only when
		// it had been playing and auto is false.
		if (mPlayerView.isPlay()) {
			pausePlay();
			isPlaying = true;
		}
		ViewParent parent = mPlayerView.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(mPlayerView);
		}
		ViewGroup container = null;
		if (view instanceof AbsListView) {
			AbsListView absListView = (AbsListView) view;
			notifyDataSetChanged();
			// The player's row is found by child index: with first visible row 3 and mPlayPosition
			// 5, child 2. An off-screen row returns early and leaves the player detached and
			// paused.
			View row = absListView.getChildAt(mPlayPosition - absListView.getFirstVisiblePosition());
			if (row == null || !(row.getTag() instanceof ViewHolder)) {
				return;
			}
			container = ((ViewHolder) row.getTag()).mVideo;
			// Placing the player in a list row always means portrait.
			mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (view instanceof ViewGroup) {
			// Any other ViewGroup, such as the full-screen container, takes the player directly.
			container = (ViewGroup) view;
		}
		if (container == null) {
			return;
		}
		container.removeAllViews();
		container.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (!mPlayerView.isPlay() && isPlaying && !auto) {
			mPlayerView.play();
		}
	}

	/*
	 * 论坛点击量统计
	 */
	public void updateViewPost(final String postid) {
		// The view is reported on the shared pool; the response is ignored and nothing in the list
		// changes.
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("post_id", postid);
				HttpUtils.submitText("http://sns.forum.example/api/new/views.php", map);
			}
		});
	}
}
