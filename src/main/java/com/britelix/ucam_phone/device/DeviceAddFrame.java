/*
 * Custom frame that lets the user pick a device mode (1 with the USB title, 2 with the WiFi
 * title), shows the matching picture and connection status, and asks the host to open the chosen
 * device. createFrame must run first: it stores the activity, wires the click listeners and
 * registers a receiver for the update-device broadcast, which destoryFrame unregisters. updateView
 * re-reads the saved mode from AppPreference on every call, whether that call comes from resume, a
 * mode button or the broadcast. Entering a device sends a DEVICEFRAME broadcast carrying the
 * device id for the listener to act on.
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabDeviceFragment;
import com.britelix.ucam_phone.device.gpcam.GPCamBindPreference;
import com.britelix.utils.AppPreference;

import generalplus.com.GPCamLib.CamWrapper;

public class DeviceAddFrame extends FrameLayout implements View.OnClickListener {
	
	private static final String TAG = "Hz-UCamDeviceFrame";
	
	private ImageView mDeviceBG;
	private TextView mtvTitle;
	private ImageView mbtMenu;
	private ImageView mNetStatus;
	private TextView mTvNetStatus;
	
	private Handler mHandler = new Handler();
	private Activity mActivity;
	
	/**
	 * Any sender of the update-device action triggers a refresh; all other actions are ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			if("com.britelix.carcamera.ucam_phone.UPDATE_DEVICE".equals(action)) {
				updateView();
			}
		};
	};
	
	public DeviceAddFrame(Context context) {
		super(context);
	}
	
	public DeviceAddFrame(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DeviceAddFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void createFrame(Activity activity) {
		mActivity = activity;
		AppPreference.bUpdateSupport = true;
		findViewById(R.id.device_select_close).setOnClickListener(this);
		findViewById(R.id.device_usb_mode).setOnClickListener(this);
		findViewById(R.id.device_wifi_mode).setOnClickListener(this);
		findViewById(R.id.device_enter).setOnClickListener(this);
		
		mDeviceBG = (ImageView) findViewById(R.id.device_bg);
		
		mtvTitle = (TextView) findViewById(R.id.device_title);
		mtvTitle.setOnClickListener(this);
		mbtMenu = (ImageView) findViewById(R.id.device_menu);
		mbtMenu.setOnClickListener(this);
		// The menu icon starts hidden, and nothing in this class shows it again.
		mbtMenu.setVisibility(View.GONE);
		
		mNetStatus = (ImageView) findViewById(R.id.net_status);
		mNetStatus.setOnClickListener(this);
		mTvNetStatus = (TextView) findViewById(R.id.net_status_text);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.britelix.carcamera.ucam_phone.UPDATE_DEVICE");
        // Registered on the view's context, so destoryFrame must be called on the same frame
        // before that context ends to undo this registration.
        getContext().registerReceiver(mReceiver, intentFilter);
	}
	
	public void destoryFrame() {
        getContext().unregisterReceiver(mReceiver);
	}
	
	public void resumeFrame() {
		// Locks the host activity to portrait each time the frame resumes, then refreshes from the
		// saved mode.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		updateView();
	}
	
	public void pauseFrame() {
	}
	
	/**
	 * True while the mode picker panel is showing, which happens when no mode 1 or 2 is saved or
	 * after the title was tapped.
	 */
	public boolean isChoiseDevice() {
		return findViewById(R.id.device_add_selected).getVisibility() == View.VISIBLE;
	}
	
	public void updateView() {
		int oldmode = AppPreference.get().getCurDeviceMode();
		// Both panels are hidden first, so exactly one of them ends up visible after the switch
		// below.
		findViewById(R.id.device_add_selected).setVisibility(View.GONE);
		findViewById(R.id.device_add_device).setVisibility(View.GONE);
		
		int id = AppPreference.get().getCurDeviceMode();
		switch(id) {
		case 1://USB device
			mtvTitle.setText(R.string.device_mode_usb);
			findViewById(R.id.device_add_device).setVisibility(View.VISIBLE);
			mDeviceBG.setImageResource(R.drawable.ic_device_usb);
			break;
		case 2://WiFi device
			mtvTitle.setText(R.string.device_mode_wifi);
			findViewById(R.id.device_add_device).setVisibility(View.VISIBLE);
			mDeviceBG.setImageResource(R.drawable.ic_device_wifi);
			break;
		default:
			findViewById(R.id.device_add_selected).setVisibility(View.VISIBLE);
			mDeviceBG.setVisibility(View.VISIBLE);
			break;
		}
		
		// The status follows the mode read at the start: mode 1 asks the USB client whether it is
		// started, and mode 2 asks the camera library for its status. Any other mode leaves the
		// status icon and text as they were.
		if(oldmode == 1) {
			if(UCamClient.get().isStarted()) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			}else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			}
		}else if(oldmode == 2) {
			// status 2 means the camera is connected
			if(CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_1);
				mTvNetStatus.setText(R.string.device_connected);
			}else {
				mNetStatus.setImageResource(R.drawable.ic_wifi_connect_2);
				mTvNetStatus.setText(R.string.device_no_connected);
			}
			
			// A pending bound device name is added to the bind list once and then cleared, so
			// later refreshes do not add it again.
			String name = AppPreference.get().getGpCamBindDevice();
			if(!TextUtils.isEmpty(name)) {
				GPCamBindPreference.get().add(name, "", "");
				AppPreference.get().setGpCamBindDevice(null);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()) {
		case R.id.device_select_close:
			updateView();
			break;
		case R.id.device_enter:
			// Starts the press animation at once and sends the broadcast 100 ms later, letting the
			// animation begin before the host reacts.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.device_enter_frame).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_small));
				}
			});
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The mode is read when the delayed task runs, not when the button was
					// pressed; a mode other than 1 or 2 sends nothing.
					int id = AppPreference.get().getCurDeviceMode();
					if(id == 1) {
						Intent intent = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
						intent.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_UCAM);
						mActivity.sendBroadcast(intent);
					}else if(id == 2) {
						Intent intent = new Intent("com.britelix.carcamera.ucamphone.DEVICEFRAME");
						intent.putExtra("DEVICE_ID", TabDeviceFragment.DEVICE_GPCAM);
						mActivity.sendBroadcast(intent);
					}
				}
			}, 100);
			break;
		case R.id.device_usb_mode:
			AppPreference.get().setCurDeviceMode(1);
			// USB mode clears the stored address, while WiFi mode below stores a fixed name and
			// port 8081 instead.
			AppPreference.get().setServerAddrPort("", "", "");
			updateView();
			break;
		case R.id.device_wifi_mode:
			AppPreference.get().setCurDeviceMode(2);
			AppPreference.get().setServerAddrPort("TWZ_DVR", "", "8081");
			updateView();
			break;
		// Tapping the title reopens the picker without changing the saved mode;
		// device_select_close undoes this by calling updateView.
		case R.id.device_title:
			findViewById(R.id.device_add_device).setVisibility(View.GONE);
			findViewById(R.id.device_add_selected).setVisibility(View.VISIBLE);
			break;
		case R.id.net_status:
			// Tapping the status icon stops whichever client matches the current mode, clears the
			// stored address, then refreshes the status shown from that client.
			int id = AppPreference.get().getCurDeviceMode();
			if(id == 1) {
				UCamClient.get().stopClient();
			}else if(id == 2) {
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
			}
			AppPreference.get().setServerAddrPort("", "", "");
			updateView();
			break;
		}
	}
	
	/**
	 * Plain field holder for server and remote address details, with no behaviour of its own.
	 */
	public static class ServerInfo {
		public String serverport;
		public String deviceid;
		public String rmtaddr;
		public int rmtport;
		public String serverssid;
	}
	
}
