/*
 * Checks the firmware upgrade screen in three ways. In the first, Servers.start serves a newer
 * image, which the camera from StandInCamera.connect accepts. In the second, a local file passed
 * in the "path" extra lacks the firmware header and is refused. The third calls the static
 * checkNewVersion comparison directly. tearDown disconnects the shared CamWrapper instance after
 * each test.
 */
package com.britelix.ucam_phone.device.gpcam;

import static com.britelix.ucam_phone.device.gpcam.StandInCamera.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import generalplus.com.GPCamLib.CamWrapper;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class GPFWUpgradeActivityTest {
	@After
	public void tearDown() {
		CamWrapper.getComWrapperInstance().GPCamDisconnect();
	}

	/** The server's newer .bin is found, downloaded, md5- and header-checked, sent in chunks and accepted. */
	@Test
	public void newerFirmwareIsDownloadedCheckedAndAcceptedByTheCamera() throws Exception {
		// The servers must be running before setup, because the activity starts its lookup as soon
		// as it is created.
		Servers.start();
		CamWrapper camera = StandInCamera.connect(RuntimeEnvironment.getApplication());
		GPFWUpgradeActivity activity = Robolectric.buildActivity(GPFWUpgradeActivity.class).setup().get();
		TextView text = activity.findViewById(R.id.upgrade_text);
		// waitFor gives up after 200 rounds of 25 ms each, about five seconds, so the whole
		// download and transfer must finish within that time.
		waitFor(() -> activity.getString(R.string.FWUpgrade_download_sucess).equals(text.getText().toString()));
		// Once the image is accepted, the connection is expected to have left status 2 (the status
		// connect waited for), the stored last device to be empty and the cached gpcamver file to
		// be gone.
		assertFalse(camera.GPCamGetStatus() == 2);
		assertEquals("", AppPreference.get().getGpCamLastDevice());
		assertFalse(new File(MainUtils.getCachePath(activity) + "/gpcamver").exists());
	}

	@Test
	public void aFileWithoutTheFirmwareHeaderIsRefused() throws Exception {
		StandInCamera.connect(RuntimeEnvironment.getApplication());
		File bin = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bad.bin");
		try (FileOutputStream out = new FileOutputStream(bin)) {
			// These bytes carry no firmware header, so the screen refuses the file during setup:
			// it finishes itself and shows FWUpgrade_failed4.
			out.write("NOTAFIRMWARE".getBytes());
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPFWUpgradeActivity.class).putExtra("path", bin.getPath());
		GPFWUpgradeActivity activity = Robolectric.buildActivity(GPFWUpgradeActivity.class, intent).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.FWUpgrade_failed4), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyALaterDateIsANewVersion() {
		// Only the date after the underscore decides. 200901 against 201231 is true even though
		// the prefixes differ. Equal dates give false, and a non-numeric date ("x") gives false
		// rather than throwing.
		assertTrue(GPFWUpgradeActivity.checkNewVersion("SICA47F750_200901", "SICA47E750_201231"));
		assertFalse(GPFWUpgradeActivity.checkNewVersion("SICA47F750_201231", "SICA47E750_201231"));
		assertFalse(GPFWUpgradeActivity.checkNewVersion("SICA47F750_x", "SICA47E750_201231"));
	}
}
