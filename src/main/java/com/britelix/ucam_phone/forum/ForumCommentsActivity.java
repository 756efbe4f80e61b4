/*
 * Shows one forum post together with its comment list and the users who liked it. From this screen
 * the viewer can comment, delete comments, like, share, download the media, and switch the post
 * between private and public. onCreate reads the post id and display type from the launching
 * intent, then starts three requests: getData for paged comments, getLikeUser for the like list
 * and getPost for the post details. Each request runs on HttpUtils.sThreadPool and hands its UI
 * work back through mHandler. getPost fills mForumDataInfo, which most click handlers need, and
 * each of those handlers does nothing until it is set. Rotation switches between a landscape
 * layout that shows only the player and the portrait detail layout, and finish reports the post's
 * state back to the caller.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;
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
 * Handles clicks for the title bar, the post header and the rows of both adapters, and receives
 * pull-to-refresh and load-more callbacks from the refresh layout.
 */
public class ForumCommentsActivity extends Activity implements OnClickListener, MaterialRefreshListener
{	
	/**
	 * Item ids for the popup menu built in showPopupMenu, dispatched by its item click listener.
	 */
	private static final int MENU_DOWN = 1;
	private static final int MENU_RRIVATE = 2;
	private static final int MENU_PUBLIC = 3;
	
	/**
	 * Comes from the intent extra "type". A value of 1 or 2 switches the title to the detail
	 * string, and 1 also hides the comment box in onCreate and onConfigurationChanged. finish
	 * returns it only once the post has loaded.
	 */
	public int mCommentType;
	/**
	 * Required: onCreate finishes at once when it is missing or empty, so every request method can
	 * rely on it.
	 */
	public String mPostID;
	/**
	 * Stays null until getPost parses a reply with code 1. It is written on a pool thread and read
	 * by UI-thread handlers.
	 */
	public ForumDataInfo mForumDataInfo;
	
	public ViewGroup mThumbView;
	public ImageView mThum;
	public ImageView mPlayIcon;
	public TextView mContent;
	public ImageView mUserIcon;
	public TextView mUserName;
	public TextView mCity;
	public TextView mLikeNum;
	public TextView mLookNum;
	public TextView mPostNum;
	public GridView mGridView;
	
	/**
	 * Feeds the single-row grid of liked-by avatars filled by getLikeUser; its rows report clicks
	 * with the row position as tag.
	 */
	private ForumCommentLikeUserAdapter mLikeUserAdapter;
	
	/**
	 * Hidden behind the thumbnail until the thumbnail is tapped. It is closed again on back, at
	 * the end of a non-replaying video, and in onDestroy.
	 */
	public VideoPlayerView mPlayerView;
	
	public EditText mEditText;
	
	private ProgressDialog mProgressDialog;
	
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView mListView;
	private ForumCommentListAdapter mListAdapter;
	
	/**
	 * One-based comment page. onRefresh resets it to 1, onRefreshLoadMore increments it, and a
	 * failed fetch steps it back by one but never below 0.
	 */
	private int m_CurPage = 1;
	
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * pool threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Stops getPost from queuing a second request. It is set inside the pool task and cleared when
	 * that task ends.
	 */
	private boolean mbGetPost = false;
	
	/**
	 * Set before a comment fetch is queued and cleared in that fetch's UI callback, so at most one
	 * fetch runs at a time. It is volatile because pool threads and the UI thread both touch it.
	 */
	private volatile boolean mbGetData = false;
	
	/**
	 * Holds the share dialog that is showing, if any, so a new share or onDestroy can dismiss it
	 * first.
	 */
	private ShareDialog mShareDialog;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A custom title feature has to be requested before the content view is set; the title
		// layout itself is installed further down with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_forum_commentsview);

		ActivityManager.get().addActivity(this);

		// On API 21 and above the status bar is painted white. On API 23 and above the
		// light-status-bar flag switches its icons to dark so they stay visible on white.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= 23) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		// Installs app_title as the title bar, which is why the back, menu and title views below
		// can be found.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		TextView app_title = ((TextView) findViewById(R.id.app_title));
		app_title.setText(R.string.forum_pingleng);
		
		// Sets the media area to 16:9 of the shorter screen side. For example, a 1080x1920 screen
		// gives 1080*9/16 = 607 px after integer division.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int height = Math.min(dm.heightPixels, dm.widthPixels) * 9 / 16;
		View fl = findViewById(R.id.user_forum_ll);
		LinearLayout.LayoutParams params_ctl = (LinearLayout.LayoutParams) fl.getLayoutParams();
		params_ctl.height = height;
		fl.setLayoutParams(params_ctl);
		
