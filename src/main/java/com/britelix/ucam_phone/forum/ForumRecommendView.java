/*
 * Shows a paged feed of recommended forum posts and handles the actions a user can take on each
 * row. createFrame must run first, after the layout is inflated, because it sets mActivity, the
 * list and its adapter, and every other method relies on them. Network work runs on
 * HttpUtils.sThreadPool or a plain Thread, and each result is posted back through mHandler, so
 * adapter and dialog changes happen on the thread that built the view. A separate small "hot" list
 * is loaded once, and one of its posts is picked at random and placed at the top whenever the feed
 * is reset. mbGetData stops page loads from overlapping, and responses for page one are cached to
 * a file that is read back when a request fails.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.britelix.ucam_phone.AppWebViewActivity;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumRecommendView extends FrameLayout implements View.OnClickListener, MaterialRefreshListener {
    /**
     * Item ids for the row popup menu. onMenuItemClick matches on these values, so they must stay
     * distinct.
     */
    private static final int MENU_DOWN = 1;
    private static final int MENU_COMMEND = 3;

    /**
     * Set only in createFrame and null until then. Toasts, dialogs, intents and broadcasts all go
     * through it.
     */
    private Activity mActivity;
    private ListView mListView;
    private ForumDataListAdapter mForumListAdapter;
    private MaterialRefreshLayout mMaterialRefreshLayout;

    private ProgressDialog mProgressDialog;
    private ShareDialog mShareDialog;
    /**
     * One-based page of the feed. Load-more increments it before requesting, refresh resets it to
     * 1, and getData moves it back one when the server answers code 0.
     */
    private int m_CurPage = 1;
    /**
     * Set by updateData and checked by resumeFrame. Any completed getData clears it, so a pending
     * reload is dropped once a load finishes.
     */
    private boolean mbUpdateData = false;

    public ForumRecommendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForumRecommendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Binds the refresh layout and list by id, so the children must already exist. Hot posts are
     * requested before page one, which is delayed 500 ms. This gives the hot list a chance to
     * arrive so a random hot post can head the feed. If it has not arrived, page one shows without
     * one.
     */
    public void createFrame(Activity context) {
        mActivity = context;
        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.recommend_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);
        mListView = (ListView) findViewById(R.id.recommend_listview);
        mForumListAdapter = new ForumDataListAdapter(mActivity);
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);

        mForumListAdapter.setupForumRecommendHeadView();

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Runs only once scrolling stops. If the playing row has left the screen, playback
                // stops. For example, with rows 3 to 7 visible and row 10 playing or paused,
                // stopPlay is called.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int first = absListView.getFirstVisiblePosition();
                    int last = absListView.getLastVisiblePosition();
                    long pos = mForumListAdapter.getPlayPosition();

                    if ((pos < first || pos > last) && (mForumListAdapter.isPlay() || mForumListAdapter.isPause())) {
                        mForumListAdapter.stopPlay();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        getHotData();
        // Posted on mHandler, so destoryFrame can cancel it if the frame is torn down within the
        // delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getData(m_CurPage);
            }
        }, 500);
    }

    /**
     * Drops every runnable already queued on mHandler, including the delayed first load and any
     * queued results. Tasks still running on the pool can post again after this call.
     */
    public void destoryFrame() {
        mHandler.removeCallbacksAndMessages(null);
        hideProgressDialog();
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * Stops video playback and the adapter's thumbnail thread while the host is paused. Data is
     * kept, so resumeFrame does not reload unless updateData was called.
     */
    public void pauseFrame() {
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    /**
     * Reloads from page one only when updateData flagged it. Otherwise the current list is kept as
     * it is.
     */
    public void resumeFrame() {
        if (mbUpdateData) {
            m_CurPage = 1;
            getData(m_CurPage);
        }
    }

    public void updateData() {
        mbUpdateData = true;
    }

    /**
     * In landscape the window goes fullscreen, the list is hidden, and video output moves to the
     * recommendvideo_ll container. Portrait reverses this and hands video back to the list. Any
     * other orientation value changes nothing.
     */
    public void updateOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) { //横屏
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.recommend_refresh).setVisibility(View.GONE);
            findViewById(R.id.recommendvideo_ll).setVisibility(View.VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.recommendvideo_ll), false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.recommend_refresh).setVisibility(View.VISIBLE);
            findViewById(R.id.recommendvideo_ll).setVisibility(View.GONE);
            mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // A pull-to-refresh during a running load is ignored, so the page number is not reset
        // while results for another page are still pending.
        if (mbGetData)
            return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        if (mbGetData)
            return;
        // The page is advanced before the request. If the server returns code 0, getData steps it
        // back so the same page is asked for again next time.
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefresh() {

    }

    /**
     * Scrolls one row past the last visible row so newly appended rows come into view, clamped to
     * the last item. For example, with the last visible row 29 and 25 items, 30 > 25, so it
     * scrolls to 24.
     */
    @Override
    public void onFinishRefreshLoadMore() {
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

    /**
     * Positions outside the adapter are ignored. The selection is deferred 100 ms through
     * mHandler, so it runs after the caller's current main-thread work, such as the adapter
     * rebuild in getData.
     */
    public void setPosition(final int position) {
        if (position < 0 || position >= mForumListAdapter.getCount()) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(position);
            }
        }, 100);
    }

    @Override
    public void onClick(View view) {
        // Every branch requires a network connection and shows a toast otherwise. Row views carry
        // their adapter position as an Integer tag. A missing tag or item returns quietly, and a
        // tag that is not an Integer fails the unboxing cast.
        switch (view.getId()) {
            case R.id.user_extend_down: {
                if (!WiFiManager.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                showPopupMenu(view, info);
            }
            break;
            case R.id.user_icon: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                Intent newActivity = new Intent();
                newActivity.setClass(mActivity, ForumUserPostsActivity.class);
                newActivity.putExtra("user_id", info.mUserID);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(newActivity);
            }
            break;
            case R.id.forum_head_ydsp: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent newActivity = new Intent();
                newActivity.setClass(mActivity, ForumOfficialActivity.class);
                newActivity.putExtra("type", 1);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(newActivity);
            }
            break;
            case R.id.forum_head_wzcx: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent newActivity = new Intent();
                newActivity.setClass(mActivity, AppWebViewActivity.class);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                AppPreference.get().getCurDeviceMode();
                newActivity.putExtra("viewtype", 6);
                mActivity.startActivity(newActivity);
            }
            break;
            case R.id.user_forum_ll: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                // Video posts play inline in the list, and image posts open in
                // ImageBrowseActivity. Both then call updateViewPost for the post id.
                if (info.isVideo()) {
                    mForumListAdapter.startPaly(mListView, pos);
                } else {
                    Intent newActivity = new Intent();
                    newActivity.setClass(getContext(), ImageBrowseActivity.class);
                    newActivity.putExtra("url", info.getDataUrl());
                    newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    getContext().startActivity(newActivity);
                }
                mForumListAdapter.updateViewPost(info.mID);
            }
            break;
            case R.id.user_like_ll: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                // The like state is toggled in the adapter right away. setLike toggles it back if
                // the server answers with a code other than 1 or 2.
                setLike(info.mID);
                mForumListAdapter.chengeLike(info.mID);
                mForumListAdapter.updatePlayItemView(mListView);
            }
            break;
            case R.id.user_share: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                // Playback pauses while the share dialog is open. Any earlier dialog is dismissed
                // first, so mShareDialog refers to at most one open dialog.
                mForumListAdapter.pausePlay();
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }
                mShareDialog = new ShareDialog(mActivity);
                mShareDialog.setCancelable(false);
                // Tells the share dialog whether the shared media is an image, which is true for
                // every non-video post.
                boolean bImage = !info.isVideo();
                mShareDialog.initUrlDialog(info.mShareUrl,info.getThumbUrl(),bImage, info.mUserName, info.mContent);
                mShareDialog.show();
            }
            break;
            case R.id.user_opt_ll: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                setAttention(info.mUserID);
            }
            break;
            case R.id.user_post_ll: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object obj = view.getTag();
                if (obj == null) return;
                int pos = (int) obj;
                ForumDataInfo info = (ForumDataInfo) mForumListAdapter.getItem(pos);
                if (info == null) return;
                // Scrolls the list to the tapped row before opening its comments.
                mListView.setSelection(pos);
                Intent newActivity = new Intent();
                newActivity.setClass(mActivity, ForumCommentsActivity.class);
                newActivity.putExtra("post_id", info.mID);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(newActivity);
            }
            break;
        }
    }

    /**
     * The download item is always shown. The cancel-recommend item is added only when the stored
     * user id is one of the three listed. The click listener is attached after show(), which still
     * works because clicks arrive later.
     */
    private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_DOWN, 0, R.string.file_down);
        String userid = AppPreference.get().getUserId();
        if ("80".equals(userid) || "300".equals(userid) || "1517".equals(userid) ) {
            menu.add(Menu.NONE, MENU_COMMEND, 0, R.string.forum_main_quxiaotuijian);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_DOWN:
                        downFile(info);
                        break;
                    case MENU_COMMEND:
                        commendPostData(info.mID);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {

            }
        });
    }

    /**
     * Runs the download on its own thread and posts every UI step to mHandler. An empty data URL
     * only shows a failure toast. Any existing file with the target name is deleted first, so the
     * download always writes a new file. The UPDATE_PHOTO broadcast is sent whether the download
     * succeeded or failed.
     */
    private void downFile(final ForumDataInfo info) {
        new Thread() {
            @Override
            public void run() {
                final String url = info.getDataUrl();
                if( TextUtils.isEmpty(url)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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
                // The name is the text after the last slash when that slash is past index 0. For
                // example, ".../a/clip.mp4" gives "clip.mp4". The hash-based fallback is used when
                // there is no such slash or the segment is unusable.
                String fileName = "down" + url.hashCode();
                int pos = url.lastIndexOf("/");
                if (pos> 0) {
                    fileName = url.substring(pos+1);
                }
                // A trailing slash gives an empty segment, and "." or ".." or a backslash would
                // not be a plain file name. In each of these cases the hash-based name is used.
                if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)
                        || fileName.indexOf('\\') >= 0) {
                    fileName = "down" + url.hashCode();
                }
                String filePath = MainUtils.MEDIA_FOLDER + File.separator + fileName;
                File file = new File(filePath);
                if( file.exists()) {
                    file.delete();
                }
                final boolean bSucc = HttpUtils.downFile(mActivity, url,filePath);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //发一个更新多媒体数据库的广播
                        Intent updateIntent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        mActivity.sendBroadcast(updateIntent);
                        hideProgressDialog();
                        if( bSucc) {
                            Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Asks the server to cancel the recommendation of a post, then shows the server's msg text. If
     * the reply is short, unparsable or has no msg, the generic failure string is shown instead.
     * The feed always reloads from page one afterwards, whatever the result.
     */
    private void commendPostData(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("type", "cancel");
                params.put("post_id", postid);
                String result = HttpUtils.submitText("https://sns.forum.example/api/new/commend-post.php", params);
                String fmsg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        json.optInt("code");
                        fmsg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String msg = fmsg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                        //刷新界面
                        m_CurPage = 1;
                        getData(m_CurPage);
                    }
                });
            }
        });
    }

    /**
     * Every background result is posted through this handler, which is tied to the looper of the
     * thread that constructed the view. It handles no messages of its own.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Created on first use and reused afterwards. Cancelable is reset to false on each show, so
     * the user cannot dismiss the dialog while a download is running.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getText(R.string.prompt_loading));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Fills datalist from an object whose posts are keyed by index, reading at most 20 entries.
     * Input that is null, empty or under 5 characters, or a null list, leaves datalist unchanged.
     * A missing required field throws JSONException, which ends the whole loop and keeps only the
     * posts added so far.
     */
    public void getDataFormJson(String json, List<ForumDataInfo> datalist) {
        if (TextUtils.isEmpty(json) || json.length() < 5 || datalist == null) {
            return;
        }
        try {
            String UserId = AppPreference.get().getUserId();
            JSONObject jsonobj = new JSONObject(json);
            // entries are keyed "0", "1", ... and end at the first missing index
            for (int i = 0; i < 20 && jsonobj.has("" + i); i++) {
                JSONObject content = jsonobj.getJSONObject("" + i);
                if (content == null) continue;
                ForumDataInfo info = new ForumDataInfo();
                info.mID = content.getString("post_id");
                info.mUserID = content.getString("author_id");
                info.mUserName = content.getString("author_name");
                String userimg = content.getString("author_avatar");
                if (!userimg.isEmpty()) {
                    if( userimg.startsWith("https") ) {
                        userimg = userimg.replace("https","http");
                    }
                    info.setUserImageUrl(mActivity,userimg);
                }
                String posttype = content.getString("post_type");
                if ("video".equals(posttype)) {
                    info.mbVideo = true;
                } else {
                    info.mbVideo = false;
                }
                info.mContent = content.getString("post_content");
                String spost = content.getString("comment_num");
                String slike = content.getString("like_num");
                // Counts fall back to 0 when not numeric. For example, "12" gives 12, while "" or
                // "n/a" gives 0.
                try {
                    info.mPostNum = Integer.valueOf(spost);
                } catch (Exception e) {
                    info.mPostNum = 0;
                }
                try {
                    info.mLikeNum = Integer.valueOf(slike);
                } catch (Exception e) {
                    info.mLikeNum = 0;
                }
                info.mLookNum = content.getString("post_views");
                info.mCity = content.getString("city");
                info.mPubTime = content.getString("post_time");
                if (info.mbVideo) {
                    String videourl = content.getString("video_url");
                    // A post with an empty media or thumbnail URL is skipped. Later indices are
                    // still read, so fewer than 20 posts can come from a full page.
                    if( videourl.isEmpty()) continue;
                    if( videourl.startsWith("https") ) {
                        videourl = videourl.replace("https","http");
                    }
                    info.setDataUrl(mActivity,videourl);

                    String imgurl = content.getString("video_img");
                    if( imgurl.isEmpty()) continue;
                    if( imgurl.startsWith("https") ) {
                        imgurl = imgurl.replace("https","http");
                    }
                    info.setThumbUrl(mActivity, imgurl);
                } else {
                    String imgurl = content.getString("post_img");
                    if( imgurl.isEmpty()) continue;
                    if( imgurl.startsWith("https") ) {
                        imgurl = imgurl.replace("https","http");
                    }
                    info.setDataUrl(mActivity,imgurl);
                    String thumurl = content.getString("post_thum");
                    if( thumurl.isEmpty()) continue;
                    if( thumurl.startsWith("https") ) {
                        thumurl = thumurl.replace("https","http");
                    }
                    info.setThumbUrl(mActivity, thumurl);
                }
                info.mFollow = content.getInt("is_follow");
                // Posts by the logged-in user get mFollow -1, whatever the server sent for
                // is_follow.
                if( UserId.equals(info.mUserID)) {
                    info.mFollow = -1;
                }
                info.mShareUrl = content.getString("url");
                info.is_like = content.getString("is_like");
                try {
                    // A missing or non-integer video_data_type defaults to 0, without stopping the
                    // rest of the post from being read.
                    info.mVideoDataType = content.getInt("video_data_type");
                } catch (Exception e) {
                    info.mVideoDataType = 0;
                }
                datalist.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the moment a page request is issued until its result runnable runs on mHandler.
     * While it is set, refresh, load-more and further getData calls are ignored.
     */
    public boolean mbGetData = false;
    /**
     * Requests 20 recommended posts for the given page. Only code 1 counts as success. For page
     * one, a success is saved to post_commend.json and parsed, and a failure parses that cached
     * file instead. For later pages, a failure gives an empty list.
     */
    public void getData(final int page) {
        if( mbGetData) return;
        mbGetData = true;
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("page", "" + page);
                params.put("number", "20");
                params.put("type", "commend");
                params.put("user_id", AppPreference.get().getUserId());
                String result = HttpUtils.submitText("http://sns.forum.example/api/new/post.php", params);
                int resultCode = 0;
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        resultCode = json.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final List<ForumDataInfo> infolist = new ArrayList<>();
                if (page == 1) {
                    String cachepath = MainUtils.getCachePath(mActivity) + "/post_commend.json";
                    if (resultCode == 1) {
                        MainUtils.saveJsonText(cachepath, result);
                        getDataFormJson(result, infolist);
                    } else {
                        String jsontxt = MainUtils.getJsonText(cachepath);
                        getDataFormJson(jsontxt, infolist);
                    }
                } else {
                    if (resultCode == 1) {
                        getDataFormJson(result, infolist);
                    }
                }
                final int fcode = resultCode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (infolist != null && infolist.size() > 0) {
                            // Page one is also caught by the page % 5 == 1 block below. That block
                            // clears the list again, so page one ends up as a header row, one
                            // random hot post, then the posts.
                            if (page == 1) {
                                mForumListAdapter.clear();
                                if (mHotDataList.size() > 0) {
                                    int index = new Random().nextInt(mHotDataList.size());
                                    mForumListAdapter.addForum(mHotDataList.get(index));
                                }
                            }

                            // Pages 1, 6, 11 and so on reset the list to a header row (mViewType
                            // 1) and a random hot post before appending. Pages 2 to 5 only append,
                            // so the list holds at most five pages of posts. For example, page 6
                            // gives 6 % 5 = 1, so the list is reset.
                            if (page % 5 == 1) {
                                mForumListAdapter.clear();
                                ForumDataInfo info = new ForumDataInfo();
                                info.mViewType = 1;
                                mForumListAdapter.addForum(info);

                                if (mHotDataList.size() > 0) {
                                    int index = new Random().nextInt(mHotDataList.size());
                                    mForumListAdapter.addForum(mHotDataList.get(index));
                                }
                            }
                            mForumListAdapter.addForums(infolist);
                            if (page % 5 == 1) {
                                // Jumps back to the top after a reset, because the earlier rows
                                // are gone.
                                setPosition(0);
                            }
                        } else {
                            // An empty result, whether from a failure, an empty cache or parsing,
                            // only shows a toast and leaves the current rows in place.
                            Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                        }

                        // Only code 0 rolls the page back, with a floor of 1. For example, a
                        // load-more to page 3 that fails leaves m_CurPage at 2.
                        if (fcode == 0) {
                            m_CurPage--;
                            if (m_CurPage < 1) m_CurPage = 1;
                        }

                        // Load-more is enabled once there are more than two rows, which is more
                        // than the header and the hot post.
                        if( mForumListAdapter.getCount() > 2) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }
                        // Both refresh animations are finished on every result, success or not, so
                        // the layout never stays spinning.
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();
                        findViewById(R.id.userview_logining).setVisibility(View.GONE);
                        mbUpdateData = false;
                        mbGetData = false;
                    }
                });
            }
        });
    }

    public boolean mbGetHotData = false;
    /**
     * Cleared and refilled only inside a runnable posted to mHandler, and read only in getData's
     * posted runnable. All access therefore happens on the handler's thread.
     */
    final List<ForumDataInfo> mHotDataList = new ArrayList<>();
    /**
     * Fetches 5 hot posts. On code 1 it saves them to post_hot.json, and otherwise it falls back
     * to that cache. An empty result also empties mHotDataList, so no hot post is inserted on the
     * next reset.
     */
    public void getHotData() {
        if( mbGetHotData ) return;
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                mbGetHotData = true;
                Map<String, String> params = new HashMap<>();
                params.put("page", "1");
                params.put("number", "5");
                params.put("user_id", AppPreference.get().getUserId());
                String result = HttpUtils.submitText("http://sns.forum.example/api/new/post-hot.php", params);
                int resultCode = 0;
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        resultCode = json.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final List<ForumDataInfo> infolist = new ArrayList<>();
                String cachepath = MainUtils.getCachePath(getContext()) + "/post_hot.json";
                if (resultCode == 1) {
                    MainUtils.saveJsonText(cachepath, result);
                    getDataFormJson(result, infolist);
                } else {
                    String jsontxt = MainUtils.getJsonText(cachepath);
                    getDataFormJson(jsontxt, infolist);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mHotDataList.clear();
                        mHotDataList.addAll(infolist);
                        mbGetHotData = false;
                    }
                });
            }
        });
    }

    /**
     * Sends a follow request for the user and toasts the server's msg, or the failure string. A
     * positive code sends the UPDATE_FORUMVIEW broadcast with type 3 from the pool thread, then
     * updates every row of that author in the adapter using the code returned.
     */
    public void setAttention(final String userid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                String result = HttpUtils.submitText("https://sns.forum.example/api/new/follow.php", params);
                int resultCode = 0;
                String fmsg = mActivity.getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        resultCode = json.optInt("code");
                        fmsg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (resultCode > 0) {
                    Intent updateintent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
                    updateintent.putExtra("type", 3);
                    mActivity.sendBroadcast(updateintent);
                }
                final String msg = fmsg;
                final int msgcode = resultCode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                        if (msgcode > 0) {
                            mForumListAdapter.updateFollow(userid, msgcode);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a like for the post and toasts the server's msg. The adapter was already toggled by
     * onClick, so any code other than 1 or 2, including 0 on a failed request, toggles it back and
     * redraws the playing row.
     */
    public void setLike(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());
                String result = HttpUtils.submitText("http://sns.forum.example/api/new/like.php", params);
                int resultCode = 0;
                String fmsg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(result) && result.length() > 4) {
                    try {
                        JSONObject json = new JSONObject(result);
                        resultCode = json.optInt("code");
                        fmsg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String msg = fmsg;
                final int fcode = resultCode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        if (fcode != 1 && fcode != 2) {
                            mForumListAdapter.chengeLike(postid);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }
}
