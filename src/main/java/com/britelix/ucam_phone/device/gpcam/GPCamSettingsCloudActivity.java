/*
 * Shows a screen of cloud-upload settings for a camera reached through CamWrapper and keeps it in
 * step with the device. onCreate builds switches and list entries from the cached values in
 * GPCamPreference and hides some entries by device ID prefix. Each switch sends a command only
 * when the camera reports itself connected. Device replies arrive through onStatus, are passed to
 * mHandler and decoded in parsegetStatus, which writes the new values back into GPCamPreference
 * and refreshes summaries. Callbacks are registered in onResume and cleared in onPause, where a
 * save command is sent if any setting was sent; the upload time and resolution dialogs open only
 * when the cached account file reports a cloud volume above 50 MiB.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the back button, preference clicks and both CamWrapper callbacks,
 * so registering it in onResume routes all device traffic to this instance.
 */
public class GPCamSettingsCloudActivity extends PreferenceActivity implements View.OnClickListener,
         Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

	private static final String		TAG					= "Hz-GPCamSettingsActivity";
	private static final boolean	DEBUG				= false;						// debug开关

    /**
     * These keys must match the entries in R.xml.preference_gpcam_cloud, because onCreate casts
     * each lookup to HzPreference and uses it without a null check.
     */
    private static final String		KEY_PRE_UPLOADTIME 		    = "pre_uploadvideotime";		//云上传视频时间
    private static final String		KEY_PRE_UPLOADRESOLUTION	= "pre_uploadvideofenbianlv"; 	// 云上传视频分辨率
    private static final String		KEY_PRE_KEYUPLOAD	        = "pre_anjianshangchuanpic";	//按键上传图片
    private static final String		KEY_PRE_COLLISIONUPLOAD	    = "pre_pongzhangshangchuanpic";	//碰撞上传图片
    private static final String		KEY_PRE_VOICEUPLOADPIC		= "pre_voiceuploadpic";      			// 语音云上传图片
    private static final String		KEY_PRE_VOICEUPLOADVIDEO	= "pre_voiceuploadvideo";       		// 语音云上传视频

	/**
	 * Message code that onStatus sets and mHandler matches in order to run parsegetStatus.
	 */
	private static final int		HANDEL_SETTINGS_STATUS	    = 1;							// 读取state更新界面状态

	/**
	 * Set whenever any command is sent from this screen and read in onPause to decide whether to
	 * send GPCamSendSaveSettings; it stays set for the life of the activity.
	 */
	private boolean bChangeSettings = false;						// 标记设置是否改变，如果改变需要保存数据
	/**
	 * Holds the one list dialog currently shown; each show method dismisses the previous dialog
	 * first, and onPause dismisses it and drops the reference.
	 */
	private AlertDialog				mPopDialog				    = null;						// popup

	/** 主线程运行handle，处理一些UI更新 */
	@SuppressLint("HandlerLeak")
	private Handler					mHandler			    = new Handler() {

		// The no-argument Handler binds to the looper of the thread that creates the activity, the
		// main thread, so parsegetStatus runs where views may be updated.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDEL_SETTINGS_STATUS:										// 读取设置状态
				parsegetStatus(msg.getData());
				break;
			}

		}
	};

	// 固定字体缩放比例
	@Override
	public Resources getResources() {
		// On API 25 and lower the shared configuration is edited in place: a scale such as 1.3 is
		// reset to 1.0 and pushed with updateConfiguration, while scales at or below 1.0 are left
		// alone.
		Resources resources = super.getResources();
		Configuration config = resources.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			if (config.fontScale > 1.0f) {
				config.fontScale = 1.0f;
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}
		}
		return resources;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On newer APIs the base context is wrapped in one whose fontScale is 1.0, which also
		// raises a smaller scale such as 0.85 to 1.0; getResources skips its own check on these
		// versions.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Configuration config = newBase.getResources().getConfiguration();
			config.fontScale = 1.0f;
			Context newContext = newBase.createConfigurationContext(config);
			super.attachBaseContext(newContext);
		} else {
			super.attachBaseContext(newBase);
		}

	}


	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The custom title feature must be requested before super.onCreate adds content;
		// setFeatureInt afterwards supplies the title layout whose back button, menu and text are
		// set below.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.GONE);
		((TextView) findViewById(R.id.app_title)).setText(R.string.gpcam_cloudsettings);
		// 添加到activity manager中，方便集中管理
		ActivityManager.get().addActivity(this);
		// 设置白色状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}

		// 去除左右边距
		final ListView lv = getListView();
		// Only the left and right padding is cleared; top and bottom are kept.
		if (lv != null) {
			lv.setPadding(0, lv.getPaddingTop(), 0, lv.getPaddingBottom());
			lv.setBackgroundColor(Color.WHITE);
		}

		// 创建界面
		addPreferencesFromResource(R.xml.preference_gpcam_cloud);

		// Device ID prefixes tested below decide which entries are removed; each listener and
		// summary is set up before the removal.
		String		deviceId	    = AppPreference.get().getGpCamDeviceId();

	//按键上传
        HzPreference preAnJianShangChuan = (HzPreference) findPreference(KEY_PRE_KEYUPLOAD);
        // Each switch listener checks GPCamGetStatus before sending anything; the cached value in
        // GPCamPreference is not changed here but when the device answers in parsegetStatus.
        preAnJianShangChuan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // A status of 2 is the only one treated as connected. Any other value sends
                // nothing, shows the not-connected toast and puts the switch back to the cached state.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    boolean cachedOn = GPCamPreference.get().getKeyUploadPic() == 1;
                    // Reverting with setChecked fires this listener again with b equal to
                    // cachedOn, which lands here and returns quietly, so the toast shows once and
                    // the switch settles.
                    if (b != cachedOn) {
                        Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                        compoundButton.setChecked(cachedOn);
                    }
                    return;
                }

                int temp = GPCamPreference.get().getKeyUploadPic();

                // A command goes out only when the switch disagrees with the cache: b false with a
                // cached 1 sends 0, b true with a cached 0 sends 1; a match sends nothing and
                // leaves bChangeSettings alone.
                if (!b&&temp!=0) {
                    CamWrapper.getComWrapperInstance().GPCamSendSetKeyUpLoadPic((short) 0);
                    bChangeSettings = true;
                } else if (b&&temp!=1) {
                    CamWrapper.getComWrapperInstance().GPCamSendSetKeyUpLoadPic((short) 1);
                    bChangeSettings = true;
                }


            }
        });

        // The initial state comes from the cache; any value other than 1 shows the switch off.
        if(GPCamPreference.get().getKeyUploadPic()==1){
            preAnJianShangChuan.setSwitchOn(true);
        }
        else {
            preAnJianShangChuan.setSwitchOn(false);
        }
        // The key-upload switch is removed for device IDs starting with 1167A.
        if (deviceId.startsWith("1167A")) {
            getPreferenceScreen().removePreference(preAnJianShangChuan);
        }


        //碰撞上传图片
        HzPreference preCollision = (HzPreference) findPreference(KEY_PRE_COLLISIONUPLOAD);
        preCollision.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Here the switch is turned back to the opposite of b rather than to the cached
                // value.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    ((HzPreference) findPreference(KEY_PRE_COLLISIONUPLOAD)).setSwitchOn(!b);
                    return;
                }

                // Same compare-then-send rule as the key-upload switch, using the cached collision
                // value.
                int temp = GPCamPreference.get().getCollisionUploadPic();

                if (!b&&temp!=0) {
                    CamWrapper.getComWrapperInstance().GPCamSendSetCollisionUpLoadPic((short) 0);
                    bChangeSettings = true;
                } else if (b&&temp!=1) {
                    CamWrapper.getComWrapperInstance().GPCamSendSetCollisionUpLoadPic((short) 1);
                    bChangeSettings = true;
                }

            }
        });

        if(GPCamPreference.get().getCollisionUploadPic()==1){
            preCollision.setSwitchOn(true);
        }
        else {
            preCollision.setSwitchOn(false);
        }


