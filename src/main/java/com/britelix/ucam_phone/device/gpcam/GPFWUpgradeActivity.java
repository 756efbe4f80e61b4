/*
 * Runs a firmware upgrade of a GPCam device: it gets a firmware image, checks it, and streams it
 * to the camera through the CamWrapper singleton. The image comes either from a file path passed
 * in the launching Intent or from a background check that reads or fetches update JSON, downloads
 * the image into the cache, and verifies its MD5. The image is read into memory and validated,
 * then the download request is sent. After that, each status reply from the camera arrives through
 * onStatus, is reposted to the Handler, and makes parsegetStatus send the next 1024-byte chunk,
 * then an empty end packet, then the upgrade command. A success reply disconnects and winds the
 * app back to MainTabActivity, and an error reply aborts the upgrade.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.MainTabActivity;
import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the CamWrapper status callback while resumed, so all camera replies for the
 * upgrade come back into this activity.
 */
public class GPFWUpgradeActivity extends Activity implements CamWrapper.CamWrapperStatusCallback {
	private static String TAG = "Hz-GPFWUpgradeService";
	/**
	 * A valid image starts with one of these two four-character tags, compared ignoring case.
	 */
	private static String		 DEVICE_FW_HEADER  = "SPII";
	private static String		DEVICE_FW_HEADER2  = "PGps";	
	private ProgressBar m_LoadBar, m_DownloadBar;
	private TextView m_tvText;
	
	private final static int HANDEL_UPGRADE_STATUS = 1;
	private final static int HANDEL_UPGRADE_CHECK = 2;
	private final static int HANDEL_UPGRADE_SEND = 3;
	
	/**
	 * The whole image held in memory, with the send cursor, the bytes left and the total size used
	 * to slice chunks and compute progress.
	 */
	private byte[] m_byAryBinData = null;
	private int  m_i32Index = 0 , m_i32Left = 0, m_i32Total = 0;
	/**
	 * True once the zero-length end packet has been sent; SendRawData and onDestroy check it so
	 * that packet goes out at most once per upgrade run.
	 */
	private boolean _bIsFinish =  false;
	/**
	 * Set after the camera reports a finished upgrade, so later error statuses such as a dropped
	 * connection are ignored instead of showing a failure.
	 */
	private boolean m_bExit = false;
	
