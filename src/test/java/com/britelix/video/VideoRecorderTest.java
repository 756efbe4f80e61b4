package com.britelix.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's MediaCodec passes bytes through a codec the test gives, and its MediaMuxer writes
 * the samples one after another into the file: the test sees what was encoded and muxed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoRecorderTest {
	private static final int W = 16, H = 8, FRAME = W * H * 3 / 2;
	private File mFile;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		// the fake H.264 encoder turns a whole NV12 frame into its first U and V bytes
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new ShadowMediaCodec.CodecConfig(FRAME, 2, (in, out) -> {
					if (in.remaining() == FRAME) {
						out.put(in.get(in.position() + W * H));
						out.put(in.get(in.position() + W * H + 1));
					}
					in.position(in.limit());
				}));
		mFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fast.mp4");
	}

	private static byte[] i420(int u, int v) {
		byte[] f = new byte[FRAME];
		Arrays.fill(f, W * H, W * H * 5 / 4, (byte) u);
		Arrays.fill(f, W * H * 5 / 4, FRAME, (byte) v);
		return f;
	}

	private VideoRecorder begin() {
		VideoRecorder rec = new VideoRecorder();
		assertTrue(rec.saveMp4Begin(mFile.getPath(), 512000, W, H, 64000, 8000, 1));
		rec.setProcessListener((state, value) -> mEvents.add(state + ":" + value));
		return rec;
	}

	@Test
	public void mp4FromYuvFramesAndPcm() throws Exception {
		VideoRecorder rec = begin();
		byte[] pcm = new byte[1000];
		Arrays.fill(pcm, (byte) 7);
		rec.saveMp4Frame(pcm, pcm.length, 3000001, 0, 0);
		for (int k = 0; k < 5; k++)
			rec.saveMp4Frame(i420(10 + k, 50 + k), FRAME, 4000002, W, H);
		rec.saveMp4Frame(new byte[FRAME * 4], FRAME * 4, 4000002, W * 2, H * 2); // another size: skipped
		assertTrue(rec.saveMp4Finish(false));

		assertFalse(rec.isMp4Saving());
		// the audio is split over the codec's 512-byte input buffers: 2 samples, then 5 frames
		assertEquals("0:7", mEvents.get(0));
		assertEquals("1:7", mEvents.get(7));
		assertEquals("2:7", mEvents.get(8));
		byte[] mp4 = Files.readAllBytes(mFile.toPath());
		assertEquals(1000 + 5 * 2, mp4.length);
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		for (byte b : mp4)
			if (b != 7)
				video.write(b);
		// each frame became NV12 (U then V after the Y plane), in the order recorded
		assertArrayEquals(new byte[] { 10, 50, 11, 51, 12, 52, 13, 53, 14, 54 }, video.toByteArray());
	}

	/** A file the muxer can't write is not told as saved; the saving still ends for the progress bar. */
	@Test
	public void anUnwritableFileIsNotSaved() {
		mFile = new File(mFile.getParentFile(), "missing/fast.mp4");
		VideoRecorder rec = begin();
		rec.saveMp4Frame(i420(1, 2), FRAME, 4000002, W, H);
		assertFalse(rec.saveMp4Finish(false));
		assertFalse(mFile.exists());
		assertEquals("2:1", mEvents.get(mEvents.size() - 1));
	}

	@Test
	public void cancelledRecordingWritesNothing() {
		VideoRecorder rec = begin();
		rec.saveMp4Frame(i420(1, 2), FRAME, 4000002, W, H);
		rec.saveMp4Finish(true);
		assertFalse(mFile.exists());
		assertTrue(mEvents.isEmpty());
	}
}
