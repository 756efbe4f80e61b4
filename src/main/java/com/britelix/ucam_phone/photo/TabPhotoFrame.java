/*
 * Shows the media files found in MainUtils.MEDIA_FOLDER on two swipeable pages, pictures on page 0
 * and videos on page 1, each page backed by its own MediaFileListAdapter. createFrame must run
 * once the child views are inflated: it wires views and listeners, posts the first scan through
 * mHandler and registers mReceiver, which destoryFrame later unregisters. A PHOTO_UPDATE broadcast
 * only raises mbUpdateFile, and the rescan is posted on the next resumeFrame. getFiles sorts files
 * newest first and splits them between the two adapters. Edit mode on a page shows a selection
 * toolbar for bulk delete and share, while a long press opens a per-file popup menu.
 */
package com.britelix.ucam_phone.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.forum.PersonalSpaceDialog;
import com.britelix.ucam_phone.forum.ShareDialog;
import com.britelix.utils.MainUtils;
import com.britelix.view.HzLinePageIndicator;
import com.britelix.view.HzScrollPageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabPhotoFrame extends FrameLayout implements View.OnClickListener,HzScrollPageView.PageSwitchListener
{
	/**
	 * Message code for a folder rescan; createFrame posts it for the first scan and resumeFrame
	 * posts it after a broadcast, and mHandler answers it by calling getFiles.
	 */
	private static final int HANDEL_UPDATE_FILE = 1;

	public static final int VIDEOSIZE = 8000;

	/**
	 * Item ids for the long-press popup built in showListViewItemMenu; MENU_EDIT is only added
	 * while the video page is showing.
	 */
	private static final int MENU_OPEN = 1;
	private static final int MENU_SHARE = 2;
	private static final int MENU_SHAREMORE = 3;
	private static final int MENU_PRIVATE = 4;
	private static final int MENU_DELETE = 5;
	private static final int MENU_INFO = 6;
	private static final int MENU_EDIT = 7;

	/**
	 * Broadcast action watched by mReceiver; receiving it does not rescan at once, it only marks
	 * mbUpdateFile for the next resumeFrame.
	 */
	public static final String PHOTO_UPDATE = "com.britelix.carcamera.ucam_phone.UPDATE_PHOTO";
	
	private Activity mActivity;
	private PersonalSpaceDialog mPersonalSpaceDialog;
	private ShareDialog mShareDialog;
	
	private HzScrollPageView mPageView;
	private HzLinePageIndicator mPageIndicator;
	private TextView mbtPicture;
	private TextView mbtVideo;
	
	private ListView mPictureListView;
	private MediaFileListAdapter mPictureAdapter;

	private ListView mVideoListView;
	private MediaFileListAdapter mVideoAdapter;
	
	/**
	 * Raised by mReceiver and read then cleared by resumeFrame, so several broadcasts between
	 * resumes lead to one rescan.
	 */
	private boolean mbUpdateFile = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so getFiles
     * and its adapter and view updates run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==HANDEL_UPDATE_FILE) {
            	getFiles(MainUtils.MEDIA_FOLDER);
            }
        }
    };

	public TabPhotoFrame(Context context) {
		super(context);
	}
	
	public TabPhotoFrame(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public TabPhotoFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public Activity getActivity(){
    	return mActivity;
    }

	/**
	 * Must be called after inflation because every view is looked up by id here; calling it twice
	 * would register mReceiver a second time.
	 */
	public void createFrame(Activity activity) {
		mActivity = activity;
		
		mPageView = (HzScrollPageView) findViewById(R.id.hzScrollPageView);
		mPageView.setPageSwitchListener(this);
		mPageView.setHitsEdge(0);
		mPageView.setScrollCycle(false);
		
		mPageIndicator = (HzLinePageIndicator) findViewById(R.id.file_info_tab_pageindicator);
		mPageIndicator.setViewPager(mPageView);
		mPageIndicator.setUnselectedColor(Color.TRANSPARENT);
		mPageIndicator.setSelectedColor(mActivity.getColor(R.color.material_blue));
		// The gap is 65 dp turned into pixels, for example 65 * 2.0 = 130 px on a screen with
		// density 2.0.
		mPageIndicator.setGapWidth(65*mActivity.getResources().getDisplayMetrics().density);

		
        mPictureListView = (ListView) findViewById(R.id.picture_listview);
        mPictureAdapter = new MediaFileListAdapter(this);
        mPictureListView.setAdapter(mPictureAdapter);
        // In edit mode a tap toggles the row's check mark, otherwise it opens ImageBrowseActivity
        // on the file path.
        mPictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaFileInfo fileinfo = (MediaFileInfo) mPictureAdapter.getItem(position);
				if(fileinfo!=null) {
					if(mPictureAdapter.isEdit()) {
						fileinfo.setCheck(!fileinfo.isChecked());
						mPictureAdapter.notifyDataSetChanged();
						// The select button's selected state mirrors whether every row is now
						// checked, so unchecking one row clears it.
						if(mPictureAdapter.isSelectAll()) {
							findViewById(R.id.opt_picture_select).setSelected(true);
						} else {
							findViewById(R.id.opt_picture_select).setSelected(false);
						}
					} else {
						Intent intent = new Intent();
	    			    intent.setClass(getContext(), ImageBrowseActivity.class);
	    			    intent.putExtra("path", fileinfo.getPath());
	    			    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    			    getContext().startActivity(intent);
					}
				}
			}
    	});
        // Returning true consumes the long press, so the item click listener does not also fire
        // for the same touch.
        mPictureListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MediaFileInfo fileinfo = (MediaFileInfo) mPictureAdapter.getItem(position);
				if(fileinfo!=null) {
					showListViewItemMenu(fileinfo);
				}
				return true;
			}
    	});

        
        mVideoListView = (ListView) findViewById(R.id.video_listview);
        mVideoAdapter = new MediaFileListAdapter(this);
        mVideoListView.setAdapter(mVideoAdapter);
        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaFileInfo fileinfo = (MediaFileInfo) mVideoAdapter.getItem(position);
				if(fileinfo!=null) {
					if(mVideoAdapter.isEdit()) {
						fileinfo.setCheck(!fileinfo.isChecked());
						mVideoAdapter.notifyDataSetChanged();
						if(mVideoAdapter.isSelectAll()) {
							findViewById(R.id.opt_video_select).setSelected(true);
						} else {
							findViewById(R.id.opt_video_select).setSelected(false);
						}
					} else {
						// Outside edit mode a tap hands playback of that row to the video adapter,
						// which plays inline in the list.
						mVideoAdapter.startPaly(mVideoListView,position);
					}
				}
			}
    	});
        mVideoListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				MediaFileInfo fileinfo = (MediaFileInfo) mVideoAdapter.getItem(position);
				if(fileinfo!=null) {
					showListViewItemMenu(fileinfo);
				}
				return true;
			}
    	});

        mVideoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == SCROLL_STATE_IDLE) {
					if(true==mVideoAdapter.isEdit()) return;
					
					int firstVisibleItem = view.getFirstVisiblePosition();
				    int lastVisibleItem = view.getLastVisiblePosition();
				    if(view.getLastVisiblePosition() == view.getCount()-1) {
				    	View v=view.getChildAt(lastVisibleItem - firstVisibleItem);
				    	if (view.getHeight()>= v.getBottom()) {
				        }
				    }
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
			}
		});
        
        // Registered so that a touch on the video list pauses whatever the adapter is playing.
        mVideoListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pause playback as soon as the list is touched
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(mVideoAdapter.isPlay()) {
						mVideoAdapter.pausePlay();
					} 
				}
				// Returning false leaves the event to the ListView, so scrolling and item clicks
				// still work after the pause.
				return false;
			}
		});

        mbtPicture = (TextView) findViewById(R.id.file_picture);
		mbtPicture.setOnClickListener(this);
		mbtVideo = (TextView) findViewById(R.id.file_video);
		mbtVideo.setOnClickListener(this);
		
		findViewById(R.id.opt_picture_select).setOnClickListener(this);
		findViewById(R.id.opt_picture_del).setOnClickListener(this);
		findViewById(R.id.opt_picture_share).setOnClickListener(this);
		findViewById(R.id.opt_video_select).setOnClickListener(this);
		findViewById(R.id.opt_video_del).setOnClickListener(this);
		findViewById(R.id.opt_video_share).setOnClickListener(this);
		

		// The first scan is posted, not run inline, so it happens 100 ms later on the handler's
		// thread, after createFrame has returned.
		mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_FILE,100);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(PHOTO_UPDATE);
        // This registration must be paired with the unregisterReceiver call in destoryFrame.
        getContext().registerReceiver(mReceiver, filter);
	}

	/**
	 * A dialog is dismissed and its reference cleared only if it is showing; a dialog that was
	 * closed keeps its reference.
	 */
	public void destoryFrame() {
		if(mShareDialog != null) {
			if(mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
		}
		if(mPersonalSpaceDialog != null) {
			if(mPersonalSpaceDialog.isShowing()) {
				mPersonalSpaceDialog.dismiss();
				mPersonalSpaceDialog = null;
			}
		}
		
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
        // this must run once per createFrame.
        getContext().unregisterReceiver(mReceiver);
	}

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(PHOTO_UPDATE.equals(intent.getAction())) {
				mbUpdateFile = true;
			}
		}
	};

	/**
	 * Stops thumbnail work in both adapters and any playback; notifyDataSetChanged redraws the
	 * video rows so they lose their playing state.
	 */
	public void pauseFrame() {
		mPictureAdapter.stopThumThread();
		mVideoAdapter.stopThumThread();
		
		mVideoAdapter.stopPlay();
		mVideoAdapter.notifyDataSetChanged();
	}

	/**
	 * Rescans only when a broadcast arrived since the last resume.
	 */
	public void resumeFrame() {
		boolean isUpdate = false;
		if(mbUpdateFile) {
			isUpdate=true;
			mbUpdateFile = false;
		}

		if(isUpdate) {
			// Removing pending messages first means a scan still queued, such as the initial 100
			// ms one, is replaced by one scan 10 ms out instead of running twice.
			mHandler.removeMessages(HANDEL_UPDATE_FILE);
			mHandler.sendEmptyMessageDelayed(HANDEL_UPDATE_FILE,10);
		}
	}
	
	@Override
	public void onPageSwitchBefore(View view, int position) {
	}

	/**
	 * Refreshes the tab highlight and toolbar for the new page, and stops playback whenever the
	 * video page (index 1) is left.
	 */
	@Override
	public void onPageSwitchAfter(View view, int position) {
		updateEdit();

		if(mPageView.getCurrentPage() != 1) {
			mVideoAdapter.stopPlay();
			mVideoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Tab labels switch pages; the remaining ids are the select, delete and share buttons of the
	 * two edit toolbars.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.file_picture:
				mPageView.setCurrentPage(0);
				break;
			case R.id.file_video:
				mPageView.setCurrentPage(1);
				break;
			case R.id.opt_picture_del:
				// With nothing checked the delete button does nothing and no dialog appears.
				if(mPictureAdapter.getCheckList().size()<1) {
					break;
				}
				AlertDialog dialog = new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.prompt_delfile))
						.setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After deleting, updateListView swaps in the empty placeholder if the
						// list became empty, and switchEdit toggles edit mode on the current page.
						mPictureAdapter.delSelect();
						updateListView();
						switchEdit();
					}
				}).setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				dialog.show();
				break;
			case R.id.opt_picture_share:
				ArrayList<String> informationPicturePath = mPictureAdapter.getCheckList();
				// Exactly one checked picture goes to the forum ShareDialog; otherwise shareFile
				// handles it, which does nothing when the list is empty.
				if (informationPicturePath.size() == 1) {
					openImageShareDialog(informationPicturePath.get(0));
				} else {
					shareFile(informationPicturePath, "image/*");
				}
				switchEdit();
				break;
			case R.id.opt_picture_select:
				// The button state is read back from the adapter after selectAll, so it matches
				// whatever selection the adapter ended with.
				mPictureAdapter.selectAll();
				if(mPictureAdapter.isSelectAll()) {
					findViewById(R.id.opt_picture_select).setSelected(true);
				} else {
					findViewById(R.id.opt_picture_select).setSelected(false);
				}
				break;
			case R.id.opt_video_del:
				if(mVideoAdapter.getCheckList().size()<1) {
					break;
				}
				AlertDialog dialog_video = new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.prompt_delfile))
						.setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mVideoAdapter.delSelect();
						updateListView();
						switchEdit();
					}
				}).setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				dialog_video.show();
				break;
			case R.id.opt_video_share:
				ArrayList<String> informationVideoPath = mVideoAdapter.getCheckList();
				if (informationVideoPath.size() == 1) {
					openVideoShareDialog(informationVideoPath.get(0));
				} else {
					shareFile(informationVideoPath, "video/*");
				}
				switchEdit();
				break;
			case R.id.opt_video_select:
				mVideoAdapter.selectAll();
				if(mVideoAdapter.isSelectAll()) {
					findViewById(R.id.opt_video_select).setSelected(true);
				} else {
					findViewById(R.id.opt_video_select).setSelected(false);
				}
				break;
		}
	}
	
	/**
	 * Replaces any showing dialog with a new one; unlike the video variant it performs no
	 * empty-path or extension check.
	 */
	public void openImagePersonalSpaceDialog(String path) {
		if (mPersonalSpaceDialog != null) {
			if (mPersonalSpaceDialog.isShowing()) {
				mPersonalSpaceDialog.dismiss();
				mPersonalSpaceDialog = null;
			}
		}
		mPersonalSpaceDialog = new PersonalSpaceDialog(mActivity);
		mPersonalSpaceDialog.setCancelable(false);
		mPersonalSpaceDialog.initImageDialog(path);
		mPersonalSpaceDialog.show();
	}

	public void openVideoPersonalSpaceDialog(String path) {
		if (mPersonalSpaceDialog != null) {
			if (mPersonalSpaceDialog.isShowing()) {
				mPersonalSpaceDialog.dismiss();
				mPersonalSpaceDialog = null;
			}
		}
		
		// The extension is the text after the last dot, so "clip.MOV" gives "mov" and is accepted;
		// a path with no dot gives lastIndexOf -1, the whole path is taken and rejected with a
		// toast.
		if(TextUtils.isEmpty(path)) return;
		String fileExt = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		if (!fileExt.equals("jpg") && !fileExt.equals("jpeg") && !fileExt.equals("mp4") && !fileExt.equals("mov")) {
			Toast.makeText(getActivity(), R.string.file_nosupport, Toast.LENGTH_SHORT).show();
			return;
		}
		
		mPersonalSpaceDialog = new PersonalSpaceDialog(mActivity);
		mPersonalSpaceDialog.setCancelable(false);
		mPersonalSpaceDialog.initVideoDialog(path);
		mPersonalSpaceDialog.show();
	}
	
	
	/**
	 * Same replacement pattern as the personal-space dialogs, using ShareDialog with the image
	 * initialiser and no path check.
	 */
	public void openImageShareDialog(String path) {
		if (mShareDialog != null) {
			if (mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
		}
		mShareDialog = new ShareDialog(mActivity);
		mShareDialog.setCancelable(false);
		mShareDialog.initImageDialog(path);
		mShareDialog.show();
	}

	public void openVideoShareDialog(String path) {

		if (mShareDialog != null) {
			if (mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
		}
		
		// Same empty-path and extension gate as openVideoPersonalSpaceDialog, applied before a new
		// ShareDialog is made.
		if(TextUtils.isEmpty(path)) return;
		String fileExt = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		if (!fileExt.equals("jpg") && !fileExt.equals("jpeg") && !fileExt.equals("mp4") && !fileExt.equals("mov")) {
			Toast.makeText(getActivity(), R.string.file_nosupport, Toast.LENGTH_SHORT).show();
			return;
		}
		
		mShareDialog = new ShareDialog(mActivity);
		mShareDialog.setCancelable(false);
		mShareDialog.initVideoDialog(path);
		mShareDialog.show();
	}

	/**
	 * True while either page is in edit mode, even if that page is not the one showing.
	 */
	public boolean isEdit() {
		return mPictureAdapter.isEdit()||mVideoAdapter.isEdit();
	}

	/**
	 * Toggles edit mode on the current page only; entering edit mode is refused on an empty list,
	 * while leaving it is always allowed.
	 */
	public void switchEdit() {
		int currentIndex = mPageView.getCurrentPage();
		if (currentIndex == 0) {
			if(mPictureAdapter.isEdit()==false&&mPictureAdapter.getCount()==0){
				return;
			}
			mPictureAdapter.setEdit(!mPictureAdapter.isEdit());
		} else if (currentIndex == 1) {
			if(mVideoAdapter.isEdit()==false&&mVideoAdapter.getCount()==0){
				return;
			}
			mVideoAdapter.setEdit(!mVideoAdapter.isEdit());
		}
		
		updateEdit();
	}
	
	/**
	 * Sets the tab highlight and toolbar for the current page only; the other page's toolbar
	 * visibility is left as it was.
	 */
	public void updateEdit() {
		int currentIndex = mPageView.getCurrentPage();
		if (currentIndex == 0) {
			mbtPicture.setSelected(true);
			mbtVideo.setSelected(false);
		} else if (currentIndex == 1) {
			mbtPicture.setSelected(false);
			mbtVideo.setSelected(true);
		}

		if (currentIndex == 0) {
			if(mPictureAdapter.isEdit()) {
				findViewById(R.id.opt_picture).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.opt_picture).setVisibility(View.GONE);
			}
		} else if (currentIndex == 1) {
			if(mVideoAdapter.isEdit()) {
				// Entering edit mode on the video page pauses playback so taps toggle checks
				// instead of playing.
				mVideoAdapter.pausePlay();
				findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.opt_video).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds one URI per path and sends them; an empty list sends nothing.
	 */
	public void shareFile(ArrayList<String> checkList, String type) {
		ArrayList<Uri> fileUri = new ArrayList<>();
		String tempPath;
		Uri imageUri;
		for (int i = 0; i < checkList.size(); i++) {
			tempPath = checkList.get(i);
			imageUri = Uri.fromFile(new File(tempPath));
			if (Build.VERSION.SDK_INT >= 24) {
				// This authority string must match the FileProvider declared for the app, or
				// getUriForFile throws.
				imageUri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_phone.fileProvider", new File(tempPath));
			}
			fileUri.add(imageUri);
		}

		if (fileUri.size() == 1) {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri.get(0));
			shareIntent.setType(type);
			getContext().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.file_share)));
		} else if (fileUri.size() > 1) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("*/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUri);
			getContext().startActivity(shareIntent);
		}
	}
	
	/**
	 * For each page, shows the list when its adapter has items and the empty placeholder
	 * otherwise, never both.
	 */
	public void updateListView() {
	    if(mPictureAdapter.getCount()==0) {
	    	mPictureListView.setVisibility(View.GONE);
	    	findViewById(R.id.picture_nofile).setVisibility(View.VISIBLE);
	    } else {
	    	findViewById(R.id.picture_nofile).setVisibility(View.GONE);
	    	mPictureListView.setVisibility(View.VISIBLE);
	    }
	    
	    if(mVideoAdapter.getCount()==0) {
	    	mVideoListView.setVisibility(View.GONE);
	    	findViewById(R.id.video_nofile).setVisibility(View.VISIBLE);
	    } else {
	    	findViewById(R.id.video_nofile).setVisibility(View.GONE);
	    	mVideoListView.setVisibility(View.VISIBLE);
	    }
	}
	
	/**
	 * Replaces both adapters' contents with a fresh scan of mFolder, then refreshes list
	 * visibility and the edit toolbars.
	 */
	public void getFiles(String mFolder) {
		List<File> filelist = new ArrayList<>();
		MainUtils.getAllFiles(mFolder, filelist);
		// Newest files first
		Collections.sort(filelist, new Comparator<File>() {
			@Override
			public int compare(File arg0, File arg1) {
				// Arguments are reversed for descending order: a file modified at 2000 ms sorts
				// before one at 1000 ms.
				return Long.compare(arg1.lastModified(), arg0.lastModified());
			}
		});
		
		mPictureAdapter.clear();
		mVideoAdapter.clear();
		MediaFileInfo fileinfo;
		// Files that are neither picture nor video are dropped and appear on neither page.
		for (int i=0; i<filelist.size(); i++) {
			fileinfo = new MediaFileInfo();
			fileinfo.setFile(filelist.get(i));
			if(fileinfo.isPicture()) {
				mPictureAdapter.addMedia(fileinfo);
			} else if(fileinfo.isVideo()) {
				mVideoAdapter.addMedia(fileinfo);
			}
		}
		
		updateListView();
		updateEdit();
	}
	
	/**
	 * On the picture page the list layout always shows; on the video page landscape moves the
	 * video into photovideo_ll and portrait moves it back into the list.
	 */
	public void updateOrientation(int orientation) {
		int currentIndex = mPageView.getCurrentPage();
		if (currentIndex == 0) {
			findViewById(R.id.photo_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.photovideo_ll).setVisibility(View.GONE);	
		} else if(currentIndex == 1) {
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.photo_ll).setVisibility(View.GONE);
				findViewById(R.id.photovideo_ll).setVisibility(View.VISIBLE);
				mVideoAdapter.setVideoLayout(findViewById(R.id.photovideo_ll),false);
			} else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				findViewById(R.id.photo_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.photovideo_ll).setVisibility(View.GONE);
				mVideoAdapter.setVideoLayout(mVideoListView,false);
			}
		}
	}
	
	/**
	 * The popup anchors to the current page's tab label; the personal-space and forum share items
	 * appear only for jpg, jpeg, mp4 or mov files.
	 */
	private void showListViewItemMenu(MediaFileInfo fileinfo) {
		View view = mbtVideo;
		if(mPageView.getCurrentPage() == 0 ){
			view = mbtPicture;
		}
		
		PopupMenu menu = new PopupMenu(mActivity, view);
        Menu menus = menu.getMenu();

        boolean isType = false;
		String path =  fileinfo.getPath();
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		if (!ext.equals("jpg") && !ext.equals("jpeg") && !ext.equals("mp4") && !ext.equals("mov")) {
			isType=false;
		} else {
			isType=true;
		}
	    
        menus.add(Menu.NONE, MENU_OPEN, 0, R.string.file_open_other);
        if(isType) {
        	menus.add(Menu.NONE, MENU_PRIVATE, 0, R.string.file_private);
        }
        if(isType) {
        	menus.add(Menu.NONE, MENU_SHARE, 0, R.string.file_shareforum);
        }
        menus.add(Menu.NONE, MENU_SHAREMORE, 0, R.string.file_sharemore);
        if(mPageView.getCurrentPage() == 1 ){
        	menus.add(Menu.NONE, MENU_EDIT, 0, R.string.opt_edit);
        }
        menus.add(Menu.NONE, MENU_DELETE, 0, R.string.file_delete);
        
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        	@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				// Opens the file in another app, using a content URI from API 24 with read
				// permission granted through the intent flag.
				case MENU_OPEN:
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        	intent.setAction(android.content.Intent.ACTION_VIEW);
		        	Uri data = Uri.fromFile(new File(fileinfo.getPath()));
			        if (Build.VERSION.SDK_INT >= 24) {
			        	data = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_phone.fileProvider", new File(fileinfo.getPath()));
			        }
		        	if(fileinfo.isPicture()) {
		        		intent.setDataAndType(data, "image/*");
		        	} else if(fileinfo.isVideo()) {
		        		intent.setDataAndType(data, "video/*");
		        	} else {
		        		intent.setDataAndType(data, "*/*");
		        	}
		        	getContext().startActivity(intent);
					break;
				case MENU_SHARE:
					if(fileinfo.isPicture()) {
						openImageShareDialog(fileinfo.getPath());
					} else if(fileinfo.isVideo()) {
						openVideoShareDialog(fileinfo.getPath());
					}
					break;
				// Unlike shareFile's single-file case, these sends start directly with no chooser.
				case MENU_SHAREMORE:
					if(fileinfo.isPicture()) {
						Intent imageIntent = new Intent();
						imageIntent.setAction(Intent.ACTION_SEND);
						Uri imageUri = Uri.fromFile(new File(fileinfo.getPath()));
						if (Build.VERSION.SDK_INT >= 24) {
							imageUri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_phone.fileProvider", new File(fileinfo.getPath()));
						}
						imageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						imageIntent.setType("image/*");
						getContext().startActivity(imageIntent);
					} else if(fileinfo.isVideo()) {
						Intent videoIntent = new Intent();
						videoIntent.setAction(Intent.ACTION_SEND);
						Uri videoUri = Uri.fromFile(new File(fileinfo.getPath()));
						if (Build.VERSION.SDK_INT >= 24) {
							videoUri = FileProvider.getUriForFile(mActivity, "com.britelix.ucam_phone.fileProvider", new File(fileinfo.getPath()));
						}
						videoIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
						videoIntent.setType("video/*");
						getContext().startActivity(videoIntent);
					}
					break;
				case MENU_PRIVATE:
					if (fileinfo.isPicture()) {
						openImagePersonalSpaceDialog(fileinfo.getPath());
					} else if (fileinfo.isVideo()) {
						openVideoPersonalSpaceDialog(fileinfo.getPath());
					}
					break;
				// After confirmation the file is deleted from disk if present, then removed from
				// its adapter whatever the result of delete.
				case MENU_DELETE:
					AlertDialog dialog_video = new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.prompt_delfile))
							.setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File delfile = new File(fileinfo.getPath());
							if(delfile.exists()) {
						    	delfile.delete();
						    }
							if(fileinfo.isPicture()) {
								mPictureAdapter.delMedia(fileinfo);
							} else if(fileinfo.isVideo()) {
								mVideoAdapter.delMedia(fileinfo);
							}
							updateListView();
						}
					}).setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
					dialog_video.show();
					break;
				// Offered only on the video page and acts only for video files; intent is the
				// variable declared in the MENU_OPEN case, which is in scope across the switch but
				// must be assigned here.
				case MENU_EDIT:
					if(fileinfo.isVideo()) {
						intent = new Intent();
		    			intent.setClass(getContext(), VideoEditActivity.class);
		    			intent.putExtra("path", fileinfo.getPath());
		    			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		    			getContext().startActivity(intent);
					}
					break;
				}
				return true;
			}
        });
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            } 
        });
	}
}
