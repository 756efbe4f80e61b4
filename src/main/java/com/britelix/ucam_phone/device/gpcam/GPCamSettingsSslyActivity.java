/*
 * Shows and edits a group of camera recording options, reading the current values from
 * GPCamPreference and sending changes to the camera through the CamWrapper singleton. Every edit
 * first checks that CamWrapper.GPCamGetStatus() returns 2; on success the new value is stored in
 * GPCamPreference, packed into a short by SendSslyCtrl or SendSslyGjDySj, and sent, which also
 * sets bChangeSettings so onPause issues a save command. All pop-ups share the single mPopDialog
 * slot, and each opening path dismisses any dialog already showing. Camera callbacks are
 * registered in onResume and cleared in onPause; command replies are posted to mHandler and parsed
 * on the main thread, while a heartbeat status of 0 or 1 closes the screen.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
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

/**
 * Receives command replies through onStatus and link heartbeats through onHeartStatus, and handles
 * the title-bar back button through onClick.
 */
public class GPCamSettingsSslyActivity  extends PreferenceActivity
                                        implements View.OnClickListener,
                                        			Preference.OnPreferenceChangeListener,
                                        			Preference.OnPreferenceClickListener,
                                                    CamWrapper.CamWrapperStatusCallback,
                                                    CamWrapper.CamWrapperHeartStatusCallback {
    private static final String TAG = "Hz-GPCamSettingsActivity";
    private static final boolean DEBUG = false;

	/**
	 * These keys must match the keys in preference_gpcam_ssly, because onCreate casts and
	 * dereferences the result of findPreference without a null check.
	 */
	private static final String KEY_PRE_QTZL = "pre_framerate";
	private static final String KEY_PRE_YDZC = "pre_motiondetection";
	private static final String KEY_PRE_PZZC = "pre_collisinondetection";
	private static final String KEY_PRE_GJDY = "pre_shutdownvoltage";
	private static final String KEY_PRE_GJSJ = "pre_shutdowntime";
	private static final String KEY_PRE_SDMS = "pre_shutdownwifi";

	/**
	 * The only message code mHandler acts on. It tags replies forwarded from onStatus.
	 */
	private static final int HANDEL_SETTINGS_STATUS = 1;
	/**
	 * Set to true by every send path and by the reply parser, and never set back to false here, so
	 * once any change is made, each later pause sends GPCamSendSaveSettings again.
	 */
	private boolean bChangeSettings = false;

	/**
	 * Holds at most one dialog at a time. Each opener dismisses and clears a showing dialog before
	 * building a new one, and onPause dismisses it so it does not outlive the visible activity.
	 */
	private AlertDialog mPopDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before super.onCreate adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Installs the custom title layout. The app_back, app_menu and app_title lookups below
        // only find views because this layout is now part of the window.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        TextView title=(TextView)findViewById(R.id.app_title);
        title.setText(R.string.gpcam_ssly);
        // Registers with the shared ActivityManager; onDestroy removes the same instance with
        // finishActivity.
        ActivityManager.get().addActivity(this);
		// From API 21 the status bar is painted white. From API 23 the light-status-bar flag
		// switches its icons to dark so they stay visible on the white background.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= 23) {
				View decor = window.getDecorView();
				decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}

		ListView lv = getListView();
		if (lv != null) {
			lv.setPadding(0, lv.getPaddingTop(), 0, lv.getPaddingBottom());
			lv.setBackgroundColor(Color.WHITE);
		}
        // Must run before any findPreference call below, since the preferences only exist after
        // the XML is inflated.
        addPreferencesFromResource(R.xml.preference_gpcam_ssly);

		HzPreference prefQtzl = (HzPreference) findPreference(KEY_PRE_QTZL);
		prefQtzl.setOptId(R.drawable.ic_next);
		prefQtzl.setOnPreferenceClickListener(this);
		String[] liststring = getResources().getStringArray(R.array.ssly_level);
		// The stored level is used directly as an array index, so it must lie within the
		// ssly_level array or this line throws.
		prefQtzl.setSummary(liststring[GPCamPreference.get().getSslyQyzlLevel()]);

		HzPreference prefYdzc = (HzPreference) findPreference(KEY_PRE_YDZC);
		prefYdzc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			// CompoundButton.setChecked calls this listener again when it changes the state, so
			// the flag makes the nested call made while reverting return without acting.
			private boolean mReverting = false;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mReverting) {
					return;
				}
				// Any connection status other than 2 is treated as not connected, nothing is
				// stored or sent, and the switch goes back to its previous position.
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					mReverting = true;
					buttonView.setChecked(!isChecked);
					mReverting = false;
					return;
				}

				// Turning the switch on only stores and sends after the user confirms. The dialog
				// cannot be cancelled and its second button is hidden, so the confirm button is
				// the only way to close it from the dialog itself.
				if (isChecked) {
					if (mPopDialog != null && mPopDialog.isShowing()) {
						mPopDialog.dismiss();
						mPopDialog = null;
					}
					View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.message_dialog, null);
					TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
					TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
					TextView dialogbt	 = (TextView) view.findViewById(R.id.dialog_bt1);
					dialogbt.setText(R.string.prompt_yes);
					view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);
					dialogtitle.setText(R.string.gpcam_ssly_motiondetection);
					dialogmsg.setText(R.string.gpcam_ssly_motiondetection_tip);
					dialogbt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The value must be stored before SendSslyCtrl, because that method
							// reads all three packed fields back from GPCamPreference.
							GPCamPreference.get().setSslyYdzc(1);
							SendSslyCtrl();
							bChangeSettings = true;
							mPopDialog.dismiss();
						}
					});
					// The dialog is shown before its content and size are set, since the window is
					// only set up once show() has run. The width becomes seven eighths of the
					// screen width, for example 1080 px gives 945 px.
					mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
					mPopDialog.setCancelable(false);
					mPopDialog.show();
					mPopDialog.setContentView(view);
					WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
					windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
					windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
					mPopDialog.getWindow().setAttributes(windowmanager);
				} else {
					// Turning the switch off needs no confirmation and sends at once.
					GPCamPreference.get().setSslyYdzc(0);
					SendSslyCtrl();
				}
			}
		});
		// Only a stored value of exactly 0x01 shows the switch as on. Every other value shows it
		// as off.
		if (GPCamPreference.get().getSslyYdzc() == 0x01) {
			prefYdzc.setSwitchOn(true);
		} else {
			prefYdzc.setSwitchOn(false);
		}
		// Behaves like the switch above but writes the setPzzc field. It reverts through
		// HzPreference.setSwitchOn and has no re-entry guard.
		HzPreference prefpzzc = (HzPreference) findPreference(KEY_PRE_PZZC);
		prefpzzc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					((HzPreference) findPreference(KEY_PRE_PZZC)).setSwitchOn(!isChecked);
					return;
				}

				if (isChecked) {
					if (mPopDialog != null && mPopDialog.isShowing()) {
						mPopDialog.dismiss();
						mPopDialog = null;
					}
					View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.message_dialog, null);
					TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
					TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
					TextView dialogbt	 = (TextView) view.findViewById(R.id.dialog_bt1);
					dialogbt.setText(R.string.prompt_yes);
					view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);
					dialogtitle.setText(R.string.gpcam_ssly_collisinondetection);
					dialogmsg.setText(R.string.gpcam_ssly_collisinondetection_tip);
					dialogbt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stored before sending, so the packed value sent by SendSslyCtrl
							// carries the new bit together with the current level and the other
							// switch.
							GPCamPreference.get().setSslyPzzc(1);
							SendSslyCtrl();
							bChangeSettings = true;
							mPopDialog.dismiss();
						}
					});
					mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
					mPopDialog.setCancelable(false);
					mPopDialog.show();
					mPopDialog.setContentView(view);
					WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
					windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
					windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
					mPopDialog.getWindow().setAttributes(windowmanager);
				} else {
					GPCamPreference.get().setSslyPzzc(0);
					SendSslyCtrl();
				}
			}
		});

		if(GPCamPreference.get().getSslyPzzc() == 0x01){
			prefpzzc.setSwitchOn(true);
		} else {
			prefpzzc.setSwitchOn(false);
		}
		// The summary index comes straight from the stored code, so that code must be a valid
		// index into ssly_gjdy_list.
		HzPreference prefGjdy = (HzPreference) findPreference(KEY_PRE_GJDY);
		prefGjdy.setOptId(R.drawable.ic_next);
		prefGjdy.setOnPreferenceClickListener(this);
		String[] liststring1 = getResources().getStringArray(R.array.ssly_gjdy_list);
		prefGjdy.setSummary(liststring1[GPCamPreference.get().getSslyGjdy()]);

		HzPreference prefGjsj = (HzPreference) findPreference(KEY_PRE_GJSJ);
		prefGjsj.setOptId(R.drawable.ic_next);
		prefGjsj.setOnPreferenceClickListener(this);
		String[] liststring2 = getResources().getStringArray(R.array.ssly_gjsj_list);
		prefGjsj.setSummary(liststring2[GPCamPreference.get().getSslyGjsj()]);

		// Unlike the two switches above, this switch does not write GPCamPreference. It sends
		// GPCamSendTcOpWifi with 1 or 0, and the stored value changes only when the camera reply
		// with sub-ID 52 is parsed in parsegetStatus.
		HzPreference prefSdms = (HzPreference) findPreference(KEY_PRE_SDMS);
		prefSdms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					((HzPreference) findPreference(KEY_PRE_SDMS)).setSwitchOn(!isChecked);
					return;
				}
				if (isChecked) {
					if (mPopDialog != null && mPopDialog.isShowing()) {
						mPopDialog.dismiss();
						mPopDialog = null;
					}
					View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.message_dialog, null);
					TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
					TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
					TextView dialogbt	 = (TextView) view.findViewById(R.id.dialog_bt1);
					dialogbt.setText(R.string.prompt_yes);
					view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);
					dialogtitle.setText(R.string.gpcam_ssly_shutdownwifi);
					dialogmsg.setText(R.string.gpcam_ssly_shutdownwifi_tip);
					dialogbt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Sends 0x01 only after confirmation, while turning the switch off
							// sends 0x00 at once.
							CamWrapper.getComWrapperInstance().GPCamSendTcOpWifi((short)0x01);
							bChangeSettings = true;
							mPopDialog.dismiss();
						}
					});
					mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
					mPopDialog.setCancelable(false);
					mPopDialog.show();
					mPopDialog.setContentView(view);
					WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
					windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
					windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
					mPopDialog.getWindow().setAttributes(windowmanager);
				} else {
					CamWrapper.getComWrapperInstance().GPCamSendTcOpWifi((short)0x00);
				}
			}
		});
		if(GPCamPreference.get().getSslySdms() == 0x01){
			prefSdms.setSwitchOn(true);
		} else {
			prefSdms.setSwitchOn(false);
		}

		// Outside AP mode the preference is removed from the screen, so only AP mode offers this
		// switch.
		if(!CamWrapper.m_bapmode){
			getPreferenceScreen().removePreference(prefSdms);
		}

    }


	/**
	 * On API 25 and below this caps the font scale at 1.0 by updating the resources configuration
	 * in place. For example, a system scale of 1.3 is reduced to 1.0, so dialog and list text keep
	 * their designed size.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= 25 && config.fontScale > 1.0f) {
			config.fontScale = 1.0f;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}
	@Override
	protected void attachBaseContext(Context base) {
		// Above API 25, updateConfiguration is not used. Instead the activity is attached to a
		// context built with font scale 1.0, which gives the same fixed text size as getResources
		// does on older versions.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration config = base.getResources().getConfiguration();
			config.fontScale = 1.0f;
			Context context = base.createConfigurationContext(config);
			super.attachBaseContext(context);
		} else {
			super.attachBaseContext(base);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry that onCreate added to ActivityManager.
        ActivityManager.get().finishActivity(this);
    }

    /**
     * Clears both callbacks so replies and heartbeats stop reaching this activity while it is not
     * in the foreground. If anything was changed, it asks the camera to save its settings.
     */
    @Override
    protected void onPause() {
        super.onPause();
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		if(bChangeSettings){
			CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
		}
	 }

    /**
     * Registers both callbacks again every time the activity returns to the foreground, pairing
     * with the clearing in onPause.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
    }

	/**
	 * Returning false tells the framework not to persist a new value for a preference that routes
	 * its changes here.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	/**
	 * Dispatches by key to one of the three list dialogs. When the device is not connected, it
	 * shows a toast, opens nothing and returns false. Any other key falls through and returns
	 * true.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(KEY_PRE_QTZL.equals(preference.getKey())){
			if(CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2){
				Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
				return false;
			} else {
				showqtzl();
			}
		} else if(KEY_PRE_GJDY.equals(preference.getKey())){
			if(CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2){
				Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
				return false;
			} else {
				showgjdy();
			}
		} else if(KEY_PRE_GJSJ.equals(preference.getKey())){
			if(CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2){
				Toast.makeText(GPCamSettingsSslyActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
				return false;
			} else {
				showgjsj();
			}
		}
		return true;
	}

	/**
	 * Offers the levels from ssly_level. In AP mode the first entry is left out, so list position
	 * p stands for stored level p+1.
	 */
	private void showqtzl() {
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.dialog_list_dialog, null);
		TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
		dialogmsg.setVisibility(View.GONE);
		TextView dialogbt1	 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView dialogbt2	 = (TextView) view.findViewById(R.id.dialog_bt2);
		dialogtitle.setText(R.string.gpcam_ssly_framerate);
		dialogbt1.setText(R.string.prompt_cancel);
		dialogbt2.setText(R.string.prompt_ok);
		final ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
		lv.setAdapter(adapter);
		String[] liststring = getResources().getStringArray(R.array.ssly_level);
		// Only the entry whose array index equals the stored level starts selected. For example,
		// in AP mode a stored level of 2 is added when i is 2 and sits at list position 1.
		int storedLevel = GPCamPreference.get().getSslyQyzlLevel();
		int startindex = 0;
		if(CamWrapper.m_bapmode){
			startindex = 1;
		}
		for (int i = startindex; i < liststring.length; i++) {
			adapter.addItem(liststring[i], storedLevel == i ? true : false);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setChoice(position);
			}
		});
		dialogbt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});

		dialogbt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts the list position back to a stored level. In AP mode, position 1 stores
				// level 2, and any position above 1 falls back to position 0 and stores level 1.
				// Outside AP mode the position is stored as is, and positions above 2 become 0.
				int index = adapter.getChoice();
				if(CamWrapper.m_bapmode){
					if(index > 1)
						index = 0;
					GPCamPreference.get().setSslyQyzlLevel(index+1);
				} else {
					if(index > 2)
						index = 0;
					GPCamPreference.get().setSslyQyzlLevel(index);
				}

				SendSslyCtrl();
				bChangeSettings = true;
				// Refreshes the summary from the value just stored, so it shows the normalised
				// level rather than the raw list position.
				String[] liststring = getResources().getStringArray(R.array.ssly_level);
				HzPreference prefQtzl = (HzPreference) findPreference(KEY_PRE_QTZL);
				prefQtzl.setSummary(liststring[GPCamPreference.get().getSslyQyzlLevel()]);
				mPopDialog.dismiss();
			}
		});

		// Unlike the confirmation dialogs, this one keeps the default cancelable behaviour, so
		// back or an outside tap closes it without sending.
		mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
		windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
		windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
		mPopDialog.getWindow().setAttributes(windowmanager);
	}

	/**
	 * Lists every entry of ssly_gjdy_list starting at index 0, so the list position equals the
	 * stored code.
	 */
	private void showgjdy() {
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.dialog_list_dialog, null);
		TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
		TextView dialogbt1	 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView dialogbt2	 = (TextView) view.findViewById(R.id.dialog_bt2);
		dialogtitle.setText(R.string.gpcam_ssly_shutdownvoltage);
		dialogmsg.setText(R.string.gpcam_ssly_shutdownvoltage_tip);
		dialogbt1.setText(R.string.prompt_cancel);
		dialogbt2.setText(R.string.prompt_ok);
		final ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
		lv.setAdapter(adapter);
		String[] liststring = getResources().getStringArray(R.array.ssly_gjdy_list);
		int storedLevel = GPCamPreference.get().getSslyGjdy();
		for (int i = 0; i < liststring.length; i++) {
			adapter.addItem(liststring[i], storedLevel == i ? true : false);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setChoice(position);
			}
		});
		dialogbt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});

		dialogbt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Positions above 4 fall back to 0, which keeps the stored code within the five
				// cases that SendSslyGjDySj maps.
				int index = adapter.getChoice();
				if(index > 4)
					index = 0;
				GPCamPreference.get().setSslyGjdy(index);
				// Sends voltage and time together in one value, so changing one also resends the
				// current stored value of the other.
				SendSslyGjDySj();
				bChangeSettings = true;
				String[] liststring = getResources().getStringArray(R.array.ssly_gjdy_list);
				HzPreference prefGjdy = (HzPreference) findPreference(KEY_PRE_GJDY);
				prefGjdy.setSummary(liststring[GPCamPreference.get().getSslyGjdy()]);
				mPopDialog.dismiss();
			}
		});

		mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
		windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
		windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
		mPopDialog.getWindow().setAttributes(windowmanager);
	}


	/**
	 * Uses the opposite offset to showqtzl. In AP mode every entry is listed and the position is
	 * the stored code. Otherwise entry 0 is hidden and position p stores code p+1, so code 0 can
	 * only be chosen in AP mode.
	 */
	private void showgjsj() {
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		View view = LayoutInflater.from(GPCamSettingsSslyActivity.this).inflate(R.layout.dialog_list_dialog, null);
		TextView dialogtitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView dialogmsg	 = (TextView) view.findViewById(R.id.dialog_msg);
		TextView dialogbt1	 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView dialogbt2	 = (TextView) view.findViewById(R.id.dialog_bt2);
		dialogtitle.setText(R.string.gpcam_ssly_shutdowntime);
		dialogmsg.setText(R.string.gpcam_ssly_shutdowntime_tip);
		dialogbt1.setText(R.string.prompt_cancel);
		dialogbt2.setText(R.string.prompt_ok);
		final ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
		lv.setAdapter(adapter);
		String[] liststring = getResources().getStringArray(R.array.ssly_gjsj_list);

		int startindex = 0;
		if(CamWrapper.m_bapmode){
			startindex = 0;
		} else{
			startindex = 1;
		}
		int storedLevel = GPCamPreference.get().getSslyGjsj();
		for (int i = startindex; i < liststring.length; i++) {
			adapter.addItem(liststring[i], storedLevel == i ? true : false);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setChoice(position);
			}
		});
		dialogbt1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});

		dialogbt2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, outside AP mode position 0 stores code 1, which SendSslyGjDySj
				// turns into 0x0300. Positions above 10 fall back to 0 and also store code 1.
				int index = adapter.getChoice();
				if(CamWrapper.m_bapmode){
					if(index > 11)
						index = 0;
					GPCamPreference.get().setSslyGjsj(index);
				} else {
					if(index > 10)
						index = 0;
					GPCamPreference.get().setSslyGjsj(index+1);
				}

				SendSslyGjDySj();
				bChangeSettings = true;
				String[] liststring = getResources().getStringArray(R.array.ssly_gjsj_list);
				HzPreference prefGjsj = (HzPreference) findPreference(KEY_PRE_GJSJ);
				prefGjsj.setSummary(liststring[GPCamPreference.get().getSslyGjsj()]);
				mPopDialog.dismiss();
			}
		});

		mPopDialog = new AlertDialog.Builder(GPCamSettingsSslyActivity.this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		WindowManager.LayoutParams windowmanager = mPopDialog.getWindow().getAttributes();// 获取对话框当前的参数值
		windowmanager.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;// 设置宽度
		windowmanager.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
		mPopDialog.getWindow().setAttributes(windowmanager);
	}

	/**
	 * Packs three stored fields into one short. The level occupies bits 0 to 3, the first switch
	 * bits 4 to 7, and the second switch bits 8 and up. For example, level 2 with both switches on
	 * gives 0x0112. The fields are ORed without masking, so a level or switch value of 16 or more
	 * would overlap the next field.
	 */
	public void SendSslyCtrl(){
		short setval = 0;
		setval = (short) (setval | GPCamPreference.get().getSslyQyzlLevel());
		setval = (short) (setval | (GPCamPreference.get().getSslyYdzc()<<4));
		setval = (short) (setval | (GPCamPreference.get().getSslyPzzc()<<8));

		CamWrapper.getComWrapperInstance().GPCamSendSetSslyCtrl(setval);
		bChangeSettings = true;
	}

	// Low byte carries the voltage code, high byte the delay code
	public void SendSslyGjDySj(){
		short setval = 0;

		int val_batbtNo = 0;
		// Maps stored codes 0 to 4 onto 16, 18, 20, 22 and 24 in the low byte. Any other code
		// leaves the low byte at 0.
		switch (GPCamPreference.get().getSslyGjdy()){
			case 0x00:
			{
				val_batbtNo = 16;
			}
			break;
			case 0x01:
			{
				val_batbtNo = 18;
			}
			break;
			case 0x02:
			{
				val_batbtNo = 20;
			}
			break;
			case 0x03:
			{
				val_batbtNo = 22;
			}
			break;
			case 0x04:
			{
				val_batbtNo = 24;
			}
			break;
			default:
			{
			}
			break;
		}

		setval = (short) (setval | val_batbtNo);

		int val_timeno = 0;
		// Maps stored codes 1 to 11 onto high-byte values 0x03 through 0xa8. Code 0 and any
		// unlisted code leave the high byte at 0.
		switch (GPCamPreference.get().getSslyGjsj()){
			case 0x00:
			{
			}
			break;
			case 0x01:
			{
				val_timeno = 0x0300;
			}
			break;
			case 0x02:
			{
				val_timeno = 0x0600;
			}
			break;
			case 0x03:
			{
				val_timeno = 0x0900;
			}
			break;
			case 0x04:
			{
				val_timeno = 0x0c00;
			}
			break;
			case 0x05:
			{
				val_timeno = 0x1800;
			}
			break;
			case 0x06:
			{
				val_timeno = 0x3000;
			}
			break;
			case 0x07:
			{
				val_timeno = 0x4800;
			}
			break;
			case 0x08:
			{
				val_timeno = 0x6000;
			}
			break;
			case 0x09:
			{
				val_timeno = 0x7800;
			}
			break;
			case 0x0a:
			{
				val_timeno = 0x9000;
			}
			break;
			case 0x0b:
			{
				val_timeno = 0xa800;
			}

			break;
			default:
			{
			}
			break;
		}
		// For example, voltage code 2 gives 0x14 and time code 5 gives 0x1800, so the value sent
		// is 0x1814. From code 9 onward the high byte is 0x78 or more, and codes 10 and 11 produce
		// a negative short, though the bit pattern sent is unchanged.
		setval = (short) (setval | val_timeno);
		CamWrapper.getComWrapperInstance().GPCamSendSetSslyGJDYSJ(setval);
		bChangeSettings = true;
	}

	//设置无ACC的电压和时间
	public void setAccPowerOff(){
		short setval = 0;
		int val_batbtNo = 16;

		int val_timeno = 0xff00;

		setval = (short) (setval | val_batbtNo);
		setval = (short) (setval | val_timeno);

		CamWrapper.getComWrapperInstance().GPCamSendSetSslyGJDYSJ(setval);
		bChangeSettings = true;
	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back button is wired to this listener.
		if (v.getId() == R.id.app_back) {
			onBackPressed();
		}
	}

	/**
	 * The superclass call finishes this activity, and then GPCamSettingsActivity is started
	 * explicitly so the user lands back on the settings screen.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setClass(this, GPCamSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(intent);
	}
	

    /**
     * Copies the reply fields into a Bundle and posts them to mHandler, so parsing and any
     * finish() call run on the main thread that owns mHandler rather than on the thread that
     * delivers the callback.
     */
    @Override
    public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID, int DataSize, byte[] data) {
        Message msg = new Message();
        msg.what = HANDEL_SETTINGS_STATUS;
        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", CmdIndex);
        bundle.putInt("CmdType", CmdType);
        bundle.putInt("CmdMode", CmdMode);
        bundle.putInt("CmdID", CmdID);
        bundle.putInt("DataSize", DataSize);
        bundle.putByteArray("Data", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onHeartStatus(int sts) {
        // A status of 0 or 1 closes the screen. All other values are ignored.
        if (sts == 1 || sts == 0) {
            finish();
        }
    }

    /**
     * Created as a field initializer while the activity is being constructed, so the no-argument
     * Handler binds to the main thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDEL_SETTINGS_STATUS: {
                	parsegetStatus(msg.getData());
                }
                break;
                default:
                    break;
            }
        }
    };
	/**
	 * Acts on only two kinds of reply: CmdType 2 with CmdMode 0xff, and CmdType 3. Modes 0 to 4
	 * and all other types are accepted and ignored.
	 */
	private void parsegetStatus(Bundle bundle){

		int CmdIndex = bundle.getInt("CmdIndex");
		int CmdType = bundle.getInt("CmdType");
		int CmdMode = bundle.getInt("CmdMode");
		int CmdID = bundle.getInt("CmdID");
		int DataSize = bundle.getInt("DataSize");
		byte[] data = bundle.getByteArray("Data");

		if (CmdType == 0x02) {
			switch (CmdMode) {
				case 0x00: {

				}
				break;
				case 0x01: {

				}
				break;
				case 0x02: {

				}
				break;
				case 0x03: {

				}
				break;
				case 0x04: {

				}
				break;
				case 0xff: {
					// The first two bytes form a sub-ID. IDs 38 and 41 are only logged, and 52
					// carries a two-byte value in bytes 2 and 3 that is stored as the setSdms
					// field. The data therefore needs at least four bytes for ID 52, or the copy
					// throws.
					byte[] valusb = new byte[2];
					System.arraycopy(data, 0, valusb, 0, 2);
					int valusi = CamWrapper.byteToShort(valusb);

					if (valusi == 38) {
						Log.e("Hz", "recv GPSOCK_Extend_CMD_CTRL_TIMELAYLE ");
					} else if (valusi == 41) {
						Log.e("Hz", "recv GPSOCK_Extend_CMD_CTRL_SETBATTIME");
					} else if (valusi == 52) {
						byte[] valu = new byte[2];
						System.arraycopy(data, 2, valu, 0, 2);

						int val = CamWrapper.byteToShort(valu);
						GPCamPreference.get().setSslySdms(val);
						bChangeSettings = true;
					}
				}
				break;

				default:
					break;
			}
		} else if (CmdType == 0x03) {	//	ErrorID
			// Builds a 16-bit error ID from two bytes, with data[0] as the low byte and data[1] as
			// the high byte. For example, bytes 0xC0, 0xFF give 0xFFC0.
			int nErrorID = (((data[0]) & 0x00FF) | (((int) data[1] << 8) & 0x00FF00));
			switch(nErrorID)
			{
				// Either of these two IDs disconnects the camera and closes the screen. Every
				// other error ID is dropped.
				case 0xFFC0:
				case 0xFFC1:
				{
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
					finish();
				}
				break;
				default: {
					switch (nErrorID) {
						default:
							//过滤其他的错误信息上报
							break;
					}
				}
				break;
			}
		}

	}
}
