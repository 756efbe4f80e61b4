/*
 * Runs the live preview screen for a camera reached through the CamWrapper singleton. It finds the
 * camera and connects, streams video into an ffmpegPlayerView, records clips, takes photos, shows
 * the phone's location on a map and manages bound devices through dialogs. The host must call
 * createFrame once, then resumeFrame and pauseFrame around visibility, then destoryFrame.
 * ConnectThread probes addresses off the main thread and on success calls startPrevView. Camera
 * replies arrive through the onStatus callbacks and are posted to mHandler, which does most UI
 * updates and timers. Pending-command flags gate isVideoReady, and one mPopDialog slot holds every
 * dialog.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.britelix.ucam_phone.MainTabActivity;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabDeviceFragment;
import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoRecorder;
import com.britelix.video.ffmpegPlayerView;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener, player listener, command-reply callback and heartbeat callback at once,
 * so every event source ends up in this one view; each callback hands its work to mHandler before
 * touching views or shared flags.
 */
public class GPCamPreviewFrame extends FrameLayout implements View.OnClickListener, ffmpegPlayerView.OnVidePlayerListener,
		CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback
{
	static final private boolean DEBUG = false;
	static final private String TAG = "Hz-TabUCamFrame";
	private Activity mActivity;

	/**
	 * Held from createFrame until destoryFrame so the screen stays bright while the preview is
	 * open; null means no lock is held, which makes acquire and release both safe to call more
	 * than once.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Single dialog slot shared by every show...Dialog method: each one dismisses whatever is
	 * showing here before it builds its own, so only one of these dialogs is on screen at a time
	 * and pauseFrame has one place to close it.
	 */
	private AlertDialog mPopDialog = null;
	private PopupMenu mPopMenu = null;
	/**
	 * Built once in createFrame and not cancelable; it is shown when the camera replies to a bind
	 * and dismissed by the HANDEL_UPDATE_BIND path, its delayed reconnect, or pauseFrame.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * These three flags mark commands still in flight: set-mode, restart-streaming and opening the
	 * player. Each is set true when its command is sent and cleared by the matching reply in
	 * parsegetStatus, a failure reply, an onStatus event or the preview timeout; isVideoReady
	 * needs all three false.
	 */
	private boolean _bSetModeDone = false;
	private boolean _bSetRestartStreamingDone = false;
	private boolean _bReadPlaying = false;
	/**
	 * Starts true and is false only between resumeFrame and pauseFrame; posted runnables, the
	 * device poll and ConnectThread's follow-up dialogs check it so work queued before a pause
	 * does nothing afterwards.
	 */
	private boolean mPause = true;
	private TextView mRecordTime;
	
	private MapView mMapView;
	private AMap mAMap;
	private LatLng latLng;
	/**
	 * The map camera follows each new location fix only while this is true; touching the map
	 * clears it and the locate button sets it again.
	 */
	private boolean followMove = true;
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
	
	/**
	 * Message codes for mHandler, one per branch of handleMessage; most senders remove pending
	 * copies of a code before sending it again, so one copy of each timer or poll is queued at a
	 * time.
	 */
	private static final int HANDEL_UPDATE_RECTIME = 1;
	private static final int HANDEL_UPDATE_RECORD = 2;
	private static final int HANDEL_PREVIEW_STATUS = 3;
	private static final int HANDEL_PREVIEW_TIMEOUT = 4;
	private static final int HANDEL_PREVIEW_GETPARAM = 5;
	private static final int HANDEL_UPDATE_RECORD_SAVE = 6;
	private static final int HANDEL_UPDATE_PIC_SAVE = 7;
	private static final int HANDEL_UPDATE_BIND = 8;
	private static final int HANDEL_UPDATE_SETTINGS = 9;
	private static final int HANDEL_UPDATE_GPCAM = 10;
	private static final int HANDEL_UPDATE_STATUSVIEW = 11;
	private static final int HANDEL_UPDATE_NETSETTINGS = 12;
	private static final int HANDEL_UPDATE_ALLREADY = 13;
	private static final int HANDEL_UPDATE_CONNECTUI = 14;
	private static final int HANDEL_UPDATE_CHECK_BIND = 15;
	private static final int HANDEL_UPDATE_CHECK_DEVICE = 16;
	private static final int HANDEL_UPDATE_GPCAM_NET = 17;
	/**
	 * Item IDs given to the settings popup menu and matched back in its click listener; only the
	 * items added in onClick can appear.
	 */
	private static final int MENU_ADDCAM = 1;
	private static final int MENU_MANAGECAM = 2;
	private static final int MENU_CONNECTCAM = 3;
	private static final int MENU_EXITCAM = 4;
	private static final int MENU_SETTINGS = 5;
	private static final int MENU_SSLY_DP = 7;
	ImageView mbtSettings;
	ImageView mLockView;

	/**
	 * Public and static, so they can be set from outside this view before it resumes; resumeFrame
	 * reads them to show the brightness panel (mbOpenLight), the system sound panel
	 * (mbOpenSysSound) or the ADAS prompt (mbGdpyJy), and pauseFrame clears all three.
	 */
	public static boolean mbOpenSysSound = false;
	public static boolean mbOpenLight = false;
	public static boolean mbGdpyJy = false;

	ffmpegPlayerView mVideoPlayerView;
	private TextView mDianPingDy;
	AlertDialog mDpzttDialog = null;
	/**
	 * Cleared at the start of startPrevView and set by HANDEL_UPDATE_ALLREADY two seconds later;
	 * isVideoReady stays false until then, so capture buttons do nothing while the stream is still
	 * settling.
	 */
	private boolean mbReading = false;

	public GPCamPreviewFrame(Context context)
	{
		super(context);
	}

	public GPCamPreviewFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs, 0);
	}

	public GPCamPreviewFrame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Creates and acquires the lock only when none is held, so repeated calls keep a single lock;
	 * it needs mActivity, so it can run only after createFrame has set it.
	 */
	private void acquireWakeLock()
	{
		if (mWakeLock == null)
		{
			PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	private void releaseWakeLock()
	{
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	/**
	 * Must run once after the layout is inflated and before resumeFrame: it binds views, routes
	 * click targets to onClick, builds the brightness/sound panel listeners, sets up the map and
	 * creates the progress dialog. savedInstanceState is passed straight to the map view.
	 */
	public void createFrame(Activity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
		mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.video_view);
		mVideoPlayerView.initVideoView(false);
		
		mRecordTime = (TextView) findViewById(R.id.gpcam_record);
		mEnterFileSizeView=(ImageView) findViewById(R.id.gpcam_sd_size);
		mSwitchDeviceSizeView=(ImageView) findViewById(R.id.gpcam_dv_size);
		mLockView=(ImageView) findViewById(R.id.gpcam_lock);
		mDianPingDy=(TextView) findViewById(R.id.gpcam_dy);

		findViewById(R.id.gpcam_back).setOnClickListener(this);
		findViewById(R.id.gpcam_gps_dw).setOnClickListener(this);
		findViewById(R.id.gpcam_file_enter_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takepicture_land).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_takevideo_land).setOnClickListener(this);
		findViewById(R.id.gpcam_switch_ll).setOnClickListener(this);
		findViewById(R.id.gpcam_connect_buttom).setOnClickListener(this);
		findViewById(R.id.adas_just_ok).setOnClickListener(this);
		
		findViewById(R.id.gpcam_view_land).setOnClickListener(this);
		findViewById(R.id.gpcam_view_porait).setOnClickListener(this);

		// The caption under the connect button is kept only when MainUtils.isZh reports true for
		// the activity; otherwise the button is shown without text.
		if(!MainUtils.isZh(activity)) {
			findViewById(R.id.gpcam_connect_buttom_text).setVisibility(View.GONE);
		}
		

		findViewById(R.id.gpcam_title).setOnClickListener(this);
		
		// The brightness/sound panel starts hidden; resumeFrame shows it again when mbOpenLight or
		// mbOpenSysSound is set, and the close button hides it and clears both flags.
		findViewById(R.id.light_ll).setVisibility(View.GONE);
		findViewById(R.id.light_close).setOnClickListener(this);
		
		TextView tvlight=(TextView) findViewById(R.id.light_text);
		SeekBar mlightSeekBar=(SeekBar) findViewById(R.id.light_seekbar);
		mlightSeekBar.setMax(100);
		// The slider label updates while dragging, but the camera is told only when the finger
		// lifts: onStopTrackingTouch either sends the value or, if the camera is not at status 2,
		// puts back the value saved when the drag began.
		mlightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			private int start=0;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				tvlight.setText(seekBar.getProgress()+"");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				start=seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Status 2 is the value ConnectThread waits for before it reports success; at any
				// other status the drag is undone instead of sent, so the slider never shows a
				// value the camera did not receive.
				if(CamWrapper.getComWrapperInstance().GPCamGetStatus()!=2)
				{
					seekBar.setProgress(start);
					return;
				}
				if(mbOpenSysSound)
				{
					// The sound size uses a 0..63 scale while the slider runs 0..100, e.g.
					// progress 50 gives 50*63/100 = 31; resumeFrame converts back with *100/63, so
					// 31 is shown as 49 because of integer division.
					short sysslidervalue=(short)(seekBar.getProgress()*63/100);
					CamWrapper.getComWrapperInstance().GPCamSendSetSysSoundSize(sysslidervalue);
				}
				else if(mbOpenLight)
				{
					// Brightness is sent on the slider's own 0..100 scale with no conversion, the
					// same scale resumeFrame reads back from the stored value.
					short sliderValue=(short)seekBar.getProgress();

					CamWrapper.getComWrapperInstance().GPCamSendLight(sliderValue);
				}
			}
		});

		Switch swlight=(Switch) findViewById(R.id.light_switch);
		// Only the system sound panel reacts to the switch: checked sends 0 and unchecked sends 1,
		// each only when the stored value differs. That way, setting the switch from the stored
		// value in resumeFrame does not send a command the camera already holds. The slider is
		// disabled while the switch is checked.
		swlight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(CamWrapper.getComWrapperInstance().GPCamGetStatus()!=2)
				{
					return;
				}
					mlightSeekBar.setEnabled(!isChecked);

				if(mbOpenSysSound)
				{
					int sys = GPCamPreference.get().getGpcamXtsy();
					if(isChecked) {
						if(sys!=0) {
							CamWrapper.getComWrapperInstance().GPCamSendSysSound((short) 0);
						}
					}
					else {
						if(sys!=1) {
							CamWrapper.getComWrapperInstance().GPCamSendSysSound((short) 1);
						}
					}
				}
			}
		});

		mbtSettings=(ImageView) findViewById(R.id.gpcam_settings);
		mbtSettings.setOnClickListener(this);

		mVideoProgress=(ProgressBar) findViewById(R.id.gpcam_save_progressBar);
		//////////////////////////////////////////////////////
		mMapView = (MapView) findViewById(R.id.gpcam_bmapView);
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		
		mAMap.getUiSettings().setZoomControlsEnabled(false); //隐藏放大缩小倍数控制按钮
		mAMap.getUiSettings().setMyLocationButtonEnabled(false);
		mAMap.setMyLocationEnabled(true); //打开GPS定位
		
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationType(2);
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked));
		myLocationStyle.strokeColor(STROKE_COLOR);
		myLocationStyle.strokeWidth(5.0f);
		myLocationStyle.radiusFillColor(FILL_COLOR);
		mAMap.setMyLocationStyle(myLocationStyle);
		// Each fix is kept in latLng for the locate button, and while followMove is set the map
		// animates to it at zoom 12.
		mAMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				
				double y = location.getLatitude();
				double x = location.getLongitude();
				latLng = new LatLng(y, x);
				if(followMove){
					mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
				}
			}
		});

		// Any touch on the map stops auto-follow until the locate button is pressed, so the user
		// can pan without the next fix pulling the view back.
		mAMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent motionEvent) {
				followMove = false;
			}
		});

		// Every camera move, including the animations started here, saves the map centre as
		// floats, so the next createFrame opens where the map was left.
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (position.target != null) {
					AppPreference.get().saveLastGps((float)position.target.latitude, (float)position.target.longitude);
				}
			}

			@Override
			public void onCameraChangeFinish(CameraPosition position) {
			}
		});
		
		// Opens at the last saved centre before any location fix arrives; the first fix then moves
		// the view if followMove is still set.
		mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(AppPreference.get().getLastGpsLat(), AppPreference.get().getLastGpsLon()), 12.0f));
		
		/////////////////////////////////////////////////////
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		acquireWakeLock();
		
		// Not cancelable, so it stays until code dismisses it; it is shown during binding.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getResources().getString(R.string.prompt_loading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * The host must forward its own onSaveInstanceState here, because the map view keeps its state
	 * through the bundle it receives.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Final teardown: pauses first if the frame is still resumed, so streaming, callbacks,
	 * recording and the connect thread are stopped before the map is destroyed and the wake lock
	 * released.
	 */
	public void destoryFrame()
	{
		if (!mPause)
		{
			pauseFrame();
		}
		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		mMapView.onDestroy();
		releaseWakeLock();

		if(mDpzttDialog!=null && mDpzttDialog.isShowing()){
			mDpzttDialog.dismiss();
			mDpzttDialog=null;
		}
	}

	/**
	 * Reverses resumeFrame. It clears the static panel flags, closes dialogs and the menu, and
	 * stops the connect thread. It detaches both CamWrapper callbacks so no reply reaches a paused
	 * view, stops any recording and closes the player. Setting mPause near the start makes posted
	 * runnables and the device poll skip their work.
	 */
	public void pauseFrame()
	{

		mbOpenSysSound=mbOpenLight=mbGdpyJy=false;
		mPause = true;
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}

		if (mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss(); 
			mPopDialog = null;
		}

		if (mPopMenu != null)
		{
			mPopMenu.dismiss();
		}

		// stopThread only raises the exit flag; the thread sees it at its next check, and dropping
		// the field lets resumeFrame create a new thread later.
		if (mConnectThread != null)
		{
			mConnectThread.stopThread();
			mConnectThread = null;
		}

		mMapView.onPause();
		mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
		
		CamWrapper.getComWrapperInstance().setStatusCallback(null);
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
		// A recording is stopped here because the player that feeds it is closed just below.
		if(isRecord()){
			stopRecord();
		}
		// Forces portrait so the frame comes back in the layout createFrame set up, whatever
		// orientation it was left in.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mVideoPlayerView.onPauseView();
		mVideoPlayerView.close();
		mVideoPlayerView.setOnVidePlayerListener(null);
		
		mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
		
		// Hides the status strip and shows the connect button, the state the frame shows whenever
		// no camera is streaming.
		findViewById(R.id.gpcam_status).setVisibility(View.GONE);
		findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
	}

	/**
	 * Tap counter and timestamps for the hidden title gesture in onClick; they reset whenever a
	 * gap between taps exceeds one second.
	 */
	long ViewTitleClickCnt = 0;
	long ViewTitleClickStartTime = 0;
	long ViewTitleClickStopTime = 0;
	/**
	 * Set by ten quick taps on the title and cleared after a bind reply. While it is set, the
	 * add-device menu item opens the bind dialog instead of the hotspot tip, and startPrevView
	 * shows the send-Wi-Fi dialog.
	 */
	private boolean mbShowAddDevice = false;
	
	/**
	 * Set when the user leaves for system Wi-Fi settings from showWiFiListDialog, so the next
	 * resumeFrame connects as a new device; connectGPCamServer clears it once it is handed over.
	 */
	protected boolean mbResumeNewDevice = false;
	/**
	 * Runs each time the frame becomes visible. If the camera already reports status 2 and
	 * location services are on, it goes straight to startPrevView; otherwise it asks the service
	 * to switch device and starts ConnectThread. It then restores the panel or ADAS prompt
	 * requested by the static flags and, when location is off, shows a blocking dialog.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void resumeFrame()
	{
		CamWrapper.m_bDownLoad = false;
		mPause = false;
		boolean bGpsConnected =  MainUtils.isGpsEnabled(mActivity);
		// The device poll starts at once and then reschedules itself every two seconds until
		// mPause is set.
		mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);
		
		// Only the heartbeat callback is attached here; the reply callback is attached by
		// startPrevView, so command replies are ignored until preview setup begins.
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
		mVideoPlayerView.setOnVidePlayerListener(this);
		mVideoPlayerView.onResumeView();
		// Preview needs both a status-2 link and location services; with location off nothing
		// connects, and the dialog at the end of this method asks the user to enable it.
		if(CamWrapper.getComWrapperInstance().GPCamGetStatus()==2 && bGpsConnected){
			findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
			startPrevView(mbResumeNewDevice);
		}
		else {
			findViewById(R.id.gpcam_status).setVisibility(View.GONE);
			
			MainTabActivity mainTabActivity = (MainTabActivity) mActivity;
			// The service switch is skipped when getService returns null; the connect attempt
			// below still runs.
			if(mainTabActivity!=null && mainTabActivity.getService()!=null){
				mainTabActivity.getService().switchGPCamDevice();
			}
			if (bGpsConnected)
				connectGPCamServer(mbResumeNewDevice);
		}
		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
		mMapView.onResume();
		// Hides both panels while the camera is not at status 2; the flag checks below can still
		// show the light or sound panel again.
		if(CamWrapper.getComWrapperInstance().GPCamGetStatus()!=2)
		{
			findViewById(R.id.light_ll).setVisibility(View.GONE);
			findViewById(R.id.adas_just).setVisibility(View.GONE);
		}
		if(mbOpenLight) {
			findViewById(R.id.light_ll).setVisibility(View.VISIBLE);
			TextView gpcam_title=(TextView) findViewById(R.id.light_title);
			TextView tvlight=(TextView) findViewById(R.id.light_text);
			SeekBar mlightSeekBar=(SeekBar) findViewById(R.id.light_seekbar);
			Switch swlight=(Switch) findViewById(R.id.light_switch);
			View lisw=findViewById(R.id.light_switch_ll);
			lisw.setVisibility(View.GONE);
			swlight.setChecked(false);
			gpcam_title.setText(R.string.gpcam_tx_liangdu);
			// Brightness is stored on the slider's own 0..100 scale, so it is shown unconverted
			// and the switch row is hidden because it does not apply.
			int ipos=GPCamPreference.get().getGpcamTxld();
			mlightSeekBar.setProgress(ipos);
			tvlight.setText(ipos+"");
		}
		else if(mbOpenSysSound) {
			findViewById(R.id.light_ll).setVisibility(View.VISIBLE);
			TextView gpcam_title=(TextView) findViewById(R.id.light_title);
			TextView tvlight=(TextView) findViewById(R.id.light_text);
			SeekBar mlightSeekBar=(SeekBar) findViewById(R.id.light_seekbar);
			Switch swlight=(Switch) findViewById(R.id.light_switch);
			View lisw=findViewById(R.id.light_switch_ll);

			lisw.setVisibility(View.VISIBLE);
			int sys = GPCamPreference.get().getGpcamXtsy();

			// A stored value of 0 is shown as switch on, matching the listener in createFrame,
			// which sends 0 when the switch is checked.
			swlight.setChecked(sys == 0);
			gpcam_title.setText(R.string.gpcam_sys_sound);
			int ipos=GPCamPreference.get().getGpcamXtsySize();
			// Converts the stored 0..63 size to the 0..100 slider, e.g. 63 becomes 100 and 31
			// becomes 49 because of integer division.
			ipos=ipos*100/63;
			mlightSeekBar.setProgress(ipos);
			tvlight.setText(ipos+"");
		}
		else {
			findViewById(R.id.light_ll).setVisibility(View.GONE);
		}

		if(mbGdpyJy){
			findViewById(R.id.adas_just).setVisibility(View.VISIBLE);
			// Posted, so it runs after this method returns and replaces whatever mPopDialog holds
			// at that moment, including a location dialog opened below in the same call.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mPopDialog != null && mPopDialog.isShowing())
					{
						mPopDialog.dismiss();
						mPopDialog = null;
					}
					float pad = getResources().getDisplayMetrics().density;
					LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
					View view = layoutInflater.inflate(R.layout.dialog_inputimage, null);

					TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
					View bt2 = view.findViewById(R.id.dialog_fbt2);
					bt2.setVisibility(View.GONE);
					TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
					TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
					tvTitle.setText(R.string.gpcam_adas_line);
					tvMsg.setText(R.string.gpcam_adas_line_open);

					bt1.setText(R.string.prompt_yes);

					ImageView imageview = (ImageView) view.findViewById(R.id.input_image);
					imageview.setBackgroundResource(R.drawable.ic_adas_info);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageview.getLayoutParams();
					// Sizes the picture at 360 by 192 density-independent units, e.g. 1080 by 576
					// pixels at density 3.
					layoutParams.height = (int)(192.0f * pad);
					layoutParams.width = (int)(360.0f * pad);
					imageview.setLayoutParams(layoutParams);

					mPopDialog = new AlertDialog.Builder(mActivity).create();
					bt1.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mPopDialog.dismiss();
						}
					});
					mPopDialog.show();
					mPopDialog.setContentView(view);
					android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
					// Dialog width is 7/8 of the screen width, e.g. 945 of 1080 pixels, with
					// height wrapping the content; the other dialogs here use the same sizing
					// unless noted.
					p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
					p.height = WindowManager.LayoutParams.WRAP_CONTENT;
					mPopDialog.getWindow().setAttributes(p);     //设置生效
				}
			});


		}
		else {
			findViewById(R.id.adas_just).setVisibility(View.GONE);
		}

		// With location off, this non-cancelable dialog offers location settings or leaving the
		// frame; nothing connects until a later resume finds location on.
		if(!bGpsConnected)
		{
			if(mPopDialog != null && mPopDialog.isShowing())
			{
				mPopDialog.dismiss();
				mPopDialog = null;
			}
			LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
			View view = layoutInflater.inflate(R.layout.message_dialog, null);

			TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
			TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
			TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
			TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);

			bt1.setText(R.string.prompt_cancel);
			bt2.setText(R.string.prompt_ok);

			tvTitle.setText(R.string.prompt_tishi);
			tvMsg.setText(R.string.open_gps);

			bt1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel leaves the preview through exitPreviewFrame, which in portrait
					// broadcasts to change the device tab.
					exitPreviewFrame();
					mPopDialog.dismiss();
				}
			});


			bt2.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					mActivity.startActivity(intent);
					mPopDialog.dismiss();
				}
			});
			mPopDialog = new AlertDialog.Builder(mActivity).create();
			mPopDialog.setCancelable(false);
			mPopDialog.show();
			mPopDialog.setContentView(view);
			android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
			p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
			p.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(p);     //设置生效
		}
	}
	
	/**
	 * Closes the settings popup on any configuration change; the menu's dismiss listener then
	 * clears mPopMenu.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		if (mPopMenu != null)
		{
			mPopMenu.dismiss();
		}
    }
	
	/**
	 * Starts the command exchange that leads to streaming once the link is at status 2. It
	 * attaches the reply callback and clears queued commands. Then it either asks the user to send
	 * Wi-Fi details, or sends set-mode 0 followed by staggered status, extended-status and MAC
	 * queries. Replies drive the rest through parsegetStatus.
	 */
	public void startPrevView(boolean bNewDevice)
	{
	    // Cleared so isVideoReady is false until HANDEL_UPDATE_ALLREADY fires two seconds later.
	    mbReading = false;
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
		CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
		HashMap<String, String> list;
		list = CamWrapper.getComWrapperInstance().getDeviceList();
		// Adds the phone hotspot's client addresses to the wrapper's device list before counting,
		// so a camera on the hotspot counts as known.
		list.putAll(WiFiManager.getHotIpList());
		
		// Operator precedence groups this as (hotspot off and no known device) or new device or
		// the fixed fallback address ConnectThread uses when it cannot derive a gateway, or add
		// mode; any of these shows the Wi-Fi details dialog instead of streaming.
		if (!WiFiManager.isWiFiApEnabled(mActivity) && list.size() <= 0
				|| (bNewDevice || "192.168.25.1".equals(CamWrapper.m_StreamingIp)) || mbShowAddDevice)
		{
			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
			// The connect button comes back half a second later behind the dialog, so it is there
			// if the dialog ends without a send.
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
			showSendWifiApDialog();
		}
		else 
		{
			// Marks set-mode as pending; the type-2 reply with command ID 0, or a failure reply
			// for it, clears the flag.
			_bSetModeDone = true;
			CamWrapper.getComWrapperInstance().GPCamSendSetMode((short)0);
			// The three queries go out in one runnable posted 300 ms after set-mode, spaced by 100
			// ms and 300 ms sleeps that run on mHandler's thread.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run() 
				{
					CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					CamWrapper.getComWrapperInstance().GPCamSendGetXTExtStatus();

					try
					{
						Thread.sleep(300);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					CamWrapper.getComWrapperInstance().GPCamSendGetMac();
				}
			}, 300);
			mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
			// Six-second watchdog: if no onStatus event removes it first, HANDEL_PREVIEW_TIMEOUT
			// clears the pending flags and shows the connect button.
			mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_TIMEOUT, 6000);
		}
		// Sent on both branches, so mbReading becomes true two seconds after every call.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_ALLREADY, 2000);
	}
	
	/**
	 * At most one connect thread is referenced; connectGPCamServer and pauseFrame stop the old one
	 * before replacing or dropping it.
	 */
	ConnectThread mConnectThread;
	/**
	 * Starts a fresh ConnectThread each time, because a Thread can be started only once; the
	 * previous one is told to exit but is not waited for. bNewDevice selects the Wi-Fi search
	 * branch in ConnectThread.run.
	 */
	public void connectGPCamServer(boolean bNewDevice)
	{
		if (mConnectThread != null)
		{
			mConnectThread.stopThread();
			mConnectThread = null;
		}
		
		mConnectThread = new ConnectThread();
		mConnectThread.startThread(bNewDevice);
		// Clears the resume request, since it has now been passed to the thread.
		mbResumeNewDevice = false;
	}
	
	/**
	 * Single-button notice shown from HANDEL_UPDATE_CHECK_BIND after the camera asked for the
	 * safety check while in AP mode.
	 */
	public void showSafeTipDialog(){
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.message_dialog, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);

		bt1.setText(R.string.prompt_cancel);
		view.findViewById(R.id.dialog_fbt2).setVisibility(View.GONE);

		tvTitle.setText(R.string.prompt_safetishi);
		tvMsg.setText(R.string.device_conn_help2);

		bt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopDialog.dismiss();
			}
		});

		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(p);     //设置生效
	}

	/**
	 * Offered in add mode: the first button starts a new-device connection, and the second closes
	 * this dialog and shows the hotspot tip instead.
	 */
	public void showBindDeviceDialog()
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.device_new_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvmsg1 = (TextView) view.findViewById(R.id.dialog_msg1);
		TextView tvmsg2 = (TextView) view.findViewById(R.id.dialog_msg2);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		
		tvTitle.setText(R.string.device_conn_new);
		tvmsg1.setText(R.string.device_conn_help3);
		tvmsg2.setText(R.string.device_conn_help4);
		
		bt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A count above 6 blocks the add, so a new device can be started only while at
				// most six are bound.
				if(GPCamBindPreference.get().count()>6)
				{
					Toast.makeText(mActivity, R.string.device_add_max, Toast.LENGTH_SHORT).show();
					return ;
				}
				connectGPCamServer(true);
				mPopDialog.dismiss();
			}
		});
		
		bt2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopDialog.dismiss();
				showHotSettingTip();
			}
		});
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Explains using the phone hotspot and offers to open the tethering screen; if that settings
	 * component cannot be started, the airplane mode settings screen is tried instead.
	 */
	public void showHotSettingTip()
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.message_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		
		tvTitle.setText(R.string.device_lookwifiap);
		tvMsg.setText(R.string.gpcam_hotsetting_tip);
		
		bt1.setText(R.string.prompt_cancel);
		bt2.setText(R.string.device_enter_wifiapsettings);
		
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
			}
		});
		
		bt2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
				boolean bopen = true;
				try
				{
					// Opens the tethering page by explicit component name; startActivity throws
					// when no such activity exists on the device, which sets bopen false and
					// triggers the fallback.
					Intent intent= new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
					mActivity.startActivity(intent);
				} catch (Exception e)
				{
					bopen = false;
					e.printStackTrace();
				}
				
				if(!bopen){
					try {
						mActivity.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
					} catch (Exception e) {
						e.printStackTrace(); 
					}
				}
			}
		});
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Lists devices found by address, where dmap maps a device key to its address and each row is
	 * labelled with the feature name stored for that key; picking a row disconnects any live
	 * session and reconnects to the chosen address.
	 */
	public void showWiFiApListDialog(final HashMap<String, String> dmap)
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.dialog_list_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		View bt2 = view.findViewById(R.id.dialog_fbt2);
		bt1.setText(R.string.prompt_cancel);
		bt2.setVisibility(View.GONE);
		tvTitle.setText(R.string.device_conn_title);
		tvMsg.setVisibility(View.GONE);
		
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (Map.Entry entry : dmap.entrySet())
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", GPCamBindPreference.get().getFeatures((String) entry.getKey()));
			// The key is bound to a hidden text view so the click handler can read back which row
			// was picked.
			map.put("hide", entry.getKey());
			listItems.add(map);
		}
		ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, listItems,
                R.layout.device_dialoglist_previewitem, 
                new String[]{"name", "hide"},
                new int[]{R.id.name, R.id.hide});
        lv.setAdapter(simpleAdapter); //为ListView绑定适配器
        simpleAdapter.notifyDataSetChanged();
        //为ListView的子项绑定事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
            {
                TextView tvName = (TextView) itemView.findViewById(R.id.hide);
                String hide = tvName.getText().toString();
                if (!TextUtils.isEmpty(hide))
                {
                	// Looks the key up again in dmap to get its address, since the row holds only
                	// the key and label.
                	for (Map.Entry entry : dmap.entrySet())
        			{
                		if (hide.equals(entry.getKey()))
                		{
                			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
                			{
                				mVideoPlayerView.close();
                				CamWrapper.getComWrapperInstance().GPCamDisconnect();
                			}
                			
                			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
                			// arg1 1 shows the spinner and the connect button while the switch is
                			// in progress.
                			Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
                			// After 100 ms the chosen address is saved and
                			// connectGPCamServer(false) runs; that branch of ConnectThread reads
                			// the address back through getServerAddr.
                			mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AppPreference.get().setServerAddrPort("", (String)entry.getValue(), "8081");
									Log.e("Hz", "set ip " + (String)entry.getValue());
									connectGPCamServer(false);				
								}
							}, 100);
                		}
        			}
                }
            	mPopDialog.dismiss();
            }
        });
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}

	/**
	 * Shown after a new-device search fails; dmap maps each scanned SSID to itself. The first
	 * button retries the search, the second opens system Wi-Fi settings, and picking a row joins
	 * that network on a background thread before retrying.
	 */
	public void showWiFiListDialog(final HashMap<String, String> dmap)
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.dialog_list_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		
		tvTitle.setText(R.string.device_add_title);
		tvMsg.setText(R.string.device_conn_help);
		bt2.setText(R.string.device_enter_wifisettings);
		bt1.setText(R.string.device_reconnect);
		
		bt2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent wifiSettingsIntent = new Intent();
				wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
				mActivity.startActivity(wifiSettingsIntent);
				// Marks the next resumeFrame as a new-device connection, for when the user comes
				// back from system Wi-Fi settings.
				mbResumeNewDevice = true;
				mPopDialog.dismiss();
			}
		});
		
		bt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				connectGPCamServer(true);
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// With one network or none the list stays empty; ConnectThread has already tried joining
		// the first network it found.
		if (dmap.size() > 1)
		{
			for (Map.Entry entry : dmap.entrySet())
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", entry.getValue());
				listItems.add(map);
			}
		}
		ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, listItems,
                R.layout.device_dialoglist_previewitem, 
                new String[]{"name"},
                new int[]{R.id.name});
        lv.setAdapter(simpleAdapter); //为ListView绑定适配器
        simpleAdapter.notifyDataSetChanged();
        //为ListView的子项绑定事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) 
            {
                TextView tvName = (TextView) itemView.findViewById(R.id.name);
                String ssid = tvName.getText().toString();
                if (!TextUtils.isEmpty(ssid))
                {
                	for (Map.Entry entry : dmap.entrySet())
        			{
                		if (ssid.equals(entry.getValue()))
                		{
                			final String wifiname = (String)entry.getKey();
                			if (!TextUtils.isEmpty(wifiname))
                	    	{
                	    		// Runs off the main thread because it polls the connected SSID
                	    		// with sleeps; handler messages are still safe to send from here.
                	    		new Thread()
                	    		{
                					public void run()
									{
										mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				                    	mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
	                    	    		String name = wifiname;
	                    	    		String password = "123456789";
										WiFiManager.addWiFiNetwork(mActivity, name, password, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
										// Waits for the phone to report the chosen SSID, checking
										// 61 times at 100 ms (about 6 s); the new-device connect
										// then starts whether or not the join succeeded.
										for (int count = 60; count >= 0; --count)
										{
											String ssid1;
											ssid1 = WiFiManager.getSSID(mActivity);
											if (!wifiname.equals(ssid1))
											{
												try
												{
													Thread.sleep(100);
												} catch (InterruptedException e)
												{
													e.printStackTrace();
												}
											}
											else 
											{
												break;
											}
										}
										connectGPCamServer(true);
									};
								}.start();
                	    	}
                		}
        			}
                }
            	mPopDialog.dismiss();
            }
        });
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Asks the user to turn on the phone hotspot; if it is already on, the button only closes the
	 * dialog.
	 */
	public void showOpenWifiApDialog()
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.message_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		
		tvTitle.setText(R.string.device_get_wifiap);
		tvMsg.setVisibility(View.GONE);
		bt1.setText(R.string.prompt_cancel);
		bt2.setText(R.string.device_enter_wifiapsettings);
		
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
			}
		});
		
		bt2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (WiFiManager.isWiFiApEnabled(mActivity))
				{
					mPopDialog.dismiss();
				}
				else 
				{
					// Wi-Fi is turned off before the hotspot is enabled, then the tethering
					// settings are opened so the user can check it, with the airplane mode screen
					// as fallback.
					if (WiFiManager.isWiFiEnabled(mActivity))
						WiFiManager.closeWiFi(mActivity);
					if (!WiFiManager.isWiFiApEnabled(mActivity))
						WiFiManager.setWiFiApEnabled(mActivity);
					boolean bopen = true;
					try
					{
						Intent intent= new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
						mActivity.startActivity(intent);
					} catch (Exception e)
					{
						bopen = false;
						e.printStackTrace();
					}
					
					if(!bopen){
						try {
							mActivity.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
						} catch (Exception e) {
							e.printStackTrace(); 
						}
					}
					mPopDialog.dismiss();
				}
			}
		});
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Holds what was typed in the send-Wi-Fi dialog when it was last dismissed, so reopening it
	 * can refill fields the hotspot settings cannot supply.
	 */
	private String inputname="";
	private String inputpass="";
	/**
	 * Collects the network name and password the camera should join and sends them, with the
	 * user's account info first. Fields are prefilled from the phone's hotspot settings or the
	 * last unsent input. It is not cancelable, so it closes only through its buttons.
	 */
	public void showSendWifiApDialog()
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.device_gpcam_bind, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		
		tvTitle.setText(R.string.gpcam_bind_device_title);
		bt1.setText(R.string.prompt_no);
		bt2.setText(R.string.prompt_yes);
		
		view.findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// The help button opens the tethering screen only while the hotspot is off; with
				// it on it shows a waiting toast.
				if (WiFiManager.isWiFiApEnabled(mActivity))
				{
					Toast.makeText(mActivity, R.string.client_conn_wait , Toast.LENGTH_LONG).show();
				}
				else 
				{
					boolean bopen = true;
					try
					{
						Intent intent= new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
						mActivity.startActivity(intent);
					} catch (Exception e)
					{
						bopen = false;
						e.printStackTrace();
					}
					
					if(!bopen){
						try {
							mActivity.startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
						} catch (Exception e) {
							e.printStackTrace(); 
						}
					}
				}
			}
		});

		String name = WiFiManager.getWiFiApSSID(mActivity);
		String pass = WiFiManager.getWiFiApPassword(mActivity);
		// Fall back to the values typed last time when the hotspot settings are unavailable
		if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(inputname))
		{
			name = inputname;
		}
		if (TextUtils.isEmpty(pass) && !TextUtils.isEmpty(inputpass))
		{
			pass =inputpass;
		}
		final EditText etappname = (EditText) view.findViewById(R.id.bind_name);
		etappname.setText(name);
		final EditText etappass = (EditText) view.findViewById(R.id.bind_pass);
		etappass.setText(pass);
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Declining drops the current session only when more than one device is bound,
				// then shows the connect button.
				if(GPCamBindPreference.get().count()>1){
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
				}

				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 10);
				mPopDialog.dismiss();
			}
		});
		
		bt2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Sending is refused while the hotspot is on; the dialog closes with a
				// not-connected toast.
				if (WiFiManager.isWiFiApEnabled(mActivity))
				{
					Toast.makeText(mActivity, R.string.device_no_connected, Toast.LENGTH_LONG).show();
					mPopDialog.dismiss();
					return;
				}
				
				String ssid = etappname.getEditableText().toString();
				String pass = etappass.getEditableText().toString();
				// Both fields are required; account info and SSID/password go out 100 ms apart,
				// and the fields are then emptied so the dismiss listener keeps no sent values.
				if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(pass))
				{
					CamWrapper.getComWrapperInstance().GPCamSendWebUserInfo(AppPreference.get().getUserName(), AppPreference.get().getUserToken(),AppPreference.get().getUserCity());
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CamWrapper.getComWrapperInstance().GPCamSendSsidPassData(ssid, pass);
					etappname.setText("");
					etappass.setText("");
				}
				else 
				{
					Toast.makeText(mActivity, R.string.gpcam_bind_tip, Toast.LENGTH_LONG).show();
					mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 10);
					if(GPCamBindPreference.get().count()>1){
						CamWrapper.getComWrapperInstance().GPCamDisconnect();
					}
				}
				mPopDialog.dismiss();
			}
		});
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		// Saves whatever the fields hold on any dismiss; after a send they were emptied, so only
		// unsent input is remembered.
		mPopDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				inputname=etappname.getEditableText().toString();
				inputpass=etappass.getEditableText().toString();
			}
		});
		mPopDialog.setCancelable(false);
		mPopDialog.show();
		mPopDialog.setContentView(view);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText fields
		// inside this AlertDialog.
		mPopDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * True only when set-mode, restart-streaming and player-open are all finished and the
	 * two-second settle after startPrevView has passed; the capture, file and switch actions in
	 * onClick require it.
	 */
	public boolean isVideoReady()
	{
		if (_bSetModeDone == false && _bSetRestartStreamingDone == false && _bReadPlaying == false && mbReading)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false and shows a toast while a software recording or a camera photo transfer is
	 * running.
	 */
	public boolean isReadyForChange()
	{
		if (!mbRecordRuuning && !mbTakePicRuuning)
		{
			return true;
		}
		Toast.makeText(mActivity, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
		return false;
	}
	
	/**
	 * In landscape, leaving only rotates back to portrait; in portrait it broadcasts DEVICEFRAME
	 * carrying the DEVICE_ADD id for its receiver to act on.
	 */
	public void exitPreviewFrame()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else 
		{
			Intent intent = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
			intent.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_ADD);
			mActivity.sendBroadcast(intent);
		}
	}
	
	/**
	 * Landscape hides the title bar and lets the video area fill the height; portrait restores the
	 * bars and sizes the video area to 16:9 of the shorter screen side.
	 */
	public void updateOrientation(int orientation)
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			findViewById(R.id.gpcam_title_bar).setVisibility(View.GONE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.GONE);
			RelativeLayout playBarl = (RelativeLayout)findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams playBarLayoutParamsl = (LinearLayout.LayoutParams) playBarl.getLayoutParams();
			playBarLayoutParamsl.height = LinearLayout.LayoutParams.MATCH_PARENT;
			playBarl.setLayoutParams(playBarLayoutParamsl);
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			findViewById(R.id.gpcam_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.gpcam_ctrl_bar_land).setVisibility(View.GONE);
			findViewById(R.id.gpcam_view_land).setVisibility(View.VISIBLE);
			
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Uses the shorter side so the result is the same whichever way the metrics are
			// reported, e.g. 1080 gives 1080*9/16 = 607 pixels.
			int scW = Math.min(dm.heightPixels, dm.widthPixels);
			int playBarHeight = (scW * 9 / 16);
			RelativeLayout playBarp = (RelativeLayout)findViewById(R.id.gpcam_video_play_bar);
			LinearLayout.LayoutParams playBarLayoutParamsp = (LinearLayout.LayoutParams) playBarp.getLayoutParams();
			playBarLayoutParamsp.height = playBarHeight;
			playBarp.setLayoutParams(playBarLayoutParamsp);
		}
	}
	/**
	 * Handles every view registered in createFrame; most camera actions first need isVideoReady
	 * and camera status 2 and are silently ignored otherwise.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.gpcam_title:
			// Ten quick taps on the title unlock the add-device mode
			++ViewTitleClickCnt;
			// Timing is measured between consecutive taps: any gap over one second resets the
			// count, so only ten taps, each within a second of the previous one, set
			// mbShowAddDevice; e.g. a 1.2 s pause before tap 5 starts over from zero.
			if (ViewTitleClickCnt == 1)
			{
				ViewTitleClickStartTime = System.currentTimeMillis();
			}
			
			if (ViewTitleClickCnt <= 9)
			{
				ViewTitleClickStopTime = System.currentTimeMillis();
				if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000)
				{
					ViewTitleClickStopTime = ViewTitleClickStartTime = 0;
					ViewTitleClickCnt = 0;
				}
				else 
				{
					// Moves the reference time to this tap, so the next gap is measured from here
					// rather than from the first tap.
					ViewTitleClickStartTime = ViewTitleClickStopTime;
				}
			}
			
			if (ViewTitleClickCnt >= 10)
			{
				ViewTitleClickStopTime = System.currentTimeMillis();
				if ((ViewTitleClickStopTime - ViewTitleClickStartTime) > 1000)
				{
					ViewTitleClickStopTime = ViewTitleClickStartTime = 0;
					ViewTitleClickCnt = 0;
				}
				else 
				{
					ViewTitleClickStopTime = ViewTitleClickStartTime = 0;
					ViewTitleClickCnt = 0;
					mbShowAddDevice = true;
				}
			}
			break;
		case R.id.gpcam_back:
			// Back is refused while a software recording is still being written, which
			// mbSaveRecord marks.
			if (mbSaveRecord)
			{
				Toast.makeText(mActivity, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
			}
			else 
			{
				exitPreviewFrame();
			}
			
			break;
		case R.id.gpcam_file_enter_ll:
            // The file browser needs a ready stream at status 2, and an SD card in the camera.
            if(isVideoReady() && CamWrapper.getComWrapperInstance().GPCamGetStatus()==2)
            {
                if(!CamWrapper.m_bSD){
                    Toast.makeText(mActivity, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
                    return;
                }

                final String firmware = CamWrapper.getComWrapperInstance().getFirmware();

                // The firmware name ends with its build date
                boolean bFirmware=false;
                // Takes the text after the last underscore as a number: a suffix longer than six
                // characters is compared as the full eight-digit form, a shorter one as the
                // six-digit form, both against the same cut-off. A non-numeric suffix becomes 0
                // and selects the older browser.
                if(!TextUtils.isEmpty(firmware)) {
                    int i = firmware.lastIndexOf("_");
                    if (i > 0) {
                        String sub = firmware.substring(i+1);
                        int date;
                        try {
                            date=Integer.valueOf(sub);
                        } catch (NumberFormatException e) {
                            date=0;
                        }
                        if(sub.length()>6){
                            if(date>20200721){
                                bFirmware=true;
                            }
                        }
                        else {
                            if(date>200721){
                                bFirmware=true;
                            }
                        }
                    }
                }

                Intent intentFileAndPlay = new Intent();
                // Only when CamWrapper.m_bh264 is set and the firmware passed the check does the
                // download-and-play activity open; every other case opens the older file activity.
                if (CamWrapper.m_bh264 && bFirmware)
                    intentFileAndPlay.setClass(getContext(), GpCamFileDownPlayActivity.class);
                else
                    intentFileAndPlay.setClass(getContext(), GpCamFileAndPlayActivity.class);
                intentFileAndPlay.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                getContext().startActivity(intentFileAndPlay);
            }
			break;
		case R.id.gpcam_gps_dw:
			// Turns follow mode back on and jumps to the last fix, if one has arrived yet.
			followMove = true;
			if (latLng != null)
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
			break;
		case R.id.gpcam_settings:
			// Settings are refused while a connect thread is running, with a loading toast.
			if (mConnectThread != null && mConnectThread.isRunning())
			{
				Toast.makeText(mActivity, R.string.client_conn_loading, Toast.LENGTH_SHORT).show();
				return ;
			}

			// Loads per-device preferences for the last device when none are loaded, because the
			// menu below reads them.
			if(GPCamPreference.get()==null){
				GPCamPreference.initPreference(mActivity, AppPreference.get().getGpCamLastDevice());
			}

			mPopMenu = new PopupMenu(getContext(),mbtSettings);
			Menu menu = mPopMenu.getMenu();
			menu.add(0, MENU_ADDCAM, 0, R.string.device_add_title);
			// Manage appears only once a device is bound, and Settings only when a last device is
			// recorded; the battery item needs the stored support flag.
			if (GPCamBindPreference.get().count() > 0)
			{
				menu.add(0, MENU_MANAGECAM, 0, R.string.device_manage_title);
			}
			if (!TextUtils.isEmpty(AppPreference.get().getGpCamLastDevice())) {
				menu.add(0, MENU_SETTINGS, 0, R.string.opt_settings);
			}

			if(GPCamPreference.get().getSupportssly()) {
				menu.add(0, MENU_SSLY_DP, 0, R.string.gpcam_ssly_dpztt);
			}
			mPopMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
					case MENU_ADDCAM:
					{
						// In add mode, set by the title gesture, this opens the bind dialog;
						// otherwise only the hotspot instructions are shown.
						if (mbShowAddDevice)
						{
							showBindDeviceDialog();
						}
						else 
						{
							showHotSettingTip();
						}
					}
					break;
					case MENU_MANAGECAM:
					{
						showManageDevice();
					}
					break;
					case MENU_CONNECTCAM:
					{
						connectGPCamServer(false);
					}
					break;
					case MENU_SETTINGS:
					{
						Intent intent = new Intent();
						intent.setClass(getContext(), GPCamSettingsActivity.class);
						intent.putExtra("changemode", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						getContext().startActivity(intent);
					}
					break;
					case MENU_SSLY_DP:
						if(GPCamPreference.get().getSupportssly()){
							// Offline (status not 2) it shows the battery record cached from an
							// earlier 0x27 reply; online it asks the camera, and that reply in
							// parsegetStatus opens the same screen.
							if(CamWrapper.getComWrapperInstance().GPCamGetStatus()!=2) {
								final String strbatinfo = MainUtils.getCachePath(getContext()) + "/bat_infor.dat";
								File braFile = new File(strbatinfo);
								if (braFile.exists()) {
									final byte[] batinfodata = readFile(strbatinfo);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// A file that cannot be read gives null, and a first
											// byte of -1 is treated as no data; both show a short
											// toast instead of the screen.
											if (batinfodata == null || batinfodata[0] == -1) {
												Toast.makeText(mActivity, "无数据！", Toast.LENGTH_SHORT).show();
												return;
											}
											writeFile(strbatinfo, batinfodata);

											Intent intentFileAndPlay = new Intent();
											intentFileAndPlay.setClass(getContext(), GpCamBatteryStatusActivity.class);
											intentFileAndPlay.putExtra("data", batinfodata);
											intentFileAndPlay.putExtra("datalen", batinfodata.length);
											intentFileAndPlay.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
											getContext().startActivity(intentFileAndPlay);
										}
									});
								} else
									Toast.makeText(mActivity, "无数据！", Toast.LENGTH_SHORT).show();
							}
							else {
								if(!CamWrapper.m_bSD){
									Toast.makeText(mActivity, R.string.ucam_file_nosd, Toast.LENGTH_SHORT).show();
								}
								else {
									CamWrapper.getComWrapperInstance().GPCamSendGetSslyBattery();
								}
							}
						}
						break;
					case MENU_EXITCAM:
					{
						if (mbSaveRecord)
						{
							Toast.makeText(mActivity, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
						}
						else 
						{
							if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
							{
								CamWrapper.getComWrapperInstance().GPCamDisconnect();
							}
							exitPreviewFrame();
						}

					}
					break;
					}
					return true;
				}
			});
			mPopMenu.show();
			// The dismiss listener clears mPopMenu so pauseFrame and rotation do not act on an old
			// menu.
			mPopMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
			{
				@Override
				public void onDismiss(PopupMenu menu)
				{
					mPopMenu = null;
				}
			});
			break;
		case R.id.gpcam_switch_ll:
			// A recording is stopped before switching, because the stream it reads from is about
			// to close.
			if (isRecord())
			{
				stopRecord();
			}
			if(isVideoReady() && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
			{
				// Adds the current device under its MAC and streaming address so it counts among
				// the candidates.
				String currentDeviceId = AppPreference.get().getGpCamLastDevice();
				if (!TextUtils.isEmpty(currentDeviceId) && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
				{
					CamWrapper.getComWrapperInstance().addToDeviceList(currentDeviceId, CamWrapper.m_StreamingIp);
				}
				final HashMap<String, String> list;
				list = CamWrapper.getComWrapperInstance().getDeviceList();
				// Only hotspot clients whose key is a bound device are added, so unknown clients
				// never become switch targets.
				for (Map.Entry entry : WiFiManager.getHotIpList().entrySet())
				{
					String hide = (String) entry.getKey();
					if (GPCamBindPreference.get().exist(hide))
					{
						list.put(hide, (String)entry.getValue());
					}
				}
				if (list.size() >= 2)
				{
					// With exactly two candidates the other one is chosen directly; with three or
					// more the user picks from a list; fewer than two does nothing.
					if (list.size() == 2)
					{
						for (final Map.Entry entry : list.entrySet())
						{
							if (!((String)entry.getKey()).equals(currentDeviceId))
							{
								if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
	                			{
	                				mVideoPlayerView.close();
	                				CamWrapper.getComWrapperInstance().GPCamDisconnect();
	                			}
								mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
	                			Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
	                			mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										AppPreference.get().setServerAddrPort("", (String)entry.getValue(), "8081");
										connectGPCamServer(false);				
									}
								}, 100);
								
								// Stops after the first entry that is not the current device, so
								// only one connection starts.
								break;
							}
						}
					}
					else 
					{
						showWiFiApListDialog(list);
					}
				}
				// Refreshes the switch button at once instead of waiting for the next two-second
				// poll.
				mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_CHECK_DEVICE);
			}
			break;
		case R.id.gpcam_takepicture_ll:
		case R.id.gpcam_takepicture_land:
			// Photos need a ready stream at status 2 and no recording in progress.
			if(isVideoReady() && !isRecord() && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
			{
				// With an SD card the camera takes the picture and streams it back through
				// sub-commands 4 and 5 in parsegetStatus, and an 8-second HANDEL_UPDATE_PIC_SAVE
				// clears the busy flag if it stalls. Without a card a frame is saved from the
				// player instead, named by the current time to the millisecond.
				if(CamWrapper.m_bSD){
					if (!mbTakePicRuuning)
					{
						mbTakePicRuuning = true;
						CamWrapper.getComWrapperInstance().GPCamSendTakePic();
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PIC_SAVE, 8000);
					}
					else 
					{
						Toast.makeText(mActivity, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					long takePhotoTime = System.currentTimeMillis();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String takePhotoName = simpleDateFormat.format(new Date(takePhotoTime));
					String takePhotoPath = MainUtils.MEDIA_FOLDER + File.separator + takePhotoName + ".jpg";
					mVideoPlayerView.SnapShot(takePhotoPath);
					SoundUtils.get().play_pz();
				}
			}
			break;
		case R.id.gpcam_takevideo_ll:
		case R.id.gpcam_takevideo_land:
			// Recording is refused while a camera photo transfer is in progress; the same buttons
			// toggle between start and stop.
			if(isVideoReady() && !mbTakePicRuuning && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
			{
				if (isRecord())
				{
				    stopRecord();
				}
				else
                {
                    startRecord();
                }
			}
			break;
		case R.id.gpcam_connect_buttom:
			connectGPCamServer(false);
			break;
		case R.id.gpcam_view_land:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.gpcam_view_porait:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case R.id.light_close:
			// Closing the panel clears both flags so the next resumeFrame does not reopen it.
			mbOpenSysSound=mbOpenLight=false;
			findViewById(R.id.light_ll).setVisibility(View.GONE);
			break;
		case R.id.adas_just_ok:
			mbGdpyJy=false;
			findViewById(R.id.adas_just).setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Lists bound devices in the order getList returns them. The click handler fetches the list
	 * again and uses the row position, so a row maps to the right device only if both reads return
	 * the same order.
	 */
	private void showManageDevice()
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.dialog_list_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		View bt2 = view.findViewById(R.id.dialog_fbt2);
		bt1.setText(R.string.prompt_cancel);
		bt2.setVisibility(View.GONE);
		tvTitle.setText(R.string.device_manage_title);
		tvMsg.setVisibility(View.GONE);
		
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		List<BindItem> items = GPCamBindPreference.get().getList();
		
		for (int i = 0; i < items.size(); ++i)
		{
			BindItem item = items.get(i);
			// Label order: features, then name, then carmark, falling back to the MAC when all
			// three are empty.
			String showText = item.mac;
			if (!TextUtils.isEmpty(item.features))
			{
				showText = item.features ;
			}
			else if (!TextUtils.isEmpty(item.name))
			{
				showText = item.name;
			}
			else if (!TextUtils.isEmpty(item.carmark))
			{
				showText = item.carmark;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", showText);
			listItems.add(map);
		}
		
		ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, listItems, R.layout.device_managelist_item, 
                new String[]{"name"},
                new int[]{R.id.name});
        lv.setAdapter(simpleAdapter); //为ListView绑定适配器
        simpleAdapter.notifyDataSetChanged();
        //为ListView的子项绑定事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
            	List<BindItem> list = GPCamBindPreference.get().getList();
            	if (list != null)
            	{
            		// A position that no longer exists throws inside the try, and the dialog
            		// simply closes.
            		try
                	{
                		BindItem item = list.get(position);
                		showEditDevice(item);
                	} catch (Exception e) 
                	{
                		mPopDialog.dismiss();
    				}
            	}
            	else 
            	{
            		mPopDialog.dismiss();
    			}
            }
        });
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Two fixed rows: position 0 opens rename and position 1 deletes. A null item or one without a
	 * MAC opens nothing, after any open dialog is closed.
	 */
	private void showEditDevice(final BindItem bitem)
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		if(bitem == null || TextUtils.isEmpty(bitem.mac))
		{
			return ;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.dialog_list_dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);
		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		View bt2 = view.findViewById(R.id.dialog_fbt2);
		bt1.setText(R.string.prompt_cancel);
		bt2.setVisibility(View.GONE);
		tvTitle.setText(R.string.device_manage_title);
		tvMsg.setVisibility(View.GONE);
		
		bt1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mPopDialog.dismiss();
			}
		});
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", mActivity.getResources().getString(R.string.device_rename));
		listItems.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", mActivity.getResources().getString(R.string.device_delete));
		listItems.add(map);
		
		ListView lv = (ListView) view.findViewById(R.id.dialog_list);
		SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, listItems, R.layout.device_editlist_item, 
                new String[]{"name"},
                new int[]{R.id.name});
        lv.setAdapter(simpleAdapter); //为ListView绑定适配器
        simpleAdapter.notifyDataSetChanged();
        //为ListView的子项绑定事件监听器
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
            	switch (position) {
				case 0:
				{
					showRenameDialog(bitem);
				}
					break;
				case 1:
				{
					
					// Builds the same online set as the switch button: the current device when at
					// status 2, plus bound hotspot clients.
					if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2){
						String currentDeviceId = AppPreference.get().getGpCamLastDevice();
						CamWrapper.getComWrapperInstance().addToDeviceList(currentDeviceId, CamWrapper.m_StreamingIp);
					}
					final HashMap<String, String> list;
					list = CamWrapper.getComWrapperInstance().getDeviceList();
					for (Map.Entry entry : WiFiManager.getHotIpList().entrySet())
					{
						String hide = (String) entry.getKey();
						if (GPCamBindPreference.get().exist(hide))
						{
							list.put(hide, (String)entry.getValue());
						}
					}
					// A device present in that set cannot be deleted; the dialog closes with a
					// toast instead.
					if(list.size() > 0){
						for (Map.Entry entry : list.entrySet()){
							String key = (String)entry.getKey();
							if(key.equals(bitem.mac)){
								mPopDialog.dismiss();
								Toast.makeText(mActivity, "在线设备无法删除。", Toast.LENGTH_LONG).show();
								return;
							}
						}
					}

                    // Deleting removes the per-device preferences first, then the binding.
                    GPCamPreference.cleanspf(mActivity,bitem.mac);
					GPCamBindPreference.get().remove(bitem.mac);
					mPopDialog.dismiss();
				}
					break;

				default:
					mPopDialog.dismiss();
					break;
				}
            }
        });
		mPopDialog = new AlertDialog.Builder(mActivity).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getResources().getDisplayMetrics().widthPixels * 3 / 4;  
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;        
        mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * Prefills the current label and saves the edited text for this MAC through add(mac, name); an
	 * empty device or MAC opens nothing.
	 */
	private void showRenameDialog(final BindItem bitem)
	{
		if(mPopDialog != null && mPopDialog.isShowing())
		{
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		if(bitem == null || TextUtils.isEmpty(bitem.mac))
		{
			return ;
		}
		LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
		View view = layoutInflater.inflate(R.layout.dialog_inputname, null);

		TextView bt1 = (TextView) view.findViewById(R.id.dialog_bt1);
		TextView bt2 = (TextView) view.findViewById(R.id.dialog_bt2);
		TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
		TextView tvMsg = (TextView) view.findViewById(R.id.dialog_msg);

		tvTitle.setText(R.string.device_rename);
		tvMsg.setVisibility(View.GONE);
		bt1.setText(R.string.prompt_no);
		bt2.setText(R.string.prompt_yes);

		// Same label order as the manage list, used here to prefill the edit field.
		String showText = bitem.mac;
		if (!TextUtils.isEmpty(bitem.features))
		{
			showText = bitem.features ;
		}
		else if (!TextUtils.isEmpty(bitem.name))
		{
			showText = bitem.name;
		}
		else if (!TextUtils.isEmpty(bitem.carmark))
		{
			showText = bitem.carmark;
		}

		final EditText etinputname = (EditText) view.findViewById(R.id.input_name);
		etinputname.setText(showText);

		bt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopDialog.dismiss();
			}
		});

		bt2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String ssid = etinputname.getEditableText().toString();
				GPCamBindPreference.get().add(bitem.mac, ssid);
				mPopDialog.dismiss();
			}
		});
		mPopDialog = new AlertDialog.Builder(mActivity).create();

		mPopDialog.show();
		mPopDialog.setContentView(view);
		mPopDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		android.view.WindowManager.LayoutParams p = mPopDialog.getWindow().getAttributes();  //获取对话框当前的参数值
		p.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mPopDialog.getWindow().setAttributes(p);     //设置生效
	}
	
	/**
	 * There are two recording paths: with m_bh264 set the player writes the MP4 itself and is
	 * asked directly; otherwise the flag kept by takeRecord's thread decides.
	 */
	public boolean isRecord() {
		if (CamWrapper.m_bh264)
			return mVideoPlayerView.IsSaveMp4();
		else
			return mbRecordRuuning;
	}
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the view; camera callbacks and background threads go through it to touch views
	 * and shared flags.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			// Recording timer. arg1 0 hides it. arg1 1 shows arg2 elapsed ticks and queues the
			// next tick with arg2+1 after 1000 ms, or 1200 ms with m_bh264. When the tick carrying
			// 16 arrives the recording is stopped, capping a clip at about 16 s, or 19.2 s with
			// m_bh264.
			case HANDEL_UPDATE_RECTIME:
				{
					int status = msg.arg1;
					if (0 == status)
					{
						mRecordTime.setVisibility(View.GONE);
						mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
					}
					else if (1 == status)
					{
						// If the recording already ended elsewhere, the timer hides itself instead
						// of scheduling the next tick.
						if (isRecord())
					    {
						int nrectime = msg.arg2;
						if (nrectime > 15)
					        {
					        	stopRecord();
					        	return;
					        }

						mRecordTime.setText(getResources().getString(R.string.ucam_recording) + ": " + MainUtils.makeTimeString(getContext(), nrectime));
						if (mRecordTime.getVisibility() != View.VISIBLE)
						{
							mRecordTime.setVisibility(View.VISIBLE);
						}
						Message message = Message.obtain();
		    	        message.what = HANDEL_UPDATE_RECTIME;
		    	        message.arg1 = 1;
		    	        message.arg2 = nrectime + 1;
		    	        if (CamWrapper.m_bh264)
		    	        	mHandler.sendMessageDelayed(message, 1200);
		    	        else
		    	        	mHandler.sendMessageDelayed(message, 1000);
					    }
					    else
					    {
					    	mRecordTime.setVisibility(View.GONE);
                            mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
					    }
					}
				}
				break;
			// Syncs the selected state of both record buttons with isRecord.
			case HANDEL_UPDATE_RECORD:
				if (isRecord())
				{
					findViewById(R.id.gpcam_takevideo).setSelected(true);
					findViewById(R.id.gpcam_takevideo_land).setSelected(true);
				}
				else
				{
					findViewById(R.id.gpcam_takevideo).setSelected(false);
					findViewById(R.id.gpcam_takevideo_land).setSelected(false);
				}
				break;
			case HANDEL_PREVIEW_STATUS:
				parsegetStatus(msg.getData());
				break;
			// Clears all three pending flags so a later successful startPrevView can make
			// isVideoReady true again, and shows the connect button.
			case HANDEL_PREVIEW_TIMEOUT:
				_bSetModeDone = false;
				_bSetRestartStreamingDone = false;
				_bReadPlaying = false;
				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 10);
				break;
			// Asks for the firmware version, then the device ID 500 ms later; their replies arrive
			// as sub-commands 0x01 and 0x0D. The sleep runs on this handler's thread.
			case HANDEL_PREVIEW_GETPARAM:
				CamWrapper.getComWrapperInstance().GPCamSendVersion();
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				CamWrapper.getComWrapperInstance().GPCamSendDeviceId();
				break;
			// Save progress from VideoRecorder: state 0 shows the bar with arg2 as its maximum and
			// sets mbSaveRecord, state 1 updates it, and state 2 hides it and clears the flag that
			// blocks back and exit.
			case HANDEL_UPDATE_RECORD_SAVE:
				if(msg.arg1==0)
				{
					mVideoProgress.setMax(msg.arg2);
					mVideoProgress.setProgress(0);
					mVideoProgress.setVisibility(View.VISIBLE);
					mbSaveRecord=true;
				}
				else if(msg.arg1==1)
				{
					mVideoProgress.setProgress(msg.arg2);
				}
				else if(msg.arg1==2)
				{
					mVideoProgress.setProgress(msg.arg2);
					mVideoProgress.setVisibility(View.GONE);
					mbSaveRecord=false;
				}

				break;
			// Fallback for a stalled photo transfer, sent 8 s after the request; the transfer code
			// removes it when it completes or fails.
			case HANDEL_UPDATE_PIC_SAVE:
				mbTakePicRuuning = false;
				break;
			// Three seconds after a bind: if the hotspot is still off, the user is asked to enable
			// it; otherwise a reconnect runs 8 s later unless the camera is already at status 2,
			// and it closes the progress dialog.
			case HANDEL_UPDATE_BIND:
				if (!WiFiManager.isWiFiApEnabled(mActivity))
				{
					if (mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					showOpenWifiApDialog();
				}
				else 
				{
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2)
					{
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectGPCamServer(false);
								if (mProgressDialog != null && mProgressDialog.isShowing())
								{
									mProgressDialog.dismiss();
								}
							}
						}, 8000);
					}
				}
				break;
			case HANDEL_UPDATE_SETTINGS:
				CamWrapper.getComWrapperInstance().GPCamGetStatus();
				break;
			// Firmware notice, queued three seconds after onStatus reports 1. The last check is
			// stored in whole minutes since the epoch and is skipped when it equals the current
			// minute.
			case HANDEL_UPDATE_GPCAM:
				{
					SharedPreferences sp = mActivity.getSharedPreferences(mActivity.getPackageName() + "_spfupdatetime", Context.MODE_PRIVATE);
					long ltime = sp.getLong("checkfirmwaretime", 0);
					long nowtime = (System.currentTimeMillis() / (1000 * 60));
					if (ltime == nowtime)
						break;

					String strPath = MainUtils.getCachePath(mActivity) + "/update_gcam.json";
					GPFWUpgradeActivity.GpCamBinInfo _GpCamBinInfo;
					_GpCamBinInfo = GPFWUpgradeActivity.getBinInfo(strPath);

					// A notice appears only when the cached info marks an update, names this
					// device ID, and has a newer version than the stored one; otherwise any cached
					// firmware file named after the current firmware is deleted.
					if (_GpCamBinInfo != null && "1".equals(_GpCamBinInfo.update)
							&& !TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(_GpCamBinInfo.deviceid)
							&& GPFWUpgradeActivity.checkNewVersion(AppPreference.get().getGpCamVersion(), _GpCamBinInfo.newversion))
					{
						Toast.makeText(mActivity, "固件存在重要更新， 请进入<设备设置>中点击<固件升级>来升级最新固件！", Toast.LENGTH_LONG).show();
					}
					else
					{
						String sfirmwarepath;
						sfirmwarepath = MainUtils.getCachePath(mActivity) + "/gpcamver/" + CamWrapper.getComWrapperInstance().getFirmware();
						File firfile = new File(sfirmwarepath);
						if(firfile.exists())
							MainUtils.deleteFile(firfile);
					}

					// The check minute is saved only when the cached info names this device, so a
					// missing or mismatched cache is checked again on the next connect.
					if(_GpCamBinInfo != null && !TextUtils.isEmpty(CamWrapper.m_DeviceId) && CamWrapper.m_DeviceId.equals(_GpCamBinInfo.deviceid)) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong("checkfirmwaretime", nowtime);
						editor.commit();
					}
				}
				break;
			// Status strip refresh, read entirely from CamWrapper's static fields.
			case HANDEL_UPDATE_STATUSVIEW:
				{
					if (CamWrapper.m_bSD)
					{
						// The SD size picks an icon by range, e.g. 32 falls in 20..40 and shows
						// ic_sd_32; 0 hides the icon, and values between the ranges, such as 9, 45
						// or 80, leave it as it was.
						if(CamWrapper.m_nSDSize==0) {
							mEnterFileSizeView.setVisibility(GONE);
						}
						else if(CamWrapper.m_nSDSize>0 && CamWrapper.m_nSDSize<9) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_8);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
						else if(CamWrapper.m_nSDSize>10 && CamWrapper.m_nSDSize<20) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_16);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
						else if(CamWrapper.m_nSDSize>20 && CamWrapper.m_nSDSize<40) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_32);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
						else if(CamWrapper.m_nSDSize>50 && CamWrapper.m_nSDSize<70) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_64);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
						else if(CamWrapper.m_nSDSize>100 && CamWrapper.m_nSDSize<130) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_128);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
						else if(CamWrapper.m_nSDSize>200 && CamWrapper.m_nSDSize<260) {
							mEnterFileSizeView.setImageResource(R.drawable.ic_sd_256);
							mEnterFileSizeView.setVisibility(View.VISIBLE);
						}
					}
					else {
						mEnterFileSizeView.setVisibility(GONE);
					}
					
					// The strip is shown only once a last device is recorded.
					if (findViewById(R.id.gpcam_status).getVisibility() != View.VISIBLE)
					{
						if (!TextUtils.isEmpty(AppPreference.get().getGpCamLastDevice()))
						{
							findViewById(R.id.gpcam_status).setVisibility(View.VISIBLE);
						}
					}

					ImageView iv = (ImageView) findViewById(R.id.gpcam_record_anim);
					if (CamWrapper.m_bRecord)
					{
						// The animation starts only when the icon turns visible, so repeated
						// refreshes do not restart it.
						if (iv.getVisibility() != View.VISIBLE)
						{
							iv.setVisibility(View.VISIBLE);
							AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
							if (!animationDrawable.isRunning())
							{
								animationDrawable.start();
							}
						}
					}
					else 
					{
						if (iv.getVisibility() != View.GONE)
						{
							findViewById(R.id.gpcam_record_anim).setVisibility(View.GONE);
						}
					}

					// The lock icon follows CamWrapper.m_bLocked, changing visibility only when it
					// differs.
					if (CamWrapper.m_bLocked)
					{
						if (mLockView.getVisibility() != View.VISIBLE)
						{
							mLockView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (mLockView.getVisibility() == View.VISIBLE)
						{
							mLockView.setVisibility(View.GONE);
						}
					}

					// Voltage text comes from m_iSslyDy, which the 0x28 reply sets.
					if(CamWrapper.m_bSsly){
						findViewById(R.id.gpcam_dy_ll).setVisibility(View.VISIBLE);
						mDianPingDy.setText(CamWrapper.m_iSslyDy + "V");
					}
					else {
						findViewById(R.id.gpcam_dy_ll).setVisibility(View.GONE);
					}

				}
				break;
			// Pushes the key-upload setting, then saves settings on the camera 100 ms later, only
			// while at status 2.
			case HANDEL_UPDATE_NETSETTINGS:
				{
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
					{
						short ikd = (short)GPCamPreference.get().getKeyUploadPic();
						CamWrapper.getComWrapperInstance().GPCamSendSetKeyUpLoadPic(ikd);
						try
						{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
						Log.e("Hz", "update net settings 1");
					}
				}
				break;
			case HANDEL_UPDATE_ALLREADY:
				mbReading = true;
				break;
			// Connect area: the status strip is always hidden; arg1 1 shows spinner and button, 2
			// hides both while streaming, and any other value, including the 0 of an empty
			// message, shows only the button.
			case HANDEL_UPDATE_CONNECTUI:
				findViewById(R.id.gpcam_status).setVisibility(View.GONE);
				if (msg.arg1 == 1)
				{
					findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
				}
				else if (msg.arg1 == 2)
				{
					findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
					findViewById(R.id.gpcam_connect_buttom).setVisibility(View.GONE);
				}
				else 
				{
					findViewById(R.id.gpcam_connect_provressBar).setVisibility(View.GONE);
					findViewById(R.id.gpcam_connect_buttom).setVisibility(View.VISIBLE);
				}
				break;
			// Shown once: the safety flag is cleared before the dialog opens, so later checks do
			// nothing until it is set again.
			case HANDEL_UPDATE_CHECK_BIND:
				{
					if(CamWrapper.m_bapmode)
					{
						if (CamWrapper.m_bCheckSafe)
						{
							CamWrapper.m_bCheckSafe = false;
							showSafeTipDialog();
						}
					}
				}
				break;
			// Device poll: counts online candidates, the current device plus bound hotspot
			// clients, and shows the switch button with a badge for 2 to 7. Larger counts show the
			// button without a badge. It reschedules itself every two seconds while not paused.
			case HANDEL_UPDATE_CHECK_DEVICE:
				{
					String currentDeviceId = AppPreference.get().getGpCamLastDevice();
					if (!TextUtils.isEmpty(currentDeviceId) && CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
					{
						CamWrapper.getComWrapperInstance().addToDeviceList(currentDeviceId, CamWrapper.m_StreamingIp);
					}
					final HashMap<String, String> list;
					list = CamWrapper.getComWrapperInstance().getDeviceList();
					for (Map.Entry entry : WiFiManager.getHotIpList().entrySet())
					{
						String hide = (String) entry.getKey();
						if (GPCamBindPreference.get().exist(hide))
						{
							list.put(hide, (String)entry.getValue());
						}
					}
					if(list.size() > 1){
						findViewById(R.id.gpcam_switch_ll).setVisibility(View.VISIBLE);
						switch (list.size()){
							case 2:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_2);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							case 3:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_3);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							case 4:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_4);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							case 5:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_5);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							case 6:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_6);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							case 7:
								mSwitchDeviceSizeView.setImageResource(R.drawable.ic_num_7);
								mSwitchDeviceSizeView.setVisibility(View.VISIBLE);
								break;
							default:
								mSwitchDeviceSizeView.setVisibility(View.GONE);
								break;
						}
					}
					else {
						findViewById(R.id.gpcam_switch_ll).setVisibility(View.GONE);
					}
					// Removing before re-sending keeps one pending poll even when several paths
					// trigger it.
					mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
					if (!mPause)
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 2000);
				}
				break;
			case HANDEL_UPDATE_GPCAM_NET:
			default:
				break;
			}
		}
	};
	
	/////////////////////Start Record///////////////////////////
	private byte[] jpgdata = null;
	/**
	 * jpgdata holds the photo being received and jpgdatalen counts the bytes already filled; the
	 * header reply resets both, and any transfer error clears them.
	 */
	private int jpgdatalen = 0;
	/**
	 * Busy flag for a camera photo: set in onClick and cleared when the transfer completes, fails,
	 * or the 8-second fallback fires.
	 */
	public boolean mbTakePicRuuning = false;
	/**
	 * Stop signal for takeRecord's worker threads; stopRecord also uses it to refuse a second stop
	 * while the file is being saved.
	 */
	private boolean mbExitRecord = false;
	public  boolean mbRecordRuuning = false;
	/**
	 * True while VideoRecorder reports it is finishing the file; back and exit are refused
	 * meanwhile.
	 */
	public  boolean mbSaveRecord = false;
    /**
     * Frame buffer of 640*480 = 307200 bytes shared by takeRecord's threads; getVideoData fills it
     * and m_swht, whose first two entries give width and height and whose third is added to
     * FRAME_PLAYER.
     */
    private byte m_sdata[] = new byte[640*480];
    private int m_swht[] = new int[3];
    /**
     * Counts frames written by the video thread; a clip is kept only when more than 100 were
     * written.
     */
    private int m_datasavenum = 0;
	private static final int AUDIO_SAMPLE_RATE  = 44100;
	ProgressBar	mVideoProgress;
	/**
	 * Software recording, used when m_bh264 is not set. A background thread opens the mic and a
	 * VideoRecorder, then two threads copy audio and player frames into it until stopRecord sets
	 * mbExitRecord. The outer thread joins both, keeps the file if enough frames were written and
	 * finishing succeeds, and otherwise aborts and deletes it.
	 */
	public void takeRecord()
	{
		
		mbExitRecord = false;
		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD); 
		new Thread()
		{
			public void run()
			{
				mbRecordRuuning = true;
				// Nothing is recorded unless the player is playing; the button state is still
				// reset at the end.
				if (mVideoPlayerView.isPlay())
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.gpcam_takevideo).setSelected(true);
							findViewById(R.id.gpcam_takevideo_land).setSelected(true);
						}
					});
					long takeVideoTime = System.currentTimeMillis();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String takeVideoName = simpleDateFormat.format(new Date(takeVideoTime));
					String takeVideoPath = MainUtils.MEDIA_FOLDER + File.separator +"fast"+ takeVideoName + ".mp4";
					File fInput = new File(takeVideoPath);
					if (fInput.exists())
					{
						fInput.delete();
					}
					m_datasavenum = 0;
					// The first frame read supplies width and height for the file header; with no
					// frame available, recording ends at once.
					if (mVideoPlayerView.getVideoData(m_sdata, m_swht) > 0)
					{
						int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
								AUDIO_SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT,
								minBufferSize);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						{
							audioRecord.startRecording();
						}
						
						final VideoRecorder vrecord = new VideoRecorder();
						// Opens the MP4 with the frame size read above, 44.1 kHz mono audio and
						// the bitrates passed here; if this fails, no threads start.
						if (vrecord.saveMp4Begin(takeVideoPath, 512000, m_swht[0], m_swht[1], 64*1000, AUDIO_SAMPLE_RATE, 1))
						{
							vrecord.setProcessListener(mRecorderProcessListener);	

							Thread threadAudioPost = new Thread()
							{
								public void run()
								{
									byte data[] = new byte[2048];
									// Reads 2048-byte PCM blocks until the stop flag is set; a
									// read returning ERROR_INVALID_OPERATION is skipped.
									while (!mbExitRecord)
									{
										if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
										{
											int len = audioRecord.read(data, 0, 2048);
											if (AudioRecord.ERROR_INVALID_OPERATION != len)
						    				{
						    					vrecord.saveMp4Frame(data, len, VideoRecorder.FRAME_AUDIO, 0, 0);
						    				}
										} 
									}
								}
							};
							
							Thread threadPost = new Thread()
							{
								int lastLen = 0;
								public void run()
								{
									// Writes a frame about every 40 ms; when no new frame is ready
									// the buffer is written again with the last good length,
									// keeping a steady frame rate.
									while (!mbExitRecord)
									{
										int len = mVideoPlayerView.getVideoData(m_sdata, m_swht);
										if (len > 0)
										{
											vrecord.saveMp4Frame(m_sdata, len, m_swht[2] + VideoRecorder.FRAME_PLAYER, m_swht[0], m_swht[1]);
											lastLen = len;
										}
										else 
										{
											vrecord.saveMp4Frame(m_sdata, lastLen, m_swht[2] + VideoRecorder.FRAME_PLAYER, m_swht[0], m_swht[1]);
										}
										try
										{
											Thread.sleep(40);
										} catch (InterruptedException e)
										{
											e.printStackTrace();
										}
										++m_datasavenum;
									}
								}
							};
							
							mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
							Message message = Message.obtain();
		  					message.what = HANDEL_UPDATE_RECTIME;
		  					message.arg1 = 1;
		  					message.arg2 = 0;
		  					mHandler.sendMessage(message);
		  					threadPost.start();
							threadAudioPost.start();
							try
							{
								threadAudioPost.join();
								threadPost.join();
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							// More than 100 frames at about 40 ms each is roughly four seconds;
							// shorter clips are discarded.
							if (m_datasavenum > 100 && vrecord.saveMp4Finish(false))
							{
								Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
								getContext().sendBroadcast(intent);
								mHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(mActivity, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
									}
								});
							}
							else 
							{
								// saveMp4Finish(true) abandons the file; after a one-second pause
								// the partial file is deleted.
								vrecord.saveMp4Finish(true);
								try
								{
									Thread.sleep(1000);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								if (fInput.exists())
								{
									fInput.delete();
								}
							}
						}

						// Runs whether or not the MP4 opened, so a created AudioRecord is released
						// on this path.
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						{
							audioRecord.stop();
						}
						audioRecord.release();
					}
				}
				mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.gpcam_takevideo).setSelected(false);
						findViewById(R.id.gpcam_takevideo_land).setSelected(false);
					}
				});	
				// Cleared last, after the file is finished, so isRecord stays true while saving.
				mbRecordRuuning = false;
			}
		}.start();
	}
	
	/**
	 * With m_bh264 set the player writes the MP4 itself at 1280x720 and a mic thread feeds it
	 * audio until stopRecord sets mbh264AudioExit; otherwise takeRecord runs the software path.
	 * Both play a beep and wait 500 ms on the calling thread before starting.
	 */
	public void startRecord() 
	{
		if (CamWrapper.m_bh264)
		{
			SoundUtils.get().play_d();
			try
			{
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			long takeVideoTime = System.currentTimeMillis();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
			String takeVideoName = simpleDateFormat.format(new Date(takeVideoTime));
			String takeVideoPath = MainUtils.MEDIA_FOLDER + File.separator + takeVideoName + ".mp4";
			// The name is the current time to the millisecond; any file already at that path is
			// deleted first.
			File fInput = new File(takeVideoPath);
			if (fInput.exists())
			{
				fInput.delete();
			}

			int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			
			final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					AUDIO_SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize);
			
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
			{
				audioRecord.startRecording();
			}

			// Reset before the audio thread starts so a stop from an earlier clip does not end
			// this one at once.
			mbh264AudioExit = false;
			Thread threadAudioPost = new Thread()
			{
				public void run()
				{
					byte data[] = new byte[2048];
					while (!mbh264AudioExit)
					{
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
						{
							int len = audioRecord.read(data, 0, 2048);
							if (AudioRecord.ERROR_INVALID_OPERATION != len)
		    				{
		    					mVideoPlayerView.SaveMp4Audio(data, len);
		    				}
						} 
					}
					
					// The audio thread owns the AudioRecord and stops and releases it when it
					// leaves its loop.
					if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
					{
						audioRecord.stop();
					}
					if(audioRecord != null)
					{
						audioRecord.release();
					}
				}
			};
			
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message message = Message.obtain();
			message.what = HANDEL_UPDATE_RECTIME;
			message.arg1 = 1;
			message.arg2 = 0;
			mHandler.sendMessage(message);
			
			mVideoPlayerView.SaveMp4(takeVideoPath, 512000, 1280, 720, 64*1000, AUDIO_SAMPLE_RATE, 1, true);
			threadAudioPost.start();
		}
		else 
		{
			if (!isRecord())
			{
				SoundUtils.get().play_d();
				try
				{
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				takeRecord();
			}
		}
	}
	
	/**
	 * Stop signal for startRecord's audio thread on the m_bh264 path.
	 */
	private boolean mbh264AudioExit;
	/**
	 * Ends either recording path and hides the timer; the software path only signals takeRecord's
	 * threads, which then finish and save the file.
	 */
	public void stopRecord()
	{
		if (CamWrapper.m_bh264)
		{
			mbh264AudioExit = true;
			mVideoPlayerView.StopSaveMp4(10);
			SoundUtils.get().play_d();
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message message = Message.obtain();
			message.what = HANDEL_UPDATE_RECTIME;
			message.arg1 = 0;
			message.arg2 = 0;
			mHandler.sendMessage(message);
		}
		else 
		{
			if (!isRecord())
			{
				return ;
			}
			// A second stop while saving shows the busy toast instead of signalling again.
			if (mbExitRecord)
			{
				Toast.makeText(mActivity, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
				return;
			}
			mbExitRecord = true;
			SoundUtils.get().play_d();
			mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
			Message message = Message.obtain();
			message.what = HANDEL_UPDATE_RECTIME;
			message.arg1 = 0;
			message.arg2 = 0;
			mHandler.sendMessage(message);
		}
	}
	
    /**
     * Forwards states 0, 1 and 2 with their length to mHandler as HANDEL_UPDATE_RECORD_SAVE; other
     * states are dropped.
     */
    private VideoRecorder.OnProcessListener mRecorderProcessListener = new VideoRecorder.OnProcessListener() 
	{      	    	
    		@Override  
    		public void onProccess(int state, int length) 
			{      	    	
    			if (state == 0) 
    			{  	    				
    				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, state, length).sendToTarget();     				
    			}  	    					    		
    			else if (state == 1)
    			{               
    				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, state, length).sendToTarget();  
    			}
    			else if (state == 2)  
    			{  	    				
    				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, state, length).sendToTarget();     				
    			}  	    				
    		}  	    			
    };	
	
	/**
	 * Link and player events delivered with a status code; values 0, 1, 2, 3 and 5 are handled and
	 * others are ignored.
	 */
	@Override
	public void onStatus(int status, long nParam)
	{
		switch (status)
		{
			// Case 3 disconnects and warns the user, then runs the case 2 checks.
			case 3:
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(mActivity, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
					}
				});
				// falls through to the reopen check
			case 2:
				// While a stream open is pending: if the camera is no longer at status 2 the
				// connect button returns after two seconds, if paused nothing happens, and
				// otherwise the stream is opened again.
				if (_bReadPlaying == true)
				{
					if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2)
					{
						_bReadPlaying = false;
						mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
						mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
						mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 2000);
					}
					else if (mPause)
					{
						;
					}
					else 
					{
						mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(), CamWrapper.m_bh264);
						mVideoPlayerView.SetCacheMode(false);
					}
				}
				else 
				{
					_bReadPlaying = false;
					mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
					mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
					mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 2000);
				}
				break;
			// Case 1 ends the open: the pending flag clears, the status strip refreshes, the
			// connect area hides, and the bind check and firmware notice follow after one and
			// three seconds.
			case 1:
				_bReadPlaying = false;
				mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
				mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
				mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);

				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 2, 0).sendToTarget();
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_BIND, 1000);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_GPCAM, 3000);
				break;
			// Case 0 waits 100 ms, then restarts preview if still at status 2 and resumed, or
			// shows the connect button after 200 ms.
			case 0:
			{
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (mPause)
							return;
						int iCurStatus = CamWrapper.getComWrapperInstance().GPCamGetStatus();
						if (iCurStatus == 2)
						{
							startPrevView(false);
						}
						else 
						{
							_bReadPlaying = false;
							mHandler.removeMessages(HANDEL_PREVIEW_TIMEOUT);
							mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
							mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 200);
						}
					}
				}, 100);
			}
				break;
            // Case 5 announces a saved file and broadcasts UPDATE_PHOTO so listeners refresh.
            case 5:
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        getContext().sendBroadcast(intent);
                        Toast.makeText(mActivity, R.string.ucam_saveto_photo, Toast.LENGTH_LONG).show();
                    }
                });

                break;
		}
	}

	/**
	 * Heartbeat 1 restarts preview when the camera is at status 2; heartbeat 0 closes the player
	 * and shows the connect button after one second.
	 */
	@Override
	public void onHeartStatus(int status) {
		if (status == 1)
		{
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
			{
				startPrevView(false);
			}
		}
		else if (status == 0)
		{
			mVideoPlayerView.close();
			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 1000);
		}
	}

	private ImageView mEnterFileSizeView,mSwitchDeviceSizeView;


	/**
	 * Packs each command reply into a Bundle and queues it on mHandler, so parsegetStatus handles
	 * replies one at a time, in arrival order, on the handler's thread.
	 */
	@Override
	public void onStatus(final int index, int cmdType, int cmdMode, int cmdID, int dataSize, byte[] data)
	{
		Message message = new Message();
		message.what = HANDEL_PREVIEW_STATUS;
		Bundle bundle = new Bundle();
		bundle.putInt("CmdIndex", index);
		bundle.putInt("CmdType", cmdType);
		bundle.putInt("CmdMode", cmdMode);
		bundle.putInt("CmdID", cmdID);
		bundle.putInt("DataSize", dataSize);
		bundle.putByteArray("Data", data);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Decodes camera replies. Type 2 is a success: mode 0 covers set-mode, restart-streaming and
	 * the status report that opens the stream; mode 0xFF carries a sub-command code in data bytes
	 * 0..1 with payload from byte 16. Type 3 is a failure that clears the matching pending flag.
	 */
	private void parsegetStatus(Bundle bundle)
	{
		int iCmdIndex = bundle.getInt("CmdIndex");
		int iCmdType = bundle.getInt("CmdType");
		int iCmdMode = bundle.getInt("CmdMode");
		int iCmdID = bundle.getInt("CmdID");
		int iDataSize = bundle.getInt("DataSize");
		byte datas[] = bundle.getByteArray("Data");
		if (iCmdType == 2)
		{
			switch (iCmdMode)
			{
				case 0:
					if (iCmdID == 0)
						_bSetModeDone = false;
					else if (iCmdID == 4)
						_bSetRestartStreamingDone = false;
					else if (iCmdID == 1)
					{
						// A nonzero first status byte sends set-mode again; the stream is still
						// opened below.
						if ((datas[0]&0xFF) != 0)
						{
							if ((datas[0]&0xFF) != 0) 
							{
								_bSetModeDone = false;
								CamWrapper.getComWrapperInstance().GPCamSendSetMode((short)0);
							}
							
							findViewById(R.id.gpcam_status).setVisibility(View.GONE);
						}
						else 
						{
							// Bit 0 of byte 1 says whether the camera itself is recording, which
							// the record animation shows.
							if ((datas[1] & 0x01) == 1)
							{
								CamWrapper.m_bRecord = true;
							}
							else 
							{
								CamWrapper.m_bRecord = false;
							}

							mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
							mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
						}
						// When bit 7 of byte 1 is set, waits 200 ms before restarting the stream.
						if (((datas[1]&0xFF)>>7&0x01) == 1)
						{
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// Bit 7 of byte 2 picks the naming scheme: set means .mov files and RTSP
						// streaming, clear means .avi files.
						if(1 == (datas[2]&0xFF)>>7){
							CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,mov;J=PICT,jpg;L=LOCK,mov;S=SOS0,mov");
							CamWrapper.getComWrapperInstance().setRtsp(true);
						}else{
							CamWrapper.getComWrapperInstance().GPCamSetFileNameMapping("A=MOVI,avi;J=PICT,jpg;L=LOCK,avi;S=SOS0,avi");
							CamWrapper.getComWrapperInstance().setRtsp(false);
						}
						// Restarts streaming, then after 100 ms opens the player on the wrapper's
						// URL; _bReadPlaying stays true until onStatus reports the result.
						_bSetRestartStreamingDone = true;
						CamWrapper.getComWrapperInstance().GPCamSendRestartStreaming();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
						Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
						mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(), CamWrapper.m_bh264);
						mVideoPlayerView.SetCacheMode(false);
						_bReadPlaying = true;
						mHandler.sendEmptyMessageDelayed(HANDEL_PREVIEW_GETPARAM, 100);
					}
					break;
				// Mode 1 replies only cause an 800 ms pause on the handler's thread.
				case 1:
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case 0xFF:
				{
					// The sub-command code sits in the first two bytes of the data
					if (datas == null || datas.length < 2)
						break;
					byte value[] = new byte[2];
					System.arraycopy(datas, 0, value, 0, 2);
					short sValue = CamWrapper.byteToShort(value);
					// The header gives the total size as an int at bytes 4..8; a buffer of that
					// size is allocated and the first chunk requested at offset 0. A short header
					// or failed allocation ends the photo.
					if (sValue == 4) // Take Photo header
					{
						jpgdata = null;
						jpgdatalen = 0;
						if (datas.length < 8)
						{
							mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
							mbTakePicRuuning = false;
							break;
						}
						byte datatmp[] = new byte[4];
						System.arraycopy(datas, 4, datatmp, 0, 4);
						int datalen = CamWrapper.byteToInt(datatmp);
						Log.e(TAG, "datalen = " + datalen);
						if (datalen > 0)
						{
							try {
								jpgdata = new byte[datalen];
							} catch (OutOfMemoryError e) {
								jpgdata = null;
							}
							if (jpgdata != null)
							{
								CamWrapper.getComWrapperInstance().GPCamSendTakePicData(0);
							}
							else
							{
								mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
								mbTakePicRuuning = false;
							}
						}
					}
					else if (sValue == 5) // Take Photo data
					{
						// Each chunk's payload starts at byte 16 and is appended at jpgdatalen;
						// e.g. a 30000-byte photo in 1000-byte chunks asks for offsets 1000, 2000
						// and so on until all 30000 bytes are filled, then it is saved.
						if (datas.length > 16)
						{
							int datalen = datas.length - 16;
							if (datalen > 0)
							{
								try {
									// A chunk that would overflow the buffer, or arrives with no
									// header, throws here and abandons the photo.
									System.arraycopy(datas, 16, jpgdata, jpgdatalen, datalen);
									jpgdatalen += datalen;
								} catch (Exception e) {
									jpgdata = null;
									jpgdatalen = 0;
									mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
									mbTakePicRuuning = false;
									return;
								}
							}

							if (jpgdata.length == jpgdatalen)
							{
								long takePhotoTime = System.currentTimeMillis();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
								String takePhotoName = simpleDateFormat.format(new Date(takePhotoTime));
								String takePhotoPath = MainUtils.MEDIA_FOLDER + File.separator + takePhotoName + ".jpg";

								BitmapUtils.savejpgfile(takePhotoPath, jpgdata, jpgdata.length);
								Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
								mActivity.sendBroadcast(intent);

								mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
								mbTakePicRuuning = false;

								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mActivity, R.string.ucam_saveto_photo, Toast.LENGTH_SHORT).show();
									}
								});
							} else if (jpgdatalen < jpgdata.length)
							{
								CamWrapper.getComWrapperInstance().GPCamSendTakePicData(jpgdatalen);
							} else {
								jpgdata = null;
								jpgdatalen = 0;
								mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
								mbTakePicRuuning = false;
							}
						} else {
							jpgdata = null;
							jpgdatalen = 0;
							mHandler.removeMessages(HANDEL_UPDATE_PIC_SAVE);
							mbTakePicRuuning = false;
						}
					}
					else if (sValue == 0x08) {
						// The bind reply carries the device MAC from byte 16. It is stored as a
						// bound device with fresh preferences; the saved address and last device
						// are cleared and the session is dropped. The battery cache is deleted and
						// add mode ends.
						if (datas.length > 16 && datas.length - 16 > 0) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.show();
								}
							});

							// Formats each byte as two lower-case hex digits joined by colons,
							// e.g. 0x0A then 0x1B gives 0a:1b.
							StringBuilder sb = new StringBuilder("");
							for (int i = 16; i < datas.length; ++i) {
								if (i != 16)
									sb.append(":");
								String s = Integer.toHexString(datas[i] & 0xFF);
								if (s.length() < 2) {
									sb.append(0);
								}
								sb.append(s);
							}
							GPCamBindPreference.get().add(sb.toString());
							GPCamPreference.cleanspf(mActivity,sb.toString());
							AppPreference.get().setServerAddrPort("", "", "");
							AppPreference.get().setGpCamDeviceId(null);
							AppPreference.get().setGpCamLastDevice(null);

							// The reply callback is detached before disconnecting, so no further
							// replies from this session reach the frame.
							CamWrapper.getComWrapperInstance().setStatusCallback(null);
							CamWrapper.getComWrapperInstance().GPCamDisconnect();
							mbShowAddDevice = false;

							final String fl = MainUtils.getCachePath(getContext()) + "/bat_infor.dat";
							File fi = new File(fl);
							fi.delete();


							MainTabActivity mainTabActivity = (MainTabActivity) mActivity;
							if (mainTabActivity != null && mainTabActivity.getService() != null) {
								mainTabActivity.getService().switchGPCamDevice();
							}

							// Turns Wi-Fi off and the hotspot on, the phone setup
							// HANDEL_UPDATE_BIND checks three seconds later.
							if (WiFiManager.isWiFiEnabled(mActivity))
								WiFiManager.closeWiFi(mActivity);
							if (!WiFiManager.isWiFiApEnabled(mActivity))
								WiFiManager.setWiFiApEnabled(mActivity);

							mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_BIND, 3000);

						}
					}
					else if (sValue == 0x01) {
						// The version is the payload from byte 16, decoded with the platform
						// default charset; it feeds the firmware check in onClick and the update
						// notice.
						if (datas.length > 16) {
							int datalen = datas.length - 16;
							if (datalen > 0) {
								byte rowdata[] = new byte[datalen];
								System.arraycopy(datas, 16, rowdata, 0, datalen);
								String ver = new String(rowdata);
								Log.e("Hz", "version  " + ver);
								CamWrapper.getComWrapperInstance().setFirmware(ver);
								AppPreference.get().setGpCamVersion(ver);
							}
						}
					}
					else if (sValue == 0x0D) {
						// Device ID reply: always stored in the wrapper; the server query below
						// runs only when the ID is new, missing, or AppPreference.bUpdateSupport
						// is set.
						if (datas.length > 16) {
							int datalen = datas.length - 16;
							if (datalen > 0) {
								byte rowdata[] = new byte[datalen];
								System.arraycopy(datas, 16, rowdata, 0, datalen);
								String ver = new String(rowdata);
								Log.e("Hz", "deviceid  " + ver);
								CamWrapper.getComWrapperInstance().setDeviceId(ver);
								if (AppPreference.bUpdateSupport || TextUtils.isEmpty(ver) || TextUtils.isEmpty(AppPreference.get().getGpCamDeviceId())
										|| !ver.equals(AppPreference.get().getGpCamDeviceId())) {
									AppPreference.get().setGpCamDeviceId(ver);

									new Thread() {
										public void run() {
											// getSupportFunction makes a network request, which is
											// why this runs on a new thread; on success it may
											// enable key upload and push it to the camera 100 ms
											// later, and bUpdateSupport is cleared only then.
											if (getSupportFunction()) {
												if (AppPreference.get().getSupportUploadpic()) {
													GPCamPreference.get().setKeyUploadPic(1);
												}
												mHandler.removeMessages(HANDEL_UPDATE_NETSETTINGS);
												mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_NETSETTINGS, 100);
												AppPreference.bUpdateSupport = false;
											}
											// Upload settings depend on the cached account's
											// volume: at most 50*1024*1024 = 52428800 forces
											// resolution 0 and time 1, larger uses the stored
											// per-device choices. The three commands go out 100 ms
											// apart, then the voice check runs.
											ForumUserInfo userinfo = getUserinfo();
											if (userinfo != null) {
												short uploadResolution = 0;
												short uploadTime = 1;
												long nvolumeSize = 50;
												nvolumeSize *= 1024;
												nvolumeSize *= 1024;
												long nFolumeSize = 0;
												if (!TextUtils.isEmpty(userinfo.mVolumeSize)) {
													nFolumeSize = Long.valueOf(userinfo.mVolumeSize);
												}
												if (nFolumeSize <= nvolumeSize) {
													uploadResolution = 0;
													uploadTime = 1;
												} else {
													uploadResolution = (short) GPCamPreference.get().getGpcamUploadResolution();
													uploadTime = (short) GPCamPreference.get().getGpcamUploadTime();
												}
												CamWrapper.getComWrapperInstance().GPCamSendUpLoadFBL(uploadResolution);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												CamWrapper.getComWrapperInstance().GPCamSendUpLoadTime(uploadTime);
												try {
													Thread.sleep(100);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												CamWrapper.getComWrapperInstance().GPCamSendSaveSettings();
												Log.e("Hz", "update net settings 2");
												getVoiceAuthority();
											}
										}
									}.start();
								}
							}
						}
					}
					else if (sValue == 0x0C) {
						// The status strip refreshes here only when no stream open is pending; the
						// support flag is copied when preferences are loaded.
						if (!_bReadPlaying) {
							mHandler.removeMessages(HANDEL_UPDATE_STATUSVIEW);
							mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUSVIEW);
						}
						if(GPCamPreference.get()!=null){
							GPCamPreference.get().setSupportssly(CamWrapper.m_bSsly);
						}
					}
					else if (sValue == 0x0E) {
						// Safety reply: bit 0 of the value at bytes 2..3 forgets the last device
						// entirely and sets m_bCheckSafe, which HANDEL_UPDATE_CHECK_BIND turns
						// into the safety tip in AP mode.
						if (datas.length >= 16) {
							byte rowdata[] = new byte[2];
							System.arraycopy(datas, 2, rowdata, 0, 2);
							short flagval;
							flagval = CamWrapper.byteToShort(rowdata);
							if (flagval != 0 && (flagval & 0x01) == 0x01) {
								CamWrapper.m_bCheckSafe = true;
								String sLastDeviceId = AppPreference.get().getGpCamLastDevice();
								GPCamPreference.cleanspf(mActivity,sLastDeviceId);
								GPCamBindPreference.get().remove(sLastDeviceId);
								AppPreference.get().setGpCamDeviceId(null);
								AppPreference.get().setGpCamLastDevice(null);
								final String fl = MainUtils.getCachePath(getContext()) + "/bat_infor.dat";
								File fi = new File(fl);
								fi.delete();
							}
						}
					}
					else if (sValue == 0x0A) // reply mac
					{
						// MAC reply, formatted like the bind reply; it becomes the last device, is
						// added to the device list under the current streaming address, and
						// account info is sent.
						if (datas.length > 16 && datas.length - 16 > 0) {
							StringBuilder sb = new StringBuilder("");
							for (int i = 16; i < datas.length; ++i) {
								if (i != 16)
									sb.append(":");
								String s = Integer.toHexString(datas[i] & 0xFF);
								if (s.length() < 2) {
									sb.append(0);
								}
								sb.append(s);
							}
							String sMac = sb.toString();

							final String sLastDeviceId = AppPreference.get().getGpCamLastDevice();
							if (!TextUtils.isEmpty(sMac)) {
								AppPreference.get().setGpCamLastDevice(sMac);
								CamWrapper.getComWrapperInstance().addToDeviceList(sMac, CamWrapper.m_StreamingIp);
								CamWrapper.getComWrapperInstance().GPCamSendWebUserInfo(AppPreference.get().getUserName(), AppPreference.get().getUserToken(),AppPreference.get().getUserCity());
							}

							// A different camera than last time: cached thumbnails and the image
							// memory cache are cleared, and a status query follows after 300 ms.
							if (!TextUtils.isEmpty(sMac) && !TextUtils.isEmpty(sLastDeviceId) && !sMac.equals(sLastDeviceId)) {
								File vedeoCacheThumbnailFolder = new File(MainUtils.getCacheVideoPath(mActivity) + "/Thumbnail");
								if (vedeoCacheThumbnailFolder.exists()) {
									MainUtils.deleteFile(vedeoCacheThumbnailFolder);
								}
								ImageMemoryCache.get().clearCache();
								mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_SETTINGS, 300);
							}

							// The safety check is set for an unbound new camera or when no camera
							// was recorded before; it resets the camera's settings and clears its
							// stored preferences.
							if ((!TextUtils.isEmpty(sMac) && !TextUtils.isEmpty(sLastDeviceId) && !sMac.equals(sLastDeviceId) && !GPCamBindPreference.get().exist(sMac))
									|| TextUtils.isEmpty(sLastDeviceId)) {
								CamWrapper.m_bCheckSafe = true;
							}

							if (CamWrapper.m_bCheckSafe) {
								CamWrapper.getComWrapperInstance().GPCamSendResetSettings();
								GPCamPreference.cleanspf(mActivity,sMac);
							}
							// Loads the preferences for this MAC after any reset above.
							GPCamPreference.initPreference(mActivity, sMac);
						}
					}
					else if (sValue == 0x27 && datas.length > 16) {
						byte rowdata[] = new byte[4];

						System.arraycopy(datas, 8, rowdata, 0, 4);
						CamWrapper.byteToInt(rowdata);

						int datalen = datas.length - 16;
						if (datalen > 0) {
							final String fl = MainUtils.getCachePath(getContext()) + "/bat_infor.dat";

							final byte[] subData2 = new byte[datalen];
							System.arraycopy(datas, 16, subData2, 0, datalen);
							byte[] batinfodataTmp = null;
							// The live reply is used only when it has more than 10 bytes and bytes
							// 0, 9 and 10 are positive; otherwise the cached file from an earlier
							// reply is shown.
							if (subData2.length > 10 && subData2[0] > 0 && subData2[9] > 0 && subData2[10] > 0) {
								batinfodataTmp = subData2;
							} else {
								batinfodataTmp = readFile(fl);
							}

							final byte[] batinfodata = batinfodataTmp;

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (batinfodata == null || batinfodata[0] == -1) {
										Toast.makeText(mActivity, "无数据！", Toast.LENGTH_SHORT).show();
										return;
									}
									writeFile(fl, batinfodata);

									Intent intentFileAndPlay = new Intent();
									intentFileAndPlay.setClass(getContext(), GpCamBatteryStatusActivity.class);
									intentFileAndPlay.putExtra("data", batinfodata);
									intentFileAndPlay.putExtra("datalen", batinfodata.length);
									intentFileAndPlay.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
									getContext().startActivity(intentFileAndPlay);
								}
							});
						}
					}
					else if (sValue == 0x28 && datas.length >= 4) {
						byte rowdata[] = new byte[2];
						System.arraycopy(datas, 2, rowdata, 0, 2);
						int val = CamWrapper.byteToInt(rowdata);
						// Voltage is (raw + 100) / 10, e.g. raw 26 gives 12.6, shown with a V
						// suffix in the status strip.
						CamWrapper.m_iSslyDy = (val+100)/10.0f;
					}
					else if (sValue == 0x20 && datas.length >= 4) {
						// Brightness, sound on/off and sound size replies update the stored values
						// resumeFrame uses to fill the panel.
						byte rowdata[] = new byte[2];
						System.arraycopy(datas, 2, rowdata, 0, 2);
						short val;
						val = CamWrapper.byteToShort(rowdata);
						GPCamPreference.get().setGpcamTxld(val);
					}
					else if (sValue == 0x19 && datas.length >= 4) {
						byte rowdata[] = new byte[2];
						System.arraycopy(datas, 2, rowdata, 0, 2);
						short val;
						val = CamWrapper.byteToShort(rowdata);
						GPCamPreference.get().setGpcamXtsy(val);
					}
					else if (sValue == 0x2E && datas.length >= 4) {
						byte rowdata[] = new byte[2];
						System.arraycopy(datas, 2, rowdata, 0, 2);
						short val;
						val = CamWrapper.byteToShort(rowdata);
						GPCamPreference.get().setGpcamXtsySize(val);
					}
				}
					break;
			}
		}
		else if (iCmdType == 3)
		{
			if (iCmdID == 0)
				_bSetModeDone = false;
			else if (iCmdID == 4)
				_bSetRestartStreamingDone = false;
			else if (iCmdID == 1)
				_bReadPlaying = false;
			// The failure code is little-endian in bytes 0..1, e.g. bytes C0 FF give 0xFFC0.
			int iStatus = (datas[0]&0xFF) + ((datas[1]&0xFF)<<8);
			switch (iStatus)
			{
				case 0xFFC0:
				case 0xFFC1:
					{
						_bSetModeDone = false;
						_bSetRestartStreamingDone = false;
						_bReadPlaying = false;
						
						// The connect button is scheduled only when no connect thread is running.
						if (mConnectThread == null || mConnectThread.isRunning() == false)
						{
							mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
							mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 2000);
						}
					}
					break;
			}
		}
	}

	/**
	 * Writes data from the start of the file, creating it when missing; errors are only logged.
	 */
	public void writeFile(String sPath, byte data[]) {
		RandomAccessFile fos = null;
		try {
			File file = new File(sPath);
			file.createNewFile();
			fos = new RandomAccessFile(file, "rw");
			fos.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole file into a new array; returns null when the file cannot be opened, and logs
	 * any error.
	 */
	public byte[] readFile(String path) {
		int len = 0;
		byte buffer[] = null;
		RandomAccessFile stream = null;
		try {
			stream = new RandomAccessFile(new File(path), "r");
			len = (int) stream.length();
			buffer = new byte[len];
			stream.readFully(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return buffer;
	}


	/**
	 * Waits for the process on its own thread so the caller can bound the wait with join; exit
	 * stays null until waitFor returns.
	 */
	static class Worker extends Thread {

	    private final Process process;
	    private Integer exit;

	    private Worker(Process process) {
	        this.process = process;
	    }

	    public void run() {
	        try {
	            exit = process.waitFor();
	        } catch (InterruptedException ignore) {
	            return;
	        }
	    }
	}

	/**
	 * Runs a command and returns its exit code if it ends within timeoutMillis, otherwise throws
	 * TimeoutException. The process is destroyed in every case by finally; an interrupt of the
	 * caller interrupts the worker and is raised again. Callers pass a single ping with 1500 ms,
	 * where 0 means a reply.
	 */
	public static int executeCommandLine(String cmdline, long timeoutMillis)
	        throws IOException, InterruptedException, TimeoutException {

	    Process process = Runtime.getRuntime().exec(cmdline);
	    Worker worker = new Worker(process);
	    worker.start();
	    try {
	        worker.join(timeoutMillis);
	        if (worker.exit != null)
	            return worker.exit;
	        else
	            throw new TimeoutException();
	    } catch (InterruptedException ex) {
	        worker.interrupt();
	        Thread.currentThread().interrupt();
	        throw ex;
	    } finally {
	        process.destroy();
	    }
	}

	/**
	 * Finds a reachable camera address and connects, then hands over to startPrevView on the main
	 * thread or shows the matching help dialog. mbNewDevice picks between joining a camera Wi-Fi
	 * network and reusing known addresses; mbExit, set by stopThread, is checked at each wait so a
	 * stopped thread skips the rest.
	 */
	class ConnectThread extends Thread
	{
		private boolean mbRunning = false;
		private boolean mbExit = false;
		private boolean mbNewDevice = false;
		public void run()
		{
			mbRunning = true;
			mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
			Message.obtain(mHandler, HANDEL_UPDATE_CONNECTUI, 1, 0).sendToTarget();
			HashMap<String, String> dmap= new HashMap<String, String>();
			boolean bSuccess = false;
			String sServerAddr = null;
			// New-device branch: switch the phone from hotspot to Wi-Fi, join a camera network
			// unless already on one, then use the gateway of that network as the camera address.
			if (mbNewDevice || mbExit)
			{
				if (!mbExit)
				{
					if (WiFiManager.isWiFiApEnabled(mActivity))
					{
						WiFiManager.closeWiFiAp(mActivity);
					}
					if (!WiFiManager.isWiFiEnabled(mActivity))
					{
						WiFiManager.openWiFi(mActivity);
					}

					// Waits up to 3 s (30 checks at 100 ms) for Wi-Fi to come on.
					for (int count = 30; count > 0; --count)
					{
						if (mbExit)
							break;
						if (!WiFiManager.isWiFiEnabled(mActivity))
						{
							try
							{
								Thread.sleep(100);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						else 
						{
							break;
						}
					}

					String ssid = "";
					ssid = WiFiManager.getSSID(mActivity);
					// Precedence makes this: no SSID, or (not on a network with the camera prefix
					// and Wi-Fi on).
					if (TextUtils.isEmpty(ssid) || !ssid.startsWith("TWZ_DVR") && WiFiManager.isWiFiEnabled(mActivity))
					{
						int i = 0;
						WiFiManager.scanWifiList(mActivity);
						List<ScanResult> sr = WiFiManager.getWifiList(mActivity);
						// Polls scan results up to 10 times at 400 ms, about 4 s, until the list
						// is non-empty.
						for (int count = 10; count > 0; --count)
						{
							if (mbExit)
								break;
							if (sr.size() == 0)
							{
								try
								{
									Thread.sleep(400);
								} catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							else 
							{
								break;
							}
							sr = WiFiManager.getWifiList(mActivity);
						}
						for (i = 0; i < sr.size(); ++i)
						{
							if (mbExit)
								break;
							ScanResult sl = sr.get(i);
							if (!TextUtils.isEmpty(sl.SSID) && sl.SSID.startsWith("TWZ_DVR"))
							{
									dmap.put(sl.SSID,sl.SSID);
							}
						}
						if (dmap.size() > 0)
						{
							// Joins only the first matching network, since the loop breaks after
							// it; it waits up to 16 checks at 200 ms for the phone to report it,
							// then one more second.
							for (Map.Entry entry : dmap.entrySet())
							{
								final String wifiname = (String)entry.getKey();
								if (!TextUtils.isEmpty(wifiname))
						    	{
		    	    	    		String name = wifiname;
		    	    	    		String password = "123456789";
									WiFiManager.addWiFiNetwork(mActivity, name, password, WiFiManager.WifiSecurityType.WIFICIPHER_WPA);
									String ssid1;
									for (int count = 15; count >= 0; --count)
									{
										if (mbExit)
											break;
										ssid1 = WiFiManager.getSSID(mActivity);
										if (!wifiname.equals(ssid1))
										{
											try
											{
												Thread.sleep(200);
											} catch (InterruptedException e)
											{
												e.printStackTrace();
											}
										}
										else 
										{
											break;
										}
									}
									try
									{
										Thread.sleep(1000);
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									break;
						    	}
							}
						}
					}
				}
				
				if (!mbExit)
				{
					if (WiFiManager.isWiFiEnabled(mActivity))
					{
						WifiManager wm = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);  
			            WifiInfo wi= wm.getConnectionInfo();  
			            // The address is derived only while the link is obtaining an address or
			            // connected; otherwise the fixed fallback address is used.
			            if (wi != null && (WifiInfo.getDetailedStateOf(wi.getSupplicantState()) == NetworkInfo.DetailedState.OBTAINING_IPADDR
			            		|| WifiInfo.getDetailedStateOf(wi.getSupplicantState()) == NetworkInfo.DetailedState.CONNECTED))
			            {
			            	int ipAddress = wi.getIpAddress();  
			            	if(ipAddress > 0)
			            	{
			            		// On little-endian devices the int's bytes are reversed before
			            		// splitting, so the first byte of the array is the first octet;
			            		// e.g. a.b.c.d yields a.b.c.1.
			            		if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))  
				            	{  
				                    ipAddress = Integer.reverseBytes(ipAddress);  
				                }  
				            	byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();  
				            	// The device acts as the gateway (.1) of the joined network
				            	sServerAddr = (ipByteArray[0] & 0xFF) + "." + (ipByteArray[1] & 0xFF) + "." + (ipByteArray[2] & 0xFF) + ".1";
			            	}
			            	else 
			            	{
			            		sServerAddr = "192.168.25.1";
							}
			            }
			            else 
			            {
			            	sServerAddr = "192.168.25.1";
						}
					}
					else 
					{
						sServerAddr = null;
					}
					
					// Up to three pings of 1.5 s each; the first that exits with 0 marks success.
					if (!TextUtils.isEmpty(sServerAddr))
					{
						int iCount = 3;
						while(!mbExit && !bSuccess && iCount-- > 0)
						{
							try
							{
								int status;
								try {
									status = executeCommandLine("ping -c 1 " + sServerAddr, 1500);
								} catch (TimeoutException e) {
									e.printStackTrace();
									status = -1;// timeout
								}
								if (status == 0)
								{
									bSuccess = true;
								}
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			else 
			{
				// Known-device branch: broadcast ACTION_UPDATE_EXECIP, wait 300 ms, then ping the
				// saved address. Failing that, a single known device is accepted without a ping,
				// several go into dmap, and with the hotspot on each hotspot client is pinged.
				if (!mbExit)
				{
					Intent intent = new Intent("com.britelix.ucam_phone.device.gpcam.ACTION_UPDATE_EXECIP");
					mActivity.sendBroadcast(intent);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sServerAddr = AppPreference.get().getServerAddr();
					if (!TextUtils.isEmpty(sServerAddr))
					{
						int iCount = 3;
						while(!mbExit && !bSuccess && iCount-- > 0)
						{
							try
							{
								int status;
								try
								{
									status = executeCommandLine("ping -c 1 " + sServerAddr, 1500);
								} catch (TimeoutException e) {
									e.printStackTrace();
									status = -1;// timeout
								}
								if (status == 0)
								{
									bSuccess = true;
								}
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
					}
					
					// The saved address did not answer, so the wrapper's device list is tried
					// next.
					if (!bSuccess)
					{
						HashMap<String, String> list;
						list = CamWrapper.getComWrapperInstance().getDeviceList();
						if (list.size() > 0)
						{
							if (list.size() == 1)
							{
								for (Map.Entry<String, String> entry : list.entrySet())
						        {
									sServerAddr = entry.getValue();
									bSuccess = true;
									break;
								}
							}
							else if (list.size() > 1)
							{
								for (Map.Entry<String, String> entry : list.entrySet())
						        {
									dmap.put(entry.getKey(), entry.getValue());
								}
							}
						}
						
						// Still no address: refresh the hotspot client list and ping each client,
						// keeping those that answer.
						if (TextUtils.isEmpty(sServerAddr))
						{
							if (WiFiManager.isWiFiApEnabled(mActivity))
							{
								WiFiManager.updateHotIpList();
								for (Map.Entry<String, String> entry : WiFiManager.getHotIpList().entrySet())
						        {
									if (mbExit)
										break;
									String key = entry.getKey();
									String value = entry.getValue();
									try
									{
										int status;
										try {
											status = executeCommandLine("ping -c 1 " + value, 1500);
										} catch (TimeoutException e) {
											status = -1;//timeout
											e.printStackTrace();
										}
										if (status == 0)
										{
											dmap.put(key, value);
										}
									} catch (UnknownHostException e)
									{
										e.printStackTrace();
									} catch (IOException e)
									{
										e.printStackTrace();
									} catch (InterruptedException e)
									{
										e.printStackTrace();
									}
						        }
								
								
								// Among responders a bound device wins; an unbound one is used
								// only when it is the sole responder.
								if (dmap.size() > 0)
								{
									for (Map.Entry entry : dmap.entrySet())
									{
										String key = (String)entry.getKey();
										if (GPCamBindPreference.get().exist(key))
										{
											sServerAddr = dmap.get(key);
											bSuccess = true;
											break;
										}
									}
									if (TextUtils.isEmpty(sServerAddr) && dmap.size() == 1)
									{
										for (Map.Entry<String, String> entry : dmap.entrySet())
								        {
											sServerAddr = entry.getValue();
											bSuccess = true;
											break;
										}
									}
								}
							}
						}
					}
				}
			}

			// Connects only after a successful probe and when not stopped.
			if (bSuccess && !TextUtils.isEmpty(sServerAddr))
			{
				if (!mbExit)
				{
					CamWrapper.getComWrapperInstance().setStreamingIp(sServerAddr);
					CamWrapper.getComWrapperInstance().GPCamConnectToDevice(sServerAddr, 8081);
				}
			}
			
			int status;
			// Status loop in 200 ms steps: 0, 1, 3 and 4 each spend one of 20 credits, about 4 s;
			// 4 also sends the hotspot MAC; 5 and 10 fail at once; 2 sends time and status queries
			// and ends with success.
			int iConnectTime = 20;
			while(!mbExit && bSuccess)
			{
				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				status = CamWrapper.getComWrapperInstance().GPCamGetStatus();

				switch (status)
				{
		        case 0:
		        case 1:
		            --iConnectTime;
				    break;
		        case 2:
				    CamWrapper.getComWrapperInstance().SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(mActivity));
		            CamWrapper.getComWrapperInstance().GPCamGetStatus();
		            CamWrapper.getComWrapperInstance().GPCamSendTime();
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
		            CamWrapper.getComWrapperInstance().GPCamSendGetXTStatus();
		            break;
		        case 3:
		            --iConnectTime;
				    break;
		        case 4:
		            --iConnectTime;
		            String sMac = WiFiManager.getWiFiApMac();
		            CamWrapper.getComWrapperInstance().GPCamSendPutMac(sMac);
				    break;
		        case 5:
		            iConnectTime = -10;
		            break;
		        case 10:
		            iConnectTime = 0;
		            break;
				default:
		            break;
				}
				
				if (iConnectTime <= 0)
				{
					bSuccess = false;
					break;
				}
				
				if (2 == status)
				{
					bSuccess = true;
					break;
				}
			}
			
			// Failure: known addresses are forgotten and, after 1.5 s, the connect button returns;
			// the follow-up dialog depends on the branch and is skipped if the frame has paused.
			if (!bSuccess)
			{
				CamWrapper.getComWrapperInstance().clearDeviceList();
				WiFiManager.cleanHotIpList();
				AppPreference.get().setServerAddrPort("", "", "");
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
				mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);

				// New device: offer the scanned camera networks.
				if (mbNewDevice)//new device
				{
					mHandler.post(new Runnable()
					{
						
						@Override
						public void run() 
						{
							if (mPause)
								return ;
							showWiFiListDialog(dmap);
						}
					});
				}
				else
				{
					// Hotspot on: let the user pick when several clients answered, otherwise ask
					// them to wait.
					if (WiFiManager.isWiFiApEnabled(mActivity))
					{
						mHandler.post(new Runnable()
						{
							
							@Override
							public void run() 
							{
								if (mPause)
									return ;
								if (dmap.size() > 1)
								{
									showWiFiApListDialog(dmap);
								}else {
									Toast.makeText(mActivity, R.string.client_conn_wait, Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (mPause)
									return ;
								// Hotspot off: with no recorded device, offer binding in add mode
								// or the hotspot tip; with one, ask to turn the hotspot on.
								if(TextUtils.isEmpty(AppPreference.get().getGpCamLastDevice())){
									if(mbShowAddDevice)
										showBindDeviceDialog();
									else
										showHotSettingTip();
								}
								else {
									showOpenWifiApDialog();
								}
							}
						});
					}
				}
			}
			else 
			{
				if (!mbExit)
				{
					Log.e("Hz", sServerAddr + " success");
					// Success: the address is saved for the next known-device connect.
					AppPreference.get().setServerAddrPort("", sServerAddr, "8081");
					mHandler.post(new Runnable() 
					{
						
						@Override
						public void run() 
						{
							if(mPause)
								return ;
							// If the camera is still at status 2 when this runs, preview starts
							// and the candidate lists are cleared; otherwise it is handled like a
							// failure on the main thread.
							if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2)
							{
								startPrevView(mbNewDevice);
								CamWrapper.getComWrapperInstance().clearDeviceList();
								WiFiManager.cleanHotIpList();
							}
							else 
							{
								CamWrapper.getComWrapperInstance().clearDeviceList();
								WiFiManager.cleanHotIpList();
								mHandler.removeMessages(HANDEL_UPDATE_CONNECTUI);
								mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CONNECTUI, 500);
								if (dmap.size() > 1)
								{
									showWiFiApListDialog(dmap);
								}
								else
								{
									Toast.makeText(mActivity, R.string.client_conn_wait, Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				}
			}
			// Whatever the outcome, the device poll resumes after 3 s and isRunning turns false.
			mHandler.removeMessages(HANDEL_UPDATE_CHECK_DEVICE);
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_CHECK_DEVICE, 3000);
			mbRunning = false;
		}
		
		public boolean isRunning() 
		{
			return mbRunning;
		}
		
		/**
		 * Only sets the flag; a running step such as a ping finishes before the thread sees it.
		 */
		public void stopThread() 
		{
			mbExit = true;
		}
		
		/**
		 * Call once per instance, since a Thread starts only once; connectGPCamServer creates a
		 * new ConnectThread each time.
		 */
		public void startThread(boolean newDevice) 
		{
			mbExit = false;
			mbNewDevice = newDevice;
			start();
		}
	}

	/**
	 * Clears both support flags, then asks the server with the device ID; only a JSON reply with
	 * code 1 sets them from sp1080 and spuploadpic and returns true. It makes a network request,
	 * so parsegetStatus calls it from a background thread.
	 */
	public boolean getSupportFunction()
	{
		String deviceId = CamWrapper.getComWrapperInstance().getDeviceId();
		if (!TextUtils.isEmpty(deviceId) && WiFiManager.isNetworkAvailable(mActivity))
		{
			AppPreference.get().setSupport1080(false);
			AppPreference.get().setSupportUploadpic(false);

			Map<String, String> paramsCheckLogin = new HashMap<String, String>();
			paramsCheckLogin.put("device_id", deviceId);
			String sResult = HttpUtils.submitText("http://service.example/api/new/support_function.php", paramsCheckLogin);

			int nCode = 0;
			// Replies of four characters or fewer are treated as empty and leave the code at 0.
			if (!TextUtils.isEmpty(sResult) && sResult.length() > 4)
			{
				try {
					JSONObject jsonObject = new JSONObject(sResult);
					nCode = jsonObject.optInt("code");
					if (nCode == 1)
					{
						AppPreference.get().setSupport1080(jsonObject.optInt("sp1080") == 1);
						AppPreference.get().setSupportUploadpic(jsonObject.optInt("spuploadpic") == 1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (nCode == 1)
				return true;
		}
		return false;
	}

	/**
	 * Only while resumed and online: sends the user and device to the server and caches the reply
	 * to voice_check.json when its code is 1, leaving the old cache otherwise.
	 */
	public void getVoiceAuthority()
	{
		String deviceId = CamWrapper.getComWrapperInstance().getDeviceId();
		if (!TextUtils.isEmpty(deviceId) && WiFiManager.isNetworkAvailable(mActivity) && mPause == false)
		{
			final String strPathVoice = MainUtils.getCachePath(mActivity) + "/voice_check.json";

			Map<String, String> paramsCheckLogin = new HashMap<String, String>();
			paramsCheckLogin.put("username", AppPreference.get().getUserName());
			paramsCheckLogin.put("usertoken", AppPreference.get().getUserToken());
			paramsCheckLogin.put("deviceid", deviceId);
			String sResult = HttpUtils.submitText("http://service.example/api/2020/voice_check.php", paramsCheckLogin);

			if (!TextUtils.isEmpty(sResult) && sResult.length() > 4)
			{
				try {
					JSONObject jsonObject = new JSONObject(sResult);
					int code = jsonObject.optInt("code");
					if (code == 1)
					{
						MainUtils.saveJsonText(strPathVoice, sResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds account info from the cached userinfo.json. It returns null when the text is missing
	 * or shorter than 5 characters. If author_name or author_avatar is missing, the getString call
	 * throws and the partly filled object is returned. Numeric fields fall back to 0 and volume to
	 * empty when absent or malformed.
	 */
	public ForumUserInfo getUserinfo() {
		String strPathInfo = MainUtils.getCachePath(mActivity) + "/userinfo.json";
		String jsonStringInfo = MainUtils.getJsonText(strPathInfo);
		if (jsonStringInfo == null || jsonStringInfo.length() < 5)
			return null;

		ForumUserInfo info = null;


		try {
			info = new ForumUserInfo();
			info.mUserID = AppPreference.get().getUserId();
			JSONObject indexRoot = new JSONObject(jsonStringInfo);
			info.mUserName = indexRoot.getString("author_name");

			String userImageUrl = indexRoot.getString("author_avatar");

			if (!userImageUrl.isEmpty()) {
				// An https avatar link is rewritten to http before it is stored.
				if (userImageUrl.startsWith("https"))
					userImageUrl = userImageUrl.replace("https", "http");
				info.setUserImageUrl(mActivity, userImageUrl);
			}

			try {
				info.mPostNum = Integer.valueOf(indexRoot.getString("post_number"));
			} catch (Exception e) {
				info.mPostNum = 0;
			}
			try {
				info.mFollowerNum = Integer.valueOf(indexRoot.getString("follower_number"));
			} catch (Exception e) {
				info.mFollowerNum = 0;
			}
			try {
				info.mFollowingNum = Integer.valueOf(indexRoot.getString("following_number"));
			} catch (Exception e) {
				info.mFollowingNum = 0;
			}
			try {
				info.mLikeNum = Integer.valueOf(indexRoot.getString("like_number"));
			} catch (Exception e) {
				info.mLikeNum = 0;
			}
			try {
				info.mTipNum = Integer.valueOf(indexRoot.getString("tips_number"));
			} catch (Exception e) {
				info.mTipNum = 0;
			}
			try {
				info.mVolumeSize = indexRoot.getString("volume");
			} catch (Exception e) {
				info.mVolumeSize = "";
			}

			if (indexRoot.has("count_size")) {
				try {
					info.mTotalSize = indexRoot.getString("count_size");
				} catch (Exception e) {
					info.mVolumeSize = "";
				}
			}
			if (indexRoot.has("volume_id")) {
				try {
					info.mVolumeID = indexRoot.getString("volume_id");
				} catch (Exception e) {
					info.mVolumeSize = "";
				}
			}
			if (indexRoot.has("volume_time")) {
				try {
					info.mVolumeTime = indexRoot.getString("volume_time");
				} catch (Exception e) {
					info.mVolumeSize = "";
				}
			}
			if (indexRoot.has("current_size")) {
				try {
					info.mUsedSize = indexRoot.getString("current_size");
				} catch (Exception e) {
					info.mUsedSize = "0";
				}
			}

			try {
				info.mWorksNum = Integer.valueOf(indexRoot.getString("post_public_number"));
			} catch (Exception e) {
				info.mWorksNum = 0;
			}
			try {
				info.mCloudNum = Integer.valueOf(indexRoot.getString("post_private_number"));
			} catch (Exception e) {
				info.mCloudNum = 0;
			}

			return info;
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return info;
	}
}
