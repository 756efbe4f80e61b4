/*
 * Checks the help web screens under Robolectric. open starts an activity with a viewtype extra and
 * returns its WebView. Each test waits with waitFor while the page load completes, then reads the
 * URL the WebView shadow last loaded. setUp re-reads the preferences so a device mode set by one
 * test does not carry into the next, and tearDown clears failHost so a host failed in one test
 * still answers in later ones.
 */
package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.AboutTestHelper.failHost;
import static com.britelix.ucam_phone.AboutTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.britelix.utils.AppPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The help pages: each viewtype's address loads after the checkon.html probe; a failed probe shows the offline state. */
@RunWith(RobolectricTestRunner.class)
public class AppWebViewActivityTest {

	/**
	 * Indexed by viewtype minus one, so the order is fixed: viewtype 1 expects the USB support
	 * page, 2 the Wi-Fi one, and 6 the emergency service page.
	 */
	private static final String[] PAGES = { "/help/dcamera/usb_technicalsupport.html",
			"/help/dcamera/wifi_technicalsupport.html", "/help/dcamera/cloud_agreement.html", "/ddyhxy.html",
			"/ddyszc.html", "/help/emergency_service.html" };

	@Before
	public void setUp() {
		stubs.Servers.start();
		// MainApplication does this on a thread of its own: settings of an earlier test must not leak in
		AppPreference.initUCamPreference(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// A null host undoes the failure set by failedProbeShowsOfflineAndCloses.
		failHost(null);
	}

	private static WebView open(Class<? extends Activity> cls, int viewtype) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("viewtype", viewtype);
		// setup() runs the activity through create, start and resume, so the layout and its
		// WebView exist before the lookup.
		return Robolectric.buildActivity(cls, intent).setup().get().findViewById(R.id.suport_webview);
	}

	@Test
	public void eachViewtypeLoadsItsPage() throws Exception {
		for (int type = 1; type <= PAGES.length; type++) {
			WebView webView = open(AppWebViewActivity.class, type);
			// No URL is loaded until the probe answers, so the test polls for a non-null URL
			// first.
			waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
			assertEquals("http://sns.vendor.example" + PAGES[type - 1], shadowOf(webView).getLastLoadedUrl());
		}
	}

	@Test
	public void failedProbeShowsOfflineAndCloses() throws Exception {
		failHost("sns.vendor.example");
		Activity activity = Robolectric.buildActivity(AppWebViewActivity.class,
				new Intent().putExtra("viewtype", 2)).setup().get();
		// The activity closes itself once the probe fails, so the test waits for finishing before
		// reading the toast.
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.user_not_connected_net), ShadowToast.getTextOfLatestToast());
		// Null means the WebView never loaded the help page after the failed probe.
		assertEquals(null, shadowOf((WebView) activity.findViewById(R.id.suport_webview)).getLastLoadedUrl());
	}

	@Test
	public void technicalSupportOpensTheDevicePage() throws Exception {
		AppPreference.get().setCurDeviceMode(2);
		// The viewtype is 0 here, so the page comes from device mode 2 and PAGES[1] is the Wi-Fi
		// support page on the support host.
		WebView webView = open(AppTechnicalSupportActivity.class, 0);
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		assertEquals("http://support.vendor.example" + PAGES[1], shadowOf(webView).getLastLoadedUrl());
		assertFalse(((Activity) webView.getContext()).isFinishing());
	}
}
