package com.britelix.video;

import java.io.File;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.HttpUtils;

/**
 * 视频播放控件: plays a remote stream or a local file with Android's MediaPlayer (a picture file opened with
 * forceopen is shown as a still). The control bar's clicks (ids video_play, video_maxplay, video_maxcanale) go
 * to the listener given to setOnCtrlListener; the owner decides what they do.
 * Status codes sent to OnVidePlayerListener.onStatus: 10000 the whole file is here (show download),
 * 10001 playback failed (back to the thumbnail), 10002 playback ended; the older callers' "FAIL" and "END "
 * tags are sent beside 10001 and 10002.
 * downplay() plays a file that is still being downloaded: when playback reaches the end of what is there,
 * IsReadCache() turns true until ReadCache() reopens the file at that position (isReadCache() is true while
 * it reopens); ReadCacheFinish() says the download is complete.
 */
public class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	public static final int STATUS_DOWNLOAD = 10000;
	public static final int STATUS_BACK = 10001;
	public static final int STATUS_END = 10002;
	/** the older player's codes: the four-byte tags "END " and "FAIL" */
	public static final int STATUS_TAG_END = 0x454E4420;
	public static final int STATUS_TAG_FAIL = 0x4641494C;

	public interface OnVidePlayerListener {
		void onStatus(int status, long value);
	}

	private static final int MSG_PROGRESS = 1;
	private static final int MSG_DOWNLOADED = 2;

	private SurfaceView mSurfaceView;
	private SurfaceHolder mHolder;
	private ImageView mImageView;
	private View mLoadingView;
	private ImageView mPlayIcon;
	private View mMaxPlay;
	private View mMaxCancel;
	private SeekBar mSeekBar;
	private TextView mCurTime;
	private TextView mDurTime;

	private MediaPlayer mPlayer;
	private String mPath;
	private OnVidePlayerListener mListener;
	private OnClickListener mCtrlListener;

	private boolean mbNetStream = false;
	private boolean mbShowMax = true;
	private boolean mbPortrait = true;
	private boolean mbPrepared = false;
	private boolean mbPlaying = false;
	private boolean mbPicture = false;
	private boolean mbRePlay = false;
	private boolean mbUserPause = false;
	private boolean mbViewPause = false;
	private boolean mbLocalFile = false;
	private boolean mbDownPlay = false;
	private boolean mbCacheFinish = false;
	private boolean mbNeedReadCache = false;
	private boolean mbReadingCache = false;
	private int mSeekOnPrepared = 0;
	private int mLastPosition = 0;
	private int mOpenId = 0;

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				updateProgress();
				if (mbPlaying) {
					sendEmptyMessageDelayed(MSG_PROGRESS, 500);
				}
				break;
			case MSG_DOWNLOADED:
				// 下载完成: only for the file of the current open
				if (msg.arg1 != mOpenId) {
					break;
				}
				if (msg.arg2 == 1) {
					startPlayer((String) msg.obj);
				} else {
					playFailed();
				}
				break;
			}
		}
	};

	public VideoPlayerView(Context context) {
		super(context);
		init(context);
	}

	public VideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.video_player, this, true);
		mSurfaceView = (SurfaceView) findViewById(R.id.video_surface);
		mImageView = (ImageView) findViewById(R.id.video_image);
		mLoadingView = findViewById(R.id.video_loading);
		mPlayIcon = (ImageView) findViewById(R.id.video_play);
		mMaxPlay = findViewById(R.id.video_maxplay);
		mMaxCancel = findViewById(R.id.video_maxcanale);
		mSeekBar = (SeekBar) findViewById(R.id.video_seekbar);
		mCurTime = (TextView) findViewById(R.id.video_curtime);
		mDurTime = (TextView) findViewById(R.id.video_duration);
		mPlayIcon.setOnClickListener(this);
		mMaxPlay.setOnClickListener(this);
		mMaxCancel.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		setBackgroundColor(0xFF000000);
	}

	/**
	 * @param bNetStream the player plays network streams: the loading sign shows while it connects and buffers
	 */
	public void initVideoView(boolean bNetStream) {
		mbNetStream = bNetStream;
		mSurfaceView.getHolder().addCallback(this);
	}

	/** which controls show: play button, seek bar with the times, full-screen buttons */
	public void initCtrlView(boolean bPlay, boolean bSeek, boolean bMax) {
		initCtrlView(bPlay, bSeek, bMax, bSeek);
	}

	/** which controls show: play button, seek bar, full-screen buttons, the times */
	public void initCtrlView(boolean bPlay, boolean bSeek, boolean bMax, boolean bTime) {
		mPlayIcon.setVisibility(bPlay ? VISIBLE : GONE);
		mSeekBar.setVisibility(bSeek ? VISIBLE : INVISIBLE);
		mCurTime.setVisibility(bTime ? VISIBLE : GONE);
		mDurTime.setVisibility(bTime ? VISIBLE : GONE);
		mbShowMax = bMax;
		findViewById(R.id.video_ctrl_ll).setVisibility(bPlay || bSeek || bMax || bTime ? VISIBLE : GONE);
		updateOrientation(mbPortrait ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);
	}

	public void setOnVidePlayerListener(OnVidePlayerListener listener) {
		mListener = listener;
	}

	public void setOnCtrlListener(OnClickListener listener) {
		mCtrlListener = listener;
	}

	/** 打开网络视频流 (the native player's options, such as video_hwaccel, have no MediaPlayer counterpart) */
	public void open(String url, String opts) {
		close();
		startPlayer(url);
	}

	/** 打开本地文件: a video or a picture; 10000 follows when it is shown */
	public void forceopen(String path, String opts) {
		close();
		mbLocalFile = true;
		startPlayer(path);
	}

	/** 边下边播: plays a local file that is still being downloaded */
	public void downplay(String path, String opts) {
		close();
		mbDownPlay = true;
		startPlayer(path);
	}

	/** 下载到缓存目录后播放 */
	public void downplayopen(final String url, String cacheDir, boolean bRePlay) {
		close();
		mbRePlay = bRePlay;
		final File file = new File(cacheDir, url.substring(url.lastIndexOf('/') + 1));
		if (file.exists()) {
			startPlayer(file.getPath());
			return;
		}
		showLoading();
		final int openId = mOpenId;
		final Context context = getContext();
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				File temp = new File(file.getPath() + ".tmp");
				boolean ok = HttpUtils.downFile(context, url, temp.getPath()) && temp.renameTo(file);
				mHandler.obtainMessage(MSG_DOWNLOADED, openId, ok ? 1 : 0, file.getPath()).sendToTarget();
			}
		});
	}

	private static boolean isPicture(String path) {
		String name = path.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp");
	}

	private void startPlayer(String path) {
		mPath = path;
		if (isPicture(path)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap == null) {
				playFailed();
				return;
			}
			mbPicture = true;
			mImageView.setImageBitmap(bitmap);
			mImageView.setVisibility(VISIBLE);
			mLoadingView.setVisibility(GONE);
			if (mbLocalFile) {
				notifyStatus(STATUS_DOWNLOAD, 0);
			}
			return;
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		if (mbNetStream) {
			showLoading();
		}
		try {
			mPlayer.setDataSource(path);
			if (mHolder != null) {
				mPlayer.setDisplay(mHolder);
			}
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			releasePlayer();
			playFailed();
		}
	}

	private void releasePlayer() {
		mHandler.removeMessages(MSG_PROGRESS);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mbPrepared = false;
		mbPlaying = false;
	}

	private void playFailed() {
		mLoadingView.setVisibility(GONE);
		notifyStatus(STATUS_BACK, 0);
		notifyStatus(STATUS_TAG_FAIL, 0);
	}

	private void notifyStatus(int status, long value) {
		if (mListener != null) {
			mListener.onStatus(status, value);
		}
	}

	public boolean isOpen() {
		return mPlayer != null || mbPicture;
	}

	public boolean isPlay() {
		return mbPlaying;
	}

	public void play() {
		mbUserPause = false;
		start();
	}

	public void pause() {
		mbUserPause = true;
		stop();
	}

	/** 缓冲不足时自动暂停, unlike pause() it is not the user's */
	public void autopause() {
		stop();
	}

	public void autoplay() {
		start();
	}

	public boolean isUserPause() {
		return mbUserPause;
	}

	private void start() {
		if (mPlayer == null || !mbPrepared || mbPlaying) {
			return;
		}
		mPlayer.start();
		mbPlaying = true;
		mLoadingView.setVisibility(GONE);
		mPlayIcon.setImageResource(R.drawable.ic_btn_pause);
		mHandler.removeMessages(MSG_PROGRESS);
		mHandler.sendEmptyMessage(MSG_PROGRESS);
	}

	private void stop() {
		if (mPlayer != null && mbPlaying) {
			mPlayer.pause();
		}
		mbPlaying = false;
		mPlayIcon.setImageResource(R.drawable.ic_btn_play);
	}

	/** 关闭前: stops playback and lets go of the file, the controls stay as they are */
	public void preclose() {
		releasePlayer();
		mPlayIcon.setImageResource(R.drawable.ic_btn_play);
	}

	public void close() {
		mOpenId++;
		preclose();
		mbPicture = false;
		mbRePlay = false;
		mbUserPause = false;
		mbViewPause = false;
		mbLocalFile = false;
		mbDownPlay = false;
		mbCacheFinish = false;
		mbNeedReadCache = false;
		mbReadingCache = false;
		mSeekOnPrepared = 0;
		mLastPosition = 0;
		mImageView.setImageBitmap(null);
		mImageView.setVisibility(GONE);
		CleanCtrlStatus(false);
	}

	public void SetRePlay(boolean bRePlay) {
		mbRePlay = bRePlay;
	}

	public boolean isRePlay() {
		return mbRePlay;
	}

	/** 重置控制栏: progress and times to zero, the play icon, and the loading sign when bLoading */
	public void CleanCtrlStatus(boolean bLoading) {
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mCurTime.setText(makeTime(0));
		mDurTime.setText(makeTime(0));
		mPlayIcon.setImageResource(R.drawable.ic_btn_play);
		mLoadingView.setVisibility(bLoading ? VISIBLE : GONE);
	}

	public void showLoading() {
		mLoadingView.setVisibility(VISIBLE);
	}

	/** the downloaded part, 0-100 */
	public void setSecondaryProgress(int progress) {
		mSeekBar.setSecondaryProgress(progress);
	}

	/** how far the download is ahead of playback, in the seek bar's 0-100 */
	public int getSeekBarGap() {
		return mSeekBar.getSecondaryProgress() - mSeekBar.getProgress();
	}

	/** milliseconds, 0 until the file is open */
	public long getDuration() {
		return mbPrepared ? mPlayer.getDuration() : 0;
	}

	/** playback reached the end of the downloaded part and waits for ReadCache() */
	public boolean IsReadCache() {
		return mbNeedReadCache;
	}

	/** ReadCache() is reopening the file */
	public boolean isReadCache() {
		return mbReadingCache;
	}

	public void ReadCache() {
		if (!mbNeedReadCache || mPath == null) {
			return;
		}
		mbNeedReadCache = false;
		mbReadingCache = true;
		releasePlayer();
		startPlayer(mPath);
	}

	/** the download is complete: what is left plays to the end */
	public void ReadCacheFinish() {
		mbCacheFinish = true;
		mSeekBar.setSecondaryProgress(mSeekBar.getMax());
		notifyStatus(STATUS_DOWNLOAD, 0);
		ReadCache();
	}

	/** Configuration.ORIENTATION_PORTRAIT (= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) or anything else for landscape */
	public void updateOrientation(int orientation) {
		mbPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		mMaxPlay.setVisibility(mbShowMax && mbPortrait ? VISIBLE : GONE);
		mMaxCancel.setVisibility(mbShowMax && !mbPortrait ? VISIBLE : GONE);
	}

	public void onPauseView() {
		mbViewPause = mbPlaying;
		stop();
	}

	public void onResumeView() {
		if (mbViewPause) {
			mbViewPause = false;
			start();
		}
	}

	private void updateProgress() {
		if (mPlayer == null || !mbPrepared) {
			return;
		}
		int duration = mPlayer.getDuration();
		int position = mPlayer.getCurrentPosition();
		mLastPosition = position;
		if (duration > 0) {
			mSeekBar.setProgress((int) (position * 100L / duration));
		}
		mCurTime.setText(makeTime(position));
		mDurTime.setText(makeTime(duration));
	}

	private static String makeTime(int ms) {
		int s = Math.max(ms, 0) / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	@Override
	public void onClick(View v) {
		if (mCtrlListener != null) {
			mCtrlListener.onClick(v);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mbPrepared = true;
		mbReadingCache = false;
		mLoadingView.setVisibility(GONE);
		if (mSeekOnPrepared > 0) {
			mp.seekTo(mSeekOnPrepared);
			mSeekOnPrepared = 0;
		}
		updateProgress();
		if (!mbUserPause) {
			start();
		}
		if (mbLocalFile) {
			notifyStatus(STATUS_DOWNLOAD, 0);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mbDownPlay && !mbCacheFinish) {
			// 缓存读完了, the download goes on: wait for ReadCache()
			mSeekOnPrepared = mp.getCurrentPosition();
			mbNeedReadCache = true;
			stop();
			showLoading();
			return;
		}
		stop();
		updateProgress();
		if (mbRePlay) {
			mp.seekTo(0);
			mSeekBar.setProgress(0);
		}
		notifyStatus(STATUS_END, 0);
		notifyStatus(STATUS_TAG_END, 0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mbDownPlay && !mbCacheFinish) {
			mSeekOnPrepared = mLastPosition;
			mbNeedReadCache = true;
			mHandler.removeMessages(MSG_PROGRESS);
			mbPlaying = false;
			stop();
			showLoading();
			return true;
		}
		releasePlayer();
		playFailed();
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			showLoading();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			mLoadingView.setVisibility(GONE);
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mPlayer != null && mbPrepared) {
			mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / seekBar.getMax()));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mPlayer != null) {
			mPlayer.setDisplay(null);
		}
	}
}
