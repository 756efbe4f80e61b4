/*
 * Lists the video and picture files stored on a connected camera, opens them for replay, and
 * downloads them to the phone. Two pages of a swipe view each hold a list and adapter: page 0
 * holds videos and page 1 holds pictures. List requests go to the UCamClient singleton, and its
 * callbacks are posted to mHandler so every list and dialog change runs on the main thread. Video
 * downloads run on a DownFileThread that fetches numbered segments from a socket address the
 * camera sends back. Picture downloads are driven by onDownFile progress callbacks. Recording on
 * the camera is stopped in onResume and may be restarted in onDestroy.
 */
package com.britelix.ucam_phone.device.ucam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.carcamera.ucamclient.UCamClient;
import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzLinePageIndicator;
import com.britelix.view.HzScrollPageView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *
 * 文件
 */

public class UCamFileActivity extends Activity implements View.OnClickListener,
		UCamClient.UCamClientFileCallback, HzScrollPageView.PageSwitchListener {

	/**
	 * Message codes for mHandler: fetch a list, deliver a fetched list, hide the loading overlay,
	 * and drive the download dialog (arg1 selects the dialog action).
	 */
	private static final int HANDEL_GET_FILE = 1;
	private static final int HANDEL_UPDATE_FILE = 2;
	private static final int HANDEL_LOADDIALOG = 3;
	private static final int HANDEL_DOWN_DIALOG = 4;
	/**
	 * Item ids shared by both context menus; the menu listeners branch on them.
	 */
	private static final int MENU_OPEN = 1;
	private static final int MENU_DOWN = 2;

	/**
	 * Page 0 shows videos and page 1 shows pictures; every page check in this class relies on that
	 * order.
	 */
	private HzScrollPageView mPageView;
	private HzLinePageIndicator mPageIndicator;
	private ListView mPictureListView;
	private UCamFileListAdapter mPictureAdapter;
	private ListView mVideoListView;
	private UCamFileListAdapter mVideoAdapter;
	private TextView mbtPicture;
	private TextView mbtVideo;
	private TextView mbtEdit;

	/**
	 * Chooses the rear camera instead of the front one for the picture and video requests; toggled
	 * only when the device reports two cameras.
	 */
	private boolean mbRearPicture = false;
	private boolean mbRearVideo = false;
	/**
	 * Full-screen loading overlay; while it is VISIBLE a list request counts as in flight, so
	 * startGetFiles and the tab clicks ignore new requests.
	 */
	private View mProgressView;

	/**
	 * Download state shared by downFile, the client callbacks and the dialog listeners;
	 * mDownFileName and mDownFileMode hold the last requested file only.
	 */
	private ProgressDialog mDownDialog;
	private DownFileThread mDownFileThread;
	private String mDownFileName;
	private int mDownFileMode;
	/**
	 * Handles Open and Download on a long-pressed video row; returns false when the menu carries
	 * no list position or the row is gone.
	 */
	private MenuItem.OnMenuItemClickListener mVideoMenuItemClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// -1 stands for no row, so the handler declines the click instead of indexing the
			// adapter.
			int position = -1;
			if (menuInfo != null)
				position = menuInfo.position;
			if (position == -1)
				return false;

			UCamFileListItem fileItem = (UCamFileListItem) mVideoAdapter
					.getItem(position); // 获取当前需要操作的item
			if (fileItem == null)
				return false;

			if (itemId == MENU_OPEN) {
				// 打开文件
				Intent intent = new Intent(UCamFileActivity.this,
						UCamFileReplayActivity.class);
				// The replay screen gets the whole list's names and ids plus the chosen id, so it
				// can step to neighbouring files.
				intent.putExtra("extra_filemode", fileItem.getMode());
				intent.putExtra("extra_file_name_list",
						mVideoAdapter.getAllFilesName());
				intent.putExtra("extra_file_id_list",
						mVideoAdapter.getAllFilesId());
				intent.putExtra("extra_current_file_id", fileItem.getId());
				startActivity(intent);
			} else if (itemId == MENU_DOWN) {
				// 下载文件
				int nFileId = Integer.parseInt(fileItem.getId());
				// The id string is parsed as an int on the line above, so a non-numeric id throws
				// NumberFormatException before any download starts.
				downFile(fileItem.getMode(), nFileId, fileItem.getFileName());
			}
			return true;
		}
	};
	/**
	 * Same as the video listener, but it reads rows and file lists from the picture adapter.
	 */
	private MenuItem.OnMenuItemClickListener mPictureMenuItemClick = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int itemId = item.getItemId();
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			int position = -1;
			if (menuInfo != null)
				position = menuInfo.position;
			if (position == -1)
				return false;

			UCamFileListItem fileItem = (UCamFileListItem) mPictureAdapter
					.getItem(position); // 获取当前需要操作的item
			if (fileItem == null)
				return false;

			if (itemId == MENU_OPEN) {
				// 打开文件
				Intent intent = new Intent(UCamFileActivity.this,
						UCamFileReplayActivity.class);
				intent.putExtra("extra_filemode", fileItem.getMode());
				intent.putExtra("extra_file_name_list",
						mPictureAdapter.getAllFilesName());
				intent.putExtra("extra_file_id_list",
						mPictureAdapter.getAllFilesId());
				intent.putExtra("extra_current_file_id", fileItem.getId());
				startActivity(intent);
			} else if (itemId == MENU_DOWN) {
				// 下载文件
				int nFileId = Integer.parseInt(fileItem.getId());
				downFile(fileItem.getMode(), nFileId, fileItem.getFileName());
			}
			return true;
		}
	};
	/**
	 * Created while the activity is constructed, so it runs on the main looper; client callbacks
	 * and the download thread reach the UI only through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDEL_GET_FILE:
					startGetFiles();
					break;
				case HANDEL_UPDATE_FILE:
					if (msg.obj != null) {
						// msg.obj holds the List<String> posted by onFileList and arg1 holds the
						// file mode; a null list is dropped.
						finishGetFiles((List<String>) msg.obj, msg.arg1);
					}
					break;
				case HANDEL_LOADDIALOG:
					// Sent both when a list arrives and as the 10-second timeout from
					// startGetFiles, so the overlay always clears even if no list ever comes.
					mProgressView.setVisibility(View.GONE);
					updateListView();
					break;
				case HANDEL_DOWN_DIALOG:
					// arg1 codes: 0 dismiss, 1 show connecting, 2 show downloading, 3 progress in
					// MB, 4 progress in KB, 5 progress as a percent in arg2.
					if (msg.arg1 == 0) {
						if (mDownDialog != null) {
							if (mDownDialog.isShowing())
								mDownDialog.dismiss();
						}
					} else if (msg.arg1 == 1) {
						// 开始连接通信服务器
						if (mDownDialog != null) {
							mDownDialog
									.setTitle(R.string.ucam_conn_loading);
							mDownDialog.show();
							mDownDialog.setMax(100);
							mDownDialog.setProgress(0);
						}
					} else if (msg.arg1 == 2) {
						// 显示下载对话框
						if (mDownDialog != null) {
							mDownDialog
									.setTitle(R.string.ucam_download_title);
							mDownDialog.show();
							mDownDialog.setMax(100);
							mDownDialog.setProgress(0);
						}
					} else if (msg.arg1 == 3) {
						// 更新下载进度
						if (mDownDialog != null) {
							if (mDownDialog.isShowing()) {
								// obj is bytes received and arg2 is the total; for example,
								// 5,242,880 of 20,971,520 bytes shows 5 of 20.
								mDownDialog
										.setProgress((Integer) msg.obj / 1024 / 1024);
								mDownDialog.setMax(msg.arg2 / 1024 / 1024);
							}
						}
					} else if (msg.arg1 == 4) {
						// 更新下载进度
						if (mDownDialog != null) {
							if (mDownDialog.isShowing()) {
								// Same as code 3 but in KB, for pictures: 51,200 of 204,800 bytes
								// shows 50 of 200.
								mDownDialog.setProgress((Integer) msg.obj / 1024);
								mDownDialog.setMax(msg.arg2 / 1024);
							}
						}
					} else if (msg.arg1 == 5) {
						if (mDownDialog != null) {
							if (mDownDialog.isShowing()) {
								// arg2 is already 0–100 from DownFileThread, and the max was set
								// to 100 when the dialog was shown.
								mDownDialog.setProgress(msg.arg2);
							}
						}
					}
					break;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.M)
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature must be requested before content is set, and setFeatureInt then
		// installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_ucam_file_activity);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

		// Registers with the app's activity list; onDestroy removes it again through
		// finishActivity.
		ActivityManager.get().addActivity(this);

		// From Lollipop on, the status bar is painted white; from Marshmallow on, light-status-bar
		// mode keeps its icons readable on white.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}

		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		TextView tvTitle = (TextView) findViewById(R.id.app_title);
		tvTitle.setText(R.string.ucam_file_title);

		// Edge hits set to 0 and cycling off, so swiping stops at the first and last page.
		mPageView = (HzScrollPageView) findViewById(R.id.hzScrollPageView);
		mPageView.setHitsEdge(0);
		mPageView.setPageSwitchListener(this);
		mPageView.setScrollCycle(false);

		// The indicator follows mPageView and underlines only the selected tab, in material blue.
		mPageIndicator = (HzLinePageIndicator) findViewById(R.id.file_info_tab_pageindicator);
		mPageView.setPageSwitchListener(this);
		mPageView.setHitsEdge(0);
		mPageView.setScrollCycle(false);
		mPageIndicator.setViewPager(mPageView);
		mPageIndicator.setUnselectedColor(Color.TRANSPARENT);
		mPageIndicator.setSelectedColor(getResources().getColor(
				R.color.material_blue));
		// Converts the 30dp tab gap to pixels; at density 2.0 that is 60 px.
		float dp = getResources().getDisplayMetrics().density;
		mPageIndicator.setGapWidth(30 * dp);

		// 图片列表
		mPictureListView = (ListView) findViewById(R.id.picture_listview);
		mPictureAdapter = new UCamFileListAdapter(
				UCamFileActivity.this);
		mPictureListView.setAdapter(mPictureAdapter);
		// In edit mode a tap toggles the row's check mark; otherwise it opens the replay screen on
		// that picture.
		mPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				UCamFileListItem fileItem = (UCamFileListItem) mPictureAdapter
						.getItem(position);
				if (fileItem != null) {
					if (mPictureAdapter.isEdit()) {
						fileItem.setCheck(!fileItem.isChecked());
						mPictureAdapter.notifyDataSetChanged();
					} else {
						Intent intent = new Intent(UCamFileActivity.this,
								UCamFileReplayActivity.class);
						intent.putExtra("extra_filemode", fileItem.getMode());
						intent.putExtra("extra_file_name_list",
								mPictureAdapter.getAllFilesName());
						intent.putExtra("extra_file_id_list",
								mPictureAdapter.getAllFilesId());
						intent.putExtra("extra_current_file_id", fileItem.getId());
						startActivity(intent);
					}
				}
			}
		});
		// Long press adds Open and Download to the context menu, handled by mPictureMenuItemClick.
		mPictureListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
													ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						// A long press outside any row gives position -1, and then no items are
						// added.
						if (info.position == -1)
							return;
						menu.add(0, MENU_OPEN, 0, R.string.file_open)
								.setOnMenuItemClickListener(mPictureMenuItemClick);
						menu.add(0, MENU_DOWN, 0, R.string.file_down)
								.setOnMenuItemClickListener(mPictureMenuItemClick);
					}
				});
		// 视频列表
		mVideoListView = (ListView) findViewById(R.id.video_listview);
		mVideoAdapter = new UCamFileListAdapter(UCamFileActivity.this);
		mVideoListView.setAdapter(mVideoAdapter);
		// Same tap behaviour as the picture list, using the video adapter.
		mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				UCamFileListItem fileItem = (UCamFileListItem) mVideoAdapter
						.getItem(position);
				if (fileItem != null) {
					if (mVideoAdapter.isEdit()) {
						fileItem.setCheck(!fileItem.isChecked());
						mVideoAdapter.notifyDataSetChanged();
					} else {
						Intent intent = new Intent(UCamFileActivity.this,
								UCamFileReplayActivity.class);
						intent.putExtra("extra_filemode", fileItem.getMode());
						intent.putExtra("extra_file_name_list",
								mVideoAdapter.getAllFilesName());
						intent.putExtra("extra_file_id_list",
								mVideoAdapter.getAllFilesId());
						intent.putExtra("extra_current_file_id", fileItem.getId());
						startActivity(intent);
					}
				}
			}
		});
		mVideoListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
													ContextMenu.ContextMenuInfo menuInfo) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						if (info.position == -1)
							return;
						menu.add(0, MENU_OPEN, 0, R.string.file_open)
								.setOnMenuItemClickListener(mVideoMenuItemClick);
						menu.add(0, MENU_DOWN, 0, R.string.file_down)
								.setOnMenuItemClickListener(mVideoMenuItemClick);
					}
				});

		mbtPicture = (TextView) findViewById(R.id.file_picture);
		mbtPicture.setOnClickListener(this);
		mbtVideo = (TextView) findViewById(R.id.file_video);
		mbtVideo.setOnClickListener(this);
		mbtEdit = (TextView) findViewById(R.id.file_edit);
		mbtEdit.setOnClickListener(this);

		findViewById(R.id.opt_picture_select).setOnClickListener(this);
		findViewById(R.id.opt_picture_del).setOnClickListener(this);
		findViewById(R.id.opt_video_select).setOnClickListener(this);
		findViewById(R.id.opt_video_del).setOnClickListener(this);
		findViewById(R.id.opt_video_lock).setOnClickListener(this);
		// Returning true swallows every touch, so the lists cannot be used while a request is in
		// flight.
		mProgressView = findViewById(R.id.file_loading);
		mProgressView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// The video tab starts highlighted to match the default page 0.
		mbtPicture.setSelected(false);
		mbtVideo.setSelected(true);
	}

	/**
	 * On API 25 and lower, resets any user font scale above 1.0 so the layouts keep their sizes;
	 * newer versions get the same through attachBaseContext.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= 25 && config.fontScale > 1.0f) {
			config.fontScale = 1.0f;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25, a context built with fontScale 1.0 replaces the base context, so later
		// resource lookups ignore the system font size.
		if (Build.VERSION.SDK_INT > 25) {
			Configuration newConfig = newBase.getResources().getConfiguration();
			newConfig.fontScale = 1.0f;
			newBase = newBase.createConfigurationContext(newConfig);
			super.attachBaseContext(newBase);
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses and drops the download dialog, waits 100 ms, then restarts camera recording if
		// the client is connected, idle and its SD card is normal.
		super.onDestroy();

		if (mDownDialog != null && mDownDialog.isShowing())
			mDownDialog.dismiss();
		mDownDialog = null;

		try {
			// A short pause before commanding the camera again.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (UCamClient.get().isStarted() && !UCamClient.get().isRecord()
				&& UCamClient.get().getSDStatus() == UCamClient.SD_STATE_NORMAL) {
			UCamClient.get().startRecord();
		}
		ActivityManager.get().finishActivity(this);
	}

	/**
	 * Unhooks file callbacks so nothing reaches this screen while it is paused, closes the
	 * download dialog and drops pending list deliveries.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		UCamClient.get().setFileCallback(null);
		// An empty message has arg1 0, which the handler treats as dismiss.
		mHandler.sendEmptyMessage(HANDEL_DOWN_DIALOG);
		mHandler.removeMessages(HANDEL_LOADDIALOG);
		mHandler.removeMessages(HANDEL_UPDATE_FILE);
	}

	/**
	 * Stops recording on the camera while files are browsed, registers for file callbacks, reports
	 * view status 2, and loads the current list if it is empty.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (UCamClient.get().isRecord())
			UCamClient.get().stopRecord();
		UCamClient.get().setFileCallback(UCamFileActivity.this);
		UCamClient.get().sendCmdData(UCamClient.TCP_USER_VIEWSTATUS, 2, null);
		fillingListView();
	}

	/**
	 * Routes the back, tab, edit and edit-bar buttons.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.app_back:
				onBackPressed();
				break;
			case R.id.file_edit:
				switchEdit();
				break;
			case R.id.file_picture: {
				// Tab clicks are ignored while a list request is in flight.
				if (mProgressView.getVisibility() == View.VISIBLE) {
					return;
				}

				// The first click on another tab only switches pages; a click on the tab already
				// shown flips front/rear on two-camera devices and refetches after 100 ms.
				if (mPageView.getCurrentPage() != 1)
					mPageView.setCurrentPage(1);
				else {
					if (UCamClient.get().isDoubleCamera()) {
						// 双镜头
						mbRearPicture = !mbRearPicture;
						mHandler.removeMessages(HANDEL_GET_FILE);
						mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
					}
					break;
				}
				// After switching pages, an empty list is fetched; removing queued fetches first
				// keeps only one fetch pending.
				if (mPictureAdapter.getCount() == 0) {
					mHandler.removeMessages(HANDEL_GET_FILE);
					mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
				}
			}
			break;
			case R.id.file_video: {
				if (mProgressView.getVisibility() == View.VISIBLE) {
					return;
				}

				if (mPageView.getCurrentPage() != 0)
					mPageView.setCurrentPage(0);
				else {
					if (UCamClient.get().isDoubleCamera()) {
						// 双镜头
						mbRearVideo = !mbRearVideo;
						mHandler.removeMessages(HANDEL_GET_FILE);
						mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
					}
					break;
				}
				if (mVideoAdapter.getCount() == 0) {
					mHandler.removeMessages(HANDEL_GET_FILE);
					mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
				}
			}
			break;
			// Checks every row of the picture list.
			case R.id.opt_picture_select:
				mPictureAdapter.selectAll();
				break;
			case R.id.opt_picture_del:
				// Asks for confirmation only when at least one row is checked; on yes it removes
				// the checked rows, refreshes the empty-list labels and leaves edit mode.
				if (!mPictureAdapter.isSelectEmpty()) {
					new AlertDialog.Builder(UCamFileActivity.this)
							.setMessage(getString(R.string.prompt_delfile))
							.setPositiveButton(R.string.prompt_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											mPictureAdapter.delSelect();
											updateListView();
											switchEdit();
										}
									})
							.setNegativeButton(R.string.prompt_no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int whichButton) {

										}
									}).create().show();
				}
				break;
			case R.id.opt_video_select:
				mVideoAdapter.selectAll();
				break;
			case R.id.opt_video_del:
				if (!mVideoAdapter.isSelectEmpty()) {
					new AlertDialog.Builder(UCamFileActivity.this)
							.setMessage(getString(R.string.prompt_delfile))
							.setPositiveButton(R.string.prompt_yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											mVideoAdapter.delSelect();
											updateListView();
											switchEdit();
										}
									})
							.setNegativeButton(R.string.prompt_no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int whichButton) {

										}
									}).create().show();
				}
				break;
			// Locks the checked videos through the adapter, then leaves edit mode.
			case R.id.opt_video_lock:
				mVideoAdapter.lockSelect();
				switchEdit();
				break;
		}
	}

	/**
	 * Toggles edit mode for the list on the current page; edit mode cannot be entered on an empty
	 * list but can always be left. The buttons are refreshed afterwards.
	 */
	public void switchEdit() {
		int nPage = mPageView.getCurrentPage();
		if (nPage == 1) {
			if (!mPictureAdapter.isEdit()
					&& mPictureAdapter.getCount() == 0)
				return;
			mPictureAdapter.setEdit(!mPictureAdapter.isEdit());
		} else if (nPage == 0) {
			if (!mVideoAdapter.isEdit()
					&& mVideoAdapter.getCount() == 0)
				return;
			mVideoAdapter.setEdit(!mVideoAdapter.isEdit());
		}
		updateEdit();
	}

	/**
	 * Syncs the tab highlight, the Edit/Finish label and the edit bar of the current page with its
	 * adapter's edit flag.
	 */
	public void updateEdit() {
		int nPage = mPageView.getCurrentPage();
		if (nPage == 1) {
			mbtPicture.setSelected(true);
			mbtVideo.setSelected(false);
			if (mPictureAdapter.isEdit()) {
				mbtEdit.setText(R.string.opt_finish);
				findViewById(R.id.opt_picture).setVisibility(View.VISIBLE);
			} else {
				mbtEdit.setText(R.string.opt_edit);
				findViewById(R.id.opt_picture).setVisibility(View.GONE);
			}
		} else if (nPage == 0) {
			mbtPicture.setSelected(false);
			mbtVideo.setSelected(true);
			if (mVideoAdapter.isEdit()) {
				mbtEdit.setText(R.string.opt_finish);
				findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
			} else {
				mbtEdit.setText(R.string.opt_edit);
				findViewById(R.id.opt_video).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Either the list or its no-file label is visible, for both pages, depending on whether each
	 * adapter is empty.
	 */
	public void updateListView() {
		// 根据listview的内容判断是否显示无文件标签
		if (mPictureAdapter.getCount() == 0) {
			mPictureListView.setVisibility(View.GONE);
			findViewById(R.id.picture_nofile).setVisibility(View.VISIBLE);
		} else {
			mPictureListView.setVisibility(View.VISIBLE);
			findViewById(R.id.picture_nofile).setVisibility(View.GONE);
		}
		if (mVideoAdapter.getCount() == 0) {
			mVideoListView.setVisibility(View.GONE);
			findViewById(R.id.video_nofile).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.video_nofile).setVisibility(View.GONE);
			mVideoListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPageSwitchBefore(View currentView, int nCurPage) {
		// 切换之前
	}

	/**
	 * After a swipe or a tab switch, refreshes the buttons and fetches the new page's list if it
	 * is empty.
	 */
	@Override
	public void onPageSwitchAfter(View currentView, int nNowPage) {
		updateEdit();
		fillingListView();
	}

	/**
	 * Callback from UCamClient with one fetched list; it only posts the list and mode so
	 * finishGetFiles runs on the main thread.
	 */
	@Override
	public void onFileList(List<String> fileList, int nFileMode) {
		Message msg = Message.obtain();
		msg.what = HANDEL_UPDATE_FILE;
		msg.obj = fileList;
		msg.arg1 = nFileMode;
		mHandler.sendMessageDelayed(msg, 0);
	}

	/**
	 * Progress callback for picture downloads. (0, 0) means the connection failed. nPos at or
	 * above nLength means the file is complete. Anything else is progress.
	 */
	@Override
	public void onDownFile(int nPos, int nLength) {
		// Checked first, because (0, 0) would otherwise also pass the nPos >= nLength completion
		// test.
		if (nPos == 0 && nLength == 0) {
			// 连接服务器错误
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 0, 0, null)
					.sendToTarget();
		} else if (nPos >= nLength) {
			// 下载完毕
			long dt = System.currentTimeMillis();
			// A 17-digit millisecond timestamp prefix keeps each download's name distinct in the
			// media folder.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String sdt = sdf.format(new Date(dt));
			File destFile = new File(MainUtils.MEDIA_FOLDER + File.separator
					+ sdt + "_" + mDownFileName);
			File srcFile = new File(MainUtils.getDownLoadPath(this)
					+ File.separator + mDownFileName);
			// Both paths must resolve inside their folders, so a file name holding ".." or
			// separators cannot make the move reach outside them.
			boolean bInFolders = isWithin(new File(MainUtils.MEDIA_FOLDER
					+ File.separator), destFile)
					&& isWithin(new File(MainUtils.getDownLoadPath(this)
							+ File.separator), srcFile);
			// Clears an old file at the target so the rename can succeed.
			if (bInFolders && destFile.exists())
				destFile.delete();
			if (bInFolders && srcFile.exists()) {
				// renameTo can fail, for example across storage volumes, so the file is copied and
				// the source deleted instead.
				if (!srcFile.renameTo(destFile)) {
					MainUtils.copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath());
					srcFile.delete();
				}

				// Tells listeners that a new media file is in the media folder.
				Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
				sendBroadcast(intent);
			}

			// Closes the dialog whether or not the move happened.
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 0, 0, null)
					.sendToTarget();
		} else {
			// A zero total is skipped so the handler never sets a zero max; video modes report in
			// MB (code 3) and image modes in KB (code 4).
			if (nLength > 0) {
				// 更新下载进度
				if (mDownFileMode == UCamClient.FILE_MODE_FRONT_VIDEO || mDownFileMode == UCamClient.FILE_MODE_REAR_VIDEO) {
					// 视频
					Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 3, nLength,
							nPos).sendToTarget();
				} else if (mDownFileMode == UCamClient.FILE_MODE_FRONT_IMAGE || mDownFileMode == UCamClient.FILE_MODE_REAR_IMAGE) {
					// 图片
					Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 4, nLength,
							nPos).sendToTarget();
				}
			}
		}
	}

	/**
	 * Camera reply for a video download. A command like "address@port@count" starts a
	 * DownFileThread that fetches count segments. "error" stops the running thread. An empty
	 * command reports that the segment at nFinishIndex is ready.
	 */
	@Override
	public void onDownMedia(String strCmd, int nFinishIndex) {
		if (!TextUtils.isEmpty(strCmd) && !"error".equals(strCmd)) {
			// All three fields must be present and non-empty; otherwise the reply is ignored and
			// the dialog stays as it is.
			String[] cmds = strCmd.split("@");
			if (cmds.length < 3 || TextUtils.isEmpty(cmds[0]) || TextUtils.isEmpty(cmds[1])
					|| TextUtils.isEmpty(cmds[2]))
				return;
			// Only one transfer runs at a time: an older running thread is told to stop first.
			if (mDownFileThread != null && mDownFileThread.isRunning())
				mDownFileThread.close();

			long dt = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String sdt = sdf.format(new Date(dt));
			String destPath = MainUtils.MEDIA_FOLDER + File.separator + sdt + "_"
					+ mDownFileName;
			// The target file must resolve inside the media folder; if not, the dialog is closed
			// and nothing is downloaded.
			if (!isWithin(new File(MainUtils.MEDIA_FOLDER + File.separator),
					new File(destPath))) {
				Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 0, 0, null)
						.sendToTarget();
				return;
			}
			// A count or port that is not a number throws NumberFormatException, which closes the
			// dialog and aborts the download.
			try {
				mDownFileThread = new DownFileThread(cmds[0], cmds[1], destPath,
						Integer.valueOf(cmds[2]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 0, 0, null)
						.sendToTarget();
				return;
			}
			// The thread shows the download dialog itself as soon as it starts.
			mDownFileThread.start();
		} else if (!TextUtils.isEmpty(strCmd) && "error".equals(strCmd)) {
			// The camera reported failure, so the running transfer stops at its next check of the
			// exit flag.
			if (mDownFileThread != null && mDownFileThread.isRunning())
				mDownFileThread.close();
		} else {
			// Moves the ready-segment index forward so the waiting thread can fetch up to that
			// segment.
			if (mDownFileThread != null && mDownFileThread.isRunning())
				mDownFileThread.setFinishIndex(nFinishIndex);
		}
	}

	/**
	 * Compares canonical paths with a trailing separator on the base, so /a/media2/x is not
	 * accepted as inside /a/media. Any resolution error counts as outside.
	 */
	private static boolean isWithin(File baseDir, File file) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base += File.separator;
			return path.startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Schedules a fetch 100 ms later for the current page only if its adapter is empty, so pages
	 * already loaded are not fetched again on resume or swipe.
	 */
	public void fillingListView() {
		if (mPageView.getCurrentPage() == 0) {
			if (mVideoAdapter.getCount() == 0) {
				mHandler.removeMessages(HANDEL_GET_FILE);
				mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
			}
		} else if (mPageView.getCurrentPage() == 1) {
			if (mPictureAdapter.getCount() == 0) {
				mHandler.removeMessages(HANDEL_GET_FILE);
				mHandler.sendEmptyMessageDelayed(HANDEL_GET_FILE, 100);
			}
		}
	}

	/**
	 * Sends the list request for the current page, for front or rear camera. Does nothing if the
	 * client is not started or another request is still in flight.
	 */
	public void startGetFiles() {
		if (!UCamClient.get().isStarted())
			return;
		// The overlay acts as the in-flight flag; finishGetFiles and the timeout clear it through
		// HANDEL_LOADDIALOG.
		if (mProgressView.getVisibility() == View.VISIBLE)// 如果正在请求数据，不做任何操作
			return;
		int nPage = mPageView.getCurrentPage();

		if (nPage == 0) {
			// The old list is cleared before the request, so finishGetFiles only appends the new
			// results.
			mProgressView.setVisibility(View.VISIBLE);
			findViewById(R.id.video_nofile).setVisibility(View.GONE);
			mVideoAdapter.clear();
			if (mbRearVideo) {
				UCamClient.get().sendFileCmd(UCamClient.FILE_MODE_REAR_VIDEO, 5, 0, null, true);
				mHandler.removeMessages(HANDEL_LOADDIALOG);
				// Timeout: if no list arrives within 10 s, the overlay is hidden anyway and the
				// empty-list label shows.
				mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 10 * 1000);
			} else {
				UCamClient.get().sendFileCmd(UCamClient.FILE_MODE_FRONT_VIDEO, 5, 0, null, true);
				mHandler.removeMessages(HANDEL_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 10 * 1000);
			}
		} else if (nPage == 1) {
			mProgressView.setVisibility(View.VISIBLE);
			findViewById(R.id.picture_nofile).setVisibility(View.GONE);
			mPictureAdapter.clear();
			if (mbRearPicture) {
				UCamClient.get().sendFileCmd(UCamClient.FILE_MODE_REAR_IMAGE, 5, 0, null, true);
				mHandler.removeMessages(HANDEL_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 10 * 1000);
			} else {
				UCamClient.get().sendFileCmd(UCamClient.FILE_MODE_FRONT_IMAGE, 5, 0, null, true);
				mHandler.removeMessages(HANDEL_LOADDIALOG);
				mHandler.sendEmptyMessageDelayed(HANDEL_LOADDIALOG, 10 * 1000);
			}
		}
		// On two-camera devices each tab label gets a front or rear suffix in brackets to show the
		// chosen camera.
		TextView tvVideo = (TextView) findViewById(R.id.file_video);
		String videoText = getResources().getString(R.string.file_video);
		if (UCamClient.get().isDoubleCamera()) {
			if (mbRearVideo)
				videoText += ("(" + getResources().getString(
						R.string.ucam_file_rear) + ")");
			else
				videoText += ("(" + getResources().getString(
						R.string.ucam_file_front) + ")");
		}
		tvVideo.setText(videoText);
		TextView tvPicture = (TextView) findViewById(R.id.file_picture);
		String pictureText = getResources().getString(R.string.file_picture);
		if (UCamClient.get().isDoubleCamera()) {
			if (mbRearPicture)
				pictureText += ("(" + getResources().getString(
						R.string.ucam_file_rear) + ")");
			else
				pictureText += ("(" + getResources().getString(
						R.string.ucam_file_front) + ")");
		}
		tvPicture.setText(pictureText);
		updateEdit();
	}

	/**
	 * Fills the current page's adapter with the names just received, then hides the overlay. A
	 * list for the other page's mode is discarded.
	 */
	public void finishGetFiles(List<String> fileList, int nFileMode) {
		int nPage = mPageView.getCurrentPage();
		if (nPage == 0) {
			// Guards against a late reply: for example, a picture list that arrives after the user
			// swiped to videos is not added to the video adapter.
			if (nFileMode == UCamClient.FILE_MODE_REAR_VIDEO || nFileMode == UCamClient.FILE_MODE_FRONT_VIDEO) {
				for (int i = 0; i < fileList.size(); i++) {
					UCamFileListItem item = new UCamFileListItem(
							fileList.get(i), nFileMode);
					mVideoAdapter.addFile(item);
				}
				mVideoAdapter.notifyDataSetChanged();
			}
		} else if (nPage == 1) {
			if (nFileMode == UCamClient.FILE_MODE_REAR_IMAGE || nFileMode == UCamClient.FILE_MODE_FRONT_IMAGE) {
				for (int i = 0; i < fileList.size(); i++) {
					UCamFileListItem item = new UCamFileListItem(
							fileList.get(i), nFileMode);
					mPictureAdapter.addFile(item);
				}
				mPictureAdapter.notifyDataSetChanged();
			}
		}

		// Hides the overlay and updates the no-file labels even when the list was discarded or
		// empty.
		mHandler.sendEmptyMessage(HANDEL_LOADDIALOG);
	}

	/**
	 * Builds the single progress dialog once; later calls return at once and reuse it.
	 */
	public void createDownDialog() {
		if (mDownDialog != null)
			return;
		mDownDialog = new ProgressDialog(this);
		mDownDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Back cannot close it, so only the Cancel button or a handler dismiss ends a download.
		mDownDialog.setCancelable(false);
		mDownDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
				.getString(R.string.prompt_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// For videos, cancelling or dismissing stops the transfer thread and sends the camera an
		// urgent command with zeros. This also runs when the dialog closes after a finished
		// download.
		mDownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mDownFileMode == UCamClient.FILE_MODE_FRONT_VIDEO || mDownFileMode == UCamClient.FILE_MODE_REAR_VIDEO) {
					if (mDownFileThread != null && mDownFileThread.isRunning())
						mDownFileThread.close();
					UCamClient.get().sendUrgentCmdData(0, 0, null);
				}
			}

		});
		mDownDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (mDownFileMode == UCamClient.FILE_MODE_FRONT_VIDEO || mDownFileMode == UCamClient.FILE_MODE_REAR_VIDEO) {
							if (mDownFileThread != null
									&& mDownFileThread.isRunning())
								mDownFileThread.close();
							UCamClient.get().sendUrgentCmdData(0, 0, null);
						}
					}
				});
	}

	/**
	 * Starts a download: for videos, asks the camera for a transfer address answered in
	 * onDownMedia; for pictures, sends file command 35 whose progress comes back through
	 * onDownFile. An empty name does nothing.
	 */
	public void downFile(int nFileMode, int nFileId, String strFileName) {
		// The dialog is created before the name check, so it already exists for the handler's show
		// codes below.
		createDownDialog();
		if (TextUtils.isEmpty(strFileName))
			return;
		mDownFileMode = nFileMode;
		mDownFileName = strFileName;
		// Shows the connecting title until onDownMedia starts the thread, which switches the
		// dialog to the downloading title.
		if (mDownFileMode == UCamClient.FILE_MODE_FRONT_VIDEO || mDownFileMode == UCamClient.FILE_MODE_REAR_VIDEO) {
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 1, 0, null)
					.sendToTarget();
			UCamClient.get().sendCmdData(UCamClient.TCP_USER_DOWNMEDIA, nFileId, mDownFileName);
		} else if (mDownFileMode == UCamClient.FILE_MODE_FRONT_IMAGE || mDownFileMode == UCamClient.FILE_MODE_REAR_IMAGE) {
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 2, 0, null)
					.sendToTarget();
			UCamClient.get().sendFileCmd(nFileMode, 35, nFileId,
					mDownFileName, false);
		}
	}

	/**
	 * Downloads a video as mNum segments, one socket connection per segment, and appends them in
	 * order to one file at mPath. It waits until the camera reports each segment ready.
	 */
	class DownFileThread extends Thread {
		private volatile boolean mbExitFlag = false;
		/**
		 * Highest segment index the camera has reported ready; the constructor sets 0 so segment 0
		 * is fetched at once.
		 */
		private volatile int mFinishIndex = -1;
		private String addr;
		private int port;
		private String mPath;
		/**
		 * Number of segments to fetch; the loop ends when nNum reaches it.
		 */
		private int mNum;
		private volatile boolean mbRunning = false;

		private final static int Buffer = 8192;

		/**
		 * Port and count arrive as strings from the camera's reply; a bad port throws
		 * NumberFormatException here, which onDownMedia catches.
		 */
		public DownFileThread(String addr, String port, String path, int num) {
			this.addr = addr;
			this.port = Integer.valueOf(port);
			this.mPath = path;
			this.mNum = num;
			this.mFinishIndex = 0;
		}

		/**
		 * Negative indexes are ignored, so a bad callback cannot move the ready index backwards
		 * below zero.
		 */
		public void setFinishIndex(int nFinishIndex) {
			if (nFinishIndex >= 0)
				this.mFinishIndex = nFinishIndex;
		}

		/**
		 * Sends the segment name as one text line and reads an 8-byte big-endian length back.
		 * Returns -1 on any I/O error, and the caller then retries the same segment.
		 */
		private long request(Socket socket, String fileName) {
			try {
				DataInputStream in = new DataInputStream(
						socket.getInputStream());
				PrintWriter out = new PrintWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				out.println(fileName);
				out.flush();
				return in.readLong();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Loops until all segments are written or close() is called. When it ends it dismisses the
		 * dialog, keeps the file only if it is larger than 15 MB, and clears the running flag.
		 */
		@Override
		public void run() {
			mbRunning = true;
			// Shows the dialog with the downloading title, replacing the connecting title shown by
			// downFile.
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 2, 0, null)
					.sendToTarget();
			FileOutputStream fos = null;
			Socket socket = null;
			try {
				fos = new FileOutputStream(mPath);
				byte[] array = new byte[Buffer];
				int nNum = 0;
				// mbExitFlag is checked here and inside the read loop, so close() stops the
				// transfer after the current buffer at most.
				while (!mbExitFlag && nNum < mNum) {
					// 等待设备准备好下一个分片
					if (mFinishIndex < nNum) {
						// Segment nNum is not ready yet; polls every 100 ms until onDownMedia
						// moves mFinishIndex forward.
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					// Each segment is asked for by index, for example the third as __mf2.tmp.
					String fileName = "__mf" + nNum + ".tmp";
					long segStart = -1;
					try {
						// Remembers where this segment starts in the output file so a failed
						// attempt can be cut off.
						segStart = fos.getChannel().position();
						socket = new Socket(addr, port);
						// The reported length is cast to int and used only for progress; the data
						// itself is read until the server closes the stream.
						int nLength = (int) request(socket, fileName);
						if (nLength >= 0) {
							BufferedInputStream bis = new BufferedInputStream(
									socket.getInputStream());
							int len = 0;
							int readSize = 0;
							while ((len = bis.read(array)) >= 0
									&& !mbExitFlag) {
								fos.write(array, 0, len);
								fos.flush();
								readSize += len;
								// Overall percent: this segment's share plus the segments already
								// done. With mNum 4, nLength 1000 and readSize 500 that is
								// 500*100/4000 = 12, plus 100/4*1 = 25 when nNum is 1, giving 37.
								int percent = (readSize * 100)
										/ (mNum * nLength);
								percent += 100 / mNum * nNum;
								Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 5,
										percent, null).sendToTarget();
							}
							bis.close();
							// Only a segment read to the end moves the loop forward; a negative
							// length leaves nNum as it is, so the same segment is requested again.
							nNum++;
						}
					} catch (Exception e) {
						// On a network or write failure the file is truncated back to the segment
						// start, and the loop fetches the same segment again.
						e.printStackTrace();
						// Drop any partial bytes of this segment before it is fetched again.
						if (segStart >= 0) {
							try {
								fos.getChannel().truncate(segStart);
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
					} finally {
						// Each segment has its own connection, closed here whether the read
						// succeeded or not.
						if (socket != null) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Closes the dialog once the loop ends, whether it finished, was stopped or the file
			// could not be opened.
			Message.obtain(mHandler, HANDEL_DOWN_DIALOG, 0, 0, null)
					.sendToTarget();
			File file = new File(mPath);
			// 15 * 1024 * 1024 = 15,728,640 bytes; a smaller file counts as incomplete and is
			// deleted, a larger one is kept and announced.
			if (file.length() > 1024 * 1024 * 15) {
				Intent intent = new Intent(
						"com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
				sendBroadcast(intent);
			} else {
				file.delete();
			}
			// Cleared last, so isRunning stays true until the file has been kept or deleted.
			mbRunning = false;
		}

		/**
		 * Read by the activity before it calls close() or setFinishIndex; volatile so the main
		 * thread sees this thread's updates.
		 */
		boolean isRunning() {
			return mbRunning;
		}

		/**
		 * Only raises the exit flag; the thread finishes its current read and its cleanup before
		 * it ends.
		 */
		void close() {
			mbExitFlag = true;
		}
	}
}
