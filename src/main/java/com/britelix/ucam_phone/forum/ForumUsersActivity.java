/*
 * Shows a paged, pull-to-refresh list of forum users for one user id taken from the launching
 * intent. An integer type selects one of three modes: type 0 and 1 request the follow list as
 * "follower" or "following", and type 2 requests notices using the stored user name and token.
 * getData runs the HTTP call on HttpUtils' thread pool, parses up to 40 numbered entries into
 * ForumUserInfo objects, and posts back through mHandler to update the adapter, paging state and
 * refresh indicators. The mbGetData flag and m_CurPage are shared between the refresh callbacks
 * and these posted results. Row clicks either open another forum activity or, in type 1, call
 * setAttention, which sends a follow request, broadcasts an update and refreshes the matching
 * adapter row.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUsersActivity extends Activity implements View.OnClickListener, MaterialRefreshListener{
    private MaterialRefreshLayout mMaterialRefreshLayout;
	private ListView mListView;
	private ForumUserListAdapter mForumListAdapter;
	private String mUserId;
	/**
	 * Read from the "type" extra (default 0); it picks the title, the request built in getData,
	 * the row parsing, and what the user_opt click does.
	 */
	private int mUserType;
	/**
	 * One-based page number; load-more raises it before the request, and a result with code 0
	 * lowers it again.
	 */
	private int m_CurPage = 1;
	/**
	 * Built with no Looper argument, so it posts to the thread that constructs the activity;
	 * getData and setAttention use it to return their results there from the pool threads.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			
		}
	};
	/**
	 * Guards against overlapping loads: set in getData before the request starts and cleared only
	 * at the end of the posted UI update.
	 */
	private boolean mbGetData = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_usersview);
        ActivityManager.get().addActivity(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Window window = this.getWindow();   
		    //注意！！当FLAG_TRANSLUCENT_STATUS，FLAG_TRANSLUCENT_NAVIGATION 时，该应用的ContentView 将会填充整个屏幕，如果不想application的内容出现在statusbar之下，需要加上下面这个属性android:fitsSystemWindows="true"
		    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    // Opaque white status bar; on M and later the light-status-bar flag below switches the
		    // icons to a dark tint so they stay visible on it.
		    window.setStatusBarColor(0xFFFFFFFF);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
    	// The custom title layout can only be installed after setContentView, which is why this
    	// comes after it.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);
		mListView = (ListView)findViewById(R.id.user_listview);
		mForumListAdapter = new ForumUserListAdapter(this);
		mListView.setAdapter(mForumListAdapter);
        mForumListAdapter.setOnClickListener(this);
        Intent intent = getIntent();
        // Without an intent or a non-empty user_id there is nothing to load, so the activity
        // closes before any request is sent.
        if(intent == null){
        	finish();
        	return;
        }
        mUserId = intent.getStringExtra("user_id");
        mUserType = intent.getIntExtra("type", 0);
        if(TextUtils.isEmpty(mUserId)){
        	finish();
        	return;
        }
		if(mUserType == 0)
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_fensi);
		else if(mUserType == 1)
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_guanzhu);
		else if(mUserType == 2)
			((TextView)findViewById(R.id.app_title)).setText(R.string.forum_user_xxtx);
    	m_CurPage = 1;
		getData(m_CurPage);
    }

	@Override
	public Resources getResources() {
		// On API 25 and lower, this caps any font scale above 1.0 at 1.0 on every call and changes
		// the shared configuration in place; scales below 1.0 are left as they are.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if(Build.VERSION.SDK_INT <= 25 && config.fontScale>1.0f){
			config.fontScale = 1.0f;
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return res;
	}
	@Override
	protected void attachBaseContext(Context newBase) {
		// Above API 25, the base context is rebuilt with font scale forced to 1.0, whether the
		// system value was larger or smaller.
		if(Build.VERSION.SDK_INT > 25){
			Configuration config = newBase.getResources().getConfiguration();
			config.fontScale = 1.0f;
			super.attachBaseContext(newBase.createConfigurationContext(config));
		} else
			super.attachBaseContext(newBase);
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
        ActivityManager.get().finishActivity(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the adapter's thumbnail thread while the screen is not visible.
		mForumListAdapter.stopThumThread();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        if(mbGetData)
            return;
        // Pull-to-refresh always reloads from page 1; the posted result clears the adapter for
        // that page.
        m_CurPage = 1;
        getData(m_CurPage);
    }
    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        if(mbGetData)
            return;
        // Advances the page before the request; if the server answers with code 0, the posted
        // result steps it back so the next load-more asks for the same page again.
        m_CurPage++;
        getData(m_CurPage);
    }
    @Override
    public void onFinishRefresh() {
    }

    @Override
    public void onFinishRefreshLoadMore() {
        // Taken as one past the last visible row, before the new rows are laid out. Example: 15
        // rows and last visible 19 gives 20 > 15, so the list scrolls to row 14, the last one.
        final int position = mListView.getLastVisiblePosition()+1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if(position>mForumListAdapter.getCount()){
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                } else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.app_back:
			this.onBackPressed();
			break;
		case R.id.user_icon:
		case R.id.user_info_ll:{
			// The tag is read as the Integer row index in the adapter; a view without a tag is
			// ignored.
			Object tag = v.getTag();
			if(tag == null)
				break;
			int curIndex = (Integer)tag;
			ForumUserInfo forumuserif = (ForumUserInfo)mForumListAdapter.getItem(curIndex);
			if(forumuserif == null || TextUtils.isEmpty(forumuserif.mUserID))
				break;
            Intent intent = new Intent();
            intent.setClass(this, ForumUserPostsActivity.class);
            intent.putExtra("user_id", forumuserif.mUserID);
            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            startActivity(intent);
			break;
		}
		case R.id.user_opt:{
			Object tag = v.getTag();
			if(tag == null)
				break;
			int curIndex = (Integer)tag;
			ForumUserInfo forumuserif = (ForumUserInfo)mForumListAdapter.getItem(curIndex);
			if(forumuserif == null)
				break;
			// Type 0 opens the row user's posts, type 1 sends a follow request for that user, and
			// type 2 opens the comments of the notice's post id.
			if(mUserType == 0){//查看粉丝
				if(TextUtils.isEmpty(forumuserif.mUserID))
					break;
	            Intent intent = new Intent();
	            intent.setClass(this, ForumUserPostsActivity.class);
	            intent.putExtra("user_id", forumuserif.mUserID);
	            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	            startActivity(intent);
			} else if(mUserType == 1){//查看关注
				setAttention(forumuserif.mUserID);
			} else if(mUserType == 2){
				if(TextUtils.isEmpty(forumuserif.mPostid))
					break;
	            Intent intent = new Intent();
	            intent.setClass(this, ForumCommentsActivity.class);
	            intent.putExtra("post_id", forumuserif.mPostid);
	            intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	            startActivity(intent);
			}
			break;
		}
		}
	}

	/**
	 * Runs the request off the UI thread and returns results through mHandler; any call made while
	 * a load is still running is dropped.
	 */
	public void getData(final int page){
		if(mbGetData)
			return;
		mbGetData = true;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String remoteInputString = null;
				Map<String, String> params = new HashMap<String, String>();
				params.put("page", page+"");
				// The server is asked for 40 entries per page, which matches the 40 keys the
				// parser checks below.
				params.put("number", "40");
				if(mUserType == 0){
					params.put("author_id", mUserId);
					params.put("type", "follower");
					remoteInputString = HttpUtils.submitText("http://sns.forum.example/api/new/follow-list.php", params);
				} else if(mUserType == 1){
					params.put("author_id", mUserId);
					params.put("type", "following");
					remoteInputString = HttpUtils.submitText("http://sns.forum.example/api/new/follow-list.php", params);
				} else if(mUserType == 2){
					params.put("username", AppPreference.get().getUserName());
					params.put("usertoken", AppPreference.get().getUserToken());
					remoteInputString = HttpUtils.submitText("https://sns.forum.example/api/new/notice.php", params);
				}
				final List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
				// Stays 0 when the response is empty, four characters or shorter, not valid JSON,
				// or has no "code"; the posted step then treats the page as failed.
				int returncode = 0;
				if(!TextUtils.isEmpty(remoteInputString)){
					if(remoteInputString.length() > 4){
						try {
							JSONObject jobj = new JSONObject(remoteInputString);
							returncode = jobj.optInt("code");
							if(returncode == 1){
								String cutVideoJson = "";
								// Entries arrive under the keys "0", "1", … up to "39"; parsing
								// stops at the first missing key. A missing field makes getString
								// throw, which ends the loop but keeps the rows already added and
								// the code already read.
								for(int i = 0 ; i < 40 ; i++){
									cutVideoJson = i+"";
									if(jobj.has(cutVideoJson)){
										JSONObject subjobj = jobj.getJSONObject(cutVideoJson);
										if(subjobj != null){
											if(mUserType == 0 || mUserType == 1){
												ForumUserInfo forumuserif = new ForumUserInfo();
												forumuserif.mViewType = 0;
												forumuserif.mUserID = subjobj.getString("author_id");
												forumuserif.mUserName = subjobj.getString("author_name");
												String avatarimageurl = subjobj.getString("author_avatar");
												if(!avatarimageurl.isEmpty()){
													if(avatarimageurl.startsWith("https")){
														// Every "https" in the avatar URL is replaced with
														// "http" before it is passed to the row.
														avatarimageurl = avatarimageurl.replace("https", "http");
													}
													forumuserif.setUserImageUrl(ForumUsersActivity.this, avatarimageurl);
												}
												// In the following list (type 1), every row starts
												// marked as followed.
												if(mUserType == 1)
													forumuserif.mFollowStatus = 1;
												list.add(forumuserif);
											} else if(mUserType == 2){
												ForumUserInfo forumuserif = new ForumUserInfo();
												forumuserif.mViewType = 3;
												forumuserif.mUserID = subjobj.getString("user_id");
												forumuserif.mUserName = subjobj.getString("name");
												String avatarimageurl = subjobj.getString("avatar");
												if(!avatarimageurl.isEmpty()){
													if(avatarimageurl.startsWith("https")){
														avatarimageurl = avatarimageurl.replace("https", "http");
													}
													forumuserif.setUserImageUrl(ForumUsersActivity.this, avatarimageurl);
												}
												forumuserif.mNoticeTime = subjobj.getString("notice_time");
												forumuserif.mNoticeType = subjobj.getString("notice_type");
												// The notice type is stored as a number in
												// mFollowStatus: reg 0, like 1, comment 2,
												// delete_post 3, anything else -1.
												if("reg".equals(forumuserif.mNoticeType))
													forumuserif.mFollowStatus = 0;
												else if("like".equals(forumuserif.mNoticeType))
													forumuserif.mFollowStatus = 1;
												else if("comment".equals(forumuserif.mNoticeType))
													forumuserif.mFollowStatus = 2;
												else if("delete_post".equals(forumuserif.mNoticeType))
													forumuserif.mFollowStatus = 3;
												else
													forumuserif.mFollowStatus = -1;
												forumuserif.mNoticeContent = subjobj.getString("notice_content");
												forumuserif.mPostid = subjobj.getString("post_id");
												list.add(forumuserif);
											}
										}
									} else
										break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				final int fcode = returncode;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(list != null && list.size() > 0){
							// Pages 1, 6, 11 and so on satisfy the check below. For example, page
							// 6 removes the rows from pages 1 to 5 and shows only page 6 from the
							// top.
							if(m_CurPage == 1)
								mForumListAdapter.clear();
							// every fifth page starts the list over from the top
							if(m_CurPage%5 == 1){
								mForumListAdapter.clear();
								mListView.setSelection(0);
							}
							mForumListAdapter.addForums(list);
						} else {
							// Shown whenever no rows were parsed, including on a failed request or
							// the end of the list.
							Toast.makeText(ForumUsersActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
						}
                        // On failure the page steps back, but never below 1. For example, a failed
                        // page 3 sets it to 2, so the next load-more requests 3 again.
                        if(fcode == 0){
                            m_CurPage--;
                            if(m_CurPage < 1)
                                m_CurPage = 1;
                        }
                        // Load-more is enabled only once the adapter holds more than one row and
                        // is never turned off here.
                        if(mForumListAdapter.getCount() > 1)
                            mMaterialRefreshLayout.setLoadMore(true);
						if(mForumListAdapter.getCount() > 0)
							findViewById(R.id.users_no_video).setVisibility(View.GONE);
						else
							findViewById(R.id.users_no_video).setVisibility(View.VISIBLE);
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();
						findViewById(R.id.userview_logining).setVisibility(View.GONE);
						// Cleared last, after the adapter and indicators are updated, so refresh
						// callbacks can start the next load.
						mbGetData = false;
					}
				});
			}
		});
	}
	public void setAttention(final String userid){
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", AppPreference.get().getUserName());
				params.put("usertoken", AppPreference.get().getUserToken());
				params.put("follow_user_id", userid);
				final String remoteInputString = HttpUtils.submitText("https://sns.forum.example/api/new/follow.php", params);
				int returncode = 0;
				// Default message; it is replaced by the server's "msg" only if the JSON parses
				// and holds that field.
				String msg = getResources().getString(R.string.forum_opt_failed);
				if(!TextUtils.isEmpty(remoteInputString)){
					if(remoteInputString.length() > 4){
						try {
							JSONObject jobj = new JSONObject(remoteInputString);
							returncode = jobj.optInt("code");
							msg = jobj.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// A positive code sends the update broadcast with type 3 straight from the pool
				// thread, before the UI step runs.
				if(returncode > 0){
					Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
					intent.putExtra("type", 3);
					sendBroadcast(intent);
				}
				final String fmsg = msg;
				final int msgcode = returncode;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumUsersActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if(msgcode > 0){
							// The server's positive code is passed to the adapter together with
							// the user id so it can update that user's row.
							mForumListAdapter.updateFollow(userid, msgcode);
						}
					}
				});
			}
		});
	}
}
