/*
 * Hosts the device start screen, which has three panels: the chosen-device view, a mode selection
 * view and a first view with a media list. AppPreference's current device mode picks among them: 1
 * is USB, 2 is WiFi, and any other value shows the selection view. The host calls createFrame
 * once, then resumeFrame and destoryFrame over its lifecycle. The UPDATE_DEVICE broadcast, back
 * presses and most clicks all refresh the screen through updateView. getMediaData loads the media
 * list on a pool thread, caches it to a JSON file, and hands results back to the UI thread through
 * mHandler.
 */
package com.britelix.ucam_phone.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabDeviceFragment;
import com.britelix.ucam_phone.VideoActivity;
import com.britelix.ucam_phone.device.gpcam.GPCamBindPreference;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;

import generalplus.com.GPCamLib.CamWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceBeginFrame extends FrameLayout
	implements View.OnClickListener
{
	private static final int MENU_FIRST = 1;
	private static final int MENU_SELECT = 2;
	private final static String TAG = "Hz-UCamDeviceFrame";
	private Activity mActivity;
	private ImageView mFirstAdd;
	private PopupMenu mPopMenu = null;
	private FrameLayout mDeviceBG;
	private TextView mtvTitle;
	private ImageView mbtMenu;
	private ImageView mNetStatus;
	private TextView mTvNetStatus;
	/**
	 * Created when the frame is constructed, so it posts to that thread's looper; getMediaData
	 * relies on it to touch views from the pool thread.
	 */
	private Handler mHandler = new Handler();
	private ListView mDeviceMediaListView;
	private DeviceMediaListAdapter mMediaListAdapter;
	/**
	 * Lets other components force a redraw of panels and connection status after the device state
	 * changes.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.britelix.carcamera.ucam_phone.UPDATE_DEVICE".equals(action)) {
				DeviceBeginFrame.this.updateView();
			}
		}
	};
	
	public DeviceBeginFrame(Context context) {
		super(context);
	}
	
	public DeviceBeginFrame(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	
	public DeviceBeginFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Must run before resumeFrame, which uses mActivity and mDeviceBG set here. It registers
	 * mReceiver, so each call needs a matching destoryFrame.
	 */
	public void createFrame(Activity activity) {
		mActivity = activity;
		AppPreference.bUpdateSupport = true;
		mFirstAdd = (ImageView) findViewById(R.id.device_first_add);
		mFirstAdd.setOnClickListener(this);
		mDeviceMediaListView = (ListView) findViewById(R.id.device_first_media_listview);
		mMediaListAdapter = new DeviceMediaListAdapter(mActivity);
		mDeviceMediaListView.setAdapter(mMediaListAdapter);
		mDeviceMediaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				DeviceMediaListAdapter.DeviceMediaInfo info = (DeviceMediaListAdapter.DeviceMediaInfo) mMediaListAdapter.getItem(i);
				if (info != null) {
					// Taps are ignored when there is no network, because the player is given a
					// remote URL.
					if (WiFiManager.isNetworkAvailable(mActivity)) {
						Intent it = new Intent();
						it.setClass(mActivity, VideoActivity.class);
						it.putExtra("url", info.getDataUrl());
						it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						mActivity.startActivity(it);
					}
				}
			}
		});
		findViewById(R.id.device_first_close).setOnClickListener(this);
		findViewById(R.id.device_select_close).setOnClickListener(this);
		findViewById(R.id.device_usb_mode).setOnClickListener(this);
		findViewById(R.id.device_wifi_mode).setOnClickListener(this);
		findViewById(R.id.device_car).setOnClickListener(this);
		findViewById(R.id.device_phone).setOnClickListener(this);
		findViewById(R.id.device_enter).setOnClickListener(this);
		mDeviceBG = (FrameLayout) findViewById(R.id.device_bg);
		mtvTitle = (TextView) findViewById(R.id.device_title);
		mbtMenu = (ImageView) findViewById(R.id.device_menu);
		mbtMenu.setOnClickListener(this);
		mNetStatus = (ImageView) findViewById(R.id.net_status);
		mNetStatus.setOnClickListener(this);
		mTvNetStatus = (TextView) findViewById(R.id.net_status_text);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.britelix.carcamera.ucam_phone.UPDATE_DEVICE");
		getContext().registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Returns false after handling the press itself: if the selection or first view is open,
	 * updateView closes it and restores the mode view. Returns true when nothing was open, so the
	 * caller can handle the press.
	 */
	public boolean onBackPressed() {
		if (findViewById(R.id.device_begin_selectview).getVisibility() == View.VISIBLE ||
			findViewById(R.id.device_begin_firstview).getVisibility() == View.VISIBLE) {
			updateView();
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Undoes the registration made in createFrame; calling it without createFrame first throws
	 * from unregisterReceiver.
	 */
	public void destoryFrame() {
		getContext().unregisterReceiver(mReceiver);
	}
	
	public void pauseFrame() {
		
	}
	
	public void resumeFrame() {
		// The cast requires the background's parent to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mDeviceBG.getLayoutParams();
		int width = getResources().getDisplayMetrics().widthPixels;
		lp.width = width;
		// Keeps a 360:276 aspect at full screen width, e.g. 1080 px wide gives 1080 * 276 / 360 =
		// 828 px high.
		lp.height = width * 276 / 360;
		mDeviceBG.setLayoutParams(lp);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		updateView();
		// Both discovery lists are cleared on every resume, so devices are found again from
		// scratch.
		CamWrapper.getComWrapperInstance().clearDeviceList();
		WiFiManager.cleanHotIpList();
		// The media list is only fetched up front in USB mode; in other modes it loads when the
		// menu opens the first view with an empty list.
		if (AppPreference.get().getCurDeviceMode() == 1) {
			getMediaData();
		}
	}
	
	/**
	 * Busy flag for getMediaData. It is set true on the pool thread and cleared on the UI thread
	 * once the adapter holds the new list.
	 */
	private boolean mbGetData = false;
	private void getMediaData() {
		if (mbGetData) return;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData = true;
				String url = "http://sns.vendor.example/api/new/device_operation_video.php";
				Map<String, String> map = new HashMap<String, String>();
				String res = HttpUtils.submitText(url, map);
				String cacheName = MainUtils.getCachePath(mActivity) + "/device_operation_video.json";
				int code = 0; int num = 0;
				// Responses of four characters or fewer are treated as empty. Only a response with
				// code 1 and at least one item overwrites the cache.
				if (!TextUtils.isEmpty(res) && res.length() > 4) {
					try {
						JSONObject obj = new JSONObject(res);
						code = obj.optInt("code");
						num = obj.optInt("num");
						if (code == 1 && num > 0) {
							MainUtils.saveJsonText(cacheName, res);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final List<DeviceMediaListAdapter.DeviceMediaInfo> list = new ArrayList<DeviceMediaListAdapter.DeviceMediaInfo>();
				// fall back to the cached list when the server gave nothing usable
				if (code == 0 || num <= 0) {
					res = MainUtils.getJsonText(cacheName);
				}
				if (!TextUtils.isEmpty(res) && res.length() > 4) {
					try {
						JSONObject obj = new JSONObject(res);
						// Items sit under string keys "0", "1", … up to num minus one. Parsing
						// stops at the first missing key, so num 5 with only keys 0 to 2 yields at
						// most three items.
						num = obj.optInt("num");
						for (int i = 0; i < num; i ++) {
							if (!obj.has(i + "")) break;
							JSONObject childObj = obj.getJSONObject(i + "");
							if (childObj == null) continue;
							final String title = childObj.optString("title", "");
							final String thumb = childObj.optString("thumb", "");
							final String dataUrl = childObj.optString("url", "");
							// Entries lacking a thumbnail or a URL are dropped; an empty title
							// gets a fixed default label.
							if (!TextUtils.isEmpty(thumb) && !TextUtils.isEmpty(dataUrl)) {
								DeviceMediaListAdapter.DeviceMediaInfo info = new DeviceMediaListAdapter.DeviceMediaInfo();
								info.setDataUrl(mActivity, dataUrl);
								info.setThumbUrl(mActivity, thumb);
								if (TextUtils.isEmpty(title)) {
									info.mTitle = "教程";
								} else {
									info.mTitle = title;
								}
								list.add(info);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Adapter and view changes must happen on the UI thread, so the list built here is
				// handed over through mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The empty-state view shows whenever no valid item was parsed, including
						// when both server and cache failed.
						if (list.size() > 0) findViewById(R.id.device_no_video).setVisibility(View.GONE);
						else findViewById(R.id.device_no_video).setVisibility(View.VISIBLE);
						mMediaListAdapter.clear();
						mMediaListAdapter.addMedias(list);
						mMediaListAdapter.notifyDataSetChanged();
						mbGetData = false;
					}
				});
			}
		});
	}
	
	public void updateView() {
		int curMode = AppPreference.get().getCurDeviceMode();
		// All three panels are hidden first, so exactly one becomes visible after the switch
		// below.
		findViewById(R.id.device_begin_firstview).setVisibility(View.GONE);
		findViewById(R.id.device_begin_selectview).setVisibility(View.GONE);
		findViewById(R.id.device_begin_view).setVisibility(View.GONE);
		switch(AppPreference.get().getCurDeviceMode()) {
			case 1:
				mtvTitle.setText(R.string.device_mode_usb);
				findViewById(R.id.device_begin_view).setVisibility(View.VISIBLE);
				mDeviceBG.setBackgroundResource(R.drawable.ic_device_usb);
				// The selected state of the car and phone buttons marks the active mode: car for
				// USB, phone for WiFi.
				findViewById(R.id.device_car).setSelected(true);
				findViewById(R.id.device_phone).setSelected(false);
				break;
			case 2:
				mtvTitle.setText(R.string.device_mode_wifi);
				findViewById(R.id.device_begin_view).setVisibility(View.VISIBLE);
				mDeviceBG.setBackgroundResource(R.drawable.ic_device_wifi);
				findViewById(R.id.device_car).setSelected(false);
				findViewById(R.id.device_phone).setSelected(true);
				break;
			default:
				findViewById(R.id.device_begin_selectview).setVisibility(View.VISIBLE);
				break;
		}
		if (curMode == 1) {
			if (UCamClient.get().isStarted()) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			} else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			}
		} else if (curMode == 2) {
			// Only a status of 2 counts as connected; any other value shows the disconnected icon
			// and text.
			if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			} else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			}
			// A pending bind saved in AppPreference is moved into GPCamBindPreference. It is then
			// cleared so later refreshes do not add it again.
			String bindDevice = AppPreference.get().getGpCamBindDevice();
			if (!TextUtils.isEmpty(bindDevice)) {
				GPCamBindPreference.get().add(bindDevice, "", "");
				AppPreference.get().setGpCamBindDevice(null);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			// The selection view is swapped in when the slide animation starts, not when it ends,
			// so it appears during the animation.
			case R.id.device_first_add:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.anim_down);
						animation1.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								DeviceBeginFrame.this.findViewById(R.id.device_begin_firstview).setVisibility(View.GONE);
								DeviceBeginFrame.this.findViewById(R.id.device_begin_view).setVisibility(View.GONE);
								DeviceBeginFrame.this.findViewById(R.id.device_begin_selectview).setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							
							}
						});
						startAnimation(animation1);
					}
				});
				break;
			case R.id.device_phone:
			case R.id.device_wifi_mode:
				// Choosing WiFi stores mode 2 with fixed server values, then redraws; USB below
				// stores mode 1 and clears the server values.
				AppPreference.get().setCurDeviceMode(2);
				AppPreference.get().setServerAddrPort("TWZ_DVR", "", "8081");
				updateView();
				break;
			case R.id.device_car:
			case R.id.device_usb_mode:
				AppPreference.get().setCurDeviceMode(1);
				AppPreference.get().setServerAddrPort("", "", "");
				updateView();
				break;
			case R.id.device_menu:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Animation animation1 = AnimationUtils.loadAnimation(mActivity, R.anim.anim_down);
						animation1.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								DeviceBeginFrame.this.findViewById(R.id.device_begin_view).setVisibility(View.GONE);
								DeviceBeginFrame.this.findViewById(R.id.device_begin_selectview).setVisibility(View.GONE);
								DeviceBeginFrame.this.findViewById(R.id.device_begin_firstview).setVisibility(View.VISIBLE);
								// The media list is fetched only while the adapter is empty, so
								// reopening the menu reuses loaded items.
								if (mMediaListAdapter.getCount() == 0)
									getMediaData();
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							
							}
						});
						startAnimation(animation1);
					}
				});
				break;
			case R.id.device_first_close:
			case R.id.device_select_close:
				updateView();
				break;
			// Tapping the status icon drops the connection for the current mode, clears the stored
			// server values and redraws, which now shows the disconnected state.
			case R.id.net_status:
				int curMode = AppPreference.get().getCurDeviceMode();
				if (curMode == 1) {
					UCamClient.get().stopClient();
				} else if (curMode == 2) {
					CamWrapper.getComWrapperInstance().GPCamDisconnect();
				}
				AppPreference.get().setServerAddrPort("", "", "");
				updateView();
				break;
			case R.id.device_enter:
				// After a 100 ms delay, a broadcast tells the listener which device screen to open
				// for the current mode. No broadcast is sent when the mode is neither 1 nor 2.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int curMode = AppPreference.get().getCurDeviceMode();
						if (curMode == 1) {
							Intent it = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
							it.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_UCAM);
							mActivity.sendBroadcast(it);
						} else if (curMode == 2) {
							Intent it = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
							it.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_GPCAM);
							mActivity.sendBroadcast(it);
						}
					}
				}, 100);
				break;
		}
	}
	
	/**
	 * Plain holder for a device's ID, SSID, server port and remote address and port; no code in
	 * this class reads or fills it.
	 */
	public static class ServerInfo {
		public String deviceid;
		public String serverport;
		public String serverssid;
		public String rmtaddr;
		public int rmtport;
	}
}
