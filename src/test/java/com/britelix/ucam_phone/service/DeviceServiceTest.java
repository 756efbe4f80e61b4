package com.britelix.ucam_phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.britelix.ucam_phone.MainApplication;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.device.gpcam.GPCamBindPreference;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import generalplus.com.GPCamLib.CamWrapper;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceServiceTest.ShadowHotspotWifiManager.class)
public class DeviceServiceTest {
	/** The phone's hotspot is on: the camera joins it, as on a phone in the car. */
	@Implements(WifiManager.class)
	public static class ShadowHotspotWifiManager extends ShadowWifiManager {
		@Implementation
		protected boolean isWifiApEnabled() {
			return true;
		}
	}

	private static final String MAC = "a0:47:f0:12:34:56";
	private final CamWrapper mCamera = CamWrapper.getComWrapperInstance();
	private ServiceController<DeviceService> mService;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// a static: an earlier test's stopped activity leaves it true, which stops the auto-connect
		MainApplication.isBackground = false;
		AppPreference.get().setCurDeviceMode(2);
		GPCamBindPreference.initPreference(app);
	}

	@After
	public void tearDown() throws InterruptedException {
		mCamera.setHeartStatusCallback(null);
		mService.destroy();
		endConnectThreads();
		mCamera.GPCamDisconnect();
	}

	/**
	 * Stops the camera connect attempts still running after a destroy (a frame's own, or a service's caught
	 * mid-attempt) and waits for them: one left over would connect, drop or report the next test's camera.
	 */
	public static void endConnectThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DeviceService.ConnectThread) {
				((DeviceService.ConnectThread) thread).stopThread();
				thread.join(10000);
			}
		}
	}

	private void start() {
		mService = Robolectric.buildService(DeviceService.class).create().startCommand(0, 1);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	/** A bound camera announcing itself by GPLUS on UDP 8080 is pinged and connected every 15 s. */
	@Test
	public void boundCameraFoundByDiscoveryIsConnected() throws Exception {
		GPCamBindPreference.get().add(MAC);
		start();
		// the camera announces itself every 2 s; the service tries every 15 s (its first try finds nothing yet)
		for (int i = 0; i < 8 && mCamera.GPCamGetStatus() != 2; i++) {
			advance(15);
			for (int t = 0; t < 40 && mCamera.GPCamGetStatus() != 2; t++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
		}
		assertEquals(2, mCamera.GPCamGetStatus());
	}

	/** The GPS push goes every 2 s; a camera that sends no status for 6 pushes (12 s) is dropped. */
	@Test
	public void cameraSilentForTwelveSecondsIsDisconnected() throws Exception {
		start();
		final int[] heart = {-1};
		mCamera.setHeartStatusCallback(status -> heart[0] = status);
		mCamera.GPCamConnectToDevice(InetAddress.getByName(CamWrapper.DEVICE_HOST).getHostAddress(), 8081);
		waitFor(() -> mCamera.GPCamGetStatus() == 2);
		for (int i = 0; i < 5; i++)
			advance(2);
		Thread.sleep(2500); // the camera's status report comes every 2 s
		for (int i = 0; i < 5; i++)
			advance(2);
		assertEquals(2, mCamera.GPCamGetStatus());
		assertEquals(-1, heart[0]);
		// the clock runs on while the camera says nothing
		for (int i = 0; i < 12; i++)
			advance(2);
		assertEquals(0, heart[0]);
		assertTrue(mCamera.GPCamGetStatus() != 2);
	}

	@Test
	public void appUpdateCheckRunsFiveSecondsAfterStart() throws Exception {
		Servers.start();
		start();
		advance(5);
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.app_has_update).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void firmwareCheckPredownloadsTheNewerBin() throws Exception {
		Servers.start();
		start();
		mCamera.setFirmware("SICA47F750_200901");
		mCamera.setDeviceId("4247F0A1");
		AppPreference.get().setGpCamVersion("SICA47F750_200901");
		mService.get().checkUpdateGPCam();
		advance(1);
		File bin = new File(MainUtils.getCachePath(mService.get()) + "/gpcamver/SICA47E750_201231");
		waitFor(bin::exists);
		waitFor(() -> bin.length() > 4 && MainUtils.checkMd5(bin.getPath(), stubMd5()));
	}

	private String stubMd5() {
		String json = MainUtils.getJsonText(MainUtils.getCachePath(mService.get()) + "/update_gcam.json");
		try {
			return new org.json.JSONObject(json).getString("md5");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
