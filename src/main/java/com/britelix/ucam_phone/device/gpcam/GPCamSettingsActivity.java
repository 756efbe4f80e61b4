/*
 * Shows the camera's settings as a preference list and sends each tapped entry to a sub-settings
 * activity, a confirmation dialog or a background firmware check. onCreate loads the preference
 * XML, hides entries based on device id, firmware string, AP mode and binding count, and builds
 * the shared progress dialog. While the screen is resumed, the activity is CamWrapper's status and
 * heartbeat callback. onStatus copies each status into a Message so that parsegetStatus runs on
 * the main thread and reacts to format-complete, unbind and bind notifications. Hotspot names and
 * passwords typed in the dialog wait in mrdName and mrdPass until the device replies with its MAC.
 * They are then stored by MAC as a JSON list in private SharedPreferences.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabDeviceFragment;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for title-bar clicks, preference clicks and both CamWrapper callbacks,
 * so every event path ends in a method of this class and shares the dialog and click-counter
 * fields below.
 */
public class GPCamSettingsActivity extends PreferenceActivity implements View.OnClickListener, Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {
    private static final String TAG = "Hz-" + GPCamSettingsActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * These keys must match the keys in R.xml.preference_gpcam_settings. findPreference returns
     * null for a key missing from that XML, and the casts and setters in onCreate would then fail.
     */
    private static final String KEY_PRE_SOUND = "pre_soundsettings";
    private static final String KEY_PRE_IMAGE = "pre_imagesettings";
    private static final String KEY_PRE_VOICE = "pre_voicesettings";
    private static final String KEY_PRE_CLOUD = "pre_cloudsettings";
    private static final String KEY_PRE_SAFE = "pre_safesettings";
    private static final String KEY_PRE_SSLY = "pre_ssly";

    private static final String KEY_PRE_GSHK = "pre_format_sd";
    private static final String KEY_PRE_SBBD = "pre_shebeibangding";
    private static final String KEY_PRE_RDMA = "pre_redianma";
    private static final String KEY_PRE_VERSION = "pre_version";
    private static final String KEY_PRE_UPGRADE = "pre_update";
    /**
     * Message.what set by onStatus and matched in mHandler; messages with any other value are
     * ignored.
     */
    private static final int HANDEL_SETTINGS_STATUS = 1;

    /**
     * Read in onPause; when true, leaving the screen sends the camera's save-settings command.
     */
    private boolean bChangeSettings = false;

    /**
     * Holds the one custom dialog currently shown. Every path that opens a dialog first dismisses
     * the previous one, and onPause dismisses it and clears the reference.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Created once in onCreate and reused by the SD format flow. Because it is not cancelable, it
     * closes only when the format-complete notification arrives or in onPause.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Tap counter and timestamps for the firmware-version entry. Ten taps, each within 1000 ms of
     * the previous one, reveal the hidden test-upgrade menu button.
     */
    long ViewTitleClickCnt = 0;
    long ViewTitleClickStartTime = 0;
    long ViewTitleClickStopTime = 0;

    /**
     * One saved hotspot record keyed by device MAC, written by saveDataList and read back by
     * loadList.
     */
    class rdItem {
        public String mac;
        public String name;
        public String pass;
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper. Status
     * parsing, posted toasts and the bind broadcast all run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDEL_SETTINGS_STATUS:
                    Bundle data = msg.getData();
                    parsegetStatus(data);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //自定义标题栏;
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //屏幕保持常亮;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature has to run before super.onCreate, because PreferenceActivity sets
        // its content view there and features cannot be requested afterwards. setFeatureInt has to
        // come after it to install the custom title layout.
        super.onCreate(savedInstanceState);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setOnClickListener(this);
        // The menu button stays hidden until the version-tap sequence in onPreferenceClick makes
        // it visible.
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.opt_settings);

        // Registered here and removed again in onDestroy.
        ActivityManager.get().addActivity(this);

        //沉浸式状态栏;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
            // On API 23 and later the light-status-bar flag turns the icons dark so they stay
            // visible on the white bar. On API 21 and 22 only the bar colour changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        ListView listView = getListView();
        if (listView != null) {
            // Drops the horizontal padding so rows reach the screen edges, while keeping the
            // list's existing top and bottom padding.
            listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
            listView.setBackgroundColor(Color.WHITE);
        }

