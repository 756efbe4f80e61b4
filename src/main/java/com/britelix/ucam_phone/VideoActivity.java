/*
 * Plays the network video from the "url" extra full screen, with the hardware-acceleration
 * preference in the open options. The screen closes when the player reports back or end of
 * playback, or at once with a toast when the URL is empty. It is added to ActivityManager in
 * onCreate and handed back to it in onDestroy.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.video.VideoPlayerView;

/**
 * 全屏播放一个网络视频（设备页的教程视频），地址在 extra "url" 中；返回或播放结束时关闭。
 */
public class VideoActivity extends Activity {
	private VideoPlayerView mPlayerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		ActivityManager.get().addActivity(this);
		mPlayerView = (VideoPlayerView) findViewById(R.id.video_player);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, false, true);
		// STATUS_BACK and STATUS_END both close the screen; all other player statuses are ignored
		// here.
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int what, long extra) {
				if (what == VideoPlayerView.STATUS_BACK || what == VideoPlayerView.STATUS_END) {
					finish();
				}
			}
		});
		String url = getIntent().getStringExtra("url");
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mPlayerView.open(url, "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Player pause and resume follow the activity's own lifecycle.
		mPlayerView.onPauseView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlayerView.onResumeView();
	}

	@Override
	protected void onDestroy() {
		// The player is closed before super.onDestroy. finishActivity pairs with the addActivity
		// call in onCreate.
		mPlayerView.close();
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
}