	/**
	 * Created on the main thread with the activity, so camera callbacks and background-thread
	 * results reposted here touch views on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case HANDEL_UPGRADE_STATUS:
				parsegetStatus(message.getData());
				break;
			case HANDEL_UPGRADE_CHECK:
				StartCheckUpgrade();
				break;
			case HANDEL_UPGRADE_SEND:
				// A null path finishes the activity instead of starting a transfer.
				if(message.obj == null)
					finish();
				else
					StartUpgradeFW((String) message.obj);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_gpcam_upgrade);
		ActivityManager.get().addActivity(this);
		m_LoadBar			= (ProgressBar) findViewById(R.id.upgrade_load_data);
		m_DownloadBar		= (ProgressBar) findViewById(R.id.upgrade_down_data);
		m_DownloadBar.setVisibility(View.GONE);
		m_tvText = (TextView) findViewById(R.id.upgrade_text);
		setFinishOnTouchOutside(false);	
		
		CamWrapper.getComWrapperInstance().GPCamSendSetMode(3);
	
		Intent  intent = getIntent();
		String filepath = intent.getStringExtra("path");
		// With no path supplied, the activity looks for an update itself; otherwise it uploads the
		// given file directly.
		if(TextUtils.isEmpty(filepath)){
			mHandler.sendEmptyMessage(HANDEL_UPGRADE_CHECK);
		}else
			StartUpgradeFW(filepath);
	}
	
	@Override 
    public Resources getResources(){   
          Resources res = super.getResources();  
          Configuration config=res.getConfiguration();    
          // Up to API 25 the font scale is clamped to 1 in place on the shared configuration, so
          // large system fonts don't break this layout; smaller scales are left as they are.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1  && config.fontScale > 1) {  
              config.fontScale = 1;         
              res.updateConfiguration(config, res.getDisplayMetrics());    
          }    
          return res;
    }
   
    @Override  
    protected void attachBaseContext(Context newBase) {
        // Above API 25 a context with font scale 1 is built instead, the counterpart of the clamp
        // in getResources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();   
            config.fontScale = 1;   
            Context newContext = newBase.createConfigurationContext(config);   
            super.attachBaseContext(newContext);   
        } else {
            super.attachBaseContext(newBase);  
        }  

    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If the activity closes before the end packet went out, the packet is sent now so the
		// camera is not left waiting for more data.
		if(!_bIsFinish)
		{
			Log.e("Hz","send data finish 1  ");
			CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(0,new byte[0]);
			_bIsFinish = true;
		}
		ActivityManager.get().finishActivity(this);
	}
	/**
	 * Index of the latest firmware-mode command reported by the camera, kept so onPause can abort
	 * that command.
	 */
	private int _i32CommandIndex = 0;
	@Override
	protected void onPause() {
		super.onPause();
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		// When the camera status is 2, leaving the screen clears queued commands, aborts the
		// current one and asks for a fresh status.
		if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
		{
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
			CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		int iStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
		// Any status other than 2 closes the screen; the callback is still registered right after.
		if(iStatus != 2)
		{
			this.finish();
		}
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
	}
	
	/**
	 * Removes the cached update JSON and the downloaded image folder, so the next check fetches
	 * both again.
	 */
	private void deleteGpUpateFile(){
		String cache_dir = MainUtils.getCachePath(this);
		File file = new File(cache_dir + "/update_gcam.json");
		if(file.exists()){
			file.delete();
		}
		File ver = new File(cache_dir + "/gpcamver");
		if(ver.exists()){
			MainUtils.deleteFile(ver);
		}
	}
	

	public void StartUpgradeFW(final String path){
		m_bExit = false;
		// Resets the transfer state so a second run starts from byte 0.
		m_i32Index = m_i32Total = 0;
		_bIsFinish = false;
		m_tvText.setText(R.string.FWUpgrade_load);	
		File file = new File(path);
		if(!file.exists()){
			Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed1),Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
		int size = (int) file.length();
		// The 10,000,000-byte cap also keeps m_i32Index*100 in SendRawData well below the int
		// limit.
		if(size > 10000000)
		{
			Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed2),Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
		DataInputStream in = null;
		try {
			m_byAryBinData = new byte[size];
			in = new DataInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed3),Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
		try {
			in.readFully(m_byAryBinData);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed3),Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// A zero-length file is rejected here; its header check would otherwise see only padding.
		if(m_byAryBinData.length <=0)
		{
			Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed3),Toast.LENGTH_SHORT).show();
			deleteGpUpateFile();
			finish();
			return;
		}
		
