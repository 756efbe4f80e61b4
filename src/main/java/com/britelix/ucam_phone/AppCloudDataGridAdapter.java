/*
 * A grid adapter over a list of forum posts. The mutating methods edit mMediaList in place and
 * then call notifyDataSetChanged. In edit mode each cell shows a check mark that follows the
 * item's mbCheck flag. getView sizes each cell from the screen and shows time, city and a play
 * icon for videos. It takes the thumbnail from ImageMemoryCache or queues a load. A background
 * thread drains the bounded mDeque, fetching images from the network or from disk into the cache.
 * It then sends UPDATE_ITEM to a handler that refreshes the grid, so getView reads the cache
 * again. mDeque and mRunningCount are shared between threads under the deque's lock.
 */
package com.britelix.ucam_phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.Deque;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class AppCloudDataGridAdapter extends BaseAdapter{
	public AppCloudDataGridAdapter(Activity activity){
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mbEdit    = false;
	}
	/**
	 * The items are appended in list order, with a single refresh for the whole batch.
	 */
	public void addForums(List<ForumDataInfo> array){
		for(int i = 0;i < array.size();i++) {
			mMediaList.add(array.get(i));
		}
		notifyDataSetChanged();
	}
	public void addForum(ForumDataInfo forum){
		mMediaList.add(forum);
		notifyDataSetChanged();
	}
	/**
	 * List.remove drops only the first element it matches.
	 */
	public void delForum(ForumDataInfo forum) {
		mMediaList.remove(forum);
		notifyDataSetChanged();
	}
	public void clear(){
		mMediaList.clear();
		notifyDataSetChanged();
	}
	/**
	 * The forum grids (ForumWorksActivity) set their row listener here too; a cell has no buttons of
	 * its own, so taps reach the grid's item listeners instead.
	 */
	public void setOnClickListener(View.OnClickListener listener){
	}
	/**
	 * Leaving edit mode clears every check, so the next edit session starts with nothing selected.
	 */
	public void setEdit(boolean bEdit){
		mbEdit = bEdit;
		if (!mbEdit){
			for(int i = 0;i < mMediaList.size();i++) {
				ForumDataInfo forum = mMediaList.get(i);
				forum.mbCheck = false;
			}
		}
		notifyDataSetChanged();
	}
	public boolean isEdit(){
		return mbEdit;
	}
	/**
	 * This toggles the selection: if every item is checked all are unchecked, otherwise all are
	 * checked. For an empty list isSelectAll is true and nothing changes.
	 */
	public void selectAll() {
		if (isSelectAll()){
			for(int i = 0;i < mMediaList.size();i++) {
				ForumDataInfo forum = mMediaList.get(i);
				forum.mbCheck = false;
			}
		} else {
			for(int i = 0;i < mMediaList.size();i++) {
				ForumDataInfo forum = mMediaList.get(i);
				forum.mbCheck = true;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * This returns true for an empty list, because the loop never runs.
	 */
	public boolean isSelectAll() {
		for(int i = 0;i < mMediaList.size();i++) {
			ForumDataInfo forum = mMediaList.get(i);
			if (!forum.mbCheck){
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the IDs of the checked items in list order.
	 */
	public ArrayList<String> getCheckList(){
		ArrayList<String> result = new ArrayList<String>();
		
		for(int i = 0;i < mMediaList.size();i++) {
			ForumDataInfo forum = mMediaList.get(i);
			if (forum.mbCheck){ 
				result.add(forum.mID);
			}
        }
		return result;
	}
	/**
	 * This runs without a break, so every post by the same user is updated. Type 1 gives mFollow
	 * 1, type 2 gives 2 and type 3 gives 0; any other type leaves mFollow unchanged but still
	 * refreshes.
	 */
	public void updateFollow(String userID,int changeType){
		if (TextUtils.isEmpty(userID))
			return;	
		for(int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forumInfo = mMediaList.get(index);
			if (forumInfo != null && userID.equals(forumInfo.mUserID)) {
				if(changeType == 1){
					forumInfo.mFollow = 1; // 已关注
				}else if(changeType == 2){
					forumInfo.mFollow = 2; // 互相关注
				}else if(changeType == 3){
					forumInfo.mFollow = 0; // 未关注
				}
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Any is_like value other than the string "true", including null, counts as not liked. Every
	 * item with a matching ID is toggled. When unliking, the count is floored at 0, so a count of
	 * 0 with is_like "true" stays 0.
	 */
	public void chengeLike(String forumId){
		if (TextUtils.isEmpty(forumId))
			return;
		for(int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forumInfo = mMediaList.get(index);
			if (forumInfo != null && forumId.equals(forumInfo.mID)) {
				if("true".equals(forumInfo.is_like)){
					forumInfo.is_like = "false"; // 取消点赞
					forumInfo.mLikeNum -= 1;
					if(forumInfo.mLikeNum < 0){
						forumInfo.mLikeNum = 0;
					}
				}else {
					forumInfo.is_like = "true"; // 点赞
					forumInfo.mLikeNum += 1;
				}
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * This does not read the current like state: type 1 always adds one and type 2 subtracts one,
	 * floored at 0. Any other type changes nothing.
	 */
	public void updateLike(String forumId,int type){
		if (TextUtils.isEmpty(forumId))
			return;
		for(int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forumInfo = mMediaList.get(index);
			if (forumInfo != null && forumId.equals(forumInfo.mID)) {
				try {
					if (type == 0x01) {
						forumInfo.is_like = "true"; // 点赞
						forumInfo.mLikeNum += 1;
					} else if (type == 0x02) { 
						forumInfo.is_like = "false"; // 取消点赞
						forumInfo.mLikeNum -= 1;
						if(forumInfo.mLikeNum < 0){
							forumInfo.mLikeNum = 0;
						}
					}
				} catch (Exception e){
					
				}
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Only the first match is removed. The break also stops the loop right after removal shifts
	 * the indices.
	 */
	public void deleteForum(String forumId){
		if (TextUtils.isEmpty(forumId))
			return;
		for(int index = 0; index < mMediaList.size(); index++) {
			ForumDataInfo forumInfo = mMediaList.get(index);
			if (forumInfo != null && forumId.equals(forumInfo.mID)) {
				mMediaList.remove(forumInfo);
				break;
			}
		}
		notifyDataSetChanged();
	}
	/**
	 * Only the first match is updated: true stores "public" and false stores "private".
	 */
	public void updatePrivteOpen(String forumId,boolean publicOk){
		if (TextUtils.isEmpty(forumId))
			return;
		for(int index = 0; index < mMediaList.size(); index++ ) {
			ForumDataInfo forumInfo = mMediaList.get(index);
			if (forumInfo != null && forumId.equals(forumInfo.mID)) {
				forumInfo.mPostStatus = publicOk?"public":"private";
				break;
			}
		}
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mMediaList.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null. getView dereferences the result, so it relies on the
		// grid passing positions below getCount.
		if (position < 0 || mMediaList.size() == 0 || mMediaList.size() <= position) {
			return null;
		}
		return mMediaList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * The holder caches child-view lookups. A recycled convertView gets them back through its tag.
	 */
	private class ViewHolder {
		public ViewGroup mBodyFrame;
		public ImageView mCheck;
		public TextView mPubTime;
		public TextView mCity;
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.app_cloud_datagrid_item,null);
			holder.mBodyFrame = (ViewGroup) view.findViewById(R.id.community_forum_datalist_body);
			holder.mCheck = (ImageView)view.findViewById(R.id.user_check);
			holder.mPubTime = (TextView)view.findViewById(R.id.user_pubtime);
			holder.mCity = (TextView)view.findViewById(R.id.user_pubcity);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view   = convertView;
		}
		ForumDataInfo forum = (ForumDataInfo)getItem(position);

		holder.mBodyFrame.setVisibility(View.VISIBLE);
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		// Using the shorter screen side keeps the cell height the same in either orientation. For
		// example, 1080x1920 gives 1080 * 9 / 32 = 303 px after integer division.
		int minSize = dm.heightPixels < dm.widthPixels?dm.heightPixels:dm.widthPixels;
		View  media_ui = holder.mBodyFrame.findViewById(R.id.user_forum_ll);
		LinearLayout.LayoutParams layout_userheadpic = (LinearLayout.LayoutParams) media_ui.getLayoutParams();
		layout_userheadpic.height = minSize * 9 / 32;
		media_ui.setLayoutParams(layout_userheadpic);
		View view_usermidia = holder.mBodyFrame.findViewById(R.id.user_thumb_ll);
		view_usermidia.setVisibility(View.VISIBLE);
		holder.mPubTime.setText(forum.mPubTime);
		holder.mCity.setText(forum.mCity);
		ImageView mPlayImg = (ImageView) holder.mBodyFrame.findViewById(R.id.user_video_play);
		if(forum.isVideo()){
			mPlayImg.setVisibility(View.VISIBLE);
		}else{
			mPlayImg.setVisibility(View.GONE);
		}
		RoundImageView thumbnail = (RoundImageView) holder.mBodyFrame.findViewById(R.id.user_thum);
		thumbnail.setRoundMode(RoundImageView.MODE_ROUND);
		thumbnail.setRound(3);
		// The placeholder is set first so a recycled cell does not show the previous item's image
		// while the load is pending.
		thumbnail.setImageResource(R.drawable.ic_forum_list_bg);
		Bitmap bitmapThumbnail= ImageMemoryCache.get().getBitmapFromMemory(forum.getThumbPath());
		if (bitmapThumbnail != null) {
			thumbnail.setImageBitmap(bitmapThumbnail);
		} else {
			if(null == mAdapterThread || !mAdapterThread.isRunning()) {
				startThumThread();
			}
			// Type 1 selects the post thumbnail. It is queued at the front, so the cells shown
			// most recently load first.
			MediaItem item = new MediaItem(position,1);
			item.info = forum;
			addToLoadQueue(item, true);
		}

		if (mbEdit){
			holder.mCheck.setVisibility(View.VISIBLE);
			if(forum.mbCheck){
				holder.mCheck.setImageResource(R.drawable.ic_check_yes);
			} else{
				holder.mCheck.setImageResource(R.drawable.ic_check_no);
			}
		}else{
			holder.mCheck.setVisibility(View.GONE);
		}
		
		return view;
	}
	/**
	 * A cap below 2 is replaced by 16. A new deque and a zeroed count are created only when no
	 * worker is alive, so a live worker keeps its queue.
	 */
	public void startThumThread() {
		if(mMaxDeque < 2) mMaxDeque = 16;
		if(null == mAdapterThread || !mAdapterThread.isAlive()) {
			mDeque = new Deque<MediaItem>(mMaxDeque);
			mRunningCount = 0;
			mAdapterThread = new MediaAdapterThread();
			mAdapterThread.start();
		}
	}	
	/**
	 * The stop request takes effect when the worker next checks its flag, after its current item
	 * or its next wake-up.
	 */
	public void stopThumThread() {
		if(null != mAdapterThread) {
			mAdapterThread.stopThread();
			mAdapterThread = null;
		}
	}	
	/**
	 * mRunningCount counts queued items plus the one being processed. When an item is added at the
	 * front and the count is at the cap, the oldest tail entry is dropped. With a cap of 16 and 16
	 * pending, the count therefore stays at 16. notify wakes the worker if it is waiting. mDeque
	 * must exist already, which getView ensures by starting the thread first.
	 */
	protected void addToLoadQueue(MediaItem item,boolean addFirst) {
		if(-1 == mMaxDeque) return;
		synchronized(mDeque) {
			if(addFirst) {
				mDeque.addFirst(item);
				if(mRunningCount >= mMaxDeque) {
					mDeque.pollLast();
					--mRunningCount;
				}
			} else {
				mDeque.addLast(item);
			}
			mDeque.notify();
			++mRunningCount;
		}
	}	
	private final class MediaAdapterThread extends Thread {
		private boolean mbExit    = false;
		private boolean mbRunning = false;
		public MediaAdapterThread() {
			super("MediaAdapterThread");
			mbRunning = false;
		}
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try{
				while (!mbExit) {
					mbRunning = true;
					MediaItem item;
					// Polls and waits under the deque's lock, so a notify cannot fall between them.
					// The loop re-polls after each wake-up, so a spurious wake-up only repeats the poll.
					synchronized(mDeque) {
						while(null == (item = mDeque.pollFirst()) && !mbExit) {
							mDeque.wait();
						}
					}
					// A refresh is requested only when a bitmap was actually cached. The handler
					// runs notifyDataSetChanged on its own thread, not on this worker.
					if(doWithDequeItem(item)) {
						mHandler.sendEmptyMessage(UPDATE_ITEM);
					}
					// The count drops only after the item is handled, so an item in progress still
					// counts toward the cap.
					synchronized(mDeque) {
						--mRunningCount;
					}
				}
			}catch(Exception e){
			}
			
			mbRunning = false;
		}
		
		public void stopThread() {
			mbExit = true;
		}
		
		public boolean isRunning() {
			return mbRunning;
		}
	}	
	/**
	 * Type 1 handles the post thumbnail and type 2 the user image. A missing file is downloaded,
	 * saved to disk and cached. An existing file is decoded at 960x540 or 128x128 respectively. A
	 * null info, an unknown type or a failed load returns false.
	 */
	private boolean doWithDequeItem(MediaItem item) {
		ForumDataInfo  forum  = item.info;		
		Bitmap bitmap;		
		
		if(forum == null) return false;
		
		if(item.type == 1){
			if (!forum.isExistThumb()) {
				if ((bitmap = HttpUtils.getBitmap(forum.getThumbUrl())) != null) {
					String url = forum.getThumbUrl();
					String thumbPhotoName = url.substring(url.lastIndexOf("/") + 1);
					// Case-insensitive check, so a name such as "a.png" gives "A.PNG" and is saved
					// as PNG.
					boolean isPng = thumbPhotoName.toUpperCase().contains("PNG");
					BitmapUtils.saveBitmap(forum.getThumbPath(), bitmap, isPng);
					ImageMemoryCache.get().addBitmapToMemory(forum.getThumbPath(), bitmap);
					return true;
				}
			} else {
				if ((bitmap = BitmapUtils.createPictureThumbnail(forum.getThumbPath(),960,540)) != null) {
					ImageMemoryCache.get().addBitmapToMemory(forum.getThumbPath(), bitmap);
					return true;
				}
			}
		}else if(item.type == 2){
			if (!forum.isExistUserImage()) {
				if ((bitmap = HttpUtils.getBitmap(forum.getUserImageUrl())) != null) {
					String url = forum.getUserImageUrl();
					String thumbPhotoName = url.substring(url.lastIndexOf("/") + 1);
					boolean isPng = thumbPhotoName.toUpperCase().contains("PNG");
					BitmapUtils.saveBitmap(forum.getUserImagePath(), bitmap, isPng);
					ImageMemoryCache.get().addBitmapToMemory(forum.getUserImagePath(), bitmap);
					return true;
				}
			} else {
				if ((bitmap = BitmapUtils.createPictureThumbnail(forum.getUserImagePath(),128,128)) != null) {
					ImageMemoryCache.get().addBitmapToMemory(forum.getUserImagePath(), bitmap);
					return true;
				}
			}			
		}
		return false;
	}
	private class MediaItem {
		MediaItem(int pos,int t) {
			type     = t;
			position = pos;
		}	
		int type;
		int position;
		ForumDataInfo info;
	}	
	/**
	 * The handler is created together with the adapter, so notifyDataSetChanged runs on that
	 * thread's looper rather than on the loader thread.
	 */
	public static class MediaAdapterHandler extends Handler {
		MediaAdapterHandler(BaseAdapter adapter) {
			mAdapterBase = adapter;
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case UPDATE_ITEM:
				mAdapterBase.notifyDataSetChanged();
				break;
			}
		}
		protected BaseAdapter mAdapterBase;
	}	
	private LayoutInflater mInflater;
	private Activity mActivity;
	private List<ForumDataInfo> mMediaList = new ArrayList<ForumDataInfo>();
	private Deque<MediaItem> mDeque;
	/**
	 * Cap on pending loads. A value of -1 makes addToLoadQueue ignore new items.
	 */
	private int mMaxDeque = 10; 
	private int mRunningCount;
	private MediaAdapterThread mAdapterThread = null;
	private MediaAdapterHandler mHandler = new MediaAdapterHandler(this);
	private static final int UPDATE_ITEM = 1;	
	private boolean mbEdit;
}
