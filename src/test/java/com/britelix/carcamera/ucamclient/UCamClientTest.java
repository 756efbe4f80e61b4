/*
 * Robolectric tests of the UCamClient singleton. Before each test the static instance is cleared,
 * so each test builds its own. One test logs, renders briefly with a UCamGLView and counts the
 * "UCamClient init failed!" lines under tag Hz-client. The other checks that startClient,
 * isStarted and onDrawFrame all report false.
 */
package com.britelix.carcamera.ucamclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** UCamClient over the native stand-in, whose licence check refuses the key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCamClientTest {
	@Before
	public void newClient() {
		// the singleton lives as long as the class: start each test before the first get(),
		// after whatever the application's start logged
		ReflectionHelpers.setStaticField(UCamClient.class, "mUCamClient", null);
		// Cleared so the count below sees only this test's log lines.
		ShadowLog.clear();
	}

	@Test
	public void refusedLicenceIsLoggedOnceAndNothingRecurses() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Log resolves to this package's own Log class, since android.util.Log is not imported.
		Log.d("test", "first log line builds the client");
		Log.e("test", "more");
		UCamGLView view = new UCamGLView(ctx);
		view.startRender();
		// A short pause lets rendering run before it is stopped.
		Thread.sleep(100);
		view.stopRender();
		assertSame(UCamClient.get(), UCamClient.get());
		long refusals = ShadowLog.getLogsForTag("Hz-client").stream()
				.filter(l -> l.msg.equals("UCamClient init failed!")).count();
		// Exactly one refusal, though the client was reached through two log calls and the view.
		assertEquals(1, refusals);
	}

	@Test
	public void startClientIsRefusedBehindTheLicence() {
		Context ctx = RuntimeEnvironment.getApplication();
		UCamClient client = UCamClient.get();
		assertFalse(client.startClient("127.0.0.1", 9500, ctx.getFilesDir().getPath()));
		assertFalse(client.isStarted());
		assertFalse(client.onDrawFrame(null));
	}
}
