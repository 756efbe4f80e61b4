package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.britelix.ucam_phone.R;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.TimelineLayout;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** GpCamFileDownPlayActivity: files come down from the camera and play on the phone (VideoPlayerView). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = GPCamFileTestBase.OWN_CAMERA)
public class GpCamFileDownPlayActivityTest extends GPCamFileTestBase {
	private ActivityController<GpCamFileDownPlayActivity> mController;
	private GpCamFileDownPlayActivity mActivity;
	private VideoPlayerView mPlayer;

	@Override
	protected void open() throws Exception {
		mController = startScreen(GpCamFileDownPlayActivity.class);
		mActivity = mController.get();
		mList = (ListView) mActivity.findViewById(R.id.file_listview);
		mAdapter = (GPCamFileListAdapter) mList.getAdapter();
		mPlayer = (VideoPlayerView) mActivity.findViewById(R.id.file_video_view);
		waitFor(() -> !visible(mActivity, R.id.file_loading) && mActivity.isVideoReady());
	}

	@Override
	protected Activity screen() {
		return mActivity;
	}

	@After
	public void close() {
		if (mController != null)
			mController.pause().stop().destroy();
		mController = null;
	}

	private void play(String name) {
		int pos = position(mAdapter, name);
		mList.performItemClick(null, pos, pos);
	}

	@Test
	public void listsFilesWithTimelineAndThumbnails() throws Exception {
		open();
		assertTrue(item("LOCK0003.avi").isProtected());
		assertTrue(item("SOS0005.avi").mbSsly);
		assertTrue(((TimelineLayout) mActivity.findViewById(R.id.timeline_layout)).getChildCount() >= 2);
		waitFor(() -> item("PICT0004.jpg").getThumPath() != null);
		assertTrue(new File(item("PICT0004.jpg").getThumPath()).exists());
	}

	@Test
	public void playsVideoWhileItComesDown() throws Exception {
		String cache = MainUtils.getCacheVideoPath(mApp) + File.separator + "LOCK0003.avi";
		// what the phone's media framework finds in the file: two minutes of video
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache), new ShadowMediaPlayer.MediaInfo(120000, 0));
		// the first MediaPlayer of a run loads slowly; were the download over before it opens, the
		// screen would stop it as if done (cmdp 100) and never call ReadCacheFinish
		new MediaPlayer().release();
		open();
		play("LOCK0003.avi");
		waitFor(mPlayer::isPlay);
		// the whole file is here: the download button shows
		waitFor(() -> visible(mActivity, R.id.playview_dowanload));
		assertEquals(item("LOCK0003.avi").mSize, new File(cache).length() / 1024);
		ImageView playButton = (ImageView) mPlayer.findViewById(R.id.video_play);
		playButton.performClick();
		assertFalse(mPlayer.isPlay());
		playButton.performClick();
		assertTrue(mPlayer.isPlay());
		SeekBar seek = (SeekBar) mPlayer.findViewById(R.id.video_seekbar);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 95, true);
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		// at the end it stands ready to play again
		assertFalse(mPlayer.isPlay());
		assertEquals(0, seek.getProgress());
	}

	@Test
	public void showsPicture() throws Exception {
		open();
		play("PICT0004.jpg");
		ImageView picture = (ImageView) mPlayer.findViewById(R.id.video_image);
		waitFor(() -> visible(mActivity, R.id.playview_dowanload));
		assertTrue(picture.isShown() && picture.getDrawable() != null);
	}

	/** A download after a file was played (and so came down as playback cache) still lands in the album. */
	@Test
	public void downloadsIntoAlbumAfterPlaying() throws Exception {
		open();
		play("PICT0004.jpg");
		waitFor(() -> visible(mActivity, R.id.playview_dowanload));
		File album = new File(MainUtils.MEDIA_FOLDER, "SOS0005.avi");
		album.delete();
		contextMenu(mList, position(mAdapter, "SOS0005.avi"), 1);
		confirm();
		waitFor(album::exists);
		ShadowLooper.idleMainLooper();
		assertTrue(broadcastSent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
		assertEquals(mActivity.getString(R.string.file_down_successful), ShadowToast.getTextOfLatestToast());
	}
}
