package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.britelix.ucam_phone.R;

/**
 * 论坛页：推荐、最新、关注三个子页，顶部切换，右上角进搜索。
 * 收到 UPDATE_FORUMVIEW 广播：type 1 推荐有变，type 3 关注有变，对应子页重新加载。
 */
public class ForumView extends LinearLayout implements View.OnClickListener {
	public static final String ACTION_UPDATE_FORUMVIEW = "com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW";

	private Fragment mFragment;
	private Activity mActivity;
	private ForumRecommendView mRecommendView;
	private ForumUptodateView mUptodateView;
	private ForumAttentionView mAttentionView;
	private View[] mPages;
	private View[] mTabs;
	private int mCurPage = 0;

	public ForumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 0);
			if (type == 1) {
				mRecommendView.updateData();
				if (mCurPage == 0) mRecommendView.resumeFrame();
			} else if (type == 3) {
				mAttentionView.updateData();
				if (mCurPage == 2) mAttentionView.resumeFrame();
			}
		}
	};

	public void createFrame(Fragment fragment) {
		mFragment = fragment;
		mActivity = fragment.getActivity();
		mRecommendView = (ForumRecommendView) findViewById(R.id.forum_recommend);
		mUptodateView = (ForumUptodateView) findViewById(R.id.forum_uptodate);
		mAttentionView = (ForumAttentionView) findViewById(R.id.forum_attention);
		mPages = new View[]{mRecommendView, mUptodateView, mAttentionView};
		mTabs = new View[]{findViewById(R.id.forum_tab_recommend), findViewById(R.id.forum_tab_uptodate),
				findViewById(R.id.forum_tab_attention)};
		for (View tab : mTabs) {
			tab.setOnClickListener(this);
		}
		findViewById(R.id.forum_search).setOnClickListener(this);

		mRecommendView.createFrame(mActivity);
		mUptodateView.createFrame(mActivity);
		mAttentionView.createFrame(mActivity);
		showPage(0);

		mActivity.registerReceiver(mReceiver, new IntentFilter(ACTION_UPDATE_FORUMVIEW));
	}

	public void destoryFrame() {
		mActivity.unregisterReceiver(mReceiver);
		mRecommendView.destoryFrame();
		mUptodateView.destoryFrame();
		mAttentionView.destoryFrame();
	}

	public void pauseFrame() {
		mRecommendView.pauseFrame();
		mUptodateView.pauseFrame();
		mAttentionView.pauseFrame();
	}

	public void resumeFrame() {
		if (mCurPage == 0) mRecommendView.resumeFrame();
		else if (mCurPage == 1) mUptodateView.resumeFrame();
		else mAttentionView.resumeFrame();
	}

	public void updateOrientation(int orientation) {
		findViewById(R.id.forum_tab_ll).setVisibility(
				orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
		if (mCurPage == 0) mRecommendView.updateOrientation(orientation);
		else if (mCurPage == 1) mUptodateView.updateOrientation(orientation);
		else mAttentionView.updateOrientation(orientation);
	}

	/**
	 * 子页只用 startActivity，没有要处理的返回结果
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showPage(int page) {
		if (page != mCurPage) {
			pauseFrame();
		}
		mCurPage = page;
		for (int i = 0; i < mPages.length; i++) {
			mPages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
			mTabs[i].setSelected(i == page);
		}
		resumeFrame();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.forum_tab_recommend:
			showPage(0);
			break;
		case R.id.forum_tab_uptodate:
			showPage(1);
			break;
		case R.id.forum_tab_attention:
			showPage(2);
			break;
		case R.id.forum_search: {
			Intent intent = new Intent(mActivity, ForumSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			mFragment.startActivity(intent);
		}
			break;
		}
	}
}
