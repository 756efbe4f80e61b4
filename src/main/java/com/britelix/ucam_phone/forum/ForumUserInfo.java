/*
 * A serializable record of a forum user's profile, counts, storage and notification fields. It
 * also maps the avatar's remote URL to a local cache file named after the user id. mUserID must be
 * set before setUserImageUrl, because the id becomes the file name, and isExistUserImage then
 * checks that file on disk.
 */
package com.britelix.ucam_phone.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.Serializable;

public class ForumUserInfo implements Serializable {
	public int mFollowStatus = -1;
	public int mViewType = 0;
	public String mUserID; //用户ID
	public String mUserName;//作者名字
	public String mPostid;
	public String mNoticeContent;
	public String mNoticeTime;//通知时间
	public String mNoticeType;//通知类型
	public String mTotalSize, mUsedSize;//云空间大小和使用大小
	public int mTipNum;//通知数量
	public int mWorksNum;//公开作品数量
	public int mCloudNum;//云作品（私有）
	public int mPostNum;
	public int mFollowerNum;
	public int mFollowingNum;
	public int mLikeNum;//赞数量
	public String mVolumeID,mVolumeSize,mVolumeTime;
	public String mUserImagePath, mUserImageUrl;// user image file and url


	public void setUserImageUrl(Context ctx, String sUrl) {
		if (!TextUtils.isEmpty(sUrl)) {
			mUserImageUrl = sUrl;
			// A null or empty URL leaves both fields unchanged; for example, user id "42" gives
			// <cache>/icon/42.jpgs.
			mUserImagePath = MainUtils.getCachePath(ctx) + "/icon/" + mUserID + ".jpgs";
		}
	}

	public boolean isExistUserImage() {
		// This returns false when no avatar URL has ever been set.
		if (TextUtils.isEmpty(mUserImagePath))
			return false;
		File fUserImage = new File(mUserImagePath);
		return fUserImage.exists();
	}

	public String getUserImageUrl() {
		return mUserImageUrl;
	}

	public String getUserImagePath() {
		return mUserImagePath;
	}
}
