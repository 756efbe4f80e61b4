/*
 * Exercises GpCamFileAndPlayActivity, where the camera streams its own files. It builds on
 * GPCamFileTestBase, which provides startScreen, waitFor, visible, position, item, contextMenu,
 * confirm, broadcastSent, mList and mAdapter. Each test calls open, which waits until the list has
 * loaded and the video view is ready. Tests then tap files, play, pause and seek, download into
 * MEDIA_FOLDER, or clip a stretch for sharing. close destroys the controller and resets the static
 * CamWrapper.m_bh264 flag, which one test sets, so the flag does not carry over to later tests.
 */
package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.forum.ShareDialog;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.view.TimelineLayout;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

/** GpCamFileAndPlayActivity: the camera plays its files into the stream (ffmpegPlayerView). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = GPCamFileTestBase.OWN_CAMERA)
public class GpCamFileAndPlayActivityTest extends GPCamFileTestBase {
	/**
	 * Kept so close can run the full pause, stop and destroy sequence.
	 */
	private ActivityController<GpCamFileAndPlayActivity> mController;
	private GpCamFileAndPlayActivity mActivity;

	@Override
	protected void open() throws Exception {
		mController = startScreen(GpCamFileAndPlayActivity.class);
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.file_listview);
		// The base-class checks read files through this adapter, so both fields must be set before
		// any of them runs.
		mAdapter = (GPCamFileListAdapter) mList.getAdapter();
		// Both conditions are needed: the loading view hides once the list arrives, but the player
		// may not be ready yet.
		waitFor(() -> !visible(mActivity, R.id.file_loading) && mActivity.isVideoReady());
	}

	@Override
	protected Activity screen() {
		return mActivity;
	}

	@After
	public void close() {
		// mController is null when a test failed before open assigned it.
		if (mController != null)
			mController.pause().stop().destroy();
		mController = null;
		CamWrapper.m_bh264 = false;
	}

	private TextView title() {
		return (TextView) mActivity.findViewById(R.id.app_title);
	}

	/** Taps a file; the stream opens on it (a picture is over at once: the camera reports it ended). */
	private void play(String name) throws Exception {
		// The adapter position serves as both position and id, and the null view is accepted by
		// performItemClick.
		int pos = position(mAdapter, name);
		mList.performItemClick(null, pos, pos);
		// Waiting on both views ensures the stream has actually opened before the test checks
		// playback.
		waitFor(() -> !visible(mActivity, R.id.playview_bg) && !visible(mActivity, R.id.file_loading));
	}

	@Test
	public void listsFilesWithTimelineAndThumbnails() throws Exception {
		open();
		assertTrue(item("LOCK0003.avi").isProtected() && item("LOCK0003.avi").isVideo());
		assertFalse(item("PICT0004.jpg").isVideo());
		assertTrue(item("SOS0005.avi").mbSsly);
		// the SSLY file, 14 h later, starts a group of its own
		TimelineLayout timeline = (TimelineLayout) mActivity.findViewById(R.id.timeline_layout);
		// SOS0005.avi falls 14 h after the others, so the timeline holds at least two groups.
		assertTrue(timeline.getChildCount() >= 2);
		// the camera writes the thumbnail, the adapter shows it
		int pict = position(mAdapter, "PICT0004.jpg");
		waitFor(() -> {
			String path = ((GPCamFileListItem) mAdapter.getItem(pict)).getThumPath();
			// Selecting the row and measuring the list makes it lay out child views. The adapter
			// position minus getFirstVisiblePosition then gives the child index.
			mList.setSelection(pict);
			mList.measure(0, 0);
			ImageView thumb = (ImageView) mList.getChildAt(pict - mList.getFirstVisiblePosition()).findViewById(R.id.gpfile_thumb);
			// The check compares bitmap identity, so it passes only when the view shows the very
			// bitmap held in ImageMemoryCache under the file's thumbnail path.
			return path != null && ((BitmapDrawable) thumb.getDrawable()).getBitmap() == ImageMemoryCache.get().getBitmapFromMemory(path);
		});
		assertTrue(new File(item("PICT0004.jpg").getThumPath()).exists());
		// a time entry selects the first file of its group
		timeline.getChildAt(timeline.getChildCount() - 1).performClick();
		assertEquals(position(mAdapter, "SOS0005.avi"), mList.getSelectedItemPosition());
	}

	@Test
	public void playsVideoWithPauseSeekAndEnd() throws Exception {
		open();
		play("LOCK0003.avi");
		SeekBar seek = (SeekBar) mActivity.findViewById(R.id.file_video_seekBar);
		ImageView playPause = (ImageView) mActivity.findViewById(R.id.file_video_palypause);
		// A max of 60 together with the pause icon means playback has started and the length is
		// known.
		waitFor(() -> seek.getMax() == 60 && icon(playPause) == R.drawable.ic_btn_pause);
		assertTrue(visible(mActivity, R.id.replay_progress_ctrl));
		assertEquals("LOCK0003.avi", title().getText().toString());
		playPause.performClick();
		waitFor(() -> icon(playPause) == R.drawable.ic_btn_play);
		playPause.performClick();
		waitFor(() -> icon(playPause) == R.drawable.ic_btn_pause);
		seek.setProgress(58);
		// setProgress only moves the bar, so the test calls onStopTrackingTouch to mimic a
		// finished drag and make the screen act on 58.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		waitFor(() -> seek.getProgress() >= 58);
		// the camera reports the end: the bar and the title reset
		waitFor(() -> seek.getProgress() == 0);
		assertEquals(MainUtils.makeTimeString(mActivity, 0), ((TextView) mActivity.findViewById(R.id.file_video_totaltime)).getText().toString());
		assertEquals(mActivity.getString(R.string.ucam_file_title), title().getText().toString());
	}

	@Test
	public void showsPicture() throws Exception {
		open();
		play("PICT0004.jpg");
		assertFalse(visible(mActivity, R.id.replay_progress_ctrl));
		assertFalse(visible(mActivity, R.id.file_video_share));
	}

	@Test
	public void downloadsIntoAlbum() throws Exception {
		open();
		File album = new File(MainUtils.MEDIA_FOLDER, "PICT0004.jpg");
		album.delete();
		// Item 1 of the row's context menu starts the download, and confirm accepts the dialog
		// that follows.
		contextMenu(mList, position(mAdapter, "PICT0004.jpg"), 1);
		confirm();
		waitFor(album::exists);
		assertTrue(broadcastSent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
		// Once the download is complete, the static m_bDownLoad flag must be back to false.
		assertFalse(CamWrapper.m_bDownLoad);
	}

	@Test
	public void clipsAStretchAndSharesIt() throws Exception {
		CamWrapper.m_bh264 = true; // status 12 says H.264 (DeviceService)
		// The AVC encoder uses 65536 (1 << 16) and 16 as its buffer sizes. It copies one byte of
		// each input and marks the rest consumed, which is enough to produce a non-empty clip.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 16, (in, out) -> {
			out.put(in.get());
			in.position(in.limit());
		}));
		open();
		play("LOCK0003.avi");
		SeekBar seek = (SeekBar) mActivity.findViewById(R.id.file_video_seekBar);
		ImageView playPause = (ImageView) mActivity.findViewById(R.id.file_video_palypause);
		waitFor(() -> seek.getMax() == 60 && icon(playPause) == R.drawable.ic_btn_pause);
		mActivity.findViewById(R.id.file_video_share).performClick();
		assertTrue(visible(mActivity, R.id.video_cut_bar));
		// in clip mode the video stops at the chosen start
		waitFor(() -> icon(playPause) == R.drawable.ic_btn_play);
		mActivity.findViewById(R.id.file_edit_share).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
		// The clip is named after the source file with a suffix and written as .mp4, so this
		// filter finds exactly the clip made here.
		File[] clips = new File(MainUtils.MEDIA_FOLDER).listFiles((dir, n) -> n.startsWith("LOCK0003_") && n.endsWith(".mp4"));
		assertEquals(1, clips.length);
		assertTrue(clips[0].length() > 0);
	}
}
