/*
 * Lists the camera's recorded files with a date timeline, plays a selected file in the embedded
 * player while it is still being fetched, and saves files into the media folder. Camera replies
 * arrive through onStatus, which packs them into a Bundle and posts them to mHandler.
 * parsegetFiles then handles them on the UI thread: the file list, timeline, thumbnails, transfer
 * progress and status codes all go through it. onCreate asks for the full list; its count reply
 * resets state, its segment replies fill the adapter and timeline lists, and once the count is
 * reached loading ends and ThumbThread starts asking for missing thumbnails. A raw-data transfer
 * either feeds the player (mbDownPlay true) or a progress dialog, and the static
 * m_i32DownlaodStatus together with CamWrapper.m_bDownLoad track it through the abort, cancel and
 * pause paths, while a cached copy is reused when its size and modification time match the
 * camera's entry.
 */
package com.britelix.ucam_phone.device.gpcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabPhotoActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.TimelineLayout;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GpCamFileDownPlayActivity extends Activity implements
		View.OnClickListener, CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {

	private static final String TAG = "Hz-" + GpCamFileDownPlayActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Message codes for mHandler: HANDEL_GET_FILE carries a camera reply for parsegetFiles, and
	 * HANDEL_LOADDIALOG ends the loading state and builds the timeline.
	 */
	private static final int HANDEL_GET_FILE = 1;
	private static final int HANDEL_LOADDIALOG = 2;

	/**
	 * Transfer states held in m_i32DownlaodStatus; elsewhere the same values appear as the
	 * literals 0 to 3, so 1 is Downloading, 2 is Stopping and 3 is Completed. IsDownloading treats
	 * both Downloading and Stopping as an active transfer.
	 */
	public static final int DownloadFlag_Init = 0;
	public static final int DownloadFlag_Downloading = DownloadFlag_Init + 1;
	public static final int DownloadFlag_Stopping = DownloadFlag_Downloading + 1;
	public static final int DownloadFlag_Completed = DownloadFlag_Stopping + 1;

	// 使用android原有私有菜单ID方式
	private static final int MENU_OPEN = Menu.FIRST;
	private static final int MENU_DOWN = Menu.FIRST + 1;
	private static final int MENU_LOCK = Menu.FIRST + 2;
	private static final int MENU_DELETE = Menu.FIRST + 3;

	// 初始设置视频模式标志
	private static boolean mbSetModeDone = false;

	private ListView mFileListView;
	private GPCamFileListAdapter mFileAdapter;

	private VideoPlayerView mVideoPlayerView;

	private TimelineLayout mTimelineLayout;

	/**
	 * Number of entries announced by the full-list reply; it stays -1 until that reply, so no
	 * adapter count can match it before then.
	 */
	private int mFileCount = -1;

	/**
	 * bIsStopUpdateThumbnail is set in onPause and stops both ThumbThread's scan and the handling
	 * of thumbnail replies; m_bPendingGetThumbnail pauses the scan while a raw-data transfer runs
	 * and is cleared when that transfer completes or fails.
	 */
	private boolean bIsStopUpdateThumbnail = false;
	private boolean m_bPendingGetThumbnail = false;

	/**
	 * Parallel lists for the timeline: mDateList[i] is a time shown as a marker and
	 * mDateNumList[i] the number of files in the group that starts there. A group's count is only
	 * added when the next group starts, or when the list's last file falls inside it, so
	 * mDateNumList can be one entry shorter and the last marker then shows no count.
	 */
	private ArrayList<String> mDateList = new ArrayList<String>();
	private ArrayList<String> mDateNumList = new ArrayList<String>();
	private Date mLastDate = null;
	/**
	 * Time and mbSsly flag of the previously parsed entry, used to decide whether the next entry
	 * opens a new timeline group.
	 */
	private boolean mbLastIsSsly = false;

	/**
	 * Inflates one timeline marker and appends it to mTimelineLayout; a positive height fixes the
	 * row height in pixels, otherwise the inflated height is kept. Tapping the marker selects the
	 * adapter row whose time equals time, and an index outside the adapter is ignored.
	 */
	public void addTimeItem(int height, final String time, final String num) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.device_gpcam_item_timeline, mTimelineLayout, false);
		TextView tv = (TextView) view.findViewById(R.id.tv_action_time);
		TextView date = (TextView) view.findViewById(R.id.tv_action_date);
		// Splits at the first space: for text in the form yyyy-MM-dd HH:mm:ss the time view gets
		// HH:mm:ss and the date view the date with its trailing space; with no space the whole
		// text goes to the time view and the date view gets an empty string.
		if (!TextUtils.isEmpty(time)) {
			tv.setText(time.substring(time.indexOf(" ") + 1, time.length()));
			date.setText(time.substring(0, time.indexOf(" ") + 1));
		} else {
			tv.setText("");
			date.setText("");
		}

		TextView tv_num = (TextView) view.findViewById(R.id.tv_action_num);
		if (TextUtils.isEmpty(num)) {
			tv_num.setVisibility(View.GONE);
		} else {
			tv_num.setVisibility(View.VISIBLE);
			tv_num.setText(num);
		}
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == view) {
					int position = mFileAdapter.getPositionFromTime(time);
					if (position >= 0 && position < mFileAdapter.getCount()) {
						mFileAdapter.setSelection(position);
						mFileListView.setSelection(position);
					}
				}
			}
		});
		mTimelineLayout.addView(view);

		if (height > 0) {
			LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) view.getLayoutParams();
			vlp.height = height;
			view.setLayoutParams(vlp);
		}
	}

	// 停止重启的标志
	private boolean _bSetRestartStreamingDone = false;

	// 录像播放标志
	private boolean _bReadPlaying = false;

	/**
	 * Created on the UI thread, so each camera reply posted by onStatus is parsed there and may
	 * touch views directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

            /*监听需要的消息*/
			case HANDEL_GET_FILE:
				Bundle data = msg.getData();
				parsegetFiles(data);
				break;
			// Ends the loading overlay, either when the whole list has arrived or when the
			// 50-second fallback posted in onCreate fires; an empty list closes the activity.
			case HANDEL_LOADDIALOG:
				findViewById(R.id.file_loading).setVisibility(View.GONE);
				if (mFileAdapter.getCount() == 0) {
					mFileListView.setVisibility(View.GONE);
					findViewById(R.id.file_nofile).setVisibility(View.VISIBLE);

					GpCamFileDownPlayActivity.this.finish();

				} else {
					findViewById(R.id.file_nofile).setVisibility(View.GONE);
					mFileListView.setVisibility(View.VISIBLE);

					// Posted so the scroll to the newest, last row happens after the list has
					// taken the new data.
					final Runnable selection = new Runnable() {
						@Override
						public void run() {
							mFileListView.setSelection(mFileAdapter.getCount() - 1);
						}
					};
					post(selection);
				}

				// Marker height is the list's measured height less 30 dp, shared among all markers
				// but the last, with a 60 dp floor. For a 1000 px list at density 2 with three
				// markers: (1000 - 60) / 2 = 470 px each, above the 120 px floor.
				int height = mFileListView.getMeasuredHeight()
						- (int) (getResources().getDisplayMetrics().density * 30);
				if (mDateList.size() > 1) {
					int min_height = (int) (getResources().getDisplayMetrics().density * 60);
					height = height / (mDateList.size() - 1);
					if (height < min_height)
						height = min_height;
				}

				for (int i = 0; i < mDateList.size(); i++) {
					String count = "";
					if (i < mDateNumList.size()) {
						count = mDateNumList.get(i);
					}
					// The last marker gets 0, so it keeps its inflated height.
					if (i == mDateList.size() - 1) {
						addTimeItem(0, mDateList.get(i), count);
					} else {
						addTimeItem(height, mDateList.get(i), count);
					}
				}
				break;

			}

		}

	};

	/**
	 * Index of the latest list-segment, thumbnail or raw-data reply; every abort in this class
	 * cancels that command.
	 */
	private int _i32CommandIndex = 0;
	/**
	 * Counts replies with code 0xFFFF; it is reset only after passing 20.
	 */
	private int _i32ErrorCount = 0;

	/**
	 * Static, so it outlives this activity instance; Completed here means no transfer is active.
	 */
	private static int m_i32DownlaodStatus = DownloadFlag_Completed;

	// 播放器状态记录
	private boolean mbDownPlay = false;
	/**
	 * mCurPlaySize is the selected entry's size in KiB, as compared against file length / 1024;
	 * mCurDownSize is an estimate derived from it once the player reports a duration, and is zero
	 * until then.
	 */
	private long mCurPlaySize = 0;
	private long mCurDownSize = 0;

	/**
	 * Adapter position of the file being played or fetched, -1 before any selection.
	 */
	private int mCurPlayId = -1;
	private String mDownPlayPath = null;
	/**
	 * mbPlayJpeg marks a non-video selection, which is opened only when the completion reply
	 * arrives; mbExitDownPlay stops progress replies from driving the player after onPause or
	 * back.
	 */
	private boolean mbPlayJpeg = false;
	private boolean mbExitDownPlay = false;

	/**
	 * Set on a list tap and cleared on every exit of playCurFile or when its delayed request is
	 * sent, so taps in between only show a toast.
	 */
	private boolean mbDoneSelect = false;

	/**
	 * True from the completion reply until the next progress reply; while true, the cancel and
	 * stop paths keep the cache file instead of deleting it.
	 */
	private boolean bIsCopingFile = false;

	/**
	 * Running count of files in the current timeline group.
	 */
	private int mDateNumTmp = 0;

	/**
	 * Sets up the window, player and list, then asks the camera for its file list and shows a
	 * touch-blocking loading overlay until the replies complete.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, hence before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_gpcam_filedownplay_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		ActivityManager.get().addActivity(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(0xFFFFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				View decorview = window.getDecorView();
				decorview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}

		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.playview_dowanload).setOnClickListener(this);

		ImageView imageView = (ImageView) findViewById(R.id.app_menu);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.ic_device_photo);
		imageView.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.app_title);
		textView.setText(R.string.ucam_file_title);

		updateOrientation(Configuration.ORIENTATION_PORTRAIT);

		mVideoPlayerView = (VideoPlayerView) findViewById(R.id.file_video_view);
		mVideoPlayerView.initVideoView(false);
		mVideoPlayerView.initCtrlView(true, true, true, true);
		mVideoPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int info, long extra) {
				switch (info) {
				// 显示下载按钮
				case VideoPlayerView.STATUS_DOWNLOAD: {
					findViewById(R.id.playview_dowanload).setVisibility(View.VISIBLE);
					break;
				}
				// 返回
				case VideoPlayerView.STATUS_BACK: {
					mVideoPlayerView.close();
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					break;
				}
				// 播放结束
				case VideoPlayerView.STATUS_END: {
					// With replay off the player closes at the end and the screen returns to
					// portrait; with replay on it stays open.
					if (!mVideoPlayerView.isRePlay()) {
						mVideoPlayerView.close();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					}
					break;
				}
				default:
					break;
				}
			}
		});
		mVideoPlayerView.setOnCtrlListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.video_play:
					if (mVideoPlayerView.isOpen()) {
						if (!mVideoPlayerView.isPlay()) {
							mVideoPlayerView.play();
						} else {
							mVideoPlayerView.pause();
						}
					}
					break;

				case R.id.video_maxplay:
					// Toggles between landscape full screen and portrait.
					int orientation = getResources().getConfiguration().orientation;
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_LANDSCAPE);
					}
					break;

				case R.id.video_maxcanale:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mVideoPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
					break;
				default:
					break;
				}
			}
		});

		mFileListView = (ListView) findViewById(R.id.file_listview);
		mFileAdapter = new GPCamFileListAdapter(GpCamFileDownPlayActivity.this);
		mFileListView.setAdapter(mFileAdapter);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores taps while a previous selection is still being handled.
				if (mbDoneSelect) {
					Toast.makeText(GpCamFileDownPlayActivity.this, R.string.gpcam_play_noopt, Toast.LENGTH_SHORT).show();
					return;
				} else
					mbDoneSelect = true;

				playCurFile(position);
			}
		});

		mFileListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

				// Without a position or item no menu is built; otherwise open, download and delete
				// are offered, and lock only for videos.
				int position = -1;
				if (menuInfo != null) {
					AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
					position = adapterMenuInfo.position;
				}
				if (position == -1)
					return;
				GPCamFileListItem tmp = (GPCamFileListItem) mFileAdapter
						.getItem(position);
				if (tmp == null) {
					return;
				}

				menu.add(0, MENU_OPEN, 0, R.string.file_open)
						.setOnMenuItemClickListener(mListMenuItemClick);
				menu.add(0, MENU_DOWN, 0, R.string.file_down).
						setOnMenuItemClickListener(mListMenuItemClick);
				menu.add(0, MENU_DELETE, 0, R.string.file_delete)
						.setOnMenuItemClickListener(mListMenuItemClick);
				if (tmp.isVideo()) {
					menu.add(0, MENU_LOCK, 0, R.string.file_lock)
							.setOnMenuItemClickListener(mListMenuItemClick);
				}
			}
		});
		mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		mTimelineLayout = (TimelineLayout) findViewById(R.id.timeline_layout);

		// Stays true until the camera answers the set-mode request; until then onBackPressed,
		// isVideoReady and isDownReady all refuse.
		mbSetModeDone = true;
		CamWrapper.getComWrapperInstance().setStatusCallback(this);
		// Registers for replies first, then asks for the mode change and the full list, whose
		// replies drive parsegetFiles.
		CamWrapper.getComWrapperInstance().GPCamSendSetMode(2);
		CamWrapper.getComWrapperInstance().GPCamSendGetFullFileList();
		// Consuming each touch keeps the list beneath the loading overlay from reacting.
		findViewById(R.id.file_loading).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		findViewById(R.id.file_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.file_nofile).setVisibility(View.GONE);
		// Fallback that ends loading after 50 s if the list never completes; the full-list path
		// removes it and sends it at once.
		mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 50000);
	}

	/**
	 * On API 25 and lower this pins fontScale to 1 on each call, so text ignores the system font
	 * size; attachBaseContext does the same above API 25.
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		// 针对android 7.1版本显示大小设置
		if (Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1) {
			configuration.fontScale = 1;
			resources.updateConfiguration(configuration,
					resources.getDisplayMetrics());
		}
		return resources;
	}

	// 针对android 7.1版本显示大小设置
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25 the base context is replaced by one whose configuration has fontScale 1.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration conf = newBase.getResources().getConfiguration();
			conf.fontScale = 1;
			super.attachBaseContext(newBase.createConfigurationContext(conf));
			return;
		}

		super.attachBaseContext(newBase);
	}

	/**
	 * One confirmation dialog shared by download and delete; each opener dismisses the previous
	 * one first, and onPause dismisses it too.
	 */
	private AlertDialog mPopDialog = null;

	/**
	 * Handles context-menu picks; returns false when the position or item cannot be resolved, so
	 * the event is not consumed.
	 */
	private MenuItem.OnMenuItemClickListener mListMenuItemClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = -1;
			if (menuinfo != null)
				position = menuinfo.position;
			if (position == -1) {
				return false;
			}
			final GPCamFileListItem tmp = (GPCamFileListItem) mFileAdapter.getItem(position);
			if (tmp == null)
				return false;

			final int _position = position;
			final GPCamFileListItem _fileinfo = tmp;

			switch (itemId) {
				case MENU_OPEN: {
					// Open does nothing unless isVideoReady allows it.
					if (isVideoReady())
						playCurFile(_position);
				}
			break;
			case MENU_DOWN: {
				menudownfile(_position, _fileinfo);
			}
			break;
			case MENU_DELETE: {
				deletefile(_position, _fileinfo);
			}
			break;
			case MENU_LOCK: {
				// A playing file is stopped before its lock state changes. The toggled flag is
				// sent with the item's id as an int, so a non-numeric id throws
				// NumberFormatException here.
				if (_position == mCurPlayId && mVideoPlayerView.isPlay()) {
					stopPlayCurFile();
				}
				_fileinfo.mbLock = !_fileinfo.isProtected();
				int id = Integer.parseInt(_fileinfo.getId());
				CamWrapper.getComWrapperInstance().GPCamSendLockFile(id, _fileinfo.mbLock);
				mFileAdapter.notifyDataSetChanged();
			}
			break;
			}
			return true;
		}
	};

	/**
	 * Asks for confirmation before saving a file, pausing it first if it is the one playing;
	 * nothing happens unless isDownReady.
	 */
	private void menudownfile(final int _position, final GPCamFileListItem _fileinfo) {
		if (_position < 0 || _fileinfo == null)
			return;

		if (_position == mCurPlayId && mVideoPlayerView.isPlay()) {
			mVideoPlayerView.pause();
		}

		if (isDownReady()) {
			if (mPopDialog != null && mPopDialog.isShowing()) {
				mPopDialog.dismiss();
				mPopDialog = null;
			}

			View localView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
			TextView titleView = (TextView) localView.findViewById(R.id.dialog_title);
			TextView msgView = (TextView) localView.findViewById(R.id.dialog_msg);
			TextView cancelView = (TextView) localView.findViewById(R.id.dialog_bt1);
			TextView okView = (TextView) localView.findViewById(R.id.dialog_bt2);
			cancelView.setText(R.string.prompt_cancel);
			okView.setText(R.string.prompt_ok);
			titleView.setText(R.string.file_down);
			msgView.setText(getText(R.string.file_down_askdown) + "（" + _fileinfo.getDisplayName() + "）");

			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
				}
			});
			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// If the confirmed file is the video now streaming into the player,
							// the running transfer becomes a save through downPlayFile instead of
							// a new request; otherwise downFile copies or requests it.
							if (_position == mCurPlayId && _fileinfo.isVideo() && IsDownloading()) {
								downPlayFile(_position, _fileinfo);
							} else
								downFile(_position, _fileinfo);
						}
					});
				}
			});

			// The custom view is set after show(), then the window is widened to seven eighths of
			// the screen, e.g. 1080 * 7 / 8 = 945 px.
			mPopDialog = new AlertDialog.Builder(this).create();
			mPopDialog.show();
			mPopDialog.setContentView(localView);
			WindowManager.LayoutParams localLayoutParams = mPopDialog.getWindow().getAttributes();
			localLayoutParams.width = (getResources().getDisplayMetrics().widthPixels * 7 / 8);
			localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(localLayoutParams);
		}
	}

	/**
	 * Confirms and deletes an unprotected file, stopping it first if it is playing; protected
	 * files only get a toast.
	 */
	private void deletefile(final int _position, final GPCamFileListItem _fileinfo) {
		if (_position < 0 || _fileinfo == null)
			return;

		if (_position == mCurPlayId && mVideoPlayerView.isPlay()) {
			stopPlayCurFile();
		}
		if (!_fileinfo.isProtected()) {
			if (mPopDialog != null && mPopDialog.isShowing()) {
				mPopDialog.dismiss();
				mPopDialog = null;
			}

			View localView = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
			TextView titleView = (TextView) localView.findViewById(R.id.dialog_title);
			TextView msgView = (TextView) localView.findViewById(R.id.dialog_msg);
			TextView cancelView = (TextView) localView.findViewById(R.id.dialog_bt1);
			TextView okView = (TextView) localView.findViewById(R.id.dialog_bt2);
			cancelView.setText(R.string.prompt_cancel);
			okView.setText(R.string.prompt_ok);
			titleView.setText(R.string.file_delete);
			msgView.setText(getText(R.string.prompt_delfile) + "（" + _fileinfo.getDisplayName() + "）");

			cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
				}
			});
			okView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is removed locally, then the delete is sent by adapter position, the
					// same index used for thumbnail and raw-data requests.
					mFileAdapter.delFile(_fileinfo);
					CamWrapper.getComWrapperInstance().GPCamSendDeleteFile(_position);
					mPopDialog.dismiss();
				}
			});

			mPopDialog = new AlertDialog.Builder(this).create();
			mPopDialog.show();
			mPopDialog.setContentView(localView);
			WindowManager.LayoutParams localLayoutParams = mPopDialog.getWindow().getAttributes();
			localLayoutParams.width = (getResources().getDisplayMetrics().widthPixels * 7 / 8);
			localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mPopDialog.getWindow().setAttributes(localLayoutParams);
		} else
			Toast.makeText(GpCamFileDownPlayActivity.this, R.string.gpcam_play_nodel, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActivityManager.get().finishActivity(this);
	}

	/**
	 * Stops this screen's background work: thumbnail requests, the player and, when a transfer is
	 * active, the camera command.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
			mPopDialog = null;
		}
		CamWrapper.getComWrapperInstance().setHeartStatusCallback(null);
		mFileAdapter.stopThumThread();
		if (null != mThumbThread) {
			mThumbThread.stopThread();
			mThumbThread = null;
		}
		mbExitDownPlay = true;
		bIsStopUpdateThumbnail = true;
		TextView textView = (TextView) findViewById(R.id.app_title);
		textView.setText(R.string.ucam_file_title);
		mVideoPlayerView.onPauseView();
		mVideoPlayerView.close();
		mVideoPlayerView.setOnVidePlayerListener(null);
		// Only an active transfer is aborted, and only then is the status callback detached.
		if (IsDownloading()) {
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
			CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
			CamWrapper.getComWrapperInstance().setStatusCallback(null);
		}
		findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
	}

	/**
	 * Current thumbnail requester; a new instance is made on each start, since a Thread can be
	 * started only once.
	 */
	private ThumbThread mThumbThread = null;

	/**
	 * Re-registers both callbacks and closes unless the camera reports status 2; otherwise
	 * restarts thumbnails for a list already loaded.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		CamWrapper.getComWrapperInstance().setHeartStatusCallback(this);
		CamWrapper.getComWrapperInstance().setStatusCallback(this);

		if (CamWrapper.getComWrapperInstance().GPCamGetStatus() != 2) {
			// 如果状态不是回放
			finish();
		} else {
			mVideoPlayerView.onResumeView();
			mFileAdapter.startThumThread();
			bIsStopUpdateThumbnail = false;
			m_bPendingGetThumbnail = false;
			// An empty adapter means the list is still loading; the segment handler starts the
			// thread once the list is complete.
			if (mFileAdapter.getCount() > 0) {
				if (null != mThumbThread) {
					mThumbThread.stopThread();
					mThumbThread = null;
				}
				mThumbThread = new ThumbThread();
				mThumbThread.startThread();
			}
		}
	}

	/**
	 * Requests missing thumbnails in the background. Each pass walks the list from the last entry
	 * back, sends one request for each item without a thumbnail path that has not yet been asked
	 * for, and waits 100 ms between requests and one second between passes.
	 */
	class ThumbThread extends Thread {
		private volatile boolean mbExit = false;
		private boolean mbRunning = false;

		@Override
		public void run() {
			mbRunning = true;
			while (!mbExit) {
				// A pass stops early when thumbnails are switched off or a raw-data transfer is
				// pending; the outer loop keeps running until stopThread.
				for (int i = mFileAdapter.getCount() - 1; i >= 0 && !bIsStopUpdateThumbnail && !m_bPendingGetThumbnail; i--) {
					GPCamFileListItem tmp = (GPCamFileListItem) mFileAdapter.getItem(i);
					if (!TextUtils.isEmpty(tmp.getThumPath()))
						continue;
					// mbThumSend stays true until the thumbnail reply clears it, so an item is not
					// asked for twice while waiting.
					if (!tmp.mbThumSend) {
						CamWrapper.getComWrapperInstance().GPCamSendGetFileThumbnail(i);
						tmp.mbThumSend = true;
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

		/**
		 * Only sets the flag; the thread ends after its current sleep and pass.
		 */
		public void stopThread() {
			mbExit = true;
		}

		public void startThread() {
			mbExit = false;
			start();
		}

		public boolean isRunning() {
			return mbRunning && !mbExit;
		}

	}

	/**
	 * In landscape, back only returns to portrait; while mbSetModeDone is set it does nothing;
	 * otherwise it stops down-play and closes the player before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		if (mbSetModeDone) {
			return;
		}
		mbExitDownPlay = true;
		mVideoPlayerView.close();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateOrientation(newConfig.orientation);
	}

	/**
	 * Looks up the platform's internal title_container id by reflection; returns null when the
	 * field is missing or the lookup fails.
	 */
	private View getTitleContainerView() {
		Object titleId = null;
		try {
			Class<?> cls = Class.forName("com.android.internal.R$id");
			Field titleField = cls.getField("title_container");
			titleId = titleField.get(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (titleId != null)
			return findViewById((Integer) titleId);
		return null;
	}

	/**
	 * Landscape makes the player bar fill its parent (-1 is MATCH_PARENT), turns on full screen
	 * and hides the title container; portrait gives the bar a 16:9 height from the shorter screen
	 * side.
	 */
	public void updateOrientation(int mode) {
		if (mode == Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.file_video_play_bar);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
			lp.height = -1;
			rl.setLayoutParams(lp);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View v = getTitleContainerView();
			if (v != null)
				v.setVisibility(View.GONE);
		} else if (mode == Configuration.ORIENTATION_PORTRAIT) {
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			// e.g. with a shorter side of 1080 px: 1080 * 9 / 16 = 607 px.
			int height = (Math.min(metrics.heightPixels, metrics.widthPixels) * 9 / 16);
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.file_video_play_bar);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
			lp.height = height;
			rl.setLayoutParams(lp);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View v = getTitleContainerView();
			if (v != null)
				v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the player area and, if a transfer is running, aborts it, marks it Stopping and
	 * deletes the partial cache file unless the copy step has begun. Returns how long the caller
	 * waits before a new request: 10 ms, or 3000 ms after an abort.
	 */
	private int stopPlayCurFile() {
		int delay = 10;
		findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
		findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.app_title);
		textView.setText("");
		mVideoPlayerView.preclose();
		if (IsDownloading()) {
			// 停止下载
			Toast.makeText(this, R.string.video_play_stop, Toast.LENGTH_SHORT).show();
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
			CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
			delay = 3000;

			// Literal 0 is Init, 1 Downloading and 2 Stopping.
			if (m_i32DownlaodStatus == 0) {
				m_i32DownlaodStatus = 2;
			} else if (m_i32DownlaodStatus == 1) {
				m_i32DownlaodStatus = 2;
			}
			CamWrapper.m_bDownLoad = false;
			// 删除未下载完的文件
			if (!bIsCopingFile && !TextUtils.isEmpty(mDownPlayPath)) {
				File file = new File(mDownPlayPath);
				file.delete();
			}
		}
		return delay;
	}

	/**
	 * Plays the file at position: a complete cached copy opens at once; otherwise the cache file
	 * is deleted and its raw data requested after the delay from stopPlayCurFile, and the progress
	 * replies feed the player.
	 */
	private void playCurFile(final int position) {
		if (position < 0) {
			mbDoneSelect = false;
			return;
		}

		// Tapping again the file that is already streaming and playing changes nothing.
		if (mCurPlayId == position && IsDownloading() && mVideoPlayerView.isPlay()) {
			mbDoneSelect = false;
			return;
		}

		mFileAdapter.setSelection(position);

		int delay = stopPlayCurFile();
		final GPCamFileListItem sizebean = (GPCamFileListItem) mFileAdapter.getItem(position);
		if (sizebean == null) {
			mbDoneSelect = false;
			return;
		}
		TextView textView = (TextView) findViewById(R.id.app_title);
		textView.setText(sizebean.mName);
		// Null when the name resolves outside the cache folder; the selection is then dropped.
		mDownPlayPath = getCacheFilePath(sizebean.mName);
		if (mDownPlayPath == null) {
			mbDoneSelect = false;
			return;
		}
		File file = new File(mDownPlayPath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = sdf.format(new Date(file.lastModified()));

		Log.e("Hz", "---- " + strDate + " " + sizebean.mTime);

		mbPlayJpeg = !sizebean.isVideo();
		mCurPlayId = position;
		mCurPlaySize = sizebean.mSize;
		mCurDownSize = 0;

		// The cache counts as complete when its size in whole KiB equals the listed size and its
		// modification time, formatted like mTime, equals mTime; the completion reply stamps that
		// time on the file. A 2,097,152-byte file matches size 2048 only with the same time
		// string.
		if (file.length() / 1024 == sizebean.mSize && strDate.equals(sizebean.mTime)) {
			mVideoPlayerView.forceopen(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel());
			if (sizebean.isVideo())
				mVideoPlayerView.SetRePlay(true);
			findViewById(R.id.playview_bg).setVisibility(View.GONE);
			mbDoneSelect = false;
		} else {
			file.delete();

			mbDownPlay = true;
			mbExitDownPlay = false;

			// Pauses ThumbThread while the transfer runs.
			m_bPendingGetThumbnail = true;
			findViewById(R.id.playview_bg).setVisibility(View.GONE);

			mVideoPlayerView.CleanCtrlStatus(true);
			// Waits out the abort delay, then marks a new transfer as Init and requests the raw
			// data; progress replies move it to Downloading.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_i32DownlaodStatus = DownloadFlag_Init;
					CamWrapper.m_bDownLoad = true;
					CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
					CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(position);

					mbDoneSelect = false;
					Log.e("Hz", "---- start down load");
					Toast.makeText(GpCamFileDownPlayActivity.this, R.string.video_play_start,
							Toast.LENGTH_SHORT).show();
				}
			}, delay);
		}
	}

	/**
	 * Dispatches one camera reply on the UI thread: for cmd_type 2 by cmd_mode and cmd_id, for
	 * cmd_type 3 also by a little-endian code in the first two Data bytes.
	 */
	private void parsegetFiles(Bundle bundle) {
		int cmd_index = bundle.getInt("CmdIndex");
		int cmd_type = bundle.getInt("CmdType");
		int cmd_mode = bundle.getInt("CmdMode");
		int cmd_id = bundle.getInt("CmdID");
		byte[] object = bundle.getByteArray("Data");

		if (cmd_type == 0x02) {
			switch (cmd_mode) {
				// 设置模式
				case 0x00:
					switch (cmd_id) {
						case 0x00:
							// The set-mode reply releases the back key and the readiness checks.
							mbSetModeDone = false;
							break;
						case 0x04:
							_bSetRestartStreamingDone = false;
							break;
					}
					break;
				// 文件操作
				case 0x03:
					switch (cmd_id) {
						// 完整文件列表
						case 0x02: {
							// Two little-endian bytes: 0x2C, 0x01 give 0x012C = 300 entries. This
							// reply resets the list, timeline and transfer state before the
							// segments arrive.
							int field_count = ((int) object[0] & 0xFF) | (((int) object[1] & 0xFF) << 8);
							mFileAdapter.clear();
							mDateList.clear();
							mDateNumList.clear();
							mDateNumTmp = 0;
							mLastDate = null;
							mbLastIsSsly = false;
							mTimelineLayout.removeAllViews();
							// 3 is Completed.
							m_i32DownlaodStatus = 3;
							CamWrapper.m_bDownLoad = false;
							mFileCount = field_count;
						}
						break;
						// 文件列表区段
						case 0x03: {
							// Segment header: two-byte start index and one-byte count; each entry
							// is then read from CamWrapper by its index.
							int field_start = (((int) object[0] & 0xFF))
									+ (((int) object[1] & 0xFF) << 8);
							int field_count = ((int) object[2] & 0xFF);
							_i32CommandIndex = cmd_index;
							for (int i = field_start; i < field_start + field_count; i++) {
								byte[] fileTime = new byte[6];
								GPCamFileListItem item = new GPCamFileListItem();
								item.mFileIndex = CamWrapper.getComWrapperInstance().GPCamGetFileIndex(i);
								item.mName = CamWrapper.getComWrapperInstance().GPCamGetFileName(i);
								item.mSize = CamWrapper.getComWrapperInstance().GPCamGetFileSize(i);
								// time
								CamWrapper.getComWrapperInstance().GPCamGetFileTime(i, fileTime);
								// Nameless entries are skipped, so the adapter can stay short of
								// mFileCount; then only the 50 s fallback ends loading.
								if (TextUtils.isEmpty(item.mName))
									continue;
								// Builds mTime as "20" plus six two-digit fields joined by -, -,
								// space, :, :, matching yyyy-MM-dd HH:mm:ss. The sixth byte gives
								// the last two digits and its low bits also give the flags: a
								// value of 3 sets both mbLock (bit 0) and mbSsly (bit 1).
								StringBuilder sbs = new StringBuilder();
								sbs.append("20");
								int n = 0;
								for (byte b : fileTime) {
									sbs.append(String.format("%02d", b));
									if (n < 2)
										sbs.append("-");
									else if (n == 2)
										sbs.append(" ");
									else if (n < 5)
										sbs.append(":");
									else if (n == 5) {
										item.mbLock = ((b & 0x01) == 1);
										item.mbSsly = ((b & 0x02) == 2);
									}
									n++;
								}
								item.mTime = sbs.toString();
								// 缩图
								File sfile = new File(MainUtils.getCacheVideoPath(this)
										+ File.separator + "Thumbnail" + File.separator
										+ "Thumbnail_" + item.mName);
								// A thumbnail already cached as Thumbnail_ plus the name is
								// reused, so ThumbThread skips this entry.
								if (sfile.exists())
									item.mThumPath = sfile.getAbsolutePath();
								mFileAdapter.addFile(item);

								Date streamDate = MainUtils.parseServerTime(item.mTime, null);

								// Gap in ms that opens a new group: 480000 (8 minutes) between
								// ordinary entries, 30 minutes between two mbSsly entries, and 0
								// when the flag changes, so any nonzero time difference then
								// splits.
								int dist = 480000;
								if (mbLastIsSsly && item.mbSsly == mbLastIsSsly)
									dist = 30 * 60 * 1000;
								else if (item.mbSsly != mbLastIsSsly)
									dist = 0;

								// Example with the 8-minute gap and entries at 0, 1 and 20
								// minutes: the first opens a group, the second joins it, and the
								// third opens another and records "2" for the first; being also
								// the last, the third keeps no count of its own.
								if (mLastDate == null) {
									mDateList.add(item.mTime);
									mDateNumTmp = 0;
								} else if (Math.abs(streamDate.getTime()
										- mLastDate.getTime()) > dist) {
									mDateList.add(item.mTime);
									mDateNumList.add("" + mDateNumTmp);
									mDateNumTmp = 0;
								} else if (mFileCount == mFileAdapter.getCount()) {
									mDateList.add(item.mTime);
									mDateNumList.add("" + (mDateNumTmp + 1));
								}
								mDateNumTmp++;

								mLastDate = streamDate;
								mbLastIsSsly = item.mbSsly;
							}
							mFileAdapter.notifyDataSetChanged();
							Log.d("Hz", "file name size " + mFileAdapter.getCount());
							// Reaching the announced total ends loading at once and starts
							// thumbnail fetching if no thread exists yet.
							if (mFileCount == mFileAdapter.getCount()) {
								mHandler.removeMessages(HANDEL_LOADDIALOG);
								mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
								if (mThumbThread == null) {
									mThumbThread = new ThumbThread();
									mThumbThread.startThread();
								}

							}
						}
						break;
						// 缩图
						case 0x04: {
							_i32CommandIndex = cmd_index;
							// With thumbnails stopped, the running thumbnail command is aborted
							// instead of stored.
							if (bIsStopUpdateThumbnail) {
								CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
								CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
							} else {
								// Payload: two-byte position, two-byte path length, then the path
								// with one char per byte.
								final int position = ((int) object[0] & 0xFF) + (((int) object[1] & 0xFF) << 8);
								int thumbnailSize = ((int) object[2] & 0xFF) + (((int) object[3] & 0xFF) << 8);
								char[] FullFilePath = new char[thumbnailSize];
								for (int i = 0; i < thumbnailSize; i++) {
									FullFilePath[i] = (char) ((int) object[i + 4] & 0xFF);
								}
								final String thumbFullFilePath = String.valueOf(FullFilePath);
								if (!TextUtils.isEmpty(thumbFullFilePath)) {
									// Drops the ten characters after the last slash, the length of
									// a "Thumbnail_" prefix, and compares the rest with the end of
									// the entry's name.
									final String filename = thumbFullFilePath.substring(thumbFullFilePath.lastIndexOf("/") + 1 + 10);
									GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(position);
									// The entry at the reported position gets the path and a file
									// time equal to its mTime when its name matches; otherwise
									// each entry whose name ends with the same text does.
									if (fileinfo != null && fileinfo.mName.endsWith(filename)) {
										try {
											File file = new File(thumbFullFilePath);
											SimpleDateFormat sdf = new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss");
											Date date = sdf.parse(fileinfo.mTime);
											file.setLastModified(date.getTime());
										} catch (ParseException e) {
											e.printStackTrace();
										}

										fileinfo.mbThumSend = false;
										fileinfo.mThumPath = thumbFullFilePath;
									} else {
										for (int i = 0; i < mFileAdapter.getCount(); i++) {
											fileinfo = (GPCamFileListItem) mFileAdapter
													.getItem(i);
											if (fileinfo.mName.endsWith(filename)) {
												try {
													File file = new File(thumbFullFilePath);
													SimpleDateFormat sdf = new SimpleDateFormat(
															"yyyy-MM-dd HH:mm:ss");
													Date date = sdf.parse(fileinfo.mTime);
													file.setLastModified(date.getTime());
												} catch (ParseException e) {
													e.printStackTrace();
												}

												fileinfo.mbThumSend = false;
												fileinfo.mThumPath = thumbFullFilePath;
											}
										}
									}

									mFileAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
						// 文件原始数据
						case 0x05: {
							_i32CommandIndex = cmd_index;

							// Raw-data replies are used only while a transfer is Init or
							// Downloading; after Stopping or Completed the command is aborted
							// again.
							if (!(m_i32DownlaodStatus == DownloadFlag_Completed || m_i32DownlaodStatus == DownloadFlag_Stopping)) {
								// Subcommand 1 reports the finished file path; any other value is
								// a progress reply whose value in byte 1 is used on a 0 to 100
								// scale.
								int Subcmd = ((int) object[0] & 0xFF);
								if (Subcmd == 1) {
									int position = ((int) object[1] & 0xFF) + (((int) object[2] & 0xFF) << 8);
									int thumbnailSize = ((int) object[3] & 0xFF) + (((int) object[4] & 0xFF) << 8);
									char[] FullFilePath = new char[thumbnailSize];
									FullFilePath[0] = '\0';
									for (int i = 0; i < thumbnailSize; i++) {
										FullFilePath[i] = (char) ((int) object[i + 5] & 0xFF);
									}
									final String thumbFullFilePath = String.valueOf(FullFilePath);
									File file = new File(thumbFullFilePath);
									GPCamFileListItem fileinfo = (GPCamFileListItem) mFileAdapter.getItem(position);
									if (fileinfo != null) {
										try {
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											Date date = sdf.parse(fileinfo.mTime);
											file.setLastModified(date.getTime());
										} catch (ParseException e) {
											e.printStackTrace();
										}
									}
									// Completion keeps the cancel paths from deleting the file and
									// marks the transfer Completed.
									bIsCopingFile = true;
									m_i32DownlaodStatus = 3;
									CamWrapper.m_bDownLoad = false;
									m_bPendingGetThumbnail = false;
									// For down-play an image opens now, and a video that is
									// already open is told the data is complete and resumed; for a
									// save, the file is moved into MEDIA_FOLDER and the photo list
									// is notified by broadcast.
									if (mbDownPlay) {
										if (mbPlayJpeg) {
											mVideoPlayerView.forceopen(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel());
										} else {
											if (mVideoPlayerView.isOpen()) {
												mVideoPlayerView.ReadCacheFinish();
												if (!mVideoPlayerView.isPlay()) {
													mVideoPlayerView.play();
												}
											}
										}
									} else {
										File afile = new File(MainUtils.MEDIA_FOLDER + File.separator + file.getName());
										if (file.exists()) {
											file.renameTo(afile);
										}

										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
												sendBroadcast(intent);
												if (mDownDialog != null) {
													mDownDialog.dismiss();
													mDownDialog = null;
												}
												Toast.makeText(GpCamFileDownPlayActivity.this, R.string.file_down_successful,
														Toast.LENGTH_SHORT).show();
											}
										});
									}
									break;
								}
								bIsCopingFile = false;
								float progress = (int) object[1] & 0xFF;
								m_i32DownlaodStatus = 1;
								CamWrapper.m_bDownLoad = true;
								if (mbDownPlay) {
									if (!mbPlayJpeg && !mbExitDownPlay) {
										// Until the player opens, progress only moves the seek
										// bar's secondary mark; once getSeekBarGap exceeds 6 the
										// partial file is opened for streaming with replay on.
										if (!mVideoPlayerView.isOpen()) {
											mVideoPlayerView.setSecondaryProgress((int) progress);
											int sspgap = mVideoPlayerView.getSeekBarGap();
											if (sspgap > 6) {
												mVideoPlayerView.downplay(mDownPlayPath, "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=2");
												mVideoPlayerView.SetRePlay(true);
											}
										} else {
											int cmdp = (int) progress;
											long durtime = mVideoPlayerView.getDuration();
											// Derives mCurDownSize once, the first time a duration
											// is known: entries above 70 * 1024 KiB use duration *
											// size / 120000, raised to the full size when within
											// 3072 KiB of it; smaller entries use the full size.
											// With size 100000 and duration 60000 the estimate is
											// 50000.
											if (durtime > 0 && mCurDownSize == 0) {
												if (mCurPlaySize > 70 * 1024) {
													mCurDownSize = durtime * mCurPlaySize / 120000;
													if (mCurDownSize > (mCurPlaySize - 3072)) {
														mCurDownSize = mCurPlaySize;
													}
												} else {
													mCurDownSize = mCurPlaySize;
												}
											}
											if (mCurDownSize > 0) {
												// Rescales camera progress to that estimate, minus 2
												// and capped at 100: with size 100000 and estimate
												// 50000, progress 30 gives 58 and progress 51
												// reaches 100.
												cmdp = (int) (mCurPlaySize * progress / mCurDownSize) - 2;
												if (cmdp > 100)
													cmdp = 100;
												mVideoPlayerView.setSecondaryProgress(cmdp);
												Log.e("Hz", "-----------------  " + cmdp);
											}

											// Pauses with a loading indicator when the gap drops
											// below 2 and resumes on its own only above 10 and
											// when not paused by the user, so values in between
											// keep the current state; a pending cache read comes
											// before resuming.
											int sspgap = mVideoPlayerView.getSeekBarGap();
											if (sspgap < 2 && mVideoPlayerView.isPlay()) {
												mVideoPlayerView.autopause();
												mVideoPlayerView.showLoading();
											} else {
												if (mVideoPlayerView.IsReadCache()) {
													mVideoPlayerView.ReadCache();
													mVideoPlayerView.showLoading();
												} else if (sspgap > 10
														&& !mVideoPlayerView.isReadCache()
														&& !mVideoPlayerView.isPlay()
														&& !mVideoPlayerView.isUserPause()) {
													mVideoPlayerView.autoplay();

												}

											}

											// At 100 the camera transfer is aborted and marked
											// Stopping.
											if (cmdp == 100) {
												CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
												CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
												CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
												if (m_i32DownlaodStatus == 0) {
													m_i32DownlaodStatus = 2;
													return;
												}
												if (m_i32DownlaodStatus == 1) {
													m_i32DownlaodStatus = 2;
												}
												CamWrapper.m_bDownLoad = false;
											}
										}
									}
								} else {
									// For a save, progress only updates the dialog.
									if (mDownDialog != null) {
										mDownDialog.setMessage("Downloading ... ");
										mDownDialog.setProgress((int) progress);
									}
								}
							} else {
								CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
								CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
								CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
							}
						}
						break;
					}
					break;
				case 0xFF: {
					byte[] subcmdBytes = new byte[2];
					System.arraycopy(object, 0, subcmdBytes, 0, 2);
					short subcmd = CamWrapper.byteToShort(subcmdBytes);
					if (subcmd == 27) {
						byte[] valueBytes = new byte[2];
						System.arraycopy(object, 2, valueBytes, 0, 2);
						CamWrapper.byteToShort(valueBytes);
					} else if (subcmd == 28) {
						byte[] valueBytes = new byte[2];
						System.arraycopy(object, 2, valueBytes, 0, 2);
						CamWrapper.byteToShort(valueBytes);
						byte[] sizeBytes = new byte[4];
						System.arraycopy(object, 4, sizeBytes, 0, 4);
						CamWrapper.byteToInt(sizeBytes);
					}
				}
				break;
			}
		} else if (cmd_type == 0x03) {
			// This reply dismisses the transfer dialog and clears m_bPendingGetThumbnail so
			// ThumbThread resumes.
			if (cmd_mode == 0x03 && cmd_id == 0x08) {
				m_bPendingGetThumbnail = false;
				if (mDownDialog != null && mDownDialog.isShowing()) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
			}

			switch (cmd_id) {
				case 0x00:
					mbSetModeDone = false;
					break;
				case 0x04:
					_bSetRestartStreamingDone = false;
					break;
			}

			// Two little-endian bytes, e.g. 0xFB, 0xFF give 0xFFFB.
			int code = ((int) object[0] & 0xFF) + (((int) object[1] & 0xFF) << 8);
			switch (code) {
			case 0xFFC0:
			case 0xFFC1: {
				// app is disconnect with camera
				CamWrapper.getComWrapperInstance().GPCamDisconnect();
				GpCamFileDownPlayActivity.this.finish();
			}
				break;
			case 0xFFF9:
				finish();
				break;
			// These codes end the transfer state and resume thumbnails; 0xFFFB also ends loading
			// at once.
			case 0xFFFA:
				m_i32DownlaodStatus = DownloadFlag_Completed;
				CamWrapper.m_bDownLoad = false;
				m_bPendingGetThumbnail = false;
				break;
			case 0xFFFB: {
				m_i32DownlaodStatus = DownloadFlag_Completed;
				CamWrapper.m_bDownLoad = false;
				m_bPendingGetThumbnail = false;
				mHandler.removeMessages(HANDEL_LOADDIALOG);
				mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
			}
				break;
			case 0xFFFC:
				finish();
				break;
			case 0xFFFD:
			case 0xFFFE:
				m_i32DownlaodStatus = DownloadFlag_Completed;
				CamWrapper.m_bDownLoad = false;
				m_bPendingGetThumbnail = false;
				break;
			case 0xFFFF:
				// On the 21st such reply the counter resets, the transfer is marked Completed and
				// the current command is aborted.
				_i32ErrorCount++;
				if (_i32ErrorCount > 20) {
					_i32ErrorCount = 0;
					m_i32DownlaodStatus = DownloadFlag_Completed;
					CamWrapper.m_bDownLoad = false;
					CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
					CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
				}
				break;
			}
		}
	}

	/**
	 * Receives a reply from CamWrapper and copies its fields into a Bundle, posting it so parsing
	 * runs on mHandler's thread instead of the caller's.
	 */
	@Override
	public void onStatus(int index, int cmd_type, int cmd_mode, int cmd_id,
			int datasize, byte[] object) {
		Message msg = new Message();
		msg.what = HANDEL_GET_FILE;
		Bundle bundle = new Bundle();
		bundle.putInt("CmdIndex", index);
		bundle.putInt("CmdType", cmd_type);
		bundle.putInt("CmdMode", cmd_mode);
		bundle.putInt("CmdID", cmd_id);
		bundle.putInt("DataSize", datasize);
		bundle.putByteArray("Data", object);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Leaves for TabPhotoActivity; if the camera still reports status 2, an active
			// transfer (m_bDownLoad) is aborted with a one-second sleep on this thread, and then
			// mode 0 is requested.
			case R.id.app_menu: {

                onBackPressed();
				Intent camera = new Intent();
				camera.setClass(this, TabPhotoActivity.class);
				camera.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(camera);

				if (CamWrapper.getComWrapperInstance().GPCamGetStatus() == 2) {
					if (CamWrapper.m_bDownLoad) {
						CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
						CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
						CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
						CamWrapper.m_bDownLoad = false;
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					CamWrapper.getComWrapperInstance().GPCamSendSetMode(0);
				}
			}
			break;
			case R.id.app_back: {
				onBackPressed();
			}
			break;
			case R.id.playview_dowanload: {
				// Saves the file currently shown; menudownfile returns when the position is
				// negative.
				menudownfile(mCurPlayId, (GPCamFileListItem) mFileAdapter.getItem(mCurPlayId));
			}
			break;
		}
	}

	public boolean isVideoReady() {
		return !mbSetModeDone && !_bSetRestartStreamingDone && !_bReadPlaying;
	}

	public boolean isDownReady() {
		return !mbSetModeDone && !_bSetRestartStreamingDone;
	}

	private boolean IsDownloading() {
		return m_i32DownlaodStatus == DownloadFlag_Downloading
				|| m_i32DownlaodStatus == DownloadFlag_Stopping;
	}

	/**
	 * Builds cacheDir/name and returns it only if its canonical form stays inside the canonical
	 * cache folder; a name such as "../x" or a canonicalisation failure gives null.
	 */
	private String getCacheFilePath(String name) {
		String dir = MainUtils.getCacheVideoPath(this);
		String path = dir + File.separator + name;
		try {
			String base = new File(dir).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(base))
				return path;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/******************************* download *********************/

	private ProgressDialog mDownDialog = null;
	private String mDownPath = null;

	/**
	 * Turns the transfer already feeding the player into a save: closes the player, shows a
	 * progress dialog and clears mbDownPlay, so later progress goes to the dialog and completion
	 * moves the file to MEDIA_FOLDER. Does nothing unless a transfer is active.
	 */
	public void downPlayFile(int position, GPCamFileListItem fileinfo) {
		if (fileinfo == null || !IsDownloading() || isFinishing())
			return;
		mVideoPlayerView.preclose();
		findViewById(R.id.playview_dowanload).setVisibility(View.GONE);
		findViewById(R.id.playview_bg).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.app_title);
		textView.setText("");
		mDownPath = getCacheFilePath(fileinfo.mName);
		if (mDownDialog == null) {
			mDownDialog = new ProgressDialog(this);
			mDownDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownDialog.setCanceledOnTouchOutside(false);
			mDownDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.prompt_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
							CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
							CamWrapper.getComWrapperInstance().GPCamSendGetStatus();

							// While the transfer is still Init it is only marked Stopping and the
							// method returns early, keeping the dialog reference and the cache
							// file; from Downloading it is marked Stopping, the dialog is released
							// and the partial file deleted unless the copy step has started.
							if (m_i32DownlaodStatus == 0) {
								m_i32DownlaodStatus = 2;
								return;
							}
							if (m_i32DownlaodStatus == 1) {
								m_i32DownlaodStatus = 2;
							}
							mDownDialog = null;
							CamWrapper.m_bDownLoad = false;

							if (!bIsCopingFile && !TextUtils.isEmpty(mDownPath)) {
								File file1 = new File(mDownPath);
								file1.delete();
							}
						}
					});
			// Back-key cancel; same steps as the button, except the dialog reference is released
			// before the Init check.
			mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
					CamWrapper.getComWrapperInstance().GPCamAbort(_i32CommandIndex);
					CamWrapper.getComWrapperInstance().GPCamSendGetStatus();
					mDownDialog = null;
					if (m_i32DownlaodStatus == 0) {
						m_i32DownlaodStatus = 2;
						return;
					}
					if (m_i32DownlaodStatus == 1) {
						m_i32DownlaodStatus = 2;
					}
					CamWrapper.m_bDownLoad = false;

					if (!bIsCopingFile && !TextUtils.isEmpty(mDownPath)) {
						File file1 = new File(mDownPath);
						file1.delete();
					}
				}
			});
		}
		mDownDialog.setMax(100);
		mDownDialog.setProgress(0);
		mDownDialog.show();

		mbDownPlay = false;
	}
	
	/**
	 * Saves a file to MEDIA_FOLDER: a complete cached copy is copied on a background thread,
	 * otherwise the raw data is requested behind a progress dialog. Does nothing while another
	 * transfer is active or the path is rejected.
	 */
	public void downFile(final int position, final GPCamFileListItem fileinfo) {

		if (fileinfo == null || IsDownloading() || isFinishing())
			return;
		
		mDownPath = getCacheFilePath(fileinfo.mName);
		if (mDownPath == null)
			return;

		File file = new File(mDownPath);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = sdf.format(new Date(file.lastModified()));

		// Same completeness test as playCurFile: size in KiB and mTime must both match.
		if (file.length() / 1024 == fileinfo.mSize
				&& strDate.equals(fileinfo.mTime)) {
			if (mDownDialog == null) {
                mDownDialog = new ProgressDialog(this);
                mDownDialog.setMessage(getText(R.string.prompt_loading));
            }
            mDownDialog.setCancelable(false);
            mDownDialog.show();

			// The copy runs off the UI thread; the result toast and the dialog dismissal are
			// posted back through mHandler.
			Thread thread = new Thread() {
				@Override
				public void run() {
					File file1 = new File(mDownPath);
					File afile = new File(MainUtils.MEDIA_FOLDER + File.separator
							+ file1.getName());

					boolean success = false;
					if (file1.exists()) {
						success = MainUtils.copyFile(file1.getAbsolutePath(),
								afile.getAbsolutePath());
					}
					if (success) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(
										"com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
								sendBroadcast(intent);
								Toast.makeText(
										GpCamFileDownPlayActivity.this,
										R.string.file_down_successful,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
					// Dismisses the loading dialog whether or not the copy succeeded.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mDownDialog == null)
								return;
							if (mDownDialog.isShowing())
                                mDownDialog.dismiss();
                            mDownDialog = null;
						}
					});
				}
			};

			thread.start();
		} else {
			// The dialog is created once and then reused; its cancel handlers follow the same
			// steps as downPlayFile's.
			if (mDownDialog == null) {
				mDownDialog = new ProgressDialog(this);
				mDownDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mDownDialog.setCanceledOnTouchOutside(false);
				mDownDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources()
						.getString(R.string.prompt_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CamWrapper.getComWrapperInstance()
										.GPCamClearCommandQueue();
								CamWrapper.getComWrapperInstance().GPCamAbort(
										_i32CommandIndex);
								CamWrapper.getComWrapperInstance()
										.GPCamSendGetStatus();

								if (m_i32DownlaodStatus == 0) {
									m_i32DownlaodStatus = 2;
									return;
								}
								if (m_i32DownlaodStatus == 1) {
									m_i32DownlaodStatus = 2;
								}
								mDownDialog = null;
								CamWrapper.m_bDownLoad = false;

								if (!bIsCopingFile
										&& !TextUtils.isEmpty(mDownPath)) {
									File file1 = new File(mDownPath);
									file1.delete();
								}
							}
						});
				mDownDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								CamWrapper.getComWrapperInstance()
										.GPCamClearCommandQueue();
								CamWrapper.getComWrapperInstance().GPCamAbort(
										_i32CommandIndex);
								CamWrapper.getComWrapperInstance()
										.GPCamSendGetStatus();
								mDownDialog = null;
								if (m_i32DownlaodStatus == 0) {
									m_i32DownlaodStatus = 2;
									return;
								}
								if (m_i32DownlaodStatus == 1) {
									m_i32DownlaodStatus = 2;
								}
								CamWrapper.m_bDownLoad = false;

								if (!bIsCopingFile
										&& !TextUtils.isEmpty(mDownPath)) {
									File file1 = new File(mDownPath);
									file1.delete();
								}
							}
						});
			}
			mDownDialog.setMax(100);
			mDownDialog.setProgress(0);
			mDownDialog.show();

			// Pauses thumbnails, starts at Init and requests the data with mbDownPlay false, so
			// progress and completion go to the dialog and the media folder.
			m_bPendingGetThumbnail = true;
			m_i32DownlaodStatus = DownloadFlag_Init;
			CamWrapper.getComWrapperInstance().GPCamClearCommandQueue();
			mbDownPlay = false;
			CamWrapper.getComWrapperInstance().GPCamSendGetFileRawdata(position);
			CamWrapper.m_bDownLoad = true;
		}
	}

	@Override
	public void onHeartStatus(int status) {
		/*状态0、1是设备待机或休眠*/
        if(status == 1 || status == 0)
			finish();
	}

}
