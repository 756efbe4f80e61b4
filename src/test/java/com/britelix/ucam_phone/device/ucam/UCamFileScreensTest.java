/*
 * Opens UCamFileActivity as its callers do and feeds it a file list by calling UCamClient's static
 * onFileListNative through reflection, as the client library would. It then checks the rows, the
 * replay intent produced by a tap, and that UCamFileReplayActivity built from that intent closes
 * with no camera connected. A second test feeds a name shorter than the usual form. Each test
 * destroys its controllers at the end.
 */
package com.britelix.ucam_phone.device.ucam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UCamFileScreensTest {
	@Test
	public void fileAndReplayScreensOpenFromTheirCallersIntents() {
		// UCamPreviewFrame's Files button
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UCamFileActivity.class);
		// The same flag that the Files button in UCamPreviewFrame sets.
		intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		ActivityController<UCamFileActivity> files = Robolectric.buildActivity(UCamFileActivity.class, intent).setup();
		UCamFileActivity activity = files.get();
		assertEquals(activity.getString(R.string.ucam_file_title),
				((TextView) activity.findViewById(R.id.app_title)).getText().toString());
		// The video tab starts out selected.
		assertTrue(activity.findViewById(R.id.file_video).isSelected());
		// unlicensed, the client is not started: no list is asked for
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		// After 200 ms of main-looper time, the loading view is still gone, so no list request was
		// started.
		assertEquals(View.GONE, activity.findViewById(R.id.file_loading).getVisibility());

		// a video list, as the client library would report it
		ReflectionHelpers.callStaticMethod(UCamClient.class, "onFileListNative",
				ClassParameter.from(String.class, "MOVI2020-01-02 03:04:05 0012.avi\nLOCK2020-01-02 03:05:05 0013.avi"),
				ClassParameter.from(int.class, UCamClient.FILE_MODE_FRONT_VIDEO));
		ShadowLooper.idleMainLooper();
		ListView list = activity.findViewById(R.id.video_listview);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("LOCK0013.avi", ((TextView) row.findViewById(R.id.ucam_item_name)).getText().toString());

		// a tap on a file opens the replay screen
		shadowOf(list).performItemClick(1);
		Intent replayIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(UCamFileReplayActivity.class.getName(), replayIntent.getComponent().getClassName());
		// The extra carries the ids of every listed video joined with &, not only the one tapped.
		assertEquals("0012&0013", replayIntent.getStringExtra(UCamFileReplayActivity.EXTRA_FILE_ID_LIST));

		ActivityController<UCamFileReplayActivity> replay =
				Robolectric.buildActivity(UCamFileReplayActivity.class, replayIntent).setup();
		UCamFileReplayActivity player = replay.get();
		// The replay screen takes its title from the tapped file's display name.
		assertEquals("LOCK0013.avi", ((TextView) player.findViewById(R.id.app_title)).getText().toString());
		// with no camera connected the replay closes again
		assertTrue(player.isFinishing());
		replay.pause().stop().destroy();
		files.pause().stop().destroy();
	}

	/** a name shorter than the camera's usual form still gets its row, with its text cleared */
	@Test
	public void aShortNameInTheListStillGetsARow() {
		ActivityController<UCamFileActivity> files = Robolectric.buildActivity(UCamFileActivity.class).setup();
		ReflectionHelpers.callStaticMethod(UCamClient.class, "onFileListNative",
				ClassParameter.from(String.class, "MOVI0014.avi"),
				ClassParameter.from(int.class, UCamClient.FILE_MODE_FRONT_VIDEO));
		ShadowLooper.idleMainLooper();
		ListView list = files.get().findViewById(R.id.video_listview);
		// The new entry is read from the last position, which keeps the check valid whatever rows
		// are already there.
		View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// The row exists, but its name text is empty.
		assertEquals("", ((TextView) row.findViewById(R.id.ucam_item_name)).getText().toString());
		files.pause().stop().destroy();
	}
}