		// copyOfRange pads with zero bytes if the file is shorter than four bytes, so such a file
		// fails the tag comparison.
		byte[] byFWHeader = Arrays.copyOfRange(m_byAryBinData, 0, 4);		
		try {
			String HEADER = new String (byFWHeader, "UTF-8");
			if(!HEADER.equalsIgnoreCase(DEVICE_FW_HEADER) && 
					!HEADER.equalsIgnoreCase(DEVICE_FW_HEADER2))
			{
				Toast.makeText(this,getResources().getString(R.string.FWUpgrade_failed4),Toast.LENGTH_SHORT).show();
				deleteGpUpateFile();
				finish();
				return;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		
		// byte sum of the whole image, sent to the device as checksum
		long  lTotalSum = 0;
		for (int i = 0; i < m_byAryBinData.length; i++){
		          lTotalSum += (m_byAryBinData[i] & 0XFF);   
		}
		// Left and total both start at the full length; SendRawData counts Left down as m_i32Index
		// advances.
		m_i32Left = m_byAryBinData.length;
		m_i32Total = m_byAryBinData.length;
		m_tvText.setText(R.string.FWUpgrade_download);
		m_LoadBar.setVisibility(View.GONE);
		m_DownloadBar.setVisibility(View.VISIBLE);
		m_DownloadBar.setMax(100);		
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Announces the size and byte-sum checksum; the camera's reply to this request starts the
		// chunk loop in parsegetStatus.
		CamWrapper.getComWrapperInstance().GPCamSendFirmwareDownload(size,lTotalSum);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void SendRawData(){
		if(null == m_DownloadBar)return;
		
		// Progress reflects bytes sent before this chunk, e.g. 5120 of 10240 gives 50.
		m_DownloadBar.setProgress(m_i32Index*100/m_i32Total);
		
		int iMaxSendDataSize = 1024;
		int iSendDataSize = 0;		
		byte[] byData =  null;		
		
		// Slices at most 1024 bytes per call; a 2500-byte image goes out as 1024, 1024 and 452,
		// then the next two calls send the end packet and the upgrade command.
		if(m_i32Left > 0)
		{			
			if(m_i32Left > iMaxSendDataSize)
			{
				iSendDataSize = iMaxSendDataSize;
				byData = Arrays.copyOfRange( m_byAryBinData, m_i32Index, m_i32Index+iMaxSendDataSize );
			}else
			{	
				iSendDataSize = m_i32Left;
				byData = Arrays.copyOfRange( m_byAryBinData,  m_i32Index, m_i32Index+iSendDataSize );
			}
			m_i32Index += iSendDataSize;
			m_i32Left -= iSendDataSize;
			CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(iSendDataSize, byData);
		}else
		{
			// Once no data is left, the first call sends the zero-length end packet and the
			// following call asks the camera to apply the firmware.
			if(!_bIsFinish)
			{
				CamWrapper.getComWrapperInstance().GPCamSendFirmwareRawData(0,new byte[0]);
				_bIsFinish = true;
			}			
			else
			{
				CamWrapper.getComWrapperInstance().GPCamSendFirmwareUpgrade();				
			}
		}
	}
	
	@Override
	public void onStatus(int i32CmdIndex, int i32Type, int i32Mode, int i32CmdID,
			int i32DataSize, byte[] byaryData) {
		
		// The callback may come from a non-UI thread, so its fields are copied into a Bundle and
		// handled in parsegetStatus via the Handler.
		Message msg =  new Message();
		msg.what = HANDEL_UPGRADE_STATUS;
		Bundle bundle = new Bundle(); 
		bundle.putInt("CmdIndex", i32CmdIndex);
		bundle.putInt("CmdType", i32Type);
		bundle.putInt("CmdMode", i32Mode);
		bundle.putInt("CmdID", i32CmdID);
		bundle.putInt("DataSize", i32DataSize);
		bundle.putByteArray("Data", byaryData);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	private void parsegetStatus(Bundle bundle){
		int i32CmdIndex =  bundle.getInt("CmdIndex");
		int i32Type =  bundle.getInt("CmdType");
		int i32Mode =  bundle.getInt("CmdMode");
		int i32CmdID =  bundle.getInt("CmdID");
		int i32DataSize =  bundle.getInt("DataSize");
		byte[] byaryData = bundle.getByteArray("Data");
		
		// Type 2 is a normal reply and type 3 an error; only firmware replies with mode 5 drive
		// the upgrade.
		if(i32Type == 2)
		{
			if (i32Mode == 5) {
				_i32CommandIndex = i32CmdIndex;
				// Replies to the download request (ID 0) and to each raw-data packet (ID 1) both
				// trigger the next SendRawData step, so the transfer advances one packet per
				// reply.
				if (i32CmdID == 0) {
					SendRawData();
					Log.e("Hz","send data finish GPSOCK_Firmware_CMD_Download  ");
				} else if (i32CmdID == 1) {
					SendRawData();	
					Log.e("Hz","send data finish GPSOCK_Firmware_CMD_SendRawData  ");
				} else if (i32CmdID == 2) {
					// ID 2 marks the upgrade as applied: the remembered device is cleared, the
					// link is dropped and the cached files are deleted.
					m_bExit = true;
					AppPreference.get().setGpCamLastDevice(null);
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
					deleteGpUpateFile();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							m_tvText.setText(R.string.FWUpgrade_download_sucess);
						}
					});
					// The reboot notice shows after 29 seconds and all activities except
					// MainTabActivity close after 30.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, 
									getResources().getString(R.string.FWUpgrade_reboot),Toast.LENGTH_SHORT).show();
						}
					}, 1000*29);
					
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ActivityManager.get().finishOthersActivity(MainTabActivity.class);
						}
					}, 1000*30);					
				}
			}
		}else if(i32Type == 3)
		{		
			// After success, errors from the expected disconnect are ignored.
			if(m_bExit) return;
			// The error code is two little-endian bytes; for example bytes 0xFB and 0xFF give 251
			// + 65280 = 65531, which logs Error_NoStorage.
			int  i8ErrorMSG = (byaryData[0] &0xFF) + ((byaryData[1] &0xFF) << 8);			
			switch (i8ErrorMSG) {
			case 65531:
				Log.e(TAG, "Error_NoStorage ... ");
				break;
			case 65534:
				Log.e(TAG, "Error_InvalidCommand ... ");
				break;
			case 65532:
				Log.e(TAG, "Error_ModeError ... ");
				break;
			case 65530:
				Log.e(TAG, "Error_WriteFail ... ");
				break;
			case 65473:
				Log.e(TAG, "Error_SocketClosed ... ");
				break;
			case 65472:
				Log.e(TAG, "Error_LostConnection ... ");
				break;
			case 65529:
				Log.e(TAG, "Error_GetFileListFail ... ");
				break;
			case 65528:
				Log.e(TAG, "Error_GetThumbnailFail ... ");
				break;
			case 65533:
				Log.e(TAG, "Error_RequestTimeOut ... ");
				break;
			case 65535:
				Log.e(TAG, "Error_ServerIsBusy ... ");
				break;
			case 65527:
				Log.e(TAG, "Error_FullStorage ... ");
				break;
			}
			
			// Each error code, logged or not, ends the same way: cache cleared, link dropped,
			// failure toast, activity closed.
			deleteGpUpateFile();
			CamWrapper.getComWrapperInstance().GPCamDisconnect();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(GPFWUpgradeActivity.this, 
							getResources().getString(R.string.FWUpgrade_failed5),Toast.LENGTH_SHORT).show();
					GPFWUpgradeActivity.this.finish();
				}
			});
		}
	}
	
	/**
	 * Runs network and file work on a new thread and returns every outcome to the UI thread via
	 * mHandler.
	 */
	public void StartCheckUpgrade(){
		new Thread(){
			@Override
			public void run() {
				final String deviceid = CamWrapper.getComWrapperInstance().getDeviceId();
				String cache_dir = MainUtils.getCachePath(GPFWUpgradeActivity.this);
				String jsoncache = cache_dir + "/update_gcam.json";
				GpCamBinInfo binInfo = getBinInfo(jsoncache);
				// Cached JSON is used if present; only when it is missing or unreadable is it
				// fetched from the server and read again.
				if(binInfo == null){
					if(getupdateJsonText(GPFWUpgradeActivity.this, false))
						binInfo = getBinInfo(jsoncache);
				}
				String newversion;
				// The update info must be for the connected device's ID; otherwise the check fails
				// with a download-failed toast.
				if(binInfo==null || TextUtils.isEmpty(deviceid) || !deviceid.equals(binInfo.deviceid)){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
							finish();
						}});
					return;
				}else{
					String version = CamWrapper.getComWrapperInstance().getFirmware();
					// Stops with an up-to-date toast unless the offered version number is greater
					// than the camera's.
					if(!checkNewVersion(version, binInfo.newversion)){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(GPFWUpgradeActivity.this, R.string.app_new, Toast.LENGTH_SHORT).show();
								finish();
							}});
						return;
					}
					
					newversion = binInfo.newversion;
				}

				// Images are cached per version, so an already downloaded version is reused
				// without another download.
				String binCache = cache_dir + "/gpcamver/" + newversion;
				File file = new File(binCache);
				if(!file.exists()){
					HttpUtils.downFile(GPFWUpgradeActivity.this, binInfo.url, binCache);
				}

				// An MD5 mismatch deletes the cache, so a retry downloads the image again.
				if(!MainUtils.checkMd5(binCache, binInfo.md5)){
					deleteGpUpateFile();
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(GPFWUpgradeActivity.this, R.string.gpcam_update_errorfile, Toast.LENGTH_SHORT).show();
							finish();
						}});
					return;
				}
				
				// Hands the verified path to the UI thread, which calls StartUpgradeFW.
				Message msg = Message.obtain();
				msg.what = HANDEL_UPGRADE_SEND;
				msg.obj = binCache;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	final static String updateapi = "https://update.example/api/new/update.php";
	/**
	 * Posts the device ID and firmware version, plus method=test when requested, and saves the
	 * response as the update cache only when it parses as JSON with code 1; any other outcome
	 * returns false and leaves the cache untouched.
	 */
	public static boolean getupdateJsonText(Context context, boolean test){
		final String deviceid = CamWrapper.getComWrapperInstance().getDeviceId();
		final String version = CamWrapper.getComWrapperInstance().getFirmware();
		if(TextUtils.isEmpty(deviceid) || TextUtils.isEmpty(version))
			return false;
		Map<String, String> data = new HashMap<String, String>();
		data.put("root_id", deviceid);
		data.put("version", version);
		if(test)
			data.put("method", "test");
		String text = HttpUtils.submitText(updateapi, data);
		
		// Responses of four characters or fewer are treated as empty.
		if(!TextUtils.isEmpty(text) && text.length()>4){
			try {
				JSONObject jObject = new JSONObject(text);
				int code = jObject.optInt("code");
				if(code == 1){
					String cache_dir = MainUtils.getCachePath(context);
					MainUtils.saveJsonText(cache_dir + "/update_gcam.json", text);
					return true;	
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the cache is missing, too short, not JSON, has a code other than 1, or
	 * lacks any of the five keys, since getString throws for a missing key.
	 */
	public static GpCamBinInfo getBinInfo(String jsoncache){
		String text = MainUtils.getJsonText(jsoncache);
		if(!TextUtils.isEmpty(text) && text.length()>4){
			JSONObject jObject;
			try {
				jObject = new JSONObject(text);
				int code = jObject.optInt("code");
				if(code == 1){
					GpCamBinInfo info = new GpCamBinInfo();
					info.deviceid = jObject.getString("id");
					info.url = jObject.getString("url");
					info.newversion = jObject.getString("new_version");
					info.update = jObject.getString("update");
					info.md5 = jObject.getString("md5");
					return info;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Compares the numbers after the last underscore, e.g. FW_12 against FW_15 gives 12 < 15, so
	 * true.
	 */
	public static boolean checkNewVersion(String oldversion, String newversion){
		if(TextUtils.isEmpty(oldversion) || TextUtils.isEmpty(newversion))
			return false;
		try {
			// Without an underscore lastIndexOf gives -1 and the whole string is parsed.
			String version1 = oldversion.substring(oldversion.lastIndexOf("_")+1);
			String version2 = newversion.substring(newversion.lastIndexOf("_")+1);
			// A non-numeric suffix throws NumberFormatException, which is caught and yields false.
			int iversion1 = Integer.valueOf(version1);
			int iversion2 = Integer.valueOf(version2);
			if(iversion2>iversion1)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Parsed update entry: target device ID, image URL, new version, the update field, and
	 * expected MD5 of the image.
	 */
	public static class GpCamBinInfo{
		public String deviceid;
		public String url;
		public String newversion;
		public String update;
		public String md5;
	}
}
