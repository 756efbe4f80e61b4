/*
 * A serializable record of one post: author, text, counts, follow and like state, media URLs, and
 * the local cache paths derived from those URLs. The thumbnail and avatar setters build their
 * paths from mID and mUserID, so the ids must be set first. The isExist checks then test those
 * files on disk, and the list adapters use the result to choose between decoding and downloading.
 */
package com.britelix.ucam_phone.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.Serializable;

/**
 * 一条帖子（论坛、作品、云空间共用）。只有基本类型和字符串，可以放进 Intent。
 */
public class ForumDataInfo implements Serializable {
	public int mViewType = 0;//0 帖子，1 推荐页头
	public String mID;//帖子ID
	public String mUserID;//作者ID
	public String mUserName;//作者名字
	public String mContent;//内容
	public int mPostNum;//评论数
	public int mLikeNum;//赞数
	public String mLookNum;//浏览数
	public String mCity;
	public String mPubTime;
	public boolean mbVideo;
	public int mFollow;//-1 自己的帖子，0 未关注，1 已关注，2 互相关注，100 自己的作品
	public String mShareUrl;
	public String is_like;//"true"/"false"
	public int mVideoDataType;//1 先下载再播放
	public String mPostStatus;//publish/private
	public boolean mbCheck;//编辑模式选中
	public String mDataUrl, mThumbUrl, mThumbPath;
	public String mUserImageUrl, mUserImagePath;

	public boolean isVideo() {
		return mbVideo;
	}

	/**
	 * MOV 文件不能边下边播
	 */
	public boolean isVideoMov() {
		// A null URL counts as not MOV, and the extension check ignores letter case.
		return mDataUrl != null && mDataUrl.toLowerCase().endsWith(".mov");
	}

	public void setDataUrl(Context ctx, String sUrl) {
		mDataUrl = sUrl;
	}

	public String getDataUrl() {
		return mDataUrl;
	}

	/**
	 * 缩略图缓存在 cache/thumb 下，以帖子ID命名，所以要先设置 mID
	 */
	public void setThumbUrl(Context ctx, String sUrl) {
		// An empty URL leaves both the URL and the path as they were, keeping any earlier values.
		if (!TextUtils.isEmpty(sUrl)) {
			mThumbUrl = sUrl;
			// With mID "123", the path is <cache>/thumb/123.jpgs, one file per post.
			mThumbPath = MainUtils.getCachePath(ctx) + "/thumb/" + mID + ".jpgs";
		}
	}

	public String getThumbUrl() {
		return mThumbUrl;
	}

	public String getThumbPath() {
		return mThumbPath;
	}

	public boolean isExistThumb() {
		// Returns false when no path was derived, so the loaders go to the network instead of
		// reading a file.
		return !TextUtils.isEmpty(mThumbPath) && new File(mThumbPath).exists();
	}

	/**
	 * 头像缓存在 cache/icon 下，以作者ID命名，所以要先设置 mUserID
	 */
	public void setUserImageUrl(Context ctx, String sUrl) {
		if (!TextUtils.isEmpty(sUrl)) {
			mUserImageUrl = sUrl;
			// The file is keyed by author, so every post by the same author shares one avatar
			// file.
			mUserImagePath = MainUtils.getCachePath(ctx) + "/icon/" + mUserID + ".jpgs";
		}
	}

	public String getUserImageUrl() {
		return mUserImageUrl;
	}

	public String getUserImagePath() {
		return mUserImagePath;
	}

	public boolean isExistUserImage() {
		return !TextUtils.isEmpty(mUserImagePath) && new File(mUserImagePath).exists();
	}
}
