package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;

import com.britelix.ucam_phone.R;

import com.britelix.utils.AppPreference;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import generalplus.com.GPCamLib.CamWrapper;

/** The stand-in camera as the tests reach it: at the address sns.vendor.example resolves to, port 8081. */
final class StandInCamera {
	static final String MAC = "a0:47:f0:12:34:56";

	static String ip() throws Exception {
		return InetAddress.getByName(CamWrapper.DEVICE_HOST).getHostAddress();
	}

	/** Connects, and stores what the preview stores on the camera's MAC, version and id replies. */
	static CamWrapper connect(Context context) throws Exception {
		CamWrapper camera = CamWrapper.getComWrapperInstance();
		camera.setStreamingIp(ip());
		camera.GPCamConnectToDevice(ip(), 8081);
		waitFor(() -> camera.GPCamGetStatus() == 2);
		camera.setFirmware("SICA47F750_200901");
		camera.setDeviceId("4247F0A1");
		AppPreference.get().setGpCamVersion("SICA47F750_200901");
		AppPreference.get().setGpCamDeviceId("4247F0A1");
		AppPreference.get().setGpCamLastDevice(MAC);
		GPCamBindPreference.initPreference(context);
		GPCamPreference.initPreference(context, MAC);
		return camera;
	}

	/** Runs the main looper until the condition holds (the camera answers on its own thread). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		fail("the camera did not answer");
	}

	private static int position(PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		Preference pref = activity.findPreference(key);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == pref)
				return i;
		throw new AssertionError("no row " + key);
	}

	/** Taps a settings row as the list does. */
	static void click(PreferenceActivity activity, String key) {
		activity.getPreferenceScreen().onItemClick(null, null, position(activity, key), 0);
	}

	/** The row's view as the list binds it (switch, seek bar, arrow). */
	static View row(PreferenceActivity activity, String key) {
		return activity.getPreferenceScreen().getRootAdapter().getView(position(activity, key), null, activity.getListView());
	}

	/** In the dialog shown last: picks list item i (when i >= 0), then taps its second button. */
	static void choose(int i) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null)
			fail("no dialog; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
					+ ", camera status " + CamWrapper.getComWrapperInstance().GPCamGetStatus());
		if (i >= 0) {
			ListView list = dialog.findViewById(R.id.dialog_list);
			list.performItemClick(null, i, i);
		}
		dialog.findViewById(R.id.dialog_bt2).performClick();
	}
}
