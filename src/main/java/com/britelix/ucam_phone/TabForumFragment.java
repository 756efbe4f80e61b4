/*
 * Wraps a ForumView inflated from the layout and forwards lifecycle, hidden state, orientation
 * changes and activity results to it. It pauses the view when the tab is hidden and resumes it
 * when the tab is shown.
 */
package com.britelix.ucam_phone;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_phone.forum.ForumView;

public class TabForumFragment extends Fragment {
	private ForumView mForumView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mForumView = (ForumView) inflater.inflate(
				R.layout.community_forumview, container, false);
		mForumView.createFrame(this);
		return mForumView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mForumView is null until onCreateView runs, so every forward is guarded.
		if (mForumView != null) {
			mForumView.destoryFrame();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mForumView != null) {
			mForumView.pauseFrame();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mForumView != null) {
			mForumView.resumeFrame();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mForumView != null) {
			if (hidden) {
				mForumView.pauseFrame();
			} else {
				mForumView.resumeFrame();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mForumView != null) {
			mForumView.updateOrientation(newConfig.orientation);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mForumView != null) {
			mForumView.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean onBackPressed() {
		// In landscape, back returns the activity to portrait and returns false, so
		// MainTabActivity treats the press as consumed. In portrait it returns true and the exit
		// logic runs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return false;
		}
		return true;
	}

	/**
	 * Never vetoes a tab switch.
	 */
	public boolean isReadyForChange() {
		return true;
	}
}
