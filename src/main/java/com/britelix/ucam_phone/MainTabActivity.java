/*
 * Hosts the main screen: three tab fragments declared in the layout, one shown at a time, plus
 * background setup that only runs once a user token and user id are stored. On creation it either
 * sends the user to the login screen and finishes, or it binds DeviceService, starts location
 * updates, fetches the user's avatar, picks a starting tab and asks for runtime permissions. Tab
 * switches, back presses and readiness checks go through getFragment(mCurTab), so the visible
 * fragment can veto a tab switch or consume a back press. Font scaling is pinned to 1 through both
 * getResources and attachBaseContext.
 */
package com.britelix.ucam_phone;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.britelix.ucam_phone.service.DeviceService;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainTabActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Runtime permissions asked for on API 23 and up; requestPermission trims this list to the
	 * ones not yet granted.
	 */
	private static final String[] PERMISSIONS = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private static final int PERMISSION_CODES = 1001;
	private static final int PERMISSION_WRITE_CODES = 1002;

	public static final int TAB_FORUM = 1;
	public static final int TAB_DEVICE = 2;
	public static final int TAB_USER = 3;
	private LinearLayout mForumButton;
	private LinearLayout mDeviceButton;
	private LinearLayout mUserButton;
	/**
	 * Holds TAB_FORUM, TAB_DEVICE or TAB_USER once a tab is shown. The starting value of -1 makes
	 * getFragment return null, so the first setSelectTab is never vetoed or skipped as a repeat.
	 */
	private int mCurTab = -1;
	private TabForumFragment mForumFragment;
	private TabDeviceFragment mDeviceFragment;
	private TabUserFragment mUserFragment;
	/**
	 * Time in ms of the last back press that showed the exit toast; 0 means the first press always
	 * shows the toast.
	 */
	private long mExitFirstTime = 0;
	private Handler mHandler = new Handler();
	/**
	 * Null until onServiceConnected runs, so callers of getService must handle null.
	 */
	private DeviceService mDeviceService;
	private boolean mServiceBound = false;
	private AMapLocationClient mLocationClient = null;
	private String mAddress = "中国";
	ServiceConnection serviceconn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Both runnables are posted on mHandler, which is created with the activity, so the
			// two update checks run 3 s and 7 s after the connection rather than at the same
			// moment.
			mDeviceService = ((DeviceService.DeviceCoreBinder) service).getService();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceService.checkUpdateGPCam();
				}

			}, 3000);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDeviceService.checkUpdateApp();
				}
			}, 7000);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window feature and format are set before super.onCreate and setContentView, because
		// requestWindowFeature throws once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		ActivityManager.get().addActivity(this);
		if (Build.VERSION.SDK_INT >= 21) {
			// 状态栏设为白色，6.0以上使用深色状态栏图标
			Window window = getWindow();
			// setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
			// and FLAG_TRANSLUCENT_STATUS is cleared.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= 23) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		// 监听底部的 Tab 组件
		mForumButton = (LinearLayout) findViewById(R.id.tab_forum);
		mForumButton.setOnClickListener(this);
		mDeviceButton = (LinearLayout) findViewById(R.id.tab_device);
		mDeviceButton.setOnClickListener(this);
		mUserButton = (LinearLayout) findViewById(R.id.tab_user);
		mUserButton.setOnClickListener(this);
		
		// 未登录则跳转到登录界面
		if (TextUtils.isEmpty(AppPreference.get().getUserToken())
				|| TextUtils.isEmpty(AppPreference.get().getUserId())) {
			// Because the activity finishes here, none of the service, location or fragment setup
			// below runs for a user who is not logged in.
			Intent intent = new Intent();
			intent.setClass(MainTabActivity.this,
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			MainTabActivity.this.startActivity(intent);
			finish();
		} else {
			sendBroadcast(new Intent(
					"com.britelix.carcamera.LOGIN_ACTION_FINISH"));
			// Runs on the thread pool because it downloads. It takes the text between src=" and
			// the next quote in the stored image tag, fetches that bitmap and saves it as
			// user_img.jpg in the update path. Tags of 10 characters or fewer are skipped.
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					String oldTag = AppPreference.get().getUserImg();
					if (!TextUtils.isEmpty(oldTag) && oldTag.length() > 10) {
						int begin = oldTag.indexOf("src=\"");
						begin += 5;
						oldTag = oldTag.substring(begin,
								oldTag.indexOf("\"", begin));
						Bitmap bitmap = HttpUtils.getBitmap(oldTag);
						BitmapUtils.saveBitmap(
								MainUtils.getUpdatePath(MainTabActivity.this)
										+ File.separator + "user_img.jpg",
								bitmap, 50, 50, 40);
					}
				}
			});
			// Makes the bottom bar and its edge visible at start, as portrait mode would.
			updateOrientation(Configuration.ORIENTATION_PORTRAIT);
			Intent intent = new Intent(this, DeviceService.class);
			// mServiceBound records whether the bind succeeded, so onDestroy only unbinds a
			// connection that was actually bound.
			mServiceBound = bindService(intent, serviceconn, BIND_AUTO_CREATE);
			// The layout's fragments must be found and hidden before setSelectTab shows one of
			// them.
			initFragment();
			// 无设备默认选择设备tab
			if (AppPreference.get().getCurDeviceMode() == 0
					|| !WiFiManager.isNetworkAvailable(MainTabActivity.this)) {
				// The device tab also wins when no network is available. For example,
				// curDeviceMode 1 with the network down still opens TAB_DEVICE.
				setSelectTab(TAB_DEVICE);
			} else {
				setSelectTab(TAB_FORUM);
			}
			// Uses battery-saving mode with a 2000 ms interval, addresses enabled and the location
			// cache off. Each fix overwrites mAddress with its city, even an empty one, but only a
			// non-empty city is stored with setUserCity.
			if (mLocationClient == null) {
				mLocationClient = new AMapLocationClient(this);
				AMapLocationClientOption option = new AMapLocationClientOption();
				option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
				option.setInterval(2000);
				option.setNeedAddress(true);
				option.setLocationCacheEnable(false);
				mLocationClient.setLocationOption(option);
				mLocationClient.setLocationListener(new AMapLocationListener() {
					@Override
					public void onLocationChanged(AMapLocation location) {
						mAddress = location.getCity();
						if (!TextUtils.isEmpty(mAddress)) {
							AppPreference.get().setUserCity(mAddress);
						}
					}
				});
				mLocationClient.startLocation();
			}

			if (Build.VERSION.SDK_INT >= 23) {
				requestPermission();
			}
		}
	}

	@Override
	public Resources getResources() {
		// On API 25 and below, any font scale above 1 is written back as 1 each time resources are
		// fetched. Scales below 1 are left unchanged.
		Resources res = super.getResources();
		Configuration configuration = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1) { //非默认值
			configuration.fontScale = 1;
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// From API 26 the base context is swapped for one whose configuration has fontScale 1,
		// which overrides both larger and smaller system settings.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = (float) 1; //1为标准字体
			super.attachBaseContext(newBase.createConfigurationContext(configuration));
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	public void onBackPressed() {
		// 由 fragment 处理
		Fragment f = getFragment(mCurTab);
		// A fragment's onBackPressed returns false when it handled the press itself, and the
		// activity then stops without counting the press toward exit.
		if ((f instanceof TabForumFragment) && !mForumFragment.onBackPressed()) {
			return;
		}
		if ((f instanceof TabDeviceFragment) && !mDeviceFragment.onBackPressed()) {
			return;
		}
		if ((f instanceof TabUserFragment) && !mUserFragment.onBackPressed()) {
			return;
		}
		// Two presses within 2000 ms exit. A press at 10000 ms after none gives a gap of 10000, so
		// the toast shows and 10000 is stored. A press at 11500 gives 1500, not over 2000, so the
		// activity finishes. A press at 12500 would show the toast again.
		long secondTime = System.currentTimeMillis();
		if (secondTime - mExitFirstTime > 2000) {
			Toast.makeText(this, R.string.prompt_exit_twotimes,
					Toast.LENGTH_SHORT).show();
			mExitFirstTime = secondTime;
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Guarded by mServiceBound because unbindService throws for a connection that is not
		// bound. Clearing the flag makes a repeat call do nothing.
		if (mServiceBound) {
			unbindService(serviceconn);
			mServiceBound = false;
		}
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.onDestroy();
			// The field is nulled after the client is destroyed, so the null check in onCreate
			// would build a fresh client rather than reuse this one.
			mLocationClient = null;
		}
		ActivityManager.get().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tab_forum:
				setSelectTab(TAB_FORUM);
				break;
			case R.id.tab_device:
				setSelectTab(TAB_DEVICE);
				break;
			case R.id.tab_user:
				setSelectTab(TAB_USER);
				break;
			default:
				break;
		}
	}

	/**
	 * 初始化所有的 Fragment
	 */
	private void initFragment() {
		// The three fragments come from the layout, looked up by id, so any of them is null if the
		// layout lacks it. Every visible one is hidden in a single commit.
		FragmentManager fm = getSupportFragmentManager();
		mForumFragment = (TabForumFragment) fm.findFragmentById(R.id.fragement_forum);
		mDeviceFragment = (TabDeviceFragment) fm.findFragmentById(R.id.fragement_device);
		mUserFragment = (TabUserFragment) fm.findFragmentById(R.id.fragement_user);

		FragmentTransaction ft = fm.beginTransaction();
		if (mForumFragment != null && !mForumFragment.isHidden()) {
			ft.hide(mForumFragment);
		}
		if (mDeviceFragment != null && !mDeviceFragment.isHidden()) {
			ft.hide(mDeviceFragment);
		}
		if (mUserFragment != null && !mUserFragment.isHidden()) {
			ft.hide(mUserFragment);
		}
		ft.commit();
	}

	/**
	 * Asks the shown tab's fragment whether it may be left. With no tab shown yet, getFragment
	 * returns null and the answer is true.
	 */
	private boolean isReadyForChange() {
		Fragment f = getFragment(mCurTab);
		if (f instanceof TabForumFragment) {
			return mForumFragment.isReadyForChange();
		}
		if (f instanceof TabDeviceFragment) {
			return mDeviceFragment.isReadyForChange();
		}
		if (f instanceof TabUserFragment) {
			return mUserFragment.isReadyForChange();
		}
		return true;
	}

	/**
	 * 切换 Tab
	 * 
	 * @param tab
	 *            一个整数，值为 TAB_FORUM TAB_DEVICE TAB_USER
	 */
	private void setSelectTab(int tab) {
		// Reselecting the current tab does nothing, and a veto from the current fragment leaves
		// everything as it was.
		if (mCurTab == tab)
			return;
		if (!isReadyForChange())
			return;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 先全部隐藏
		if (mForumFragment != null && !mForumFragment.isHidden()) {
			ft.hide(mForumFragment);
		}
		if (mDeviceFragment != null && !mDeviceFragment.isHidden()) {
			ft.hide(mDeviceFragment);
		}
		if (mUserFragment != null && !mUserFragment.isHidden()) {
			ft.hide(mUserFragment);
		}
		// If the requested tab has no fragment, the transaction still commits with every tab
		// hidden, and mCurTab and the buttons keep their old values.
		Fragment f = getFragment(tab);
		if (f != null) {
			ft.show(f);
			// All three buttons are cleared before one is set, so only one button stays selected.
			mForumButton.setSelected(false);
			mDeviceButton.setSelected(false);
			mUserButton.setSelected(false);
			switch (tab) {
			case TAB_FORUM:
				mForumButton.setSelected(true);
				break;
			case TAB_DEVICE:
				mDeviceButton.setSelected(true);
				break;
			case TAB_USER:
				mUserButton.setSelected(true);
				break;
			default:
				break;
			}
			mCurTab = tab;
		}
		ft.commit();
	}

	private Fragment getFragment(int tab) {
		switch (tab) {
		case TAB_FORUM:
			return mForumFragment;
		case TAB_DEVICE:
			return mDeviceFragment;
		case TAB_USER:
			return mUserFragment;
		default:
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		updateOrientation(orientation);
	}

	private void updateOrientation(int orientation) {
		// Landscape hides the bar and its edge, and portrait shows both. Any other orientation
		// value leaves them as they are.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.tab_bottom_bar_edge).setVisibility(View.GONE);
			findViewById(R.id.tab_bottom_bar).setVisibility(View.GONE);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.tab_bottom_bar_edge).setVisibility(View.VISIBLE);
			findViewById(R.id.tab_bottom_bar).setVisibility(View.VISIBLE);
		}
	}

	public DeviceService getService() {
		return this.mDeviceService;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission() {
		// Collects only the permissions not yet granted and sends them in a single request under
		// PERMISSION_CODES. If every permission is already granted, no dialog appears.
		List<String> permissionList = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) !=
					PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (permissionList.size() > 0) {
			requestPermissions(permissionList.toArray(new String[permissionList.size()]), PERMISSION_CODES);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_CODES) {
			if (grantResults.length > 0) {
				// The flag starts true and is cleared by any denied entry, so the long toast
				// appears when at least one permission was refused. An empty result, which Android
				// returns when the request is interrupted, shows nothing.
				boolean haveDenied = true;
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						haveDenied = false;
					}
				}
				if (!haveDenied) {
					Toast.makeText(this, "您取消了部分权限， 部分功能将无法正常使用， 影响app的体验！",Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
