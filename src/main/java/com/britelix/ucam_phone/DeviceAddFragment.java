/*
 * Fragment that inflates a DeviceBeginFrame, hands it the activity and forwards its lifecycle to
 * that view: destroy, pause and resume, with hide and show treated as pause and resume.
 * onBackPressed and isReadyForChange are not framework callbacks; the host must call them.
 */
package com.britelix.ucam_phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_phone.device.DeviceBeginFrame;

public class DeviceAddFragment extends Fragment {

    private DeviceBeginFrame mDeviceAddFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDeviceAddFrame = (DeviceBeginFrame)inflater.inflate(R.layout.device_begin_frame, container, false);
        mDeviceAddFrame.createFrame(getActivity());
        return mDeviceAddFrame;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDeviceAddFrame != null) {
            mDeviceAddFrame.destoryFrame();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mDeviceAddFrame != null) {
            mDeviceAddFrame.pauseFrame();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeviceAddFrame != null) {
            mDeviceAddFrame.resumeFrame();
        }
    }


    /**
     * Showing or hiding a fragment in a transaction does not call onPause or onResume, so
     * visibility changes are mapped onto the frame's pause and resume here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mDeviceAddFrame != null) {
            if (hidden) {
                mDeviceAddFrame.pauseFrame();
            }
            else {
                mDeviceAddFrame.resumeFrame();
            }
        }
    }

    /**
     * Returns whatever the frame decides; with no frame it reports true.
     */
    public boolean onBackPressed() {
        if (mDeviceAddFrame != null) {
            return mDeviceAddFrame.onBackPressed();
        }

        return true;
    }

    public boolean isReadyForChange() {
        return true;
    }

}
