/*
 * Shows the camera's safety settings screen: a GPS display switch, a gdpy switch, a G-sensor level
 * picker and a pyjy entry. Every action first checks that the CamWrapper singleton reports status
 * 2, the only value treated as connected. Each command sent to the camera sets bChangeSettings,
 * and onPause then asks the camera to save. Camera reports reach onStatus, which packs them into a
 * Message for mHandler, and parsegetStatus writes the returned values into GPCamPreference.
 * Callbacks are registered in onResume and cleared in onPause, and mPopDialog holds the one dialog
 * that may be open at a time.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;

/**
 * 安全设置
 */
public class GPCamSettingsSafeActivity extends PreferenceActivity implements
		View.OnClickListener, Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener,
		CamWrapper.CamWrapperStatusCallback,
		CamWrapper.CamWrapperHeartStatusCallback {

	private static final String TAG = "Hz-GPCamSettingsActivity";
	private static final boolean DEBUG = false;

	/**
	 * Set by any command sent from this screen and never reset. After one change, every later
	 * onPause sends the save command.
	 */
	private boolean bChangeSettings = false;

	private static final String KEY_PRE_GSENSOR_STATUS = "pre_gsensorstatus";
	private static final String KEY_PRE_PYJY = "pre_pianyijiaoyan";
	private static final String KEY_PRE_GPS = "pre_xianshigps";
	private static final String KEY_PRE_GDPY = "pre_guidaopianyi";

	/**
	 * Message code used to carry camera reports from onStatus to mHandler.
	 */
	private static final int HANDEL_SETTINGS_STATUS = 0x01;

	/**
	 * The one open dialog. Each method that opens a dialog first dismisses a showing one, and
	 * onPause dismisses it so it does not outlive the window.
	 */
	private AlertDialog mPopDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, because PreferenceActivity sets its content view there
		// and window features cannot be requested after that. The custom title layout can only be
		// applied once the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title);

		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.GONE);
		((TextView) findViewById(R.id.app_title))
				.setText(R.string.gpcam_safesettings);

		// Registers the activity with ActivityManager; onDestroy removes it again through
		// finishActivity.
		ActivityManager.get().addActivity(this);

		// On API 21 and later the status bar is drawn white, and on API 23 and later its icons are
		// switched to dark so they stay visible.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (android.os.Build.VERSION.SDK_INT >= 23) {
				window.getDecorView()
						.setSystemUiVisibility(
								View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			window.setStatusBarColor(0xffffffff);
		}

		ListView mList = getListView();
		if (mList != null) {
			// Removes the list's left and right padding and keeps the top and bottom padding.
			mList.setPadding(0, mList.getPaddingTop(), 0,
					mList.getPaddingBottom());
			mList.setBackgroundColor(0xffffffff);
		}

		// The preferences must be inflated before the findPreference calls below, which would
		// otherwise return null and fail when the switches are set up.
		addPreferencesFromResource(R.xml.preference_gpcam_safe);

		final HzPreference gpsPref = (HzPreference) findPreference(KEY_PRE_GPS);
		gpsPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// When not connected, the switch is flipped back to the position it had before the
				// tap, and nothing is sent.
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSafeActivity.this,
							R.string.device_no_connected, Toast.LENGTH_LONG)
							.show();
					gpsPref.setSwitchOn(!isChecked);
					return;
				}
				// Comparing with the cached value means a command goes out only when the switch
				// differs from what the camera last reported.
				int showgps = GPCamPreference.get().getGpcamShowGps();// 获取GPS状态
				if (!isChecked && showgps != 0)// 开-->关
				{
					CamWrapper.getComWrapperInstance().GPCamSendShowGps(
							(short) 0);
					bChangeSettings = true;
				} else if (isChecked && showgps != 1)// 关-->开
				{
					// Turning GPS on needs confirmation. The dialog cannot be cancelled and has
					// only one button, so confirming is the only way to close it other than
					// leaving the screen.
					if (mPopDialog != null && mPopDialog.isShowing()) {
						mPopDialog.dismiss();
						mPopDialog = null;
					}
					View view = LayoutInflater.from(
							GPCamSettingsSafeActivity.this).inflate(
							R.layout.message_dialog, null);
					TextView mTitle = (TextView) view
							.findViewById(R.id.dialog_title);
					TextView mMsg = (TextView) view
							.findViewById(R.id.dialog_msg);
					TextView mBtn1 = (TextView) view
							.findViewById(R.id.dialog_bt1);
					mBtn1.setText(R.string.prompt_yes);
					view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);
					mTitle.setText(R.string.gpcam_xs_gps);
					mMsg.setText(R.string.gpcam_opengps_tip);
					mBtn1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The show-GPS command is sent only from this confirm button, not when
							// the switch moves.
							CamWrapper.getComWrapperInstance().GPCamSendShowGps(
									(short) 1);
							bChangeSettings = true;
							mPopDialog.dismiss();
						}
					});
					mPopDialog = new AlertDialog.Builder(GPCamSettingsSafeActivity.this).create();
					mPopDialog.setCancelable(false);
					mPopDialog.show();
					// The content view is set after show(), because AlertDialog builds its own
					// layout when it is first shown and would replace an earlier view.
					mPopDialog.setContentView(view);
					android.view.WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
					// The dialog width is seven eighths of the screen, for example 1080 px becomes
					// 945 px, and its height follows the content.
					params.width = GPCamSettingsSafeActivity.this.getResources()
							.getDisplayMetrics().widthPixels * 7 / 8;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mPopDialog.getWindow().setAttributes(params);
				}
			}
		});
		// 重置GPS按钮显示状态
		if (GPCamPreference.get().getGpcamShowGps() == 1) {
			gpsPref.setSwitchOn(true);
		} else {
			gpsPref.setSwitchOn(false);
		}

		final HzPreference gsensorPref = (HzPreference) findPreference(KEY_PRE_GSENSOR_STATUS);
		gsensorPref.setOptId(R.drawable.ic_next);
		gsensorPref.setOnPreferenceClickListener(this);
		String[] gsensorLevels = getResources().getStringArray(
				R.array.gsensor_status_level);
		int gsensorStatus = GPCamPreference.get().getGpcamGsensorStatus();
		// The stored level indexes the string array. A value outside the array leaves the summary
		// from the XML.
		if (gsensorStatus >= 0 && gsensorStatus < gsensorLevels.length) {
			gsensorPref.setSummary(gsensorLevels[gsensorStatus]);
		}

		final HzPreference adasPref = (HzPreference) findPreference(KEY_PRE_GDPY);
		adasPref.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSafeActivity.this,
							R.string.device_no_connected, Toast.LENGTH_LONG)
							.show();
					adasPref.setSwitchOn(!isChecked);
					return;
				}
				// Follows the same connect check and compare-before-send pattern as the GPS
				// switch, but turning on needs no confirmation.
				int adas = GPCamPreference.get().getGpcamAdas();// 获取ADAS状态
				if (!isChecked && adas != 0)// 开-->关
				{
					CamWrapper.getComWrapperInstance().GPCamSendAdas((short) 0);
					bChangeSettings = true;
				} else if (isChecked && adas != 1)// 关-->开
				{
					CamWrapper.getComWrapperInstance().GPCamSendAdas((short) 1);
					bChangeSettings = true;
				}
			}
		});
		// 重置ADAS按钮显示状态
		if (GPCamPreference.get().getGpcamAdas() == 1) {
			adasPref.setSwitchOn(true);
		} else {
			adasPref.setSwitchOn(false);
		}

		// The pyjy entry has no switch; a click on it is handled in onPreferenceClick.
		final HzPreference pyjyPref = (HzPreference) findPreference(KEY_PRE_PYJY);
		pyjyPref.setOptId(R.drawable.ic_next);
		pyjyPref.setOnPreferenceClickListener(this);

	}

	@Override
	public Resources getResources() {
		// On API 25 and lower, a font scale above 1.0 is reset to 1.0 in the shared configuration
		// on every call. Smaller scales are left unchanged.
		Resources res = super.getResources();
		Configuration newConfig = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= 25 && newConfig.fontScale > 1.0f) {
			newConfig.fontScale = 1.0f;// 1.0f 是系统默认字体大小
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context context) {
		// On later APIs the base context is replaced by one whose font scale is forced to 1.0, so
		// both larger and smaller system settings are ignored.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration newConfig = context.getResources()
					.getConfiguration();
			newConfig.fontScale = 1.0f;// 1.0f 是系统默认字体大小
			context = context.createConfigurationContext(newConfig);
			super.attachBaseContext(context);
		} else {
			super.attachBaseContext(context);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		// Clearing both callbacks stops reports from reaching the paused screen. The save command
		// is sent once per pause if anything changed.
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		if (bChangeSettings) {
			CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers for reports only while the screen is in front, matching the clearing in
		// onPause.
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object obj) {
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		// Both clickable entries need a connection. Returning false when offline leaves the click
		// unhandled.
		if (KEY_PRE_GSENSOR_STATUS.equals(pref.getKey())) {
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
				Toast.makeText(this, R.string.device_no_connected,
						Toast.LENGTH_LONG).show();
				return false;
			}
			showgsensor();
		} else if (KEY_PRE_PYJY.equals(pref.getKey())) {
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
				Toast.makeText(this, R.string.device_no_connected,
						Toast.LENGTH_LONG).show();
				return false;
			}
			// Instead of opening a dialog, this sets the static flag on GPCamPreviewFrame and
			// closes the screen.
			GPCamPreviewFrame.mbGdpyJy = true;
			finish();
		}
		return true;
	}

	private void showgsensor() {
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_list_dialog, null);
		TextView mTitle = (TextView) view.findViewById(R.id.dialog_title);
		View mMsg = view.findViewById(R.id.dialog_msg);
		mMsg.setVisibility(View.GONE);
		TextView mLtn = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView mRtn = (TextView) view.findViewById(R.id.dialog_bt2);
		mTitle.setText(R.string.gpcam_gsensor_status);
		mLtn.setText(R.string.prompt_cancel);
		mRtn.setText(R.string.prompt_ok);
		ListView mList = (ListView) view.findViewById(R.id.dialog_list);
		final GPCamSingleChoiceListAdapter mAdapter = new GPCamSingleChoiceListAdapter(
				this);
		mList.setAdapter(mAdapter);
		String[] gpCamGsensorTimeArray = getResources().getStringArray(
				R.array.gsensor_status_level);
		// The current level is checked in advance. If the stored index matches no entry, nothing
		// is checked.
		int index = GPCamPreference.get().getGpcamGsensorStatus();
		for (int i = 0; i < gpCamGsensorTimeArray.length; i++) {
			mAdapter.addItem(gpCamGsensorTimeArray[i], (index == i ? true : false));
		}
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2,
					long arg3) {
				// Tapping an entry only moves the selection; nothing is sent until OK is pressed.
				mAdapter.setChoice(arg2);
			}
		});
		mLtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
		mRtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int to = mAdapter.getChoice();
				// Any choice above 3 is sent as 0, for example index 4 would go out as level 0.
				if (to > 3) {
					to = 0;
				}
				CamWrapper.getComWrapperInstance().GPCamSendGsensorStatus(
						(short) to);
				bChangeSettings = true;
				mPopDialog.dismiss();
			}
		});
		// Unlike the GPS dialog, this one keeps the default cancelable behaviour, so back or an
		// outside tap also closes it without sending.
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams params = mPopDialog.getWindow()
				.getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this screen, and GPCamSettingsActivity is then started. The
		// title's back button routes here too.
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setClass(this, GPCamSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(intent);
	}

	@Override
	public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID,
			int DataSize, byte[] Data) {
		// Only copies the arguments into a Bundle; all parsing happens later in parsegetStatus via
		// mHandler.
		Message msg_status = new Message();
		msg_status.what = HANDEL_SETTINGS_STATUS;
		final Bundle bundle = new Bundle();
		bundle.putInt("CmdIndex", CmdIndex);
		bundle.putInt("CmdType", CmdType);
		bundle.putInt("CmdMode", CmdMode);
		bundle.putInt("CmdID", CmdID);
		bundle.putInt("DataSize", DataSize);
		bundle.putByteArray("Data", Data);
		msg_status.setData(bundle);
		mHandler.sendMessage(msg_status);
	}

	private void parsegetStatus(final Bundle bundle) {
		final int CmdIndex = bundle.getInt("CmdIndex");
		final int CmdType = bundle.getInt("CmdType");
		final int CmdMode = bundle.getInt("CmdMode");
		final int CmdID = bundle.getInt("CmdID");
		final int DataSize = bundle.getInt("DataSize");
		final byte[] Data = bundle.getByteArray("Data");
		// With CmdType 2, only mode 0xff is parsed. Its data starts with a two-byte value ID
		// followed by a two-byte value. Modes 0 to 4 and every other mode are ignored.
		if (CmdType == 2) {
			switch (CmdMode) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
				break;
			case 0xff:
				if (Data == null || Data.length < 2) {
					break;
				}
				byte[] byValue = new byte[2];
				System.arraycopy(Data, 0, byValue, 0, 2);
				short ValueID = CamWrapper.byteToShort(byValue);
				// Four bytes are needed before the value can be read; a shorter report with only
				// an ID is dropped.
				if (Data.length < 4) {
					break;
				}
				// 返回ADAS开关设置参数
				if (ValueID == (short) 0x21) {
					byte[] byValueleft = new byte[2];
					System.arraycopy(Data, 2, byValueleft, 0, 2);
					short left = CamWrapper.byteToShort(byValueleft);
					// Updates only the cache. The switches are not redrawn here; only the G-sensor
					// summary below is refreshed from a report.
					GPCamPreference.get().setGpcamAdas(left);
				} else
				// 返回GPS开关设置参数
				if (ValueID == (short) 0x17) {
					byte[] byValueleft = new byte[2];
					System.arraycopy(Data, 2, byValueleft, 0, 2);
					short left = CamWrapper.byteToShort(byValueleft);
					GPCamPreference.get().setGpcamShowGps(left);
				} else
				// 返回GSENSOR状态
				if (ValueID == (short) 0x23) {
					byte[] byTime = new byte[2];
					System.arraycopy(Data, 2, byTime, 0, 2);
					short Time = CamWrapper.byteToShort(byTime);
					GPCamPreference.get().setGpcamGsensorStatus(Time);
					String[] gpCamGsensorTimeArray = getResources()
							.getStringArray(R.array.gsensor_status_level);
					HzPreference gsensorPref = (HzPreference) findPreference(KEY_PRE_GSENSOR_STATUS);
					int gsensorStatus = GPCamPreference.get().getGpcamGsensorStatus();
					if (gsensorPref != null && gsensorStatus >= 0
							&& gsensorStatus < gpCamGsensorTimeArray.length)
						gsensorPref
								.setSummary(gpCamGsensorTimeArray[gsensorStatus]);
				}
				break;
			}
		} else if (CmdType == 3) {
			if (Data == null || Data.length < 2) {
				return;
			}
			// Combines the first two bytes little-endian, so {0xc0, 0xff} gives 0xffc0.
			switch ((((Data[0]) & 0xff) + ((Data[1] & 0xff) << 8))) {
			case 0xffc0:
			case 0xffc1:
				// Either of these two codes disconnects the camera and closes the screen.
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				finish();
				break;
			}
		}
	}

	/**
	 * The Handler is bound to the looper of the thread that constructs the activity, so
	 * parsegetStatus runs there and can touch preferences and views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDEL_SETTINGS_STATUS:
				parsegetStatus(msg.getData());
				break;
			}
		}
	};

	/**
	 * Deletes only the plain files directly inside dir, then dir itself. If subdirectories remain,
	 * File.delete leaves the directory and returns false. A null dir returns false, and a plain
	 * file is simply deleted.
	 */
	public boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					File f = children[i];
					if (f.isFile()) {
						f.delete();
					}
				}
			}
		}
		return dir != null && dir.delete();
	}

	@Override
	public void onHeartStatus(int CamHeartStatus) {
		// A heartbeat status of 0 or 1 closes the screen; all other values are ignored.
		if (CamHeartStatus == 1 || CamHeartStatus == 0) {
			finish();
		}
	}
}
