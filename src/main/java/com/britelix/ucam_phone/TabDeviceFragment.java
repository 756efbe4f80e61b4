/*
 * Holds the device tab, which shows one of three child fragments in R.id.device_content: the add
 * screen, the UCam screen or the GPCam screen. Other code switches between them by broadcasting
 * DEVICEFRAME with a DEVICE_ID extra. The receiver is registered in onCreateView and removed in
 * onDestroyView, so it only acts while the view exists. mCurFragment tracks the shown child, and
 * pause, resume, back presses and readiness checks are forwarded to it. When the tab is hidden it
 * falls back to the add screen unless the current camera link is still up.
 */
package com.britelix.ucam_phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.utils.AppPreference;

import generalplus.com.GPCamLib.CamWrapper;

public class TabDeviceFragment extends Fragment {
	public static final String DEVICEFRAME = "com.britelix.carcamera.ucamphone.DEVICEFRAME";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final int DEVICE_ADD = 0;
	public static final int DEVICE_UCAM = 1;
	public static final int DEVICE_GPCAM = 2;
	/**
	 * The child currently placed in device_content; null until onCreateView selects DEVICE_ADD.
	 */
	private Fragment mCurFragment = null;
	private DeviceAddFragment mDeviceAddFragment;
	private DeviceUCamFragment mDeviceUCamFragment;
	private DeviceGPCamFragment mDeviceGPCamFragment;
	private BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DEVICEFRAME.equals(action)) {
				// A missing extra falls back to DEVICE_ADD. An unknown id commits an empty
				// transaction and leaves the current child in place.
				int id = intent.getIntExtra(DEVICE_ID, DEVICE_ADD);
				setSelectFragment(id);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.device, container, false);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DEVICEFRAME);
		getActivity().registerReceiver(mDeviceReceiver, filter);
		// Each new view starts on the add screen, whatever child was shown before.
		setSelectFragment(DEVICE_ADD);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mDeviceReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The shown child's onPause and onResume are called by hand here and in onHiddenChanged,
		// so the child also follows this tab being hidden or shown.
		if (mCurFragment instanceof DeviceAddFragment) {
			mDeviceAddFragment.onPause();
		}
		if (mCurFragment instanceof DeviceUCamFragment) {
			mDeviceUCamFragment.onPause();
		}
		if (mCurFragment instanceof DeviceGPCamFragment) {
			mDeviceGPCamFragment.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCurFragment instanceof DeviceAddFragment) {
			mDeviceAddFragment.onResume();
		}
		if (mCurFragment instanceof DeviceUCamFragment) {
			mDeviceUCamFragment.onResume();
		}
		if (mCurFragment instanceof DeviceGPCamFragment) {
			mDeviceGPCamFragment.onResume();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On hide the child is paused first. Mode 2 then falls back to the add screen when the
		// GPCam status is not 2, and mode 1 when UCamClient is not started. Any other mode always
		// falls back, so mode 0 showing the UCam screen switches to DEVICE_ADD.
		if (hidden) {
			if (mCurFragment instanceof DeviceAddFragment) {
				mDeviceAddFragment.onPause();
			}
			if (mCurFragment instanceof DeviceUCamFragment) {
				mDeviceUCamFragment.onPause();
			}
			if (mCurFragment instanceof DeviceGPCamFragment) {
				mDeviceGPCamFragment.onPause();
			}
			int curMode = AppPreference.get().getCurDeviceMode();
			if (curMode == 2) {
				if (!(mCurFragment instanceof DeviceAddFragment)) {
					int status = CamWrapper.getComWrapperInstance()
							.GPCamGetStatus();
					if (status != 2) {
						setSelectFragment(DEVICE_ADD);
					}
				}
			} else if (curMode == 1) {
				if (!(mCurFragment instanceof DeviceAddFragment)
						&& !UCamClient.get().isStarted()) {
					setSelectFragment(DEVICE_ADD);
				}
			} else {
				if (!(mCurFragment instanceof DeviceAddFragment)) {
					setSelectFragment(DEVICE_ADD);
				}
			}
		} else {
			if (mCurFragment instanceof DeviceAddFragment) {
				mDeviceAddFragment.onResume();
			}
			if (mCurFragment instanceof DeviceUCamFragment) {
				mDeviceUCamFragment.onResume();
			}
			if (mCurFragment instanceof DeviceGPCamFragment) {
				mDeviceGPCamFragment.onResume();
			}
		}
	}

	/**
	 * Returns false when the shown child handled the press, which tells MainTabActivity to stop.
	 * True lets the activity run its exit logic.
	 */
	public boolean onBackPressed() {
		if (mCurFragment instanceof DeviceAddFragment) {
			if (!mDeviceAddFragment.onBackPressed()) {
				return false;
			}
		}
		if (mCurFragment instanceof DeviceUCamFragment) {
			if (!mDeviceUCamFragment.onBackPressed()) {
				return false;
			}
		}
		if (mCurFragment instanceof DeviceGPCamFragment) {
			if (!mDeviceGPCamFragment.onBackPressed()) {
				return false;
			}
		}
		return true;
	}

	private void setSelectFragment(int id) {
		// Each child is created once and reused, and replace removes whichever child was in
		// device_content. commitAllowingStateLoss lets a broadcast that arrives after state is
		// saved still switch the child, though that change is not kept in the saved state.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		switch (id) {
		case DEVICE_ADD:
			if (this.mDeviceAddFragment == null) {
				this.mDeviceAddFragment = new DeviceAddFragment();
			}
			ft.replace(R.id.device_content, this.mDeviceAddFragment);
			this.mCurFragment = this.mDeviceAddFragment;
			break;
		case DEVICE_UCAM:
			if (this.mDeviceUCamFragment == null) {
				this.mDeviceUCamFragment = new DeviceUCamFragment();
			}
			ft.replace(R.id.device_content, this.mDeviceUCamFragment);
			this.mCurFragment = this.mDeviceUCamFragment;
			break;
		case DEVICE_GPCAM:
			if (this.mDeviceGPCamFragment == null) {
				this.mDeviceGPCamFragment = new DeviceGPCamFragment();
			}
			ft.replace(R.id.device_content, this.mDeviceGPCamFragment);
			this.mCurFragment = this.mDeviceGPCamFragment;
			break;
		default:
			break;
		}
		ft.commitAllowingStateLoss();
	}

	/**
	 * True unless the shown child vetoes leaving the device tab.
	 */
	public boolean isReadyForChange() {
		if (mCurFragment instanceof DeviceAddFragment) {
			if (!mDeviceAddFragment.isReadyForChange()) {
				return false;
			}
		}
		if (mCurFragment instanceof DeviceUCamFragment) {
			if (!mDeviceUCamFragment.isReadyForChange()) {
				return false;
			}
		}
		if (mCurFragment instanceof DeviceGPCamFragment) {
			if (!mDeviceGPCamFragment.isReadyForChange()) {
				return false;
			}
		}
		return true;
	}
}
