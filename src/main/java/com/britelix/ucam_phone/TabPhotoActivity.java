/*
 * Hosts the local album frame and forwards resume, pause, destroy and orientation changes to it.
 * The title's menu button toggles the frame's edit mode. Back unwinds in steps: landscape first
 * returns to portrait, then edit mode is left, and only then does the activity close.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.photo.TabPhotoFrame;

/**
 * 本地相册：承载TabPhotoFrame，转发生命周期和横竖屏
 */
public class TabPhotoActivity extends Activity implements View.OnClickListener {
	private TabPhotoFrame mPhotoFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_photo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xFFFFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		findViewById(R.id.app_back).setOnClickListener(this);
		ImageView menu = (ImageView) findViewById(R.id.app_menu);
		menu.setImageResource(R.drawable.ic_photo_edit);
		menu.setOnClickListener(this);
		((TextView) findViewById(R.id.app_title)).setText(R.string.main_tab_photo);

		// createFrame is called once here, before any of the lifecycle methods below forward to
		// the frame.
		mPhotoFrame = (TabPhotoFrame) findViewById(R.id.tab_photo_frame);
		mPhotoFrame.createFrame(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPhotoFrame.resumeFrame();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPhotoFrame.pauseFrame();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhotoFrame.destoryFrame();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the status bar with FLAG_FULLSCREEN and portrait restores it. The frame
		// is told the new orientation afterwards.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mPhotoFrame.updateOrientation(newConfig.orientation);
	}

	@Override
	public void onBackPressed() {
		// 横屏先回竖屏，编辑状态先退出编辑
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Forcing portrait closes nothing. Only a later back press in portrait reaches the
			// edit check.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (mPhotoFrame.isEdit()) {
			mPhotoFrame.switchEdit();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.app_menu:
			// The same call turns edit mode on and off.
			mPhotoFrame.switchEdit();
			break;
		}
	}
}
