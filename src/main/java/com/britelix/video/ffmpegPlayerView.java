package com.britelix.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 设备视频流播放器（GPCam 预览和设备文件回放）。
 * 用 Android 的 MediaPlayer 播放 CamWrapper.getStreamingUrl() 给出的流，画在 TextureView 上。
 * 状态码（OnVidePlayerListener.onStatus，在主线程回调）：
 * 0 打开失败，1 已打开并开始播放，2 流已结束，3 播放中出错，5 截图或录像已保存。
 */
public class ffmpegPlayerView extends TextureView implements TextureView.SurfaceTextureListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = "Hz-ffmpegPlayerView";

	public interface OnVidePlayerListener {
		void onStatus(int what, long arg);
	}

	/** getVideoData 给出的帧格式：YUV420 平面（I420），调用者按 2000000 + 格式交给 VideoRecorder */
	public static final int FRAME_FMT_I420 = 2;

	private MediaPlayer mPlayer = null;
	private Surface mSurface = null;
	private String mUrl = null;
	private boolean mbH264 = false;
	private boolean mbSound = false;
	private boolean mbCacheMode = false;
	private boolean mbSilentDownload = false;
	private boolean mbPrepared = false;
	private volatile boolean mbPlaying = false;
	private boolean mbPauseByView = false;
	private OnVidePlayerListener mListener = null;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// 取帧：画面每更新一次，在主线程取一张位图
	private volatile boolean mbGrabFrame = false;
	private volatile Bitmap mNewFrame = null;
	private MediaMetadataRetriever mRetriever = null;

	private Mp4SaveThread mSaveThread = null;

	public ffmpegPlayerView(Context context) {
		super(context);
	}

	public ffmpegPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param bSound 是否播放流中的声音
	 */
	public void initVideoView(boolean bSound) {
		mbSound = bSound;
		setSurfaceTextureListener(this);
	}

	public void setOnVidePlayerListener(OnVidePlayerListener listener) {
		mListener = listener;
	}

	/** 缓冲模式：回放文件时为 true，实时预览时为 false；MediaPlayer 自己决定缓冲多少，这里只记下 */
	public void SetCacheMode(boolean bCache) {
		mbCacheMode = bCache;
	}

	/** 剪辑时静默：不出声 */
	public void SetSilentDownload(boolean bSilent) {
		mbSilentDownload = bSilent;
		updateVolume();
	}

	public void forceopen(String url, boolean bH264) {
		close();
		mUrl = url;
		mbH264 = bH264;
		mbPrepared = false;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnCompletionListener(this);
		try {
			mPlayer.setDataSource(url);
			if (mSurface != null) {
				mPlayer.setSurface(mSurface);
			}
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "open " + url + " failed: " + e);
			releasePlayer();
			postStatus(0, 0);
		}
	}

	public void close() {
		StopSaveMp4(10);
		releasePlayer();
	}

	private void releasePlayer() {
		mbPlaying = false;
		mbPrepared = false;
		mbPauseByView = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mRetriever != null) {
			try {
				mRetriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mRetriever = null;
		}
		mNewFrame = null;
	}

	public boolean isPlay() {
		return mbPlaying;
	}

	public void onPauseView() {
		if (mPlayer != null && mbPlaying) {
			mPlayer.pause();
			mbPlaying = false;
			mbPauseByView = true;
		}
	}

	public void onResumeView() {
		if (mPlayer != null && mbPauseByView) {
			mbPauseByView = false;
			mPlayer.start();
			mbPlaying = true;
		}
	}

	private void updateVolume() {
		if (mPlayer != null) {
			float v = (mbSound && !mbSilentDownload) ? 1.0f : 0.0f;
			mPlayer.setVolume(v, v);
		}
	}

	private void postStatus(final int what, final long arg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onStatus(what, arg);
				}
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		mbPrepared = true;
		updateVolume();
		mp.start();
		mbPlaying = true;
		postStatus(1, mp.getDuration());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != mPlayer) {
			return true;
		}
		Log.e(TAG, "player error " + what + "," + extra);
		boolean opened = mbPrepared;
		releasePlayer();
		postStatus(opened ? 3 : 0, what);
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != mPlayer) {
			return;
		}
		releasePlayer();
		postStatus(2, 0);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		mSurface = new Surface(surface);
		if (mPlayer != null) {
			mPlayer.setSurface(mSurface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (mPlayer != null) {
			mPlayer.setSurface(null);
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (mbGrabFrame) {
			mNewFrame = getBitmap();
		}
	}

	/**
	 * 当前显示的一帧。还没有画出来的帧时（界面未合成），向媒体框架取流在当前位置的帧。
	 * @param bNewOnly 只要上次取过之后的新帧
	 */
	private synchronized Bitmap takeFrame(boolean bNewOnly) {
		mbGrabFrame = true;
		Bitmap frame = mNewFrame;
		if (frame != null) {
			if (bNewOnly) {
				mNewFrame = null;
			}
			return frame;
		}
		if (isAvailable() || mPlayer == null || !mbPrepared) {
			return null;
		}
		try {
			if (mRetriever == null) {
				mRetriever = new MediaMetadataRetriever();
				mRetriever.setDataSource(mUrl, new HashMap<String, String>());
			}
			return mRetriever.getFrameAtTime(mPlayer.getCurrentPosition() * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} catch (Exception e) {
			Log.e(TAG, "get frame failed: " + e);
			return null;
		}
	}

	/** 把当前画面存成 JPEG，存好后回调状态 5 */
	public void SnapShot(String path) {
		Bitmap frame = takeFrame(false);
		if (frame == null) {
			Log.e(TAG, "SnapShot: no frame");
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			postStatus(5, 0);
		} catch (Exception e) {
			Log.e(TAG, "SnapShot " + path + " failed: " + e);
		}
	}

	/**
	 * 取当前画面的像素：缩小到放得进 data 的大小，YUV420 平面（I420）。
	 * @param param 返回 [0]宽 [1]高 [2]格式（FRAME_FMT_I420）
	 * @return 数据长度；没有新画面时为 0
	 */
	public int getVideoData(byte[] data, int[] param) {
		Bitmap frame = takeFrame(true);
		if (frame == null) {
			return 0;
		}
		int w = frame.getWidth();
		int h = frame.getHeight();
		double scale = Math.min(1.0, Math.sqrt(data.length / (w * h * 1.5)));
		w = ((int) (w * scale)) & ~1;
		h = ((int) (h * scale)) & ~1;
		if (w <= 0 || h <= 0) {
			return 0;
		}
		if (w != frame.getWidth() || h != frame.getHeight()) {
			frame = Bitmap.createScaledBitmap(frame, w, h, true);
		}
		int[] argb = new int[w * h];
		frame.getPixels(argb, 0, w, 0, 0, w, h);
		int uIndex = w * h;
		int vIndex = uIndex + w * h / 4;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				data[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					data[uIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					data[vIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
		}
		param[0] = w;
		param[1] = h;
		param[2] = FRAME_FMT_I420;
		return w * h * 3 / 2;
	}

	/******************************* 录像 *********************/

	/**
	 * 把流另存为 MP4：H.264 流不再编码，直接把流中的样本写进 MP4，直到 StopSaveMp4。
	 * 码率、宽高这些编码参数只在需要重新编码时有用。
	 * @param bExtAudio 声音由 SaveMp4Audio 送来（手机麦克风），不用流里的声音
	 */
	public void SaveMp4(String path, int vbitrate, int w, int h, int abitrate, int rate, int ch, boolean bExtAudio) {
		if (IsSaveMp4() || mUrl == null) {
			return;
		}
		mSaveThread = new Mp4SaveThread(mUrl, path, bExtAudio, rate, ch, abitrate);
		mSaveThread.start();
	}

	/** 麦克风的 PCM（16 位）送进录像的声音轨 */
	public void SaveMp4Audio(byte[] data, int len) {
		Mp4SaveThread t = mSaveThread;
		if (t != null && len > 0) {
			t.addAudio(data, len);
		}
	}

	public boolean IsSaveMp4() {
		return mSaveThread != null && mSaveThread.isAlive() && !mSaveThread.mbStop;
	}

	/**
	 * 停止录像，最多等 nWait 个 100 毫秒让文件写完。
	 */
	public void StopSaveMp4(int nWait) {
		Mp4SaveThread t = mSaveThread;
		if (t == null) {
			return;
		}
		mSaveThread = null;
		t.mbStop = true;
		try {
			t.join(nWait * 100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class Mp4SaveThread extends Thread {
		volatile boolean mbStop = false;
		private final String mSrc, mPath;
		private final boolean mbExtAudio;
		private final int mRate, mChannels, mBitrate;
		private MediaCodec mAudioCodec = null;
		private int mAudioTrack = -1;
		private long mAudioSamples = 0;
		private final Object mAudioLock = new Object();

		Mp4SaveThread(String src, String path, boolean bExtAudio, int rate, int ch, int abitrate) {
			super("Mp4SaveThread");
			mSrc = src;
			mPath = path;
			mbExtAudio = bExtAudio;
			mRate = rate;
			mChannels = ch;
			mBitrate = abitrate;
		}

		@Override
		public void run() {
			MediaExtractor extractor = new MediaExtractor();
			MediaMuxer muxer = null;
			boolean saved = false;
			try {
				extractor.setDataSource(mSrc);
				new File(mPath).getParentFile().mkdirs();
				muxer = new MediaMuxer(mPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				int[] trackMap = new int[extractor.getTrackCount()];
				int tracks = 0;
				for (int i = 0; i < trackMap.length; i++) {
					MediaFormat format = extractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					trackMap[i] = -1;
					if (mime.startsWith("video/") || (mime.startsWith("audio/") && !mbExtAudio)) {
						extractor.selectTrack(i);
						trackMap[i] = muxer.addTrack(format);
						tracks++;
					}
				}
				if (mbExtAudio) {
					startAudioCodec(muxer);
				}
				if (tracks == 0) {
					throw new IllegalStateException("no track in " + mSrc);
				}
				muxer.start();
				ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
				MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
				long firstTime = -1;
				while (!mbStop) {
					int track = extractor.getSampleTrackIndex();
					if (track < 0) {
						break; // 流结束
					}
					info.size = extractor.readSampleData(buf, 0);
					if (info.size < 0) {
						break;
					}
					if (firstTime < 0) {
						firstTime = extractor.getSampleTime();
					}
					info.offset = 0;
					info.presentationTimeUs = Math.max(0, extractor.getSampleTime() - firstTime);
					info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
							? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
					synchronized (mAudioLock) {
						muxer.writeSampleData(trackMap[track], buf, info);
						drainAudio(muxer, false);
					}
					extractor.advance();
				}
				synchronized (mAudioLock) {
					drainAudio(muxer, true);
				}
				muxer.stop();
				saved = true;
			} catch (Exception e) {
				Log.e(TAG, "SaveMp4 " + mPath + " failed: " + e);
			} finally {
				extractor.release();
				if (muxer != null) {
					try {
						muxer.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				synchronized (mAudioLock) {
					if (mAudioCodec != null) {
						mAudioCodec.release();
						mAudioCodec = null;
					}
				}
			}
			if (saved) {
				postStatus(5, 0);
			} else {
				new File(mPath).delete();
			}
			if (mSaveThread == this) {
				mSaveThread = null;
			}
		}

		// 麦克风声音编成 AAC；没有编码器时录像只有画面
		private void startAudioCodec(MediaMuxer muxer) {
			try {
				MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mRate, mChannels);
				format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
				MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
				codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				codec.start();
				// MP4 的 AAC 轨要带 AudioSpecificConfig（AAC LC，采样率序号，声道数）
				int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};
				int idx = 4;
				for (int i = 0; i < rates.length; i++) {
					if (rates[i] == mRate) {
						idx = i;
					}
				}
				int asc = (2 << 11) | (idx << 7) | (mChannels << 3);
				format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {(byte) (asc >> 8), (byte) asc}));
				mAudioTrack = muxer.addTrack(format);
				mAudioCodec = codec;
			} catch (Exception e) {
				Log.e(TAG, "no audio encoder: " + e);
			}
		}

		void addAudio(byte[] data, int len) {
			synchronized (mAudioLock) {
				if (mAudioCodec == null) {
					return;
				}
				int in = mAudioCodec.dequeueInputBuffer(0);
				if (in < 0) {
					return;
				}
				ByteBuffer buf = mAudioCodec.getInputBuffer(in);
				len = Math.min(len, buf.remaining());
				buf.put(data, 0, len);
				long timeUs = mAudioSamples * 1000000L / mRate;
				mAudioSamples += len / (2 * mChannels);
				mAudioCodec.queueInputBuffer(in, 0, len, timeUs, 0);
			}
		}

		private void drainAudio(MediaMuxer muxer, boolean bEnd) {
			if (mAudioCodec == null) {
				return;
			}
			if (bEnd) {
				int in = mAudioCodec.dequeueInputBuffer(0);
				if (in >= 0) {
					mAudioCodec.queueInputBuffer(in, 0, 0, mAudioSamples * 1000000L / mRate,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				}
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int out;
			while ((out = mAudioCodec.dequeueOutputBuffer(info, 0)) >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (out < 0) {
					continue;
				}
				if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					muxer.writeSampleData(mAudioTrack, mAudioCodec.getOutputBuffer(out), info);
				}
				mAudioCodec.releaseOutputBuffer(out, false);
			}
		}
	}
}
