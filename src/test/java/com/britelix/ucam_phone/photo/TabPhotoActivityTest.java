package com.britelix.ucam_phone.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.SeekBar;

import com.britelix.ucam_phone.R;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TabPhotoActivityTest {
	private File mFolder;

	@Before
	public void setUp() {
		mFolder = new File(MainUtils.MEDIA_FOLDER);
		MainUtils.deleteFile(mFolder);
		mFolder.mkdirs();
	}

	private File write(String name, byte[] data, long time) throws IOException {
		File f = new File(mFolder, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		f.setLastModified(time);
		return f;
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** 剪辑：在用户选的开始和结束之间截出一段，存进相册并通知相册刷新 */
	@Test
	public void editVideoCutsTheChosenStretchIntoTheAlbum() throws Exception {
		File clip = write("clip.mp4", new byte[] { 1 }, 1000);
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 8);
		format.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), format, new byte[] { 7, 8, 9, 10 });

		VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class,
				new Intent().putExtra("path", clip.getPath())).setup().get();
		SeekBar start = (SeekBar) edit.findViewById(R.id.video_edit_start);
		SeekBar end = (SeekBar) edit.findViewById(R.id.video_edit_end);
		assertEquals(10000, end.getProgress());
		end.setProgress(4000);
		start.setProgress(6000); // 开始不能越过结束
		assertEquals(6000, end.getProgress());
		start.setProgress(0);
		edit.findViewById(R.id.video_edit_save).performClick();
		waitFor(() -> edit.isFinishing());

		assertTrue(edit.isFinishing());
		File[] files = mFolder.listFiles((d, n) -> n.startsWith("clip_") && n.endsWith(".mp4"));
		assertEquals(1, files.length);
		assertTrue(files[0].length() > 0);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO", sent.get(sent.size() - 1).getAction());
	}
}
