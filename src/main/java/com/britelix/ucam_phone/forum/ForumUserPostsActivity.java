/*
 * Shows one forum user's published posts, fetched from a web service in pages of 20, in a
 * pull-to-refresh grid or list with a user header above it. onCreate reads the author id from the
 * launching intent and calls getData for page 1; the refresh callbacks then call getData again
 * with m_CurPage reset or advanced. Each network call runs on HttpUtils.sThreadPool or a new
 * thread, and posts its UI update back through mHandler. mbGetData lets only one page request run
 * at a time. Item buttons route through onClick, using the adapter position stored in each view's
 * tag to find the post, then call like, follow, share, download or menu actions.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.AppCloudDataGridAdapter;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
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

public class ForumUserPostsActivity extends Activity implements
		OnClickListener, MaterialRefreshListener{
	/**
	 * Created on first use by showProgressDialog and reused afterwards; stays null until a
	 * download starts.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Author id from the "user_id" intent extra; onCreate finishes the activity when it is missing
	 * or empty. It is sent as author_id in every page request.
	 */
	private String mUserId;
	private ListView mListView=null;
	private ForumDataListAdapter mForumListAdapter = null;
	private GridView  mGridView = null;
	private AppCloudDataGridAdapter mForumGridAdapter = null;
	/**
	 * 1-based page number of the last page requested; getData's completion step moves it back by
	 * one when the server returns code 0.
	 */
	private int m_CurPage=1;
	/**
	 * Created while the activity is being built on the main thread, so the Runnables that worker
	 * threads post here run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
		}
	};
	/**
	 * True from the start of getData until its completion Runnable runs on the UI thread; both
	 * refresh callbacks and getData itself return early while it is set.
	 */
	private boolean mbGetData=false;
	/**
	 * Menu item ids for the popup built in showPopupMenu; the click listener dispatches on them.
	 */
	private final static int MENU_DOWN=1;
	private final static int MENU_RRIVATE=2;
	private final static int MENU_PUBLIC=3;
	private final static int MENU_COMMEND=4;
	private MaterialRefreshLayout mMaterialRefreshLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so this runs before
		// setContentView; setFeatureInt below must run after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_userpostsview);
		
		ActivityManager.get().addActivity(this);
		// On API 21+ the status bar is drawn white, and on 23+ it is switched to dark icons so
		// they stay visible on white.
		if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(Color.WHITE);
            if(Build.VERSION.SDK_INT >= 23){
            	window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.app_title);
		
		findViewById(R.id.app_back).setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the menu button's space in the title bar, so the title
		// stays where it was.
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		
		mMaterialRefreshLayout =findViewById(R.id.user_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);
		
		mGridView =  findViewById(R.id.user_gridview);
		// The layout decides the mode: when it has a user_gridview, the grid adapter drives every
		// later branch that tests mGridView.
		if(mGridView!=null){
			mForumGridAdapter = new AppCloudDataGridAdapter(this);
			mGridView.setAdapter(mForumGridAdapter);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ForumDataInfo info =(ForumDataInfo)mForumGridAdapter.getItem(position);
					if(info==null){
						return;
					}
					// In edit mode a tap only flips the item's check mark; otherwise it opens the
					// comments screen with request code 1, which onActivityResult handles.
					if(mForumGridAdapter.isEdit()){
						info.mbCheck=!info.mbCheck;
						mForumGridAdapter.notifyDataSetChanged();
					}else{
						Intent intent = new Intent();
						intent.setClass(ForumUserPostsActivity.this,
								ForumCommentsActivity.class);
						intent.putExtra("post_id", info.mID);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivityForResult(intent, 1);
					}
				}
				
			});
		}else if(mListView!=null){
			mForumListAdapter = new ForumDataListAdapter(this);
			mForumListAdapter.setOnClickListener(this);
			mListView.setAdapter(mForumListAdapter);
			mListView.setOnScrollListener(new OnScrollListener(){
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
				@Override
				public void onScrollStateChanged(AbsListView view,
							int scrollState){
					if(scrollState==SCROLL_STATE_IDLE){
						int start = view.getFirstVisiblePosition();  
			            int end = view.getLastVisiblePosition();
					 	long id=mForumListAdapter.getPlayPosition();
					 	// Stop playback once the playing item has scrolled out of view
					 	if((id<start || id>end) && mForumListAdapter.isPlay()){
					 		mForumListAdapter.stopPlay();
					 	}
					}
				}
			});
		}
		
		Intent intent = getIntent();
		if (null == intent) {
			finish();
		} else {
			mUserId = intent.getStringExtra("user_id");
			if (TextUtils.isEmpty(mUserId)) {
				finish();
			} else {
				// The serialized user object may be absent; it is handed to the header view along
				// with the id.
				ForumUserInfo info = (ForumUserInfo) intent.getSerializableExtra("user");
				if(mListView!=null){
					mForumListAdapter.setupForumWorksHeadView(mUserId, info);
				}else if(mGridView!=null){
					ForumUserHeadView mHeadView = findViewById(R.id.community_userheadview);
					mHeadView.setUserInfo(mUserId, info);
				}
				
				((TextView) findViewById(R.id.app_title))
						.setText(R.string.forum_user_title);
				// Always start from page 1 so getData's completion step clears the adapter before
				// adding results.
				m_CurPage=1;
				getData(m_CurPage);
				
			}
		}
	}
	
	@Override
	public Resources getResources(){
		  Resources res = super.getResources();
		  Configuration config=res.getConfiguration();
		  // Pins the font scale to 1 on API 25 and below by updating the live configuration, so
		  // text size ignores the system font setting; attachBaseContext covers newer APIs.
		  if (Build.VERSION.SDK_INT <= 25 &&config.fontScale>1){
			   config.fontScale = 1;
			   res.updateConfiguration(config, res.getDisplayMetrics());
		  }
		  return res;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
	    // On API 26+ a new context is built from a copy of the configuration with fontScale 1,
	    // instead of updating resources in place as getResources does for older versions.
	    if (Build.VERSION.SDK_INT > 25){
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(config));
		} else {
			super.attachBaseContext(newBase);
		}
	}
	
	@Override
	protected void onDestroy() {
		// A dialog still showing when the activity is destroyed leaks its window, so it is
		// dismissed first.
		if(mShareDialog!=null && mShareDialog.isShowing()){
			mShareDialog.dismiss();
			mShareDialog = null;
		}
		
		if(mListView!=null){
			mForumListAdapter.stopPlay();
		}
		
		super.onDestroy();
		// Pairs with the addActivity call in onCreate.
		ActivityManager.get().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mListView!=null){
			if(mForumListAdapter.isPlay()){
				mForumListAdapter.pauseHide();
			}
			
			mForumListAdapter.stopThumThread();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the grid handles results; request code 1 comes from the grid item click in
		// onCreate.
		if(mGridView!=null){
			switch(requestCode){
			case 1:{
					if(data!=null){
						String id = data.getStringExtra("postid");
						int posttype = data.getIntExtra("type", 0);
						String poststatus = data.getStringExtra("status");
						String  bliked = data.getStringExtra("like");
						if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(bliked)) {
							boolean like=false;
							// The extra is a string: "true" maps to like state 1, and any other
							// non-empty value maps to 2.
							if("true".equals(bliked))
								like=true;
							int n_like=1;
							if(!like)n_like=2;
							mForumGridAdapter.updateLike(id,n_like);
						}
					}
			}break;
			}
		}
	}
	
	// Looks up the internal title container id by reflection
	private View getTitleContainerView(){
		// Returns null when the internal id field cannot be found or read; get(null) works because
		// the field is static.
		Object normalWindowContainerView = null;
		try {
			Field normalWindowContainerViewField = Class.forName(
			        "com.android.internal.R$id").
			        getField("title_container");
			normalWindowContainerView = normalWindowContainerViewField.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return normalWindowContainerView!=null?findViewById((Integer) normalWindowContainerView):null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		switch (newConfig.orientation) {
		// Landscape goes fullscreen, hides the title container and the refresh layout, and shows
		// the video container; portrait reverses each step.
		case Configuration.ORIENTATION_LANDSCAPE:
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View top=getTitleContainerView();
			if(top!=null)top.setVisibility(View.GONE);
			findViewById(R.id.user_refresh).setVisibility(View.GONE);
			findViewById(R.id.uservideo_ll).setVisibility(View.VISIBLE);
			if(mListView!=null){
				mForumListAdapter.setVideoLayout(findViewById(R.id.uservideo_ll),false);
			}
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View top2=getTitleContainerView();
			if(top2!=null)top2.setVisibility(View.VISIBLE);
			findViewById(R.id.user_refresh).setVisibility(View.VISIBLE);
			findViewById(R.id.uservideo_ll).setVisibility(View.GONE);
			if(mListView!=null){
				mForumListAdapter.setVideoLayout(mListView,false);
			}
			break;
		}
    }
	
	@Override
	public void onBackPressed() {
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		// In landscape, Back only requests portrait orientation; the activity stays open until
		// Back is pressed in portrait.
		if(configuration.orientation==Configuration.ORIENTATION_LANDSCAPE){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override 
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) { 
		// While a page request is running, the spinner is stopped at once and no second request
		// starts.
		if(mbGetData){
			mMaterialRefreshLayout.finishRefresh();
			return;
		}
		// A pull-down always reloads from page 1, and page 1 makes getData clear the adapter
		// first.
		m_CurPage=1; 
		getData(m_CurPage); 
		
    } 
    
	@Override 
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) { 
		// m_CurPage is advanced only when a request can actually start, so a refused load-more
		// leaves the page number unchanged.
		if(mbGetData){
			mMaterialRefreshLayout.finishRefreshLoadMore();
			return;
		}
		m_CurPage++; 
		getData(m_CurPage);
    } 

	@Override
	public void onFinishRefresh() {
		
	}

	@Override
	public void onFinishRefreshLoadMore() { 
		if(mGridView!=null){
			// The scroll is posted so it runs after the new items are laid out. Example: last
			// visible 19 and 40 items after loading gives position 20, the first new item; a
			// target above the count is clamped to count-1.
			final int position=mGridView.getLastVisiblePosition()+1;  
			mGridView.post(new Runnable(){
				@Override
				public void run() {
					if(position>mForumGridAdapter.getCount()){
						mGridView.smoothScrollToPosition(mForumGridAdapter.getCount()-1);
					}else{
						mGridView.smoothScrollToPosition(position);
					}
				}
			});
		}else if(mListView!=null){
			final int position=mListView.getLastVisiblePosition()+1;  
			mListView.post(new Runnable(){
				@Override
				public void run() {
					if(position>mForumListAdapter.getCount()){
						mListView.smoothScrollToPosition(mForumListAdapter.getCount()-1);
					}else{
						mListView.smoothScrollToPosition(position);
					}
				}
			});
		}
    }
	
	@Override
	public void onClick(View v) {
		// For every item action the view tag holds the adapter position as an Integer; a null tag
		// returns at once, and a tag of another type throws ClassCastException.
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		case R.id.user_extend_down:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			// Mode 0 builds the download menu variant.
			showPopupMenu(v,info,0);
			}break;
		case R.id.user_forum_ll:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			// Videos play inline only in list mode; images open the full-screen viewer with the
			// data URL.
			if(info.isVideo()){
				if(mListView!=null){
					mForumListAdapter.startPaly(mListView, pos);
				}
			}else{
				Intent intent = new Intent();
				intent.setClass(this,
						ImageBrowseActivity.class);
				intent.putExtra("url", info.getDataUrl());
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
			}
			if(mListView!=null){
				// In list mode the adapter is told the post was viewed.
				mForumListAdapter.updateViewPost(info.mID);
			}
			}break;
		case R.id.user_like_ll:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			// The request is sent in the background, while in list mode the adapter flips the like
			// state at once without waiting for the reply.
			setLike(info.mID);
			if(mListView!=null){
				mForumListAdapter.chengeLike(info.mID);
				mForumListAdapter.updatePlayItemView(mListView);
			}
			}break;
		case R.id.user_opt_ll:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			// Follows the post's author, not the profile owner held in mUserId.
			setAttention(info.mUserID);
			}break;
		case R.id.user_post_ll:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			mListView.setSelection(pos);
			Intent intent = new Intent();
			intent.setClass(this,
					ForumCommentsActivity.class);
			intent.putExtra("post_id", info.mID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			}break;
		case R.id.user_share:{
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Object obj=v.getTag();
			if(obj==null)return;
			int pos=(Integer)obj;
			ForumDataInfo info=null;
			if(mListView!=null){
				info= (ForumDataInfo)mForumListAdapter.getItem(pos);
			}else{
				info=(ForumDataInfo)mForumGridAdapter.getItem(pos);
			}
			if(info==null)return;
			// Private posts cannot be shared; the check happens before any playback pause or
			// dialog change.
			if(!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")){
				Toast.makeText(this, R.string.share_no_private, Toast.LENGTH_SHORT).show();
				return;
			}
			if(mListView!=null){
				mForumListAdapter.pausePlay();
			}
			// Any dialog already showing is closed so at most one share dialog exists.
			if(mShareDialog!=null && mShareDialog.isShowing()){
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			mShareDialog = new ShareDialog(this);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(info.mShareUrl,
					info.getThumbUrl(),
					!info.isVideo(),
					info.mUserName, info.mContent);
			mShareDialog.show();
			}break;
		}
	}
	
	private ShareDialog mShareDialog = null;
	
	/**
	 * mode 0 offers download, and mode 1 offers the private/public switch that matches the post's
	 * current status; other modes add neither item.
	 */
	private void showPopupMenu(View viewUI,final ForumDataInfo info,int mode) {
		// 这里的view代表popupMenu需要依附的view
		PopupMenu popupMenu = new PopupMenu(this, viewUI);
		Menu menu=popupMenu.getMenu();
		if(mode==0){
			menu.add(Menu.NONE, MENU_DOWN, Menu.NONE, R.string.file_down);
		}else if(mode==1){
			if(!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private"))
				menu.add(Menu.NONE, MENU_PUBLIC, Menu.NONE, R.string.file_switch_public);
			else
				menu.add(Menu.NONE, MENU_RRIVATE, Menu.NONE, R.string.file_switch_private);
		}
		String userId = AppPreference.get().getUserId();
		// Only for these account ids is the commend item added.
		if ("80".equals(userId) || "300".equals(userId) || "1517".equals(userId)) {
			menu.add(Menu.NONE, MENU_COMMEND, Menu.NONE,
					R.string.forum_main_tuijian);
		}
		popupMenu.show();
		popupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case MENU_DOWN:{
							downFile(info);
						}break;
						case MENU_RRIVATE:{
							setPrivateOrOpen(info.mID, false);
							}break;
						case MENU_PUBLIC:{
							setPrivateOrOpen(info.mID, true);
						}break;
						case MENU_COMMEND:{
							commendPostData(info.mID);
						}break;
						}
						return true;
					}

				});
		popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
			}
		});
	}
	
	/**
	 * Runs on a plain thread because HttpUtils.downFile blocks; every toast and dialog call is
	 * posted to mHandler.
	 */
	private void downFile(final ForumDataInfo info){
		new Thread(){
			@Override
			public void run() {
				final String filename=info.getDataUrl();
				if(TextUtils.isEmpty(filename)){
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_failed,
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
			
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						showProgressDialog();
					}
				});
				// The local name is the text after the last '/', e.g. a URL ending "/a/b.jpg"
				// gives "b.jpg". When no '/' appears past index 0, the name is "down" plus the
				// URL's hash code.
				String local="down"+filename.hashCode();
				int pos=filename.lastIndexOf("/");
				if(pos>0){
					local=filename.substring(pos+1);
				}
				String path=MainUtils.MEDIA_FOLDER+File.separator+local;
				File file=new File(path);
				// An older file of the same name is removed so the download writes a fresh copy.
				if(file.exists()){
					file.delete();
				}
				
				final boolean downs=HttpUtils.downFile(ForumUserPostsActivity.this, filename, path);
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						// The broadcast is sent after every attempt, whether or not it succeeded,
						// and the dialog is hidden before the result toast.
						Intent intent = new Intent(
								"com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
						sendBroadcast(intent);
						hideProgressDialog();
						if(downs)Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_successful,
								Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(ForumUserPostsActivity.this,R.string.file_down_failed,
									Toast.LENGTH_SHORT).show();	
					}
				});
			}
		}.start();
	}
	
	private void showProgressDialog() {
		// Built once and kept, so repeated downloads reuse the same dialog.
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getText(R.string.prompt_loading));
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		if (null == mProgressDialog) {
			return;
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	/**
	 * Parses up to 20 posts from the page response on a pool thread, then on the UI thread merges
	 * them into the active adapter, fixes m_CurPage and stops both refresh indicators.
	 */
	public void getData(final int page){
		if(mbGetData)return;
		mbGetData=true;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String word = HttpUtils.submitText(
						"http://sns.forum.example/api/new/post-user.php", formData(page));
				int code = 0;
				List<ForumDataInfo> paths = new ArrayList<ForumDataInfo>();
				// A missing reply or one of 4 characters or fewer is treated as no data: code
				// stays 0 and the list stays empty.
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						String userid = AppPreference.get().getUserId();
						JSONObject result = null;
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						if (code == 1) {
							// Posts arrive as keys "0" to "19", matching the page size of 20 sent
							// by formData; the loop stops at the first missing key.
							for (int i = 0; i < 20; i++) {
								if(!jsonsonObject.has(""+i))break;
								// A JSON error in one post skips only that post; the loop moves on
								// to the next key.
								try {
								result = jsonsonObject.getJSONObject(""+i);
								if (result != null) {
									ForumDataInfo info = new ForumDataInfo();
									info.mID = result.getString("post_id");
									info.mUserID = result.getString("author_id");
									info.mUserName = result.getString("author_name");
									{
										String userimg=result.getString("author_avatar");
										if(!userimg.isEmpty()){
											if(userimg.startsWith("https")){
												userimg=userimg.replace("https", "http");
											}
											info.setUserImageUrl(ForumUserPostsActivity.this,userimg);
										}
									}
									String Type=result.getString("post_type");
									if("video".equals(Type))
										info.mbVideo=true;
									else
										info.mbVideo=false;
									info.mContent = result.getString("post_content");
									
									String cmments = result.getString("comment_num");
									String likes = result.getString("like_num");
									// Counts that are not valid integers fall back to 0 instead of
									// dropping the post.
									try {
										info.mPostNum = Integer.valueOf(cmments);
									} catch (Exception e) {
										info.mPostNum = 0;
									}
									try {
										info.mLikeNum = Integer.valueOf(likes);
									} catch (Exception e) {
										info.mLikeNum = 0;
									}
									info.mLookNum = result.getString("post_views");
									info.mCity = result.getString("city");
									info.mPubTime = result.getString("post_time");
									// A video post needs video_url, and an image post needs
									// post_img; posts with an empty URL are logged and skipped by
									// continue.
									if(info.mbVideo){
										String durl = result.getString("video_url");
										if (!durl.isEmpty()) {
											if(durl.startsWith("https")){
												durl=durl.replace("https", "http");
											}
											info.setDataUrl(ForumUserPostsActivity.this, durl);
											String purl = result.getString("video_img");
											if (!purl.isEmpty()){
												if(purl.startsWith("https")){
													purl=purl.replace("https", "http");
												}
												info.setThumbUrl(ForumUserPostsActivity.this,purl);
											}
										} else {
											Log.e("Hz",info.mID+"  video url empty");
											continue;
										}
									}else{
										String durl = result.getString("post_img");
										if (!durl.isEmpty()) {
											if(durl.startsWith("https")){
												durl=durl.replace("https", "http");
											}
											info.setDataUrl(ForumUserPostsActivity.this, durl);
											String purl = result.getString("post_thum");
											if (!purl.isEmpty()){
												if(purl.startsWith("https")){
													purl=purl.replace("https", "http");
												}
												info.setThumbUrl(ForumUserPostsActivity.this,purl);
											}
										} else {
											Log.e("Hz",info.mID+"  picture url empty");
											continue;
										}
									}
									info.mFollow=-1;
									// When the viewer is the profile owner, every post gets follow
									// state 100 instead of the server's is_follow value.
									if(userid.equals(mUserId)){
										info.mFollow=100;
									}else{
										info.mFollow=result.getInt("is_follow");
									}
									info.mShareUrl = result.getString("url");
									info.is_like =result.getString("is_like");
									// post_status is optional; when absent, mPostStatus keeps its
									// default, and the share and popup checks see no "private"
									// status.
									if(result.has("post_status")){
										info.mPostStatus =result.getString("post_status");
									}
									paths.add(info);
								}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int fcode = code;
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(mListView!=null){
							if (paths != null && paths.size() > 0) {
								// Pages 1, 6, 11 and so on (m_CurPage % 5 == 1) clear the list and
								// add a header item of view type 2 before the new posts. Example:
								// page 6 replaces the rows from pages 1 to 5.
								if((m_CurPage%5)==1){
									mForumListAdapter.clear();
									mListView.setSelection(0);
									ForumDataInfo info=new ForumDataInfo();
									info.mViewType=2;
									mForumListAdapter.addForum(info);
								}
								mForumListAdapter.addForums(paths);
							} else {
								// An empty page 1 still resets the list to just its header item.
								if(m_CurPage==1){
									mForumListAdapter.clear();
									mListView.setSelection(0);
									ForumDataInfo info=new ForumDataInfo();
									info.mViewType=2;
									mForumListAdapter.addForum(info);
								}
							}
							// Code 0 means the request failed or had no data, so the page number
							// is moved back. Example: a load-more from page 2 to 3 that fails
							// returns to 2, so the next load-more asks for 3 again. It never drops
							// below 1.
							if(fcode==0){
								m_CurPage--;
								if(m_CurPage<1)m_CurPage=1;
							}
							if(mForumListAdapter.getCount()>1){
								mMaterialRefreshLayout.setLoadMore(true);
							}
						}else if(mGridView!=null){
							if (paths != null && paths.size() > 0) {
								if(m_CurPage==1){
									mForumGridAdapter.clear();
								}
								// In the grid, pages 1, 6, 11 and so on also clear it before
								// adding, so at most five pages are kept at once.
								if((m_CurPage%5)==1){
									mForumGridAdapter.clear();
								}
								mForumGridAdapter.addForums(paths);
							} else {
								// An empty page only shows a toast; the grid keeps its current
								// items.
								Toast.makeText(ForumUserPostsActivity.this, R.string.forum_no_data,
										Toast.LENGTH_SHORT).show();
							}
							if(fcode==0){
								m_CurPage--;
								if(m_CurPage<1)m_CurPage=1;
							}
							// Load-more stays switched on once the adapter holds more than one
							// item.
							if(mForumGridAdapter.getCount()>1){
								mMaterialRefreshLayout.setLoadMore(true);
							}
						}
						// Both indicators are stopped because this single completion serves both
						// pull-down and load-more requests.
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						// The guard is cleared last, on the UI thread, so a new request can start
						// only after this page's merge is done.
						mbGetData=false;
					}
				});
				
			}
		});
	}
	
	/**
	 * Builds the POST fields for one page: author, viewer, page number, a page size of 20 and the
	 * "works" post type.
	 */
	private Map<String, String> formData(int page) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("author_id", mUserId);
		data.put("user_id", AppPreference.get().getUserId());
		data.put("page", ""+page);
		data.put("number", "20");
		data.put("type", "works");
		return data;
	}
	
	private void removePostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", AppPreference.get().getUserName());
				data.put("usertoken", AppPreference.get().getUserToken());
				data.put("post_id", postid);
				String word = HttpUtils.submitText(
						"https://sns.forum.example/api/new/delete-post.php", data);
				int code = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						msg= jsonsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final String fmsg=msg;
				final int msgcode=code;
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this,fmsg, Toast.LENGTH_SHORT).show();
						if(msgcode==1){
							if(mListView!=null){
								mForumListAdapter.deleteForum(postid);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Asks the server to mark a post as commended, then toasts the reply and broadcasts a forum
	 * update with type 1.
	 */
	private void commendPostData(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", AppPreference.get().getUserName());
				data.put("usertoken", AppPreference.get().getUserToken());
				data.put("type", "commend");
				data.put("post_id", postid);
				String word = HttpUtils.submitText(
						"https://sns.forum.example/api/new/commend-post.php", data);
				int code = 0;
				String msg = getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						// If "msg" is missing, getString throws after code is already set, so a
						// success code can come with the default failure text.
						msg= jsonsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final String fmsg=msg;
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this,fmsg, Toast.LENGTH_SHORT).show();
						// The update broadcast is sent whatever result code came back.
						Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
						intent.putExtra("type",1);
						sendBroadcast(intent);
					}
				});
			}
		});
	}
	
	/**
	 * Sends a like request for the post; only a reply with code 1 produces a toast, and other
	 * results give no feedback.
	 */
	public void setLike(final String postid){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("post_id", postid);
				data.put("user_id", AppPreference.get().getUserId());
				String word = HttpUtils.submitText(
						"http://sns.forum.example/api/new/like.php", data);
				int code = 0;
				String msg =getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						msg= jsonsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(code==1){
					final String fmsg=msg;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ForumUserPostsActivity.this,fmsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Sends a follow request for the given user. Any positive code broadcasts a forum update with
	 * type 3 from the worker thread, and in list mode it is passed to the adapter as the new
	 * follow state.
	 */
	public void setAttention(final String userid){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", AppPreference.get().getUserName());
				data.put("usertoken", AppPreference.get().getUserToken());
				data.put("follow_user_id", userid);
				String word = HttpUtils.submitText(
						"https://sns.forum.example/api/new/follow.php", data);
				int code = 0;
				String msg =getResources().getString(R.string.forum_opt_failed);
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						msg= jsonsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(code>0){
					Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
					intent.putExtra("type",3);
					sendBroadcast(intent);
				}
				final String fmsg=msg;
				final int msgcode=code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumUserPostsActivity.this,fmsg, Toast.LENGTH_SHORT).show();
						if(msgcode>0){
							if(mListView!=null){
								mForumListAdapter.updateFollow(userid, msgcode);
								mForumListAdapter.updatePlayItemView(mListView);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * Sets a post's status on the server: bpublic true sends "publish" and false sends "private".
	 * Only code 1 updates the list adapter, and the server message is toasted either way.
	 */
	public void setPrivateOrOpen(final String postid,final boolean bpublic){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> data = new HashMap<String, String>();
				data.put("username", AppPreference.get().getUserName());
				data.put("usertoken", AppPreference.get().getUserToken());
				data.put("post_id",postid);
				data.put("post_status", (bpublic?"publish":"private"));
				String word = HttpUtils.submitText(
						"https://sns.forum.example/api/new/update-post-status.php", data);
				int code = 0;
				String msg ="";
				if (!TextUtils.isEmpty(word) && word.length() > 4) {
					try {
						JSONObject jsonsonObject = new JSONObject(word);
						code = jsonsonObject.optInt("code");
						msg= jsonsonObject.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int fcode=code;
				final String fmsg=msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(fcode==1){
							if(mListView!=null){
								mForumListAdapter.updatePrivteOpen(postid, bpublic);
							}
						}
						Toast.makeText(ForumUserPostsActivity.this,fmsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
}
