/*
 * Replays one file at a time from a connected camera client, chosen from '&'-joined name and id
 * lists passed in the launch intent. Each file is started by a client file command. Video is drawn
 * by the GL view. PCM audio pulled from the client is played on a dedicated handler thread. A
 * main-thread handler ticks playback progress once a second and closes playback when the time
 * leaves the known range. While a video plays, the user can save a JPEG snapshot or record the
 * frames to MP4 on worker threads; volatile flags coordinate stopping, and the audio loop adds
 * audio frames to the same recorder while it is saving. onResume registers the media callback
 * before starting the file, and onPause clears it again.
 */
package com.britelix.ucam_phone.device.ucam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.carcamera.ucamclient.Log;
import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.carcamera.ucamclient.UCamGLView;
import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;
import com.britelix.utils.SoundUtils;
import com.britelix.video.VideoRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the file's total play time through the client media callback and routes every control
 * click through one onClick switch.
 */
public class UCamFileReplayActivity extends Activity implements
        UCamClient.UCamClientMediaCallback, View.OnClickListener {

    /**
     * Integer mode compared with the client's FILE_MODE constants; the default -1 makes onCreate
     * finish the activity.
     */
    public static final String EXTRA_FILEMODE = "extra_filemode";
    /**
     * Names joined by '&', paired with the id list by position; it needs at least as many entries
     * as the id list, because palyCurFile indexes it with the id's position.
     */
    public static final String EXTRA_FILE_NAME_LIST = "extra_file_name_list";
    public static final String EXTRA_FILE_ID_LIST = "extra_file_id_list";
    /**
     * Id of the file to play first, matched against the id list with equals().
     */
    public static final String EXTRA_CURRENT_FILE_ID = "extra_current_file_id";

    private static final String TAG = "Hz-client";
    /**
     * Gates only the verbose progress and audio logs; the record thread and the audio splitter log
     * regardless.
     */
    private static boolean DEBUG = false;

    private String[] mFileNameList = null;
    private String[] mFileIdList = null;

    /**
     * Message codes used only inside mHandler; arg1 and arg2 carry payloads for the progress,
     * record-time and save-progress codes.
     */
    private final int HANDEL_GET_AUDIO_INFO = 1;
    private final int HANDEL_UPDATE_PROGRESS = 2;
    private final int HANDEL_UPDATE_CLOSEAUDIO = 3;
    private final int HANDEL_UPDATE_SPEEDMODE = 4;
    private final int HANDEL_UPDATE_RECTIME = 5;
    private final int HANDEL_UPDATE_RECORD_SAVE = 6;

    /**
     * Image modes hide the playback controls; the front and rear video modes also start audio
     * playback.
     */
    private int mFileMode = -1;
    private String mCurFileId = null;
    /**
     * True while the progress tick runs; the record timer advances its seconds count only while
     * this is set.
     */
    private boolean mbPlaying = false;
    /**
     * In speed mode 1 each tick adds 2*mCurSpeed, in mode 2 it subtracts that much, and any other
     * mode adds 1; palyCurFile and the close case reset both to 0.
     */
    private int mCurSpeed = 0;
    private int mSpeedMode = 0;

    /**
     * Both are in seconds; mTotalTime stays 0 until onUpdateAudioTotalTime delivers a positive
     * total.
     */
    private int mCurTime = 0;
    private int mTotalTime = 0;

    private TextView mRecordTime = null;
    private ProgressBar mVideoProgress;

    private ImageView mPlayPauseBtn, mMeidaCutBtn;
    private UCamGLView mCamGLView;

    /**
     * Built on the thread that constructs the activity, so every case runs where views may be
     * touched; worker threads and the recorder listener post here instead of touching views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Sent 100 ms after a video file command; it sends client command 23 and then replaces
            // any pending speed-mode message with a fresh one.
            case HANDEL_GET_AUDIO_INFO:
                UCamClient.get().sendCmdData(23, 0);
                mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
                mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
                break;
            case HANDEL_UPDATE_PROGRESS:
                // A positive arg1 is a new total from onUpdateAudioTotalTime and restarts the
                // count at 0; a zero arg1 is an ordinary one-second tick.
                if (msg.arg1 > 0) {
                    mTotalTime = msg.arg1;
                    mCurTime = 0;
                } else {
                    if (mSpeedMode == 1) {
                        // Example: mode 1 at speed 2 moves 4 seconds per tick, and mode 2 at speed
                        // 2 moves back 4.
                        mCurTime += mCurSpeed * 2;
                    } else if (mSpeedMode == 2) {

                        mCurTime -= mCurSpeed * 2;

                    } else {
                        mCurTime += 1;

                    }
                }
                // With no total known the tick does not reschedule, so the chain pauses until a
                // total arrives.
                if (mTotalTime > 0) {
                    if (DEBUG)
                        Log.e(TAG, "update time " + mCurTime + "  " + mTotalTime);
                    // Leaving the range closes playback. Example: with total 120, a count of 121,
                    // or -1 after a rewind, sends CLOSEAUDIO.
                    if (mCurTime > mTotalTime || mCurTime < 0) {
                        mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
                    } else {
                        mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_PROGRESS, 1000);
                    }
                }
                break;
            case HANDEL_UPDATE_CLOSEAUDIO:
                // Closing playback also ends any recording, cancels the tick, sends client command
                // 8, stops the audio track and resets all counters, so the play button then starts
                // the file again.
                stopRecord();

                mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
                mbPlaying = false;

                UCamClient.get().sendCmdData(8, 0);
                stopAudio();
                mCurSpeed = 0;
                mSpeedMode = 0;
                mCurTime = 0;
                mTotalTime = 0;
                mPlayPauseBtn.setImageResource(R.drawable.ic_btn_play);

                mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
                mHandler.sendEmptyMessage(HANDEL_UPDATE_SPEEDMODE);
                break;
            case HANDEL_UPDATE_RECTIME:
                // arg1 0 hides the recording label and drops any pending timer tick; arg1 1
                // carries the elapsed seconds in arg2.
                if (msg.arg1 == 0) {
                    mRecordTime.setVisibility(View.GONE);
                    mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                } else if (msg.arg1 == 1) {

                    int recTime = msg.arg2;

                    // Recording is capped: when the count reaches 21 the recording stops instead
                    // of showing the time.
                    if (recTime > 20) {
                        stopRecord();
                        break;
                    }

                    mRecordTime.setText(getResources().getString(R.string.ucam_recording)
                            + ": " + MainUtils.makeTimeString(UCamFileReplayActivity.this, recTime));

                    if (mRecordTime.getVisibility() != View.VISIBLE) {
                        mRecordTime.setVisibility(View.VISIBLE);
                    }
                    Message msgNew = Message.obtain();
                    msgNew.what = HANDEL_UPDATE_RECTIME;
                    msgNew.arg1 = 1;
                    // Paused playback holds the count, so only seconds with playback running count
                    // toward the cap.
                    msgNew.arg2 = mbPlaying ? ++recTime : recTime;
                    mHandler.sendMessageDelayed(msgNew, 1000);

                }

                break;
            case HANDEL_UPDATE_RECORD_SAVE:
                // arg1 is the recorder listener's index: 0 sets the bar's maximum from arg2, 1
                // updates progress, and 2 sets the final value and hides the bar.
                if (msg.arg1 == 0) {
                    mVideoProgress.setMax(msg.arg2);
                    mVideoProgress.setProgress(0);
                    mVideoProgress.setVisibility(View.VISIBLE);
                } else if (msg.arg1 == 1) {
                    mVideoProgress.setProgress(msg.arg2);
                } else if (msg.arg1 == 2) {
                    mVideoProgress.setProgress(msg.arg2);
                    mVideoProgress.setVisibility(View.GONE);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is set, so this precedes
        // setContentView; the custom title layout can only be set afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_ucam_file_replay_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        ActivityManager.get().addActivity(this);
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decor = window.getDecorView();
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

        Intent presentingIntent = getIntent();
        if (presentingIntent != null) {

            mFileMode = presentingIntent.getIntExtra(EXTRA_FILEMODE, -1);
            String fileNames = presentingIntent.getStringExtra(EXTRA_FILE_NAME_LIST);
            String fileIds = presentingIntent.getStringExtra(EXTRA_FILE_ID_LIST);
            mCurFileId = presentingIntent.getStringExtra(EXTRA_CURRENT_FILE_ID);

            // split drops trailing empty strings, so "a&b&" gives two entries.
            if (!TextUtils.isEmpty(fileNames)) {
                mFileNameList = fileNames.split("&");
            }
            if (!TextUtils.isEmpty(fileIds)) {
                mFileIdList = fileIds.split("&");
            }
            // finish() only schedules closing, so the view setup below still runs for a rejected
            // intent.
            if (mFileNameList == null || mFileIdList == null || mFileNameList.length == 0
                    || mFileIdList.length == 0 || mFileMode == -1) {
                finish();
            }
            mCamGLView = (UCamGLView) findViewById(R.id.ucamglview);

            findViewById(R.id.ucam_replay_pre_btn).setOnClickListener(this);
            findViewById(R.id.ucam_replay_next_btn).setOnClickListener(this);

            mPlayPauseBtn = (ImageView) findViewById(R.id.ucam_replay_play_pause_btn);
            mPlayPauseBtn.setOnClickListener(this);

            mMeidaCutBtn = (ImageView) findViewById(R.id.ucam_replay_cut);
            mMeidaCutBtn.setOnClickListener(this);

            findViewById(R.id.ucam_replay_takevideo).setOnClickListener(this);
            findViewById(R.id.ucam_replay_takepicture).setOnClickListener(this);

            mRecordTime = (TextView) findViewById(R.id.ucam_replay_record);
            mVideoProgress = (ProgressBar) findViewById(R.id.ucam_save_progressBar);

            // Still images have nothing to play or pause, so those controls are removed.
            if (mFileMode == UCamClient.FILE_MODE_REAR_IMAGE || mFileMode == UCamClient.FILE_MODE_FRONT_IMAGE) {
                mPlayPauseBtn.setVisibility(View.INVISIBLE);
                findViewById(R.id.ucam_replay_opt_ctrl).setVisibility(View.GONE);
            }

            // Creation always applies the portrait layout; later orientation changes arrive
            // through onConfigurationChanged.
            updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        } else {
            finish();
        }
    }

    /**
     * Up to API 25 this pins fontScale to 1 on every resources lookup by updating the shared
     * configuration, so text ignores the system font size.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            if (config.fontScale > 1) {
                config.fontScale = (float) 1.0;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
        return res;
    }

    /**
     * Above API 25 the same font pinning is applied once, by wrapping the base context in a
     * configuration context with fontScale 1.
     */
    @Override
    protected void attachBaseContext(Context base) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = base.getResources().getConfiguration();
            config.fontScale = 1.0f;
            base = base.createConfigurationContext(config);
            super.attachBaseContext(base);
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    protected void onDestroy() {
        // Every message code is removed so no delayed tick or record-timer step runs after
        // destruction; then the audio track and its thread are released.
        mHandler.removeMessages(HANDEL_GET_AUDIO_INFO);
        mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
        mHandler.removeMessages(HANDEL_UPDATE_CLOSEAUDIO);
        mHandler.removeMessages(HANDEL_UPDATE_SPEEDMODE);
        mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
        mHandler.removeMessages(HANDEL_UPDATE_RECORD_SAVE);
        destoryAudio();
        super.onDestroy();
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Recording is stopped first, because the camera view and media callback it depends on are
        // shut down next.
        stopRecord();

        UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE, -1);

        mCamGLView.stopRender();
        // Clearing the callback stops total-time updates; the close message is queued, so it runs
        // after onPause returns.
        UCamClient.get().setMediaCallback(null);
        mHandler.sendEmptyMessage(HANDEL_UPDATE_CLOSEAUDIO);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The video mode is the stored preference times ten plus one, for example 2 becomes 21;
        // onPause sends -1 instead.
        UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIDEMODE,
                AppPreference.get().getVideoMode() * 10 + 1);
        mCamGLView.startRender();
        // The callback is registered before the file command, so the total-time reply for the new
        // file is received.
        UCamClient.get().setMediaCallback(this);
        palyCurFile();
        UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIEWSTATUS, 3, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig.orientation);
    }

    /**
     * Landscape hides the title and frame rows and lets the video fill the height. Portrait sets
     * the video height to 9/16 of the shorter screen side, for example 1080*9/16 = 607 px on a
     * 1080-pixel-wide screen. Other orientation values leave the layout unchanged.
     */
    public void updateOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            findViewById(R.id.ucam_frame_ll).setVisibility(View.GONE);
            findViewById(R.id.ucam_top_ll).setVisibility(View.GONE);

            ViewGroup videoFrame = (ViewGroup) findViewById(R.id.ucam_video_ll);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoFrame.setLayoutParams(params);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            findViewById(R.id.ucam_frame_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.ucam_top_ll).setVisibility(View.VISIBLE);

            ViewGroup videoFrame = (ViewGroup) findViewById(R.id.ucam_video_ll);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            params.height = Math.min(dm.heightPixels, dm.widthPixels) * 9 / 16;
            videoFrame.setLayoutParams(params);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused for the whole life of the record thread, including the time it spends
        // finishing the file after stopRecord.
        if (isRecord()) {
            Toast.makeText(this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.app_back:
            onBackPressed();
            break;
        // While recording, the cut button acts as stop; otherwise it shows or hides the cut
        // controls.
        case R.id.ucam_replay_cut: {
            if (isRecord()) {
                stopRecord();
            } else {
                View recordCut = findViewById(R.id.ucam_replay_cut_ctrl);
                if (recordCut.getVisibility() != View.VISIBLE) {
                    recordCut.setVisibility(View.VISIBLE);
                } else {
                    recordCut.setVisibility(View.INVISIBLE);
                }
            }
        }

            break;
        case R.id.ucam_replay_next_btn: {
            // Recording is stopped before changing file, because the frames would otherwise come
            // from the next file.
            stopRecord();
            if (mFileIdList != null) {
                int index = findCurrentIndexByLists();
                // Wraps from the last entry to the first: with three ids, index 2 goes to 0. An id
                // that is not found counts as index 0, so next goes to 1.
                if (index == mFileIdList.length - 1) {
                    index = 0;
                } else {
                    ++index;
                }

                mCurFileId = mFileIdList[index];
                palyCurFile();
            }
        }
            break;
        case R.id.ucam_replay_play_pause_btn: {
            // isPlayAudio also returns true when audio never initialised, so that case toggles
            // pause with client command 7. A track stopped by the close case falls through and
            // restarts the file.
            if (isPlayAudio()) {
                mbPlaying = !mbPlaying;
                UCamClient.get().sendCmdData(7, 0);
                if (mbPlaying) {

                    mPlayPauseBtn.setImageResource(R.drawable.ic_btn_pause);
                    mHandler.sendEmptyMessage(HANDEL_UPDATE_PROGRESS);
                } else {
                    mPlayPauseBtn.setImageResource(R.drawable.ic_btn_play);
                    mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
                }
            } else {
                palyCurFile();
            }
        }
            break;
        case R.id.ucam_replay_pre_btn: {
            stopRecord();
            if (mFileIdList != null) {
                int index = findCurrentIndexByLists();
                // Wraps from the first entry to the last, the mirror of next.
                if (index == 0) {
                    index = mFileIdList.length - 1;
                } else {
                    --index;
                }

                mCurFileId = mFileIdList[index];
                palyCurFile();
            }
        }
            break;
        case R.id.ucam_replay_takepicture: {
            savejpg();
        }

            break;
        case R.id.ucam_replay_takevideo:
            // Recording needs a started client, because frames are read from it.
            if (UCamClient.get().isStarted()) {
                if (isRecord()) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
            break;

        }
    }

    /**
     * Linear search by equals(); returns 0 both for the first entry and when the id is absent or
     * null. Requires mFileIdList to be non-null.
     */
    private int findCurrentIndexByLists() {
        if (mFileIdList.length > 0) {
            for (int i = 0; i < mFileIdList.length; i++) {
                if (mFileIdList[i].equals(mCurFileId)) {
                    return i;
                }
            }

        }
        return 0;
    }

    /**
     * Resets progress, sets the title from the name at the id's position and sends file command 6
     * with the numeric id. A non-numeric id throws NumberFormatException from parseInt. Only the
     * video modes mark playback as running and start audio, and they ask for audio info after 100
     * ms.
     */
    private void palyCurFile() {
        // finish() does not return, so the command below is still sent when the client is not
        // started.
        if (!UCamClient.get().isStarted())
            finish();

        if (TextUtils.isEmpty(mCurFileId))
            return;

        mCurSpeed = 0;
        mSpeedMode = 0;
        mCurTime = 0;
        mTotalTime = 0;
        int index = findCurrentIndexByLists();
        TextView title = (TextView) findViewById(R.id.app_title);
        title.setText(mFileNameList[index]);
        int id = Integer.parseInt(mCurFileId);
        UCamClient.get().sendFileCmd(mFileMode, 6, id, null, false);

        if (mFileMode == UCamClient.FILE_MODE_FRONT_VIDEO || mFileMode == UCamClient.FILE_MODE_REAR_VIDEO) {
            mPlayPauseBtn.setImageResource(R.drawable.ic_btn_pause);
            mHandler.sendEmptyMessageDelayed(HANDEL_GET_AUDIO_INFO, 100);
            mbPlaying = true;
            startAudio();
        }
    }

    @Override
    public void onUpdateAudioTotalTime(int totalTime) {
        // Dropping pending ticks first keeps a single tick chain, and the new total restarts the
        // count at 0.
        mHandler.removeMessages(HANDEL_UPDATE_PROGRESS);
        Message msgnew = Message.obtain();
        msgnew.what = HANDEL_UPDATE_PROGRESS;
        msgnew.arg1 = totalTime;
        mHandler.sendMessage(msgnew);
    }

    @Override
    public void onUpdateAudioSeekTime(int seekTime) {

    }

    // AudioTrack
    private AudioTrack mAudioTrack;
    /**
     * Mono 16-bit at RATE 32000 Hz is 64,000 bytes per second; the recorder is also opened with
     * RATE.
     */
    private int mAudioMinBufSize;
    private final int RATE = 32000;
    /**
     * Guards every audio method. The track and thread are created lazily by the first startAudio
     * and released by destoryAudio.
     */
    private boolean mbInitAudio = false;
    private HandlerThread mAudioThread;
    private Handler mAudioHandler;

    /**
     * On failure the track is released and the thread quit, but mbInitAudio stays false, so the
     * next startAudio builds both again.
     */
    private void InitAudio() {
        mAudioThread = new HandlerThread("GLAudioMyHandlerThread");
        mAudioThread.start();
        mAudioHandler = new Handler(mAudioThread.getLooper());

        mAudioMinBufSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize, AudioTrack.MODE_STREAM);

        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e(TAG, "AudioTrack initialize fail !");
            mAudioTrack.release();
            mAudioThread.quit();
            mbInitAudio = false;
        } else {
            mbInitAudio = true;
        }
    }

    public void startAudio() {
        if (!mbInitAudio)
            InitAudio();
        if (!mbInitAudio)
            return;

        // Clearing the client buffer first keeps audio queued for the previous file or position
        // from being played.
        UCamClient.get().clearAudioBuffer();

        // The reader loop exits only when the track is stopped. A new or stopped track needs the
        // runnable posted again; a paused or playing one already has its loop running, and a
        // second post would start a second reader.
        if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
            mAudioTrack.play();
        } else {
            mAudioTrack.play();
            mAudioHandler.post(mAudioRunnable);
        }

        if (DEBUG)
            Log.d(TAG, "startAudio--------");
    }

    /**
     * Reports true when audio was never initialised, so the play button toggles pause instead of
     * restarting the file.
     */
    public boolean isPlayAudio() {
        if (!mbInitAudio)
            return true;
        return mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public void stopAudio() {
        if (!mbInitAudio)
            return;

        // After stop() the reader loop leaves on its next state check; removeCallbacks only drops
        // a post that has not started yet.
        mAudioTrack.stop();
        mAudioHandler.removeCallbacks(mAudioRunnable);
        if (DEBUG)
            Log.d(TAG, "stopAudio--------");
    }

    public void destoryAudio() {
        if (!mbInitAudio)
            return;

        stopAudio();

        // The track is released only after stopAudio, and the fields are nulled, which also ends
        // the loop's outer while condition.
        mAudioTrack.release();

        mAudioThread.quit();

        mbInitAudio = false;
        mAudioHandler = null;
        mAudioThread = null;
        mAudioTrack = null;
        if (DEBUG)
            Log.d(TAG, "destoryAudio--------");
    }

    /**
     * Runs on the audio thread, writing each client buffer to the track and, while the recorder is
     * saving, splitting the same bytes into fixed-size audio frames.
     */
    Runnable mAudioRunnable = new Runnable() {
        public void run() {
            // 2048 bytes is 1024 mono 16-bit samples, 32 ms at 32000 Hz.
            final int len = 2048;
            byte[] data, buffer = new byte[len];

            int first = 0;
            int more = 0;
            int leftlen = 0;

            while (mAudioTrack != null) {
                // The field is read into a local each pass, so a concurrent destoryAudio cannot
                // null it between the check and the write.
                AudioTrack track = mAudioTrack;
                if (track == null || track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
                    break;

                data = UCamClient.get().getAudioBuffer();

                if (data != null) {
                    track.write(data, 0, data.length);

                    if (mRecorder.isMp4Saving()) {
                        // hand the audio to the recorder in 2048-byte frames,
                        // carrying any remainder over to the next buffer
                        first = leftlen > 0 ? Math.min(len - leftlen, data.length) : 0;
                        if (leftlen > 0) {
                            System.arraycopy(data, 0, buffer, leftlen, first);
                            // If the carried bytes still do not fill a frame, the count grows and
                            // the next buffer is read. Example: 904 carried plus 500 new gives
                            // 1404 carried.
                            if (leftlen + first < len) {
                                leftlen += first;
                                continue;
                            }
                            mRecorder.saveMp4Frame(buffer, buffer.length,
                                    VideoRecorder.FRAME_AUDIO, 0, 0);
                        }

                        // Example: a 5000-byte buffer with nothing carried writes 2 frames and
                        // carries 904 bytes. A following 3000-byte buffer takes 1144 bytes to
                        // complete that frame, writes it, and carries the remaining 1856.
                        more = (data.length - first) / len;
                        leftlen = (data.length - first) % len;

                        Log.e("Hz", "num " + more + " lastlen " + leftlen);
                        for (int i = 0; i < more; i++) {
                            System.arraycopy(data, first + i * len, buffer, 0, len);
                            mRecorder.saveMp4Frame(buffer, buffer.length,
                                    VideoRecorder.FRAME_AUDIO, 0, 0);
                        }

                        if (leftlen > 0) {
                            System.arraycopy(data, first + more * len, buffer, 0, leftlen);
                        }
                    }
                } else {
                    try {
                        // A 10 ms sleep when the client has no audio keeps the loop from spinning.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (DEBUG)
                Log.d(TAG, "finishAudio--------");
        }
    };

    // save photo
    public boolean savejpgfile(String path, byte[] data, int size) {
        // Creates missing parent folders and replaces any existing file. It returns true only if
        // writing and flushing size bytes succeeded; exceptions are logged and give false.
        boolean ret = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            File file = new File(path);
            File fileDir = file.getParentFile();
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data, 0, size);
            bos.flush();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public void savejpg() {
        // The snapshot runs on its own thread so the file write stays off the UI thread.
        new Thread() {
            public void run() {
                if (UCamClient.get().isStarted()) {

                    // save photo
                    long now = System.currentTimeMillis();
                    // The name is the current time down to milliseconds, so two snapshots in the
                    // same second still get different files.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String nowFile = dateFormat.format(new Date(now));
                    String name = MainUtils.MEDIA_FOLDER + File.separator + nowFile + ".jpg";
                    boolean isValid = false;

                    // The client fills this buffer and returns the JPEG length; a length of 0 or
                    // less saves nothing and shows no toast.
                    int MAX_JPEG_SIZE = 307200;
                    byte[] data = new byte[MAX_JPEG_SIZE];

                    int len = UCamClient.get().getJpegData(data, null);
                    if (len > 0) {
                        isValid = savejpgfile(name, data, len);
                    }

                    if (isValid) {
                        SoundUtils.get().play_pz();
                        // update gallery
                        Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        sendBroadcast(intent);

                        // The Toast is posted to the main handler, so this worker needs no Looper
                        // of its own and ends here.
                        mHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(UCamFileReplayActivity.this, R.string.ucam_saveto_photo,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Shared between the UI thread and the record thread, hence volatile. The running flag stays
     * true from takeRecord until the thread has finished the file; the exit flag asks the frame
     * loop to stop.
     */
    private volatile boolean mbRecordRuuning;
    private volatile boolean mbExitRecord;

    /**
     * 1280*720*3/2 = 1,382,400 bytes, reused for every frame. getYUVData fills yuvinfo[0] and [1],
     * which are passed to the recorder with each frame; yuvinfo[3] is set to 1 before every fetch.
     */
    private byte[] yuvdata;
    private int[] yuvinfo;

    /**
     * Written by two threads: the record thread adds video frames and the audio thread adds audio
     * frames while isMp4Saving() is true.
     */
    private VideoRecorder mRecorder = new VideoRecorder();
    private VideoRecorder.OnProcessListener mRecorderProcessListener;

    public UCamFileReplayActivity() {
        mbExitRecord = false;
        mbRecordRuuning = false;

        yuvdata = new byte[1280 * 720 * 3 / 2];
        yuvinfo = new int[4];

        // Recorder progress indices 0 to 2 become RECORD_SAVE messages for the save bar; other
        // indices are ignored.
        mRecorderProcessListener = new VideoRecorder.OnProcessListener() {
            @Override
            public void onProccess(int index, int value) {
                switch (index) {
                case 0:
                case 1:
                case 2:
                    Message.obtain(mHandler, HANDEL_UPDATE_RECORD_SAVE, index, value).sendToTarget();
                    break;
                }

            }
        };
    }

    public void takeRecord() {
        // The exit flag is cleared before the thread starts. mbRecordRuuning is set here too, so
        // isRecord() reads true before that thread is running.
        mbExitRecord = false;
        mbRecordRuuning = true;

        Thread thread = new Thread() {
            public void run() {
                boolean ret = false;
                Log.e(TAG, "takeRecord thread begin");
                mbRecordRuuning = true;
                // If the first frame fetch returns nothing, no file is started, ret stays false
                // and no sound or toast follows.
                if (UCamClient.get().isStarted()) {

                    // save video
                    long now = System.currentTimeMillis();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String nowFile = dateFormat.format(new Date(now));

                    String name = MainUtils.MEDIA_FOLDER + File.separator + "fast" + nowFile
                            + ".mp4";

                    File file = new File(name);
                    if (file.exists()) {
                        file.delete();
                    }

                    yuvinfo[3] = 1;
                    int len = UCamClient.get().getYUVData(yuvdata, yuvinfo);

                    if (len > 0) {
                        // The record timer starts at 0 seconds only once a first frame exists.
                        mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
                        Message msgnew = Message.obtain();
                        msgnew.what = HANDEL_UPDATE_RECTIME;
                        msgnew.arg1 = 1;
                        msgnew.arg2 = 0;
                        mHandler.sendMessage(msgnew);

                        if (mRecorder.saveMp4Begin(name, 500 * 1024, yuvinfo[0], yuvinfo[1],
                                64000, RATE, 1)) {
                            ret = true;
                            mRecorder.setProcessListener(mRecorderProcessListener);

                            int lastSize = 0;
                            // About 25 frames a second with the 40 ms sleep. When no new frame is
                            // ready, the previous buffer is saved again at its last length to keep
                            // the frame rate steady.
                            while (true) {
                                if (mbExitRecord) {
                                    break;
                                }

                                yuvinfo[3] = 1;
                                len = UCamClient.get().getYUVData(yuvdata, yuvinfo);
                                if (len > 0) {
                                    mRecorder.saveMp4Frame(yuvdata, len, VideoRecorder.FRAME_YUV,
                                            yuvinfo[0], yuvinfo[1]);
                                    lastSize = len;
                                } else {
                                    mRecorder.saveMp4Frame(yuvdata, lastSize,
                                            VideoRecorder.FRAME_YUV, yuvinfo[0], yuvinfo[1]);
                                }

                                try {
                                    Thread.sleep(40);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }

                            // The result of finishing the file decides whether the gallery update
                            // and toast happen.
                            ret = mRecorder.saveMp4Finish(false);
                        }
                    }
                }

                if (ret) {
                    SoundUtils.get().play_d();

                    // update gallery
                    Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                    sendBroadcast(intent);

                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(UCamFileReplayActivity.this, R.string.ucam_saveto_photo,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                Log.e(TAG, "takeRecord thread end");

                // Cleared on every path, so a failed start or save still allows a new recording.
                mbRecordRuuning = false;
            }
        };

        thread.start();
    }

    public void startRecord() {
        // Does nothing while a record thread is still running; the controls switch to recording
        // mode only if they were not already shown.
        if (!mbRecordRuuning) {
            takeRecord();

            SoundUtils.get().play_d();
            View recordCtrl = findViewById(R.id.ucam_replay_record_ctrl);
            if (recordCtrl.getVisibility() != View.VISIBLE) {
                recordCtrl.setVisibility(View.VISIBLE);
                findViewById(R.id.ucam_replay_ctrl).setVisibility(View.GONE);
                findViewById(R.id.ucam_replay_cut_ctrl).setVisibility(View.INVISIBLE);

                mMeidaCutBtn.setImageResource(R.drawable.ic_btn_stop);
            }
        }

    }

    public void stopRecord() {
        if (!mbRecordRuuning)
            return;

        // A second stop while the thread is still finishing the file only shows a toast.
        if (mbExitRecord) {
            Toast.makeText(UCamFileReplayActivity.this, R.string.ucam_saveing_photo,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Setting the flag ends the frame loop after its current frame; mbRecordRuuning stays true
        // until saving completes.
        mbExitRecord = true;

        SoundUtils.get().play_d();
        mMeidaCutBtn.setImageResource(R.drawable.ic_btn_cut);
        findViewById(R.id.ucam_replay_ctrl).setVisibility(View.VISIBLE);
        findViewById(R.id.ucam_replay_record_ctrl).setVisibility(View.GONE);

        // Pending timer ticks are removed before queuing the hide message, so no tick can show the
        // label again.
        mHandler.removeMessages(HANDEL_UPDATE_RECTIME);
        Message msgnew = Message.obtain();
        msgnew.what = HANDEL_UPDATE_RECTIME;
        msgnew.arg1 = 0;
        msgnew.arg2 = 0;
        mHandler.sendMessage(msgnew);
    }

    /**
     * True from takeRecord until the record thread ends, including while it finishes the file.
     */
    public boolean isRecord() {
        return mbRecordRuuning;
    }

}
