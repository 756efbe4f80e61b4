/*
 * Switches a connected camera into playback mode, lists its recorded files with a date timeline
 * and thumbnails, streams a chosen file through the player view, and lets the user download, lock,
 * delete, or cut and share a clip. Camera replies arrive through onStatus, are packed into a
 * Bundle and posted to mHandler, and parsegetFiles then decodes them on the main thread by command
 * type, mode and ID, updating the list, seek bars, download dialog and play flags. Player events
 * come back through the two-argument onStatus and heartbeat changes through onHeartStatus, and
 * either may end the activity. Playback position reports drive clip saving: a position inside
 * msaveBegin..msaveEnd starts recording, and a position past msaveEnd stops recording and
 * playback. Boolean flags such as mbPlay, mbEdit, mbEditDown, mbTouchPlay and
 * m_bPendingGetThumbnail coordinate these paths with the background ThumbThread that requests
 * missing thumbnails.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabPhotoActivity;
import com.britelix.ucam_phone.forum.ShareDialog;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoRecorder;
import com.britelix.video.ffmpegPlayerView;
import com.britelix.view.TimelineLayout;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings({ "deprecation", "ResultOfMethodCallIgnored" })
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GpCamFileAndPlayActivity extends Activity implements View.OnClickListener, CamWrapper.CamWrapperStatusCallback, ffmpegPlayerView.OnVidePlayerListener
                                                                    ,CamWrapper.CamWrapperHeartStatusCallback{

    // Download states kept in m_i32DownlaodStatus. Init runs from downFile until the first
    // progress reply, Downloading while progress replies arrive, Stopping after the user cancels,
    // and Completed when idle or finished. Download replies that arrive while the state is
    // Stopping or Completed are aborted in parsegetFiles.
    public static final int DownloadFlag_Init = 0;
    public static final int DownloadFlag_Downloading = 1;
    public static final int DownloadFlag_Stopping = 2;
    public static final int DownloadFlag_Completed = 3;    
    // Static, so the value outlives a single activity instance. It starts at Completed, so a
    // download reply that arrives with no download pending is aborted.
    private static int      m_i32DownlaodStatus = DownloadFlag_Completed;
    // Confirmation dialog for download and delete. It is dismissed in onPause, and also before a
    // new one is built, so at most one is referenced at a time.
    private AlertDialog                   mPopDialog        = null;

    private static final String TAG = "Hz-GpCamFileAndPlayActivity";
    private static final boolean DEBUG = false;
    private GPCamFileListAdapter mFileAdapter;
    private ListView mFileListView;
    private ImageView mPlayPause;
    private SeekBar mSeekBar,mEditSeekBar;
    private ffmpegPlayerView mVideoPlayerView;
    // Stays -1 until the file-count reply arrives. parsegetFiles compares it with the adapter
    // count to tell when the last batch of file records is in.
    private int mFileCount = -1;
    private ThumbThread mThumbThread;
    // Set in onPause. While true, ThumbThread stops its pass, and thumbnail replies are aborted
    // instead of being applied.
    private boolean bIsStopUpdateThumbnail = false;
    // True while a play start, pause, download or clip save is in progress. ThumbThread breaks its
    // request pass while it is set, so thumbnail commands do not queue behind those operations.
    // Reports that end the operation clear it again.
    private boolean m_bPendingGetThumbnail = false;  
    private TimelineLayout mTimelineLayout;
    // Holds the time string of the first file in each timeline group. mDateNumList holds the file
    // count of each group, appended when the next group begins.
    private ArrayList<String> mDateList = new ArrayList<>();
    private ArrayList<String> mDateNumList = new ArrayList<>();
    // Time and mbSsly flag of the previously added file. The grouping rule in parsegetFiles
    // compares each new file against them.
    private Date mLastDate = null;
    private boolean mbLastIsSsly = false;
    // Static. Set just before the set-mode command is sent and cleared when the reply with CmdID 0
    // arrives. While it is true, isVideoReady and isDownReady return false and onBackPressed does
    // nothing.
    private static boolean mbSetModeDone = false;
    // Cleared by the reply with CmdID 4. Both readiness checks refuse to act while it is true.
    private boolean _bSetRestartStreamingDone = false;
    // True from the moment playCurFile's posted runnable runs until the player reports opened,
    // failed or closed. isVideoReady refuses a second play in that window.
    private boolean _bReadPlaying = false;
    // Marks the current file as a photo. For a photo, the progress controls and share button are
    // never made visible again after opening.
    private boolean mbPlayJpg = false;
    private TextView mCurTimeView;
    private TextView mTotalTimeView;
    // List position of the file being played. It is -1 when nothing is playing, and playCurFile
    // returns at once for -1.
    private int mCurPlayId = -1;
    private String mCurName = "";
    // mbPlay is true from the player's opened event until playback is stopped or closed. mbPause
    // follows the camera's play-status reports.
    private boolean mbPlay = false;
    private boolean mbPause = true;
    // Guards playCurFile against repeated taps. It is set on entry and cleared by every player
    // status event and on resume.
    private boolean mbTouchPlay = false;
    // mbEdit is true while the cut bar is shown. mbEditDown is true from the save or share click
    // until the save finishes. While either is set, list taps only show a toast.
    private boolean mbEdit = false;
    private boolean mbEditDown = false;
    private boolean mbShare = false;
    // Clip window on the same scale as the play seek bar, or -1 when there is no clip. The
    // play-status handler only acts on the window when msaveEnd is greater than 3.
    private short msaveBegin = -1;
    private short msaveEnd = -1;
    // Read by the recorder when it finishes. If it is true, the recorder's output file is deleted,
    // so cancelling or pausing discards a partial clip.
    private boolean mbCancle = false;
    // Output path of the last clip recording. HANDEL_SHARE passes it to the share dialog.
    private String mbShareFile = null;
    // Set once a finished download is being moved into the media folder. The cancel handlers leave
    // the file in place when it is set.
    private boolean bIsCopingFile = false;
    private String mDownPath = null;
    private ProgressBar mDownProgress;
    private ProgressDialog mDownDialog;

    // True while the takeRecord thread runs. startRecord and stopRecord check it in the non-H.264
    // path.
    public boolean mbRecordRuuning = false;
    // Start position last accepted from the edit seek bar. It is used to snap the bar back and to
    // skip a repeated seek.
    private int mLastSeekTime;
    // Number of files counted so far in the current timeline group.
    private int mDateNumTmp;

    // Message codes handled by mHandler. HANDEL_UPDATE_RECORD_SAVE uses arg1 for the step (0 show,
    // 1 progress, 2 finish) and arg2 for the percent.
    private static final int HANDEL_GET_FILE = 1;
    private static final int HANDEL_LOADDIALOG = 2;
    private static final int HANDEL_CHECK_PLAY_STATUS = 3;
    private static final int HANDEL_UPDATE_RECORD_SAVE = 4;
    private static final int HANDEL_SHARE = 5;

    // Item IDs for the file list context menu. mListMenuItemClick switches on them.
    private static final int MENU_OPEN = 0x1;
    private static final int MENU_DOWN = 0x2;
    private static final int MENU_LOCK = 0x3;
    private static final int MENU_DELETE = 0x4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The custom title must be requested before the content view is set. setFeatureInt can
        // only install its layout after setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_gpcam_fileandplay_activity);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registers this activity with the app's activity list. onDestroy removes it again through
        // finishActivity.
        ActivityManager.get().addActivity(this);
        // White status bar with dark icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= 23){
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        findViewById(R.id.app_back).setOnClickListener(this);
        ImageView mPhotoLogo = (ImageView) findViewById(R.id.app_menu);
        mPhotoLogo.setVisibility(View.VISIBLE);
        mPhotoLogo.setImageResource(R.drawable.ic_device_photo);
        mPhotoLogo.setOnClickListener(this);

        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.file_video_share).setOnClickListener(this);
        findViewById(R.id.file_edit_cancle).setOnClickListener(this);
        findViewById(R.id.file_edit_down).setOnClickListener(this);
        findViewById(R.id.file_edit_share).setOnClickListener(this);

        mCurTimeView = (TextView) findViewById(R.id.file_video_curtime);
        mTotalTimeView = (TextView) findViewById(R.id.file_video_totaltime);
        mSeekBar = (SeekBar) findViewById(R.id.file_video_seekBar);
        mSeekBar.setMax(0);
        // A drop on the play seek bar is sent to the camera only while playing and not paused. A
        // drop at the last two positions is pulled back one step: with max 60, a drop at 60 sends
        // 59 and a drop at 59 sends 58.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!mbPause && mbPlay)
                {
                    int pos = seekBar.getProgress();
                    if(pos >= seekBar.getMax() - 1)
                    {
                        pos = pos - 1;
                    }
                    CamWrapper.getComWrapperInstance().GPCamSendPlayPos((short)pos);
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        mEditSeekBar = (SeekBar) findViewById(R.id.edit_seekBar);
        mEditSeekBar.setMax(40);
        mEditSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            // While playback is not paused, the bar first snaps back to mLastSeekTime, so posBegin
            // then reads that old start and not the dragged value. With duration 60 and a drop at
            // 12, posBegin + 20 = 32 fits, so the camera is paused and then sought to posEnd = 22.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(!mbPause)
                {
                    mEditSeekBar.setProgress(mLastSeekTime);
                }
                int posBegin = seekBar.getProgress();
                int posEnd = posBegin + 10;
                // Files shorter than 20 cannot be cut. The bar is reset and a toast is shown.
                if(mSeekBar.getMax() < 20)
                {
                    mEditSeekBar.setProgress(0);
                    Toast.makeText(GpCamFileAndPlayActivity.this, R.string.forum_edit_small_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // A start too close to the end is clamped. With max 50 and a drop at 35, the bar
                // moves to 30 and posEnd becomes 40. A repeated drop at the same start returns
                // without seeking again.
                if(posBegin + 20 > mSeekBar.getMax())
                {
                    posEnd = mSeekBar.getMax() - 10;
                    mEditSeekBar.setProgress(mSeekBar.getMax() - 20);
                    if(mLastSeekTime == posBegin)
                    {
                        return;
                    }
                }
                mLastSeekTime = posBegin;
                // The camera is paused before the seek, and the 100 ms sleep on this thread
                // separates the two commands.
                CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();   
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                CamWrapper.getComWrapperInstance().GPCamSendPlayPos((short)posEnd);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        
        mTotalTimeView = (TextView) findViewById(R.id.file_video_totaltime);
        mDownProgress = (ProgressBar) findViewById(R.id.down_progressbar);
        mPlayPause = (ImageView) findViewById(R.id.file_video_palypause);
        mPlayPause.setOnClickListener(this);

        // Sizes the play area for portrait before the player view is set up. Later rotations reach
        // updateOrientation through onConfigurationChanged.
        updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        mVideoPlayerView = (ffmpegPlayerView) findViewById(R.id.file_video_view);
        mVideoPlayerView.initVideoView(false);

        mFileListView = (ListView) findViewById(R.id.file_listview);
        mFileAdapter = new GPCamFileListAdapter(this);
        mFileListView.setAdapter(mFileAdapter);

        // A tap plays the file only when no cut or save is active and isVideoReady allows it.
        // Items that are not videos are opened as photos. A tap during editing only shows a toast.
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                GPCamFileListItem fileinfo = (GPCamFileListItem)mFileAdapter.getItem(position);
                if((fileinfo != null) && !mbEdit && !mbEditDown)
                {
                    if(isVideoReady()){
                        playCurFile(position, fileinfo.mName, !fileinfo.isVideo());
                        mFileAdapter.setSelection(position);
                    }
                }
                else if(mbEdit || mbEditDown)
                {
                    Toast.makeText(GpCamFileAndPlayActivity.this, R.string.forum_edit_file, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Builds the long-press menu for a valid row. Open, download and delete are always
        // offered, and lock only for videos. Clicks go to mListMenuItemClick.
        mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
                int position = info != null ? info.position : -1;

                if (position == -1) {
                    return;
                }
                GPCamFileListItem fileinfo = (GPCamFileListItem)mFileAdapter.getItem(position);
                if(fileinfo == null) return;
                menu.add(Menu.NONE, MENU_OPEN, Menu.NONE, R.string.file_open).setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(Menu.NONE, MENU_DOWN, Menu.NONE, R.string.file_down).setOnMenuItemClickListener(mListMenuItemClick);
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.file_delete).setOnMenuItemClickListener(mListMenuItemClick);
                if(fileinfo.isVideo())
                {
                    menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, R.string.file_lock).setOnMenuItemClickListener(mListMenuItemClick);
                }
            }
        });

        mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);
        // Set before the mode command is sent, so the readiness checks block until its reply
        // clears the flag.
        mbSetModeDone = true;
        // switch the camera to playback mode
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        // Mode 2 is requested, then the full list. The replies arrive through onStatus: first the
        // count (CmdID 2), then batches of records (CmdID 3).
        CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
        CamWrapper.getComWrapperInstance().GPCamSendGetFullFileList();

        // The loading overlay consumes every touch, so the list cannot be used while it is shown.
        findViewById(R.id.file_loading).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.file_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.file_nofile).setVisibility(View.GONE);
        // Fallback after 50 seconds: the loading overlay is hidden even if the list never
        // completes, and with no files the activity finishes. A completed list removes this
        // delayed message and sends its own.
        mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 50000);
    }
    // On N_MR1 and older, a font scale above 1 is reset to 1 in the shared Configuration each time
    // resources are fetched. Newer versions get the same effect in attachBaseContext.
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1
                && config.fontScale > 1) {
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    // Above N_MR1, the base context is replaced by one whose configuration has font scale 1. Text
    // sizes then ignore the system font setting.
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1.0f;
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    // Stops camera playback and restores portrait. If edit mode is still on, it releases the
    // replay mutex that startEdit took with value 1.
    protected void onDestroy() {
        super.onDestroy();

        CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityManager.get().finishActivity(this);
        if(mbEdit)
        {
            CamWrapper.getComWrapperInstance().GPCamSendReplayMutex((short)0);
        }
    }

    // Teardown order matters. mbCancle is set before stopRecord, so a running recorder deletes its
    // partial clip. Thumbnails stop before the camera queue is cleared and the last indexed
    // command is aborted. The status callback is detached last, so no later reply is parsed while
    // paused.
    protected void onPause() {
        super.onPause();

        if(mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
        mHandler.removeMessages(HANDEL_UPDATE_RECORD_SAVE);
        mbCancle = true;
        stopRecord();
        bIsStopUpdateThumbnail = true;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        mVideoPlayerView.onPauseView();
        mVideoPlayerView.close();
        mVideoPlayerView.setOnVidePlayerListener(null);
        mFileAdapter.stopThumThread();
        if (mThumbThread != null) {
            mThumbThread.stopThread();
            mThumbThread = null;
        }
        if (mbPlay) {
            CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
            mbPlay = false;
        }
        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
        CamWrapper.getComWrapperInstance().setStatusCallback(null);
    }

    // Reattaches both callbacks and finishes when the camera is not connected. ThumbThread is
    // restarted only if files are already listed; on first load, parsegetFiles starts it once the
    // list is complete.
    protected void onResume() {
        super.onResume();

        mbTouchPlay = false;
        CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
        CamWrapper.getComWrapperInstance().setStatusCallback(this);
        int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
        // 2: connected
        if(status != 2)
        {
            finish();
            return;
        }
        mVideoPlayerView.setOnVidePlayerListener(this);
        mVideoPlayerView.onResumeView();
        mFileAdapter.startThumThread();
        bIsStopUpdateThumbnail = false;
        m_bPendingGetThumbnail = false;
        if (mFileAdapter.getCount() > 0){
            if (mThumbThread != null) {
                mThumbThread.stopThread();
                mThumbThread = null;
            }
            mThumbThread = new ThumbThread();
            mThumbThread.startThread();
        }
    }

    // Back first leaves landscape. It is then ignored while the mode switch is pending, and
    // refused with a toast while a clip is being saved. Only after that is the player closed.
    public void onBackPressed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        if (mbSetModeDone) {
            return;
        }
        else if(mbEditDown){
            Toast.makeText(GpCamFileAndPlayActivity.this, R.string.ucam_saveing_photo, Toast.LENGTH_SHORT).show();
            return;
        }
        mVideoPlayerView.close();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateOrientation(newConfig.orientation);
    }

    // Looks up the framework's internal title container ID by reflection. It returns null when the
    // class, field or view is missing, and both callers check for null.
    private View getTitleContainerView() {
        View title_container = null;
        Class<?> c = null;
        try {
            c = Class.forName("com.android.internal.R$id");
            Object obj = c.getField("title_container").get(null);
            if (obj != null) {
                @SuppressWarnings("deprecation") int id =  ((java.lang.Integer) obj).intValue();
                title_container = findViewById(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title_container;
    }

    // Landscape lets the play area fill its parent and hides the title. Portrait sets its height
    // to 9/16 of the shorter screen side: on a 1080×2340 screen that is 1080 × 9 / 16 = 607 px.
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void updateOrientation(int orientation){
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            layout.setLayoutParams(lp);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View mTitleContainer = getTitleContainerView();
            if(mTitleContainer!=null){
                mTitleContainer.setVisibility(View.GONE);
            }
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            DisplayMetrics metric = getResources().getDisplayMetrics();
            int height = metric.heightPixels > metric.widthPixels ? metric.widthPixels * 9 / 16 : metric.heightPixels * 9 / 16;
            RelativeLayout layout = (RelativeLayout)findViewById(R.id.file_video_play_bar);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)layout.getLayoutParams();
            lp.height = height;
            layout.setLayoutParams(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View mTitleContainer = getTitleContainerView();
            if(mTitleContainer!=null){
                mTitleContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    // Returns at once for a tap already in progress or for position -1. Otherwise it shows
    // loading, hides the controls, pauses thumbnail requests and clears the seek bar. The camera
    // work runs in a runnable posted to the main thread.
    private void playCurFile(int id,String name,boolean bISJPG)
    {
        if(mbTouchPlay || id < 0)
        {
            return;
        }
        findViewById(R.id.file_loading).setVisibility(View.VISIBLE);
        mbTouchPlay = true;
        ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
        findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
        findViewById(R.id.file_video_share).setVisibility(View.GONE);
        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
        m_bPendingGetThumbnail = true;  

        mSeekBar.setMax(0);
        mSeekBar.setProgress(0);

        mHandler.post(new Runnable(){

            @Override
            public void run() {
                // With RTSP, the old stream is closed first. A file that is still playing is
                // stopped, with a one-second wait before the restart.
                if(CamWrapper.m_bRtsp)
                {
                    mVideoPlayerView.close();
                    if(mbPlay)
                    {
                        CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Resets edit and clip state for the new file. It then restarts streaming, opens
                // the player on the stream URL and asks the camera to play the file at this
                // position.
                mCurName = name;
                mCurPlayId = id;
                mbPlayJpg = bISJPG;
                mbEditDown = false;
                mbEdit = false;
                msaveBegin = -1;
                msaveEnd = -1;
                mbPlay = false;
                _bReadPlaying = true;
                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                CamWrapper.getComWrapperInstance().GPCamSendRestartStreaming();
                mVideoPlayerView.SetCacheMode(true);
                mVideoPlayerView.forceopen(CamWrapper.getComWrapperInstance().getStreamingUrl(), CamWrapper.m_bh264);
                CamWrapper.getComWrapperInstance().GPCamSendStartPlayback(mCurPlayId);
                // Photos get the start command six more times, seven in total.
                if(mbPlayJpg)
                {
                    for(int i = 0; i < 6;i++)
                    {
                        CamWrapper.getComWrapperInstance().GPCamSendStartPlayback(mCurPlayId); 
                    }
                }
            }
            
        });
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void parsegetFiles(Bundle bundle) {
        int _i32CmdIndex = bundle.getInt("CmdIndex");
        int _i32CmdType = bundle.getInt("CmdType");
        int _i32CmdMode = bundle.getInt("CmdMode");
        int _i32CmdID = bundle.getInt("CmdID");
        int _i32DataSize = bundle.getInt("DataSize");
        byte[] data = bundle.getByteArray("Data");

        if (_i32CmdType == 2) {
            switch (_i32CmdMode) {
                case 0:
                    switch (_i32CmdID) {
                        // Mode-0 replies clear the readiness flags: ID 0 ends the pending mode
                        // switch, and ID 4 ends the streaming restart.
                        case 0:
                            mbSetModeDone = false;
                            break;
                        case 4:
                            _bSetRestartStreamingDone = false;
                            break;
                    }
                    break;
                // playback file commands
                case 3:
                    switch (_i32CmdID) {  
                        // ID 0 triggers a duration request. Its answer comes back under mode 0xFF
                        // with code 27. ID 1 polls the play status at once.
                        case 0:
                            CamWrapper.getComWrapperInstance().GPCamSendGetPlayDuration();
                            break;
                        case 1:
                            mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                            mHandler.sendEmptyMessage(HANDEL_CHECK_PLAY_STATUS);
                            break;
                        // ID 2 carries the file count in bytes 0-1; for example, bytes 0x2C, 0x01
                        // give 44 + 256 = 300. The list, timeline groups and download state are
                        // reset before records arrive.
                        case 2:
                        {
                            int _i32FileNumber = 0;
                            int idx = 0;
                            _i32FileNumber = (data[idx] & 0xff);
                            _i32FileNumber += ((data[1] & 0xff) << 8);
                            mFileAdapter.clear();
                            mDateList.clear();
                            mDateNumList.clear();
                            mDateNumTmp = 0;
                            mLastDate = null;
                            mbLastIsSsly = false;
                            mTimelineLayout.removeAllViews();
                            m_i32DownlaodStatus = DownloadFlag_Completed;
                            CamWrapper.m_bDownLoad = false;
                            mFileCount = _i32FileNumber;
                        }
                            break;
                        // ID 3 announces a batch: the start index is in bytes 0-1 and the count in
                        // byte 2. For example, 0x0A, 0x00, 0x05 means records 10 to 14. Each
                        // record is then read from the wrapper by index, and nameless records are
                        // skipped.
                        case 3: {
                            int start  =(data[0] & 0xFF) + ((data[1] & 0xFF) << 8);
                            int count = (data[2] & 0xFF);
                            _i32CommandIndex = _i32CmdIndex;
                            for(int i=start;i<start+count;i++){
                                int idx =0;
                                byte[] strTime = new byte[6];
                                GPCamFileListItem mItem  = new GPCamFileListItem();
                                mItem.mFileIndex = CamWrapper.getComWrapperInstance().GPCamGetFileIndex(i);
                                mItem.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(i);
                                mItem.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(i);
                                CamWrapper.getComWrapperInstance().GPCamGetFileTime(i,strTime);
                                if(!TextUtils.isEmpty(mItem.mName)){
                                    StringBuilder sdfBuilder = new StringBuilder();
                                    sdfBuilder.append("20");
                                    // Builds the time string as "20" followed by each of the six
                                    // bytes as two digits, with "-", "-", " ", ":", ":" after the
                                    // first five. The sixth byte supplies the last two digits, and
                                    // its bit 0 gives the lock flag and bit 1 gives mbSsly.
                                    for(byte c:strTime){
                                        sdfBuilder.append(String.format("%02d",c));
                                        if(idx<2){
                                            sdfBuilder.append("-");
                                        }else if(idx==2){
                                            sdfBuilder.append(" ");
                                        }else if(idx<5){
                                            sdfBuilder.append(":");
                                        }else if(idx==5){
                                            mItem.mbLock = ((c&0x1)==0x1);
                                            mItem.mbSsly = ((c&0x2)==0x2);
                                        }
                                        idx++;
                                    }
                                    mItem.mTime = sdfBuilder.toString();
                                    // A thumbnail cached from an earlier visit is reused, so
                                    // ThumbThread will not request it again.
                                    File thumb = new File(MainUtils.getCacheVideoPath(this)+File.separator+"Thumbnail" + File.separator + "Thumbnail_"+new File(mItem.mName).getName());
                                    if(thumb.exists()){
                                        mItem.mThumPath =thumb.getAbsolutePath();
                                    }
                                    mFileAdapter.addFile(mItem);
                                    Date laDate = MainUtils.parseServerTime(mItem.mTime,null);
                                    // The gap that splits groups is 8 minutes, 30 minutes when
                                    // both this and the previous file have mbSsly set, and 0 when
                                    // the flag changes. With unflagged files at 10:00, 10:05 and
                                    // 10:20, the second joins the group and the third starts a new
                                    // one, recording a count of 2.
                                    long min = 8*60*1000;
                                    if(mbLastIsSsly && mItem.mbSsly==mbLastIsSsly){
                                        min = 30*60*1000;
                                    }else if(mItem.mbSsly!=mbLastIsSsly){
                                        min = 0;
                                    }
                                    if(mLastDate == null) {
                                        mDateList.add(mItem.mTime);
                                        mDateNumTmp = 0;
                                    }else if(Math.abs(laDate.getTime()-mLastDate.getTime())>min){
                                        mDateList.add(mItem.mTime);
                                        mDateNumList.add(mDateNumTmp+"");
                                        mDateNumTmp = 0;
                                    }else if(mFileCount == mFileAdapter.getCount()){
                                        mDateList.add(mItem.mTime);
                                        mDateNumList.add((mDateNumTmp+1)+"");
                                    }
                                    mDateNumTmp++;
                                    mLastDate = laDate;
                                    mbLastIsSsly = mItem.mbSsly;
                                }
                            }
                            mFileAdapter.notifyDataSetChanged();
                            Log.d("Hz","file name size " + mFileAdapter.getCount());
                            //第一次获取完成文件数据之后，可以进入缩图预览。
                            if (mFileCount == mFileAdapter.getCount()) {
                                mHandler.removeMessages(HANDEL_LOADDIALOG);
                                mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                                if(mThumbThread == null) {
                                    mThumbThread = new ThumbThread();
                                    mThumbThread.startThread();
                                }
                            }
                        };break;
                        // ID 4 is a thumbnail reply. After onPause it is aborted. Otherwise bytes
                        // 0-1 give the list index, bytes 2-3 the path length, and the path bytes
                        // start at byte 4.
                        case 4:
                        {
                            _i32CommandIndex = _i32CmdIndex;
                            if(bIsStopUpdateThumbnail)
                            {
                                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                                break;
                            }
                            int idx = 0;
                            int index = (data[idx] & 0xff);
                            index += ((data[idx + 1] & 0xff) << 8);
                           
                            int nameLen = 0;
                            nameLen = (data[2] & 0xff);
                            nameLen += ((data[3] & 0xff) << 8);
                            if (nameLen == 0) {
                                return;
                            }
                            char[] _i8ThumPath = new char[nameLen];
                            _i8ThumPath[0] = '\0';
                            for (int i = 0; i < nameLen; i++) {
                                _i8ThumPath[i] = ((char) (data[4 + i] & 0xff));
                            }
                            String strName = String.valueOf(_i8ThumPath);
                            if (TextUtils.isEmpty(strName)) {
                                return;
                            }
                            // Skips the last slash and the ten characters after it. For a path
                            // ending in /Thumbnail_NAME, like the cache path built for ID 3, this
                            // leaves NAME.
                            String findName = strName.substring(strName.lastIndexOf("/") + 11);
                            GPCamFileListItem item = (GPCamFileListItem) mFileAdapter.getItem(index);
                            // The item at the reported index is tried first, and otherwise every
                            // item whose name ends with NAME. The thumbnail file's modified time
                            // is set to the recording time. Storing the path stops ThumbThread
                            // from asking again.
                            if ((item != null) && item.mName.endsWith(findName)) {
                                try{
                                    File file = new File(strName);
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = new Date();
                                    date = sdf.parse(item.mTime);
                                    file.setLastModified(date.getTime());
                                }catch (ParseException e){
                                    e.printStackTrace();
                                }
                                item.mbThumSend = false;
                                item.mThumPath = strName;                        
                            }
                            else
                            {
                                for(int i = 0;i < mFileAdapter.getCount();i++)
                                {
                                    item = (GPCamFileListItem) mFileAdapter.getItem(i);
                                    if (item.mName.endsWith(findName)) {
                                        try{
                                            File file=new File(strName);
                                            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date=new Date();
                                            date=sdf.parse(item.mTime);
                                            file.setLastModified(date.getTime());
                                        }catch (ParseException e){
                                            e.printStackTrace();
                                        }                              
                                        item.mbThumSend = false;
                                        item.mThumPath = strName;
                                    }
                                }
                            }
                            mFileAdapter.notifyDataSetChanged();
                        };break;
                        // ID 5 reports download progress. Byte 0 equal to 1 means finished; any
                        // other value makes byte 1 the percent shown in the dialog and moves the
                        // state to Downloading.
                        case 5:
                        {
                            _i32CommandIndex = _i32CmdIndex;
                            if(m_i32DownlaodStatus == DownloadFlag_Stopping || m_i32DownlaodStatus == DownloadFlag_Completed){
                                CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                                CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                                CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                                break;
                            }
                            int idx = 0;
                            int _i32FileComplete = (data[idx] & 0xFF);
                            if( _i32FileComplete != 1 ) {
                                bIsCopingFile = false;
                                float _f32Progress = (data[1] & 0xFF);
                                if(mDownDialog != null) {
                                mDownDialog.setMessage("Downloading ... ");
                                mDownDialog.setProgress((int) _f32Progress);
                                }
                                m_i32DownlaodStatus = DownloadFlag_Downloading;
                                CamWrapper.m_bDownLoad = true;
                            }else{
                                byte _bType = data[idx+1];
                                byte _bName = data[idx+2];
                                                      
                                // On completion, the path length is read from bytes 3-4 and the
                                // path from byte 5 onward. The file is renamed into the media
                                // folder, a broadcast announces it, and the download state returns
                                // to Completed.
                                int nameLen = 0;
                                nameLen = (data[3] & 0xff);
                                nameLen += ((data[4] & 0xff) << 8);
                                char[] _i8ThumPath = new char[nameLen];
                                _i8ThumPath[0] = '\0';
                                for (int i = 0; i < nameLen; i++) {
                                    _i8ThumPath[i] = ((char) (data[5 + i] & 0xff));
                                }
                                String strName = String.valueOf(_i8ThumPath);
                                bIsCopingFile = true;
                                File sourceFile = new File(strName);
                                File newFile = new File(MainUtils.MEDIA_FOLDER+File.separator+sourceFile.getName());
                                if(sourceFile.exists())
                                {
                                    sourceFile.renameTo(newFile); 
                                }
                                
                                Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                                sendBroadcast(intent);
                                if(mDownDialog != null){
                                    mDownDialog.dismiss();
                                    mDownDialog = null;
                                }
                                m_i32DownlaodStatus = DownloadFlag_Completed;
                                CamWrapper.m_bDownLoad = false;
                                m_bPendingGetThumbnail = false;
                            }
                        };break;
                        // ID 6 marks playback as stopped and zeroes the position display.
                        case 6:
                            mbPlay = false;
                            mSeekBar.setProgress(0);
                            mCurTimeView.setText(MainUtils.makeTimeString(this, 0L));
                            break;
                    }
                    break;
                // play duration and play status reports
                case 0xFF:
                {
                    // Code 27 carries the duration in bytes 2-3. It becomes the seek bar maximum
                    // and starts status polling.
                    byte[] hLen2 = new byte[2];
                    System.arraycopy(data, 0, hLen2, 0, 2);
                    short retCode = CamWrapper.byteToShort(hLen2);
                    if(retCode == 27)
                    {
                        System.arraycopy(data, 2, hLen2, 0, 2);
                        short duration = CamWrapper.byteToShort(hLen2);
                        mSeekBar.setMax(duration);
                        mSeekBar.setProgress(0);
                        mTotalTimeView.setText(MainUtils.makeTimeString(this, duration));
                        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                        mHandler.sendEmptyMessage(HANDEL_CHECK_PLAY_STATUS);
                    }
                    else if(retCode == 28)
                    {
                        // Code 28 carries the play status in bytes 2-3 and the position in bytes
                        // 4-7. Any poll already queued is removed before the status decides
                        // whether to poll again.
                        System.arraycopy(data, 2, hLen2, 0, 2);
                        short status = CamWrapper.byteToShort(hLen2);
                        byte[] hLen4 = new byte[4];
                        System.arraycopy(data, 4, hLen4, 0, 4);
                        int pos = CamWrapper.byteToInt(hLen4);
                        mHandler.removeMessages(HANDEL_CHECK_PLAY_STATUS);
                        if(status == 1)
                        {
                            // Status 1 updates the position and polls again after one second.
                            // Playing on past msaveEnd stops playback and recording.
                            mbPause = false;
                            mPlayPause.setImageResource(R.drawable.ic_btn_pause);
                            mSeekBar.setProgress(pos);
                            mHandler.sendEmptyMessageDelayed(HANDEL_CHECK_PLAY_STATUS, 1000);
                            mCurTimeView.setText(MainUtils.makeTimeString(this, pos));
                            if(msaveEnd > 3 && pos > msaveEnd)
                            {
                                if(mbPlay)
                                {
                                    mbPlay = false;
                                    mCurPlayId = -1;
                                    CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                                    ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                                }
                                if(isRecord()){
                                    stopRecord();
                                }
                                m_bPendingGetThumbnail = false;
                            }
                            // Inside the clip window, recording starts and the save progress is
                            // scaled to 0-80; the recorder listener fills 80-100. For example,
                            // begin 10, end 28 and pos 19 give 9 × 80 / 18 = 40.
                            if(msaveEnd > 3 && msaveBegin > -1 && pos > msaveBegin && pos <= msaveEnd)
                            {
                                if(!isRecord()){
                                    startRecord();
                                }
                                int progress = ((pos - msaveBegin) * 80 / (msaveEnd - msaveBegin));  
                                Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,1,progress).sendToTarget();
                            }
                            
                            // While the cut bar is shown and no save is running, every play report
                            // pauses the camera again, so the chosen frame stays still.
                            if(mbEdit && !mbEditDown)
                            {
                                CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                            }
                        }
                        else if(status == 2)
                        {
                            mHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    mPlayPause.setImageResource(R.drawable.ic_btn_play);
                                }
                                
                            });
                            
                            // Status 2 shows the play icon and resumes thumbnail requests. Status
                            // 3 resets the play display, stops any recording and leaves edit mode.
                            mbPause = true;
                            m_bPendingGetThumbnail = false;
                        }
                        else if(status == 3)
                        {
                            mbPause = false;
                            if(mbPlay)
                            {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                mSeekBar.setProgress(0);
                                mCurTimeView.setText(MainUtils.makeTimeString(this, 0));
                                mTotalTimeView.setText(MainUtils.makeTimeString(this, 0));
                                mbPlay = false;
                                mCurPlayId = -1;
                            }
                            if(isRecord())
                            {
                                stopRecord();
                            }
                            endEdit();
                            findViewById(R.id.file_video_share).setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                            m_bPendingGetThumbnail = false;
                        }
                    }
                }
                    break;
            }
        } else if (_i32CmdType == 3) {
            // For CmdType 3, mode 3 with ID 8 resumes thumbnails and closes the download dialog.
            // IDs 0 and 4 clear the same readiness flags as mode-0 replies.
            if (_i32CmdMode == 3 && _i32CmdID == 8) {
                m_bPendingGetThumbnail = false;
                if (mDownDialog != null && mDownDialog.isShowing()) {
                    mDownDialog.dismiss();
                    mDownDialog = null;
                }
            }
            switch (_i32CmdID) {
                case 0:
                    mbSetModeDone = false;
                    break;
                case 4:
                    _bSetRestartStreamingDone = false;
                    break;
            }
            int idx = 0;
            // The response state is a 16-bit value from bytes 0-1. 0xFFFF is counted, and on the
            // 21st such reply the counter resets, the download state returns to Completed and the
            // last command is aborted. The counter is not cleared by other replies.
            int _i32ResponseState = (data[idx] & 0xff);
            _i32ResponseState += ((data[idx + 1] & 0xff) << 8);
            switch (_i32ResponseState) {
                case 0xFFFF:
                    _i32ErrorCount++;
                    if(_i32ErrorCount > 20) {
                        _i32ErrorCount = 0;
                        m_i32DownlaodStatus = DownloadFlag_Completed;
                        CamWrapper.m_bDownLoad = false;
                        CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                        CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                    }
                    break;
                case 0xFFFE:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    CamWrapper.m_bDownLoad = false;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFFD:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    CamWrapper.m_bDownLoad = false;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFFC:
                    finish();
                    break;
                // 0xFFFB also ends the loading phase, so the list and timeline are shown with
                // whatever arrived.
                case 0xFFFB: {
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    CamWrapper.m_bDownLoad = false;
                    m_bPendingGetThumbnail = false;

                    mHandler.removeMessages(HANDEL_LOADDIALOG);
                    mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
                };
                    break;
                case 0xFFFA:
                    m_i32DownlaodStatus = DownloadFlag_Completed;
                    CamWrapper.m_bDownLoad = false;
                    m_bPendingGetThumbnail = false;
                    break;
                case 0xFFF9:
                    finish();
                    break;
                // 0xFFC0 and 0xFFC1 disconnect the camera before finishing. 0xFFFC and 0xFFF9 only
                // finish.
                case 0xFFC0:
                case 0xFFC1:
                    CamWrapper.getComWrapperInstance().GPCamDisconnect();
                    finish();
                    break;            
                default:
                    break;
            }

        }
        return;
    }   
    
    @Override
    public void onStatus(int _i32CmdIndex,int _i32CmdType,int _i32CmdMode, int _i32CmdID, int _i32DataSize, byte[] data) {
        Message msg = new Message();
        msg.what = HANDEL_GET_FILE;
        Bundle mbData = new Bundle();
        mbData.putInt("CmdIndex", _i32CmdIndex);
        mbData.putInt("CmdType", _i32CmdType);
        mbData.putInt("CmdMode", _i32CmdMode);
        mbData.putInt("CmdID", _i32CmdID);
        mbData.putInt("DataSize", _i32DataSize);
        mbData.putByteArray("Data", data);
        msg.setData(mbData);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDEL_GET_FILE:
                    parsegetFiles(msg.getData());
                    break;
                case HANDEL_CHECK_PLAY_STATUS:
                    CamWrapper.getComWrapperInstance().GPCamSendGetPlayStatus();
                    break;
                case HANDEL_LOADDIALOG:
                    // Hides loading. With no files, the activity finishes. Otherwise the list
                    // scrolls to its last row in a posted runnable, after layout.
                    findViewById(R.id.file_loading).setVisibility(View.GONE);
                    if(mFileAdapter.getCount() == 0) {
                        mFileListView.setVisibility(View.GONE);
                        findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);
                        finish();
                    }else{
                        findViewById(R.id.file_nofile).setVisibility(View.GONE);
                        mFileListView.setVisibility(View.VISIBLE);
                        mHandler.post(new Runnable() {
                            public void run() {
                        mFileListView.setSelection(mFileAdapter.getCount() - 1);
                                }});
                    }
                    //测量时间栏布局
                    final int orgTitleHeight = (int) (30*getResources().getDisplayMetrics().density);
                    int titleHeight = mFileListView.getMeasuredHeight()-orgTitleHeight;
                    if(mDateList.size() > 1) {
                        int minHeight = (int) (60*getResources().getDisplayMetrics().density);
                        titleHeight = titleHeight/(mDateList.size()-1);
                        if(titleHeight<minHeight){
                            titleHeight = minHeight;
                        }
                    }
                    for (int i=0;i<mDateList.size();i++){
                        String mTime0 = "";
                        if(i<mDateNumList.size()) {
                            mTime0 = mDateNumList.get(i);
                        }
                        if(i==mDateList.size()-1){
                            addTimeItem(0,mDateList.get(i),mTime0);
                        }else{
                            addTimeItem(titleHeight,mDateList.get(i),mTime0);
                        }
                    }
                    break;
                case HANDEL_UPDATE_RECORD_SAVE:
                    // Step 0 shows an empty progress bar and step 1 moves it. Step 2 hides it,
                    // ends the save state, and queues sharing when the save came from the share
                    // button.
                    if(msg.arg1 == 0)
                    {
                        mDownProgress.setMax(100);
                        mDownProgress.setProgress(0);
                        findViewById(R.id.down_progress_rl).setVisibility(View.VISIBLE);
                    }
                    else if(msg.arg1 == 1)
                    {
                        mDownProgress.setProgress(msg.arg2);
                    }
                    else if(msg.arg1 == 2)
                    {
                        mDownProgress.setProgress(msg.arg2);
                        findViewById(R.id.down_progress_rl).setVisibility(View.GONE);
                        mbEditDown = false;
                        if(mbShare)
                        {
                            Message msgtmp = Message.obtain();  
                            msgtmp.what = HANDEL_SHARE;
                            msgtmp.obj = mbShareFile;
                            mHandler.sendMessage(msgtmp); 
                        }
                    }
                    break;
                case HANDEL_SHARE:
                    // Opens the share dialog for the saved clip path. The activity finishes when
                    // that dialog is dismissed, and nothing happens when no path was recorded.
                    if(msg.obj == null)
                    {
                        return;
                    }
                    ShareDialog dlg = new ShareDialog(GpCamFileAndPlayActivity.this);
                    dlg.setCancelable(false);
                    dlg.initVideoDialog((String) msg.obj);
                    dlg.show();
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    break;
            }
        }
    };

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.app_back:
                onBackPressed();
                break;
            // Runs the back logic, opens the photo tab, and switches the camera to mode 0 if it is
            // still connected.
            case R.id.app_menu:
                onBackPressed();
                Intent intent = new Intent();
                intent.setClass(GpCamFileAndPlayActivity.this, TabPhotoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent);
                int status = CamWrapper.getComWrapperInstance().GPCamGetStatus();
                if(status == 2)
                {
                    CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
                }
                break;
            case R.id.file_video_palypause:
                // The button only pauses, and only while playing outside edit mode. Thumbnails
                // wait until the paused status arrives.
                if(mbPlay && !mbEdit)
                {
                    m_bPendingGetThumbnail = true;  
                    CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                }
                break;
            case R.id.file_edit_share:
                // Share sets mbShare and then runs the same save path as download.
                mbShare = true;
                // falls through
            case R.id.file_edit_down:
                // The window starts at the edit bar and spans 18 for H.264, otherwise 16, clamped
                // to the duration. With duration 12 and start 0, the end becomes 12. An end below
                // 4 is refused, which matches the msaveEnd > 3 test in the status handler.
                msaveBegin = (short) mEditSeekBar.getProgress();
                if(CamWrapper.m_bh264)
                {
                    msaveEnd = (short) (msaveBegin + 18);
                }
                else
                {
                    msaveEnd = (short) (msaveBegin + 16);
                }
                if(msaveEnd > mSeekBar.getMax())
                {
                    msaveEnd = (short) mSeekBar.getMax();
                }
                
                if(msaveEnd < 4){
                    Toast.makeText(this, R.string.gpcam_videotosmall, Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // A stopped file is restarted with a 200 ms wait; a playing one is paused. The
                // seek to msaveBegin then lets position reports start the recording.
                if(!mbPlay)
                {
                    playCurFile(mCurPlayId,mCurName,mbPlayJpg);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if(mbPlay)
                {
                    CamWrapper.getComWrapperInstance().GPCamSendPausePlayback();
                }
                
                m_bPendingGetThumbnail = true;
                mbEditDown = true;
                mbCancle = false;
                CamWrapper.getComWrapperInstance().GPCamSendPlayPos(msaveBegin);
                // The 0 here is passed as the message object, so arg1 stays 0 and the handler
                // takes this as the show-progress step.
                Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,0).sendToTarget();
                break;
            case R.id.file_edit_cancle:
                // Cancel leaves edit mode and sets mbCancle before stopping, so the recorder's
                // partial clip is deleted.
                endEdit();
                mbCancle = true;
                if(isRecord()){
                    stopRecord();
                }
                break;
            case R.id.file_video_share:
                // Clips need a duration of at least 5. Otherwise the cut bar is not opened.
                if(mSeekBar.getMax() < 5)
                {
                    Toast.makeText(this, R.string.forum_edit_small_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                startEdit();
                break;
        }
    }

    // Clears the clip window, swaps the progress controls for the cut bar, and sends replay mutex
    // 1. It also switches the player to silent download with caching off until endEdit.
    public void startEdit()
    {
        msaveBegin = -1;
        msaveEnd = -1;
        mbShare = false;
        findViewById(R.id.replay_progress_ctrl).setVisibility(View.GONE);
        findViewById(R.id.file_video_share).setVisibility(View.GONE);
        findViewById(R.id.video_cut_bar).setVisibility(View.VISIBLE);
        CamWrapper.getComWrapperInstance().GPCamSendReplayMutex((short)1);
        mVideoPlayerView.SetSilentDownload(true);
        mVideoPlayerView.SetCacheMode(false);

        mEditSeekBar.setProgress(0);
        mbEdit = true;
        mbEditDown = false;
    }

    // Restores the mutex and player modes only if edit mode was on. It shows the progress controls
    // again for videos, and can safely be called when not editing.
    public void endEdit()
    {
        if(mbEdit)
        {
            CamWrapper.getComWrapperInstance().GPCamSendReplayMutex((short)0);
            mVideoPlayerView.SetSilentDownload(false);
            mVideoPlayerView.SetCacheMode(true);
        }
        if(!mbPlayJpg)
        {
        findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
        findViewById(R.id.file_video_share).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.video_cut_bar).setVisibility(View.GONE);
        mbEdit = false;
    }

    // Polls the list for missing thumbnails on its own thread. Each pass walks from the last item
    // to the first and requests at most one thumbnail every 100 ms, then waits one second before
    // the next pass.
    class ThumbThread extends Thread {

        /**
         * Volatile, so a stopThread call on the main thread is seen by the running loop.
         */
        private volatile boolean mbExit = false;

        private boolean mbRunning = false;

        public void run() {
            mbRunning = true;
            while (!mbExit) {
                for(int i = mFileAdapter.getCount()-1;i >= 0;i--)
                {
                    // A pass stops early while the activity is paused or another camera operation
                    // is pending. The loop tries again after its one-second wait.
                    if(bIsStopUpdateThumbnail || m_bPendingGetThumbnail)
                    {
                        break;
                    }
                    GPCamFileListItem mItem = (GPCamFileListItem) mFileAdapter.getItem(i);
                    if((TextUtils.isEmpty(mItem.getThumPath()) && !mItem.mbThumSend))
                    {
                        CamWrapper.getComWrapperInstance().GPCamSendGetFileThumbnail(i);   
                        // Marks the item as requested, so each thumbnail is asked for once until a
                        // reply stores its path.
                        mItem.mbThumSend = true;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }  
            mbRunning = false;
        }

        public void stopThread() {
            mbExit = true;
        }

        /**
         * Thread.start may run only once per object, which is why callers create a new ThumbThread
         * rather than restarting a stopped one.
         */
        public void startThread() {
            mbExit = false;
            start();
        }

        public boolean isRunning() {
            return mbRunning && !mbExit;
        }
    }
    
    // Player events. Every event clears mbTouchPlay. Opened enables rotation and, for videos, the
    // progress and share controls.
    public void onStatus(int _i32type, long _i64value) {
        switch(_i32type)
        {
        // opened
        case 1:
            mbTouchPlay = false;
            _bReadPlaying = false;
            mbPlay = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            ((TextView) findViewById(R.id.app_title)).setText(mCurName);
            if(!mbPlayJpg)
            {
            findViewById(R.id.replay_progress_ctrl).setVisibility(View.VISIBLE);
            findViewById(R.id.file_video_share).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.file_loading).setVisibility(View.GONE);
            findViewById(R.id.playview_bg).setVisibility(View.GONE);
            break;
        // open failed
        case 0:
            mbTouchPlay = false;
            _bReadPlaying = false;
            findViewById(R.id.file_loading).setVisibility(View.GONE);
            findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
            CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
            Toast.makeText(this, R.string.client_open_video_failed, Toast.LENGTH_SHORT).show();
            break;
        // Under RTSP, event 3 resets the view but keeps mbPlay and the camera's playback. Without
        // RTSP it runs the closed branch, which also stops playback.
        case 3:
            mbTouchPlay = false;
            if(CamWrapper.m_bRtsp)
            {
                _bReadPlaying = false;
                endEdit();
                findViewById(R.id.file_loading).setVisibility(View.GONE);
                findViewById(R.id.file_video_share).setVisibility(View.GONE);
                findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
                break;
            }
            // without RTSP this is handled like a closed stream
        // closed
        case 2:
            mbTouchPlay = false;
            _bReadPlaying = false;
            endEdit();
            findViewById(R.id.file_loading).setVisibility(View.GONE);
            findViewById(R.id.file_video_share).setVisibility(View.GONE);
            findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
            if(mbPlay)
            {
                mbPlay = false;
                mCurPlayId = -1;
                CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
            }
            break;
        }
    }

    // A file may be opened only when the mode switch, the streaming restart and any previous open
    // have all finished. isDownReady skips the open check.
    public boolean isVideoReady(){
        if(mbSetModeDone || _bSetRestartStreamingDone || _bReadPlaying){
            return false;
        }
        return true;
    }
    
    public boolean isDownReady(){
        if(mbSetModeDone || _bSetRestartStreamingDone){
            return false;
        }
        return true;
    }
    
    // Only Downloading and Stopping count as busy. Init and Completed let downFile start a
    // request.
    private boolean IsDownloading() {
        if (m_i32DownlaodStatus == DownloadFlag_Downloading || m_i32DownlaodStatus == DownloadFlag_Stopping) {
            return true;
        }
        return false;
    }

    private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            final int id = item.getItemId();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info != null ? info.position : -1;
            if (position == -1) {
                return false;
            }
            final GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(position);
            if (fileinfo == null) {
                return false;
            }
            switch(id)
            {
               case MENU_OPEN:
                   if((isRecord())){
                       stopRecord();
                   }
                   if(isVideoReady()){
                       playCurFile(position,fileinfo.mName,!fileinfo.isVideo());
                   }
                   break;
               // A download first stops any recording and any playback, waiting 500 ms after the
               // stop command. It then asks for confirmation, and only OK calls downFile.
               case MENU_DOWN:
                   if((isRecord())){
                       stopRecord();
                   }                   
                   if(mbPlay)
                   {
                       mbPlay = false;
                       mCurPlayId = -1;
                       CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                       endEdit();
                       findViewById(R.id.file_video_share).setVisibility(View.GONE);
                       ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                       
                       try
                       {
                           Thread.sleep(500);
                       }
                       catch (InterruptedException e) {
                           e.printStackTrace();
                       }
                   }
                   if(isDownReady()) {
                       if(mPopDialog != null && mPopDialog.isShowing()) {
                           mPopDialog.dismiss();
                           mPopDialog = null;
                       }

                       View popView = LayoutInflater.from(GpCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                       TextView tvTitle = (TextView) popView.findViewById(R.id.dialog_title);
                       TextView tvMsg = (TextView) popView.findViewById(R.id.dialog_msg);
                       TextView tvBt1 = (TextView) popView.findViewById(R.id.dialog_bt1);
                       TextView tvBt2 = (TextView) popView.findViewById(R.id.dialog_bt2);

                       tvBt1.setText(R.string.prompt_cancel);
                       tvBt2.setText(R.string.prompt_ok);
                       tvTitle.setText(R.string.file_down);
                       tvMsg.setText(getText(R.string.file_down_askdown) + "（" + fileinfo.getDisplayName() + "）");

                       tvBt1.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               mPopDialog.dismiss();
                           }
                       });

                       tvBt2.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               downFile(position, fileinfo.mName);
                               mPopDialog.dismiss();
                           }
                       });

                       // The dialog is shown before its content is replaced with the custom view.
                       // Its width is set to 7/8 of the screen: 1080 px gives 945.
                       mPopDialog = new AlertDialog.Builder(GpCamFileAndPlayActivity.this).create();
                       mPopDialog.show();
                       mPopDialog.setContentView(popView);
                       WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
                       layoutParams.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                       layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                       mPopDialog.getWindow().setAttributes(layoutParams);
                   }
                   break;
               case MENU_LOCK:
                   // Locking the file that is playing stops it first. The lock flag is flipped
                   // locally, sent with the numeric ID, and the list is redrawn.
                   if(mCurPlayId == position && mbPlay)
                   {
                       if((isRecord())){
                           stopRecord();
                       }
                       if(mbPlay)
                       {
                           mbPlay = false;
                           mCurPlayId = -1;
                           CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                           endEdit();
                           findViewById(R.id.file_video_share).setVisibility(View.GONE);
                           ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                           
                           try
                           {
                               Thread.sleep(500);
                           }
                           catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                       }
                   }
                   fileinfo.mbLock = !fileinfo.isProtected();
                   int id_int = Integer.parseInt(fileinfo.getId());
                   CamWrapper.getComWrapperInstance().GPCamSendLockFile(id_int, fileinfo.mbLock);
                   mFileAdapter.notifyDataSetChanged();
                   break;
               case MENU_DELETE:
                   if(mCurPlayId == position && mbPlay)
                   {
                       if((isRecord())){
                           stopRecord();
                       }
                       if(mbPlay)
                       {
                           mbPlay = false;
                           mCurPlayId = -1;
                           CamWrapper.getComWrapperInstance().GPCamSendStopPlayback();
                           endEdit();
                           findViewById(R.id.file_video_share).setVisibility(View.GONE);
                           ((TextView) findViewById(R.id.app_title)).setText(R.string.ucam_file_title);
                           
                           try
                           {
                               Thread.sleep(500);
                           }
                           catch (InterruptedException e) {
                               e.printStackTrace();
                           }
                       }
                   }
                   // Protected files cannot be deleted, and a toast says so. Otherwise OK removes
                   // the item from the adapter and sends the delete for the list position captured
                   // when the menu opened.
                   if(!fileinfo.isProtected()) {
                       if (mPopDialog != null && mPopDialog.isShowing()) {
                           mPopDialog.dismiss();
                           mPopDialog = null;
                       }

                       View popView = LayoutInflater.from(GpCamFileAndPlayActivity.this).inflate(R.layout.message_dialog, null);
                       TextView tvTitle = (TextView) popView.findViewById(R.id.dialog_title);
                       TextView tvMsg = (TextView) popView.findViewById(R.id.dialog_msg);
                       TextView tvBt1 = (TextView) popView.findViewById(R.id.dialog_bt1);
                       TextView tvBt2 = (TextView) popView.findViewById(R.id.dialog_bt2);

                       tvBt1.setText(R.string.prompt_cancel);
                       tvBt2.setText(R.string.prompt_ok);
                       tvTitle.setText(R.string.file_delete);
                       tvMsg.setText(getText(R.string.prompt_delfile) + "（" + fileinfo.getDisplayName() + "）");

                       tvBt1.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View view) {
                               mPopDialog.dismiss();
                           }
                       });

                       final int index = position;
                       tvBt2.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               mFileAdapter.delFile(fileinfo);
                               CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(index);
                               mPopDialog.dismiss();
                           }
                       });

                       mPopDialog = new AlertDialog.Builder(GpCamFileAndPlayActivity.this).create();
                       mPopDialog.show();
                       mPopDialog.setContentView(popView);
                       WindowManager.LayoutParams layoutParams = mPopDialog.getWindow().getAttributes();
                       layoutParams.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
                       layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                       mPopDialog.getWindow().setAttributes(layoutParams);
                   }else{
                       Toast.makeText(GpCamFileAndPlayActivity.this,R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
                   }
                   break;
                }
            return true;
        }
    };
    
    // Index of the last thumbnail, list or download reply. It is passed to GPCamAbort by onPause,
    // by download cancel and by the error paths.
    private int _i32CommandIndex = 0;

    // Counts 0xFFFF response states. It is reset only when it passes 20.
    private int _i32ErrorCount = 0;

    // Stop signal for the takeRecord loop, set once by stopRecord.
    public boolean mbExitRecord = false;

    // Maps recorder progress onto the save bar. Type 0 stores the total, and type 1 fills 80-100:
    // with total 50 and progress 25 the bar shows 80 + 25 × 20 / 50 = 90. Type 2 forwards the
    // finish step.
    private VideoRecorder.OnProcessListener mRecorderProcessListener = new VideoRecorder.OnProcessListener() {
        private int mMaxTime = 0;
        @Override
        public void onProccess(int type, int progress) {
            switch (type) {
                // start: total length
                case 0:
                    mMaxTime = progress;
                    break;
                // saving: progress maps to 80..100
                case 1:
                    Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,type,80+progress*20/mMaxTime).sendToTarget();
                    break;
                // finished
                case 2:
                    Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,type,progress).sendToTarget();
                    break;
            }
        }
    };

    // Records the decoded player frames to an MP4 on a background thread. The name is "fast", the
    // current file's base name and a timestamp; for example, MOV0001.avi gives
    // fastMOV0001_<timestamp>.mp4.
    public void takeRecord() {
        mbExitRecord = false;
        new Thread() {
            @Override
            public void run() {
                Log.e(TAG, "takeRecord thread begin");
                int state = 1;
                mbRecordRuuning = true;
                long curTime = System.currentTimeMillis();
                SimpleDateFormat formatter = new SimpleDateFormat(
                        "yyyyMMddHHmmssSSS");
                String filNameTail=formatter.format(new Date(curTime));
                if(!TextUtils.isEmpty(mCurName))
                {
                    int pos = mCurName.indexOf(".");
                    if(pos > 0)
                    {
                        String name = mCurName.substring(0,pos);
                        filNameTail = name + "_" +filNameTail;
                    }
                }
                mbShareFile = MainUtils.MEDIA_FOLDER + File.separator + "fast" + filNameTail + ".mp4";

                // Records only while the camera is connected, and only if a first frame is
                // available. That frame's size fixes the output width and height.
                if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
                    File file = new File(mbShareFile);
                    if(file.exists()){
                        file.delete();
                    }
                    int length = 0;
                    byte[] data = new byte[640*480];
                    int[] param = new int[3];
                    length = mVideoPlayerView.getVideoData(data, param);
                    if(length > 0) {
                        VideoRecorder mRecorder = new VideoRecorder();
                        if (mRecorder.saveMp4Begin(mbShareFile, 512000, param[0], param[1], 0, 32000, 1)) {
                            mRecorder.setProcessListener(mRecorderProcessListener);
                            int lastLength = 0;
                            // Writes about one frame every 38 ms until mbExitRecord is set. When
                            // no new frame is ready, the last buffer is written again.
                            while (!mbExitRecord) {
                                length = mVideoPlayerView.getVideoData(data, param);
                                if (length > 0) {
                                    mRecorder.saveMp4Frame(data, length, param[2] + VideoRecorder.FRAME_PLAYER, param[0], param[1]);
                                    lastLength = length;
                                }else {
                                    // no new frame: repeat the last one
                                    mRecorder.saveMp4Frame(data, lastLength, param[2] + VideoRecorder.FRAME_PLAYER, param[0], param[1]);
                                }
                                try {
                                    Thread.sleep(38);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                            // -1: no file was written; a saving that the recorder began, its listener has ended
                            if (!mRecorder.saveMp4Finish(mbCancle))
                                state = -1;
                        } else {
                            state = 0;
                        }
                        // Cancellation deletes the output and reports state 0. The finish step
                        // then hides the progress bar without sharing.
                        if(mbCancle){
                            file.delete();
                            state = 0;
                        }
                    }else{
                        state = 0;
                    }
                }else{
                    state = 0;
                }
                //重要 刷新到媒体库
                if(state > 0) {
                    Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                    sendBroadcast(intent);
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(GpCamFileAndPlayActivity.this,R.string.ucam_saveto_photo,Toast.LENGTH_SHORT).show();
                        }
                    });
                }else if(state == 0) {
                    Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,2,100).sendToTarget();
                }
                mbRecordRuuning = false;
            }
        }.start();
    }

    // For H.264, the player saves its stream straight to an MP4 named from the file and a
    // timestamp. Otherwise a takeRecord thread is started if none runs. Both branches sleep 500 ms
    // on the calling thread.
    public void startRecord()
    {
        if(CamWrapper.m_bh264){
            long curTime = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyyMMddHHmmssSSS");
            String filNameTail=formatter.format(new Date(curTime));
            if(!TextUtils.isEmpty(mCurName))
            {
                int pos = mCurName.indexOf(".");
                if(pos > 0)
                {
                    String name = mCurName.substring(0,pos);
                    filNameTail = name + "_" +filNameTail;
                }
            }
            mbShareFile = MainUtils.MEDIA_FOLDER + File.separator + filNameTail + ".mp4";
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            mVideoPlayerView.SaveMp4(mbShareFile, 512000, 1280, 720, 32000, 16000, 1, false);
        }else{
            if(!mbRecordRuuning){
                takeRecord();
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // For H.264, player saving stops and the finish step is posted at once. Otherwise only the
    // exit flag is set, once, and the recorder thread finishes on its own.
    public void stopRecord()
    {
        if (CamWrapper.m_bh264) {
            mVideoPlayerView.StopSaveMp4(10);
            Message.obtain(mHandler,HANDEL_UPDATE_RECORD_SAVE,2,100).sendToTarget();
        } else {
            if(!mbRecordRuuning) {
                return;
            }
            if(mbExitRecord) {
                return;
            }
            mbExitRecord = true;
        }
    }

    // Reports the recording state from whichever path startRecord used.
    public boolean isRecord()
    {
        if (CamWrapper.m_bh264) {
            return mVideoPlayerView.IsSaveMp4();
        } else {
            return mbRecordRuuning;
        }
    }

    // Heartbeat status 0 or 1 ends the activity. Other values are ignored.
    @Override
    public void onHeartStatus(int status) {
        if(status == 1 || status == 0)
        {
            finish();
        }
    }

    // Adds one timeline entry. The time text is split at its first space, with the date part
    // keeping the trailing space. Tapping the entry selects the first file whose time matches. A
    // height of 0 keeps the layout's own height.
    public void addTimeItem(int height, final String time, String num){
        final View view = LayoutInflater.from(this).inflate(R.layout.device_gpcam_item_timeline, mTimelineLayout, false);
        TextView mTime = (TextView) view.findViewById(R.id.tv_action_time);
        TextView mDate = (TextView) view.findViewById(R.id.tv_action_date);
        if(!TextUtils.isEmpty(time)) {
            mTime.setText(time.substring(time.indexOf(" ")+1,time.length()));
            mDate.setText(time.substring(0,time.indexOf(" ")+1));
        }else{
            mTime.setText("");
            mDate.setText("");
        }
        TextView mTime0 = (TextView) view.findViewById(R.id.tv_action_num);
        if(TextUtils.isEmpty(num)) {
            mTime0.setVisibility(View.GONE);
        }else{
            mTime0.setVisibility(View.VISIBLE);
            mTime0.setText(num);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == view) {
                    int pos = mFileAdapter.getPositionFromTime(time);
                    if(pos >= 0 && pos< mFileAdapter.getCount()) {
                        mFileAdapter.setSelection(pos);
                        mFileListView.setSelection(pos);
                    }
                }
            }
        });
        mTimelineLayout.addView(view);
        if(height > 0) {
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) view.getLayoutParams();
            ll.height = height;
            view.setLayoutParams(ll);
        }
    }

    // Scales a drawable resource to w × h. The screen density is applied when the scaled bitmap
    // has none, so the drawable is not rescaled again.
    public BitmapDrawable getNewDrawable(Activity ac, int resid, int w, int h){
        Bitmap bm = null;
        bm = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ac.getResources(), resid), w, h, true);
        BitmapDrawable bmDrawable = null;
        bmDrawable = new BitmapDrawable(bm);
        if(bmDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
            bmDrawable.setTargetDensity(ac.getResources().getDisplayMetrics());
        }
        return bmDrawable;
    }

    // Starts a raw-data download of the file at list position id. It is ignored while a download
    // is busy or the activity is finishing. The progress dialog is built once and reused until a
    // cancel or completion clears it.
    public void downFile(int id,String fileName) {
        if(IsDownloading() || isFinishing()) return;
        if(mDownDialog == null)
        {
            mDownDialog = new ProgressDialog(this);
            mDownDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDownDialog.setCanceledOnTouchOutside(false);
            mDownDialog.setButton(
                    ProgressDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.prompt_cancel),
                    new DialogInterface.OnClickListener() {
                        // Cancel aborts the last command. Cancelled before any progress, the state
                        // becomes Stopping and the dialog reference is kept. Otherwise the flags
                        // are cleared and the partial cache file is deleted unless it is already
                        // being moved.
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                            CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                            CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                            if (m_i32DownlaodStatus == DownloadFlag_Init) {
                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                                return;
                            }else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                                m_i32DownlaodStatus = DownloadFlag_Stopping;
                            }
                            mDownDialog = null;
                            CamWrapper.m_bDownLoad = false;
                            if (!bIsCopingFile) {
                                if (!TextUtils.isEmpty(mDownPath)) {
                                    File file = new File(mDownPath);
                                    file.delete();
                                }
                            }
                        }
                    });
            mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
                    CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
                    CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
                    mDownDialog = null;
                    if (m_i32DownlaodStatus == DownloadFlag_Init) {
                        m_i32DownlaodStatus = DownloadFlag_Stopping;
                        return;
                    }else if (m_i32DownlaodStatus == DownloadFlag_Downloading) {
                        m_i32DownlaodStatus = DownloadFlag_Stopping;
                    }
                    CamWrapper.m_bDownLoad = false;
                    if (!bIsCopingFile) {
                        if (!TextUtils.isEmpty(mDownPath)) {
                            File file = new File(mDownPath);
                            file.delete();
                        }
                    }
                }
            });
        }
        // The dialog opens at 0 with thumbnails paused. The cache path is recorded for later
        // cleanup before the command queue is cleared and the request is sent.
        mDownDialog.setMax(100);
        mDownDialog.setProgress(0);
        mDownDialog.show();
        m_bPendingGetThumbnail = true;
        m_i32DownlaodStatus = DownloadFlag_Init;
        mDownPath = MainUtils.getCacheVideoPath(this) + File.separator + new File(fileName).getName();

        CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
        CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(id);
        CamWrapper.m_bDownLoad = true;
    }
}
