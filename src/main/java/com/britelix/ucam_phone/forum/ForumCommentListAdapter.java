/*
 * Binds comments to rows that show avatar, name, time and text. The avatar and delete views share
 * one click listener and carry the row position as their tag. The delete view shows only on the
 * signed-in user's own comments. Avatars come from a ForumAvatarLoader tied to this adapter, which
 * redraws the list as images arrive; stopThumThread() stops it.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.AppPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论列表：头像（点了看作者）、名字、时间、内容；自己的评论可以删除（user_comment_del）。
 */
public class ForumCommentListAdapter extends BaseAdapter {
	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<ForumCommentInfo> mCommentList = new ArrayList<ForumCommentInfo>();
	private View.OnClickListener mClickListener = null;
	private ForumAvatarLoader mAvatarLoader = new ForumAvatarLoader(this);

	public ForumCommentListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public void addForums(List<ForumCommentInfo> list) {
		mCommentList.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		mCommentList.clear();
		notifyDataSetChanged();
	}

	public void delForum(String commentId) {
		// Removes only the first comment with a matching id, and redraws even when nothing
		// matched.
		for (int i = 0; i < mCommentList.size(); i++) {
			if (mCommentList.get(i).mID.equals(commentId)) {
				mCommentList.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	public void stopThumThread() {
		mAvatarLoader.stop();
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing, so click handlers can check a
		// stale tag.
		if (position < 0 || position >= mCommentList.size()) {
			return null;
		}
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.community_comment_item, parent, false);
		}
		ForumCommentInfo info = mCommentList.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.user_comment_icon);
		View del = convertView.findViewById(R.id.user_comment_del);
		// Tags hold positions, not ids, so a listener must resolve them through getItem() against
		// the current list; after delForum() the later positions shift down by one.
		icon.setTag(position);
		icon.setOnClickListener(mClickListener);
		del.setTag(position);
		del.setOnClickListener(mClickListener);
		// String.equals returns false for a null author id, so a comment without one never shows
		// the delete button.
		del.setVisibility(AppPreference.get().getUserId().equals(info.mUserID) ? View.VISIBLE : View.GONE);
		((TextView) convertView.findViewById(R.id.user_name)).setText(info.mUserName);
		((TextView) convertView.findViewById(R.id.user_pubtime)).setText(info.mPubTime);
		((TextView) convertView.findViewById(R.id.user_context)).setText(info.mContent);
		setIcon(icon, info);
		return convertView;
	}

	private void setIcon(ImageView icon, ForumCommentInfo info) {
		mAvatarLoader.show(icon, info.getUserImagePath(), info.getUserImageUrl());
	}
}
