/*
 * Reuses ForumUserListAdapter as it stands and only passes the activity to its constructor.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;

/**
 * 帖子详情里点赞的人：只有头像（like_user_icon）的一行，即 ForumUserListAdapter 的 mViewType 1 行。
 */
public class ForumCommentLikeUserAdapter extends ForumUserListAdapter {

	public ForumCommentLikeUserAdapter(Activity activity) {
		super(activity);
	}
}
