/*
 * Holds one forum comment's id, author, publish time and text, and derives a local cache path for
 * the author's avatar from the author id.
 */
package com.britelix.ucam_phone.forum;

import android.content.Context;
import android.text.TextUtils;

import com.britelix.utils.MainUtils;

import java.io.File;

public class ForumCommentInfo {
    public String mID;//id

    public String mUserID;//用户id
    public String mUserName;//用户name
    public String mUserImageUrl;//用户头像原始链接
    public String mUserImagePath;//具体路径

    public String mPubTime;//发布时间

    public String mContent;

    //设置用户头像地址
    public void setUserImageUrl(Context context, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl))
            return;
        mUserImageUrl = imageUrl;
        // The path is built from mUserID, so mUserID must be set first; for example, id 42 gives
        // the cache folder plus "/icon/42.jpgs". An empty URL leaves both fields unchanged.
        mUserImagePath = MainUtils.getCachePath(context) + "/icon/" + mUserID + ".jpgs";
    }

    //是否存在用户头像：路径中是否存在该文件
    public boolean isExistUserImage() {
        // A null or empty path returns false without touching the file system.
        if (TextUtils.isEmpty(mUserImagePath))
            return false;
        File file = new File(mUserImagePath);
        return file.exists();
    }

    public String getUserImageUrl() {
        return mUserImageUrl;
    }

    public String getUserImagePath() {
        return mUserImagePath;
    }

}
