/*
 * Shows a user's cloud space: a storage-usage header and a paged grid of the user's posts, with
 * pull-to-refresh, load-more, a multi-select delete mode, per-post download, delete and visibility
 * changes, and a landscape layout that hides everything but the video area. onCreate reads the
 * "userinfo" extra, draws the usage header and calls getData(1). Each network call runs on
 * HttpUtils.sThreadPool or a new thread and posts its result back through mHandler, so views and
 * adapters are only touched on the main thread. State shared across these calls is m_CurPage, the
 * busy flags mbGetData and mbGetUserInfo, the single reusable mPopDialog and mProgressDialog.
 * After a delete, the list is reloaded from page 1 when it is empty, and getUser_2 refreshes the
 * usage header.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as click listener for the title bar, the edit bar and adapter item buttons, and as
 * the refresh listener of the MaterialRefreshLayout; item buttons carry their adapter position as
 * the view tag.
 */
public class AppCloudSpaceActivity extends Activity implements OnClickListener,MaterialRefreshListener{
	//用户信息
	private ForumUserInfo mUserInfo;
	//刷新界面
	private MaterialRefreshLayout mMaterialRefreshLayout;
	//数据列表展示
	private ListView mListView=null;
	/**
	 * Adapter for the list layout; it is only created and used when mListView is non-null, and
	 * every list branch in this class checks mListView first.
	 */
	private AppCloudDataListAdapter mForumListAdapter = null;
	/**
	 * Grid of posts used when mListView is null; the grid adapter also owns edit mode and the
	 * checked-item list.
	 */
	private GridView mGridView=null;
	private AppCloudDataGridAdapter mForumGridAdapter = null;
	//列表项弹出菜单
	private static final int MENU_OPEN = 1;
	private static final int MENU_DOWN = 2;
	private static final int MENU_DELETE=3;
	//刷新数据用到的参数
	private ProgressDialog mProgressDialog;
	/**
	 * One-based page number sent to the server; incremented by load-more, reset by refresh, and
	 * stepped back by one when a request returns code 0.
	 */
	private int m_CurPage = 1;
	private AlertDialog mPopDialog=null;
	/**
	 * True while getUser_2 has a request in flight, so repeated calls are ignored until it
	 * finishes.
	 */
	private boolean mbGetUserInfo=false;
	/**
	 * Created on the thread that builds the activity, so runnables posted here from worker threads
	 * run on the main thread; handleMessage is empty because only post and postDelayed are used.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	/**
	 * True from the start of getData until its main-thread callback finishes, blocking overlapping
	 * refresh and load-more requests.
	 */
	private boolean mbGetData=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A custom title feature has to be requested before super.onCreate and setContentView,
		// otherwise the window rejects it; the title layout is then installed with setFeatureInt
		// after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudspace);
        getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE,R.layout.app_title);
        ActivityManager.get().addActivity(this);
        
        // From API 21 the status bar is painted white; from API 23 the light-status-bar flag
        // switches its icons to dark so they stay visible on white.
        if(android.os.Build.VERSION.SDK_INT>=21){      
        	Window window=this.getWindow();      
        	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);      
        	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);      
        	window.setStatusBarColor(0xffffffff);  //白色
        	
        	//用系统的StatusBar 改变字体的颜色
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {   
        		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR  );
        	} 
        }  
        
        findViewById(R.id.app_back).setOnClickListener(this);

        ImageView appmenu=(ImageView)findViewById(R.id.app_menu);
        appmenu.setImageResource(R.drawable.ic_photo_edit);
        appmenu.setOnClickListener(this);
        
		//标题
		TextView appTitle=(TextView)findViewById(R.id.app_title);
		appTitle.setText(R.string.forum_user_cloudspace);
        
        mMaterialRefreshLayout=(MaterialRefreshLayout)findViewById(R.id.cloud_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);
        
        // The list branch is taken only when mListView is non-null; otherwise the grid is wired
        // up, and the activity closes if the layout has no grid either.
        mGridView = (GridView) findViewById(R.id.cloud_gridview);
        if(mListView!=null){
	        mForumListAdapter = new AppCloudDataListAdapter(this); 
			mForumListAdapter.setOnClickListener(this);
	        mListView.setAdapter(mForumListAdapter);
	    	// When scrolling stops, playback is stopped if the playing row has scrolled outside
	    	// the visible range; for example, with rows 4 to 9 visible and row 2 playing, row 2 is
	    	// stopped.
	    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	            public void onScrollStateChanged(AbsListView view, int scrollState) {   
	            	if(scrollState == SCROLL_STATE_IDLE){   
	                	int start,end;
	                	start=view.getFirstVisiblePosition();
	                	end=view.getLastVisiblePosition();
	                	long pos=mForumListAdapter.getPlayPosition();
	                	if((pos<start || pos>end) && mForumListAdapter.isPlay()){
	                		mForumListAdapter.stopPlay();
	                	}
		            } 
	            }    
		        public void onScroll(AbsListView view, int firstVisibleItem,    
		                             int visibleItemCount, int totalItemCount) {    
		        }    
		    }); 
        }else{
        	if(mGridView==null){
        		finish();
        		return;
        	}
	        mForumGridAdapter= new AppCloudDataGridAdapter(this); 
	        mGridView.setAdapter(mForumGridAdapter);
	        // A tap toggles the item's check mark in edit mode; otherwise it opens the detail
	        // screen with request code 1, which onActivityResult handles.
	        mGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ForumDataInfo item=(ForumDataInfo)mForumGridAdapter.getItem(position);					
					if(item==null) return;
					if(mForumGridAdapter.isEdit()){
						item.mbCheck = !item.mbCheck;
						mForumGridAdapter.notifyDataSetChanged();
					}else{
						Intent i = new Intent();
						i.setClass(AppCloudSpaceActivity.this, AppCloudDetaileActivity.class);
						i.putExtra("info", item);
						i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivityForResult(i,1);
					}	
				}
	        });
	        mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					ForumDataInfo item=(ForumDataInfo)mForumGridAdapter.getItem(position);					
					if(item==null) return false;
					// MENU_OPEN is passed as the popup type here, which is the value 1 that builds
					// the open/download/delete menu.
					showPopupMenu(view,item,MENU_OPEN);					
					return true;
				}
			});
	        findViewById(R.id.opt_video_select).setOnClickListener(this);
	        findViewById(R.id.opt_video_del).setOnClickListener(this);
        }
    	
        // Without an intent or a serializable "userinfo" extra there is nothing to show, so the
        // activity finishes before any view is filled.
        Intent i=getIntent();
        if(i==null){
			finish();
			return;
        }
        mUserInfo=(ForumUserInfo)i.getSerializableExtra("userinfo");
        if(mUserInfo==null){
			finish();
			return;
        }
        
		ImageView imgHead=(ImageView)findViewById(R.id.user_icon);       
		// The avatar is decoded from the path ForumUserInfo reports, scaled to 128x128; when
		// decoding fails the layout's default image stays.
		Bitmap bm=BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
		if(bm!=null){
			imgHead.setImageBitmap(bm);
		}
		TextView labUser_Name=(TextView)findViewById(R.id.user_name);
		labUser_Name.setText(mUserInfo.mUserName);
		
		findViewById(R.id.user_update_cloudspace).setOnClickListener(this);
        
		// Used size defaults to 0 and total size to 50 MB (52428800 bytes); a missing or literal
		// "null" string leaves the default in place.
		double mused=0;//已使用空间，单位：字节
		double msize=50*1024*1024;//总空间
		if(!TextUtils.isEmpty(mUserInfo.mUsedSize) && (!"null".equals(mUserInfo.mUsedSize))){
			mused=Double.valueOf(mUserInfo.mUsedSize);
			// A used value below 20 is taken as megabytes and converted to bytes; for example
			// "3.5" becomes 3.5*1048576 = 3670016 bytes, while "2048" stays 2048 bytes.
			if(mused<20){
				mused=mused*1024*1024;
			}
		}
		if(!TextUtils.isEmpty(mUserInfo.mVolumeSize) && (!"null".equals(mUserInfo.mVolumeSize))){
			msize=Double.valueOf(mUserInfo.mVolumeSize);
		}
		TextView labUser_Used=(TextView)findViewById(R.id.user_used);
		labUser_Used.setText(this.getString(R.string.forum_used_cloudspace)+":"
				+TabUserFragment.formatDataSize(mused)+"/"+TabUserFragment.formatDataSize(msize));
		// When usage exceeds the quota a long toast warns that the cloud space is full; the header
		// is still drawn.
		if(mused>msize){
			Toast.makeText(AppCloudSpaceActivity.this, R.string.forum_cloud_full, Toast.LENGTH_LONG).show();
		}
		ProgressBar barProgress = (ProgressBar)findViewById(R.id.user_used_progress);
		barProgress.setMax(100);
		// Progress is a percentage of the quota; 10 MB used of the 50 MB default gives
		// 10485760*100/52428800 = 20. A zero or negative quota shows 0 instead of dividing by it.
		if(msize>0){
			barProgress.setProgress((int)(mused*100/msize));
		}else{
			barProgress.setProgress(0);
		}
		
		// The first page is loaded as soon as the header is drawn; the refresh and load-more
		// callbacks drive later pages.
		m_CurPage = 1;
		getData(m_CurPage);
	}
	
	/**
	 * On API 25 and below, any system font scale above 1.0 is reset to 1.0 on every resource
	 * lookup so layouts keep their designed text size.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();  
		Configuration config=res.getConfiguration();
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1){
			if(config.fontScale>1.0f){
				config.fontScale=1.0f;
				res.updateConfiguration(config,res.getDisplayMetrics());
			}
		}
		return res;
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25 the same clamp is done once, by attaching a context built from a
		// configuration whose fontScale is forced to 1.0.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1){
			Configuration fontScaleConfig = newBase.getResources().getConfiguration();
			fontScaleConfig.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(fontScaleConfig));
		}else{
			super.attachBaseContext(newBase);
		}
	}
	   
	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before the window goes away, since a dialog still
		// showing on a destroyed activity's window leaks it.
		hideProgressDialog();
		super.onDestroy(); 
		ActivityManager.get().finishActivity(this);
	}
	/**
	 * Leaving the screen stops list playback, exits grid edit mode with its action bar hidden, and
	 * closes any open confirmation dialog so it is not shown again on return.
	 */
	@Override
	protected void onPause() {	
		super.onPause();
		if(mListView!=null)
			mForumListAdapter.stopPlay();
		if(mGridView!=null){
			mForumGridAdapter.setEdit(false);
			findViewById(R.id.opt_video).setVisibility(View.GONE);
		}
    	if(mPopDialog!=null && mPopDialog.isShowing()){
    		mPopDialog.dismiss();
    		mPopDialog=null;
    	}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Looks up the platform's internal title_container id through reflection and returns that
	 * view, or null when the class, field or view is not present.
	 */
	private View getTitleContainerView(){
		Class<?> R_idClass = null;
		Field title_container=null;
		Object ob=null;
		View view=null;
		try {
			R_idClass = Class.forName("com.android.internal.R$id");
			if(R_idClass!=null){
				title_container = R_idClass.getField("title_container");
				if(title_container!=null){
					ob=title_container.get(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(ob!=null){
			int id=((Integer)ob).intValue();
			view=findViewById(id);
		}
		return view;
	}
		
	/**
	 * Landscape goes fullscreen and shows only the video area, hiding title, usage header and
	 * grid; portrait restores those sections and hides the video area.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// The platform title container is hidden separately because the custom title is not
			// part of this activity's content layout.
			View view=getTitleContainerView();
			if(view!=null){
				view.setVisibility(View.GONE);
			}
			findViewById(R.id.cloudtitle_ll).setVisibility(View.GONE);
			findViewById(R.id.cloudupdate_ll).setVisibility(View.GONE);
			findViewById(R.id.cloudview_ll).setVisibility(View.GONE);	
			findViewById(R.id.cloudvideo_ll).setVisibility(View.VISIBLE);				
			if(mListView!=null)
				mForumListAdapter.setVideoLayout(findViewById(R.id.cloudvideo_ll),false);
		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
			// Clearing the fullscreen flag brings the status bar back before the title and content
			// sections are shown again.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View view=getTitleContainerView();
			if(view!=null){
				view.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.cloudtitle_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.cloudupdate_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.cloudview_ll).setVisibility(View.VISIBLE);	
			findViewById(R.id.cloudvideo_ll).setVisibility(View.GONE);
		}
	}
	
    @Override  
    public void onBackPressed() {  //横屏时先返回竖屏，竖屏时才返回上一个界面
    	// Requesting portrait triggers onConfigurationChanged, which restores the normal layout;
    	// only in portrait does back leave the activity.
    	int orientation=getResources().getConfiguration().orientation;
    	if(orientation==Configuration.ORIENTATION_LANDSCAPE){
    		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    
    	}else{
    		super.onBackPressed();    		
    	}
    }	
	/**
	 * Dispatches on the clicked view id; the item-level buttons read their adapter position from
	 * the view tag and look the post up in whichever adapter is active.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		default:
			break;
		// The title menu button toggles grid edit mode, and the select/delete action bar is shown
		// exactly while edit mode is on.
		case R.id.app_menu:
			if(mGridView!=null){
				if(mForumGridAdapter.isEdit()){
					mForumGridAdapter.setEdit(false);
					findViewById(R.id.opt_video).setVisibility(View.GONE);	
				}else{
					mForumGridAdapter.setEdit(true);
					findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
				}
			}
			break;
		// Multi-delete needs a network and at least one checked post; edit mode is left before the
		// confirmation dialog appears, while the checked ids are captured first in list.
		case R.id.opt_video_del:
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(AppCloudSpaceActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();   
				return;
			}
			if(mGridView!=null){
				final ArrayList<String> list=mForumGridAdapter.getCheckList();
				if(list.size()<1){
					break;
				} 
				mForumGridAdapter.setEdit(false);
				findViewById(R.id.opt_video).setVisibility(View.GONE);	
				
				if(mPopDialog!=null && mPopDialog.isShowing()){
					mPopDialog.dismiss();
					mPopDialog=null;
				}
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.message_dialog, null);
				TextView t_title=(TextView)view.findViewById(R.id.dialog_title);
				TextView t_msg=(TextView)view.findViewById(R.id.dialog_msg);
				TextView bt1=(TextView)view.findViewById(R.id.dialog_bt1);
				TextView bt2=(TextView)view.findViewById(R.id.dialog_bt2);
				
				bt1.setText(R.string.prompt_cancel);
				bt2.setText(R.string.prompt_yes);
				t_title.setText(R.string.prompt_tishi);
				t_msg.setText(R.string.forum_delpostworks);
				
				bt1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopDialog.dismiss();
					}
				});			
				bt2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The progress dialog shows for the 500 ms delay; removePostDataList only
						// schedules the requests, so the dialog is hidden right after they are
						// queued.
						mPopDialog.dismiss();
						showProgressDialog();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								removePostDataList(list);
								hideProgressDialog();
							}
						},500);
					}
				});	
				// show() runs the dialog's own setup first, so the custom view set afterwards
				// replaces the default AlertDialog layout.
				mPopDialog = new AlertDialog.Builder(this).create();
				mPopDialog.show();
				mPopDialog.setContentView(view);
				 
				WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes(); 
				// The dialog is sized to seven eighths of the screen width, for example 945 px on
				// a 1080 px wide screen, with height fitted to content.
				params.width = getResources().getDisplayMetrics().widthPixels*7/8; 
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;  
				mPopDialog.getWindow().setAttributes(params);
			}
			break;
		case R.id.opt_video_select:
			if(mGridView!=null){
				mForumGridAdapter.selectAll();
			}
			break;
		// Opens the storage upgrade screen for the displayed user's id.
		case R.id.user_update_cloudspace:
			Intent i = new Intent();
			i.setClass(AppCloudSpaceActivity.this, AppCloudUpdateSpaceActivity.class);
			i.putExtra("userid", mUserInfo.mUserID);
			i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(i);
			break;		
		case R.id.app_back: 
			onBackPressed(); //返回上个界面
			break;
		// Single-post delete via the item's delete button; the tag must hold an Integer position,
		// and a missing tag or item ends the click silently.
		case R.id.user_del:
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(AppCloudSpaceActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();    
				return;
			}
			Object posData=v.getTag();
			if(posData==null) return;
			int pos=(Integer)posData;
			ForumDataInfo itemInfo=(mListView!=null)?(ForumDataInfo)(mForumListAdapter.getItem(pos)):(ForumDataInfo)(mForumGridAdapter.getItem(pos));
			if(itemInfo==null) return;
			deletePost(itemInfo);
			break;
		// The item's option button shows the download-only menu (type 0).
		case R.id.user_opt:
			{
				if(!WiFiManager.isNetworkAvailable(this)){
					Toast.makeText(AppCloudSpaceActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();    
					return;
				}
				Object optData=v.getTag();
				if(optData==null) return;
				int optPos=(Integer)optData;
				ForumDataInfo optInfo =(mListView!=null)?(ForumDataInfo)(mForumListAdapter.getItem(optPos)):(ForumDataInfo)(mForumGridAdapter.getItem(optPos));
				if(optInfo==null) return;
				showPopupMenu(v,optInfo,0);
			}				
			break;
		// Toggles a post between private and published after a confirmation dialog whose text
		// depends on the current status and on video versus picture.
		case R.id.user_fabu:
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(AppCloudSpaceActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();    
				return;
			}
			Object postData=v.getTag();
			if(postData==null) return;
			int pos_post=(Integer)postData;
			final ForumDataInfo info =(mListView!=null)?(ForumDataInfo)(mForumListAdapter.getItem(pos_post)):(ForumDataInfo)(mForumGridAdapter.getItem(pos_post));
			if(info==null) return;
			
			if(mPopDialog!=null && mPopDialog.isShowing()){
				mPopDialog.dismiss();
				mPopDialog=null;
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View vi = inflater.inflate(R.layout.dialog_inputname, null);
			TextView t_title=(TextView)vi.findViewById(R.id.dialog_title);
			TextView t_msg=(TextView)vi.findViewById(R.id.dialog_msg);
			final EditText etinputname=(EditText)vi.findViewById(R.id.input_name);
			TextView bt1=(TextView)vi.findViewById(R.id.dialog_bt1);
			TextView bt2=(TextView)vi.findViewById(R.id.dialog_bt2);
			bt1.setText(R.string.prompt_cancel);
			bt2.setText(R.string.prompt_yes);
			etinputname.setHint(R.string.share_hint);
			// For a private post the dialog offers publishing and pre-fills the caption unless it
			// is empty or the placeholder "空"; for a published post the caption field is hidden.
			if("private".equals(info.mPostStatus)){
				t_title.setText(R.string.file_switch_public);
				if(!TextUtils.isEmpty(info.mContent)&&!"空".equals(info.mContent)){
					etinputname.setText(info.mContent);
				}
				if(info.mbVideo){
					t_msg.setText(R.string.forum_fabuvideo);
				}else{
					t_msg.setText(R.string.forum_fabupic);
				}
			}else{
				etinputname.setVisibility(View.GONE);
				t_title.setText(R.string.file_switch_private);
				if(info.mbVideo){
					t_msg.setText(R.string.forum_canclefabupostvideo);
				}else{
					t_msg.setText(R.string.forum_canclefabupostpic);		
				}
			}
			
			
			bt1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopDialog.dismiss();
				}
			});			
			// The choice is made from the status read when the dialog was built: private posts are
			// published with the typed caption, others are made private with an empty caption.
			bt2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if("private".equals(info.mPostStatus)){//如果原来是不可见，点击按钮后则可见
						setPrivateOrOpen(info.mID,true,etinputname.getText().toString());
					}else{//如果原来是可见，点击按钮后则不可见
						setPrivateOrOpen(info.mID,false,"");
					}
					mPopDialog.dismiss();				
				}
			});	
			mPopDialog = new AlertDialog.Builder(this).create();
			mPopDialog.show();
			mPopDialog.setContentView(vi);
			 
			// Clearing FLAG_ALT_FOCUSABLE_IM lets the caption EditText inside the AlertDialog
			// receive focus and the soft keyboard.
			mPopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			
			WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes(); 
			params.width = getResources().getDisplayMetrics().widthPixels*7/8; 
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;  
			mPopDialog.getWindow().setAttributes(params);  
			break;
		// Tapping the item body plays a video in place when the list layout is used, or opens an
		// image in ImageBrowseActivity by its data URL.
		case R.id.user_forum_ll:
			if(!WiFiManager.isNetworkAvailable(this)){
				Toast.makeText(AppCloudSpaceActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();    
				return;
			}
			posData=v.getTag();
			if(posData==null) return;
			pos=(Integer)posData;
			itemInfo =(mListView!=null)?(ForumDataInfo)mForumListAdapter.getItem(pos):(ForumDataInfo)mForumGridAdapter.getItem(pos);
			if(itemInfo==null) return;
			if(itemInfo.isVideo()){
				if(mListView!=null)
					mForumListAdapter.startPaly(mListView,pos);
			}else{
				Intent intent = new Intent();
				intent.setClass(this, ImageBrowseActivity.class);
				intent.putExtra("url", itemInfo.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);	
			}
			break;
		}
	}
	/**
	 * Builds a yes/cancel dialog whose message names a video or a picture, and on yes sends the
	 * delete request through removePostData; any earlier dialog is closed first so mPopDialog
	 * holds only one.
	 */
	private void deletePost(final ForumDataInfo info){
		if(mPopDialog!=null && mPopDialog.isShowing()){
			mPopDialog.dismiss();
			mPopDialog=null;
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.message_dialog, null);
		TextView t_title=(TextView)view.findViewById(R.id.dialog_title);
		TextView t_msg=(TextView)view.findViewById(R.id.dialog_msg);
		TextView bt1=(TextView)view.findViewById(R.id.dialog_bt1);
		TextView bt2=(TextView)view.findViewById(R.id.dialog_bt2);
		
		bt1.setText(R.string.prompt_cancel);
		bt2.setText(R.string.prompt_yes);
		t_title.setText(R.string.prompt_tishi);
		if(info.mbVideo){
			t_msg.setText(R.string.forum_delpostvideo);
		}else{
			t_msg.setText(R.string.forum_delpostpic);	
		}
		bt1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});			
		bt2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removePostData(info.mID);
				mPopDialog.dismiss();				
			}
		});	
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		 
		WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes(); 
		params.width = getResources().getDisplayMetrics().widthPixels*7/8; 
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		mPopDialog.getWindow().setAttributes(params);    	
	}
	/**
	 * Type 0 builds a one-item download menu, type 1 adds open and delete; any other type shows an
	 * empty menu.
	 */
	private void showPopupMenu(View view,final ForumDataInfo info,int type) {
        PopupMenu popupMenu = new PopupMenu(this, view);  
        Menu menu = popupMenu.getMenu();  
        if(type==0){
        	menu.add(0, MENU_DOWN, 0, R.string.file_down);
        }
        if(type==1){
        	menu.add(0, MENU_OPEN, 0, R.string.file_open);
        	menu.add(0, MENU_DOWN, 0, R.string.file_down);
        	menu.add(1, MENU_DELETE, 0, R.string.file_delete);
        }
        // The listener is attached after show(); it still fires because item clicks only happen
        // after the menu is on screen.
        popupMenu.show();     
        popupMenu.setOnMenuItemClickListener(new  PopupMenu.OnMenuItemClickListener() {  
            @Override  
            public  boolean onMenuItemClick(MenuItem item) {
            	int menuId=item.getItemId();
                switch (menuId) {  
                case MENU_OPEN:  
        			Intent i = new Intent();
        			i.setClass(AppCloudSpaceActivity.this, AppCloudDetaileActivity.class);
        			i.putExtra("info", info);
        			i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivityForResult(i,1);
                    break;  
                case MENU_DOWN:  
                	downFile(info);
                    break;  
                case MENU_DELETE:  
                	deletePost(info);
                    break;  
                }  
                return  true;  
            }  
        });  
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {  
            @Override  
            public void onDismiss(PopupMenu menu) {  
                     
            }  
        }); 
	}
    /**
     * Sends the new visibility for one post and toasts the server's "msg" on the main thread; with
     * no usable reply the toast text is empty. The local item is updated only on code 1 and only
     * in the list adapter.
     */
    public void setPrivateOrOpen(final String postid,final boolean bpublic,final String content){
    	HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
		        String url="https://sns.cloudspace.example/api/new/update-post-status.php";
		        Map<String,String>paramsap=new HashMap<String, String>();
		        /**
		         * username
		         * usertoken
		         * post_id
		         * post_status = private/publish
		         * 
		         * post_content=
		         */
				paramsap.put("username", AppPreference.get().getUserName());
				paramsap.put("usertoken", AppPreference.get().getUserToken());	
		        paramsap.put("post_id", postid);
		        // The server expects "publish" or "private" as the status value.
		        paramsap.put("post_status", bpublic?"publish":"private");
		        paramsap.put("post_content", content);
		        String result=HttpUtils.submitText(url, paramsap);
		        String msg="";
		        int code=0;
		        // Replies of four characters or fewer are treated as no reply, leaving code at 0;
		        // a JSON error keeps whatever was parsed before it.
		        if(!TextUtils.isEmpty(result) && result.length()>4){
		        	try {
			        	JSONObject jsonObj = new JSONObject(result);		        	
			        	code=jsonObj.optInt ("code");
			        	msg=jsonObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
				final int fcode=code;
				final String fmsg=msg;
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(fcode==1 && mListView!=null){
							mForumListAdapter.updatePrivteOpen(postid,bpublic);
						}
				        Toast.makeText(AppCloudSpaceActivity.this, fmsg, Toast.LENGTH_SHORT).show();	
					}
				});
			}
		});
    }
	/**
	 * Downloads a post's file into MainUtils.MEDIA_FOLDER on a new thread, showing the progress
	 * dialog meanwhile and reporting success or failure by toast.
	 */
	private void downFile(final ForumDataInfo info){
		new Thread(){
		public void run() {
			final String url=info.getDataUrl();
			if(TextUtils.isEmpty(url)){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppCloudSpaceActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();    		
					}
				});
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
			        showProgressDialog();
				}
			});
			// The name falls back to "down" plus the URL's hash; it is replaced by the text after
			// the last slash only when that text is non-empty, not "." or "..", and has no
			// separator. For example ".../clips/a.mp4" gives "a.mp4", while a URL ending in "/"
			// keeps the hash name.
			String name="down"+url.hashCode();
			int pos=url.lastIndexOf("/");
			if(pos>0){
				String sname=url.substring(pos+1);
				if(sname.length()>0 && !".".equals(sname) && !"..".equals(sname)
						&& sname.indexOf(File.separatorChar)<0){
					name=sname;
				}
			}
			String fname=MainUtils.MEDIA_FOLDER+File.separator+name;
			final File file=new File(fname);
			// An existing file with the same name is removed first so the download writes a fresh
			// copy.
			if(file.exists()){
				file.delete();
			}
			final boolean bsuc=HttpUtils.downFile(AppCloudSpaceActivity.this,url,fname);
			// The photo-update broadcast is sent whether or not the download succeeded, then the
			// progress dialog is hidden and the result toasted.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
			        //更新相册
			        Intent i = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");   
			        sendBroadcast(i);  
			        hideProgressDialog();
	        		if(bsuc)
		        		Toast.makeText(AppCloudSpaceActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();    
			        else
		        		Toast.makeText(AppCloudSpaceActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();    		
				}
			});
		}}.start();
	}
	/**
	 * Reuses the existing dialog when one exists; it is made non-cancelable so back cannot dismiss
	 * it while work is pending.
	 */
	private void showProgressDialog() {
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(this.getText(R.string.prompt_loading));
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	private void hideProgressDialog(){
		if(mProgressDialog==null)return;
		if(mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
		// The field is cleared so the next showProgressDialog builds a new dialog.
		mProgressDialog=null;
	}
	/**
	 * Parses a user-info reply into a ForumUserInfo whose id is the logged-in user's id. Input
	 * that is empty or shorter than five characters returns null, and so does a JSON error on a
	 * required field such as author_name or author_avatar.
	 */
	public ForumUserInfo getUserFormJson(String jsonText){
    	if(TextUtils.isEmpty(jsonText) || jsonText.length() < 5){
    		return null;
    	}
    	ForumUserInfo info=null;
        try {
        	info=new ForumUserInfo();
       	    String userid=AppPreference.get().getUserId();
        	info.mUserID=userid;
           	JSONObject jsonObj = new JSONObject(jsonText);  		
           	info.mUserName = jsonObj.getString("author_name");
           	String sicon=jsonObj.getString("author_avatar");
           	// Every "https" in the avatar URL becomes "http" before it is stored; an empty avatar
           	// string leaves the image unset.
           	if(!sicon.isEmpty()){
           		if(sicon.startsWith("https"))
           			sicon=sicon.replace("https","http");
           		info.setUserImageUrl(this,sicon);
           	}

           	// Each counter is parsed separately and falls back to 0 on any failure, so one bad
           	// number does not discard the whole record.
           	try{
           		info.mPostNum=Integer.valueOf(jsonObj.getString("post_number"));
           	}catch(Exception e){
           		info.mPostNum=0;
           	}
           	try{
           		info.mFollowerNum=Integer.valueOf(jsonObj.getString("follower_number"));
           	}catch(Exception e){
           		info.mFollowerNum=0;
           	}
           	try{
           		info.mFollowingNum=Integer.valueOf(jsonObj.getString("following_number"));
           	}catch(Exception e){
           		info.mFollowingNum=0;
           	}
           	try{
           		info.mLikeNum=Integer.valueOf(jsonObj.getString("like_number"));
           	}catch(Exception e){
           		info.mLikeNum=0;
           	}
           	try{
           		info.mTipNum=Integer.valueOf(jsonObj.getString("tips_number"));
           	}catch(Exception e){
           		info.mTipNum=0;
           	}
           	
           	try{
           		info.mVolumeSize=jsonObj.getString("volume");
           	}catch(Exception e){
           		info.mVolumeSize="";
           	}
           	// Optional fields are read only when the key exists; a missing key leaves the field's
           	// existing value.
           	if(jsonObj.has("count_size")){
               	try{
               		info.mTotalSize=jsonObj.getString("count_size");
               	}catch(Exception e){
               		info.mVolumeSize="";
               	}
           	}
           	if(jsonObj.has("volume_id")){
               	try{
               		info.mVolumeID=jsonObj.getString("volume_id");
               	}catch(Exception e){
               		info.mVolumeID="";
               	}
           	}
           	if(jsonObj.has("volume_time")){
               	try{
               		info.mVolumeTime=jsonObj.getString("volume_time");
               	}catch(Exception e){
               		info.mVolumeTime="";
               	}
           	}
    		// current_size is read without its own fallback, so a failure here falls into the
    		// outer catch and the method returns null.
    		if(jsonObj.has("current_size")){
    			info.mUsedSize=jsonObj.getString("current_size");
    		}
           	try{
           		info.mWorksNum=Integer.valueOf(jsonObj.getString("post_public_number"));
           	}catch(Exception e){
           		info.mWorksNum=0;
           	}
           	try{
           		info.mCloudNum=Integer.valueOf(jsonObj.getString("post_private_number"));
           	}catch(Exception e){
           		info.mCloudNum=0;
           	}
        } catch (JSONException e) {
        	info=null;
            e.printStackTrace();
        }
        return info;
	}
	/**
	 * Refreshes the usage header from the server, falling back to the cached userinfo.json when
	 * the reply does not carry code 1; the header is left unchanged when neither yields a parsable
	 * record.
	 */
	public void getUser_2(){
		if(mbGetUserInfo) return;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// The flag is set inside the worker task and cleared after the UI update is
				// posted, not after it runs.
				mbGetUserInfo=true;
		        String url="http://sns.cloudspace.example/api/new/userinfo.php";
		        Map<String,String>param=new HashMap<String, String>();
           	    String userid=AppPreference.get().getUserId();
				param.put("author_id", userid);
										
		        String result=HttpUtils.submitText(url, param);
		        int code=0;//从服务器返回的数据
		        if(!TextUtils.isEmpty(result) && result.length()>4){
		        	try {
			        	JSONObject jsonObj = new JSONObject(result);		        	
			        	code=jsonObj.optInt ("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        final String jsonPath=MainUtils.getCachePath(AppCloudSpaceActivity.this)+"/userinfo.json";
		        final ForumUserInfo finalUserinfo;
				// A successful reply is cached before parsing so a later failed request can still
				// show the last known values.
				if(code==1){
		        	MainUtils.saveJsonText(jsonPath, result);
		        	finalUserinfo= getUserFormJson(result);
				}else{
		        	result=MainUtils.getJsonText(jsonPath);
		        	finalUserinfo= getUserFormJson(result);	        	
				}
		        
		        // Repeats the header calculation from onCreate with the refreshed record: sub-20
		        // used values are megabytes, quota defaults to 50 MB, and the bar shows a
		        // percentage.
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(finalUserinfo==null) return;
						mUserInfo=finalUserinfo;
						ImageView imgHead=(ImageView)findViewById(R.id.user_icon);       
						Bitmap bm=BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
						if(bm!=null){
							imgHead.setImageBitmap(bm);
						}
						TextView labUser_Name=(TextView)findViewById(R.id.user_name);
						labUser_Name.setText(mUserInfo.mUserName);
						
						double mused=0;//已使用空间
		        		double msize=50*1024*1024;//总空间
						if(!TextUtils.isEmpty(mUserInfo.mUsedSize) && (!"null".equals(mUserInfo.mUsedSize))){
							mused=Double.valueOf(mUserInfo.mUsedSize);
							if(mused<20){
								mused=mused*1024*1024;
							}
						}
						if(!TextUtils.isEmpty(mUserInfo.mVolumeSize) && (!"null".equals(mUserInfo.mVolumeSize))){
							msize=Double.valueOf(mUserInfo.mVolumeSize);
						}
						TextView labUser_Used=(TextView)findViewById(R.id.user_used);
						labUser_Used.setText(AppCloudSpaceActivity.this.getString(R.string.forum_used_cloudspace)+":"
								+TabUserFragment.formatDataSize(mused)+"/"+TabUserFragment.formatDataSize(msize));
						
						ProgressBar barProgress = (ProgressBar)findViewById(R.id.user_used_progress);
						barProgress.setMax(100);
						if(msize>0){
							barProgress.setProgress((int)(mused*100/msize));
						}else{
							barProgress.setProgress(0);
						}
						
					}
				});
		        mbGetUserInfo=false;
			}
		});
    }
	//刷新时，设置为不可选
	public void getData(final int page){
		// Only one page request runs at a time; edit mode is switched off on the main thread
		// before the request so checked items cannot refer to rows that are about to be replaced.
		if(mbGetData) return;
		mbGetData=true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mForumGridAdapter.setEdit(false);
				findViewById(R.id.opt_video).setVisibility(View.GONE);
			}
		});
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetData=true;
		        Map params = new HashMap();
		        String urlPath = "http://sns.cloudspace.example/api/new/post-user.php";

				// author_id is the displayed user and user_id the logged-in user; each page asks
				// for 20 cloud-space posts.
				params.put("author_id", mUserInfo.mUserID);
				String userID=AppPreference.get().getUserId();
				params.put("user_id", userID);
				params.put("page",""+page);//页码
				params.put("number","20");//每页条数
        		params.put("type", "cloudspace");//类型
		             
		        String result=HttpUtils.submitText(urlPath, params);
		                
		        final List<ForumDataInfo> list=new ArrayList<ForumDataInfo>();
		        int code=0;
		        // The reply is an object whose posts sit under keys "0" to "19"; reading stops at
		        // the first missing key, so a page holds at most 20 posts.
		        if(!TextUtils.isEmpty(result) && result.length()>4){
		        try {
		        	String log_id=AppPreference.get().getUserId();
		        	JSONObject jsonObj = new JSONObject(result);		        	
		        	code=jsonObj.optInt ("code");
		        	if(code==1){
		            	for(int i=0;i<20;++i){
		            		if(!jsonObj.has(""+i)){
		            			break;
		            		}
		            		JSONObject json=jsonObj.getJSONObject(""+i);
		            		if(json==null) break;
		            		ForumDataInfo info=new ForumDataInfo();
		               		info.mID=json.getString("post_id");
		            		info.mUserID=json.getString("author_id");	
				           	info.mUserName = json.getString("author_name");
				           	String sicon=json.getString("author_avatar");
				           	if(!sicon.isEmpty()){
				           		if(sicon.startsWith("https"))
				           			sicon=sicon.replace("https","http");
				           		info.setUserImageUrl(AppCloudSpaceActivity.this,sicon);
				           	}
				           	
				           	// Any post_type other than "video" is treated as a picture, which
				           	// selects the video_url/video_img or post_img/post_thum keys below.
				           	String sType=json.getString("post_type");
				           	if("video".equals(sType)){
				           		info.mbVideo=true;
				           	}else{
				           		info.mbVideo=false;				           		
				           	}
				           	info.mContent=json.getString("post_content");
            				String spnum=json.getString("comment_num");
            				String sPraiseNum=json.getString("like_num");
			               	try{
			               		info.mPostNum=Integer.valueOf(spnum);
			               	}catch(Exception e){
			               		info.mPostNum=0;
			               	}			               	
			               	try{
			               		info.mLikeNum=Integer.valueOf(sPraiseNum);
			               	}catch(Exception e){
			               		info.mLikeNum=0;
			               	}
				           	info.mLookNum=json.getString("post_views");
				           	info.mCity=json.getString("city");
				           	info.mPubTime=json.getString("post_time");
				           	if(info.mbVideo){
				            	String surl=json.getString("video_url");
				            	// Posts without a media URL are logged and skipped, so the page
				            	// can hold fewer items than the server sent.
				            	if(surl.isEmpty()){
				            		Log.e("Hz",info.mID+"  video url empty");
				            		continue;
				            	}
				            	if(surl.startsWith("https"))
				            		surl=surl.replace("https","http");
				            	info.setDataUrl(AppCloudSpaceActivity.this,surl);
				           		
				            	String spreurl=json.getString("video_img");
				            	if(!spreurl.isEmpty()){
					            	if(spreurl.startsWith("https"))
					            		spreurl=spreurl.replace("https","http");
				            		info.setThumbUrl(AppCloudSpaceActivity.this,spreurl);
				            	}
	        				}else{
			            		String surl=json.getString("post_img");
				            	if(surl.isEmpty()){
				            		Log.e("Hz",info.mID+"  picture url empty");
				            		continue;
				            	}
				            	if(surl.startsWith("https"))
				            		surl=surl.replace("https","http");
				            	info.setDataUrl(AppCloudSpaceActivity.this,surl);
				            	
				            	String spreurl=json.getString("post_thum");
				            	if(!spreurl.isEmpty()){
					            	if(spreurl.startsWith("https"))
					            		spreurl=spreurl.replace("https","http");
				            		info.setThumbUrl(AppCloudSpaceActivity.this,spreurl);
				            	}	            		
	        				}
		                	// mFollow is 200 when the logged-in user owns this cloud space and -1
		                	// otherwise.
		                	info.mFollow=-1;
		                	if(log_id.equals(mUserInfo.mUserID)){
		                		info.mFollow=200;
		                	}
		                	info.mShareUrl=json.getString("url");
		                	info.is_like=json.getString("is_like");
				           	// post_status is optional; without it the item keeps its default
				           	// status.
				           	if(json.has("post_status")){
				           		info.mPostStatus=json.getString("post_status");
				           	}
			               	
		            		list.add(info);
		            	}    
		        	}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        }
		        final int fcode=code;
		        // Results are applied on the main thread to whichever adapter is active; an empty
		        // page shows a "no data" toast and leaves the current items.
		        mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(mListView!=null){
							if(list!=null && list.size()>0){
								// The adapter is cleared before adding when the page is 1, 6, 11
								// and so on (m_CurPage%5==1), so page 6 replaces the items of
								// pages 1 to 5 instead of appending.
								if(m_CurPage==1)mForumListAdapter.clear();
								if(m_CurPage%5==1) mForumListAdapter.clear();
								mForumListAdapter.addForums(list);
							}else{
								Toast.makeText(AppCloudSpaceActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
							// Code 0 means the request failed or returned nothing usable, so the
							// page number steps back; for example a failed load-more to page 3
							// returns it to 2, never below 1.
							if(fcode==0){
								m_CurPage--;
								if(m_CurPage<1) m_CurPage=1;
							}
							// Load-more is enabled once the adapter holds more than one item.
							if(mForumListAdapter.getCount()>1)
								mMaterialRefreshLayout.setLoadMore(true);
							
							if(mForumListAdapter.getCount()>0){
								findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
							}else{
								findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
							}
						}else{
							if(list!=null && list.size()>0){
								if(m_CurPage==1)mForumGridAdapter.clear();
								if(m_CurPage%5==1) mForumGridAdapter.clear();
								mForumGridAdapter.addForums(list);
							}else{
								Toast.makeText(AppCloudSpaceActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
							}
							if(fcode==0){
								m_CurPage--;
								if(m_CurPage<1) m_CurPage=1;
							}
							if(mForumGridAdapter.getCount()>1)
								mMaterialRefreshLayout.setLoadMore(true);
							
							if(mForumGridAdapter.getCount()>0){
								findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
							}else{
								findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
							}
						}

						// Both refresh indicators are ended and the loading view hidden before
						// mbGetData is cleared, so a new request can start only after the UI has
						// settled.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						findViewById(R.id.cloudview_logining).setVisibility(View.GONE);
				        mbGetData=false;
					}
				});
			}
		});
	}
	/**
	 * Deletes each checked post with its own request, scheduled 500 ms apart, and removes each
	 * from the grid only when the server answers code 1.
	 */
	private void removePostDataList(ArrayList<String> list){
		// Computed before any request runs: true when every item in the grid was checked, which
		// decides the empty view and the reload below.
		boolean bempety=((mForumGridAdapter.getCount()-list.size())==0);
		for(int i=0;i<list.size();++i){
			final String postid=list.get(i);
			final Runnable task=new Runnable() {
				@Override
				public void run() {
			        //提交删除请求
			        String url="https://sns.cloudspace.example/api/new/delete-post.php";
			        Map<String,String>paramsap=new HashMap<String, String>();
			        /**
			         * username
			         * usertoken
			         * post_id
			         * 
			         */
					paramsap.put("username", AppPreference.get().getUserName());
					paramsap.put("usertoken", AppPreference.get().getUserToken());	
			        paramsap.put("post_id", postid);
			                
			        String result=HttpUtils.submitText(url, paramsap);
			        int code=0;
			        if(!TextUtils.isEmpty(result) && result.length()>4){
			        	try {
				        	JSONObject jsonObj = new JSONObject(result);		        	
				        	code=jsonObj.optInt ("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			        // A failed delete leaves the item in the grid and shows nothing to the user.
			        if(code!=1) return;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mForumGridAdapter.deleteForum(postid);
						}
					});
				}
			};
			// Request i is queued at 500*i ms, so three posts go out at 0, 500 and 1000 ms.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					HttpUtils.sThreadPool.execute(task);
				}
			},500L*i);
		}
		// The empty view is set from the prediction, not from the server results.
		if(!bempety){
			findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
    	}else{
    		findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
    	}
		// When all posts were deleted, page 1 is reloaded after the last request has had time to
		// go out; for three posts that is 1000+1500 = 2500 ms.
		if(bempety){
	        mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getData(1);
				}
			},1000+500L*list.size());
		}

        // The usage header refresh is scheduled 500 ms before the reload, 2000 ms for three posts.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getUser_2();
			}
		},500+500L*list.size());
	}
	/**
	 * Deletes one post, toasts the server message (or a generic failure text when there is no
	 * usable reply), and on code 1 removes the item, updates the empty view, refreshes the usage
	 * header and reloads page 1 if nothing is left.
	 */
	private void removePostData(final String postid){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
		        //提交删除请求
		        String url="https://sns.cloudspace.example/api/new/delete-post.php";
		        Map<String,String>paramsap=new HashMap<String, String>();
		        /**
		         * username
		         * usertoken
		         * post_id
		         * 
		         */
				paramsap.put("username", AppPreference.get().getUserName());
				paramsap.put("usertoken", AppPreference.get().getUserToken());	
		        paramsap.put("post_id", postid);
		                
		        String result=HttpUtils.submitText(url, paramsap);
		        String msg=AppCloudSpaceActivity.this.getResources().getString(R.string.forum_opt_failed);
		        int code=0;
		        if(!TextUtils.isEmpty(result) && result.length()>4){
		        	try {
			        	JSONObject jsonObj = new JSONObject(result);		        	
			        	code=jsonObj.optInt ("code");
			        	msg=jsonObj.getString ("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        final String fmsg=msg;
		        final int msgcode=code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppCloudSpaceActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if(msgcode==1){
							if(mListView!=null){
								mForumListAdapter.deleteForum(postid);
								if(mForumListAdapter.getCount()>0){
									findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
								}else{
									findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
								}
								getUser_2();
								if(mForumListAdapter.getCount()==0){
									getData(1);
								}
							}else{
								mForumGridAdapter.deleteForum(postid);
								if(mForumGridAdapter.getCount()>0){
									findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
								}else{
									findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
								}
								getUser_2();
								if(mForumGridAdapter.getCount()==0){
									getData(1);
								}
							}
						}
					}
				});
			}
		});
	}
	/**
	 * Sends a like for a post as the logged-in user and toasts the server's message only on code
	 * 1; failures show nothing.
	 */
	public void setLike(final String postid){
	    HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {	    			
				//提交点赞请求
		        String url="http://sns.cloudspace.example/api/new/like.php";
		        Map<String,String>paramsap=new HashMap<String, String>();
		        /**
		         * post_id
		         * user_id
		         * 
		         */
		        paramsap.put("post_id", postid);
		        paramsap.put("user_id", AppPreference.get().getUserId());
		                
		        String result=HttpUtils.submitText(url, paramsap);
		        String msg=AppCloudSpaceActivity.this.getResources().getString(R.string.forum_opt_failed);
		        int code=0;
		        if(!TextUtils.isEmpty(result) && result.length()>4){
		        	try {
			        	JSONObject jsonObj = new JSONObject(result);		        	
			        	code=jsonObj.optInt ("code");
			        	msg=jsonObj.getString ("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		        if(code!=1) return;
		        final String fmsg=msg;
			    mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppCloudSpaceActivity.this, fmsg, Toast.LENGTH_SHORT).show();	
					}
			    });
			}
		});
	}
	/**
	 * Pull-to-refresh restarts from page 1; ignored while a request is running so m_CurPage is not
	 * changed under it.
	 */
	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		if(mbGetData) return;
		m_CurPage = 1;
		getData(m_CurPage);
	}
	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		if(mbGetData) return;
		// The page is advanced before the request; getData steps it back if the server returns
		// code 0.
		m_CurPage++;
		getData(m_CurPage);
	}
	@Override
	public void onFinishRefresh() {
	}

	/**
	 * After load-more finishes, scrolls one item past the last visible one, clamped to the last
	 * index; for example with 30 items and item 29 visible the target 30 becomes 29.
	 */
	@Override
	public void onFinishRefreshLoadMore() {
		if(mListView!=null){
			final int position =mListView.getLastVisiblePosition() + 1;
			mListView.post(new Runnable() {
				@Override
				public void run() {
					if (position > mForumListAdapter.getCount()) {
						mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
					} else
						mListView.smoothScrollToPosition(position);
				}
			});
		}else{
			final int position =mGridView.getLastVisiblePosition() + 1;
			mGridView.post(new Runnable() {
				@Override
				public void run() {
					if (position > mForumGridAdapter.getCount()) {
						mGridView.smoothScrollToPosition(mForumGridAdapter.getCount() - 1);
					} else
						mGridView.smoothScrollToPosition(position);
				}
			});
		}
	}
    
    @Override  
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only the grid layout reacts to results from the detail screen started with request code
    	// 1.
    	if(mGridView==null) return;
        if(requestCode==1 && data!=null){
        	final String postid=data.getStringExtra("postid");
        	final String status=data.getStringExtra("status");
        	if(!TextUtils.isEmpty(postid)){
	    		// A returned post with a non-empty status other than "private" is removed from the
	    		// grid; the empty view is then updated either way.
	    		if(!TextUtils.isEmpty(status)&&!"private".equals(status)){
	        		mForumGridAdapter.deleteForum(postid);
	    		}
        		if(mForumGridAdapter.getCount()>0){
        			findViewById(R.id.cloud_no_video).setVisibility(View.GONE);
            	}else{
            		findViewById(R.id.cloud_no_video).setVisibility(View.VISIBLE);
            	}
        	}
        }
    }    
}
