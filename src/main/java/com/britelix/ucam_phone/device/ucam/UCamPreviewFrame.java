/*
 * Runs the live camera preview screen. It connects to the camera through the shared UCamClient
 * singleton, shows the camera's video in a GL view next to a map of the phone's location, and
 * saves snapshots and short MP4 clips from the streamed frames. Connecting happens in stages:
 * ConnectThread tries the address stored in AppPreference, and on failure a
 * ScanUCamServerAsyncTask broadcasts over UDP, stores a server that answers and starts
 * ConnectThread again. A scanned QR code can also supply the address. Worker threads and
 * UCamClient callbacks hand their view changes to mHandler. The owner must call createFrame first,
 * then resumeFrame and pauseFrame with the fragment's lifecycle, and destoryFrame at the end,
 * because most methods rely on mFragment and the views that createFrame binds.
 */
package com.britelix.ucam_phone.device.ucam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.google.zxing.client.android.CaptureActivity;
import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.carcamera.ucamclient.UCamGLView;
import com.britelix.ucam_phone.DeviceUCamFragment;
import com.britelix.ucam_phone.MainTabActivity;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabDeviceFragment;
import com.britelix.ucam_phone.device.DeviceBeginFrame.ServerInfo;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.utils.WiFiManager.WifiSecurityType;
import com.britelix.video.VideoRecorder;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UCamPreviewFrame extends LinearLayout implements View.OnClickListener, UCamClient.UCamClientStatusCallback {

	private static final String TAG = "Hz-TabUCamFrame";
	
	/**
	 * Message codes handled by mHandler; callbacks and worker threads send these instead of
	 * changing views themselves.
	 */
	private static final int HANDEL_UPDATE_BEGIN = 2;
	private static final int HANDEL_UPDATE_READY = 3;
	private static final int HANDEL_UPDATE_NETSTATUS = 4;
	private static final int HANDEL_UPDATE_END = 5;
	private static final int HANDEL_UPDATE_STATUS = 6;
	private static final int HANDEL_UPDATE_RECTIME = 7;
	private static final int HANDEL_UPDATE_RECORD = 8;
	private static final int HANDEL_UPDATE_RECORD_SAVE = 9;

	/**
	 * Item ids for the settings popup; which items are offered depends on whether the client is
	 * started.
	 */
	private static final int MENU_NETPORT = 5;
	private static final int MENU_VIDEOMODE = 4;
	private static final int MENU_QRCODE = 1;
	private static final int MENU_EXITCAM = 3;
	private static final int MENU_CONNECTCAM = 2;

	/**
	 * Border and fill colours of the circle drawn around the phone's own location on the map.
	 */
	private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
	private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

	/**
	 * Added to the video mode times ten to form the TCP_USER_VIDEMODE argument, e.g. mode 1 gives
	 * 1 * 10 + 2 = 12.
	 */
	private static final int MODE_USED = 2;

	private DeviceUCamFragment mFragment;
	private MapView mMapView;
	private AMap mAMap;
	private TextView mRecordTime;
	private ImageView mNetStaus;
	private ProgressBar mVideoProgress;
	/**
	 * Most recent phone location from the map; it stays null until the first fix, so the locate
	 * button does nothing before then.
	 */
	private LatLng latLng;
	/**
	 * Centre of the map after the last camera move.
	 */
	private LatLng mCenterLatLng = null;
	/**
	 * While true, each location fix recentres the map; a touch on the map clears it and the locate
	 * button sets it again.
	 */
	private boolean followMove = true;

	private ImageView mbtSettings;
	private UCamGLView mCamGLView;

	/**
	 * Screen-bright wake lock held from createFrame until destoryFrame; null when not held.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Set when a QR code has supplied a server, so that the next resumeFrame skips its own
	 * automatic connect; resumeFrame clears it again.
	 */
	private boolean mbQrcodeResult = false;

	/**
	 * Applies the UI change asked for by each message code on the handler's own thread. Most cases
	 * read the current UCamClient or recording state; NETSTATUS, RECTIME and RECORD_SAVE use arg1
	 * and arg2 instead.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDEL_UPDATE_STATUS:
				// The switch control is shown only for a two-camera device, and its selected state
				// marks that the front camera is not in use.
				if (UCamClient.get().isDoubleCamera()) {
					findViewById(R.id.ucam_switch_ll).setVisibility(View.VISIBLE);
					ImageView imageView = (ImageView) findViewById(R.id.ucam_switch);
					if (UCamClient.get().isFrontCamera()) {
						imageView.setSelected(false);
					} else {
						imageView.setSelected(true);
					}
				} else {
					findViewById(R.id.ucam_switch_ll).setVisibility(View.GONE);
				}

				// Size buckets: a negative value or zero hides the icon; e.g. 15000 falls in
				// 10240..20479 and shows ic_sd_16, and anything from 71680 up shows ic_sd_128.
				int size = UCamClient.get().getSDSize();
				ImageView imageView = (ImageView) findViewById(R.id.ucam_sd_size);
				if (size > -1) {
					if (size == 0) {
						imageView.setVisibility(View.GONE);
					} else if (size > 0 && size < 10240) {
						imageView.setImageResource(R.drawable.ic_sd_8);
						imageView.setVisibility(View.VISIBLE);
					} else if (size >= 10240 && size < 20480) {
						imageView.setImageResource(R.drawable.ic_sd_16);
						imageView.setVisibility(View.VISIBLE);
					} else if (size >= 20480 && size < 40960) {
						imageView.setImageResource(R.drawable.ic_sd_32);
						imageView.setVisibility(View.VISIBLE);
					} else if (size >= 40960 && size < 71680) {
						imageView.setImageResource(R.drawable.ic_sd_64);
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setImageResource(R.drawable.ic_sd_128);
						imageView.setVisibility(View.VISIBLE);
					}
				} else {
					imageView.setVisibility(View.GONE);
				}
				break;
			case HANDEL_UPDATE_BEGIN:
				break;
			case HANDEL_UPDATE_READY:
				// Sent once the connection is ready: video mode, view status request and user
				// sync, spaced by 100 ms sleeps that hold this handler's thread for about 200 ms
				// in total.
				UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE,
						AppPreference.get().getVideoMode() * 10 + MODE_USED);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIEWSTATUS, 0, null);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The user record goes out as data type 2, with name, token and city joined by
				// single spaces; the reply arrives through onUpdateUserStatus.
				UCamClient.get()
						.sendCmdData(UCamClient.TCP_USER_SYNCUSER, 2,
								AppPreference.get().getUserName() + " " + AppPreference.get().getUserToken() + " "
										+ AppPreference.get().getUserCity());
				break;
			case HANDEL_UPDATE_END:
				// The connection ended, so any clip in progress is stopped and the connect button
				// is offered again.
				stopRecord();
				findViewById(R.id.ucam_connect_provressBar).setVisibility(View.GONE);
				findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
				break;
			case HANDEL_UPDATE_NETSTATUS:
				// arg1 is the level passed to onNetStatus: 3 and 4 share the top icon, 0 hides the
				// indicator, 100 stops the client and leaves the frame, and any other value such
				// as -1 or 5 shows ic_net_0.
				switch (msg.arg1) {
				case 4:
				case 3:
					mNetStaus.setImageResource(R.drawable.ic_net_3);
					if (mNetStaus.getVisibility() != View.VISIBLE) {
						mNetStaus.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					mNetStaus.setImageResource(R.drawable.ic_net_2);
					if (mNetStaus.getVisibility() != View.VISIBLE) {
						mNetStaus.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					mNetStaus.setImageResource(R.drawable.ic_net_1);
					if (mNetStaus.getVisibility() != View.VISIBLE) {
						mNetStaus.setVisibility(View.VISIBLE);
					}
					break;
				case 0:
					mNetStaus.setVisibility(View.INVISIBLE);
					break;
				case 100:
					if (UCamClient.get().isStarted()) {
						UCamClient.get().stopClient();
					}
					exitPreviewFrame();
					break;
				default:
					mNetStaus.setImageResource(R.drawable.ic_net_0);
					if (mNetStaus.getVisibility() != View.VISIBLE) {
						mNetStaus.setVisibility(View.VISIBLE);
					}
					break;
				}
				break;
			case HANDEL_UPDATE_RECTIME:
				// arg1 0 hides the timer and drops any pending ticks; arg1 1 shows arg2 seconds
				// and schedules the next tick.
				if (msg.arg1 == 0) {
					mRecordTime.setVisibility(View.GONE);
					mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
				} else if (msg.arg1 == 1) {
					int s = msg.arg2;
					// Clip length is capped: the tick carrying 16 stops recording, which, with
					// ticks 1100 ms apart, comes about 17.6 s after the tick carrying 0 that
					// takeRecord sends.
					if (s > 15) {
						stopRecord();
					} else {
						mRecordTime.setText(getResources().getString(R.string.ucam_recording) + ": "
								+ MainUtils.makeTimeString(getContext(), s));
						if (mRecordTime.getVisibility() != View.VISIBLE) {
							mRecordTime.setVisibility(View.VISIBLE);
						}

						// Each tick is 1100 ms apart, so the shown seconds run slightly slower
						// than real time.
						Message message = Message.obtain();
						message.what = HANDEL_UPDATE_RECTIME;
						message.arg1 = 1;
						message.arg2 = s + 1;
						mHandler.sendMessageDelayed(message, 1100);
					}
				}
				break;
			case HANDEL_UPDATE_RECORD:
				// Keeps both record buttons, portrait and landscape, in step with mbRecordRuuning.
				if (isRecord()) {
					findViewById(R.id.ucam_takevideo).setSelected(true);
					findViewById(R.id.ucam_takevideo_land).setSelected(true);
				} else {
					findViewById(R.id.ucam_takevideo).setSelected(false);
					findViewById(R.id.ucam_takevideo_land).setSelected(false);
				}
				break;
			case HANDEL_UPDATE_RECORD_SAVE:
				// Mirrors VideoRecorder save progress: type 0 sets the maximum and shows the bar,
				// 1 updates it, and 2 sets the final value and hides it.
				if (msg.arg1 == 0) {
					mVideoProgress.setMax(msg.arg2);
					mVideoProgress.setProgress(0);
					mVideoProgress.setVisibility(View.VISIBLE);
				} else if (msg.arg1 == 1) {
					mVideoProgress.setProgress(msg.arg2);
				} else if (msg.arg1 == 2) {
					mVideoProgress.setProgress(msg.arg2);
					mVideoProgress.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	public UCamPreviewFrame(Context context) {
		super(context);
	}

	public UCamPreviewFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UCamPreviewFrame(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	/**
	 * Only the first call acquires; later calls do nothing while mWakeLock is held. It needs
	 * mFragment, so it runs only after createFrame has set it.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) mFragment.getActivity().getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
		}
	}

	/**
	 * Releases the lock and forgets it, so a later acquireWakeLock can take a new one.
	 */
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Must run before any other method: it stores the fragment, binds views and click listeners,
	 * sets up the map, lays out for portrait and takes the wake lock. The GL view starts hidden
	 * and is shown by resumeFrame.
	 */
	public void createFrame(DeviceUCamFragment fragment, Bundle savedInstanceState) {
		mFragment = fragment;

		mCamGLView = (UCamGLView) findViewById(R.id.ucamglview);
		mCamGLView.setVisibility(View.GONE);

		mNetStaus = (ImageView) findViewById(R.id.ucam_netstatus);
		mRecordTime = (TextView) findViewById(R.id.ucam_record);

		findViewById(R.id.ucam_gps_dw).setOnClickListener(this);
		findViewById(R.id.ucam_file_enter_ll).setOnClickListener(this);
		findViewById(R.id.ucam_takepicture_ll).setOnClickListener(this);
		findViewById(R.id.ucam_takepicture_land).setOnClickListener(this);
		findViewById(R.id.ucam_takevideo_ll).setOnClickListener(this);
		findViewById(R.id.ucam_takevideo_land).setOnClickListener(this);
		findViewById(R.id.ucam_switch_ll).setOnClickListener(this);
		findViewById(R.id.ucam_view_land).setOnClickListener(this);
		findViewById(R.id.ucam_view_porait).setOnClickListener(this);

		mbtSettings = (ImageView) findViewById(R.id.ucam_settings);
		mbtSettings.setOnClickListener(this);

		mVideoProgress = (ProgressBar) findViewById(R.id.ucam_save_progressBar);

		findViewById(R.id.ucam_back).setOnClickListener(this);
		findViewById(R.id.ucam_connect_buttom).setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.ucam_bmapView);
		// The MapView needs each lifecycle call passed on to it: onCreate here, then onResume,
		// onPause, onSaveInstanceState and onDestroy in the matching methods below.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();
		mAMap.getUiSettings().setZoomControlsEnabled(false);
		mAMap.getUiSettings().setMyLocationButtonEnabled(false);
		// Shows the phone's own location with a custom icon and a coloured accuracy circle; the
		// built-in location button is turned off because ucam_gps_dw does that job.
		mAMap.setMyLocationEnabled(true);

		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationType(2);
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.navi_map_gps_locked));

		myLocationStyle.strokeColor(STROKE_COLOR);// 设置圆形的边框颜色
		myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
		myLocationStyle.radiusFillColor(FILL_COLOR);

		mAMap.setMyLocationStyle(myLocationStyle);

		// Each fix is kept in latLng; the camera follows it at zoom 12 only while followMove is
		// true.
		mAMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				latLng = new LatLng(latitude, longitude);
				if (followMove) {
					mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
				}
			}
		});
		// Any touch on the map stops following, so the user can pan freely.
		mAMap.setOnMapTouchListener(new AMap.OnMapTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				followMove = false;
			}

		});
		// Every camera move stores the new centre as floats, and that saved point is where the map
		// opens next time.
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				mCenterLatLng = cameraPosition.target;
				if (cameraPosition.target != null) {
					AppPreference.get().saveLastGps((float) cameraPosition.target.latitude,
							(float) cameraPosition.target.longitude);
				}
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
			}
		});
		// Opens at the last saved centre instead of waiting for a location fix.
		mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(AppPreference.get().getLastGpsLat(), AppPreference.get().getLastGpsLon()),
				12));

		// Starts in portrait; later layout changes come only through updateOrientation.
		updateOrientation(Configuration.ORIENTATION_PORTRAIT);
		acquireWakeLock();
	}

	public void onSaveInstanceState(Bundle outState) {
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Drops pending timer ticks so none arrive after the map is destroyed, then releases the wake
	 * lock.
	 */
	public void destoryFrame() {
		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		mMapView.onDestroy();
		releaseWakeLock();
	}

	/**
	 * Stops connection work and any recording, stops the preview, sends video mode -1 to the
	 * camera, detaches this frame from the UCamClient callbacks and locks portrait. The client
	 * connection itself is not stopped here, which lets resumeFrame take it up again.
	 */
	public void pauseFrame() {
		if (mConnectThread != null) {
			mConnectThread.stopThread();
			mConnectThread = null;
		}
		if (mScanAsyncTask != null) {
			mScanAsyncTask.stopTask();
			mConnectThread = null;
		}
		// stopRecord only signals the recording threads; the clip finishes saving on its own
		// thread after this method returns.
		stopRecord();
		mCamGLView.stopRender();
		UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE, -1);
		mCamGLView.setVisibility(View.GONE);
		UCamClient.get().removeStatusCallback(this);
		UCamClient.get().setFileCallback(null);
		UCamClient.get().setMediaCallback(null);
		mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mMapView.onPause();
	}

	/**
	 * Takes one of two paths. If the client is already started and GPS is on, it restores the
	 * video mode, starts the client's recording if it is off, allows rotation and hides the
	 * connect controls. Otherwise it locks portrait, calls the service's switchUCamDevice and
	 * tries to connect. With GPS off, the prompt at the end is shown as well.
	 */
	public void resumeFrame() {

		boolean bGpsEnable = MainUtils.isGpsEnabled(mFragment.getActivity());

		if (UCamClient.get().isStarted() && bGpsEnable) {
			UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE,
					AppPreference.get().getVideoMode() * 10 + MODE_USED);
			if (!UCamClient.get().isRecord()) {
				UCamClient.get().startRecord();
			}
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			findViewById(R.id.ucam_connect_provressBar).setVisibility(View.GONE);
			findViewById(R.id.ucam_connect_buttom).setVisibility(View.GONE);
			UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIEWSTATUS, 0, null);
		} else {
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			MainTabActivity mainTabActivity = (MainTabActivity) mFragment.getActivity();
			// When the service is available, switchUCamDevice runs first and the thread then
			// sleeps 100 ms before the connect attempt below.
			if (mainTabActivity != null && mainTabActivity.getService() != null) {
				mainTabActivity.getService().switchUCamDevice();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// No connect is started without GPS, nor when a QR scan has already started one; the
			// QR flag is cleared either way.
			if (bGpsEnable && !mbQrcodeResult) {
				connectUCamServer(false);
			}
			mbQrcodeResult = false;
		}

		// Rendering and status callbacks restart on both paths, and HANDEL_UPDATE_RECORD refreshes
		// the record buttons in case a clip is still running.
		mCamGLView.startRender();
		mCamGLView.setVisibility(View.VISIBLE);

		UCamClient.get().addStatusCallback(this);

		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
		mMapView.onResume();

		// The dialog cannot be dismissed by touching outside it. Its button opens the location
		// settings, and only above Android M does cancelling with back also leave the preview
		// frame.
		if (!bGpsEnable) {
			AlertDialog dialog = new AlertDialog.Builder(mFragment.getActivity()).setTitle(R.string.prompt_tishi)
					.setMessage(R.string.open_gps)
					.setNeutralButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							mFragment.getActivity().startActivity(intent);
						}
					}).create();
			dialog.setCanceledOnTouchOutside(false);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						exitPreviewFrame();
					}
				});
			}
			dialog.show();
		}
	}

	/**
	 * Only the two named orientations change anything; any other value leaves the layout as it is.
	 */
	public void updateOrientation(int orientation) {
		// Landscape hides the title bar, the control bar and the map, shows the landscape control
		// bar and lets the video fill the height.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.ucam_title_bar).setVisibility(View.GONE);
			findViewById(R.id.ucam_ctrl_bar).setVisibility(View.GONE);
			findViewById(R.id.ucam_line).setVisibility(View.GONE);
			findViewById(R.id.ucam_map_frame).setVisibility(View.GONE);
			findViewById(R.id.ucam_ctrl_bar_land).setVisibility(View.VISIBLE);

			findViewById(R.id.ucam_view_land).setVisibility(View.GONE);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.ucam_video_play_bar);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			layout.setLayoutParams(params);

		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.ucam_title_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.ucam_ctrl_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.ucam_line).setVisibility(View.VISIBLE);
			findViewById(R.id.ucam_map_frame).setVisibility(View.VISIBLE);
			findViewById(R.id.ucam_ctrl_bar_land).setVisibility(View.GONE);

			findViewById(R.id.ucam_view_land).setVisibility(View.VISIBLE);

			// Portrait sizes the video at 16:9 against the shorter screen side, e.g. a 1080 x 1920
			// screen gives 1080 * 9 / 16 = 607 pixels of height.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int width = Math.min(dm.heightPixels, dm.widthPixels);
			int height = width * 9 / 16;

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.ucam_video_play_bar);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
			params.height = height;
			layout.setLayoutParams(params);
		}
	}

	/**
	 * At most one of each is tracked; connectUCamServer and scanUCamServer replace these
	 * references.
	 */
	private ConnectThread mConnectThread;
	private ScanUCamServerAsyncTask mScanAsyncTask;

	/**
	 * Connects in the background using the stored address and port. If that fails, it posts a
	 * server scan, which in turn stores an address and starts a new ConnectThread.
	 */
	class ConnectThread extends Thread {
		/**
		 * Both flags are volatile because the UI thread reads mbRunning and sets mbExit while
		 * run() executes on its own thread.
		 */
		private volatile boolean mbRunning = false;
		private volatile boolean mbExit = false;

		public void run() {
			mbRunning = true;
			// Shows the spinner and the connect button while the attempt runs.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ucam_connect_provressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
				}
			});

			boolean bStartRet = false;
			String ServerAddr = AppPreference.get().getServerAddr();
			String ServerPort = AppPreference.get().getServerPort();

			// With no stored address or port, bStartRet stays false and control goes straight to
			// scanning.
			if (!TextUtils.isEmpty(ServerAddr) && !TextUtils.isEmpty(ServerPort)) {
				if (!mbExit) {
					try {
						// A stored port that is not a number counts as a failed start.
						bStartRet = UCamClient.get().startClient(ServerAddr, Integer.parseInt(ServerPort),
								MainUtils.getDataPath(getContext()));
					} catch (NumberFormatException e) {
						bStartRet = false;
					}
				}
				if (bStartRet && !mbExit) {
					// startClient returning true is not enough: the loop waits for isStarted
					// through up to 30 checks 100 ms apart, about 3 s, or until stopThread is
					// called.
					int mCount = 30;
					while (mCount > 0 && !mbExit) {
						bStartRet = UCamClient.get().isStarted();
						if (bStartRet) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mCount--;
					}
				} else {
					bStartRet = false;
				}
			}

			// Any failure, including a stop requested during the wait, hands over to a UDP scan on
			// the handler's thread.
			if (!bStartRet) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ucam_connect_provressBar).setVisibility(View.VISIBLE);
						findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
						scanUCamServer();
					}
				});
			}

			// Posted after the failure runnable, so it hides the controls after that one has run.
			// The scan's onPreExecute runs inside that runnable and posts its own show, which runs
			// after this hide, so the spinner stays visible during a scan.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ucam_connect_provressBar).setVisibility(View.GONE);
					findViewById(R.id.ucam_connect_buttom).setVisibility(View.GONE);
				}
			});
			mbRunning = false;
		}

		public boolean isRunning() {
			return mbRunning;
		}

		public void stopThread() {
			mbExit = true;
		}

		/**
		 * Clears the stop flag and starts the thread; a Thread can be started only once, so each
		 * attempt needs a new ConnectThread.
		 */
		public void startThread() {
			mbExit = false;
			start();
		}

	}

	/**
	 * Nothing happens while the client is started. When forced, the current thread is told to stop
	 * and is replaced at once, so a server picked from a scan gets a fresh attempt. When not
	 * forced, an attempt already running is left alone and no second one starts.
	 */
	public void connectUCamServer(boolean bUdpPortForce) {
		if (UCamClient.get().isStarted()) {
			return;
		}
		if (bUdpPortForce) {
			if (mConnectThread != null) {
				mConnectThread.stopThread();
				mConnectThread = null;
			}
		} else {
			if (mConnectThread != null && mConnectThread.isRunning()) {
				return;
			}
		}
		mConnectThread = new ConnectThread();
		mConnectThread.startThread();
	}

	/**
	 * Skipped when connected or when a scan is already running; the UDP port comes from
	 * AppPreference and is chosen in showNetPortDialog.
	 */
	public void scanUCamServer() {
		if (UCamClient.get().isStarted()) {
			return;
		}
		if (mScanAsyncTask != null && mScanAsyncTask.isRunning()) {
			return;
		}
		mScanAsyncTask = new ScanUCamServerAsyncTask();
		mScanAsyncTask.execute(AppPreference.get().getUDPPort());
	}

	/**
	 * Finds camera servers on the local network. It makes sure the phone is on Wi-Fi or running a
	 * hotspot, broadcasts the serial number over UDP and collects replies, and onPostExecute then
	 * connects to one of them.
	 */
	public class ScanUCamServerAsyncTask extends AsyncTask<Integer, Integer, ArrayList<ServerInfo>> {
		/**
		 * bScanServering is set and cleared in the UI-thread callbacks; bExit is set by stopTask
		 * and read by doInBackground on the worker thread.
		 */
		private boolean bScanServering = false;
		private boolean bExit = false;

		@Override
		protected ArrayList<ServerInfo> doInBackground(Integer... arg0) {
			// Runs the Wi-Fi setup only when Wi-Fi is on but not connected, or when both Wi-Fi and
			// the hotspot are off.
			if ((WiFiManager.isWiFiEnabled(mFragment.getActivity())
					&& !WiFiManager.isWiFiConnected(mFragment.getActivity()))
					|| (!WiFiManager.isWiFiEnabled(mFragment.getActivity())
							&& !WiFiManager.isWiFiApEnabled(mFragment.getActivity()))) {

				// Turns Wi-Fi on and waits through up to 50 checks 100 ms apart, about 5 s.
				if (!WiFiManager.isWiFiEnabled(mFragment.getActivity())) {
					WiFiManager.openWiFi(mFragment.getActivity());

					int mCount = 50;
					while (!WiFiManager.isWiFiEnabled(mFragment.getActivity()) && mCount > 0) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mCount--;
					}
				}

				// Adds a known network and waits up to about 5 s for the phone to get an IP
				// address; the scan goes on whether or not an address arrives.
				WiFiManager.addLikeWiFiNetwork(mFragment.getActivity(), "sica_camap", "12345678",
						WifiSecurityType.WIFICIPHER_NOPASS);
				int mCount = 50;
				while (mCount > 0 && TextUtils.isEmpty(WiFiManager.getIpAddress(mFragment.getActivity()))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mCount--;
				}
			}

			ArrayList<ServerInfo> serverInfos = new ArrayList<ServerInfo>();
			String ipaddr = null;
			// The local address comes from the hotspot when it is on, and from Wi-Fi otherwise.
			if (WiFiManager.isWiFiApEnabled(getContext())) {
				ipaddr = WiFiManager.getWiFiApIpAddress(getContext());
			} else {
				ipaddr = WiFiManager.getWiFiIpAddress(getContext());
			}
			String broadCast = "255.255.255.255";
			if (!TextUtils.isEmpty(ipaddr)) {
				broadCast = ipaddr.substring(0, ipaddr.lastIndexOf(".") + 1) + "255";
				// As a Wi-Fi client, the .1 address of the same subnet is stored as the server
				// with a fixed port, so a later ConnectThread has an address to try even if no
				// reply comes.
				if (!WiFiManager.isWiFiApEnabled(getContext())) {
					String ipaddr_remote = ipaddr.substring(0, ipaddr.lastIndexOf(".") + 1) + "1";
					String ssid = WiFiManager.getSSID(getContext());
					AppPreference.get().setServerAddrPort(ssid, ipaddr_remote, "9500");
				}
			}
			com.britelix.carcamera.ucamclient.Log.d(TAG, "broadcast addr " + broadCast);
			int port = arg0[0];
			DatagramSocket datagramSocket = null;
			try {
				// One 1024-byte buffer is reused for every reply, so each datagram is read only up
				// to its own length.
				byte[] recvData = new byte[1024];
				DatagramPacket recvDatagramPacket = new DatagramPacket(recvData, recvData.length);
				datagramSocket = new DatagramSocket();
				// Each receive waits at most 1.5 s.
				datagramSocket.setSoTimeout(1500);

				DatagramPacket packet = new DatagramPacket(new byte[0], 0, InetAddress.getByName(broadCast), port);
				// The payload is the phone's serial number from MainUtils.getSN; the packet starts
				// empty and setData replaces its contents.
				packet.setData(MainUtils.getSN(getContext()).getBytes());
				datagramSocket.send(packet);

				// Three decrements end the loop, one for each timeout and one for each accepted
				// reply. The continue statements skip the decrement, so empty, malformed or own
				// replies do not use up a turn.
				int nCount = 3;
				while (!bExit && nCount > 0) {
					try {
						datagramSocket.receive(recvDatagramPacket);
						String strData = new String(recvData, 0, recvDatagramPacket.getLength()).trim();
						if (TextUtils.isEmpty(strData)) {
							continue;
						}
						com.britelix.carcamera.ucamclient.Log.d(TAG, "recv data " + strData);
						// Replies are comma-separated as port, SSID and an optional device id,
						// e.g. "6000,camA" gives serverport 6000 and serverssid camA.
						String[] messages = strData.split(",");
						if (messages.length < 2) {
							continue;
						}
						ServerInfo serverInfo = new ServerInfo();
						serverInfo.rmtaddr = recvDatagramPacket.getAddress().getHostAddress().toString();
						serverInfo.rmtport = recvDatagramPacket.getPort();
						serverInfo.serverssid = messages[1];
						serverInfo.serverport = messages[0];
						if (messages.length > 2) {
							serverInfo.deviceid = messages[2];
						}

						// Replies sent from the phone's own address are skipped.
						if (!TextUtils.isEmpty(ipaddr) && ipaddr.equals(serverInfo.rmtaddr)) {
							continue;
						}
						if (TextUtils.isEmpty(serverInfo.serverssid)) {
							continue;
						}
						// Quotes are stripped from the SSID before it is stored.
						serverInfo.serverssid = serverInfo.serverssid.replace("\"", "");
						serverInfos.add(serverInfo);

					} catch (SocketTimeoutException e) {
						com.britelix.carcamera.ucamclient.Log.d(TAG, "recv data one time");
					}
					nCount--;
				}
				com.britelix.carcamera.ucamclient.Log.d(TAG, "recv data finish");

				datagramSocket.close();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (datagramSocket != null) {
					datagramSocket.close();
				}
			}
			return serverInfos;
		}

		/**
		 * Runs on the UI thread, yet each UI step is posted to mHandler and so runs after this
		 * call returns. The spinner is hidden and the connect button shown even when bExit is set.
		 */
		@Override
		protected void onPostExecute(final ArrayList<ServerInfo> result) {
			super.onPostExecute(result);
			bScanServering = false;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ucam_connect_provressBar).setVisibility(View.GONE);
					findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
				}
			});

			if (bExit) {
				return;
			}

			// With several servers the user picks one from a list of "ssid ~ address" entries; a
			// single server is stored and connected to without asking; with none, a help toast is
			// shown.
			if (result != null && result.size() > 1) {

				final String[] items = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					ServerInfo info = result.get(i);
					items[i] = info.serverssid + "  ~  " + info.rmtaddr;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
						builder.setTitle("Server");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int position) {
								ServerInfo info = result.get(position);
								// Stores the choice and forces a new ConnectThread, replacing any
								// attempt still running.
								AppPreference.get().setServerAddrPort(info.serverssid, info.rmtaddr, info.serverport);
								connectUCamServer(true);
							}
						});
						builder.create().show();
					}
				});
			} else if (result != null && result.size() == 1) {
				ServerInfo info = result.get(0);
				AppPreference.get().setServerAddrPort(info.serverssid, info.rmtaddr, info.serverport);
				connectUCamServer(true);
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mFragment.getActivity(), R.string.client_connect_help1, Toast.LENGTH_LONG).show();
					}
				});

			}
		}

		/**
		 * Marks the task as running and shows the spinner; execute calls this on the calling
		 * thread before doInBackground starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bScanServering = true;
			this.bExit = false;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ucam_connect_provressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
				}
			});

		}

		/**
		 * Only the receive loop and onPostExecute check this flag, so Wi-Fi setup already under
		 * way still runs to its end.
		 */
		public void stopTask() {
			this.bExit = true;
		}

		/**
		 * True from onPreExecute until onPostExecute.
		 */
		public boolean isRunning() {
			return bScanServering;
		}
	}

	/**
	 * Pre-selects the stored UDP port in the list, or the first entry if none matches. Entries are
	 * parsed as integers, and picking one only stores it for the next scan.
	 */
	public void showNetPortDialog() {
		int check = 0;
		final String[] netports = getResources().getStringArray(R.array.net_port_list);
		for (int i = 0; i < netports.length; i++) {
			if (AppPreference.get().getUDPPort() == Integer.parseInt(netports[i])) {
				check = i;
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
		builder.setTitle(getResources().getString(R.string.ucam_netport) + " - "
				+ getResources().getString(R.string.ucam_netport_info));
		builder.setSingleChoiceItems(netports, check, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int port = Integer.parseInt(netports[which]);
				AppPreference.get().setUDPPort(port);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Broadcasts the device-frame intent with DEVICE_ADD as the device id; the receiver decides
	 * which screen comes next.
	 */
	public void exitPreviewFrame() {
		Intent intent = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
		intent.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_ADD);
		mFragment.getActivity().sendBroadcast(intent);
	}

	/**
	 * Parses a scanned code of the form ssid#address#port with an optional fourth field for
	 * security, after cutting off a fixed 22-character prefix when present. Fewer than three
	 * fields or an empty SSID shows an error toast. The network work then runs on a new thread: it
	 * joins the camera's Wi-Fi (security 1) or turns the hotspot on (security 0), waits for an IP
	 * address, stores the address and connects.
	 */
	public void analysisUCamCode(final String strCode) {
		Log.e("Hz", strCode);

		String code = strCode;
		if (!TextUtils.isEmpty(code) && code.startsWith("http://qr02.cn/D7rkwJ#")) {
			code = code.substring(22);
		}

		if (TextUtils.isEmpty(code)) {
			Toast.makeText(mFragment.getActivity(), getResources().getString(R.string.client_qrcodeerror),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final String[] list = code.split("#");
		if (list == null || list.length < 3) {
			Toast.makeText(mFragment.getActivity(), getResources().getString(R.string.client_qrcodeerror),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final String wifiname = list[0].replace("\"", "");
		if (!TextUtils.isEmpty(wifiname)) {
			// Marks a QR result so that the next resumeFrame does not start a second connect.
			mbQrcodeResult = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.ucam_connect_provressBar).setVisibility(View.VISIBLE);
					findViewById(R.id.ucam_connect_buttom).setVisibility(View.VISIBLE);
				}
			});

			new Thread() {
				public void run() {
					int security;
					// A missing or non-numeric fourth field gives -1, which skips both network
					// branches.
					if (list.length > 3) {
						try {
							security = Integer.parseInt(list[3]);
						} catch (NumberFormatException e) {
							security = -1;
						}
					} else {
						security = -1;
					}

					Log.e("Hz", "wifiname " + wifiname);
					if (security == 1) {
						String localwifiname = WiFiManager.getSSID(mFragment.getActivity());
						Log.e("Hz", "localwifiname " + localwifiname);

						// Joins the camera's network only when the phone is not already on that
						// SSID. Wi-Fi is turned on first and given up to 60 checks, about 6 s;
						// after that the user is sent to the Wi-Fi picker.
						if (TextUtils.isEmpty(localwifiname) || !wifiname.equals(localwifiname)) {
							if (!WiFiManager.isWiFiEnabled(mFragment.getActivity())) {
								WiFiManager.openWiFi(mFragment.getActivity());

								int mCount = 60;
								while (!WiFiManager.isWiFiEnabled(mFragment.getActivity()) && mCount > 0) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									mCount--;
								}
								if (mCount == 0 && !WiFiManager.isWiFiEnabled(mFragment.getActivity())) {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mFragment.getActivity(),
													getResources().getString(R.string.client_connect_help2) + wifiname,
													Toast.LENGTH_SHORT).show();
											Intent wifiSettingsIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
											mFragment.startActivity(wifiSettingsIntent);
										}
									});
									return;
								}
							}
							WiFiManager.addWiFiNetwork(mFragment.getActivity(), wifiname, "12345678",
									WifiSecurityType.WIFICIPHER_NOPASS);
						}
					} else if (security == 0 && !WiFiManager.isWiFiApEnabled(mFragment.getActivity())) {
						WiFiManager.setWiFiApEnabled(mFragment.getActivity());// 开启热点
					}
					// Waits through up to 80 checks 100 ms apart, about 8 s, for a hotspot or
					// Wi-Fi address, whichever is active at each check.
					int mCount = 80;
					while (mCount > 0 && TextUtils.isEmpty(WiFiManager.isWiFiApEnabled(mFragment.getActivity())
							? WiFiManager.getWiFiApIpAddress(mFragment.getActivity())
							: WiFiManager.getIpAddress(mFragment.getActivity()))) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						mCount--;
					}

					// Stored even if no address came up, so a later connect can still use it.
					AppPreference.get().setServerAddrPort(wifiname, list[1], list[2]);

					final String localwifiname = WiFiManager.getSSID(mFragment.getActivity());
					// Connects when the client is already started, when either SSID is empty, or
					// when the phone is on the code's SSID. Otherwise it calls removeWiFiNetwork
					// and sends the user to the Wi-Fi picker to join by hand.
					if (UCamClient.get().isStarted() || TextUtils.isEmpty(wifiname) || TextUtils.isEmpty(localwifiname)
							|| wifiname.equals(localwifiname)) {
						connectUCamServer(false);
					} else {
						WiFiManager.removeWiFiNetwork(mFragment.getActivity());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mFragment.getActivity(),
										getResources().getString(R.string.client_connect_help2) + wifiname,
										Toast.LENGTH_SHORT).show();
								Intent wifiSettingsIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
								mFragment.startActivity(wifiSettingsIntent);
							}
						});

					}
				}
			}.start();

		} else {
			Toast.makeText(mFragment.getActivity(), getResources().getString(R.string.client_qrcodeerror),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The file, capture, record and switch buttons act only while the client is started; the other
	 * controls work at any time.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ucam_gps_dw:
			// Turns following back on and jumps to the last fix, if there is one.
			followMove = true;
			if (latLng != null) {
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
			}
			break;
		case R.id.ucam_back:
			exitPreviewFrame();
			break;
		case R.id.ucam_settings: {
			PopupMenu popup = new PopupMenu(getContext(), mbtSettings);
			Menu menu = popup.getMenu();
			// When connected the menu offers exit and video mode; when not connected it offers
			// connect and QR scan.
			if (UCamClient.get().isStarted()) {
				menu.add(0, MENU_EXITCAM, 0, R.string.ucam_exit);
				menu.add(0, MENU_VIDEOMODE, 0, R.string.ucam_videomode);
			} else {
				menu.add(0, MENU_CONNECTCAM, 0, R.string.device_conn_title);
				menu.add(0, MENU_QRCODE, 0, R.string.client_qrcodeconnect);
			}
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					// Starts the scanner with request code 2001 through the fragment, so the
					// result goes to the fragment.
					case MENU_QRCODE: {
						Intent intent = new Intent();
						intent.setClass(getContext(), CaptureActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						mFragment.getActivity().startActivityFromFragment(mFragment, intent, 2001);
					}
						break;
					case MENU_NETPORT:
						showNetPortDialog();
						break;
					case MENU_CONNECTCAM:
						connectUCamServer(false);
						break;
					// Stops the client before leaving, so the camera connection does not stay
					// open.
					case MENU_EXITCAM:
						if (UCamClient.get().isStarted()) {
							UCamClient.get().stopClient();
						}
						exitPreviewFrame();
						break;
					case MENU_VIDEOMODE:
						showVideModeDialog();
						break;
					}
					return true;
				}
			});
			popup.show();
		}
			break;
		case R.id.ucam_connect_buttom:
			connectUCamServer(false);
			break;
		case R.id.ucam_file_enter_ll:
			if (UCamClient.get().isStarted()) {
				// The file browser needs the camera's SD card; without one, a toast explains why.
				if (UCamClient.get().isHasSD()) {
					Intent intent = new Intent();
					intent.setClass(getContext(), UCamFileActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					getContext().startActivity(intent);
				} else {
					Toast.makeText(mFragment.getActivity(), R.string.ucam_file_nosd, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.ucam_takepicture_ll:
		case R.id.ucam_takepicture_land:
			if (UCamClient.get().isStarted()) {
				// savejpg saves the current frame on its own thread before takePicture is called,
				// and the shutter sound plays at once.
				savejpg();
				UCamClient.get().takePicture();
				SoundUtils.get().play_pz();
			}
			break;
		case R.id.ucam_takevideo_ll:
		case R.id.ucam_takevideo_land:
			if (UCamClient.get().isStarted()) {
				// Toggles recording: a running clip is stopped, otherwise a new one starts.
				if (isRecord()) {
					stopRecord();
				} else {
					startRecord();
				}
			}
			break;
		case R.id.ucam_switch_ll:
			if (UCamClient.get().isStarted()) {
				// Any running clip is stopped before the camera is switched.
				stopRecord();
				UCamClient.get().switchCamera();
			}
			break;
		case R.id.ucam_view_land:
			// Requests a fixed orientation; the layout itself is changed by updateOrientation.
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case R.id.ucam_view_porait:
			mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}
	}

	/**
	 * These UCamClient callbacks mostly pass view work to mHandler; HANDEL_UPDATE_BEGIN does
	 * nothing there.
	 */
	@Override
	public void onBegin() {
		mHandler.sendEmptyMessage(HANDEL_UPDATE_BEGIN);
	}

	@Override
	public void onReady() {
		mHandler.sendEmptyMessage(HANDEL_UPDATE_READY);
		// Pending status refreshes are dropped first, so a burst of ready or status calls redraws
		// once.
		mHandler.removeMessages(HANDEL_UPDATE_STATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUS);
		mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onNetStatus(int state) {
		// Only the newest network state stays in the queue.
		mHandler.removeMessages(HANDEL_UPDATE_NETSTATUS);
		Message message = Message.obtain();
		message.what = HANDEL_UPDATE_NETSTATUS;
		message.arg1 = state;
		mHandler.sendMessage(message);
	}

	@Override
	public void onCurBattery(float vol) {
	}

	@Override
	public void onUpdateStatus() {
		mHandler.removeMessages(HANDEL_UPDATE_STATUS);
		mHandler.sendEmptyMessage(HANDEL_UPDATE_STATUS);
	}

	/**
	 * Only the user-sync reply is acted on: data type 0 shows the already-bound toast and 1 shows
	 * the bind-success toast; other types and commands are ignored.
	 */
	@Override
	public void onUpdateUserStatus(int command, int dataType, String data) {
		switch (command) {
		case UCamClient.TCP_USER_VIDEMODE:
			break;
		case UCamClient.TCP_USER_SYNCUSER:
			if (dataType == 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mFragment.getActivity(), R.string.user_hasbind, Toast.LENGTH_LONG).show();
					}
				});
			} else if (dataType == 1) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mFragment.getActivity(), R.string.user_bindsuccess, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}

	/**
	 * Hides the network indicator through state 0, stops any clip, offers the connect button again
	 * and locks portrait.
	 */
	@Override
	public void onEnd() {
		mHandler.removeMessages(HANDEL_UPDATE_NETSTATUS);
		Message message = Message.obtain();
		message.what = HANDEL_UPDATE_NETSTATUS;
		message.arg1 = 0;
		mHandler.sendMessage(message);

		mHandler.sendEmptyMessage(HANDEL_UPDATE_END);
		mFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * The chosen index, 0 to 2, becomes the video mode and is sent at once, e.g. the third option
	 * gives 2 * 10 + 2 = 22.
	 */
	public void showVideModeDialog() {
		final String[] vmode = new String[3];
		vmode[0] = getResources().getString(R.string.ucam_videomode_360p);
		vmode[1] = getResources().getString(R.string.ucam_videomode_640p);
		vmode[2] = getResources().getString(R.string.ucam_videomode_720p);
		AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());
		builder.setTitle(R.string.ucam_videomode);
		builder.setSingleChoiceItems(vmode, AppPreference.get().getVideoMode(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppPreference.get().setVideoMode(which);
				UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE,
						AppPreference.get().getVideoMode() * 10 + MODE_USED);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Grabs one JPEG from the client on a new thread and writes it to the media folder, named with
	 * a millisecond timestamp. The buffer holds 640 * 480 bytes, getJpegData returns the byte
	 * count, and a count of zero or less saves nothing. On success it broadcasts UPDATE_PHOTO and
	 * shows a toast.
	 */
	public void savejpg() {
		new Thread() {
			@Override
			public void run() {
				if (UCamClient.get().isStarted()) {
					long timet = System.currentTimeMillis();
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String time = dateformat.format(new Date(timet));
					String filePath = MainUtils.MEDIA_FOLDER + File.separator + time + ".jpg";
					byte[] jpgdata = new byte[640 * 480];
					int jpgsize = UCamClient.get().getJpegData(jpgdata, null);
					boolean bok = false;
					if (jpgsize > 0) {
						bok = BitmapUtils.savejpgfile(filePath, jpgdata, jpgsize);
					}

					if (bok) {
						Intent updatePhotoIntent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
						getContext().sendBroadcast(updatePhotoIntent);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mFragment.getActivity(), R.string.ucam_saveto_photo, Toast.LENGTH_LONG)
										.show();
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Records an MP4 clip from the client's YUV frames plus microphone audio. The calling thread
	 * sets the flags and refreshes the buttons. A worker thread then reads one frame, opens the
	 * recorder and runs one audio thread and one video thread until stopRecord sets mbExitRecord,
	 * then finishes the file. The worker clears mbRecordRuuning at the end whether or not anything
	 * was saved.
	 */
	public void takeRecord() {
		mbExitRecord = false;
		mbRecordRuuning = true;

		mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);

		new Thread() {
			@Override
			public void run() {
				mbRecordRuuning = true;
				if (UCamClient.get().isStarted()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.ucam_takevideo).setSelected(true);
							findViewById(R.id.ucam_takevideo_land).setSelected(true);
						}
					});

					long timet = System.currentTimeMillis();
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
					String time = dateformat.format(new Date(timet));
					// File names are "fast" plus a millisecond timestamp, and any existing file
					// with that name is deleted first.
					String filePath = MainUtils.MEDIA_FOLDER + File.separator + "fast" + time + ".mp4";
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
					}

					// yuvinfo[3] is set to 1 before every getYUVData call; yuvinfo[0] and
					// yuvinfo[1], as filled by the call, are handed to the recorder with each
					// frame.
					yuvinfo[3] = 1;
					int yuvsize = UCamClient.get().getYUVData(yuvdata, yuvinfo);
					// Without a first frame no clip is made: the audio, recorder and timer steps
					// are skipped and the worker only resets the buttons.
					if (yuvsize > 0) {

						// Opens the microphone in mono 16-bit at AUDIO_SAMPLE_RATE with the
						// minimum buffer size; if it fails to initialise, the video is still
						// recorded and the audio thread writes nothing.
						int audioRecordBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
						final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLE_RATE,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioRecordBufferSize);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							audioRecord.startRecording();
						}

						final VideoRecorder vrecord = new VideoRecorder();
						// If saveMp4Begin returns false, no threads start and only the audio input
						// is released.
						if (vrecord.saveMp4Begin(filePath, 512000, yuvinfo[0], yuvinfo[1], 64000, AUDIO_SAMPLE_RATE, 1)) {

							vrecord.setProcessListener(mRecorderProcessListener);

							Thread mRecordAudioThread = new Thread() {
								@Override
								public void run() {
									byte[] audiobuffer = new byte[2048];
									// Reads 2048-byte chunks until the exit flag is set; a result
									// of -3, AudioRecord.ERROR_INVALID_OPERATION, is dropped.
									while (!mbExitRecord) {
										if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
											int size = audioRecord.read(audiobuffer, 0, audiobuffer.length);
											if (-3 != size) {
												vrecord.saveMp4Frame(audiobuffer, size, VideoRecorder.FRAME_AUDIO, 0, 0);
											}
										}
									}
								}
							};
							Thread mRecordVideoThread = new Thread() {
								@Override
								public void run() {
									int rsize = 0;
									// Writes a frame every 40 ms, about 25 per second; rsize keeps
									// the size of the last good frame for the repeats.
									while (!mbExitRecord) {
										yuvinfo[3] = 1;
										int size = UCamClient.get().getYUVData(yuvdata, yuvinfo);
										// The last frame is repeated when none is available
										if (size > 0) {
											vrecord.saveMp4Frame(yuvdata, size, VideoRecorder.FRAME_YUV, yuvinfo[0],
													yuvinfo[1]);
											rsize = size;
										} else {
											vrecord.saveMp4Frame(yuvdata, rsize, VideoRecorder.FRAME_YUV, yuvinfo[0],
													yuvinfo[1]);
										}

										try {
											Thread.sleep(40);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
							};

							// Starts the on-screen timer at 0 seconds; the timer also ends the
							// clip at its 16th tick.
							mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
							Message msg = Message.obtain();
							msg.what = HANDEL_UPDATE_RECTIME;
							msg.arg1 = 1;
							msg.arg2 = 0;
							mHandler.sendMessage(msg);
							mRecordAudioThread.start();
							mRecordVideoThread.start();
							// Waits for both threads to see mbExitRecord before the file is
							// closed, so no frame is written after saveMp4Finish.
							try {
								mRecordAudioThread.join();
								mRecordVideoThread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mFragment.getActivity(), R.string.ucam_saveing_photo,
											Toast.LENGTH_LONG).show();
								}
							});

							// saveMp4Finish reports progress through mRecorderProcessListener; on
							// success the new media is announced by broadcast and a toast.
							if (vrecord.saveMp4Finish(false)) {
								Intent updatePhotoIntent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
								getContext().sendBroadcast(updatePhotoIntent);

								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(mFragment.getActivity(), R.string.ucam_saveto_photo,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}

						// The audio input is stopped only if it initialised, and it is released in
						// every case once a first frame was read.
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							audioRecord.stop();
						}
						audioRecord.release();
					}
				}

				mHandler.sendEmptyMessage(HANDEL_UPDATE_RECORD);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						findViewById(R.id.ucam_takevideo).setSelected(false);
						findViewById(R.id.ucam_takevideo_land).setSelected(false);
					}
				});
				mbRecordRuuning = false;
			}
		}.start();

	}

	/**
	 * Ignored while a clip is running or still saving.
	 */
	public void startRecord() {
		if (!mbRecordRuuning) {
			SoundUtils.get().play_d();
			takeRecord();
		}
	}

	/**
	 * Only signals the recording threads and hides the timer at once; a second call while the clip
	 * saves shows the saving toast instead.
	 */
	public void stopRecord() {
		if (!mbRecordRuuning) {
			return;
		}
		if (mbExitRecord) {
			Toast.makeText(mFragment.getActivity(), R.string.ucam_saveing_photo, Toast.LENGTH_LONG).show();
			return;
		}
		mbExitRecord = true;
		SoundUtils.get().play_d();

		mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_RECTIME;
		msg.arg1 = 0;
		msg.arg2 = 0;
		mHandler.sendMessage(msg);
	}

	public boolean isRecord() {
		return mbRecordRuuning;
	}

	/**
	 * Returns false and shows a toast while a clip is running or still saving.
	 */
	public boolean isReadyForChange() {
		if (mbRecordRuuning) {
			Toast.makeText(mFragment.getActivity(), R.string.ucam_saveing_photo, Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
		}
	}

	private static final int AUDIO_SAMPLE_RATE = 44100;
	/**
	 * True from takeRecord until the worker finishes saving; startRecord, stopRecord and isRecord
	 * test it, and it is volatile because the worker and the UI thread both use it.
	 */
	public volatile boolean mbRecordRuuning = false;

	/**
	 * Frame buffer of 640 * 720 * 3 bytes shared by the record worker and its video thread;
	 * yuvinfo carries values into and out of getYUVData.
	 */
	private byte[] yuvdata = new byte[640 * 720 * 3];
	private int[] yuvinfo = new int[4];
	/**
	 * Set by stopRecord and read by both recording threads; takeRecord clears it for the next
	 * clip.
	 */
	private volatile boolean mbExitRecord = false;

	/**
	 * Forwards recorder progress types 0 to 2 to HANDEL_UPDATE_RECORD_SAVE, with the type as arg1
	 * and the progress as arg2; other types are dropped.
	 */
	private VideoRecorder.OnProcessListener mRecorderProcessListener = new VideoRecorder.OnProcessListener() {
		@Override
		public void onProccess(int type, int progress) {
			switch (type) {
			case 0:
				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, type, progress).sendToTarget();
				break;
			case 1:
				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, type, progress).sendToTarget();
				break;
			case 2:
				Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, type, progress).sendToTarget();
				break;
			}
		}
	};

}
