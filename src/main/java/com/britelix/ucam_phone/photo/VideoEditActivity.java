/*
 * Lets the user pick a start and an end point on two seek bars that span a local video's length,
 * then copies the audio and video samples in that range into a new MP4 in the media folder without
 * re-encoding. onCreate reads the path from the intent, measures the duration with getDurationMs
 * and rejects files it cannot measure. The seek bars work in milliseconds, and the save click
 * converts their values to microseconds for cutVideo. cutVideo runs on a worker thread and reports
 * through mHandler on the UI thread. The mbCutting flag is set on the click and cleared by the
 * handler, so only one cut runs at a time.
 */
package com.britelix.ucam_phone.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.MainUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 视频剪辑：从本地视频中截取用户选择的一段(不重新编码)，保存到相册
 */
public class VideoEditActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Result codes that the cut thread posts to mHandler.
	 */
	private static final int HANDLE_CUT_OK = 1;
	private static final int HANDLE_CUT_FAILED = 2;
	/**
	 * Size of the one reusable buffer that every sample is read into, 2 * 1024 * 1024 = 2,097,152
	 * bytes, so each sample must fit in it.
	 */
	private static final int MAX_SAMPLE_SIZE = 2 * 1024 * 1024;

	private String mPath;
	/**
	 * Length of the longest track in milliseconds. It is also the max of both seek bars, so bar
	 * progress is measured in milliseconds.
	 */
	private long mDurationMs;
	private SeekBar mStartBar, mEndBar;
	private TextView mStartView, mEndView;
	/**
	 * True from the save click until the handler receives the result, so a second click cannot
	 * start another cut.
	 */
	private boolean mbCutting = false;

	/**
	 * Built on the thread that creates the activity, the UI thread, so the worker's result can
	 * show a Toast and call finish here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared first on both outcomes, so the user can retry after a failure.
			mbCutting = false;
			if (msg.what == HANDLE_CUT_OK) {
				//更新相册
				sendBroadcast(new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
				Toast.makeText(VideoEditActivity.this, R.string.video_edit_saved, Toast.LENGTH_SHORT).show();
				// Closes only on success. On failure the screen stays open so the range can be
				// changed.
				finish();
			} else {
				Toast.makeText(VideoEditActivity.this, R.string.video_edit_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this runs before
		// setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xFFFFFFFF);
			// Dark status bar icons are only set from API 23 on, where they can be seen against
			// the white bar.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.app_title)).setText(R.string.video_edit_title);

		mPath = getIntent().getStringExtra("path");
		// A duration of 0 means the file could not be read, or no track reports a length, and the
		// activity closes below.
		mDurationMs = getDurationMs(mPath);
		if (TextUtils.isEmpty(mPath) || mDurationMs <= 0) {
			Toast.makeText(this, R.string.file_nosupport, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.video_edit_thumb)).setImageBitmap(bitmap);
		}
		((TextView) findViewById(R.id.video_edit_name)).setText(new File(mPath).getName());
		mStartView = (TextView) findViewById(R.id.video_edit_start_time);
		mEndView = (TextView) findViewById(R.id.video_edit_end_time);
		mStartBar = (SeekBar) findViewById(R.id.video_edit_start);
		mEndBar = (SeekBar) findViewById(R.id.video_edit_end);
		// The cast to int holds for durations up to Integer.MAX_VALUE ms, about 24.8 days.
		mStartBar.setMax((int) mDurationMs);
		mEndBar.setMax((int) mDurationMs);
		mStartBar.setOnSeekBarChangeListener(this);
		mEndBar.setOnSeekBarChangeListener(this);
		// The end bar starts at the full length, so the default range is the whole video. The
		// listener is already set, so this call also runs onProgressChanged.
		mEndBar.setProgress((int) mDurationMs);
		updateTime();
		findViewById(R.id.video_edit_save).setOnClickListener(this);
	}

	/** 各轨道中最长的时长，读不到时返回0 */
	private static long getDurationMs(String path) {
		MediaExtractor extractor = new MediaExtractor();
		long duration = 0;
		try {
			extractor.setDataSource(path);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					// KEY_DURATION is in microseconds. For example, video at 10,000,000 µs and
					// audio at 10,020,000 µs give max(10000, 10020) = 10020 ms.
					duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION) / 1000);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Released after both success and failure, because the exception is caught above.
		extractor.release();
		return duration;
	}

	private void updateTime() {
		// Milliseconds become whole seconds by truncation, for example 61,999 ms → 61 s → "01:01".
		mStartView.setText(MainUtils.makeTimeString(this, mStartBar.getProgress() / 1000));
		mEndView.setText(MainUtils.makeTimeString(this, mEndBar.getProgress() / 1000));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// 开始点不超过结束点
		if (seekBar == mStartBar && progress > mEndBar.getProgress()) {
			mEndBar.setProgress(progress);
		} else if (seekBar == mEndBar && progress < mStartBar.getProgress()) {
			mStartBar.setProgress(progress);
		}
		updateTime();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.video_edit_save:
			// Ignored while a cut is running or when the range is empty (start == end).
			if (mbCutting || mEndBar.getProgress() <= mStartBar.getProgress()) {
				break;
			}
			mbCutting = true;
			// MediaExtractor works in microseconds. The 1000L keeps the multiplication in long.
			final long startUs = mStartBar.getProgress() * 1000L;
			final long endUs = mEndBar.getProgress() * 1000L;
			String name = new File(mPath).getName();
			int dot = name.lastIndexOf(".");
			// Only the last extension is dropped. A name whose only dot is at index 0 is kept
			// whole.
			if (dot > 0) name = name.substring(0, dot);
			// The current time makes each output name unique, for example "trip.avi" →
			// "trip_<millis>.mp4" in the media folder.
			final String outPath = MainUtils.MEDIA_FOLDER + File.separator + name + "_" + System.currentTimeMillis() + ".mp4";
			// Extracting and muxing block for the length of the copy, so they run off the UI
			// thread.
			new Thread() {
				public void run() {
					boolean ok = cutVideo(mPath, outPath, startUs, endUs);
					mHandler.sendEmptyMessage(ok ? HANDLE_CUT_OK : HANDLE_CUT_FAILED);
				}
			}.start();
			break;
		}
	}

	/** 把[startUs, endUs]之间的音视频样本原样写入新的mp4 */
	private static boolean cutVideo(String srcPath, String dstPath, long startUs, long endUs) {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		boolean ok = false;
		try {
			new File(dstPath).getParentFile().mkdirs();
			extractor.setDataSource(srcPath);
			muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			int count = extractor.getTrackCount();
			// Maps each extractor track index to its muxer track index, or to -1 when the track is
			// not audio or video and is not copied.
			int[] trackMap = new int[count];
			for (int i = 0; i < count; i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				trackMap[i] = -1;
				if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
					extractor.selectTrack(i);
					trackMap[i] = muxer.addTrack(format);
				}
			}
			// Every track must be added before start, which is why start comes after the loop.
			muxer.start();
			// Seeks back to the sync sample at or before startUs, so the copy starts on a key
			// frame and may begin slightly before the chosen start.
			extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
			ByteBuffer buffer = ByteBuffer.allocate(MAX_SAMPLE_SIZE);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Time of the first copied sample. It is subtracted from every timestamp so the output
			// starts at 0. For example, a first sample at 4,800,000 µs is written at 0, and one at
			// 5,000,000 µs at 200,000.
			long firstUs = -1;
			while (true) {
				int size = extractor.readSampleData(buffer, 0);
				// A negative size means the end of all selected tracks.
				if (size < 0) break;
				long timeUs = extractor.getSampleTime();
				// Samples come interleaved across tracks, so the first sample of any track past
				// endUs ends the copy.
				if (timeUs > endUs) break;
				if (firstUs < 0) firstUs = timeUs;
				int track = trackMap[extractor.getSampleTrackIndex()];
				if (track >= 0) {
					// The sample flags, such as the sync flag, are copied unchanged, so key frames
					// stay marked in the output.
					info.set(0, size, timeUs - firstUs, extractor.getSampleFlags());
					muxer.writeSampleData(track, buffer, info);
				}
				if (!extractor.advance()) break;
			}
			muxer.stop();
			// Counts as success only if at least one sample was read, so an empty range gives
			// failure.
			ok = firstUs >= 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (muxer != null) {
			// Release has its own try, so an exception here does not skip releasing the extractor
			// or deleting a failed output.
			try {
				muxer.release();
			} catch (Exception e) {
			}
		}
		extractor.release();
		if (!ok) {
			// Removes an empty or partly written file after a failure.
			new File(dstPath).delete();
		}
		return ok;
	}
}
