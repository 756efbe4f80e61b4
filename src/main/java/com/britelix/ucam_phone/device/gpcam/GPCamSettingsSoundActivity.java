/*
 * Shows the camera's sound settings as a preference screen and sends each change to the camera
 * through the CamWrapper singleton. onCreate fills the switches, the seek bar and a summary from
 * values stored in GPCamPreference. Each listener sends a command only when the connection status
 * is 2 and the new value differs from the stored one. Camera replies come back through onStatus,
 * pass through mHandler, and parsegetStatus writes them into GPCamPreference and refreshes the
 * affected rows. onResume registers this activity for both CamWrapper callbacks and onPause clears
 * them, and onPause also asks the camera to save settings if any command was sent.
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
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.view.HzPreference;

import generalplus.com.GPCamLib.CamWrapper;

public class GPCamSettingsSoundActivity extends PreferenceActivity implements  View.OnClickListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

	private static final String TAG = "Hz-GPCamSettingsActivity";
    private static final boolean DEBUG = false;
    /**
     * Set after any command is sent to the camera; onPause reads it to decide whether to send
     * GPCamSendSaveSettings.
     */
    private boolean bChangeSettings = false; // 设备设置是否被改变
    
    /**
     * These keys must match the keys in R.xml.preference_gpcam_sound, since every row is looked up
     * with findPreference by these strings.
     */
    private static final String KEY_PRE_XTJY = "pre_xitongjingying";
    private static final String KEY_PRE_XTSY = "pre_xitongshengyin";
    private static final String KEY_PRE_KJTS = "pre_kaijitishiying";
    private static final String KEY_PRE_LXSY = "pre_luxingshengyin";
    private static final String KEY_PRE_TSSY = "pre_tishishengyin";
    
    /**
     * The one message type mHandler acts on; onStatus sends it with the reply fields packed into
     * the message's Bundle.
     */
    private static final int HANDEL_SETTINGS_STATUS = 1;

    /**
     * The current tip-sound dialog, or null; showtssy replaces it and onPause dismisses it.
     */
    private AlertDialog mPopDialog = null;
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main thread, where parsegetStatus can update preference views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDEL_SETTINGS_STATUS) {
                Bundle data = msg.getData();
                parsegetStatus(data);
            }
        }
    }; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before super.onCreate, because PreferenceActivity sets
        // its content view there and features can't be requested after that; setFeatureInt then
        // installs the custom title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        // The back arrow in the custom title goes through onClick to onBackPressed, and the
        // title's menu button is hidden.
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.app_title)).setText(R.string.gpcam_soundsettings);
        // Registers with the app's activity list; onDestroy calls finishActivity on the same
        // manager.
        ActivityManager.get().addActivity(this);
        
        // From API 21 the status bar is drawn white, and from API 23 the light-status-bar flag
        // makes its icons dark so they stay visible on white.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            //清除透明状态栏  
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏  
            window.setStatusBarColor(0xffffffff);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        	}
        }
        
        // 设置ListView的填充
        ListView list = this.getListView();
        if (list != null) {
            // Removes only the side padding and keeps the list's top and bottom padding.
            list.setPadding(0, list.getPaddingTop(), 0, list.getPaddingBottom());
            list.setBackgroundColor(0xffffffff);
        }
		
		/*********** 获取固件信息 start ********/
		String firmware = CamWrapper.getComWrapperInstance().getFirmware();
		String model = AppPreference.get().getGpCamDeviceId();
		/******** 获取固件信息 end *********/	       
        // 加载选项页面
        addPreferencesFromResource(R.xml.preference_gpcam_sound);

        // 系统静音
        HzPreference pre_xtjy = (HzPreference)findPreference(KEY_PRE_XTJY);
        // Checked sends 0 and unchecked sends 1, matching the initial state below, where a stored
        // xtsy of 0 turns the switch on. A command goes out only when it differs from the stored
        // value, so checking while xtsy is already 0 sends nothing. The stored value changes only
        // when the camera's reply reaches parsegetStatus.
        pre_xtjy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Any status other than 2 is treated as not connected. No command is sent, and the
            	// switch goes back.
            	if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSoundActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					((HzPreference) findPreference(KEY_PRE_XTJY)).setSwitchOn(!isChecked);
					return;
				} 
				int xtsy = GPCamPreference.get().getGpcamXtsy();
				if (isChecked && xtsy != 0) {
					CamWrapper.getComWrapperInstance().GPCamSendSysSound((short)0);
	            	bChangeSettings = true;
				} else if (!isChecked && xtsy != 1){
					CamWrapper.getComWrapperInstance().GPCamSendSysSound((short)1);
	            	bChangeSettings = true;
				}
            }
        });
        if (GPCamPreference.get().getGpcamXtsy() == 0) {
        	pre_xtjy.setSwitchOn(true);
        } else {
        	pre_xtjy.setSwitchOn(false);
        }
       
        // 系统声音
        final HzPreference pre_xtsy = (HzPreference)findPreference(KEY_PRE_XTSY);
        // For the one firmware string compared here, the seek bar row is removed; for any other
        // firmware it is filled and listened to.
        if (!("SICA47E750_190629".equals(firmware))) {
	        // The seek bar runs from 0 to 63, and the summary shows it as a percentage using
	        // integer division: a size of 32 gives 3200/63 = 50, and 63 gives 100.
	        pre_xtsy.setSummary(""+GPCamPreference.get().getGpcamXtsySize()*100/63);
	        pre_xtsy.setSeekbarProgress(GPCamPreference.get().getGpcamXtsySize(), 63);
	        pre_xtsy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        	// Looked up when the listener is created, which is after
	        	// addPreferencesFromResource, so it is the same row as pre_xtsy.
	        	HzPreference hpfxtsy = (HzPreference) findPreference(KEY_PRE_XTSY);
	        	
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
					// Unlike the switches, nothing is reverted here when not connected, so the bar
					// keeps the dragged position even though no command was sent.
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
						Toast.makeText(GPCamSettingsSoundActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
						return;
					} 
					// Sent once at the end of a drag rather than on every progress step.
					CamWrapper.getComWrapperInstance().GPCamSendSetSysSoundSize((short)seekBar.getProgress());
	            	bChangeSettings = true;
	            }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {

	            }
		
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
	                // Only the shown percentage changes here; posting through mHandler runs the
	                // update on the main thread after this callback returns.
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        hpfxtsy.updateSummy("" + seekBar.getProgress()*100/63);
	                    }
	                });
				} 
	        });
	        // The bar can be dragged only while xtsy is 1, which is when the switch above is off;
	        // parsegetStatus keeps this in step when a reply with id 25 arrives.
	        if (GPCamPreference.get().getGpcamXtsy() == 1) {
	        	pre_xtsy.setSeekBarEnable(true);
	        } else {
	        	pre_xtsy.setSeekBarEnable(false);
	        }        	
        }else{
        	PreferenceScreen ps = getPreferenceScreen();
        	ps.removePreference(pre_xtsy);
        	
        }
        
        // 开机提示音开关
        HzPreference pre_kjts = (HzPreference)findPreference(KEY_PRE_KJTS);
        // Same firmware check as for the seek bar: for that firmware the kjts row is removed
        // instead of wired up.
        if (!("SICA47E750_190629".equals(firmware))) {
            pre_kjts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
    					Toast.makeText(GPCamSettingsSoundActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
    					((HzPreference) findPreference(KEY_PRE_KJTS)).setSwitchOn(!isChecked);
    					return;
    				} 
    				int kjts = GPCamPreference.get().getBootSound();
    				// Unlike the xtsy switch, the mapping here is direct: unchecked sends 0 and
    				// checked sends 1, and only when this differs from the stored boot sound
    				// value.
    				if (!isChecked && kjts != 0) {
    					CamWrapper.getComWrapperInstance().GPCamSendSetBootSound((short) 0);
                    	bChangeSettings = true;
    				} else if (isChecked && kjts != 1){
    					CamWrapper.getComWrapperInstance().GPCamSendSetBootSound((short) 1);
                    	bChangeSettings = true;
    				}
                }
            });
            if (GPCamPreference.get().getBootSound() == 0) {
            	pre_kjts.setSwitchOn(false);
            } else {
            	pre_kjts.setSwitchOn(true);
            } 	        	
        }else{
        	PreferenceScreen ps = getPreferenceScreen();
        	ps.removePreference(pre_kjts);  	
        }

        // 录像声音
        HzPreference pre_lxsy = (HzPreference)findPreference(KEY_PRE_LXSY);
        pre_lxsy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
					Toast.makeText(GPCamSettingsSoundActivity.this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					((HzPreference) findPreference(KEY_PRE_LXSY)).setSwitchOn(!isChecked);
					return;
				} 
				int lxsy = GPCamPreference.get().getGpcamLxsy();
				// Same direct mapping as the boot sound switch, compared against the stored lxsy
				// value.
				if (!isChecked && lxsy != 0) {
					CamWrapper.getComWrapperInstance().GPCamSendRecSound((short) 0);
                	bChangeSettings = true;
				} else if (isChecked && lxsy != 1){
					CamWrapper.getComWrapperInstance().GPCamSendRecSound((short) 1);
                	bChangeSettings = true;
				}
            }
        });
		// The switch starts on only when the stored lxsy is 1 and CamWrapper's static m_bLxsy flag
		// is also true; if either is not, it shows off.
		if ((GPCamPreference.get().getGpcamLxsy() == 1) && CamWrapper.m_bLxsy) {
			pre_lxsy.setSwitchOn(true);
        } else {
        	pre_lxsy.setSwitchOn(false);
		}	        
        
        
        // 提示音
        final HzPreference pre_tssy = (HzPreference)findPreference(KEY_PRE_TSSY);
        // This row opens a dialog instead of holding a switch; its summary names the stored tssy
        // choice, where 1 gives the second string and any other value the first.
        pre_tssy.setOptId(R.drawable.ic_next);
		if (GPCamPreference.get().getGpcamTssy() == 1) {
			pre_tssy.setSummary(getResources().getString(R.string.gpcam_man_sound2));
		} else {
			pre_tssy.setSummary(getResources().getString(R.string.gpcam_man_sound1));
		}
        pre_tssy.setOnPreferenceClickListener(this);
        // The tssy row stays only when model is empty or starts with "1167A"; any other non-empty
        // model removes it.
        if((!model.startsWith("1167A")) && (!model.isEmpty()))
        {
        	PreferenceScreen ps = getPreferenceScreen();
        	ps.removePreference(pre_tssy); 
        }
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // On API 25 and lower, the shared Configuration is forced back to a font scale of 1
        // whenever the system scale is larger, so every call, including the string lookups in this
        // class, sees unscaled text; smaller scales are left as they are.
        if (Build.VERSION.SDK_INT <= 25) {
            // 字体大小不跟随系统字体缩放
            if (configuration.fontScale > 1) {
                configuration.fontScale = 1;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25, the scale is set to 1 for any system value, smaller ones too, by attaching
        // a configuration context in place of the base context.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	ActivityManager.get().finishActivity(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed here so it does not stay on screen once the activity is paused.
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        // Both callbacks are cleared so replies that arrive while paused don't reach this
        // activity; onResume sets them again.
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
        // The save command goes out on a pause only after at least one command was sent, and this
        // includes when the activity is finishing.
        if (bChangeSettings) {
        	CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
    }

    /****************************************************************************************************
     **																								   **
     **                                      PreferenceChanger                                           **
     **																					    		   **
     ****************************************************************************************************/
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false tells the framework not to store the new value for any preference routed
        // here.
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both branches need status 2, and return false when it isn't. The xtsy branch sets
        // GPCamPreviewFrame's static mbOpenSysSound flag and closes this screen.
        if (KEY_PRE_XTSY.equals(preference.getKey())) {
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
				Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
				return false;
			} else {            
            	GPCamPreviewFrame.mbOpenSysSound = true;
            	finish();
			}
        }else if (KEY_PRE_TSSY.equals(preference.getKey())) {
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
				Toast.makeText(this, R.string.device_no_connected, Toast.LENGTH_LONG).show();
				return false;
			} else {
            	showtssy();
			}
        }
        return true;
    }
    
    private void showtssy()
    {
    	// Any dialog still showing is dismissed first, so mPopDialog refers to one dialog at a
    	// time.
    	if (mPopDialog != null && mPopDialog.isShowing()) {
    		mPopDialog.dismiss();
    		mPopDialog = null;
    	}
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_list_dialog, null);
        TextView dialog_title = (TextView) dialogView.findViewById(R.id.dialog_title);
        TextView dialog_msg = (TextView) dialogView.findViewById(R.id.dialog_msg);
        dialog_msg.setVisibility(View.GONE);
        TextView dialog_bt1 = (TextView) dialogView.findViewById(R.id.dialog_bt1);
        TextView dialog_bt2 = (TextView) dialogView.findViewById(R.id.dialog_bt2);        
	    dialog_title.setText(R.string.gpcam_man_sound);
        dialog_bt1.setText(R.string.prompt_cancel);
        dialog_bt2.setText(R.string.prompt_ok);
        
        ListView dialog_list = (ListView) dialogView.findViewById(R.id.dialog_list);  
        final GPCamSingleChoiceListAdapter adapter = new GPCamSingleChoiceListAdapter(this);
        dialog_list.setAdapter(adapter);
        final int choose = GPCamPreference.get().getGpcamTssy();
        // The row index matches the tssy value: row 0 shows the first string and row 1 the second.
        // The row equal to the stored value starts checked, and a stored value outside 0 and 1
        // checks neither row.
        for (int i = 0; i < 2; i++) {
        	if (i == 1){
        		String string = getResources().getString(R.string.gpcam_man_sound2);
        		adapter.addItem(string, choose == i ? true : false);
        	}else{
        		String string = getResources().getString(R.string.gpcam_man_sound1);
        		adapter.addItem(string, choose == i ? true : false);
        	}
        }
        dialog_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChoice(position);
            }
        });
        
        dialog_bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.dismiss();
            }
        });
        
        dialog_bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int choice = adapter.getChoice();
    					// Any choice above 1 is sent as 0, so a returned 2 becomes 0. The stored
    					// tssy and the row's summary change only when the camera's reply reaches
    					// parsegetStatus.
    					if (choice > 1){
    						choice = 0;
    					}
						CamWrapper.getComWrapperInstance().GPCamSendTipSoundStatus((short) choice);
                    	bChangeSettings = true;
                mPopDialog.dismiss();
            }
        });
         
        mPopDialog = new AlertDialog.Builder(this).create();
        // show comes before setContentView because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier. The width is set afterwards at 7/8 of the
        // screen, for example 945 px on a 1080 px wide display.
        mPopDialog.show();
        mPopDialog.setContentView(dialogView);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopDialog.getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.app_back:
            onBackPressed();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, and then the main settings screen is started
        // explicitly.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this, GPCamSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        startActivity(intent);
    }

    @Override
    public void onStatus(int cmdindex, int cmdtype, int cmdmode, int cmdid, int datasize, byte[] data) {
		// Copies the reply into a Bundle and hands it to mHandler, so parsing and preference
		// updates happen on the main thread whatever thread CamWrapper calls from.
		Message msg = new Message();
		msg.what = HANDEL_SETTINGS_STATUS;
        Bundle bundle = new Bundle();
        bundle.putInt("CmdIndex", cmdindex);
        bundle.putInt("CmdType", cmdtype);
        bundle.putInt("CmdMode", cmdmode);
        bundle.putInt("CmdID", cmdid);
        bundle.putInt("DataSize", datasize);
        bundle.putByteArray("Data", data);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void parsegetStatus(Bundle data) {
        int cmdindex = data.getInt("CmdIndex");
        int cmdtype = data.getInt("CmdType");
        int cmdmode = data.getInt("CmdMode");
        int cmdid = data.getInt("CmdID");
        int datasize = data.getInt("DataSize");
        byte[] status = data.getByteArray("Data");

        // Type 2 carries setting values and type 3 carries events; any other type is ignored.
        if (cmdtype == 2) {
            if (cmdmode == 0 || cmdmode == 1 || cmdmode == 2 || cmdmode == 3 || cmdmode == 4) {
                // these modes are not handled here
            } else if (cmdmode == 0xff) { // single setting: id followed by its value
                // In mode 0xff the payload is a two-byte id followed by a two-byte value, each
                // converted with CamWrapper.byteToShort. Ids not listed in the switch are dropped.
                byte[] idArry = new byte[2];
                System.arraycopy(status, 0, idArry, 0, 2);
                int id = CamWrapper.byteToShort(idArry);
                switch (id){
                case 22:                	      
                	byte[] idLxsy = new byte[2];
                	System.arraycopy(status, 2, idLxsy, 0, 2);
                	int lxsy = CamWrapper.byteToShort(idLxsy);                	
                	GPCamPreference.get().setGpcamLxsy(lxsy);
                	break;
                case 46:                	      
                	byte[] idXtsysize = new byte[2];
                	System.arraycopy(status, 2, idXtsysize, 0, 2);
                	int xtsysize = CamWrapper.byteToShort(idXtsysize);                	
                	GPCamPreference.get().setGpcamXtsySize(xtsysize);
                	break;
                case 25:    
                	byte[] idXtsy = new byte[2];
                	System.arraycopy(status, 2, idXtsy, 0, 2);
                	int xtsy = CamWrapper.byteToShort(idXtsy);                	
                	GPCamPreference.get().setGpcamXtsy(xtsy);
                	// Besides storing xtsy, this re-applies the seek-bar rule from onCreate.
                	// findPreference returns null when the row was removed for that firmware,
                	// hence the null check.
                	final HzPreference pre_xtsy = (HzPreference)findPreference(KEY_PRE_XTSY);
                	if (pre_xtsy != null) {
                        if (GPCamPreference.get().getGpcamXtsy() == 1) {
                        	pre_xtsy.setSeekBarEnable(true);
                        } else {
                        	pre_xtsy.setSeekBarEnable(false);
                        } 
                	}
                	break;
                case 47:    
                	byte[] idKjts = new byte[2];
                	System.arraycopy(status, 2, idKjts, 0, 2);
                	int kjts = CamWrapper.byteToShort(idKjts);                	
                	GPCamPreference.get().setBootSound(kjts);
                	break;
                case 57:    
                	byte[] idTssy = new byte[2];
                	System.arraycopy(status, 2, idTssy, 0, 2);
                	int tssy = CamWrapper.byteToShort(idTssy);                	
                	GPCamPreference.get().setGpcamTssy(tssy);
                	// The summary uses the value just received, not a reread from GPCamPreference;
                	// the row may have been removed by the model check, so null is handled.
                	final HzPreference pre_tsysy = (HzPreference)findPreference(KEY_PRE_TSSY);
                	if (pre_tsysy != null) {
                        if (tssy == 1) {
                        	pre_tsysy.setSummary(getResources().getString(R.string.gpcam_man_sound2));
                        } else {
                        	pre_tsysy.setSummary(getResources().getString(R.string.gpcam_man_sound1));
                        } 
                	}
                	break;
                }
            }
        } else if (cmdtype == 3) {
            // event id, little-endian
            int eventID = 0;
            // The first two bytes form the event id, low byte first: bytes 0xC0 then 0xFF give
            // 0xC0 + 0xFF*256 = 65472.
            eventID = status[0] & 255;
            eventID += (status[1] & 255) << 8;
			switch (eventID) {
			case 65473:
			case 65472: // these events end the session
				// For either of the two events, the connection is closed before the screen
				// finishes.
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				finish();
				break;
			}
		}
	}

    @Override
    public void onHeartStatus(int heartcallstatus) {
        // A heartbeat status of 0 or 1 closes this screen; other values leave it open.
        if (heartcallstatus == 1 || heartcallstatus == 0) {
            finish();
        }
    }
}
