/*
 * Shows a single voice on/off switch for the connected camera and keeps it in step with the
 * device. Toggling the switch first checks the link state, and for one device id family also a
 * cached cloud check. It then packs the switch and two upload flags into one short and sends it
 * through CamWrapper. Device replies arrive in onStatus and are passed through mHandler to
 * parsegetStatus, which stores the voice value in GPCamPreference and sets bChangeSettings so
 * onPause asks the device to save. Callbacks are registered in onResume and cleared in onPause,
 * and heartbeat states 0 or 1, or either of the two codes in a type-3 reply, end the activity.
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GPCamSettingsVoiceActivity extends PreferenceActivity implements
		View.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback{

	private final static String TAG = "Hz-GPCamSettingsActivity";
	private static final boolean DEBUG = false;
	private final static String KEY_PRE_VOICESWITCH = "pre_voiceswitch";
	
	/**
	 * Set only by parsegetStatus after it stores a voice value from the device. Once true it stays
	 * true for this instance, so every later onPause sends a save command.
	 */
	private boolean bChangeSettings = false;
	
	private AlertDialog mPopDialog = null;
	
	private final static int HANDEL_SETTINGS_STATUS = 1;
	
	
	/**
	 * A Handler built with the no-argument constructor binds to the looper of the thread that
	 * creates the activity, so parsegetStatus and its preference and finish calls run there rather
	 * than on whichever thread calls onStatus.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case HANDEL_SETTINGS_STATUS:
				parsegetStatus(msg.getData());
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title must be requested before super.onCreate and before any content is set.
		// setFeatureInt below then fills it with app_title, whose back button and menu are looked
		// up right after.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title);
		
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.GONE);
		
		((TextView)(findViewById(R.id.app_title))).setText(R.string.gpcam_voicesettings);
		
		ActivityManager.get().addActivity(this);
		
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			//设置状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			window.setStatusBarColor(Color.WHITE);

			//设置状态栏(状态栏上的字体变成黑色)
			if(Build.VERSION.SDK_INT >= 23){
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		
		ListView lv = getListView();
		if(lv != null){
			lv.setPadding(0, lv.getPaddingTop(), 0, lv.getPaddingBottom());
			lv.setBackgroundColor(Color.WHITE);
		}
		
		// Ids starting with 4247F or 4247D load a different preference XML, but only 4247F also
		// has to pass the cached cloud check in the switch listener.
		final String deviceid = AppPreference.get().getGpCamDeviceId();
		if(deviceid.startsWith("4247F") || deviceid.startsWith("4247D")){
			addPreferencesFromResource(R.xml.preference_gpcam_voice4247f);
		}else{
			addPreferencesFromResource(R.xml.preference_gpcam_voice);
		}

		HzPreference prefer;
		prefer = (HzPreference)findPreference(KEY_PRE_VOICESWITCH);
		prefer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
				// Any status other than 2 only shows a toast and puts the switch back. No command is sent to the device.
				if (status != 2) {
					Toast toast= Toast.makeText(GPCamSettingsVoiceActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG);
					toast.show();
					((HzPreference) findPreference(KEY_PRE_VOICESWITCH)).setSwitchOn(!isChecked);
					return;
				}
				
				if(deviceid.startsWith("4247F")){
					// Reads the cached voice_check.json. An empty or unparsable file, one of 4
					// characters or fewer, or one without a nonzero code leaves Code at 0, which
					// refuses the change and forces the switch off even if it was being turned on.
					String voiceCheckCachePath = MainUtils.getCachePath(GPCamSettingsVoiceActivity.this) + "/voice_check.json";
					String json = MainUtils.getJsonText(voiceCheckCachePath);
					int Code = 0;
					if(!TextUtils.isEmpty(json) && json.length() > 4){
						try {
							JSONObject object = new JSONObject(json);
							Code = object.optInt("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if(Code == 0){
						Toast toast= Toast.makeText(GPCamSettingsVoiceActivity.this, R.string.forum_upgrade_cloud, Toast.LENGTH_LONG);
						toast.show();
						HzPreference prefer = (HzPreference)findPreference(KEY_PRE_VOICESWITCH);
						prefer.setSwitchOn(false);
						return;
					}
				}
				
				// Bit 0 carries the switch, bit 1 (value 2) the picture upload flag and bit 2
				// (value 4) the video upload flag. Example: turning on with picture upload 1 and
				// video upload 0 gives 1 | 2 = 3. Nothing is sent when the stored switch already
				// equals the requested value (0 off, 1 on). The stored switch is not changed here;
				// it changes only when parsegetStatus handles a reply.
				short voiceStatus = (short) GPCamPreference.get().getVoiceSwitch();
				if(!isChecked && voiceStatus != 0){	//off
					voiceStatus = 0;
					voiceStatus |= (short)(GPCamPreference.get().getVoiceUploadPic()==1 ? 2 : 0);
					voiceStatus |= (short)(GPCamPreference.get().getVoiceUploadVideo()==1 ? 4 : 0);
					CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus(voiceStatus);
				}else if(isChecked && voiceStatus != 1){	//on
					voiceStatus = 1;
					voiceStatus |= (short)(GPCamPreference.get().getVoiceUploadPic()==1 ? 2 : 0);
					voiceStatus |= (short)(GPCamPreference.get().getVoiceUploadVideo()==1 ? 4 : 0);
					CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus(voiceStatus);
				}
			}
		});

		// Sets the switch from the stored value after the listener is attached, and any stored
		// value other than 1 shows it off.
		if(GPCamPreference.get().getVoiceSwitch() == 1) {
			prefer.setSwitchOn(true);
		}
		else{
			prefer.setSwitchOn(false);
		}

	}
	
	@Override
	public Resources getResources() {     
        // Clamps only font scales above 1.0 on API 25 and lower, so 1.3 becomes 1.0 while 0.85 is
        // kept. Newer APIs are handled in attachBaseContext.
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if(Build.VERSION.SDK_INT<=25 && configuration.fontScale > 1.0f) {  
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());  
        }  
        return resources;  
	}
		
	@Override
    protected void attachBaseContext(Context newBase) {
    
        // Above API 25 the base context is replaced by one whose configuration has font scale 1.0,
        // so layouts ignore the system text size whether it is larger or smaller.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(context);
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
	protected void onPause() {
		super.onPause();
		
		if(mPopDialog != null && mPopDialog.isShowing()){
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		// Both callbacks are cleared so device events stop reaching this activity while paused,
		// and onResume registers them again. The save command goes out only when a reply has
		// changed the stored voice value.
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		
		if(bChangeSettings){
            CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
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
		// super finishes this activity. The main settings screen is then started explicitly with
		// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY instead of relying on the back stack.
		super.onBackPressed();
		
		final Intent intent = new Intent();
		intent.setClass(GPCamSettingsVoiceActivity.this, GPCamSettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		startActivity(intent);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}
	@Override
	public void onStatus(int nCmdIndex, int nCmdType, int nCmdMode, int nCmdID,
			int nDataSize, byte[] btData) {
		// Copies every callback argument into a Bundle so the handler can rebuild them, though
		// parsegetStatus reads back only CmdType, CmdMode and Data.
		Message msg = new Message();
		msg.what = HANDEL_SETTINGS_STATUS;
		Bundle data = new Bundle();
		
		data.putInt("CmdIndex", nCmdIndex);
		data.putInt("CmdType", nCmdType);
		data.putInt("CmdMode", nCmdMode);
		data.putInt("CmdID", nCmdID);
		data.putInt("DataSize", nDataSize);
		data.putByteArray("Data", btData);
		
		msg.setData(data);
		mHandler.sendMessage(msg);
	}

	
	private void parsegetStatus(Bundle bundle){
		int nCmdType = bundle.getInt("CmdType");
		int nCmdMode = bundle.getInt("CmdMode");
		byte[] btData = bundle.getByteArray("Data");
		// Type 2 with mode 255 expects at least four bytes in btData, and type 3 expects at least
		// two. Shorter arrays throw from arraycopy or indexing.
		if (nCmdType == 2) {
			switch (nCmdMode) {
			case 255:
				// first short: setting id (56 = voice), second short: its value
				byte[] GetSupportFun = new byte[2];
				System.arraycopy(btData, 0, GetSupportFun, 0, 2);
				if (CamWrapper.byteToShort(GetSupportFun) == 56) {
					byte[] VoiceEnable = new byte[2];
					System.arraycopy(btData, 2, VoiceEnable, 0, 2);
					int voiceEnable = CamWrapper.byteToShort(VoiceEnable);
					// Only bit 0 decides the switch: a value of 3 stores 1, and a value of 2
					// stores 0.
					if ((voiceEnable & 0x01) == 1) {
						GPCamPreference.get().setVoiceSwitch(1);
					} else {
						GPCamPreference.get().setVoiceSwitch(0);
					}
					bChangeSettings = true;
				}
				
				break;
			}
		} else if (nCmdType == 3) {
			// Builds an unsigned 16-bit value, little-endian, from the first two bytes. For
			// example, bytes 0x34 and 0x12 give 0x1234.
			switch (((btData[0] & 0xFF) + ((btData[1] & 0xFF) << 8))) {
			case 65472:
			case 65473:
				// device requests the connection to be closed
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				finish();
				break;
			default:
				break;
			}
		}
	}

	public boolean deleteDir(File dir) {
		if (dir == null)
			return false;
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int j = 0; j < files.length; j++) {
					File f = files[j];
					if (f.isFile())
						f.delete();
				}
			}
		}
		return dir.delete();
	}
	
	@Override
	public void onHeartStatus(int nStatus) {
		// Heartbeat states 0 and 1 close the screen without calling GPCamDisconnect, and other
		// states are ignored.
		if(nStatus == 1 || nStatus == 0){
			finish();
		}
	}
}
