package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.AboutTestHelper.failHost;
import static com.britelix.ucam_phone.AboutTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.britelix.utils.MainUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** App update against the stand-in server, which offers version 101 (the app is 100). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {

	@Before
	public void setUp() {
		stubs.Servers.start();
		// MainApplication makes the update folder on a thread of its own at start
		new File(MainUtils.getUpdatePath(RuntimeEnvironment.getApplication())).mkdirs();
	}

	@After
	public void tearDown() {
		failHost(null);
	}

	/** Finds the newer version, downloads it on OK, checks its md5 and sends the install intent. */
	private static void updates() throws Exception {
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Button ok = activity.findViewById(R.id.button_ok);
		waitFor(() -> ok.getText().toString().equals(activity.getString(R.string.prompt_update_now)));
		ok.performClick();
		waitFor(activity::isFinishing);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(MainUtils.getUpdatePath(activity), "UCamPhone_101.apk");
		assertTrue(apk.length() > 0);
		assertTrue(install.getData().toString().endsWith("UCamPhone_101.apk"));
	}

	/** With the app at version 101 there is nothing newer: a toast says so and the screen closes. */
	private static void noNewerVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 101;
		Activity activity = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		waitFor(activity::isFinishing);
		assertEquals(app.getString(R.string.app_new), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newerVersionIsInstalled() throws Exception {
		updates();
	}

	@Test
	public void noNewerVersionSaysSo() throws Exception {
		noNewerVersion();
	}

	@Test
	public void textFileFallbackWhenTheJsonCallFails() throws Exception {
		failHost("sns.update-server.example");
		updates();
		noNewerVersion();
	}
}
