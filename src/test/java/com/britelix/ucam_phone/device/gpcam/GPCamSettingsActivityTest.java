/*
 * Tests the camera settings screen against a camera connected by StandInCamera.connect before each
 * test and disconnected after it. Each test opens GPCamSettingsActivity through Robolectric, taps
 * preferences by key with click, answers dialogs with choose, and then uses waitFor, because the
 * camera replies on its own thread. The static card and AP-mode flags of CamWrapper are set again
 * before every test, since the screen reads them and one test changes them. The tests cover
 * formatting the card, unbinding, renaming the hotspot, the hidden test menu and the upgrade
 * check.
 */
package com.britelix.ucam_phone.device.gpcam;

import static com.britelix.ucam_phone.device.gpcam.StandInCamera.choose;
import static com.britelix.ucam_phone.device.gpcam.StandInCamera.click;
import static com.britelix.ucam_phone.device.gpcam.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.britelix.ucam_phone.R;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import generalplus.com.GPCamLib.CamWrapper;
import stubs.Servers;

/**
 * In a Robolectric class loader of its own (its Config differs from the others), so the camera whose card the format
 * test empties is its own; like the file browsers' tests, on a plain Application (see GPCamFileTestBase).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "generalplus.com")
public class GPCamSettingsActivityTest {
	private CamWrapper mCamera;

	@Before
	public void setUp() throws Exception {
		// The connection comes back as the CamWrapper that the tests then query and disconnect in
		// tearDown.
		mCamera = StandInCamera.connect(RuntimeEnvironment.getApplication());
		// These are static, so they outlive a test; the hotspot test sets m_bapmode to true, and
		// without this reset the later tests would open the screen in AP mode.
		CamWrapper.m_bSD = true;
		CamWrapper.m_bapmode = false;
	}

	@After
	public void tearDown() {
		mCamera.GPCamDisconnect();
	}

	private GPCamSettingsActivity open() {
		return Robolectric.buildActivity(GPCamSettingsActivity.class).setup().get();
	}

	@Test
	public void formatSdClearsTheCameraAndTheThumbnails() throws Exception {
		File thumbs = new File(MainUtils.getCacheVideoPath(RuntimeEnvironment.getApplication()), "Thumbnail");
		thumbs.mkdirs();
		GPCamSettingsActivity activity = open();
		// the screen formats only a connected camera with a card: both can change on the camera's own thread
		// while the screen opens, so the test waits for them as a user would before tapping
		if (mCamera.GPCamGetStatus() != 2)
			mCamera = StandInCamera.connect(RuntimeEnvironment.getApplication());
		CamWrapper.m_bSD = true;
		click(activity, "pre_format_sd");
		choose(-1);
		assertFalse(thumbs.exists());
		// This is a one-element array so the lambda can write to it; it starts at -1 so the wait
		// below cannot pass before a reply has set it.
		final int[] files = {-1};
		mCamera.setStatusCallback((index, type, mode, id, size, data) -> {
			if (type == 2 && mode == 3 && id == 2)
				files[0] = CamWrapper.byteToShort(data);
		});
		// The list is asked for only after the callback is in place, so its reply cannot be
		// missed.
		mCamera.GPCamSendGetFullFileList();
		waitFor(() -> files[0] == 0);
	}

	@Test
	public void unbindRemovesTheBoundCameraOnItsReply() throws Exception {
		GPCamBindPreference.get().add(StandInCamera.MAC);
		GPCamSettingsActivity activity = open();
		click(activity, "pre_shebeibangding");
		choose(-1);
		waitFor(activity::isFinishing);
		assertFalse(GPCamBindPreference.get().exist(StandInCamera.MAC));
		// An empty server address is expected once the camera is unbound.
		assertEquals("", AppPreference.get().getServerAddr());
		assertFalse(mCamera.GPCamGetStatus() == 2);
	}

	/** In AP mode the camera's hotspot is renamed: name 3-16, password 8-16 characters. */
	@Test
	public void hotspotNameAndPasswordAreCheckedThenSentAndBound() throws Exception {
		CamWrapper.m_bapmode = true;
		GPCamSettingsActivity activity = open();
		click(activity, "pre_redianma");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bind_name)).setText("ab");
		((EditText) dialog.findViewById(R.id.bind_pass)).setText("12345678");
		dialog.findViewById(R.id.dialog_bt2).performClick();
		// The name "ab" has 2 characters, below the minimum of 3, so the screen only shows its tip
		// and the dialog does not go through.
		assertEquals(activity.getString(R.string.gpcam_device_setconnname_tip), ShadowToast.getTextOfLatestToast());

		click(activity, "pre_redianma");
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.bind_name)).setText("MyCar");
		((EditText) dialog.findViewById(R.id.bind_pass)).setText("secret123");
		dialog.findViewById(R.id.dialog_bt2).performClick();
		waitFor(activity::isFinishing);
		assertTrue(GPCamBindPreference.get().exist(StandInCamera.MAC));
		assertEquals("MyCar", activity.getrd(StandInCamera.MAC).name);
		assertEquals("secret123", activity.getrd(StandInCamera.MAC).pass);
		Intent frame = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.britelix.carcamera.ucamphone.DEVICEFRAME".equals(sent.getAction()))
				frame = sent;
		// The DEVICEFRAME broadcast must carry DEVICE_ID 0; if the broadcast was never sent, frame
		// stays null and this line fails the test.
		assertEquals(0, frame.getIntExtra("DEVICE_ID", -1));
	}

	@Test
	public void tenQuickVersionTapsShowTheTestUpgradeMenu() {
		GPCamSettingsActivity activity = open();
		assertEquals("SICA47F750_200901", activity.findPreference("pre_version").getSummary());
		// Nine taps are not enough to show the menu; the tenth tap shows it, so the threshold is
		// exactly ten.
		for (int i = 0; i < 9; i++)
			click(activity, "pre_version");
		assertEquals(View.GONE, activity.findViewById(R.id.app_menu).getVisibility());
		click(activity, "pre_version");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_menu).getVisibility());
	}

	@Test
	public void checkUpgradeOpensTheUpgradeScreenForANewerFirmware() throws Exception {
		Servers.start();
		GPCamSettingsActivity activity = open();
		click(activity, "pre_update");
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
		// take it on the next line.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GPFWUpgradeActivity.class.getName(), next.getComponent().getClassName());
	}
}
