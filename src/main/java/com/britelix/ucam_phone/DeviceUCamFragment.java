/*
 * Does the same lifecycle forwarding as the GPCam host, but for a UCamPreviewFrame on a plain
 * support Fragment. It also takes activity results and hands a returned code string to the frame.
 * The frame is given the fragment itself rather than the activity. mbPause and mbResume keep pause
 * and resume alternating.
 */
package com.britelix.ucam_phone;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.britelix.ucam_phone.device.ucam.UCamPreviewFrame;

public class DeviceUCamFragment extends Fragment  {

    private UCamPreviewFrame mUCamPreviewFrame;
    private boolean mbPause = false;
    private boolean mbResume = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUCamPreviewFrame = (UCamPreviewFrame)inflater.inflate(R.layout.device_ucam_preview, container, false);
        mUCamPreviewFrame.createFrame(this, savedInstanceState);
        return mUCamPreviewFrame;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2001 is handled, whatever the result code; the "text" extra is read
        // when data is present, and a null or empty string never reaches analysisUCamCode.
        if (requestCode == 2001) {
            String code = data != null ? data.getStringExtra("text") : null;
            if (!TextUtils.isEmpty(code)) {
                if (mUCamPreviewFrame != null) {
                    mUCamPreviewFrame.analysisUCamCode(code);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUCamPreviewFrame != null) {
            mUCamPreviewFrame.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mUCamPreviewFrame != null) {
            mUCamPreviewFrame.destoryFrame();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // 只需响应页面跳跃导致次Fragment被覆盖
        mbResume = false;
        // A pause that comes while mbPause is already set is ignored; only the first pause after a
        // resume reaches the frame.
        if (!mbPause) {
            mbPause = true;
            if (mUCamPreviewFrame != null) {
                mUCamPreviewFrame.pauseFrame();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // 只需响应页面跳跃导致次Fragment重现
        mbPause = false;
        // Likewise only the first resume after a pause calls resumeFrame; mbPause is cleared first
        // so the next onPause goes through.
        if (!mbResume) {
            mbResume = true;
            if (mUCamPreviewFrame != null) {
                mUCamPreviewFrame.resumeFrame();
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mUCamPreviewFrame != null) {
            // This path skips the flags, so a hide after onPause calls pauseFrame a second time.
            if (hidden) {
                mUCamPreviewFrame.pauseFrame();
            }
            else {
                mUCamPreviewFrame.resumeFrame();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUCamPreviewFrame != null) {
            mUCamPreviewFrame.updateOrientation(newConfig.orientation);
        }
    }

    public boolean onBackPressed() {
        if (mUCamPreviewFrame != null) {
            // The frame is told to leave the preview and false is returned; true means no frame
            // exists.
            mUCamPreviewFrame.exitPreviewFrame();
            return false;
        }

        return true;
    }

    public boolean isReadyForChange() {
        if (mUCamPreviewFrame != null) {
            return mUCamPreviewFrame.isReadyForChange();
        }

        return true;
    }

}
