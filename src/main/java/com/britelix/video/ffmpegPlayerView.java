/*
 * Plays a device video stream on this TextureView, using its own MJPEG reader thread or Android's
 * MediaPlayer. forceopen closes any current source and then opens a new one. An http URL first
 * goes to StreamThread, which checks the content type: a multipart stream has each JPEG part
 * decoded, stored in mFrame and drawn; any other type is handed back on the main thread to
 * MediaPlayer. MediaPlayer frames reach mFrame through onSurfaceTextureUpdated, but only after a
 * snapshot, frame query or recording has set mbGrabFrame. SnapShot, getVideoData and the recording
 * thread all read mFrame. Every status change is posted to the listener on the main looper.
 */
package com.britelix.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 设备视频流播放器（GPCam 预览和设备文件回放），画在 TextureView 上。
 * HTTP 的 MJPEG 流（multipart/x-mixed-replace）由这里逐帧读出，用 BitmapFactory 解码；
 * 其他流（H.264 的 RTSP/HTTP）交给 Android 的 MediaPlayer。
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
	private StreamThread mStreamThread = null;
	private Surface mSurface = null;
	private String mUrl = null;
	private boolean mbH264 = false;
	private boolean mbSound = false;
	private boolean mbCacheMode = false;
	private boolean mbSilentDownload = false;
	/**
	 * True once MediaPlayer has prepared; onError uses it to tell a failed open (status 0) from a
	 * failure during playback (status 3).
	 */
	private boolean mbPrepared = false;
	private volatile boolean mbPlaying = false;
	/**
	 * Set only by onPauseView. While it is set, StreamThread keeps reading parts but drops them.
	 * onResumeView restarts playback only when the pause came from onPauseView.
	 */
	private volatile boolean mbPauseByView = false;
	private OnVidePlayerListener mListener = null;
	/**
	 * Main-looper handler, so listener callbacks and the MediaPlayer fallback from StreamThread
	 * run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	// 当前画面：MJPEG 流解码出的帧，MediaPlayer 播放时在主线程从 TextureView 取
	private volatile Bitmap mFrame = null;
	/**
	 * Set by whichever source stores a new frame and cleared by getVideoData, so getVideoData
	 * returns each frame at most once.
	 */
	private volatile boolean mbNewFrame = false;
	/**
	 * Enables copying MediaPlayer output into mFrame. It is set by SnapShot, getVideoData and
	 * SaveMp4, and nothing here clears it.
	 */
	private volatile boolean mbGrabFrame = false;

	private VideoRecorder mRecorder = null;
	private Thread mRecordThread = null;
	private volatile boolean mbRecordExit = false;
	/**
	 * SaveMp4Audio forwards microphone PCM only while this is set.
	 */
	private boolean mbRecordExtAudio = false;
	private String mRecordPath = null;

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
		// Without this listener mSurface stays null, and MediaPlayer is prepared with no output
		// surface.
		setSurfaceTextureListener(this);
	}

	public void setOnVidePlayerListener(OnVidePlayerListener listener) {
		mListener = listener;
	}

	/** 缓冲模式：回放文件时为 true，实时预览时为 false；缓冲多少由播放器自己决定，这里只记下 */
	public void SetCacheMode(boolean bCache) {
		mbCacheMode = bCache;
	}

	/** 剪辑时静默：不出声 */
	public void SetSilentDownload(boolean bSilent) {
		mbSilentDownload = bSilent;
		updateVolume();
	}

	/**
	 * 打开流，先关掉正在播放的。
	 * @param bH264 设备报告的流格式；实际按服务器给的内容类型选择解码方式
	 */
	public void forceopen(String url, boolean bH264) {
		// close stops any recording, waiting up to 1 s, and releases the previous player or
		// thread, so only one source writes mFrame at a time.
		close();
		mUrl = url;
		mbH264 = bH264;
		// The prefix check also matches https. Other schemes such as rtsp go straight to
		// MediaPlayer.
		if (url != null && url.startsWith("http")) {
			mStreamThread = new StreamThread(url);
			mStreamThread.start();
		} else {
			openMediaPlayer(url);
		}
	}

	/**
	 * Listeners are registered before prepareAsync, and onPrepared starts playback. If the surface
	 * is not ready yet, onSurfaceTextureAvailable attaches it later. A setup exception releases
	 * the player and posts status 0.
	 */
	private void openMediaPlayer(String url) {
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
		// Recording is stopped first, waiting at most 10 × 100 ms for its thread.
		StopSaveMp4(10);
		releasePlayer();
	}

	private void releasePlayer() {
		// Flags are cleared before the source is stopped, so isPlay reports false at once. exit
		// sets the thread's own flag, so that thread posts no further status.
		mbPlaying = false;
		mbPrepared = false;
		mbPauseByView = false;
		if (mStreamThread != null) {
			mStreamThread.exit();
			mStreamThread = null;
		}
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// Clearing mFrame means a snapshot or frame query after close finds no image.
		mFrame = null;
		mbNewFrame = false;
	}

	public boolean isPlay() {
		return mbPlaying;
	}

	public void onPauseView() {
		if (mbPlaying) {
			// An MJPEG stream has no MediaPlayer; it pauses only through mbPauseByView.
			if (mPlayer != null) {
				mPlayer.pause();
			}
			mbPlaying = false;
			mbPauseByView = true;
		}
	}

	public void onResumeView() {
		if (mbPauseByView) {
			mbPauseByView = false;
			if (mPlayer != null) {
				mPlayer.start();
			}
			mbPlaying = true;
		}
	}

	private void updateVolume() {
		if (mPlayer != null) {
			// Full volume only when sound was requested and silent download is off. The call does
			// nothing while no player exists, and onPrepared applies it again.
			float v = (mbSound && !mbSilentDownload) ? 1.0f : 0.0f;
			mPlayer.setVolume(v, v);
		}
	}

	private void postStatus(final int what, final long arg) {
		// The listener is read when the message runs, not when it is posted.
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
		// Ignores callbacks from a player that is no longer the current one.
		if (mp != mPlayer) {
			return;
		}
		mbPrepared = true;
		updateVolume();
		mp.start();
		mbPlaying = true;
		// The argument is the duration MediaPlayer reports.
		postStatus(1, mp.getDuration());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp != mPlayer) {
			return true;
		}
		Log.e(TAG, "player error " + what + "," + extra);
		// Captured before releasePlayer, which resets mbPrepared.
		boolean opened = mbPrepared;
		releasePlayer();
		postStatus(opened ? 3 : 0, what);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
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
		// A player opened before the surface existed receives it here.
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
		// The player is detached before the Surface is released. Returning true lets the view
		// release the SurfaceTexture.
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
		// MediaPlayer 画出的新一帧
		if (mbGrabFrame && mPlayer != null) {
			// getBitmap copies the current TextureView content on the UI thread, once for each
			// rendered frame.
			mFrame = getBitmap();
			mbNewFrame = true;
		}
	}

	/**
	 * MJPEG 流：multipart 的每一部分是一张 JPEG（带 Content-Length）。
	 * 服务器给的不是 multipart 时交给 MediaPlayer。
	 */
	private class StreamThread extends Thread {
		private final String mStreamUrl;
		private volatile boolean mbExit = false;
		/**
		 * Kept in a field so exit can disconnect it from another thread.
		 */
		private HttpURLConnection mConn = null;

		StreamThread(String url) {
			super("ffmpegPlayerView stream");
			mStreamUrl = url;
		}

		void exit() {
			mbExit = true;
			// Interrupting alone does not end a blocking socket read; disconnecting the connection
			// makes the read fail, and mbExit keeps that failure silent.
			interrupt();
			HttpURLConnection c = mConn;
			if (c != null) {
				c.disconnect();
			}
		}

		@Override
		public void run() {
			boolean opened = false;
			try {
				mConn = (HttpURLConnection) new URL(mStreamUrl).openConnection();
				mConn.setConnectTimeout(5000);
				mConn.setReadTimeout(5000);
				// Reading the content type performs the request and receives the response headers.
				String type = mConn.getContentType();
				if (type == null || !type.startsWith("multipart/")) {
					mConn.disconnect();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Falls back only if this thread is still current, that is, the stream
							// was not closed or replaced in the meantime. MediaPlayer then makes
							// its own request to the same URL.
							if (mStreamThread == StreamThread.this) {
								mStreamThread = null;
								openMediaPlayer(mStreamUrl);
							}
						}
					});
					return;
				}
				InputStream in = new BufferedInputStream(mConn.getInputStream());
				while (!mbExit) {
					int length = -1;
					String line;
					// 跳到下一部分的头，读到空行为止
					while ((line = readLine(in)) != null && (line.length() > 0 || length < 0)) {
						if (line.toLowerCase().startsWith("content-length:")) {
							// 15 is the length of "content-length:". A value that does not parse
							// throws, and the catch block then posts an error status.
							length = Integer.parseInt(line.substring(15).trim());
						}
					}
					// End of stream while reading headers.
					if (line == null) {
						break;
					}
					byte[] jpeg = new byte[length];
					int off = 0;
					// Reads exactly length bytes. If the stream ends early, an IOException is
					// thrown and reported as an error.
					while (off < length) {
						int n = in.read(jpeg, off, length - off);
						if (n < 0) {
							throw new IOException("stream cut");
						}
						off += n;
					}
					// While paused, the body is still read so the next header read stays aligned
					// with the stream.
					if (mbPauseByView) {
						continue;
					}
					Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, length);
					// Parts that fail to decode are skipped. Nothing is drawn once exit has been
					// requested.
					if (frame == null || mbExit) {
						continue;
					}
					mFrame = frame;
					mbNewFrame = true;
					drawFrame(frame);
					// Status 1 is posted once, on the first frame that decodes.
					if (!opened) {
						opened = true;
						mbPlaying = true;
						postStatus(1, 0);
					}
				}
				// The stream ended on its own: status 2 if any frame was shown, otherwise 0.
				if (!mbExit) {
					mbPlaying = false;
					postStatus(opened ? 2 : 0, 0);
				}
			} catch (Exception e) {
				// Exceptions caused by exit() disconnecting the connection are expected and not
				// reported.
				if (!mbExit) {
					Log.e(TAG, "stream " + mStreamUrl + ": " + e);
					mbPlaying = false;
					postStatus(opened ? 3 : 0, 0);
				}
			} finally {
				if (mConn != null) {
					mConn.disconnect();
				}
			}
		}
	}

	/**
	 * Reads from the same buffered stream as the JPEG bodies, one byte at a time, so no body bytes
	 * are consumed ahead. Each byte is taken as one character, CR is dropped and LF ends the line.
	 * It returns null only at end of stream when no byte was read, so a final line without LF is
	 * still returned.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				sb.append((char) c);
			}
		}
		return (c < 0 && sb.length() == 0) ? null : sb.toString();
	}

	private void drawFrame(Bitmap frame) {
		if (!isAvailable()) {
			return;
		}
		Canvas canvas = lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.BLACK);
		// 保持比例，居中
		float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
		int w = (int) (frame.getWidth() * scale), h = (int) (frame.getHeight() * scale);
		int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
		canvas.drawBitmap(frame, null, new Rect(left, top, left + w, top + h), null);
		unlockCanvasAndPost(canvas);
	}

	/** 把当前画面存成 JPEG，存好后回调状态 5 */
	public void SnapShot(String path) {
		// With MediaPlayer, mFrame may still be null on the first call, so the visible image is
		// copied directly instead.
		mbGrabFrame = true;
		Bitmap frame = mFrame;
		if (frame == null && mPlayer != null && isAvailable()) {
			frame = getBitmap();
		}
		if (frame == null) {
			Log.e(TAG, "SnapShot: no frame");
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG quality 90. Status 5 is posted only when writing succeeds; a failure is only
			// logged.
			frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			postStatus(5, 0);
		} catch (Exception e) {
			Log.e(TAG, "SnapShot " + path + " failed: " + e);
		}
	}

	/**
	 * 取当前画面的像素：缩小到放得进 data，YUV420 平面（I420）。
	 * @param param 返回 [0]宽 [1]高 [2]格式（FRAME_FMT_I420）
	 * @return 数据长度；上次取过之后没有新画面时为 0
	 */
	public int getVideoData(byte[] data, int[] param) {
		mbGrabFrame = true;
		Bitmap frame = mFrame;
		if (frame == null || !mbNewFrame) {
			return 0;
		}
		mbNewFrame = false;
		// Shrinks the frame, never enlarges it, until its I420 size w × h × 1.5 fits in data. For
		// example, 1280×720 into 1,000,000 bytes gives a scale of about 0.8505 and a 1088×612
		// frame of 998,784 bytes.
		double scale = Math.min(1.0, Math.sqrt(data.length / (frame.getWidth() * frame.getHeight() * 1.5)));
		// Width and height are rounded down to even numbers, because I420 chroma planes are half
		// size in each direction.
		int w = ((int) (frame.getWidth() * scale)) & ~1;
		int h = ((int) (frame.getHeight() * scale)) & ~1;
		// A buffer too small for a 2×2 frame returns 0.
		if (w <= 0 || h <= 0) {
			return 0;
		}
		toI420(frame, w, h, data);
		param[0] = w;
		param[1] = h;
		param[2] = FRAME_FMT_I420;
		return w * h * 3 / 2;
	}

	/**
	 * Needs even w and h and data of at least w × h × 3/2 bytes. The Y plane is w × h bytes,
	 * followed by the U plane and then the V plane, each w × h / 4. For w = 4, h = 2: Y is bytes
	 * 0–7, U is 8–9 and V is 10–11. Conversion uses fixed-point coefficients; U and V come from
	 * the top-left pixel of each 2×2 block, not an average.
	 */
	private static void toI420(Bitmap frame, int w, int h, byte[] data) {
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
	}

	/******************************* 录像 *********************/

	/**
	 * 把显示的画面录成 MP4（VideoRecorder 编码），每秒 25 帧，直到 StopSaveMp4。
	 * @param bExtAudio 声音由 SaveMp4Audio 送来（手机麦克风）；否则只录画面
	 */
	public void SaveMp4(String path, int vbitrate, int w, int h, int abitrate, int rate, int ch, boolean bExtAudio) {
		// Only one recording at a time; a call made while recording is ignored.
		if (IsSaveMp4()) {
			return;
		}
		w &= ~1;
		h &= ~1;
		final VideoRecorder recorder = new VideoRecorder();
		new File(path).getParentFile().mkdirs();
		// Audio bitrate 0 when there is no external audio, so the file holds only video.
		if (!recorder.saveMp4Begin(path, vbitrate, w, h, bExtAudio ? abitrate : 0, rate, ch)) {
			Log.e(TAG, "SaveMp4 " + path + " failed");
			return;
		}
		mbGrabFrame = true;
		mbRecordExit = false;
		mbRecordExtAudio = bExtAudio;
		// Set before the thread starts, so IsSaveMp4 is true from this point on.
		mRecorder = recorder;
		mRecordPath = path;
		final int width = w, height = h;
		mRecordThread = new Thread("ffmpegPlayerView record") {
			@Override
			public void run() {
				byte[] yuv = new byte[width * height * 3 / 2];
				Bitmap last = null;
				while (!mbRecordExit) {
					Bitmap frame = mFrame;
					// A new frame is recognised by object identity; both the decoder and getBitmap
					// produce a new Bitmap for each frame.
					if (frame != null && frame != last) {
						toI420(frame, width, height, yuv);
						last = frame;
					}
					// 没有新画面时重复上一帧
					if (last != null) {
						// Encodes the last converted frame again when nothing new arrived. The
						// type combines the recorder's player-frame constant with the I420 format.
						recorder.saveMp4Frame(yuv, yuv.length, VideoRecorder.FRAME_PLAYER + FRAME_FMT_I420, width, height);
					}
					try {
						// A 40 ms sleep gives about 25 frames per second, minus the time spent
						// converting.
						Thread.sleep(40);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		mRecordThread.start();
	}

	/** 麦克风的 PCM（16 位）送进录像 */
	public void SaveMp4Audio(byte[] data, int len) {
		// Read once, so the null check and the call use the same recorder even if StopSaveMp4 runs
		// concurrently.
		VideoRecorder recorder = mRecorder;
		if (recorder != null && mbRecordExtAudio) {
			recorder.saveMp4Frame(data, len, VideoRecorder.FRAME_AUDIO, 0, 0);
		}
	}

	public boolean IsSaveMp4() {
		return mRecorder != null;
	}

	/**
	 * 停止录像，最多等 nWait 个 100 毫秒让录像线程停下，再写完文件，回调状态 5。
	 */
	public void StopSaveMp4(int nWait) {
		VideoRecorder recorder = mRecorder;
		if (recorder == null) {
			return;
		}
		// Cleared first, so IsSaveMp4 turns false and SaveMp4Audio stops feeding audio before the
		// file is finished.
		mRecorder = null;
		mbRecordExit = true;
		try {
			// The wait is nWait × 100 ms; for example, close passes 10, which is one second.
			mRecordThread.join(nWait * 100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mRecordThread = null;
		recorder.saveMp4Finish(false);
		// Status 5 is posted only when the output file exists.
		if (new File(mRecordPath).exists()) {
			postStatus(5, 0);
		}
	}
}