//语音云上传图片


        HzPreference preVoiceUploadPic = (HzPreference) findPreference(KEY_PRE_VOICEUPLOADPIC);
        preVoiceUploadPic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    ((HzPreference) findPreference(KEY_PRE_VOICEUPLOADPIC)).setSwitchOn(!b);
                    return;
                }

                // Devices with the 4247F prefix need a cached voice_check.json whose code field is
                // nonzero; a missing file, one of four characters or fewer, or unparsable JSON
                // leaves code at 0, so the switch is forced off with the upgrade toast.
                if (deviceId.startsWith("4247F")) {
                    String jsonStr = MainUtils.getJsonText(MainUtils.getCachePath(GPCamSettingsCloudActivity.this) + "/voice_check.json");
                    int code = 0;
                    if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4)  {
                        try {
                            JSONObject json = new JSONObject(jsonStr);
                            code = json.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (code == 0) {
                        Toast.makeText(GPCamSettingsCloudActivity.this, R.string.forum_upgrade_cloud, Toast.LENGTH_LONG).show();
                        HzPreference preVoiceUploadPic = (HzPreference) findPreference(KEY_PRE_VOICEUPLOADPIC);
                        preVoiceUploadPic.setSwitchOn(false);
                        return;
                    }
                }

                int temp = GPCamPreference.get().getVoiceUploadPic();

                // The voice command carries all three voice flags at once, so the other two are
                // rebuilt from the cache: 0x1 from the voice switch and 0x4 from video upload,
                // with 0x2 added only when turning pictures on. With voice on and video on the
                // base is 5; enabling pictures sends 7, disabling sends 5.
                int status = 0x0000;

                if(GPCamPreference.get().getVoiceSwitch()==1){
                    status = (short) (status | 1);
                }
                else{
                    status = (short) (status | 0);
                }

                if(GPCamPreference.get().getVoiceUploadVideo()==1){
                    status = (short) (status | 4);
                }
                else{
                    status = (short) (status | 0);
                }

                // Turning off sends the rebuilt status without bit 0x2; turning on ORs 0x2 in
                // first.
                if (!b&&temp!=0) {

                    CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus((short)status);
                    bChangeSettings = true;

                } else if (b&&temp!=1) {

                    status = (short) (status | 2);

                    CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus((short)status);
                    bChangeSettings = true;

                }

            }
        });

        if(GPCamPreference.get().getVoiceUploadPic()==1){
            preVoiceUploadPic.setSwitchOn(true);
        }
        else {
            preVoiceUploadPic.setSwitchOn(false);
        }

        // Voice picture upload is hidden for the 4247E prefix.
        if (deviceId.startsWith("4247E")) {
            getPreferenceScreen().removePreference(preVoiceUploadPic);
        }



        //语音云上传视频
        HzPreference preVoiceUploadVideo = (HzPreference) findPreference(KEY_PRE_VOICEUPLOADVIDEO);
        preVoiceUploadVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    ((HzPreference) findPreference(KEY_PRE_VOICEUPLOADVIDEO)).setSwitchOn(!b);
                    return;
                }

                int temp = GPCamPreference.get().getVoiceUploadVideo();

                // Mirror of the picture switch: 0x1 and 0x2 come from the cache, and 0x4 is set
                // only when enabling video. With voice on and pictures off, enabling video sends 5
                // and disabling sends 1.
                int status = 0x0000;

                if(GPCamPreference.get().getVoiceSwitch()==1){
                    status = (short) (status | 1);
                }
                else{
                    status = (short) (status | 0);
                }

                if(GPCamPreference.get().getVoiceUploadPic()==1){
                    status = (short) (status | 2);
                }
                else{
                    status = (short) (status | 0);
                }
                if (!b&&temp!=0) {

                    CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus((short)status);
                    bChangeSettings = true;
                } else if (b&&temp!=1) {

                    status = (short) (status | 4);

                    CamWrapper.getComWrapperInstance().GPCamSendVoiceStatus((short)status);
                    bChangeSettings = true;

                }

            }
        });

        if(GPCamPreference.get().getVoiceUploadVideo()==1){
            preVoiceUploadVideo.setSwitchOn(true);
        }
        else {
            preVoiceUploadVideo.setSwitchOn(false);
        }
        // Video upload, upload time and resolution entries are all hidden for the 4247D, 4247E and
        // 4247F prefixes.
        if (deviceId.startsWith("4247E") || deviceId.startsWith("4247F") || deviceId.startsWith("4247D")) {
            getPreferenceScreen().removePreference(preVoiceUploadVideo);
        }


        HzPreference  preUploadTime   = (HzPreference) findPreference(KEY_PRE_UPLOADTIME);
        // setOptId shows the next icon, since this entry opens a dialog instead of toggling.
        preUploadTime.setOptId(R.drawable.ic_next);
        // itemAt turns the cached index into the summary text, giving null for an index outside
        // the array such as -1 or one past the last item.
        preUploadTime.setSummary(itemAt(getResources().getStringArray(R.array.upload_time_list), GPCamPreference.get().getGpcamUploadTime()));
        preUploadTime.setOnPreferenceClickListener(this);
        if (deviceId.startsWith("4247E") || deviceId.startsWith("4247F") || deviceId.startsWith("4247D")) {
            getPreferenceScreen().removePreference(preUploadTime);
        }


        HzPreference  preUploadResolution   = (HzPreference) findPreference(KEY_PRE_UPLOADRESOLUTION);
        preUploadResolution.setOptId(R.drawable.ic_next);
        preUploadResolution.setSummary(itemAt(getResources().getStringArray(R.array.tx_effet_level), GPCamPreference.get().getGpcamUploadResolution()));
        preUploadResolution.setOnPreferenceClickListener(this);
        if (deviceId.startsWith("4247E") || deviceId.startsWith("4247F") || deviceId.startsWith("4247D")) {
            getPreferenceScreen().removePreference(preUploadResolution);
        }


    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the ActivityManager.addActivity call made in onCreate.
		ActivityManager.get().finishActivity(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any open dialog is closed when the screen leaves the foreground.
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}

        // Callbacks are cleared before the save is sent, so replies to it are not delivered to
        // this activity; onResume sets them again.
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        if (bChangeSettings) {
            CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
        }

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering here and clearing in onPause means only the foreground instance receives
		// status and heartbeat callbacks.
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
        // Both list entries need account info from the cached userinfo.json; with no usable file
        // getUserinfo returns null and the click reports false.
        if (KEY_PRE_UPLOADTIME.equals(preference.getKey())) {
            ForumUserInfo userinfo = getUserinfo();
            if (userinfo == null) {
                return false;
            }
            // The default limit is 50 MiB, 50*1024*1024 = 52428800 bytes, and the test is strictly
            // greater, so without a volume value the upgrade toast is shown. A volume of
            // "104857600" opens the dialog; "52428800" does not.
            long max = 50 * 1024 * 1024;
            if (!TextUtils.isEmpty(userinfo.mVolumeSize)) {
                // Long.valueOf reads the volume string as a decimal byte count.
                max = Long.valueOf(userinfo.mVolumeSize);
            }

            if (max > 52428800) {
                showuploadtime();
            } else {
                Toast.makeText(GPCamSettingsCloudActivity.this, R.string.forum_upgrade_cloud, Toast.LENGTH_LONG).show();
            }
        } else if (KEY_PRE_UPLOADRESOLUTION.equals(preference.getKey())) {
            // Same volume gate as upload time, opening the resolution dialog instead.
            ForumUserInfo userinfo = getUserinfo();
            if (userinfo == null) {
                return false;
            }
            long max = 50 * 1024 * 1024;
            if (!TextUtils.isEmpty(userinfo.mVolumeSize)) {
                max = Long.valueOf(userinfo.mVolumeSize);
            }
            if (max > 52428800) {
                showuploadResolution();
            } else {
                Toast.makeText(GPCamSettingsCloudActivity.this, R.string.forum_upgrade_cloud, Toast.LENGTH_LONG).show();
            }
        }

		// Also returns true for any other key, marking the click as handled.
		return true;
	}


    private void showuploadtime() {

        // Connection is checked again when the dialog opens, because the click gate above only
        // looks at account data.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
            return;
        }

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View v = LayoutInflater.from(GPCamSettingsCloudActivity.this).inflate(R.layout.dialog_list_dialog, null);
        TextView titleView = (TextView) v.findViewById(R.id.dialog_title);
        v.findViewById(R.id.dialog_msg).setVisibility(View.GONE);
        TextView bt1 = (TextView) v.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView) v.findViewById(R.id.dialog_bt2);

        titleView.setText(R.string.gpcam_uploadvideotime);
        bt1.setText(R.string.prompt_cancel);
        bt2.setText(R.string.prompt_ok);

        ListView lv = (ListView) v.findViewById(R.id.dialog_list);

        // The adapter gets one row per array item, with the row matching the cached index
        // pre-selected; a cached index outside the array leaves no row marked.
        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        lv.setAdapter(adapter);

        String[] items = getResources().getStringArray(R.array.upload_time_list);
        int uploadTime = GPCamPreference.get().getGpcamUploadTime();

        for (int i = 0; i < items.length; i++) {
            adapter.addItem(items[i], uploadTime == i);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a row only moves the selection; nothing is sent until the OK button.
                adapter.setChoice(i);
            }
        });

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indexes above 4 are sent as 0. Picking index 2 sends 2 and marks settings as
                // changed; the cache and summary update only when the device reply arrives in
                // parsegetStatus.
                int choice = adapter.getChoice();
                if (choice > 4) {
                    choice = 0;
                }
                CamWrapper.getComWrapperInstance().GPCamSendUpLoadTime((short) choice);
                bChangeSettings = true;
                mPopDialog.dismiss();
            }
        });

        // Content and window size are set on the created dialog after show, replacing the
        // builder's default layout with the inflated view.
        mPopDialog = new AlertDialog.Builder(GPCamSettingsCloudActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(v);

        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        // Width is seven eighths of the screen, for example 945 of 1080 pixels, with height fitted
        // to the content.
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);

    }

    private void showuploadResolution() {

        // The resolution dialog follows the upload-time dialog step for step, with its own array
        // and command.
        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
            Toast.makeText(GPCamSettingsCloudActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
            return;
        }

        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View v = LayoutInflater.from(GPCamSettingsCloudActivity.this).inflate(R.layout.dialog_list_dialog, null);
        TextView titleView = (TextView) v.findViewById(R.id.dialog_title);
        v.findViewById(R.id.dialog_msg).setVisibility(View.GONE);
        TextView bt1 = (TextView) v.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView) v.findViewById(R.id.dialog_bt2);

        titleView.setText(R.string.gpcam_uploadvideofenbianlv);
        bt1.setText(R.string.prompt_cancel);
        bt2.setText(R.string.prompt_ok);

        ListView lv = (ListView) v.findViewById(R.id.dialog_list);

        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        lv.setAdapter(adapter);

        String[] items = getResources().getStringArray(R.array.tx_effet_level);
        int uploadResolution = GPCamPreference.get().getGpcamUploadResolution();

        for (int i = 0; i < items.length; i++) {
            adapter.addItem(items[i], uploadResolution == i);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.setChoice(i);
            }
        });

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int choice = adapter.getChoice();
                // Only indexes 0 and 1 are sent; any higher choice becomes 0.
                if (choice > 1) {
                    choice = 0;
                }
                CamWrapper.getComWrapperInstance().GPCamSendUpLoadFBL((short) choice);
                bChangeSettings = true;
                mPopDialog.dismiss();
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamSettingsCloudActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(v);

        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);

    }

	@Override
	public void onClick(View view) {
		// Only the title bar's back button is wired to this listener.
		switch (view.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen, then GPCamSettingsActivity is started as the destination of
		// back navigation.
		super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this, GPCamSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
	}

	@Override
	public void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdId, int dataSize, byte[] data) {
		// Copies the callback arguments into a Bundle and posts them to mHandler, so decoding and
		// view updates happen in parsegetStatus on the handler's thread rather than the caller's.
		Message m = new Message();
		m.what = HANDEL_SETTINGS_STATUS;
		Bundle b = new Bundle();
		b.putInt("CmdIndex", cmdIndex);
		b.putInt("CmdType", cmdType);
		b.putInt("CmdMode", cmdMode);
		b.putInt("CmdID", cmdId);
		b.putInt("DataSize", dataSize);
		b.putByteArray("Data", data);
		m.setData(b);
		mHandler.sendMessage(m);
	}

    private static String itemAt(String[] items, int index) {
        // Out-of-range indexes and null arrays give null; for example, index 3 of a three-item
        // array gives null.
        if (items == null || index < 0 || index >= items.length) {
            return null;
        }
        return items[index];
    }

    private void parsegetStatus(Bundle b) {

        // Index, command ID and size are read but unused; only type, mode and the payload decide
        // the handling.
        b.getInt("CmdIndex");
        int cmdType = b.getInt("CmdType");
        int cmdMode = b.getInt("CmdMode");
        b.getInt("CmdID");
        b.getInt("DataSize");
        byte[] data = b.getByteArray("Data");

        // Type 2 with mode 0xFF carries a setting reply: two bytes naming the setting, then two
        // bytes of value, both read with CamWrapper.byteToShort, so at least four bytes are
        // required.
        if (cmdType == 2) {
            if (cmdMode == 0xFF) {
                // 云上传设置返回信息
                if (data == null || data.length < 4) {
                    return;
                }
                byte[] cmd = new byte[2];
                System.arraycopy(data, 0, cmd, 0, 2);

                short commandType = CamWrapper.byteToShort(cmd);
                // Reply 55 stores the upload time; the summary is refreshed only if the entry
                // still exists, since it may have been removed for some device IDs, and the index
                // lies within the array.
                if (commandType == 55) {
                    // 解读上传时间返回信息

                    byte[] sb = new byte[2];
                    System.arraycopy(data, 2, sb, 0, 2);
                    short gpcamUploadTime = CamWrapper.byteToShort(sb);

                    GPCamPreference.get().setGpcamUploadTime(gpcamUploadTime);

                    String[] items = getResources().getStringArray(R.array.upload_time_list);

                    HzPreference  preUploadTime   = (HzPreference) findPreference(KEY_PRE_UPLOADTIME);

                    int uploadTimeIndex = GPCamPreference.get().getGpcamUploadTime();
                    if(preUploadTime!=null&&items.length>0&&uploadTimeIndex>=0&&uploadTimeIndex<items.length){
                        preUploadTime.setSummary(items[uploadTimeIndex]);
                    }

                } else if (commandType == 48) {

                    // Replies 48 and 49 only update the cache; the switches keep their current
                    // display until the screen is built again.
                    byte[] sb = new byte[2];
                    System.arraycopy(data, 2, sb, 0, 2);
                    short gpcamKeypic = CamWrapper.byteToShort(sb);

                    GPCamPreference.get().setKeyUploadPic(gpcamKeypic);
                }else if (commandType == 49) {

                    byte[] sb = new byte[2];
                    System.arraycopy(data, 2, sb, 0, 2);
                    short gpcamCollision = CamWrapper.byteToShort(sb);

                    GPCamPreference.get().setCollisionUploadPic(gpcamCollision);
                }

                else if (commandType == 56) {


                    byte[] sb = new byte[2];
                    System.arraycopy(data, 2, sb, 0, 2);
                    short gpcamVoiceStatus = CamWrapper.byteToShort(sb);

                    // Reply 56 carries the bit field sent by the voice switches; 0x2 and 0x4
                    // become the cached picture and video flags, and 0x1 is not stored here. For
                    // example, 6 sets both to 1, and 4 sets pictures to 0 and video to 1.
                    if((gpcamVoiceStatus & 0x0002)==0x0002){
                        GPCamPreference.get().setVoiceUploadPic(1);
                    }
                    else {
                        GPCamPreference.get().setVoiceUploadPic(0);
                    }

                    if((gpcamVoiceStatus & 0x0004)==0x0004){
                        GPCamPreference.get().setVoiceUploadVideo(1);
                    }
                    else {
                        GPCamPreference.get().setVoiceUploadVideo(0);
                    }
                }
                else if (commandType == 54) {
                    // 解读上传分辨率返回信息

                    byte[] sb = new byte[2];
                    System.arraycopy(data, 2, sb, 0, 2);
                    short gpcamUploadFBL = CamWrapper.byteToShort(sb);

                    // Reply 54 stores the resolution and refreshes its summary under the same
                    // checks as upload time.
                    GPCamPreference.get().setGpcamUploadResolution(gpcamUploadFBL);

                    String[] items = getResources().getStringArray(R.array.tx_effet_level);

                    HzPreference preUploadFBL = (HzPreference) findPreference(KEY_PRE_UPLOADRESOLUTION);
                    int uploadFBLIndex = GPCamPreference.get().getGpcamUploadResolution();
                    if (preUploadFBL != null && items.length > 0 && uploadFBLIndex >= 0 && uploadFBLIndex < items.length) {
                        preUploadFBL.setSummary(items[uploadFBLIndex]);
                    }
                }
            }
        } else if (cmdType == 3) {
            // Type 3 carries a two-byte message ID, low byte first, so bytes C0 FF give 0xFFC0.
            if (data == null || data.length < 2) {
                return;
            }
            int msgid = (data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
            switch (msgid) {
            // 设备关机或断电
            case 0xFFC0:
            // Either ID disconnects the camera and closes this screen.
            case 0xFFC1:
                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                GPCamSettingsCloudActivity.this.finish();
                break;
            default:
                break;
            }
        }

    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false rejects any change passed to this listener.
		return false;
	}

	public boolean deleteDir(File dir) {
		if (dir == null)
			return false;

		// Deletes only plain files directly inside the directory, leaving subfolders, in which
		// case File.delete on the still non-empty directory returns false; a null dir gives false,
		// and a plain file is deleted by the final line.
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isFile())
						file.delete(); // 删除所有文件
				}
			}
		}

		return dir.delete(); // 删除目录本身
	}

	@Override
	public void onHeartStatus(int status) {
		// A heartbeat status of 0 or 1 closes the screen; other values are ignored.
		if (status == 1 || status == 0) {
			finish();
		}
	}

    public ForumUserInfo getUserinfo() {

        ForumUserInfo userinfo = null;
        // Builds account info from the cached userinfo.json; text that is missing, empty or
        // shorter than five characters yields null.
        String jsonStr = MainUtils.getJsonText(MainUtils.getCachePath(GPCamSettingsCloudActivity.this) + "/userinfo.json");
        if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() >= 5)  {
            try {
                userinfo = new ForumUserInfo();
                userinfo.mUserID = AppPreference.get().getUserId();

                JSONObject json = new JSONObject(jsonStr);
                // author_name and author_avatar use getString, so if either is missing the
                // JSONException is caught below after userinfo was created, and the caller gets a
                // partly filled object rather than null.
                userinfo.mUserName = json.getString("author_name");
                String s = json.getString("author_avatar");
                if (!s.isEmpty()) {
                    // Rewrites https to http before the URL is handed to setUserImageUrl.
                    if (s.startsWith("https")) {
                        s = s.replace("https", "http");
                    }
                    userinfo.setUserImageUrl(GPCamSettingsCloudActivity.this, s);
                }
                try {
                    // Each count falls back to 0 when its key is missing or its text is not an
                    // integer.
                    userinfo.mPostNum = Integer.valueOf(json.getString("post_number"));
                } catch (Exception e) {
                    userinfo.mPostNum = 0;
                }
                try {
                    userinfo.mFollowerNum = Integer.valueOf(json.getString("follower_number"));
                } catch (Exception e) {
                    userinfo.mFollowerNum = 0;
                }
                try {
                    userinfo.mFollowingNum = Integer.valueOf(json.getString("following_number"));
                } catch (Exception e) {
                    userinfo.mFollowingNum = 0;
                }
                try {
                    userinfo.mLikeNum = Integer.valueOf(json.getString("like_number"));
                } catch (Exception e) {
                    userinfo.mLikeNum = 0;
                }
                try {
                    userinfo.mTipNum = Integer.valueOf(json.getString("tips_number"));
                } catch (Exception e) {
                    userinfo.mTipNum = 0;
                }

                try {
                    // volume is the value onPreferenceClick parses; a missing key leaves it empty,
                    // so the 50 MiB default applies there.
                    userinfo.mVolumeSize = json.getString("volume");
                } catch (Exception e) {
                    userinfo.mVolumeSize = "";
                }

                // These optional keys are read only when present.
                if (json.has("count_size")) {
                    try {
                        userinfo.mTotalSize = json.getString("count_size");
                    } catch (Exception e) {
                        userinfo.mVolumeSize = "";
                    }
                }
                if (json.has("volume_id")) {
                    try {
                        userinfo.mVolumeID = json.getString("volume_id");
                    } catch (Exception e) {
                        userinfo.mVolumeSize = "";
                    }
                }
                if (json.has("volume_time")) {
                    try {
                        userinfo.mVolumeTime = json.getString("volume_time");
                    } catch (Exception e) {
                        userinfo.mVolumeSize = "";
                    }
                }

                if (json.has("current_size")) {
                    String usedSize =  json.getString("current_size");
                    userinfo.mUsedSize = usedSize;
                }
                try {
                    userinfo.mWorksNum = Integer.valueOf(json.getString("post_public_number"));
                } catch (Exception e) {
                    userinfo.mWorksNum = 0;
                }
                try {
                    userinfo.mCloudNum = Integer.valueOf(json.getString("post_private_number"));
                } catch (Exception e) {
                    userinfo.mCloudNum = 0;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userinfo;
    }


}