		mThumbView = (ViewGroup) findViewById(R.id.user_thumb_ll);
		mThum = (ImageView) findViewById(R.id.user_thum);
		mPlayIcon = (ImageView) findViewById(R.id.user_video_play);
		mThumbView.setOnClickListener(this);
		mContent = (TextView) findViewById(R.id.user_context);
		mUserIcon = (ImageView) findViewById(R.id.user_icon);
		mUserName = (TextView) findViewById(R.id.user_name);
		mCity = (TextView) findViewById(R.id.user_city);
		mLikeNum = (TextView) findViewById(R.id.user_like_text);
		mLookNum = (TextView) findViewById(R.id.user_look_text);
		mPostNum = (TextView) findViewById(R.id.user_post_text);
		findViewById(R.id.user_extend_down).setOnClickListener(this);
		findViewById(R.id.user_share).setOnClickListener(this);
		findViewById(R.id.user_like_ll).setOnClickListener(this);
		
		mPlayerView = (VideoPlayerView) findViewById(R.id.user_video);
		mPlayerView.initVideoView(true);
		mPlayerView.initCtrlView(true, true, true, true);
		// Swaps the video frame back to the thumbnail when the user leaves the player, or when
		// playback ends and replay is off.
		mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener() {
			@Override
			public void onStatus(int status, long value) {
				switch(status)
				{
					case VideoPlayerView.STATUS_BACK:
						mPlayerView.close();
						mThumbView.setVisibility(View.VISIBLE);
						findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
						break;
					case VideoPlayerView.STATUS_END:
						if( !mPlayerView.isRePlay())
						{
							mPlayerView.close();
							mThumbView.setVisibility(View.VISIBLE);
							findViewById(R.id.user_video_frame_ll).setVisibility(View.GONE);
						}
						
						break;
				}
			}
		});
		
		// The play button toggles play and pause, the maximise button flips between landscape and
		// portrait from the current orientation, and cancel always forces portrait.
		// onConfigurationChanged then lays out the rest of the screen.
		mPlayerView.setOnCtrlListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				switch(view.getId())
				{
					case R.id.video_play:
						if( !mPlayerView.isPlay())
						mPlayerView.play();
						else mPlayerView.pause();
						break;
					case R.id.video_maxplay:
						int type = getResources().getConfiguration().orientation;
						if( type == Configuration.ORIENTATION_LANDSCAPE)
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
						}
						else if( type ==Configuration.ORIENTATION_PORTRAIT )
						{
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
						break;
					case R.id.video_maxcanale:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
						break;
				}
			}
		});
		
		mEditText = (EditText) findViewById(R.id.user_comment_edit);
		findViewById(R.id.user_comment_send).setOnClickListener(this);
		// The keyboard's send action goes through the same onClick path as the send button.
		// Returning false lets the editor carry on with its default handling.
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){ 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEND) { 
					onClick(findViewById(R.id.user_comment_send));
				}
				
				return false;
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				Button findViewById = (Button) findViewById(R.id.user_comment_send);
				if(s.length()>0)
				{
					findViewById.setBackgroundResource(R.drawable.ic_bt_send_p);
					findViewById.setTextColor(getResources().getColor(R.color.white));
				}
				else
				{
					findViewById.setBackgroundResource(R.drawable.ic_bt_send_n);
					findViewById.setTextColor(getResources().getColor(R.color.text_normal));
				}
			}
		});
		
		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_comment_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);
        mListView = (ListView) findViewById(R.id.user_comment_listview);
        mListAdapter = new ForumCommentListAdapter(this);
        mListAdapter.setOnClickListener(this);
        mListView.setAdapter(mListAdapter);
        
        mGridView = (GridView) findViewById(R.id.user_likegridview);
        mLikeUserAdapter = new ForumCommentLikeUserAdapter(this);
        mLikeUserAdapter.setOnClickListener(this);
        mGridView.setAdapter(mLikeUserAdapter);
        
		// The intent is read only after every view is wired, so an early finish never leaves
		// fields half set for onDestroy.
		Intent intent = getIntent();
		if( intent == null)
		{
			finish();
			return;
		}
		
		mPostID = intent.getStringExtra("post_id");
		if( TextUtils.isEmpty(mPostID))
		{
			finish();
			return;
		}
		
		mCommentType = intent.getIntExtra("type", 0);
		if( mCommentType == 1 || mCommentType == 2 )
		{
			app_title.setText(R.string.forum_detailed);
		}
		
		if( mCommentType == 1 )
		{
			findViewById(R.id.user_comment_edit_ll).setVisibility(View.GONE);
		}
		
		// The three requests run in parallel and need only mPostID; nothing else here waits on
		// getPost except the handlers that read mForumDataInfo.
		getData(m_CurPage);
		getLikeUser(mPostID);
		getPost();
	}
	
	 @Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration configuration = res.getConfiguration();
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.N_MR1
				&& configuration.fontScale > 1.0f) {
			configuration.fontScale = 1.0f;
			res.updateConfiguration(configuration, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
			Configuration configuration = newBase.getResources().getConfiguration();
			configuration.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(configuration));
		} else {
			super.attachBaseContext(newBase);
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		if(mShareDialog != null && mShareDialog.isShowing())
		{
			mShareDialog.dismiss();
			mShareDialog = null;
		}
		hideProgressDialog();
		mListAdapter.stopThumThread();
		mPlayerView.close();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Lets the player pause and resume along with the activity lifecycle.
		mPlayerView.onPauseView();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		mPlayerView.onResumeView();
	}
	
	/**
	 * Looks up the framework's internal title_container id by reflection. It returns null when the
	 * class or field is missing or the view is not found, and callers check for that.
	 */
	private View getTitleContainerView(){
        Class<?> decorViewClazz = null;
        Object titleContainerId = null;
        try {
            decorViewClazz = Class.forName("com.android.internal.R$id");
            Field titleId = decorViewClazz.getField("title_container");
            titleContainerId = titleId.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View actionBarView = null;
        if(titleContainerId != null){
            actionBarView = findViewById((int) titleContainerId);
        }
        return actionBarView;
    }
	
	@Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        
        int ori = configuration.orientation;
        if(ori == Configuration.ORIENTATION_LANDSCAPE)
        {
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if(null != view){
                view.setVisibility(View.GONE);
            }
            findViewById(R.id.user_comment_like_ll).setVisibility(View.GONE);
            findViewById(R.id.user_comment_listview_ll).setVisibility(View.GONE);
            findViewById(R.id.user_head_ll).setVisibility(View.GONE);
            findViewById(R.id.user_context).setVisibility(View.GONE);
            findViewById(R.id.user_comment_edit_ll).setVisibility(View.GONE);

            DisplayMetrics dm = getResources().getDisplayMetrics();
    		View fl = findViewById(R.id.user_forum_ll);
    		LinearLayout.LayoutParams params_ctl = (LinearLayout.LayoutParams) fl.getLayoutParams();
    		params_ctl.height = dm.heightPixels;
    		fl.setLayoutParams(params_ctl);
    		mPlayerView.updateOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(ori == Configuration.ORIENTATION_PORTRAIT)
        {
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View view = getTitleContainerView();
            if(null != view){
                view.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.user_comment_like_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.user_comment_listview_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.user_head_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.user_context).setVisibility(View.VISIBLE);
            if (mCommentType != 1) {
                findViewById(R.id.user_comment_edit_ll).setVisibility(View.VISIBLE);
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
    		int height = dm.widthPixels * 9 / 16;
    		View fl = findViewById(R.id.user_forum_ll);
    		LinearLayout.LayoutParams params_ctl = (LinearLayout.LayoutParams) fl.getLayoutParams();
    		params_ctl.height = height;
    		fl.setLayoutParams(params_ctl);
			mPlayerView.updateOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }

	@Override
	public void onBackPressed() {
		int type = getResources().getConfiguration().orientation;
		if( type == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
			case R.id.app_back:
				onBackPressed();
				break;
			case R.id.user_comment_send:
			{
				// Each network action checks connectivity first and shows a toast instead of
				// sending when offline.
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				// The box is cleared and the keyboard hidden even when the text is empty.
				// putComment puts the text back on failure if the user has not typed anything new.
				String comment = mEditText.getText().toString();
				mEditText.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				if(TextUtils.isEmpty(comment))
					break;
				putComment(comment);
				break;
			}
			case R.id.user_comment_del:
			{
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				// Comment rows tag their views with the row position. A missing tag or a missing
				// item returns without any action.
				Object obj = view.getTag();
				if (obj == null) return;
				int position = (Integer) obj;
				ForumCommentInfo info = (ForumCommentInfo) mListAdapter.getItem(position);
				if (info == null) return;
				delComment(info.mID);
				break;
			}
			case R.id.user_comment_icon:
			{
				Object obj = view.getTag();
				if (obj == null) return;
				int position = (Integer) obj;
				ForumCommentInfo info = (ForumCommentInfo) mListAdapter.getItem(position);
				if (info == null) return;
				Intent intent = new Intent();
				intent.setClass(this, ForumUserPostsActivity.class);
				intent.putExtra("user_id", info.mUserID);
				intent.putExtra("type", 0);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				break;
			}
			case R.id.like_user_icon:
			{
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				Object obj = view.getTag();
				if (obj == null) return;
				int position = (Integer) obj;
				ForumUserInfo info = (ForumUserInfo) mLikeUserAdapter.getItem(position);
				if (info == null) return;
				Intent intent = new Intent();
				intent.setClass(this, ForumUserPostsActivity.class);
				intent.putExtra("user_id", info.mUserID);
				intent.putExtra("type", 0);
				intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent);
				break;
			}
			case R.id.user_like_ll:
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				// Liking needs the post id, so it is skipped until getPost has loaded the post.
				if( mForumDataInfo == null ) break;
				setLike(mForumDataInfo.mID);
				break;
			case R.id.user_share:
			{
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				if( mForumDataInfo == null) break;
				// Pauses playback before sharing and replaces any share dialog already showing.
				// The last flag tells the dialog the post is an image when it is not a video.
				mPlayerView.pause();
				if(mShareDialog != null && mShareDialog.isShowing())
				{
					mShareDialog.dismiss();
					mShareDialog = null;
				}
				mShareDialog = new ShareDialog(this);
				mShareDialog.setCancelable(false);
				mShareDialog.initUrlDialog(mForumDataInfo.mShareUrl, mForumDataInfo.getThumbUrl(), !mForumDataInfo.isVideo(),mForumDataInfo.mUserName,mForumDataInfo.mContent);
				mShareDialog.show();
				break;
			}
			// Opens the download and visibility menu anchored to the tapped view.
			case R.id.user_extend_down:
				if (!WiFiManager.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
					break;
				}

				// post details are not loaded yet
				if( mForumDataInfo == null ) break;
				showPopupMenu(view, mForumDataInfo);
				
				break;
			case R.id.user_thumb_ll:
				// post details are not loaded yet
				if( mForumDataInfo == null ) break;
				// Most videos stream directly with the hardware-acceleration preference passed in
				// the option string. Videos reported as .mov, or with data type 1, go through
				// downplayopen with the video cache path instead. Images open in the image
				// browser.
				if( mForumDataInfo.isVideo() )
				{
					if (!mForumDataInfo.isVideoMov() && mForumDataInfo.mVideoDataType != 1) {
						mPlayerView.open(mForumDataInfo.getDataUrl(),
								"video_hwaccel="+AppPreference.get().getHwaccel()+";open_datamode=1");
					} else {
						mPlayerView.downplayopen(mForumDataInfo.getDataUrl(),
								MainUtils.getCacheVideoPath(this), true);
					}
					mThumbView.setVisibility(View.GONE);
					findViewById(R.id.user_video_frame_ll).setVisibility(View.VISIBLE);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(this, ImageBrowseActivity.class);
					intent.putExtra("url", mForumDataInfo.getDataUrl());
					intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
					startActivity(intent);
				}
				break;
		}
	}
	
	@Override
	public void onFinishRefresh() {
		
	}

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		if(mbGetData) return;
		m_CurPage = 1;
		getData(m_CurPage);
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		if(mbGetData) return;
		m_CurPage++;
		getData(m_CurPage);
	}
	
	@Override
	public void onFinishRefreshLoadMore() {
		int position  = mListView.getLastVisiblePosition() + 1;
		mListView.post(new Runnable() {
			@Override
			public void run() {
				if(position > mListAdapter.getCount())
				{
					mListView.smoothScrollToPosition(mListAdapter.getCount()-1);
				}
				else
					mListView.smoothScrollToPosition(position);
			}
		});
	}
	
	public void getPost()
	{
		if( mbGetPost ) return;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetPost = true;
				
				Map<String, String> param = new HashMap<String, String>();
				param.put("user_id", AppPreference.get().getUserId());
				param.put("post_id", mPostID);
				
				final String url = "http://sns.forum.example/api/new/postdata.php";
				
				String result = HttpUtils.submitText(url, param);
				
				int code = 0;
				// A reply of four characters or fewer is treated as no reply, so code stays 0.
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						if (code == 1) {
							mForumDataInfo = new ForumDataInfo();
							mForumDataInfo.mID = ret.getString("post_id");
							mForumDataInfo.mUserID = ret.getString("author_id");

							mForumDataInfo.mUserName = ret.getString("author_name");
							String userimg = ret.getString("author_avatar");
							if(!userimg.isEmpty()) {
								String httpurl = userimg;
								// String.replace changes every "https" in the address, not only
								// the scheme at the front.
								if(userimg.startsWith("https")) {
									httpurl = userimg.replace("https","http");
								}
								mForumDataInfo.setUserImageUrl(ForumCommentsActivity.this,httpurl);
							}
							String type = ret.getString("post_type");
							if("video".equals(type)) mForumDataInfo.mbVideo = true;
							else mForumDataInfo.mbVideo = false;
							mForumDataInfo.mContent = ret.getString("post_content");
							String postnum = ret.getString("comment_num");
							String likenum = ret.getString("like_num");
							// Non-numeric counts fall back to 0 instead of aborting the parse.
							try { mForumDataInfo.mPostNum = Integer.valueOf(postnum); } catch (Exception e) { mForumDataInfo.mPostNum = 0; }
							try { mForumDataInfo.mLikeNum = Integer.valueOf(likenum); } catch (Exception e) { mForumDataInfo.mLikeNum = 0; }
							
							mForumDataInfo.mLookNum = ret.getString("post_views");
							mForumDataInfo.mCity = ret.getString("city");
							mForumDataInfo.mPubTime = ret.getString("post_time");
							// Video posts take their data from video_url and their thumbnail from
							// video_img. The thumbnail is first set to the raw value and then
							// replaced by the converted one when it is not empty. Image posts use
							// post_img and post_thum.
							if(mForumDataInfo.mbVideo) {
								String data = ret.getString("video_url");
								if(!data.isEmpty()) {
									String httpurl = data;
									if(data.startsWith("https")) {
										httpurl = data.replace("https","http");
									}
									mForumDataInfo.setDataUrl(ForumCommentsActivity.this,httpurl);
								}
								mForumDataInfo.setThumbUrl(ForumCommentsActivity.this, ret
										.getString("video_img"));
								String img = ret.getString("video_img");

								if(!img.isEmpty()) {
									String httpurl = img;
									if(img.startsWith("https")) {
										httpurl = img.replace("https","http");
									}
									mForumDataInfo.setThumbUrl(ForumCommentsActivity.this,httpurl);
								}
							} else {
								String data = ret.getString("post_img");
								if(!data.isEmpty()) {
									String httpurl = data;
									if(data.startsWith("https")) {
										httpurl = data.replace("https","http");
									}
									mForumDataInfo.setDataUrl(ForumCommentsActivity.this,httpurl);
								}
								String img = ret.getString("post_thum");
								if(!img.isEmpty()) {
									String httpurl = img;
									if(img.startsWith("https")) {
										httpurl = img.replace("https","http");
									}
									mForumDataInfo.setThumbUrl(ForumCommentsActivity.this,httpurl);
								}
							}
							// These fields are optional: each one falls back to a default when
							// missing, whereas a missing required field above throws
							// JSONException.
							try{mForumDataInfo.mFollow = ret.getInt("is_follow");} catch(Exception e) {mForumDataInfo.mFollow=0;}
							try{mForumDataInfo.mShareUrl = ret.getString("url");} catch(Exception e) {mForumDataInfo.mShareUrl = "";}
							try{mForumDataInfo.is_like = ret.getString("is_like");} catch(Exception e) {mForumDataInfo.is_like = "false";}
							try{mForumDataInfo.mVideoDataType = ret.getInt("video_data_type");} catch(Exception e) {mForumDataInfo.mVideoDataType = 0;}
							try{ mForumDataInfo.mLookNum = ret.getString("post_views");} catch(Exception e) {mForumDataInfo.mLookNum = "0";}
							if(ret.has("post_status")) mForumDataInfo.mPostStatus = ret.getString("post_status");
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				
				if(code == 1 && mForumDataInfo != null)
				{
					// Fills the header on the UI thread; the images are decoded in a second posted
					// runnable once the downloads below have finished.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							mUserName.setText(mForumDataInfo.mUserName);
							mCity.setText(mForumDataInfo.mCity);
							mContent.setText(mForumDataInfo.mContent);
							// The content line is hidden when it is empty or equals one fixed
							// placeholder string.
							if(TextUtils.isEmpty(mForumDataInfo.mContent) || "空".equals(mForumDataInfo.mContent))
							{
								mContent.setVisibility(View.GONE);
							}
							else mContent.setVisibility(View.VISIBLE);
							if(!mForumDataInfo.isVideo())
								mPlayIcon.setVisibility(View.GONE);
							// The like icon shows pressed only when is_like is the exact string
							// "true".
							mLikeNum.setText(mForumDataInfo.mLikeNum+"");
							mLookNum.setText(mForumDataInfo.mLookNum);
							mPostNum.setText(mForumDataInfo.mPostNum+"");
							ImageView like = (ImageView) findViewById(R.id.user_like);
							if("true".equals(mForumDataInfo.is_like))
							{
								like.setImageResource(R.drawable.ic_forum_like_p);
							}
							else like.setImageResource(R.drawable.ic_forum_like_n);
						}
					});
					
					// Downloads only when no cached file exists. The PNG flag is true when the
					// last path segment contains "PNG" in any case, so ".../a.png" gives true.
					if( !mForumDataInfo.isExistThumb() )
					{
						Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getThumbUrl());
						if(bitmap != null)
						{
							String aa = mForumDataInfo.getThumbUrl().substring(mForumDataInfo.getThumbUrl().lastIndexOf("/")+1);
							boolean png = aa.toUpperCase().contains("PNG");
							BitmapUtils.saveBitmap(mForumDataInfo.getThumbPath(), bitmap, png);
						}
					}
					
					
					if( !mForumDataInfo.isExistUserImage() )
					{
						Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getUserImageUrl());
						if(bitmap != null)
						{
							String aa = mForumDataInfo.getUserImageUrl().substring(mForumDataInfo.getUserImageUrl().lastIndexOf("/")+1);
							boolean png = aa.toUpperCase().contains("PNG");
							BitmapUtils.saveBitmap(mForumDataInfo.getUserImagePath(), bitmap, png);
						}
					}

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Decodes the cached files with size arguments 960 and 128, and leaves
							// an image view unchanged when its decode returns null.
							final Bitmap bitmap = BitmapUtils.createPictureThumbnail(mForumDataInfo.getThumbPath(), 960, 960);
							if(bitmap != null)
							{
								mThum.setImageBitmap(bitmap);
							}

							final Bitmap bitmap1 = BitmapUtils.createPictureThumbnail(mForumDataInfo.getUserImagePath(), 128, 128);
							if(bitmap1 != null)
							{
								mUserIcon.setImageBitmap(bitmap1);
							}
						}
					});
					
				}
				else
					finish();

				// Cleared only at the very end, after the downloads, so a second getPost call made
				// during this run returns at once.
				mbGetPost = false;
			}
		});
	}
	
	public synchronized void getData(final int page)
	{
		if(mbGetData) return;
		mbGetData = true;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				
				Map<String, String> param = new HashMap<String, String>();
				param.put("post_id", mPostID);
				param.put("page", page+"");
				param.put("number", "100");
				final String url = "http://sns.forum.example/api/new/comment-data.php";
				
				String result = HttpUtils.submitText(url, param);
				
				final List<ForumCommentInfo> list = new ArrayList<ForumCommentInfo>();
				int code = 0;
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						if(code == 1)
						{
							// The reply is an object keyed "0", "1", ...; reading stops at the
							// first missing key and never goes beyond 100, matching the requested
							// number.
							for(int i = 0; i < 100; i++)
							{
								if(!ret.has(i+""))
									break;
								JSONObject data_info = ret.getJSONObject(i+"");
								if (data_info == null) {
									continue;
								}
								ForumCommentInfo info = new ForumCommentInfo();
								info.mID = data_info.getString("comment_id");
								info.mUserID = data_info.getString("comment_user_id");
								info.mUserName = data_info.getString("comment_user_name");
								String userimg = data_info.getString("comment_user_avatar");
								if(!userimg.isEmpty()) {
									String httpurl = userimg;
									if(userimg.startsWith("https")) {
										httpurl = userimg.replace("https","http");
									}
									info.setUserImageUrl(ForumCommentsActivity.this, httpurl);
								}
								info.mContent = data_info.getString("comment_content");
								info.mPubTime = data_info.getString("comment_time");
							
								list.add(info);
							}
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				final int fcode = code;
				
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						// Page 1 clears the list. So does any page where page % 5 == 1, which also
						// scrolls to the top, so the list never holds more than five pages. For
						// example, page 6 gives 6 % 5 = 1, so the list shows page 6 alone. An
						// empty page leaves the list as it is and shows a toast.
						if(list!=null && list.size()>0)
						{
							if(m_CurPage == 1) mListAdapter.clear();
							if(m_CurPage % 5 == 1)
							{
								mListAdapter.clear();
								
								mListView.setSelection(0);
							}
							
							mListAdapter.addForums(list);
						}
						else
						{
							Toast.makeText(getBaseContext(), R.string.forum_no_data, Toast.LENGTH_SHORT).show();
						}
								
						// Code 0 covers no reply, a parse failure or a server code of 0. Stepping
						// back lets the next load-more retry the same page, so a failed load of
						// page 3 leaves m_CurPage at 2.
						if(fcode == 0) {
							m_CurPage--;
							if (m_CurPage < 0) m_CurPage = 0;
						}
						
						// Load-more is switched on once the list holds at least two comments.
						if(mListAdapter.getCount() > 1)
							mMaterialRefreshLayout.setLoadMore(true);
						
						if(mListAdapter.getCount() > 0)
						{
							findViewById(R.id.user_comment_nodata).setVisibility(View.GONE);
						}
						else
						{
							findViewById(R.id.user_comment_nodata).setVisibility(View.VISIBLE);
						}

						// Both calls are made because either a refresh or a load-more may have
						// started this fetch. The flag is cleared last so no new fetch starts
						// before the list is updated.
						mMaterialRefreshLayout.finishRefreshLoadMore();

						mMaterialRefreshLayout.finishRefresh();
						
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						mbGetData = false;
					}});
			}
		});
	}
	
	public void putComment(final String content)
	{
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("username", AppPreference.get().getUserName());
				param.put("usertoken", AppPreference.get().getUserToken());
				param.put("post_id", mPostID);
				param.put("content", content);
				final String url = "https://sns.forum.example/api/new/comment.php";
				
				String result = HttpUtils.submitText(url, param);
				
				String msg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						msg = ret.getString("msg");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				final String fmsg = msg;
				if(code == 1)
				{
					// getData queues the reload; if a fetch is already running, the call returns
					// and no reload happens.
					m_CurPage = 1;
					getData(m_CurPage);
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(getBaseContext(), fmsg, Toast.LENGTH_SHORT).show();
						}});
				}
				else
				{
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							if(mEditText.getText().length() == 0) mEditText.setText(content);
							Toast.makeText(getBaseContext(), fmsg, Toast.LENGTH_SHORT).show();
						}});
				}
			}
		});
	}
	
	public void delComment(final String commentid)
	{
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("username", AppPreference.get().getUserName());
				param.put("usertoken", AppPreference.get().getUserToken());
				param.put("post_id", mPostID);
				param.put("comment_id", commentid);
				final String url = "https://sns.forum.example/api/new/delete-comment.php";
				
				String result = HttpUtils.submitText(url, param);
				
				// msg2 collects the value so that msg can be final for the runnable below.
				final String msg;
				int code = 0;
				String msg2 = getResources().getString(R.string.forum_opt_failed);
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						msg2 = ret.getString("msg");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				msg = msg2;
				if(code == 1)
				{
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							mListAdapter.delForum(commentid);
							Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
						}});
				}
			}
		});
	}
	
	public void setLike(final String postid)
	{
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("post_id", postid);
				param.put("user_id", AppPreference.get().getUserId());
				final String url = "http://sns.forum.example/api/new/like.php";
				
				String result = HttpUtils.submitText(url, param);
				
				String msg = getResources().getString(R.string.forum_opt_failed);
				int code = 0;
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						msg = ret.getString("msg");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				final int msgcode = code;
				final String fmsg = msg;
				
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						if(msgcode == 1)
						{
							// Assumes mForumDataInfo is loaded; onClick only calls setLike once it
							// is.
							mForumDataInfo.is_like = "true";
							mForumDataInfo.mLikeNum ++;
						}
						else if(msgcode == 2)
						{
							mForumDataInfo.is_like = "false";
							mForumDataInfo.mLikeNum--;
						}
						mLikeNum.setText(mForumDataInfo.mLikeNum+"");
						ImageView like = (ImageView) findViewById(R.id.user_like);
						if("true".equals(mForumDataInfo.is_like))
						{
							like.setImageResource(R.drawable.ic_forum_like_p);
						}
						else like.setImageResource(R.drawable.ic_forum_like_n);
						
						Toast.makeText(ForumCommentsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
					}});
			}
		});
	}
	
	public void getLikeUser(final String postid)
	{
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("post_id", postid);
				final String url = "http://sns.forum.example/api/new/like-list.php";
				
				String result = HttpUtils.submitText(url, param);
				
				final List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						if(ret.optInt("code") == 1)
						{
							for(int i = 0; ret.has(i+""); i++)
							{
								JSONObject data_info = ret.getJSONObject(i+"");
								if (data_info == null) continue;
								ForumUserInfo info = new ForumUserInfo();
								// View type 1 marks each entry for the grid adapter's avatar row.
								info.mViewType = 1;
								info.mUserID = data_info.getString("user_id");
								info.mUserName = data_info.getString("name");
								String userimg = data_info.getString("avatar");
								if(!userimg.isEmpty()) {
									String httpurl = userimg;
									if(userimg.startsWith("https")) {
										httpurl = userimg.replace("https","http");
									}
									info.setUserImageUrl(ForumCommentsActivity.this, httpurl);
								}
							
								list.add(info);
							}
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						// The adapter is cleared first so a reload replaces the list. With no
						// users, the whole like section is hidden.
						mLikeUserAdapter.clear();
						if(list.size() > 0)
						{
							mLikeUserAdapter.addForums(list);
							int count = mLikeUserAdapter.getCount();
							DisplayMetrics dm = new DisplayMetrics();
					        getWindowManager().getDefaultDisplay().getMetrics(dm);
					        float density = dm.density;
							// Width is 25 dp per user and column width is 20 dp, with one column
							// per user so the grid stays one row. For example, 4 users at density
							// 2.0 give 200 px of width and 40 px columns.
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(count*25*density),LinearLayout.LayoutParams.FILL_PARENT);
							mGridView.setLayoutParams(params);
							mGridView.setColumnWidth((int) (20*density));
							mGridView.setNumColumns(list.size());
							mGridView.setStretchMode(GridView.NO_STRETCH);
							
							findViewById(R.id.user_comment_like_ll).setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.user_comment_like_ll).setVisibility(View.GONE);
						}
					}});
			}
		});
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("postid", mPostID);
		if(mForumDataInfo != null)
		{
			intent.putExtra("type", mCommentType);
			intent.putExtra("status", mForumDataInfo.mPostStatus);
			intent.putExtra("like", mForumDataInfo.is_like);
		}
		this.setResult(RESULT_OK, intent);
		super.finish();
		overridePendingTransition(0, 0);
    }
	
	/**
	 * Download is always offered. The post's owner also gets one visibility toggle: Public when
	 * the status is "private", Private otherwise.
	 */
	private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
        // Ownership is decided by comparing the stored user id with the post author id.
        if(AppPreference.get().getUserId().equals(mForumDataInfo.mUserID)){
			if (!TextUtils.isEmpty(info.mPostStatus) && info.mPostStatus.equals("private")) {
				menu.add(Menu.NONE, MENU_PUBLIC, 0, R.string.file_switch_public);
			} else {
				menu.add(Menu.NONE, MENU_RRIVATE, 0, R.string.file_switch_private);
			}
		}

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId=menuItem.getItemId();
				switch(itemId) {
					case MENU_DOWN:
						downFile(info);
						break;
                    case MENU_RRIVATE:
                        setPrivateOrOpen(info.mID, false);
                        break;
                    case MENU_PUBLIC:
                        setPrivateOrOpen(info.mID, true);
                        break;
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
	
	public void setPrivateOrOpen(final String postid, final boolean bpublic) {
		// Sends "publish" or "private" with the stored user name and token. On code 1 it records
		// the new status, so finish reports it and the next popup offers the opposite choice. The
		// server message is shown as a toast and is empty when the reply can't be used.
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				param.put("username", AppPreference.get().getUserName());
				param.put("usertoken", AppPreference.get().getUserToken());
				param.put("post_id", postid);
				param.put("post_status",bpublic? "publish" : "private");
				final String url = "https://sns.forum.example/api/new/update-post-status.php";

				String result = HttpUtils.submitText(url, param);

				String msg = "";
				int code = 0;
				if(!TextUtils.isEmpty(result) && result.length() > 4) {
					try {
						JSONObject ret = new JSONObject(result);
						code = ret.optInt("code");
						msg = ret.getString("msg");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
				if(code == 1) {
					mForumDataInfo.mPostStatus = !bpublic? "private" : "publish";
				}

				final String fmsg = msg;
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(ForumCommentsActivity.this, fmsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	private void downFile(final ForumDataInfo info)
	{
		new Thread()
		{
			@Override
			public void run() {
				String data = info.getDataUrl();
				if(TextUtils.isEmpty(data))
				{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ForumCommentsActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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

				String filename = "down"+data.hashCode()+"";
				int find = data.lastIndexOf("/");
				if(find>0)
				{
					filename = data.substring(find+1);
				}
				
				String localpath =  MainUtils.MEDIA_FOLDER + File.separator  + filename;
	    		
	    		// Any earlier file with the same name is deleted before the new download.
	    		File forgenfile = new File(localpath);
	    		if(forgenfile.exists())
	    		{
	    			forgenfile.delete();
	    		}
				
	    		final boolean downloaded = HttpUtils.downFile(ForumCommentsActivity.this, data, localpath);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//发广播通知下载完成
						Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
						ForumCommentsActivity.this.sendBroadcast(intent);

						hideProgressDialog();
						if(downloaded)
						{
							Toast.makeText(ForumCommentsActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(ForumCommentsActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
	
	 private void showProgressDialog() {
		// A single dialog is created once and reused for every download; hideProgressDialog
		// dismisses it without discarding it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getText(R.string.prompt_loading));
		}
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	 }
	 
	 private void hideProgressDialog() {
		// Returns without action when no dialog was ever created, so onDestroy can always call it.
		if (mProgressDialog == null) {
			return;
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	 }
}
