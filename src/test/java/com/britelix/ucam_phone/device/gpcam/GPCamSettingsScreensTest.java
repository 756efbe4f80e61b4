/*
 * Drives each GPCam settings sub-screen under Robolectric against the camera that
 * StandInCamera.connect sets up fresh for every test and tearDown disconnects. A test opens a
 * screen and checks the shown value. It then changes the value through a row's switch or through
 * the dialog that StandInCamera.click opens and choose answers. Because the camera replies on its
 * own thread, waitFor polls the main looper until GPCamPreference holds the expected value. Some
 * tests then bind the row again to check that the screen shows the stored value.
 */
package com.britelix.ucam_phone.device.gpcam;

import static com.britelix.ucam_phone.device.gpcam.StandInCamera.choose;
import static com.britelix.ucam_phone.device.gpcam.StandInCamera.click;
import static com.britelix.ucam_phone.device.gpcam.StandInCamera.row;
import static com.britelix.ucam_phone.device.gpcam.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.widget.Switch;

import com.britelix.ucam_phone.R;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import generalplus.com.GPCamLib.CamWrapper;

/** Each sub-screen shows the camera's value, changes it, and keeps the value the camera echoes. */
@RunWith(RobolectricTestRunner.class)
public class GPCamSettingsScreensTest {
	/**
	 * The CamWrapper returned by connect, kept so tearDown can disconnect it.
	 */
	private CamWrapper mCamera;

	@Before
	public void setUp() throws Exception {
		// connect stores the firmware, the device id and the last-device MAC in AppPreference, and
		// initialises GPCamPreference for that MAC, so every screen below reads settings keyed to
		// that device.
		mCamera = StandInCamera.connect(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Disconnecting after each test means the next test's connect starts from a wrapper that
		// is not connected.
		mCamera.GPCamDisconnect();
	}

	private static Switch switchOf(PreferenceActivity activity, String key) {
		// row builds the view fresh from the root adapter on each call, so a switch fetched before
		// a click does not show later state and has to be fetched again.
		return row(activity, key).findViewById(R.id.hz_pre_switch);
	}

	@Test
	public void soundMuteIsSetOnTheCameraAndKeptFromItsEcho() throws Exception {
		GPCamSettingsSoundActivity activity = Robolectric.buildActivity(GPCamSettingsSoundActivity.class).setup().get();
		Switch mute = switchOf(activity, "pre_xitongjingying");
		assertFalse(mute.isChecked());
		mute.performClick();
		// The condition reads the stored value rather than the switch, since the store changes
		// only once the camera's reply is handled.
		waitFor(() -> GPCamPreference.get().getGpcamXtsy() == 0);
		// Binding the row anew makes the checked state come from the stored value, not from the
		// earlier click.
		assertTrue(switchOf(activity, "pre_xitongjingying").isChecked());
	}

	@Test
	public void imageMirrorIsSetOnTheCamera() throws Exception {
		GPCamSettingsImageActivity activity = Robolectric.buildActivity(GPCamSettingsImageActivity.class).setup().get();
		click(activity, "pre_tuxiangjingxiang");
		// choose(1) taps list item 1 in the latest dialog, then taps its dialog_bt2 button.
		choose(1);
		waitFor(() -> GPCamPreference.get().getGpcamTxjx() == 1);
	}

	@Test
	public void gsensorLevelIsChosenAndShown() throws Exception {
		GPCamSettingsSafeActivity activity = Robolectric.buildActivity(GPCamSettingsSafeActivity.class).setup().get();
		// The summary is read once before the change and again after the stored level reads 3, so
		// both reads reflect stored state.
		assertEquals("中", activity.findPreference("pre_gsensorstatus").getSummary());
		click(activity, "pre_gsensorstatus");
		choose(3);
		waitFor(() -> GPCamPreference.get().getGpcamGsensorStatus() == 3);
		assertEquals("高", activity.findPreference("pre_gsensorstatus").getSummary());
	}

	@Test
	public void parkingMotionDetectionIsConfirmedAndSent() throws Exception {
		GPCamSettingsSslyActivity activity = Robolectric.buildActivity(GPCamSettingsSslyActivity.class).setup().get();
		switchOf(activity, "pre_motiondetection").performClick();
		// dialog_bt1 confirms the dialog, and the assertion runs without waitFor, so the stored
		// value must already be 1 when the click returns.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bt1).performClick();
		assertEquals(1, GPCamPreference.get().getSslyYdzc());
	}

	@Test
	public void cloudKeyUploadIsSetOnTheCamera() throws Exception {
		GPCamSettingsCloudActivity activity = Robolectric.buildActivity(GPCamSettingsCloudActivity.class).setup().get();
		switchOf(activity, "pre_anjianshangchuanpic").performClick();
		waitFor(() -> GPCamPreference.get().getKeyUploadPic() == 1);
	}

	/** A 4247F camera needs the account's voice entitlement (voice_check.json) before voice control is sent. */
	@Test
	public void voiceControlNeedsTheEntitlementOn4247F() throws Exception {
		GPCamSettingsVoiceActivity activity = Robolectric.buildActivity(GPCamSettingsVoiceActivity.class).setup().get();
		switchOf(activity, "pre_voiceswitch").performClick();
		// With no voice_check.json in the cache, the first tap only shows the forum_upgrade_cloud
		// toast and nothing is sent.
		assertEquals(activity.getString(R.string.forum_upgrade_cloud), ShadowToast.getTextOfLatestToast());

		// With the entitlement file written, the same tap on a freshly bound switch now goes
		// through to the camera.
		MainUtils.saveJsonText(MainUtils.getCachePath(activity) + "/voice_check.json", "{\"code\":1}");
		switchOf(activity, "pre_voiceswitch").performClick();
		waitFor(() -> GPCamPreference.get().getVoiceSwitch() == 1);
		assertTrue(switchOf(activity, "pre_voiceswitch").isChecked());
	}
}
