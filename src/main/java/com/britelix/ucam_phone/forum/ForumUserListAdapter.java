package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户列表。ForumUserInfo.mViewType：0 粉丝/关注（mFollowStatus 1 已关注，2 互相关注，0 未关注），
 * 1 只有头像（点赞的人），3 消息提醒（mFollowStatus 0 注册，1 点赞，2 评论，3 删帖）。
 * 头像在线程池里下载，保存到 cache/icon。
 */
public class ForumUserListAdapter extends BaseAdapter {
	protected Activity mActivity;
	private LayoutInflater mInflater;
	private List<ForumUserInfo> mUserList = new ArrayList<ForumUserInfo>();
	private View.OnClickListener mClickListener = null;
	private ForumAvatarLoader mAvatarLoader = new ForumAvatarLoader(this);

	public ForumUserListAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	public void addForums(List<ForumUserInfo> list) {
		mUserList.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		mUserList.clear();
		notifyDataSetChanged();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * 关注接口的返回：1 已关注，2 互相关注，3 取消关注
	 */
	public void updateFollow(String userID, int code) {
		if (TextUtils.isEmpty(userID)) {
			return;
		}
		for (ForumUserInfo info : mUserList) {
			if (userID.equals(info.mUserID)) {
				info.mFollowStatus = (code == 3) ? 0 : code;
			}
		}
		notifyDataSetChanged();
	}

	public void stopThumThread() {
		mAvatarLoader.stop();
	}

	@Override
	public int getCount() {
		return mUserList.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= mUserList.size()) {
			return null;
		}
		return mUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mUserList.get(position).mViewType == 1 ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForumUserInfo info = mUserList.get(position);
		if (info.mViewType == 1) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.community_like_user_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.like_user_icon);
			icon.setTag(position);
			icon.setOnClickListener(mClickListener);
			setIcon(icon, info);
			return convertView;
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.community_user_item, parent, false);
		}
		int[] ids = {R.id.user_icon, R.id.user_info_ll, R.id.user_opt};
		for (int id : ids) {
			View v = convertView.findViewById(id);
			v.setTag(position);
			v.setOnClickListener(mClickListener);
		}
		((TextView) convertView.findViewById(R.id.user_name)).setText(info.mUserName);
		TextView notice = (TextView) convertView.findViewById(R.id.user_notice);
		TextView opt = (TextView) convertView.findViewById(R.id.user_opt);
		if (info.mViewType == 3) {
			int[] types = {R.string.forum_notice_reg, R.string.forum_notice_like, R.string.forum_notice_comment,
					R.string.forum_notice_delete};
			String type = (info.mFollowStatus >= 0 && info.mFollowStatus < 4)
					? mActivity.getString(types[info.mFollowStatus]) : "";
			notice.setVisibility(View.VISIBLE);
			notice.setText(info.mNoticeTime + " " + type + " " + info.mNoticeContent);
			opt.setText(R.string.forum_user_look);
			opt.setVisibility(TextUtils.isEmpty(info.mPostid) ? View.GONE : View.VISIBLE);
		} else {
			notice.setVisibility(View.GONE);
			opt.setVisibility(View.VISIBLE);
			opt.setText(info.mFollowStatus == 1 ? R.string.forum_follow_yes
					: info.mFollowStatus == 2 ? R.string.forum_follow_each
					: info.mFollowStatus == 0 ? R.string.forum_follow_add : R.string.forum_user_look);
			opt.setSelected(info.mFollowStatus > 0);
		}
		setIcon((ImageView) convertView.findViewById(R.id.user_icon), info);
		return convertView;
	}

	private void setIcon(ImageView icon, ForumUserInfo info) {
		mAvatarLoader.show(icon, info.getUserImagePath(), info.getUserImageUrl());
	}
}
