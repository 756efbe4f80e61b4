/*
 * Shows a preference screen of camera image settings for a GPCam device: brightness, resolution
 * level, mirror and flip. Entries are kept or removed based on the stored device id prefix and
 * CamWrapper.m_b1080p. Clicking the resolution, mirror or flip entry checks the connection status
 * and then opens a single-choice dialog. Its OK button sends the new value through CamWrapper and
 * sets bChangeSettings, so onPause asks the camera to save. Camera replies arrive in onStatus, are
 * posted to mHandler, and parsegetStatus writes them into GPCamPreference and refreshes the entry
 * summaries; callbacks are attached in onResume and detached in onPause.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;

/**
 * 图像设置 Activity
 */

public class GPCamSettingsImageActivity extends PreferenceActivity  implements View.OnClickListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

    private static final String TAG = "Hz-GPCamSettingsActivity";
    private static final boolean DEBUG = false;

    /**
     * The only open choice dialog. Each show method dismisses it before building a new one, and
     * onPause dismisses it and clears the reference.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Set to true after any value is sent and never reset here, so every later onPause in this
     * activity's life sends the save command.
     */
    private boolean bChangeSettings = false;

    /**
     * Message code that mHandler routes to parsegetStatus.
     */
    private static final  int HANDEL_SETTINGS_STATUS = 1;

    /**
     * Preference keys used with findPreference. Each result is cast to HzPreference, and keys are
     * compared in onPreferenceClick.
     */
    private static final String KEY_PRE_TXLD = "pre_tuxiangliangdu";            //图像亮度
    private static final String KEY_PRE_TXXG = "pre_tuxiangfenbianlv";          //图像分辨率
    private static final String KEY_PRE_TXJX = "pre_tuxiangjingxiang";          //图像镜像
    private static final String KEY_PRE_TXFZ = "pre_tuxiangfanzhuan";           //图像翻转


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before super.onCreate adds content, or the request
        // throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // The custom title layout is installed only after super.onCreate, so app_back, app_menu
        // and app_title can only be found from here on.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.gpcam_imagesettings);

        // Registers this screen in the shared activity list; onDestroy removes it through
        // finishActivity.
        ActivityManager.get().addActivity(this);

        //设置状态栏白色背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //设置状态栏字体为深色
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        ListView listView = getListView();
        if (listView!=null){
            // Drops the list's default side padding but keeps its top and bottom padding.
            listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());
            listView.setBackgroundColor(Color.WHITE);
        }

        // Must run before any findPreference call below, or those lookups return null.
        addPreferencesFromResource(R.xml.preference_gpcam_image);

        String mDeviceId = AppPreference.get().getGpCamDeviceId();

        // Brightness summary is the raw stored number; clicking this entry does not open a dialog
        // (see onPreferenceClick).
        HzPreference mPreTxld =(HzPreference) findPreference(KEY_PRE_TXLD);    //图像亮度
        mPreTxld.setOptId(R.drawable.ic_next);
        mPreTxld.setSummary(""+GPCamPreference.get().getGpcamTxld());
        mPreTxld.setOnPreferenceClickListener(this);

        HzPreference mPreTxxg =(HzPreference) findPreference(KEY_PRE_TXXG);    //图像像素
        // For ids with these prefixes, the resolution entry needs both the CamWrapper 1080p flag
        // and the app-level support flag; other ids need only the CamWrapper flag. A removed entry
        // makes later findPreference calls return null, which parsegetStatus checks.
        if(mDeviceId.startsWith("4247E") || mDeviceId.startsWith("4247F") || mDeviceId.startsWith("4247D")) {
            if(CamWrapper.m_b1080p && AppPreference.get().getSupport1080()){
                mPreTxxg.setOptId(R.drawable.ic_next);
                mPreTxxg.setOnPreferenceClickListener(this);
                String []levels = getResources().getStringArray(R.array.tx_effet_level);
                // The stored level is used directly as an index into tx_effet_level;
                // parsegetStatus only stores values inside that array's range.
                mPreTxxg.setSummary(levels[GPCamPreference.get().getGpcamTxxg()]);
            }else {
                getPreferenceScreen().removePreference(mPreTxxg);
            }
        }else {
            if(CamWrapper.m_b1080p){
                mPreTxxg.setOptId(R.drawable.ic_next);
                mPreTxxg.setOnPreferenceClickListener(this);
                String []levels = getResources().getStringArray(R.array.tx_effet_level);
                mPreTxxg.setSummary(levels[GPCamPreference.get().getGpcamTxxg()]);
            } else {
                getPreferenceScreen().removePreference(mPreTxxg);
            }
        }

        HzPreference mPreTxjx =(HzPreference) findPreference(KEY_PRE_TXJX);    //图像镜像
        mPreTxjx.setOptId(R.drawable.ic_next);
        // The stored mirror value (0 or 1) is shown times 180, so 1 displays as "180".
        mPreTxjx.setSummary(""+GPCamPreference.get().getGpcamTxjx()*180);
        mPreTxjx.setOnPreferenceClickListener(this);

        HzPreference mPreTxfz =(HzPreference) findPreference(KEY_PRE_TXFZ);    //图像翻转
        // The flip entry is kept only for ids starting with 1167 or 1177; otherwise it is removed
        // from the screen.
        if(mDeviceId.startsWith("1167") || mDeviceId.startsWith("1177")) {
            mPreTxfz.setOptId(R.drawable.ic_next);
            mPreTxfz.setSummary(""+GPCamPreference.get().getGpcamTxfz()*180);
            mPreTxfz.setOnPreferenceClickListener(this);
        }else {
            getPreferenceScreen().removePreference(mPreTxfz);
        }
    }

    /**
     * On API 25 and below, clamps fontScale to 1 by updating the shared Configuration in place
     * whenever resources are fetched. Newer API levels are handled in attachBaseContext instead.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25) {
            if (configuration.fontScale > 1) {
                configuration.fontScale = 1;
                resources.updateConfiguration(configuration,resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // On API levels above 25, wraps the base context in a configuration context with fontScale
        // 1, so text ignores the system font size setting.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            Context newContext = newBase.createConfigurationContext(configuration);
            super.attachBaseContext(newContext);
        }else {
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

        // Order matters: the dialog is closed, the callbacks are detached so no replies reach a
        // paused screen, and only then is the save command sent if anything changed.
        if(mPopDialog != null && mPopDialog.isShowing()){
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);

        if(bChangeSettings) {
            CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-attached on every resume to pair with the detach in onPause.
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(KEY_PRE_TXLD.equals(preference.getKey())){
            int iConnStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
            if(iConnStatus != 2){
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            // Raises a static flag on GPCamPreviewFrame and closes this screen instead of opening
            // a dialog.
            GPCamPreviewFrame.mbOpenLight = true;
            finish();
        }else if(KEY_PRE_TXXG.equals(preference.getKey())){
            int iConnStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
            if(iConnStatus != 2){
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            showTxxg();
        }else if(KEY_PRE_TXJX.equals(preference.getKey())){
            int iConnStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
            if(iConnStatus != 2){
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            showTxjx();
        }else if(KEY_PRE_TXFZ.equals(preference.getKey())){
            int iConnStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
            if(iConnStatus != 2){
                Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
                return false;
            }
            showTxfz();
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Rejects every change; values are set only through the dialogs and camera replies.
        return false;
    }

    /**
     * Offers two choices, 0 and 180, with the stored mirror value pre-checked. OK sends mirror and
     * the current flip state together, packed into one short. GPCamPreference is not written here;
     * parsegetStatus writes it when a command 50 status arrives.
     */
    private void showTxjx(){

        if(mPopDialog != null &&  mPopDialog.isShowing()){
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View dialogV = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);

        TextView mTitle = (TextView) dialogV.findViewById(R.id.dialog_title);
        View mMsgView = dialogV.findViewById(R.id.dialog_msg);
        mMsgView.setVisibility(View.GONE);

        TextView mCancel = (TextView) dialogV.findViewById(R.id.dialog_bt1);
        TextView mOK = (TextView) dialogV.findViewById(R.id.dialog_bt2);

        mTitle.setText(R.string.gpcam_tx_xuanzhuan);
        mCancel.setText(R.string.prompt_cancel);
        mOK.setText(R.string.prompt_ok);

        //List View
        ListView mListView = (ListView) dialogV.findViewById(R.id.dialog_list);
        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        mListView.setAdapter(adapter);

        int iTxjx = GPCamPreference.get().getGpcamTxjx();

        // The list position equals the stored value: position 0 shows "0" and position 1 shows
        // "180".
        for(int i=0; i < 2; i++ ){
            String str = ""+i*180;
            boolean ischeck = false;
            if(i == iTxjx){
                ischeck = true;
            }
            adapter.addItem(str, ischeck);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChoice(position);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int iTxjx = adapter.getChoice();
                // Any position other than 1 is treated as 0, so the value placed in bit 0 is only
                // ever 0 or 1.
                if(iTxjx > 1 )iTxjx = 0;

                iTxjx = (iTxjx==1)?1:0;
                //提交服务器端
                short value = 0;
                value |= iTxjx;
                int iTxfz = GPCamPreference.get().getGpcamTxfz();
                iTxfz = (iTxfz==1)?2:0;
                // Bit 0 carries mirror and bit 1 carries flip. For example, choosing 180 while
                // flip is stored as 1 gives 1 | 2 = 3; choosing 0 with flip 0 gives 0.
                value |= iTxfz;

                CamWrapper.getComWrapperInstance().GPCamSendJXFZImage(value);

                // Makes onPause send the save command.
                bChangeSettings = true;

                mPopDialog.dismiss();
            }
        });

        // setContentView is called after show(), once the dialog window exists, replacing the
        // default alert layout with the custom view.
        mPopDialog = new AlertDialog.Builder(GPCamSettingsImageActivity.this).create();
        mPopDialog.show();

        mPopDialog.setContentView(dialogV);

        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        // Dialog width is 7/8 of the screen width; for example, 1080 px gives 945 px.
        lp.width = (getResources().getDisplayMetrics().widthPixels * 7 / 8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same dialog as showTxjx, but it edits flip: the chosen flip goes into bit 1 and the stored
     * mirror value is kept in bit 0.
     */
    private void showTxfz(){
        if(mPopDialog != null &&  mPopDialog.isShowing()){
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View dialogV = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);

        TextView mTitle = (TextView) dialogV.findViewById(R.id.dialog_title);
        View mMsgView = dialogV.findViewById(R.id.dialog_msg);
        mMsgView.setVisibility(View.GONE);

        TextView mCancel = (TextView) dialogV.findViewById(R.id.dialog_bt1);
        TextView mOK = (TextView) dialogV.findViewById(R.id.dialog_bt2);

        mTitle.setText(R.string.gpcam_tx_fanzhuan);
        mCancel.setText(R.string.prompt_cancel);
        mOK.setText(R.string.prompt_ok);

        //List View
        ListView mListView = (ListView) dialogV.findViewById(R.id.dialog_list);
        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        mListView.setAdapter(adapter);

        int iTxfz = GPCamPreference.get().getGpcamTxfz();

        for(int i=0; i < 2; i++ ){
            String str = ""+i*180;
            boolean ischeck = false;
            if(i == iTxfz){
                ischeck = true;
            }
            adapter.addItem(str, ischeck);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChoice(position);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int iTxfz = adapter.getChoice();
                if(iTxfz > 1 )iTxfz = 0;

                // Any position other than 1 becomes 0.
                iTxfz = (iTxfz==1)?1:0;
                //提交服务器端
                short value = 0;
                int iTxjx = GPCamPreference.get().getGpcamTxjx();
                iTxjx = (iTxjx==1)?1:0;
                value |= iTxjx;
                // For example, mirror stored as 1 with flip chosen as 180 gives 1 | 2 = 3; mirror
                // 0 with flip 0 gives 0.
                value |= (iTxfz==1)?2:0;

                CamWrapper.getComWrapperInstance().GPCamSendJXFZImage(value);

                bChangeSettings = true;

                mPopDialog.dismiss();
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamSettingsImageActivity.this).create();
        mPopDialog.show();

        mPopDialog.setContentView(dialogV);

        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = (getResources().getDisplayMetrics().widthPixels * 7 / 8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Lists every entry of tx_effet_level with the stored level pre-checked. OK sends the chosen
     * index with GPCamSendSetVideHD, subject to a firmware check for level 2.
     */
    private void showTxxg(){
        if(mPopDialog != null &&  mPopDialog.isShowing()){
            mPopDialog.dismiss();
            mPopDialog = null;
        }

        View dialogV = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);

        TextView mTitle = (TextView) dialogV.findViewById(R.id.dialog_title);
        View mMsgView = dialogV.findViewById(R.id.dialog_msg);
        mMsgView.setVisibility(View.GONE);

        TextView mCancel = (TextView) dialogV.findViewById(R.id.dialog_bt1);
        TextView mOK = (TextView) dialogV.findViewById(R.id.dialog_bt2);

        mTitle.setText(R.string.gpcam_sp_fenbianlv);
        mCancel.setText(R.string.prompt_cancel);
        mOK.setText(R.string.prompt_ok);

        //List View
        ListView mListView = (ListView) dialogV.findViewById(R.id.dialog_list);

        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        mListView.setAdapter(adapter);

        String []levels = getResources().getStringArray(R.array.tx_effet_level);

        int iTxxg = GPCamPreference.get().getGpcamTxxg();

        for(int i=0; i < levels.length; i++){
            String str = levels[i];
            boolean ischeck = false;
            if(i == iTxxg){
                ischeck = true;
            }
            adapter.addItem(str, ischeck);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChoice(position);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int iTxxg = adapter.getChoice();

                // Positions above 2 become 0, so only 0, 1 or 2 can be sent.
                if(iTxxg > 2){
                    iTxxg = 0;
                }

                //判断固件版本
                boolean bFlag = false;
                // Takes the text after the last underscore of the firmware string and parses it as
                // an integer; non-numeric text becomes 0. A suffix longer than 6 characters is
                // compared with 20210510, a shorter one with 210510. For example, "X_20210601"
                // passes and "X_210401" does not. An empty string, no underscore, or an underscore
                // at index 0 leaves bFlag false.
                String mfirver = CamWrapper.getComWrapperInstance().getFirmware();
                if (!TextUtils.isEmpty(mfirver)) {
                    int idx = mfirver.lastIndexOf("_");
                    if (idx > 0) {
                        String sfirdate = mfirver.substring((idx + 1));
                        int firdate;
                        try {
                            firdate = Integer.valueOf(sfirdate);
                        } catch (NumberFormatException e) {
                            firdate = 0;
                        }
                        if (sfirdate.length() > 6) {
                            if (firdate > 20210510) {
                                bFlag = true;
                            }
                        } else {
                            if (firdate > 210510) {
                                bFlag = true;
                            }
                        }
                    }
                }

                // Levels 0 and 1 are always sent; level 2 is sent only when the firmware check
                // passed, otherwise a toast is shown and nothing is sent. The dialog closes in
                // both cases.
                if (bFlag || iTxxg != 2) {
                    //提交服务器端
                    CamWrapper.getComWrapperInstance().GPCamSendSetVideHD((short)iTxxg);
                    bChangeSettings = true;
                } else {
                    Toast.makeText(GPCamSettingsImageActivity.this, "此设备暂不支持该功能！", Toast.LENGTH_LONG).show();
                }

                mPopDialog.dismiss();
            }
        });

        mPopDialog = new AlertDialog.Builder(GPCamSettingsImageActivity.this).create();
        mPopDialog.show();

        mPopDialog.setContentView(dialogV);

        WindowManager.LayoutParams lp = mPopDialog.getWindow().getAttributes();
        lp.width = (getResources().getDisplayMetrics().widthPixels * 7 / 8);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(lp);
    }

    /**
     * Handles the back arrow in the custom title bar.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.app_back){
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent();
        intent.setClass(this, GPCamSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdID, int iSize, byte[] data) {
        Message message = new Message();
        message.what = HANDEL_SETTINGS_STATUS;
        Bundle bd = new Bundle();
        bd.putInt("CmdIndex", cmdIndex);
        bd.putInt("CmdType", cmdType);
        bd.putInt("CmdMode", cmdMode);
        bd.putInt("CmdID", cmdID);
        bd.putInt("DataSize", iSize);
        bd.putByteArray("Data", data);
        message.setData(bd);
        mHandler.sendMessage(message);
    }

    /**
     * Created with the no-argument constructor during field initialization, so it uses the looper
     * of the thread that constructs the activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDEL_SETTINGS_STATUS:
                    parsegetStatus(msg.getData());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Acts only on cmdType 2 with mode 0xff, and on cmdType 3; every other type and mode is
     * ignored. For mode 0xff, bytes 0 to 1 of data hold the command number and bytes 2 to 3 hold
     * its parameter, each converted with CamWrapper.byteToShort.
     */
    private void parsegetStatus(Bundle bd) {
        int cmdIndex = bd.getInt("CmdIndex");
        int cmdType = bd.getInt("CmdType");
        int cmdMode = bd.getInt("CmdMode");
        int cmdID = bd.getInt("CmdID");

        int iSize = bd.getInt("DataSize");
        byte[] data = bd.getByteArray("Data");

        if (cmdType == 2) {
            if (cmdMode == 0x00) {// remove all

            } else if (cmdMode == 0x01) {// add file

            } else if (cmdMode == 0x02) {// add dir

            } else if (cmdMode == 0x03) {// add done

            } else if (cmdMode == 0x04) {// add dir done

            } else if (cmdMode == 0xff) {// common commands
                int cmd;
                byte[] dataW = new byte[2];
                System.arraycopy(data, 0, dataW, 0, 2);
                cmd = CamWrapper.byteToShort(dataW);
                // Command 33 stores its parameter in GPCamPreference but does not refresh any
                // entry on this screen.
                if (cmd == 33) { ///< Set ADAS Alert Sensitivity
                    //ADAS报警敏感度
                    byte[] data1 = new byte[2];
                    System.arraycopy(data, 2, data1, 0, 2);
                    short iParams = CamWrapper.byteToShort(data1);
                    GPCamPreference.get().setGpcamAdas(iParams);
                }else if(cmd == 50) {                        //图像镜像翻转
                    byte[] data1 = new byte[2];
                    System.arraycopy(data, 2, data1, 0, 2);
                    short iParams = CamWrapper.byteToShort(data1);

                    // Bit 0 of the parameter is mirror and bit 1 is flip, matching the packing in
                    // the dialogs; for example, 3 sets both to 1 and 2 sets only flip.
                    if((iParams & 1) == 1){
                        //镜像
                        GPCamPreference.get().setGpcamTxjx(1);
                    }else {
                        GPCamPreference.get().setGpcamTxjx(0);
                    }

                    if((iParams & 2) == 2){
                        //翻转
                        GPCamPreference.get().setGpcamTxfz(1);
                    }else{
                        GPCamPreference.get().setGpcamTxfz(0);
                    }

                    HzPreference mPreTxjx =(HzPreference) findPreference(KEY_PRE_TXJX);    //图像镜像
                    // The entry may have been removed in onCreate, so findPreference can return
                    // null.
                    if(mPreTxjx != null){
                        mPreTxjx.setSummary("" + GPCamPreference.get().getGpcamTxjx() * 180);
                    }

                    HzPreference mPreTxfz =(HzPreference) findPreference(KEY_PRE_TXFZ);    //图像翻转
                    if(mPreTxfz != null){
                        mPreTxfz.setSummary("" + GPCamPreference.get().getGpcamTxfz() * 180);
                    }
                }else if(cmd == 45){
                    //获取分辨率
                    byte[] data1 = new byte[2];
                    System.arraycopy(data, 2, data1, 0, 2);
                    short iParams = CamWrapper.byteToShort(data1);

                    // Only a parameter that is a valid index into tx_effet_level is stored. An
                    // out-of-range value keeps the previous level, and the summary is still
                    // refreshed from it.
                    if (iParams >= 0 && iParams < getResources().getStringArray(R.array.tx_effet_level).length) {
                        GPCamPreference.get().setGpcamTxxg(iParams);
                    }

                    String []levels = getResources().getStringArray(R.array.tx_effet_level);
                    HzPreference mPreTxxg =(HzPreference) findPreference(KEY_PRE_TXXG);    //图像像素
                    // The null check covers a resolution entry removed in onCreate.
                    if(mPreTxxg != null && levels.length > 0) {
                        mPreTxxg.setSummary(levels[GPCamPreference.get().getGpcamTxxg()]);
                    }
                }
                return;
            } else if (cmdMode == 0xfd) {// format done

            } else if (cmdMode == 0xfe) {// delete done

            }
        } else if (cmdType == 3) {
            // The callback code is read little-endian: data[0] is the low byte and data[1] the
            // high byte, so bytes C0 FF give 0xFFC0.
            int iCallback = data[0] & 0xff;
            iCallback += (data[1] & 0xff) << 8;

            switch (iCallback) {
                // Either of these two codes disconnects from the camera and closes this screen.
                case 0xFFC0:
                case 0xFFC1:
                    //设备退出
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHeartStatus(int iStatus) {
        // A heartbeat status of 0 or 1 closes the screen; any other value is ignored.
        if(iStatus == 1 || iStatus == 0){
            finish();
        }
    }

    /**
     * Deletes only the plain files directly inside dir, ignoring each result, then deletes dir
     * itself. Subdirectories are not descended into, so dir.delete returns false if any remain.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
        return dir.delete();
    }
}
