/*
 * Runs VideoPlayerView on Robolectric's MediaPlayer shadow. setUp registers a one-second media
 * entry for a local path, builds the player with its video and control parts, and records every
 * status code sent to the listener. Each test opens the file through a different entry point and
 * advances the main looper with run. It then compares the recorded codes with the open, play and
 * cache flags.
 */
package com.britelix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's status codes, replay, and playing a file that is still being downloaded. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest {

	private static final String VIDEO = "/sdcard/video.mp4";

	private VideoPlayerView mPlayer;
	private List<Integer> mStatus = new ArrayList<>();

	@Before
	public void setUp() {
		// MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so 1500 ms of
		// looper time is past the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(1000, 0));
		mPlayer = new VideoPlayerView(RuntimeEnvironment.getApplication());
		mPlayer.initVideoView(true);
		mPlayer.initCtrlView(true, true, true, true);
		// Only status codes are recorded; the listener's second argument is dropped.
		mPlayer.setOnVidePlayerListener((status, value) -> mStatus.add(status));
	}

	/**
	 * Moves the main looper's clock forward so the shadow player's timed events, preparation and
	 * completion, fire.
	 */
	private static void run(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsToTheEndAndReportsIt() {
		mPlayer.open(VIDEO, "video_hwaccel=0;open_datamode=1");
		run(100);
		assertTrue(mPlayer.isPlay());
		run(1500);
		assertFalse(mPlayer.isPlay());
		assertEquals(Arrays.asList(10002, VideoPlayerView.STATUS_TAG_END), mStatus);
	}

	@Test
	public void aFileThatWontOpenReportsFailure() {
		// This data source was never registered with the shadow, so opening it fails.
		mPlayer.open("http://nowhere.example/none.mp4", "");
		assertFalse(mPlayer.isOpen());
		assertEquals(Arrays.asList(10001, VideoPlayerView.STATUS_TAG_FAIL), mStatus);
	}

	@Test
	public void localFileOffersDownloadAndReplays() {
		mPlayer.forceopen(VIDEO, "");
		// With replay on, reaching the end leaves the player open, so play can start it again
		// without a new open.
		mPlayer.SetRePlay(true);
		run(1500);
		assertEquals(Arrays.asList(10000, 10002, VideoPlayerView.STATUS_TAG_END), mStatus);
		assertTrue(mPlayer.isOpen());
		mPlayer.play();
		assertTrue(mPlayer.isPlay());
	}

	@Test
	public void downloadingFileWaitsForTheCache() {
		// Opened through downplay with open_datamode=2: 1500 ms later the one-second media has run
		// out, yet no code is reported and IsReadCache is true.
		mPlayer.downplay(VIDEO, "open_datamode=2");
		run(1500);
		// the end of what is downloaded so far is no end of playback
		assertTrue(mPlayer.IsReadCache());
		assertTrue(mStatus.isEmpty());
		// Starts reading the cache: the flag is set at once and is cleared after the looper runs
		// 100 ms.
		mPlayer.ReadCache();
		assertTrue(mPlayer.isReadCache());
		run(100);
		assertFalse(mPlayer.isReadCache());
		// After this call the next end is reported, giving the same codes as the local-file case.
		mPlayer.ReadCacheFinish();
		run(1500);
		assertEquals(Arrays.asList(10000, 10002, VideoPlayerView.STATUS_TAG_END), mStatus);
	}
}
