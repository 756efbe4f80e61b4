/*
 * Shows a paged feed of forum posts by one author, fetched from a web service, with inline video
 * playback and per-post actions. onCreate reads the author from the launching intent and calls
 * getData for page 1. getData runs the request on a pool thread and getDataFormJson turns the
 * reply into ForumDataInfo items; a Runnable posted through mHandler then hands them to
 * ForumDataListAdapter on the UI thread. The pull-to-refresh callbacks move m_CurPage and reuse
 * getData, while the mbGetData flag keeps only one load in flight. Row controls route through
 * onClick to follow, like, comment, share, download and playback actions, each of which reports
 * back through mHandler.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumOfficialActivity extends Activity implements View.OnClickListener,
        MaterialRefreshListener {
    /**
     * Page number last requested. It starts at 1, grows by one per load-more and is stepped back
     * when the server answers a page with code 0.
     */
    private int m_CurPage = 1;

    private ListView mListView;
    private ForumDataListAdapter mForumListAdapter;
    private TextView mTitle;
    private ProgressDialog mProgressDialog;
    private ShareDialog mShareDialog;

    /**
     * Item id of the single entry added by showPopupMenu; onMenuItemClick matches on it to start
     * downFile.
     */
    private static final int MENU_DOWN = 1;

    /**
     * Value of the "type" extra, or -1 when absent. The value 1 selects the fixed-author feed with
     * its on-disk cache for page 1.
     */
    private int mType;
    /**
     * Author whose posts are listed, sent as author_id by getData. It comes from the "user_id"
     * extra unless mType forces a fixed id.
     */
    private String mUserID;
    private MaterialRefreshLayout mMaterialRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so the custom title is
        // requested first; its layout is attached by setFeatureInt once the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_official);
        ActivityManager.get().addActivity(this);

        // From API 21 the status bar is painted white; from API 23 the light-status-bar flag
        // switches its icons to a dark colour so they stay visible on white.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//取消设置透明
            window.setStatusBarColor(Color.WHITE);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            }
        }

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        View menu = findViewById(R.id.app_menu);
        // The title bar's menu button is made invisible rather than gone, so it still takes up its
        // space in the title layout.
        menu.setVisibility(View.INVISIBLE);
        mTitle = (TextView) findViewById(R.id.app_title);

        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.official_refresh);
        mMaterialRefreshLayout
                .setMaterialRefreshListener(ForumOfficialActivity.this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = (ListView) findViewById(R.id.official_listview);
        // The activity is the adapter's click listener, so every row control lands in onClick with
        // its list position stored as the view tag.
        mForumListAdapter = new ForumDataListAdapter( this );
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);
        mListView
                .setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                        // The playing row is checked only when scrolling comes to rest. If it has
                        // left the visible range, for example row 3 playing while rows 8 to 14 are
                        // shown, playback is stopped.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            int fitstPos = view.getFirstVisiblePosition();
                            int lastPos = view.getLastVisiblePosition();
                            long playPos = mForumListAdapter.getPlayPosition();
                            if ((playPos < fitstPos || playPos > lastPos)
                                    && mForumListAdapter.isPlay()) {
                                mForumListAdapter.stopPlay();
                            }
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }
                });


        Intent intent = getIntent();
        // Without a launching intent there is no author to query, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }
        mType = intent.getIntExtra("type", -1);
        mUserID = intent.getStringExtra("user_id");

        // Type 1 overrides any passed user id with a hard-coded author id and sets the video
        // title; getData also ties its cache file to this case.
        if (mType == 1) {
            mTitle.setText(R.string.forum_official_video);
            mUserID = "2331";
        }

        // The first page is loaded straight away, and the refresh layout's callbacks handle all
        // later loads.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    /**
     * On API 25 and below, keeps the font scale at no more than 1.0 by rewriting the configuration
     * each time resources are fetched, so a larger system font size does not grow the layouts. A
     * scale below 1.0 is left as it is.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // 适配android N 系统
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
                && configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return resources;
    }

    /**
     * Above API 25 the font-scale clamp happens once, by wrapping the base context in a
     * configuration context with fontScale 1.0 before the activity attaches to it. Here the scale
     * is forced for any value, smaller ones included.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration config = newBase.getResources().getConfiguration();
            config.fontScale = 1.0f;
            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before super.onDestroy so their windows are not left attached
        // to a destroyed activity.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
        hideProgressDialog();
        super.onDestroy();
        // Pairs with the addActivity call made in onCreate.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops video playback and the adapter's thumbnail thread, so
        // neither keeps running while the screen is hidden.
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finds the platform's title container by reading an internal id through reflection. Any
     * failure, such as the field not existing, is logged and yields null, so callers must check
     * for null.
     */
    private View getTitleContainerView()
    {
        Object id = null;
        try {
            id = Class.forName("com.android.internal.R$id").getField("title_container").get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id != null ? findViewById((int) id) : null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the window goes full screen, the title bar is hidden and the video is moved
        // into the video_ll container. Portrait undoes each of these and moves the video back into
        // the list.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View mtitle = getTitleContainerView();
            if(mtitle != null) {
                mtitle.setVisibility(View.GONE);
            }
            findViewById(R.id.video_ll).setVisibility(View.VISIBLE);
            mForumListAdapter.setVideoLayout( findViewById(R.id.video_ll) , false );
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View mtitle = getTitleContainerView();
            if(mtitle != null) {
                mtitle.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.video_ll).setVisibility(View.GONE);
            mForumListAdapter.setVideoLayout( mListView , false );
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only forces portrait orientation, which goes through
        // onConfigurationChanged and restores the list view; a second back in portrait leaves the
        // screen.
        int or = this.getResources().getConfiguration().orientation;
        if (or == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout)
    {
        // A refresh is ignored while a load is still running. Otherwise the list restarts at page
        // 1, and a non-empty first page replaces the current rows.
        if( mbGetData )
            return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout)
    {
        // m_CurPage is advanced before the request, and getData steps it back if the server
        // answers code 0, so the next pull asks for the same page again. Example: on page 3,
        // load-more requests page 4, and a code 0 reply returns m_CurPage to 3.
        if( mbGetData )
            return;
        ++m_CurPage;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefresh() {
    }

    @Override
    public void onFinishRefreshLoadMore()
    {
        // After more rows arrive, the list is nudged one row past the last visible one, for
        // example from row 19 to row 20. Posting defers the scroll until the list has laid out the
        // new rows, and a target beyond the count is clamped to the final row.
        final int position = mListView.getLastVisiblePosition() + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (position > mForumListAdapter.getCount()) {
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                } else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each row control handled below first requires a network connection. It then reads its
        // row position from the view tag and ignores the click if the tag or the adapter item is
        // missing.
        switch (v.getId()) {
            case R.id.app_back:
                onBackPressed();
                break;
            case R.id.user_icon:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag1 = v.getTag();
                if (tag1 == null)
                    return;
                int pos1 = (Integer) tag1;

                ForumDataInfo forumdata1 = (ForumDataInfo) mForumListAdapter.getItem(pos1);
                if (forumdata1 == null)
                    return;
                Intent intent1 = new Intent();
                intent1.setClass(this, ForumUserPostsActivity.class);
                intent1.putExtra("user_id", forumdata1.mUserID);
                intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent1);
                break;
            case R.id.user_forum_ll:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag = v.getTag();
                if (tag == null)
                    return;
                int pos = (Integer) tag;

                ForumDataInfo forumdata = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (forumdata == null)
                    return;

                // Video posts play inline in their list row, while image posts open the full image
                // in ImageBrowseActivity. Either way the adapter records a view on the post
                // afterwards.
                if( forumdata.isVideo() ) {
                    mForumListAdapter.startPaly(mListView, pos);
                }
                else {
                    Intent intent = new Intent();
                    intent.setClass(this, ImageBrowseActivity.class);
                    intent.putExtra("url", forumdata.getDataUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                }

                mForumListAdapter.updateViewPost(forumdata.mID);
                break;
            case R.id.user_opt_ll:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag2 = v.getTag();
                if (tag2 == null)
                    return;
                int pos2 = (Integer) tag2;

                ForumDataInfo forumdata2 = (ForumDataInfo) mForumListAdapter.getItem(pos2);
                if (forumdata2 == null)
                    return;

                setAttention( forumdata2.mUserID );
                break;
            case R.id.user_like_ll:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag3 = v.getTag();

                if (tag3 == null)
                    return;

                int pos3 = (Integer) tag3;

                ForumDataInfo forumdata3 = (ForumDataInfo) mForumListAdapter.getItem(pos3);
                if (forumdata3 == null)
                    return;

                setLike( forumdata3.mID );
                break;
            case R.id.user_post_ll:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag4 = v.getTag();
                if (tag4 == null)
                    return;
                int pos4 = (Integer) tag4;

                ForumDataInfo forumdata4 = (ForumDataInfo) mForumListAdapter.getItem(pos4);
                if (forumdata4 == null)
                    return;
                // The tapped row is selected before the comments screen opens, so the list shows
                // that row when the user returns.
                mListView.setSelection(pos4);
                Intent intent4 = new Intent();
                intent4.setClass(this, ForumCommentsActivity.class);
                intent4.putExtra("post_id", forumdata4.mID);
                intent4.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(intent4);
                break;
            case R.id.user_share:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object st = v.getTag();
                if (st == null)
                    return;
                int spos = (Integer) st;
                ForumDataInfo sForumdata = (ForumDataInfo) mForumListAdapter.getItem(spos);
                if (sForumdata == null)
                    return;
                // Playback is paused while sharing. Any share dialog still showing is dismissed
                // and replaced, so only one is open at a time, and the new one cannot be cancelled
                // by the user.
                mForumListAdapter.pausePlay();
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }
                mShareDialog = new ShareDialog(this);
                mShareDialog.setCancelable(false);
                // The third argument is true for image posts and false for videos.
                mShareDialog.initUrlDialog(sForumdata.mShareUrl,
                        sForumdata.getThumbUrl(), !sForumdata.isVideo() ,
                        sForumdata.mUserName,  sForumdata.mContent);
                mShareDialog.show();
                break;
            case R.id.user_extend_down:
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Object tag5 = v.getTag();
                if (tag5 == null)
                    return;
                int pos5 = (Integer) tag5;

                ForumDataInfo forumdata5 = (ForumDataInfo) mForumListAdapter.getItem(pos5);
                if (forumdata5 == null)
                    return;

                showPopupMenu(v, forumdata5);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a one-item popup anchored to the tapped control, whose only action downloads the
     * post's media through downFile. The item listeners are attached right after show, before any
     * tap can reach them.
     */
    private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        Menu menu = popupMenu.getMenu();
        menu.add(0, MENU_DOWN, 0, R.string.file_down);

        // 显示菜单项
        popupMenu.show();

        // 监听menu事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                switch (itemId) {
                    case MENU_DOWN:
                        downFile( info );
                        break;
                    default:
                        break;
                }
                // Returning true marks the click as consumed, whichever item was chosen.
                return true;
            }
        });
        // popupMenu关闭事件
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

    }

    /**
     * This Handler is created while the activity is constructed on the main thread, so it is bound
     * to the main looper. Every Runnable posted to it from the pool or download threads therefore
     * runs on the UI thread; it handles no messages of its own.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage( msg );
        }
    };

    /**
     * Downloads a post's media on a new thread into the app media folder, showing a blocking
     * progress dialog and then a result toast through mHandler. An empty URL just reports failure.
     */
    private void downFile(final ForumDataInfo info) {
        new Thread(new Runnable() {
            public void run() {
                final String url = info.getDataUrl();
                if (TextUtils.isEmpty(url)) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(ForumOfficialActivity.this,
                                    R.string.file_down_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        showProgressDialog();
                    }
                });

                // The file name is the URL's last path segment. It falls back to "down" plus the
                // URL's hash code when there is no slash after the first character, or when the
                // segment is empty, "." or "..". Example: ".../media/clip.mp4" saves as clip.mp4,
                // while ".../media/" saves as "down" followed by the hash.
                String name = "down" + url.hashCode();
                int pos = url.lastIndexOf("/");
                if( pos > 0 ) {
                    String last = url.substring( pos+1);
                    if (!last.isEmpty() && !".".equals(last) && !"..".equals(last)) {
                        name = last;
                    }
                }
                final String fileName = MainUtils.MEDIA_FOLDER + File.separator + name;
                File file = new File(fileName);
                // An existing file of the same name is removed first, so the download writes a
                // fresh copy.
                if (file.exists()) {
                    file.delete();
                }
                final boolean bret = HttpUtils.downFile(ForumOfficialActivity.this,
                        url, fileName);
                mHandler.post(new Runnable() {
                    public void run() {
                        // The UPDATE_PHOTO broadcast goes out after every download attempt,
                        // successful or not, before the dialog is hidden and the result shown.
                        Intent intent = new Intent(
                                "com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        sendBroadcast(intent);
                        hideProgressDialog();
                        if (bret)
                            Toast.makeText(ForumOfficialActivity.this,
                                    R.string.file_down_successful,
                                    Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ForumOfficialActivity.this,
                                    R.string.file_down_failed,
                                    Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Creates the dialog once and reuses it. It cannot be cancelled, so it stays until
     * hideProgressDialog runs.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.prompt_loading));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so it can be called from
     * onDestroy and after every download.
     */
    private void hideProgressDialog() {
        if (mProgressDialog == null)
            return;
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }


    /**
     * Parses one page of the post list and appends the resulting ForumDataInfo items to list.
     * Input shorter than five characters, a null list or a reply whose code is not 1 adds nothing.
     */
    private void getDataFormJson(final String json, List<ForumDataInfo> list) {
        if (TextUtils.isEmpty(json) || json.length() < 5 || list == null)
            return;
        try {
            AppPreference sp = AppPreference.get();
            String userid = sp.getUserId();

            JSONObject o = new JSONObject(json);
            if(o.optInt("code") != 1) {
                return;
            }

            // Posts are stored under the keys "0", "1" and so on. The loop reads at most 20 of
            // them, matching the page size getData sends, and stops at the first missing key.
            for ( int i = 0;i<20;++i) {
                if(!o.has("" + i) ) {
                    break;
                }

                JSONObject item = o.getJSONObject("" + i);
                if (item != null) {
                    ForumDataInfo forumdata = new ForumDataInfo();

                    // These fields are read with getString and getInt, so a post lacking any of
                    // them throws JSONException, which ends the whole loop. Posts already added
                    // remain in the list.
                    forumdata.mID = item.getString("post_id");
                    forumdata.mUserID = item.getString("author_id");
                    forumdata.mUserName = item.getString("author_name");
                    String user_icon = item.getString("author_avatar");
                    // An empty avatar leaves the user image unset instead of skipping the post.
                    if( !user_icon.isEmpty() ) {
                        if( user_icon.startsWith("https") ) {
                            user_icon = user_icon.replace("https", "http");
                        }
                        forumdata.setUserImageUrl(this, user_icon);
                    }

                    String type = item.getString("post_type");
                    if ("video".equals(type)) {
                        forumdata.mbVideo = true;
                    } else {
                        forumdata.mbVideo = false;
                    }

                    forumdata.mContent = item.getString("post_content");
                    String pNum = item.getString("comment_num");
                    String lNum = item.getString("like_num");

                    // Counts arrive as strings. Any that do not parse as an integer become 0
                    // rather than dropping the post.
                    try {
                        forumdata.mPostNum = Integer.valueOf(pNum);
                    }
                    catch (Exception e) {
                        forumdata.mPostNum = 0;
                    }

                    try {
                        forumdata.mLikeNum = Integer.valueOf(lNum);
                    }
                    catch (Exception e) {
                        forumdata.mLikeNum = 0;
                    }

                    forumdata.mLookNum = item.getString("post_views");
                    forumdata.mCity = item.getString("city");
                    forumdata.mPubTime = item.getString("post_time");

                    // A post whose media or thumbnail URL is empty is skipped with continue, so it
                    // never reaches the list. Videos read video_url and video_img; images read
                    // post_img and post_thum.
                    if( forumdata.mbVideo ) {
                        String url = item.getString("video_url");
                        if (url.isEmpty())
                            continue;
                        if( url.startsWith("https") ) {
                            url = url.replace("https", "http");
                        }
                        forumdata.setDataUrl(this, url);

                        url = item.getString("video_img");
                        if (url.isEmpty())
                            continue;
                        if( url.startsWith("https") ) {
                            url = url.replace("https", "http");
                        }
                        forumdata.setThumbUrl(this, url);
                    }
                    else {
                        String url = item.getString("post_img");
                        if( url.isEmpty() )
                            continue;
                        if( url.startsWith("https") ) {
                            url = url.replace("https", "http");
                        }
                        forumdata.setDataUrl(this, url);

                        url = item.getString("post_thum");
                        if( url.isEmpty() )
                            continue;
                        if( url.startsWith("https") ) {
                            url = url.replace("https", "http");
                        }
                        forumdata.setThumbUrl(this, url);
                    }

                    // mFollow is set to -1 for posts by the signed-in user, which sets them apart
                    // from the server's is_follow values.
                    forumdata.mFollow = item.getInt("is_follow");
                    if (userid.equals(forumdata.mUserID)) {
                        forumdata.mFollow = -1; // 自己的
                    }

                    forumdata.mShareUrl = item.getString("url");

                    forumdata.is_like = item.getString("is_like");
                    // video_data_type is optional: when it is missing or not a number, the type
                    // falls back to 0.
                    try {
                        forumdata.mVideoDataType = item.getInt("video_data_type");
                    }catch (Exception e) {
                        forumdata.mVideoDataType = 0;
                    }
                    list.add(forumdata);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment a load starts until its result has been applied on the UI thread.
     * getData and both refresh callbacks refuse to start another load while it is set.
     */
    private boolean mbGetData = false;
    /**
     * Requests one page of up to 20 posts by mUserID on the shared HTTP thread pool, then applies
     * the result on the UI thread through mHandler.
     */
    public void getData( final int page )
    {
        if( mbGetData )
            return;
        mbGetData = true;

        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {

                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("author_id", mUserID );
                AppPreference pref = AppPreference.get();
                paramsMap.put("user_id", pref.getUserId());
                paramsMap.put("page", String.valueOf(page));
                paramsMap.put("number", "20");
                paramsMap.put("type", "all");

                String responsestr = HttpUtils.submitText("http://sns.forum.example/api/new/post-user.php", paramsMap);
                // code stays 0 when the reply is empty, too short or not JSON, so a failed request
                // is treated below the same as a server code of 0.
                int code = 0;
                if( !TextUtils.isEmpty(responsestr) && responsestr.length() > 4 ) {
                    try {
                        JSONObject o = new JSONObject(responsestr);
                        code = o.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();

                // For type 1, page 1 is written to a cache file on success and read back from it
                // on failure, so the feed can still show the last good page when the request
                // fails.
                if( page == 1 && mType == 1 ) { // 官方账号
                    String path = MainUtils.getCachePath(ForumOfficialActivity.this);
                    path += "/post_2331.json";
                    if( code == 1 ) { // 成功了保存最新数据
                        MainUtils.saveJsonText(path, responsestr);
                        getDataFormJson(responsestr, list);
                    }
                    else {
                        String json = MainUtils.getJsonText( path );
                        getDataFormJson(json, list);
                    }
                }
                else {
                    // For other pages or types, code 0 steps m_CurPage back by one, never below 1,
                    // so the next load-more retries the same page. Other codes that are not 1
                    // leave it unchanged.
                    if (code == 1) {
                        getDataFormJson(responsestr, list);
                    } else if (code == 0) {
                        --m_CurPage;
                        if (m_CurPage < 1)
                            m_CurPage = 1;
                    }
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        // An empty result only shows a toast and leaves the current rows in place.
                        if (list == null || list.size() <= 0) {
                            Toast.makeText(ForumOfficialActivity.this,
                                    R.string.forum_no_data, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else {
                            if( page == 1 ) {
                                mForumListAdapter.clear();
                            }
                            // Pages 1, 6, 11 and so on clear the adapter and scroll to the top
                            // before adding. The list therefore holds at most five pages, which at
                            // 20 posts per page is 100 rows.
                            if( (page % 5) == 1 ) {
                                mForumListAdapter.clear();
                                mListView.setSelection(0);
                            }
                            mForumListAdapter.addForums(list);
                        }

                        // Load-more is switched on once the list has more than one row.
                        if( mForumListAdapter.getCount() > 1  ) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }

                        // Both refresh indicators are stopped and the loading view hidden whatever
                        // the outcome. The busy flag is cleared last so the next pull can start a
                        // load.
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();
                        findViewById(R.id.userview_logining).setVisibility(View.GONE);
                        mbGetData = false;
                    }
                });
            }
        });
    }

    /**
     * Sends a follow request for userid with the stored user name and token. It then toasts the
     * server's message, or a generic failure text when no usable reply arrives.
     */
    public void setAttention( final String userid )
    {
        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                AppPreference pref = AppPreference.get();
                paramsMap.put("username", pref.getUserName());
                paramsMap.put("usertoken", pref.getUserToken());
                paramsMap.put("follow_user_id", userid);
                String responsestr = HttpUtils.submitText("https://sns.forum.example/api/new/follow.php", paramsMap);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(responsestr) && responsestr.length() > 4) {
                    try {
                        JSONObject o = new JSONObject(responsestr);
                        code = o.optInt("code");
                        msg = o.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Any positive code counts as success. Other screens are told through the
                // UPDATE_FORUMVIEW broadcast with type 3, and the adapter receives the code itself
                // through updateFollow.
                if( code > 0 ) {
                    Intent intent = new Intent(
                            "com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
                    intent.putExtra("type", 3);
                    sendBroadcast( intent );
                }
                final String fmsg = msg;
                final int msgcode= code;
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(ForumOfficialActivity.this, fmsg,
                                Toast.LENGTH_SHORT).show();
                        if( msgcode > 0 ) {
                            mForumListAdapter.updateFollow( userid , msgcode );
                            mForumListAdapter.updatePlayItemView( mListView );
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like for postid on behalf of the stored user id, then toasts the server message or a
     * generic failure text.
     */
    public void setLike( final String postid )
    {
        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("post_id", postid);
                AppPreference pref = AppPreference.get();
                paramsMap.put("user_id", pref.getUserId());
                String responsestr = HttpUtils.submitText("http://sns.forum.example/api/new/like.php", paramsMap);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                if( !TextUtils.isEmpty(responsestr) && responsestr.length() > 4 ) {
                    try {
                        JSONObject o = new JSONObject(responsestr);
                        code = o.optInt("code");
                        msg = o.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String fmsg = msg;
                // Codes 1 and 2 both count as success; only then is chengeLike applied to the post
                // and the playing row redrawn.
                final boolean bOk = code == 1 || code == 2;
                mHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText( ForumOfficialActivity.this , fmsg ,Toast.LENGTH_SHORT).show();
                        if( bOk ) {
                            mForumListAdapter.chengeLike( postid );
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

}
