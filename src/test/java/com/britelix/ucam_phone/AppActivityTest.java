/*
 * Robolectric tests of AppActivity, each on a fresh activity from start() after AppPreference is
 * reloaded. They check that the hardware decoding switch is stored as hwaccel 1 and read back, the
 * shown version, that the clean button deletes files under three cache and data folders with a
 * toast, and that logout empties the user id and token and starts LoginActivity.
 */
package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.AboutTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** About and settings: hardware decoding, version, clear cache, logout. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// MainApplication does this on a thread of its own: settings of an earlier test must not leak in
		AppPreference.initUCamPreference(mApp);
	}

	/**
	 * setup() runs the activity through create, start and resume, so its views can be clicked.
	 */
	private static Activity start() {
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@Test
	public void hardwareDecodingIsKeptAcrossStarts() {
		Switch hwc = start().findViewById(R.id.switch_hwc);
		assertFalse(hwc.isChecked());
		hwc.performClick();
		// the next start reads the stored settings afresh
		AppPreference.initUCamPreference(mApp);
		// A switched-on state is stored as 1.
		assertEquals(1, AppPreference.get().getHwaccel());
		assertTrue(((Switch) start().findViewById(R.id.switch_hwc)).isChecked());
	}

	@Test
	public void versionIsShown() {
		assertEquals("1.0.0", ((TextView) start().findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void clearCacheDeletesTheFilesAndSaysSo() throws Exception {
		// One file in each of three folders that the clean button is expected to empty.
		File[] files = { new File(MainUtils.getCachePath(mApp), "post_new.json"),
				new File(MainUtils.getCacheVideoPath(mApp), "Thumbnail/a.jpg"),
				new File(MainUtils.getDataPath(mApp), "PhotoThumbnail/b.jpg") };
		for (File file : files) {
			file.getParentFile().mkdirs();
			// createNewFile returns false for a file that already exists, so each file here is
			// new.
			assertTrue(file.createNewFile());
		}
		start().findViewById(R.id.app_clean).performClick();
		// Deletion is not finished at click time; the files are checked only after the done toast
		// shows.
		waitFor(() -> mApp.getString(R.string.app_cleaned).equals(ShadowToast.getTextOfLatestToast()));
		for (File file : files) {
			assertFalse(file.getPath(), file.exists());
		}
	}

	@Test
	public void logoutClearsTheUserAndOpensLogin() {
		AppPreference.get().setUserId("1001");
		AppPreference.get().setUserToken("token");
		Activity activity = start();
		activity.findViewById(R.id.about_exit_app).performClick();
		// Logout leaves empty strings, not nulls.
		assertEquals("", AppPreference.get().getUserId());
		assertEquals("", AppPreference.get().getUserToken());
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}
}
