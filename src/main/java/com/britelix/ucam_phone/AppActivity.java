/*
 * A settings screen with a custom title bar and a white status bar. It offers a
 * hardware-acceleration switch stored in AppPreference, the app version, and buttons that open the
 * update, feedback and web-view screens. It also clears cached thumbnails on a background thread,
 * or logs out. The activity registers with ActivityManager in onCreate and unregisters in
 * onDestroy. The getResources and attachBaseContext overrides pin the font scale so system text
 * size does not change the layout.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import java.io.File;

public class AppActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires custom window features to be requested before setContentView, and the
		// title layout applied further down depends on this request.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_activity);
		//更改statusbar颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			//clear FLAG_TRANSLUCENT_STATUS flag:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// finally change the color
			window.setStatusBarColor(0xffffffff);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// The light-status-bar flag draws dark icons, which keeps them visible on the
				// white bar; it exists only from API 23.
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.app_title);
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.app_update_info).setOnClickListener(this);
		findViewById(R.id.app_yjfk).setOnClickListener(this);
		findViewById(R.id.app_clean).setOnClickListener(this);
		findViewById(R.id.about_exit_app).setOnClickListener(this);
		findViewById(R.id.ddcl_yszc).setOnClickListener(this);
		mHwcSwitch = (Switch) findViewById(R.id.switch_hwc);
		// Only a stored value of 1 checks the switch. The listener is attached afterwards, so this
		// initial setChecked does not write the preference back.
		if(AppPreference.get().getHwaccel() == 1){
		    mHwcSwitch.setChecked(true);
		}
		mHwcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreference.get().setHwaccel(isChecked);
            } 
        });
		TextView tv_version = (TextView) findViewById(R.id.app_version);
		tv_version.setText(MainUtils.getVersion(this));
		ActivityManager.get().addActivity(this);
	}
	//重写这个方法，避免字体大小影响应用的布局
	@Override
	public Resources getResources() {
	    Resources res = super.getResources();
	    // Up to API 25 the resources' own configuration is edited in place, and only enlarged
	    // scales are capped: 1.3 becomes 1.0 while 0.85 is kept.
	    if (Build.VERSION.SDK_INT <= 25) {
	        Configuration config=res.getConfiguration();
	        if (config.fontScale > 1.0f) {
	            config.fontScale = 1.0f;
	            res.updateConfiguration(config, res.getDisplayMetrics());
	        }
	    }
	    return res;
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25 a new context is built with the scale forced to exactly 1.0, which also
		// raises scales below 1.0.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration config=newBase.getResources().getConfiguration();
			config.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(config));
		} else {
			super.attachBaseContext(newBase);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.app_update_info: {
			Intent intent = new Intent();
			intent.setClass(this, AppUpdateActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		}
		
		case R.id.app_yjfk: {
			Intent intent = new Intent();
			intent.setClass(this, AppFeedBackActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		}
		case R.id.app_clean:
			deleteCacheData();
			break;
		// Logout deletes the same three cache locations as deleteCacheData, but synchronously on
		// the UI thread. It then clears the stored user id, token and image, finishes every
		// tracked activity except this one, and starts the login screen in a new task. The process
		// is killed only after startActivity, so the login launch has already been requested.
		case R.id.about_exit_app:
			MainUtils.deleteFile(new File(MainUtils.getCacheVideoPath(this) + File.separator + "Thumbnail"));
			MainUtils.deleteFile(new File(MainUtils.getDataPath(this) + File.separator + "PhotoThumbnail"));
			MainUtils.deleteFile(new File(MainUtils.getCachePath(this)));
			AppPreference.get().setUserId(null);
			AppPreference.get().setUserToken(null);
			AppPreference.get().setUserImg(null);
			ActivityManager.get().finishOthersActivity(AppActivity.class);
			Intent intent = new Intent();
			intent.setClass(this,LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			//此代码，代替 this.finish();
			android.os.Process.killProcess(android.os.Process.myPid()); 
			break;
		case R.id.ddcl_yszc:
			Intent intentylsm = new Intent();
			intentylsm.setClass(this, AppWebViewActivity.class);
			intentylsm.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intentylsm.putExtra("viewtype", 0x05);
			startActivity(intentylsm);
			break;
		}
	}
	/**
	 * File deletion runs on a new thread. The toast is posted back through mHandler because a
	 * toast must be shown from a thread with a looper.
	 */
	public void deleteCacheData() {
		new Thread(){
			@Override
			public void run() {
				MainUtils.deleteFile(new File(MainUtils.getCacheVideoPath(AppActivity.this) + File.separator + "Thumbnail"));
				MainUtils.deleteFile(new File(MainUtils.getDataPath(AppActivity.this) + File.separator + "PhotoThumbnail"));
				MainUtils.deleteFile(new File(MainUtils.getCachePath(AppActivity.this)));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppActivity.this, R.string.app_cleaned, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}.start();
	}
	/**
	 * This Handler is created while the activity is constructed, so it binds to the main thread's
	 * looper, where the cleanup toast runs.
	 */
	private Handler mHandler = new Handler();
	private Switch mHwcSwitch;
}