        // Read before the preferences are built because the cloud entry's visibility depends on
        // both the firmware string and the device id.
        String firmwareVer = CamWrapper.getComWrapperInstance().getFirmware();
        String deviceid = AppPreference.get().getGpCamDeviceId();

        //加载配置;
        addPreferencesFromResource(R.xml.preference_gpcam_settings);
        // Sends mode 3 to the camera as soon as the screen is created, before any entry can be
        // tapped.
        CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);

        //声音设置;
        HzPreference siconPre = (HzPreference) findPreference(KEY_PRE_SOUND);
        siconPre.setOptId(R.drawable.ic_next);
        siconPre.setIcon(R.drawable.ic_device_sound);
        siconPre.setOnPreferenceClickListener(this);
        //画面设置;
        HzPreference imagePre = (HzPreference) findPreference(KEY_PRE_IMAGE);
        imagePre.setOptId(R.drawable.ic_next);
        imagePre.setIcon(R.drawable.ic_device_image);
        imagePre.setOnPreferenceClickListener(this);
        //语音提醒;
        HzPreference voicePre = (HzPreference) findPreference(KEY_PRE_VOICE);
        voicePre.setOptId(R.drawable.ic_next);
        voicePre.setIcon(R.drawable.ic_device_voice);
        voicePre.setOnPreferenceClickListener(this);
        // The voice entry is removed for device ids starting with "4247E"; other ids keep it.
        if(deviceid.startsWith("4247E")) {
            getPreferenceScreen().removePreference(voicePre);
        }
        //云存储;
        HzPreference cloudPre = (HzPreference) findPreference(KEY_PRE_CLOUD);
        cloudPre.setOptId(R.drawable.ic_next);
        cloudPre.setIcon(R.drawable.ic_device_cloud);
        cloudPre.setOnPreferenceClickListener(this);
        if (deviceid.startsWith("4247E")) {
            // For the same id prefix, the cloud entry is removed when the firmware equals this
            // exact build string or upload is not supported. A different firmware with upload
            // support keeps the entry.
            if("SICA47E750_190629".equals(firmwareVer) || !AppPreference.get().getSupportUploadpic())  {
                getPreferenceScreen().removePreference(cloudPre);
            }
        }
        //安全提醒;
        HzPreference safePre = (HzPreference) findPreference(KEY_PRE_SAFE);
        safePre.setOptId(R.drawable.ic_next);
        safePre.setIcon(R.drawable.ic_device_safe);
        safePre.setOnPreferenceClickListener(this);

        HzPreference sslynPre = (HzPreference) findPreference(KEY_PRE_SSLY);
        sslynPre.setOptId(R.drawable.ic_next);
        sslynPre.setIcon(R.drawable.ic_device_ssly);
        sslynPre.setOnPreferenceClickListener(this);

        // The 24-hour recording entry is shown only when GPCamPreference reports support.
        if(!GPCamPreference.get().getSupportssly()) {
            getPreferenceScreen().removePreference(sslynPre);
        }

        //格式化sd卡;
        HzPreference gshkPre = (HzPreference) findPreference(KEY_PRE_GSHK);
        gshkPre.setOptId(R.drawable.ic_next);
        gshkPre.setIcon(R.drawable.ic_device_format);
        gshkPre.setSummary(R.string.gpcam_format_sd);
        gshkPre.setOnPreferenceClickListener(this);
        //设备绑定;
        HzPreference sbbdPre = (HzPreference) findPreference(KEY_PRE_SBBD);
        sbbdPre.setOptId(R.drawable.ic_next);
        sbbdPre.setIcon(R.drawable.ic_device_unbind);
        sbbdPre.setOnPreferenceClickListener(this);
        // In AP mode the binding entry is never shown. Otherwise it appears only when one or more
        // bindings exist, with the bound summary.
        if (CamWrapper.m_bapmode) {
            getPreferenceScreen().removePreference(sbbdPre);
        } else {
            if (GPCamBindPreference.get().count() == 0) {
                sbbdPre.setSummary(R.string.gpcam_unbind_device);
                getPreferenceScreen().removePreference(sbbdPre);
            } else {
                sbbdPre.setSummary(R.string.gpcam_bind_device);
            }
        }
        //热点名字;
        HzPreference rdmaPre = (HzPreference) findPreference(KEY_PRE_RDMA);
        rdmaPre.setOptId(R.drawable.ic_next);
        rdmaPre.setIcon(R.drawable.ic_device_bind);
        rdmaPre.setOnPreferenceClickListener(this);
        // The hotspot-name entry is the opposite case and is shown only in AP mode.
        if (!CamWrapper.m_bapmode) {
            getPreferenceScreen().removePreference(rdmaPre);
        }
        //固件版本;
        HzPreference versionPre = (HzPreference) findPreference(KEY_PRE_VERSION);
        versionPre.setIcon(R.drawable.ic_device_version);
        // The summary shows the stored version string. Taps on this entry drive the hidden-menu
        // counter instead of opening a page.
        versionPre.setSummary(AppPreference.get().getGpCamVersion());
        versionPre.setOnPreferenceClickListener(this);
        //检查固件升级;
        HzPreference updateFw = (HzPreference) findPreference(KEY_PRE_UPGRADE);
        updateFw.setOptId(R.drawable.ic_next);
        updateFw.setIcon(R.drawable.ic_device_update);
        updateFw.setSummary(R.string.app_update);
        updateFw.setOnPreferenceClickListener(this);

        // Spinner reused by the format flow. setCancelable(false) blocks the back key, so only
        // code can dismiss it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getResources().getString(R.string.prompt_loading));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
    }

    @Override
    public Resources getResources() {
        //屏蔽字体大小影响;
        Resources res = super.getResources();
        Configuration configuration = res.getConfiguration();
        // Below API 26 this edits the shared Configuration in place, and only when the scale
        // exceeds 1.0. For example, 1.3 becomes 1.0 while 0.85 is kept. Later calls then see 1.0
        // and skip the update.
        if (Build.VERSION.SDK_INT <= 25) {
            if (configuration.fontScale > 1.0f) {
                configuration.fontScale = 1.0f;
                res.updateConfiguration(configuration, res.getDisplayMetrics());
            }
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //屏蔽字体大小影响;
        if (Build.VERSION.SDK_INT > 25) {
            // From API 26 the base context is replaced by one whose fontScale is forced to 1.0 in
            // both directions, so smaller system fonts are also reset and getResources has nothing
            // left to clamp.
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed here so no window stays attached to a paused or finishing activity. The
        // reference is nulled so the click paths build a fresh dialog.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Callbacks are cleared while paused and set again in onResume, so status and heartbeat
        // events reach this screen only while it is in front.
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        if (bChangeSettings) {
            //退出设置保存最后设置命令;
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
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Rejects every change; the entries here behave as buttons through onPreferenceClick.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each sub-page entry starts its activity and finishes this one, so the settings list does
        // not stay on the back stack behind the sub-page.
        if (KEY_PRE_SOUND.equals(preference.getKey())) {
            //声音设置;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsSoundActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else if (KEY_PRE_IMAGE.equals(preference.getKey())) {
            //画面设置;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsImageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else if (KEY_PRE_VOICE.equals(preference.getKey())) {
            //语音提醒;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsVoiceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else if (KEY_PRE_CLOUD.equals(preference.getKey())) {
            //云存储;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsCloudActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else if (KEY_PRE_SAFE.equals(preference.getKey())) {
            //安全提醒;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsSafeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        } else if (KEY_PRE_SSLY.equals(preference.getKey())) {
            //24小时免费录影;
            Intent intent = new Intent();
            intent.setClass(this, GPCamSettingsSslyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
            finish();
        }else if (KEY_PRE_SBBD.equals(preference.getKey())) {
            //设备绑定;
            if (CamWrapper.m_bapmode) {
                // In AP mode the only action is this check. Any status other than 2 shows the
                // not-connected toast and reports the click as unhandled.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                    Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    return false;
                }
            } else if (GPCamBindPreference.get().count() > 0) {
                // Outside AP mode, a confirmation dialog opens only when at least one binding
                // exists.
                if (mPopDialog != null && mPopDialog.isShowing()) {
                    mPopDialog.dismiss();
                    mPopDialog = null;
                }
                View dialogView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
                TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
                TextView msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
                TextView bt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
                TextView bt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
                title.setText(R.string.gpcam_sb_bangding);
                msg.setText(R.string.gpcam_isunbind_device);
                bt1.setText(R.string.prompt_no);
                bt2.setText(R.string.prompt_yes);
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopDialog.dismiss();
                    }
                });
                bt2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the status is not 2, the last device's binding, its per-device
                        // preferences and the server address are reset locally. When the status is
                        // 2, only the switch-WiFi command is sent, and the notification-9 branch
                        // of parsegetStatus does the local removal.
                        if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                            //设备未连接时直接解除本地绑定;
                            String id = AppPreference.get().getGpCamLastDevice();
                            GPCamBindPreference.get().remove(id);
                            GPCamPreference.cleanspf(GPCamSettingsActivity.this, id);
                            AppPreference.get().setServerAddrPort("TWZ_DVR", "", "8081");
                            HzPreference bindPre = (HzPreference) findPreference(KEY_PRE_SBBD);
                            bindPre.setSummary(R.string.gpcam_unbind_device);
                        } else {
                            CamWrapper.getComWrapperInstance().GPCamSendSwitchWiFi();
                        }
                        // In both cases the cached update JSON, the firmware version folder, the
                        // video thumbnails and the in-memory images are removed.
                        File verfile = new File(MainUtils.getCachePath(GPCamSettingsActivity.this) + "/update_gcam.json");
                        if (verfile.exists()) {
                            verfile.delete();
                        }
                        File gpCamVerFolder = new File(MainUtils.getCachePath(GPCamSettingsActivity.this) + "/gpcamver");
                        if (gpCamVerFolder.exists()) {
                            MainUtils.deleteFile(gpCamVerFolder);
                        }
                        File thumFolder = new File(MainUtils.getCacheVideoPath(GPCamSettingsActivity.this) + "/Thumbnail");
                        if (thumFolder.exists()) {
                            MainUtils.deleteFile(thumFolder);
                        }
                        ImageMemoryCache.get().clearCache();
                        mPopDialog.dismiss();
                    }
                });

                // setContentView is called after show(), so the custom view replaces the layout
                // AlertDialog installs when it is first shown. Width is set to 7/8 of the screen;
                // for example, 1080 px gives 945.
                mPopDialog = new AlertDialog.Builder(GPCamSettingsActivity.this).create();
                mPopDialog.show();
                mPopDialog.setContentView(dialogView);
                WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int maxWidth = dm.widthPixels;
                layoutParams.width = maxWidth * 7 / 8;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                mPopDialog.getWindow().setAttributes(layoutParams);
            }
        } else if (KEY_PRE_GSHK.equals(preference.getKey())) {
            //格式化sd卡;
            if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            if (!CamWrapper.m_bSD) {
                Toast.makeText(this, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
            // Stops a dialog from being shown on an activity that is already finishing, which
            // would fail with a bad window token.
            if (isFinishing()) {
                return false;
            }
            View dialogView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
            TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
            TextView msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
            TextView bt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
            TextView bt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
            title.setText(R.string.gpcam_format_sd);
            msg.setText(R.string.gpcam_isformatsd);
            bt1.setText(R.string.prompt_no);
            bt2.setText(R.string.prompt_yes);
            bt1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopDialog.dismiss();
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner stays up until notification 21 reaches parsegetStatus, or until
                    // onPause. Thumbnails are deleted before the format command is sent.
                    mProgressDialog.show();

                    String strCacheDir = MainUtils.getCacheVideoPath(GPCamSettingsActivity.this) + File.separator + "Thumbnail";
                    File tempFile = new File(strCacheDir);
                    deleteDir(tempFile);
                    CamWrapper.getComWrapperInstance().GPCamSendFormat();
                    mPopDialog.dismiss();
                }
            });

            mPopDialog = new AlertDialog.Builder(GPCamSettingsActivity.this).create();
            mPopDialog.show();
            mPopDialog.setContentView(dialogView);
            WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int maxWidth = dm.widthPixels;
            layoutParams.width = maxWidth * 7 / 8;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mPopDialog.getWindow().setAttributes(layoutParams);
        } else if (KEY_PRE_VERSION.equals(preference.getKey())) {
            //连续快速点击10次显示测试升级菜单;
            ViewTitleClickCnt++;
            // The first counted tap records the start time. Later taps compare against the time of
            // the tap before them, not against the first tap.
            if (ViewTitleClickCnt == 1) {
                ViewTitleClickStartTime = System.currentTimeMillis();
            }
            // For taps 1 to 9, a gap over 1000 ms resets all three fields, so that tap is not
            // counted. Otherwise the start time moves to this tap.
            if (ViewTitleClickCnt <= 9) {
                ViewTitleClickStopTime = System.currentTimeMillis();
                if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000) {
                    ViewTitleClickStartTime = 0;
                    ViewTitleClickStopTime = 0;
                    ViewTitleClickCnt = 0;
                } else {
                    ViewTitleClickStartTime = ViewTitleClickStopTime;
                }
            }
            // The tenth tap gets the same gap test, and the counter resets either way; only a fast
            // tenth tap shows the menu. Example: taps every 400 ms reach count 10 at 3600 ms and
            // reveal it. A 1200 ms pause after tap five drops the count to 0, and the next tap
            // starts over as tap 1.
            if (ViewTitleClickCnt >= 10) {
                ViewTitleClickStopTime = System.currentTimeMillis();
                if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000) {
                    ViewTitleClickStartTime = 0;
                    ViewTitleClickStopTime = 0;
                    ViewTitleClickCnt = 0;
                } else {
                    ViewTitleClickStartTime = 0;
                    ViewTitleClickStopTime = 0;
                    ViewTitleClickCnt = 0;
                    final View menuView = findViewById(R.id.app_menu);
                    menuView.setVisibility(View.VISIBLE);
                }
            }
        } else if(KEY_PRE_UPGRADE.equals(preference.getKey())) {
            //检测固件升级;
            if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            // Fetch, parse and compare run on a worker thread. The upgrade activity is started
            // from there with NEW_TASK, and the toast is posted to mHandler because Toast needs a
            // looper thread.
            new Thread() {
                public void run() {
                    boolean bSuccess = false;
                    boolean brc = false;
                    String updatePath = MainUtils.getCachePath(GPCamSettingsActivity.this) + "/update_gcam.json";
                    //获取最新的版本信息;
                    bSuccess = GPFWUpgradeActivity.getupdateJsonText(GPCamSettingsActivity.this, false);
                    if (bSuccess) {
                        GPFWUpgradeActivity.GpCamBinInfo entity = GPFWUpgradeActivity.getBinInfo(updatePath);
                        if (entity != null) {
                            // An upgrade is offered only when the file's device id equals the
                            // connected camera's id and checkNewVersion reports a newer build.
                            // Every other outcome, including a failed fetch or a null entity, ends
                            // in the app_new toast.
                            if (!TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(entity.deviceid)) {
                                boolean bHvlnewver = GPFWUpgradeActivity.checkNewVersion(CamWrapper.getComWrapperInstance().getFirmware(),entity.newversion);
                                if (bHvlnewver) {
                                    brc = true;
                                    Intent updateIntent = new Intent();
                                    updateIntent.setClass(GPCamSettingsActivity.this, GPFWUpgradeActivity.class);
                                    updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(updateIntent);
                                }
                            }
                        }
                    }
                    if (!brc) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GPCamSettingsActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }.start();
        } else if (KEY_PRE_RDMA.equals(preference.getKey())) {
            //热点名字;
            showSendWifiApDialog();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.app_menu:
                // The hidden menu shows a hardcoded confirmation message. On yes, it repeats the
                // KEY_PRE_UPGRADE check, with the same status guard and the same worker, but
                // passes true to getupdateJsonText.
                new AlertDialog.Builder(this).setMessage("测试固件升级，非专业人员请勿使用，" +
                        " 否则会造成机器无法正常使用。强制使用造成的后果请自行承担，谢谢！")
                        .setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
                                    Toast.makeText(GPCamSettingsActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                new Thread() {
                                    public void run() {
                                        boolean bSuccess = false;
                                        boolean brc = false;
                                        String updatePath = MainUtils.getCachePath(GPCamSettingsActivity.this) + "/update_gcam.json";
                                        //获取最新的版本信息;
                                        bSuccess = GPFWUpgradeActivity.getupdateJsonText(GPCamSettingsActivity.this, true);
                                        if (bSuccess) {
                                            GPFWUpgradeActivity.GpCamBinInfo entity = GPFWUpgradeActivity.getBinInfo(updatePath);
                                            if (entity != null) {
                                                if (!TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(entity.deviceid)) {
                                                    boolean bHvlnewver = GPFWUpgradeActivity.checkNewVersion(CamWrapper.getComWrapperInstance().getFirmware(), entity.newversion);
                                                    if (bHvlnewver) {
                                                        brc = true;
                                                        Intent updateIntent = new Intent();
                                                        updateIntent.setClass(GPCamSettingsActivity.this, GPFWUpgradeActivity.class);
                                                        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(updateIntent);
                                                    }
                                                }
                                            }
                                        }
                                        if (!brc) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GPCamSettingsActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }.start();
                            }
                        }).setNegativeButton(R.string.prompt_no, null).show();
                break;
        }
    }

    @Override
    public void onStatus(int CmdIndex, int CmdType, int CmdMode, int CmdID, int DataSize, byte[] Data) {
        // Copies every field into a Bundle and queues it on mHandler, so parsegetStatus and its UI
        // changes run on the main thread instead of the caller's thread.
        Message message = new Message();
        message.what = HANDEL_SETTINGS_STATUS;
        Bundle data = new Bundle();
        data.putInt("CmdIndex", CmdIndex);
        data.putInt("CmdType", CmdType);
        data.putInt("CmdMode", CmdMode);
        data.putInt("CmdID", CmdID);
        data.putInt("DataSize", DataSize);
        data.putByteArray("Data", Data);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    private void parsegetStatus(Bundle data) {
        int CmdType = data.getInt("CmdType");
        int CmdMode = data.getInt("CmdMode");
        byte[] Data = data.getByteArray("Data");
        // Only types 2 and 3 are handled. CmdIndex, CmdID and DataSize are put into the Bundle but
        // not read here.
        if (CmdType == 2) {
            switch (CmdMode) {
                // Mode 255 carries a device notification whose type comes from the first two
                // bytes, converted by CamWrapper.byteToShort, so Data must hold at least two
                // bytes.
                case 255:
                    //设备通知,前两个字节为通知类型;
                    byte[] reg2 = new byte[2];
                    System.arraycopy(Data, 0, reg2, 0, 2);
                    int reg = CamWrapper.byteToShort(reg2);
                    switch (reg) {
                        case 21:
                            //格式化完成;
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            String strCacheDir = MainUtils.getCacheVideoPath(GPCamSettingsActivity.this) + "/Thumbnail";
                            File tempFile = new File(strCacheDir);
                            if (tempFile.exists()) {
                                tempFile.delete();
                                MainUtils.deleteFile(tempFile);
                            }
                            ImageMemoryCache.get().clearCache();
                            break;
                        case 9:
                            //断开WiFi的提示;
                            if (Data.length > 16) {
                                if ((Data.length - 16) > 0) {
                                    StringBuilder strMac = new StringBuilder("");
                                    for (int i = 16; i < Data.length; i++) {
                                        if (i != 16) {
                                            strMac.append(":");
                                        }
                                        String strHex = Integer.toHexString(Data[i] & 0xff);
                                        if (strHex.length() < 2) {
                                            strMac.append(0);
                                        }
                                        strMac.append(strHex);
                                    }
                                }
                                // Resets the server address, removes the last device's binding and
                                // stored settings, nulls both stored device ids, and disconnects.
                                AppPreference.get().setServerAddrPort("TWZ_DVR", "", "8081");
                                String id = AppPreference.get().getGpCamLastDevice();
                                GPCamBindPreference.get().remove(id);
                                GPCamPreference.cleanspf(GPCamSettingsActivity.this, id);
                                AppPreference.get().setGpCamDeviceId(null);
                                AppPreference.get().setGpCamLastDevice(null);
                                HzPreference bindPre = (HzPreference) findPreference(KEY_PRE_SBBD);
                                bindPre.setSummary(R.string.gpcam_unbind_device);
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();
                                // The phone hotspot is turned off and WiFi turned back on only
                                // when no binding remains. The screen then closes in every case of
                                // this branch.
                                if (GPCamBindPreference.get().count() == 0) {
                                    if (WiFiManager.isWiFiApEnabled(this)) {
                                        WiFiManager.closeWiFiAp(this);
                                    }
                                    if (!WiFiManager.isWiFiEnabled(this)) {
                                        WiFiManager.openWiFi(this);
                                    }
                                }
                                finish();
                            }
                            break;
                        case 8:
                            //设备返回mac,保存热点信息并绑定;
                            if (Data.length > 16 && (Data.length - 16) > 0) {
                                StringBuilder strMac = new StringBuilder("");
                                for (int i = 16; i < Data.length; i++) {
                                    if (i != 16) {
                                        strMac.append(":");
                                    }
                                    String strHex = Integer.toHexString(Data[i] & 0xff);
                                    if (strHex.length() < 2) {
                                        strMac.append(0);
                                    }
                                    strMac.append(strHex);
                                }
                                // Credentials from showSendWifiApDialog are saved under this MAC
                                // only if both were entered. The MAC is added to the bindings
                                // either way.
                                if (!TextUtils.isEmpty(mrdName) && !TextUtils.isEmpty(mrdPass)) {
                                    saveRd(strMac.toString(), mrdName, mrdPass);
                                }
                                GPCamBindPreference.get().add(strMac.toString());
                                CamWrapper.getComWrapperInstance().GPCamDisconnect();// 一定要断开
                                // Cleared so that a later reply without new dialog input saves
                                // nothing.
                                mrdName = null;
                                mrdPass = null;
                                // The broadcast and finish are posted to mHandler, so they run
                                // after the current message has been handled.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        //发送DEVICEFRAME广播;
                                        Intent intent = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
                                        intent.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_ADD);
                                        sendBroadcast(intent);
                                        finish();
                                    }
                                });
                            }
                            break;
                    }
                    break;
            }
        } else if (CmdType == 3) {
            // Little-endian two-byte value. For example, Data[0]=0xC0 and Data[1]=0xFF give 192 +
            // 65280 = 65472. Both listed values disconnect and close the screen.
            int reg = (Data[0] & 0xff) + ((Data[1] & 0xff) << 8);
            switch (reg) {
                case 65472:
                case 65473:
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                    break;
            }
        }
    }

    /**
     * Deletes only the plain files directly inside dir. A subdirectory is kept, which makes the
     * final dir.delete() return false. Returns that final result, which the format path ignores.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            File[] delhFile = dir.listFiles();
            if (delhFile != null) {
                for (int i = 0; i < delhFile.length; i++) {
                    File f = delhFile[i];
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
        }
        return dir.delete();
    }

    @Override
    public void onHeartStatus(int sts) {
        // Heartbeat status 0 or 1 closes the screen; other values are ignored.
        if (sts == 1 || sts == 0) {
            finish();
        }
    }

    /**
     * Pending hotspot name and password, set by the dialog's yes button and used when notification
     * 8 arrives in parsegetStatus.
     */
    private String mrdName;
    private String mrdPass;

    public void showSendWifiApDialog() {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        // The saved record is looked up by the last device id. getrd never returns null, so the
        // fields start empty when no record exists.
        String id = AppPreference.get().getGpCamLastDevice();
        View dialogView = LayoutInflater.from(GPCamSettingsActivity.this).inflate(R.layout.device_gpcam_setconn, null);
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView bt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
        TextView bt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);
        title.setText(R.string.gpcam_device_setconnname);
        bt1.setText(R.string.prompt_no);
        bt2.setText(R.string.prompt_yes);
        rdItem item = getrd(id);
        final EditText etappname = (EditText) dialogView.findViewById(R.id.bind_name);
        etappname.setText(item.name);
        final EditText etappass = (EditText) dialogView.findViewById(R.id.bind_pass);
        etappass.setText(item.pass);
        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });

        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Valid input needs status 2, a name of 3 to 16 characters and a password of 8 to
                // 16. For example, "cam" with "12345678" passes, while "ab" fails. Invalid input
                // shows a toast and the dialog still closes; only a status other than 2 returns
                // early.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                    mrdName = etappname.getEditableText().toString();
                    mrdPass = etappass.getEditableText().toString();
                    if (!TextUtils.isEmpty(mrdName) && !TextUtils.isEmpty(mrdPass)) {
                        if (mrdName.length() >= 3 && mrdName.length() <= 16
                                && mrdPass.length() >= 8 && mrdPass.length() <= 16) {
                            CamWrapper.getComWrapperInstance().GPCamSendSsidPassData(mrdName, mrdPass);
                        } else {
                            Toast.makeText(GPCamSettingsActivity.this, R.string.gpcam_device_setconnname_tip, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(GPCamSettingsActivity.this, R.string.gpcam_bind_tip, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(GPCamSettingsActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                    mPopDialog.dismiss();
                    return;
                }
                mPopDialog.dismiss();
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamSettingsActivity.this).create();
        mPopDialog.show();
        mPopDialog.setContentView(dialogView);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the EditTexts in the custom view bring up the soft
        // keyboard.
        mPopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxWidth = dm.widthPixels;
        layoutParams.width = maxWidth * 7 / 8;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Returns an empty list when nothing is stored. On malformed JSON or a missing key, the
     * entries parsed before the error are kept and the rest are dropped.
     */
    private List<rdItem> loadList() {
        List<rdItem> list = new ArrayList<rdItem>();
        SharedPreferences sp = getSharedPreferences("gpcamrdlist_spf", MODE_PRIVATE);
        String jsonRecentFiles = sp.getString("rdlist", null);
        if (jsonRecentFiles == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(jsonRecentFiles);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                rdItem entity = new rdItem();
                entity.mac = jsonObject.getString("mac");
                entity.name = jsonObject.getString("name");
                entity.pass = jsonObject.getString("pass");
                list.add(entity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void saveDataList(List<rdItem> list) {
        SharedPreferences preferences = getSharedPreferences("gpcamrdlist_spf", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Stays empty if serialization fails. loadList then treats the empty string as malformed
        // and returns no records.
        String json = "";
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                rdItem entity = list.get(i);
                JSONObject object = new JSONObject();
                object.put("mac", entity.mac);
                object.put("name", entity.name);
                object.put("pass", entity.pass);
                array.put(object);
            }
            json = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // clear() wipes every key in this preferences file before the list is written, and
        // commit() writes synchronously.
        editor.clear();
        editor.putString("rdlist", json);
        editor.commit();
    }

    /** 保存rd信息 */
    private void saveRd(String mac, String name, String pass) {
        // Read-modify-write of the whole stored list. A matching MAC has its name and password
        // replaced; otherwise a new record is appended. Saving the same MAC twice therefore
        // updates the record instead of duplicating it.
        List<rdItem> list = loadList();
        // 判断是否已存在该mac,存在则更新记录，否则追加记录
        boolean isnew = false;
        for (rdItem entity : list) {
            if (entity.mac.equals(mac)) {
                entity.name = name;
                entity.pass = pass;
                isnew = true;
                break;
            }
        }
        if (!isnew) {
            rdItem entity = new rdItem();
            entity.mac = mac;
            entity.name = name;
            entity.pass = pass;
            list.add(entity);
        }
        saveDataList(list);
    }

    /**
     * Linear search by MAC that returns the first match. A missing record yields a fresh item with
     * the given MAC and an empty name and password, never null.
     */
    public rdItem getrd(String mac) {
        rdItem entity = null;
        List<rdItem> list = loadList();
        // 查找该mac的记录
        for (rdItem entity1 : list) {
            if (entity1.mac.equals(mac)) {
                entity = entity1;
                break;
            }
        }
        if (entity == null) {
            // 没有记录则返回空的名字和密码
            entity = new rdItem();
            entity.mac = mac;
            entity.name = "";
            entity.pass = "";
        }
        return entity;
    }
}
