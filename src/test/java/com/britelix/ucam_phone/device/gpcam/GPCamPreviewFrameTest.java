package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.media.MediaFormat;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britelix.ucam_phone.MainTabActivity;
import com.britelix.ucam_phone.MainTabActivityTest;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.service.DeviceService;
import com.britelix.ucam_phone.service.DeviceServiceTest;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The GPCam preview as the app hosts it: MainTabActivity of the logged-in user test, its device tab in Wi-Fi mode,
 * "enter", DeviceGPCamFragment and its GPCamPreviewFrame, with the DeviceService that MainApplication starts bound as
 * Android binds it, and the stand-in camera on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPCamPreviewFrameTest.ShadowPhoneWifi.class)
public class GPCamPreviewFrameTest {
	/** The phone's hotspot, switched on and off as the user does in the system settings. */
	@Implements(WifiManager.class)
	public static class ShadowPhoneWifi extends ShadowWifiManager {
		static boolean sHotspot;

		@Implementation
		protected boolean isWifiApEnabled() {
			return sHotspot;
		}
	}

	private Application mApp;
	private DeviceService mService;
	private ActivityController<MainTabActivity> mActivity;
	private final CamWrapper mCam = CamWrapper.getComWrapperInstance();
	private boolean mGps = true;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		GPCamBindPreference.initPreference(mApp);
		AppPreference.initUCamPreference(mApp);
		MainTabActivityTest.login();
		new File(MainUtils.MEDIA_FOLDER).mkdirs();
		// the user's avatar, cached as a JPEG (an avatar that Robolectric's Bitmap.compress saves is no image it can read)
		File avatar = new File(MainUtils.getCachePath(mApp) + "/icon/1001.jpgs");
		avatar.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", avatar);
		ShadowPhoneWifi.sHotspot = true;
	}

	@After
	public void tearDown() throws InterruptedException {
		if (mActivity != null)
			mActivity.pause().stop().destroy();
		if (mService != null)
			mService.onDestroy();
		DeviceServiceTest.endConnectThreads();
		mCam.setHeartStatusCallback(null);
		mCam.GPCamDisconnect();
		mCam.clearDeviceList();
	}

	/** The app as Android runs it (DeviceService created and bound); the user enters the Wi-Fi device of the device tab. */
	private GPCamPreviewFrame enter() throws Exception {
		AppPreference.get().setCurDeviceMode(2);
		mService = MainTabActivityTest.startApp();
		mActivity = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity a = mActivity.get();
		shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, mGps);
		a.findViewById(R.id.tab_device).performClick();
		waitFor(() -> a.findViewById(R.id.device_enter) != null && a.findViewById(R.id.device_enter).isShown());
		a.findViewById(R.id.device_enter).performClick();
		waitFor(() -> a.findViewById(R.id.gpcam_connect_buttom) != null);
		View v = a.findViewById(R.id.gpcam_connect_buttom);
		while (!(v instanceof GPCamPreviewFrame))
			v = (View) v.getParent();
		return (GPCamPreviewFrame) v;
	}

	/** The frame's connect attempt on entering has run its course. */
	private static void connectTried(GPCamPreviewFrame frame) throws Exception {
		waitFor(() -> frame.mConnectThread.isRunning());
		waitFor(() -> !frame.mConnectThread.isRunning());
	}

	/** Entered with the phone's hotspot on: the camera announces itself there (GPLUS), the user taps connect. */
	private void connectDiscovered(GPCamPreviewFrame frame) throws Exception {
		connectTried(frame);
		if (mCam.GPCamGetStatus() != 2) {
			waitFor(() -> mCam.getDeviceList().containsKey(StandInCamera.MAC));
			frame.findViewById(R.id.gpcam_connect_buttom).performClick();
		}
		waitFor(() -> mCam.GPCamGetStatus() == 2 && frame.isVideoReady() && frame.mVideoPlayerView.isPlay());
	}

	/** The bound camera connected before (the app keeps the address of the last connect) connects on entering. */
	private GPCamPreviewFrame connected() throws Exception {
		GPCamBindPreference.get().add(StandInCamera.MAC);
		AppPreference.get().setServerAddrPort("", StandInCamera.ip(), "8081");
		GPCamPreviewFrame frame = enter();
		waitFor(() -> mCam.GPCamGetStatus() == 2 && frame.isVideoReady() && frame.mVideoPlayerView.isPlay());
		return frame;
	}

	/** Runs the main looper, its clock keeping pace with the real one, until cond holds. */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		MainTabActivityTest.waitFor(cond, 30000);
	}

	/** Taps the menu button and picks an item of the popup menu. */
	private static void menu(GPCamPreviewFrame frame, int item) {
		frame.findViewById(R.id.gpcam_settings).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem menuItem = popup.getMenu().findItem(item);
		assertNotNull("no menu item " + item, menuItem);
		((ShadowPopupMenu) Shadow.extract(popup)).getOnMenuItemClickListener().onMenuItemClick(menuItem);
	}

	/** Picks row i of the list in the dialog shown last. */
	private static void pick(int i) {
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).performItemClick(null, i, i);
	}

	private static void tap(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The next screen the app started (the permission request has no component). */
	private Intent started() {
		Intent intent;
		do
			intent = shadowOf(mActivity.get()).getNextStartedActivity();
		while (intent != null && intent.getComponent() == null);
		return intent;
	}

	private String nextStarted() {
		Intent intent = started();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private boolean sent(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/** Robolectric's MediaCodec: encoders that pass a byte of each frame through, for the phone's MP4. */
	private static void encoders() {
		for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC})
			ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 16, (in, out) -> {
				out.put(in.get());
				in.position(in.limit());
			}));
	}

	private static File[] album(String ext) {
		File[] files = new File(MainUtils.MEDIA_FOLDER).listFiles((dir, name) -> name.endsWith(ext));
		return files == null ? new File[0] : files;
	}

	/** The Wi-Fi state Robolectric's shadows report points the app at the camera: its hotspot announces it, it is on this machine. */
	@Test
	public void connectsOverTheHotspotAndOpensThePreview() throws Exception {
		GPCamBindPreference.get().add(StandInCamera.MAC);
		GPCamPreviewFrame frame = enter();
		connectDiscovered(frame);
		assertTrue(InetAddress.getByName(CamWrapper.m_StreamingIp).isLoopbackAddress());
		assertEquals(CamWrapper.m_StreamingIp, AppPreference.get().getServerAddr());
		assertEquals(StandInCamera.MAC, AppPreference.get().getGpCamLastDevice());
		// the live view: the player shows the camera's stream, the connect button is gone
		assertTrue(frame.mVideoPlayerView.isPlay());
		assertFalse(frame.findViewById(R.id.gpcam_connect_buttom).isShown());
		assertTrue(frame.findViewById(R.id.gpcam_status).isShown());
	}

	/**
	 * A new camera: add mode unlocked by ten quick taps on the title; the phone joins the camera's own Wi-Fi (the camera is
	 * its gateway), the user gives the phone's hotspot, the camera answers its MAC, and then comes to the hotspot.
	 */
	@Test
	public void bindsANewCamera() throws Exception {
		String ip = StandInCamera.ip();
		assertTrue("the camera is the gateway of its Wi-Fi", ip.endsWith(".1"));
		ShadowPhoneWifi.sHotspot = false;
		WifiManager wm = mApp.getSystemService(WifiManager.class);
		wm.setWifiEnabled(false);
		WifiConfiguration ap = new WifiConfiguration();
		ap.SSID = "MyPhone";
		ap.preSharedKey = "12345678";
		wm.setWifiApConfiguration(ap);
		GPCamPreviewFrame frame = enter();
		// joined the camera's Wi-Fi (the frame reads it through the activity's WifiManager too)
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("TWZ_DVR_3456");
		shadowOf(info).setInetAddress(InetAddress.getByName(ip.substring(0, ip.length() - 1) + "100"));
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		shadowOf((WifiManager) mActivity.get().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		connectTried(frame);
		for (int i = 0; i < 10; i++)
			frame.findViewById(R.id.gpcam_title).performClick();
		menu(frame, 1);
		tap(R.id.dialog_bt1); // connect the new camera
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bind_name) != null);
		assertEquals(ip, CamWrapper.m_StreamingIp);
		assertEquals("MyPhone", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.bind_name)).getText().toString());
		tap(R.id.dialog_bt2);
		waitFor(() -> GPCamBindPreference.get().exist(StandInCamera.MAC));
		ShadowPhoneWifi.sHotspot = true; // the user turns the hotspot on; the camera joins it
		waitFor(() -> mCam.GPCamGetStatus() == 2 && frame.mVideoPlayerView.isPlay());
		assertEquals(StandInCamera.MAC, AppPreference.get().getGpCamLastDevice());
	}

	@Test
	public void renamesAndDeletesBoundCameras() throws Exception {
		GPCamBindPreference.get().add("a0:47:f0:00:00:02");
		GPCamPreviewFrame frame = connected();
		List<BindItem> list = GPCamBindPreference.get().getList();
		int online = list.get(0).mac.equals(StandInCamera.MAC) ? 0 : 1;
		menu(frame, 2);
		pick(online);
		pick(0); // rename
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_name)).setText("Front");
		tap(R.id.dialog_bt2);
		assertEquals("Front", GPCamBindPreference.get().getName(StandInCamera.MAC));
		menu(frame, 2);
		pick(online);
		pick(1); // delete: not while it is online
		assertTrue(ShadowToast.showedToast("在线设备无法删除。"));
		assertTrue(GPCamBindPreference.get().exist(StandInCamera.MAC));
		menu(frame, 2);
		pick(1 - online);
		pick(1);
		assertFalse(GPCamBindPreference.get().exist("a0:47:f0:00:00:02"));
		assertEquals(1, GPCamBindPreference.get().count());
	}

	/** A second bound camera on the hotspot (announced by GPLUS, at another address): the switch button goes to it. */
	@Test
	public void switchesToTheOtherOnlineCamera() throws Exception {
		String ip = StandInCamera.ip(), other = ip.substring(0, ip.lastIndexOf('.') + 1) + "2";
		GPCamBindPreference.get().add("a0:47:f0:00:00:02");
		GPCamPreviewFrame frame = connected();
		try (ServerSocket second = new ServerSocket(8081, 5, InetAddress.getByName(other));
				DatagramSocket udp = new DatagramSocket()) {
			byte[] p = new byte[32];
			System.arraycopy("GPLUS".getBytes(), 0, p, 0, 5);
			System.arraycopy(InetAddress.getByName(other).getAddress(), 0, p, 5, 4);
			System.arraycopy(new byte[]{(byte) 0xa0, 0x47, (byte) 0xf0, 0, 0, 2}, 0, p, 9, 6);
			DatagramPacket announce = new DatagramPacket(p, p.length, InetAddress.getByName(ip), 8080);
			waitFor(() -> {
				udp.send(announce); // as a camera announces itself, again and again
				return frame.findViewById(R.id.gpcam_switch_ll).isShown();
			});
			frame.findViewById(R.id.gpcam_switch_ll).performClick();
			waitFor(() -> other.equals(CamWrapper.m_StreamingIp) && mCam.GPCamGetStatus() == 2);
			assertEquals(other, AppPreference.get().getServerAddr());
		}
	}

	/** The camera shoots; its JPEG comes over in chunks and lands in the album. */
	@Test
	public void takesAPhotoIntoTheAlbum() throws Exception {
		GPCamPreviewFrame frame = connected();
		int before = album(".jpg").length;
		frame.findViewById(R.id.gpcam_takepicture_ll).performClick();
		waitFor(() -> album(".jpg").length == before + 1 && !frame.mbTakePicRuuning);
		assertTrue(sent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.ucam_saveto_photo)));
	}

	/** An H.264 camera: the phone records the live view with its microphone into an MP4 in the album. */
	@Test
	public void recordsAClipOnThePhone() throws Exception {
		encoders();
		GPCamPreviewFrame frame = connected();
		int before = album(".mp4").length;
		frame.findViewById(R.id.gpcam_takevideo_ll).performClick();
		assertTrue(frame.isRecord());
		waitFor(() -> frame.findViewById(R.id.gpcam_record).isShown());
		Thread.sleep(500);
		frame.findViewById(R.id.gpcam_takevideo_ll).performClick();
		waitFor(() -> album(".mp4").length == before + 1 && sent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
		assertFalse(frame.isRecord());
	}

	/**
	 * The file browser by firmware date: a camera built after 2020-07-21 with H.264 downloads, an older one streams.
	 * Each, opened as Android opens it over the paused preview, gets the camera's file list on first entry.
	 */
	@Test
	public void opensTheFileBrowserByFirmwareDate() throws Exception {
		GPCamPreviewFrame frame = connected();
		assertEquals("SICA47F750_200901", mCam.getFirmware());
		assertEquals(GpCamFileDownPlayActivity.class.getName(), browserListsFiles(frame, null));
		assertEquals(GpCamFileAndPlayActivity.class.getName(), browserListsFiles(frame, "SICA47F750_20200721"));
		// a name with no date after its last "_" counts as an old firmware
		assertEquals(GpCamFileAndPlayActivity.class.getName(), browserListsFiles(frame, "SICA47F750_V2"));
	}

	/**
	 * Taps the files button (of a camera that reports firmware, if given), opens the browser the preview started and
	 * waits for the camera's files to show; returns the browser's class name.
	 */
	private String browserListsFiles(GPCamPreviewFrame frame, String firmware) throws Exception {
		waitFor(() -> frame.isVideoReady() && mCam.GPCamGetStatus() == 2);
		if (firmware != null)
			mCam.setFirmware(firmware);
		frame.findViewById(R.id.gpcam_file_enter_ll).performClick();
		Intent intent = started();
		mActivity.pause();
		ActivityController<? extends Activity> browser = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		Activity a = browser.get();
		ListView list = a.findViewById(R.id.file_listview);
		waitFor(() -> !a.findViewById(R.id.file_loading).isShown());
		assertTrue(list.getAdapter().getCount() > 0);
		browser.pause().stop().destroy();
		mActivity.resume();
		return intent.getComponent().getClassName();
	}

	@Test
	public void menuOpensSettingsAndBattery() throws Exception {
		GPCamPreviewFrame frame = connected();
		menu(frame, 5);
		Intent settings = started();
		assertEquals(GPCamSettingsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getBooleanExtra("changemode", false));
		// the camera's parking-battery record, read by the battery chart
		menu(frame, 7);
		Intent[] shown = new Intent[1];
		waitFor(() -> (shown[0] = started()) != null);
		Intent battery = shown[0];
		assertEquals(GpCamBatteryStatusActivity.class.getName(), battery.getComponent().getClassName());
		byte[] data = battery.getByteArrayExtra("data");
		assertEquals(data.length, battery.getIntExtra("datalen", 0));
		assertEquals(21, data[0]);
	}

	/** The camera falls silent: after 12 s without a status the service drops it, the preview closes, connect shows. */
	@Test
	public void cameraLostClosesThePreview() throws Exception {
		GPCamPreviewFrame frame = connected();
		for (int i = 0; i < 20 && mCam.GPCamGetStatus() == 2; i++)
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNotEquals(2, mCam.GPCamGetStatus());
		assertFalse(frame.mVideoPlayerView.isPlay());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(frame.findViewById(R.id.gpcam_connect_buttom).isShown());
		assertFalse(frame.findViewById(R.id.gpcam_status).isShown());
	}

	private static String title() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
	}

	// ---- rules the jobs rest on ----

	/** Without GPS the preview asks for it and connects to nothing; cancel goes back to the device choice. */
	@Test
	public void withoutGpsAsksToTurnItOn() throws Exception {
		mGps = false;
		GPCamPreviewFrame frame = enter();
		assertNull(frame.mConnectThread);
		assertEquals(mApp.getString(R.string.open_gps), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg)).getText());
		tap(R.id.dialog_bt1);
		waitFor(() -> mActivity.get().findViewById(R.id.device_enter) != null);
	}

	/** "Add" before the ten quick taps only points to the hotspot settings; past seven bound cameras none is added. */
	@Test
	public void addNeedsTheUnlockAndRoomForTheCamera() throws Exception {
		GPCamPreviewFrame frame = enter();
		connectTried(frame);
		frame.findViewById(R.id.gpcam_title).performClick();
		menu(frame, 1);
		assertEquals(mApp.getString(R.string.device_lookwifiap), title());
		for (int i = 0; i < 7; i++)
			GPCamBindPreference.get().add("a0:47:f0:00:00:1" + i);
		for (int i = 0; i < 10; i++)
			frame.findViewById(R.id.gpcam_title).performClick();
		menu(frame, 1);
		assertEquals(mApp.getString(R.string.device_conn_new), title());
		tap(R.id.dialog_bt1);
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.device_add_max)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The hotspot credentials go to the camera only while the phone is on the camera's Wi-Fi, not its own hotspot. */
	@Test
	public void bindIsRefusedWhileTheHotspotIsOn() throws Exception {
		AppPreference.get().setServerAddrPort("", StandInCamera.ip(), "8081");
		GPCamPreviewFrame frame = enter();
		for (int i = 0; i < 10; i++)
			frame.findViewById(R.id.gpcam_title).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bind_name) != null);
		tap(R.id.dialog_bt2);
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.device_no_connected)));
		assertFalse(GPCamBindPreference.get().exist(StandInCamera.MAC));
	}

	/** Without an SD card in the camera the photo is the phone's snapshot of the live view; the files stay closed. */
	@Test
	public void withoutSdCardPhotoIsASnapshotAndFilesStayClosed() throws Exception {
		GPCamPreviewFrame frame = connected();
		int before = album(".jpg").length;
		CamWrapper.m_bSD = false;
		frame.findViewById(R.id.gpcam_takepicture_ll).performClick();
		CamWrapper.m_bSD = false;
		frame.findViewById(R.id.gpcam_file_enter_ll).performClick();
		assertTrue(ShadowToast.showedToast(mApp.getString(R.string.ucam_file_nosd)));
		assertNull(nextStarted());
		waitFor(() -> album(".jpg").length == before + 1 && sent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
		assertFalse(frame.mbTakePicRuuning);
	}

	/** A clip on the phone stops by itself after 16 s. */
	@Test
	public void recordingStopsAfterSixteenSeconds() throws Exception {
		encoders();
		GPCamPreviewFrame frame = connected();
		frame.findViewById(R.id.gpcam_takevideo_ll).performClick();
		long start = SystemClock.uptimeMillis();
		assertTrue(frame.isRecord());
		// the clock runs at the camera's pace (its status keeps the link alive); the counter ticks every 1.2 s (H.264)
		waitFor(() -> !frame.isRecord());
		long took = SystemClock.uptimeMillis() - start;
		assertTrue("stopped after " + took + " ms", took >= 16 * 1200 && took < 18 * 1200);
	}

	/** Out of reach, the battery chart shows the record the camera gave last, kept in the cache. */
	@Test
	public void batteryRecordIsKeptForWhenTheCameraIsAway() throws Exception {
		GPCamPreviewFrame frame = connected();
		menu(frame, 7);
		Intent[] shown = new Intent[1];
		waitFor(() -> (shown[0] = started()) != null);
		for (int i = 0; i < 20 && mCam.GPCamGetStatus() == 2; i++)
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNotEquals(2, mCam.GPCamGetStatus());
		menu(frame, 7);
		ShadowLooper.idleMainLooper();
		Intent cached = started();
		assertEquals(GpCamBatteryStatusActivity.class.getName(), cached.getComponent().getClassName());
		assertArrayEquals(shown[0].getByteArrayExtra("data"), cached.getByteArrayExtra("data"));
	}
}
