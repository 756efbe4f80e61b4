package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.britelix.utils.AppPreference;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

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
}
