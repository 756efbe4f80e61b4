/*
 * Hosts a GPCamPreviewFrame as the whole view of a map fragment subclass. It forwards creation
 * with the saved state, state saving, destruction, orientation changes and visibility to that
 * frame. The mbPause and mbResume flags make pause and resume alternate, so repeated onPause or
 * onResume calls reach the frame only once each.
 */
package com.britelix.ucam_phone;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.SupportMapFragment;
import com.britelix.ucam_phone.device.gpcam.GPCamPreviewFrame;

public class DeviceGPCamFragment extends SupportMapFragment {

    private GPCamPreviewFrame mGPCamPreviewFrame;
    private boolean mbPause = false;
    private boolean mbResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so the returned view is the inflated frame, not the
        // base class's own view.
        mGPCamPreviewFrame = (GPCamPreviewFrame)inflater.inflate(R.layout.device_gpcam_preview, container, false);
        mGPCamPreviewFrame.createFrame(getActivity(), savedInstanceState);

        return mGPCamPreviewFrame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mGPCamPreviewFrame.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mGPCamPreviewFrame != null) {
            mGPCamPreviewFrame.destoryFrame();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 只需响应页面跳跃导致次Fragment被覆盖
        mbResume = false;
        // Trace: after onResume, mbResume is true; onPause clears it, sets mbPause and pauses the
        // frame; a second onPause finds mbPause set and does nothing until onResume clears it.
        if (!mbPause) {
            mbPause = true;
            if (mGPCamPreviewFrame != null) {
                mGPCamPreviewFrame.pauseFrame();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // 只需响应页面跳跃导致次Fragment重现
        mbPause = false;
        if (!mbResume) {
            mbResume = true;
            if (mGPCamPreviewFrame != null) {
                mGPCamPreviewFrame.resumeFrame();
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mGPCamPreviewFrame != null) {
            // Hide and show go straight to the frame without touching mbPause or mbResume.
            if (hidden) {
                mGPCamPreviewFrame.pauseFrame();
            }
            else {
                mGPCamPreviewFrame.resumeFrame();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mGPCamPreviewFrame != null) {
            mGPCamPreviewFrame.updateOrientation(newConfig.orientation);
        }
    }

    public boolean onBackPressed() {
        if (mGPCamPreviewFrame != null) {
            // When a frame exists, back asks it to leave the preview and returns false; true comes
            // back only when there is no frame.
            mGPCamPreviewFrame.exitPreviewFrame();
            return false;
        }

        return true;
    }

    public boolean isReadyForChange() {
        if (mGPCamPreviewFrame != null) {
            return mGPCamPreviewFrame.isReadyForChange();
        }

        return true;
    }

}
