/*
 * Runs the app's device tab with DeviceService from MainTabActivityTest.startApp, a logged-in
 * user, GPS enabled, and connectivity and Wi-Fi shadows that report a connected Wi-Fi network. The
 * tests click through choosing the camera kind, the tutorial list and its player, and the UCam
 * preview's connect flow. Some of these need the service's background threads, so tearDown
 * destroys the service and ends its connect threads before the next test starts another one.
 */
package com.britelix.ucam_phone.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.MainTabActivity;
import com.britelix.ucam_phone.MainTabActivityTest;
import static com.britelix.ucam_phone.MainTabActivityTest.idle;
import static com.britelix.ucam_phone.MainTabActivityTest.waitFor;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.VideoActivity;
import com.britelix.ucam_phone.service.DeviceService;
import com.britelix.ucam_phone.service.DeviceServiceTest;
import com.britelix.utils.AppPreference;
import com.britelix.video.VideoPlayerView;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;


/** The device tab of the running app: choosing the camera kind, its state, the tutorials, the UCam preview. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
	private MainTabActivity mMain;
	private DeviceService mService;

	@After
	public void tearDown() throws InterruptedException {
		// The next setUp creates a new service, so this one and its threads must be gone first.
		mService.onDestroy();
		DeviceServiceTest.endConnectThreads();
	}

	@Before
	public void setUp() throws Exception {
		mService = MainTabActivityTest.startApp();
		Context context = RuntimeEnvironment.getApplication();
		// the phone is on the camera's Wi-Fi: Robolectric's shadows point the app at this machine
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same connected Wi-Fi info is set as both the active network and the TYPE_WIFI entry,
		// so either kind of query finds it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("sica_camap_01");
		// The address is whatever this machine resolves the host name to.
		shadowOf(info).setInetAddress(InetAddress.getByName("sns.vendor.example"));
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		MainTabActivityTest.login();
		// Built after the shadows are set, so the activity sees the Wi-Fi state from its first
		// start.
		mMain = Robolectric.buildActivity(MainTabActivity.class).setup().get();
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	@Test
	public void choosingTheCameraKindShowsItAndItsConnectionState() {
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.device_begin_selectview).getVisibility());
		// The Wi-Fi choice stores mode 2. The car button below switches to mode 1, the USB kind,
		// and moves the selection away from the phone.
		mMain.findViewById(R.id.device_wifi_mode).performClick();
		assertEquals(2, AppPreference.get().getCurDeviceMode());
		assertEquals(mMain.getString(R.string.device_mode_wifi), text(R.id.device_title));
		assertEquals(mMain.getString(R.string.device_no_connected), text(R.id.net_status_text));
		assertTrue(mMain.findViewById(R.id.device_phone).isSelected());
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.device_begin_view).getVisibility());

		mMain.findViewById(R.id.device_car).performClick();
		assertEquals(1, AppPreference.get().getCurDeviceMode());
		assertEquals(mMain.getString(R.string.device_mode_usb), text(R.id.device_title));
		assertEquals(mMain.getString(R.string.device_no_connected), text(R.id.net_status_text));
		assertTrue(mMain.findViewById(R.id.device_car).isSelected());
		assertFalse(mMain.findViewById(R.id.device_phone).isSelected());
	}

	@Test
	public void tutorialVideosComeFromTheServerAndOnePlays() throws Exception {
		mMain.findViewById(R.id.device_usb_mode).performClick();
		// The menu shows the first-use view, which lists the tutorials fetched from the server.
		mMain.findViewById(R.id.device_menu).performClick();
		ListView list = (ListView) mMain.findViewById(R.id.device_first_media_listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.device_begin_firstview).getVisibility());
		assertTrue(list.getAdapter().getCount() > 0);
		assertEquals(View.GONE, mMain.findViewById(R.id.device_no_video).getVisibility());

		// Clicks position 0. A null view is enough for the list's item listener.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(mMain).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		String url = ((DeviceMediaListAdapter.DeviceMediaInfo) list.getAdapter().getItem(0)).getDataUrl();
		assertEquals(url, play.getStringExtra("url"));
		// the stand-in's video is a placeholder: Robolectric's MediaPlayer is told its length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		assertTrue(((VideoPlayerView) video.findViewById(R.id.video_player)).isOpen());
	}

	@Test
	public void ucamConnectingIsRefusedBehindTheLicenceAndShownAsNotConnected() throws Exception {
		mMain.findViewById(R.id.device_usb_mode).performClick();
		mMain.findViewById(R.id.device_enter).performClick();
		// Gives the preview fragment 300 ms of looper time to be shown.
		idle(300);
		View connect = mMain.findViewById(R.id.ucam_connect_buttom);
		assertNotNull("the UCam preview is shown", connect);
		// no camera answered the scan on this machine's Wi-Fi: the connect button stays
		String help = mMain.getString(R.string.client_connect_help1);
		waitFor(() -> ShadowToast.showedToast(help));
		assertEquals(View.VISIBLE, connect.getVisibility());
		// the scan pointed the app at the Wi-Fi's gateway on this machine; connecting there is refused
		assertTrue(AppPreference.get().getServerAddr() + ":" + AppPreference.get().getServerPort(), AppPreference.get().getServerAddr().startsWith("127."));
		// showedToast looks at every toast since the last reset, so clearing here makes the wait
		// need a new help toast.
		ShadowToast.reset();
		connect.performClick();
		waitFor(() -> ShadowToast.showedToast(help));
		// The refused connection leaves UCamClient stopped and the connect button in place.
		assertFalse(UCamClient.get().isStarted());
		assertEquals(View.VISIBLE, connect.getVisibility());
	}
}
