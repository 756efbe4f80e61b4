/*
 * Shows a paged list of forum posts from followed users, fetched from a server, and lets the user
 * refresh, load more, play videos, share, like, follow and download. createFrame must be called
 * after the child views exist, because it looks them up by id; it also starts the first page load.
 * pauseFrame, resumeFrame and destoryFrame tie the view to the host activity's lifecycle. Network
 * calls run on HttpUtils.sThreadPool or on a new thread, and their results come back through
 * mHandler before any view is touched. mbGetData prevents overlapping loads, and m_CurPage is the
 * page counter shared by the refresh gestures and getData's callbacks.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the adapter's row views and as the refresh layout's listener,
 * so row taps and pull gestures are both handled here.
 */
public class ForumAttentionView extends FrameLayout implements View.OnClickListener
        , MaterialRefreshListener {
    private Activity mActivity;

    private ForumDataListAdapter mForumListAdapter;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;

    /**
     * One-based number of the last requested page. Load-more increments it before calling getData,
     * and a response code of 0 moves it back, never below 1.
     */
    private int m_CurPage = 1;
    /**
     * Set by updateData and cleared when a load finishes; while it is true, resumeFrame reloads
     * from page 1.
     */
    private boolean mbUpdateData = false;

    /**
     * Bound to the looper of the thread that constructs the view. Background tasks post UI work
     * here, setPosition delays through it, and destoryFrame clears its queue.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Inflation constructor; delegates with a default style attribute of 0.
     */
    public ForumAttentionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForumAttentionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * Must run after inflation, because every child is found by id. It wires the refresh layout
     * and the adapter to this view, adds the scroll listener and requests page 1.
     */
    public void createFrame(Activity ac) {
        mActivity = ac;

        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.attention_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = (ListView) findViewById(R.id.attention_listview);
        mForumListAdapter = new ForumDataListAdapter(mActivity);
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);

        // When scrolling stops, playback is stopped if the playing row has left the visible range.
        // For example, with playPos 3 and visible rows 5 to 9, a playing or paused video is
        // stopped.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == SCROLL_STATE_IDLE) {
                    int firstIndex = absListView.getFirstVisiblePosition();
                    int lastIndex = absListView.getLastVisiblePosition();
                    long playPos = mForumListAdapter.getPlayPosition();
                    if (playPos < firstIndex || playPos > lastIndex) {
                        if (mForumListAdapter.isPlay() || mForumListAdapter.isPause())
                            mForumListAdapter.stopPlay();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        // The first load uses m_CurPage, which starts at 1; getData does nothing if a load is
        // already running.
        getData(m_CurPage);
    }

    /**
     * Removes every runnable and message queued on mHandler, then closes the progress dialog and
     * any open share dialog.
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
     * Stops video playback and the adapter's thumbnail thread while the host is paused.
     */
    public void pauseFrame() {
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }

    /**
     * Reloads from page 1 only after updateData has marked the data stale. The flag is cleared by
     * getData's callback, not here.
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
     * Landscape hides the refreshable list, shows the full-screen video container and hands that
     * container to the adapter as the video host; portrait reverses this and returns video to the
     * list. Any other orientation value changes nothing.
     */
    public void updateOrientation(int ori) {
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            findViewById(R.id.attention_refresh).setVisibility(GONE);
            findViewById(R.id.attentionvideo_ll).setVisibility(VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.attentionvideo_ll),false);
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            findViewById(R.id.attention_refresh).setVisibility(VISIBLE);
            findViewById(R.id.attentionvideo_ll).setVisibility(GONE);
            mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Ignores the pull while a load is in flight, so the page counter is not reset underneath
        // the running request.
        if (mbGetData)
            return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        if (mbGetData)
            return;
        // The counter moves forward before the request. If the server answers with code 0, the
        // callback moves it back, so a failed load of page 3 leaves m_CurPage at 2.
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefresh() {

    }

    @Override
    public void onFinishRefreshLoadMore() {
        // Targets the row just below the last visible one. The scroll is posted to the list's
        // queue so it runs after this callback returns, and it is clamped to the last row. For
        // example, with 20 rows and row 19 last visible, position 20 scrolls to 19.
        final int position = mListView.getLastVisiblePosition() + 1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (position > mForumListAdapter.getCount())
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount() - 1);
                else
                    mListView.smoothScrollToPosition(position);
            }
        });
    }

    /**
     * Ignores positions outside the adapter's range, then selects the row after 100 ms through
     * mHandler, so destoryFrame can cancel a pending selection.
     */
    public void setPosition(final int position) {
        if (position < 0 || position >= mForumListAdapter.getCount())
            return;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(position);
            }
        }, 100);
    }

    //处理点击事件
    @Override
    public void onClick(View view) {
        // Every case reads the row position that the adapter stored as the clicked view's tag and
        // looks up that ForumDataInfo, returning silently if either is null. Without a network
        // connection, each case shows a toast and does nothing else.
        switch (view.getId()) {
            case R.id.user_icon://显示用户信息:用户帖子
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opta = view.getTag();
                if (opta == null)
                    return;
                // Unboxing cast; the tag must be an Integer.
                int nPosa = (int) opta;
                ForumDataInfo infoa = (ForumDataInfo) mForumListAdapter.getItem(nPosa);
                if (infoa == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(mActivity, ForumUserPostsActivity.class);
                intent.putExtra("user_id", infoa.mUserID);
                intent.putExtra("type", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent);
            }
            break;
            case R.id.user_forum_ll: {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt1 = view.getTag();
                if (opt1 == null)
                    return;
                int nPos1 = (int) opt1;
                ForumDataInfo info1 = (ForumDataInfo) mForumListAdapter.getItem(nPos1);
                if (info1 == null)
                    return;
                // Video posts play inline in the list, while image posts open in
                // ImageBrowseActivity with the media URL; in both cases the adapter's view count
                // for the post is then updated.
                if (info1.isVideo()) {
                    mForumListAdapter.startPaly(mListView, nPos1);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setClass(getContext(), ImageBrowseActivity.class);
                    intent1.putExtra("url", info1.getDataUrl());
                    intent1.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    getContext().startActivity(intent1);

                }
                mForumListAdapter.updateViewPost(info1.mID);
            }
            break;
            case R.id.user_post_ll://帖子:评论
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt2 = view.getTag();
                if (opt2 == null)
                    return;
                int nPos2 = (int) opt2;
                ForumDataInfo info2 = (ForumDataInfo) mForumListAdapter.getItem(nPos2);
                if (info2 == null)
                    return;
                // Selects the tapped row before the comments screen opens for that post.
                mListView.setSelection(nPos2);
                Intent intent = new Intent();
                intent.setClass(mActivity, ForumCommentsActivity.class);
                intent.putExtra("post_id", info2.mID);
                intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(intent);
            }
            break;
            case R.id.user_share://分享
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt3 = view.getTag();
                if (opt3 == null)
                    return;
                int nPos3 = (int) opt3;
                ForumDataInfo info3 = (ForumDataInfo) mForumListAdapter.getItem(nPos3);
                if (info3 == null)
                    return;
                // Pauses playback before sharing and replaces any share dialog still showing. The
                // new dialog is kept in mShareDialog so destoryFrame can dismiss it.
                mForumListAdapter.pausePlay();
                if (mShareDialog != null && mShareDialog.isShowing()) {
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }
                mShareDialog = new ShareDialog(mActivity);
                mShareDialog.setCancelable(false);
                // The third argument is true for image posts and false for videos.
                mShareDialog.initUrlDialog(info3.mShareUrl, info3.getThumbUrl(), !info3.isVideo(), info3.mUserName, info3.mContent);
                mShareDialog.show();
            }
            break;
            case R.id.user_opt_ll://关注
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt4 = view.getTag();
                if (opt4 == null)
                    return;
                int nPos4 = (int) opt4;
                ForumDataInfo info4 = (ForumDataInfo) mForumListAdapter.getItem(nPos4);
                if (info4 == null)
                    return;
                // The follow request runs in the background; the adapter's follow state changes
                // only in setAttention's callback.
                setAttention(info4.mUserID);
            }
            break;
            case R.id.user_like_ll://赞
            {
                if (!WiFiManager.isNetworkAvailable(getContext())) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt5 = view.getTag();
                if (opt5 == null)
                    return;
                int nPos5 = (int) opt5;
                ForumDataInfo info5 = (ForumDataInfo) mForumListAdapter.getItem(nPos5);
                if (info5 == null)
                    return;
                // The like is toggled in the adapter at once while the request runs. setLike's
                // callback toggles it back unless the server answers with code 1 or 2.
                setLike(info5.mID);
                mForumListAdapter.chengeLike(info5.mID);
                mForumListAdapter.updatePlayItemView(mListView);
            }
            break;
            case R.id.user_extend_down:
            {
                if (!WiFiManager.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object opt6 = view.getTag();
                if (opt6 == null)
                    return;
                int nPos6 = (int) opt6;
                ForumDataInfo info6 = (ForumDataInfo) mForumListAdapter.getItem(nPos6);
                if (info6 == null)
                    return;
                showPopupMenu(view, info6);
            }
            break;
            default:
                break;
        }
    }


    /**
     * Item id of the popup's only entry, the download action.
     */
    private static final int MENU_DOWN = Menu.FIRST + 0;

    /**
     * Shows a one-item popup anchored at the tapped view; choosing the item starts downFile for
     * that row's post.
     */
    private void showPopupMenu(View view, final ForumDataInfo info) {
        PopupMenu popupMenu = new PopupMenu(mActivity, view);

        Menu menu = popupMenu.getMenu();
        menu.add(0, MENU_DOWN, 0, R.string.file_down);

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_DOWN:
                        downFile(info);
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
     * Runs the download on a new thread and posts every toast, dialog and broadcast to mHandler.
     * An empty media URL shows the failure toast without ever showing the progress dialog.
     */
    private void downFile(final ForumDataInfo info) {
        new Thread() {
            public void run() {
                final String urlPath = info.getDataUrl();
                if (TextUtils.isEmpty(urlPath)) {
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

                // The file name is the URL's last path segment when a '/' appears after index 0,
                // otherwise "down" followed by the URL's hash code. For example, a URL ending in
                // "/a/b.mp4" saves as "b.mp4" in the media folder.
                String fileName = "down" + urlPath.hashCode();
                int nsub = urlPath.lastIndexOf("/");
                if (nsub > 0) {
                    fileName = urlPath.substring(nsub + 1);
                }
                final String newFilePath = MainUtils.MEDIA_FOLDER + File.separator + fileName;
                File newFile = new File(newFilePath);
                // An existing file with the same name is deleted, so the download replaces it.
                if (newFile.exists())
                    newFile.delete();

                final boolean success = HttpUtils.downFile(mActivity, urlPath, newFilePath);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The broadcast is sent whether or not the download succeeded; the
                        // progress dialog is then hidden and a toast reports the outcome.
                        Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        mActivity.sendBroadcast(intent);

                        hideProgressDialog();
                        if (success)
                            Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Created lazily on first use and reused afterwards; hideProgressDialog only dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getText(R.string.prompt_loading));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog == null)
            return;
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    /**
     * Reads posts from the JSON object under the keys "0", "1" and so on up to "19", stopping at
     * the first missing key, and appends one ForumDataInfo per usable post to forumList. Empty or
     * short input (under 5 characters) and a null list are ignored. A JSONException from a
     * required field ends parsing at that point, but posts already added stay in the list.
     */
    public void getDataFormJson(String jsonStr, List<ForumDataInfo> forumList) {
        if (TextUtils.isEmpty(jsonStr) || jsonStr.length() < 5 || forumList == null)
            return;
        try {
            String useID = AppPreference.get().getUserId();
            JSONObject object = new JSONObject(jsonStr);
            // The limit of 20 matches the "number" parameter that getData sends.
            for (int i = 0; i < 20; i++) {
                if (!object.has(i + ""))
                    break;
                JSONObject obj = object.getJSONObject(i + "");
                if (obj != null) {
                    ForumDataInfo info = new ForumDataInfo();
                    info.mID = obj.getString("post_id");
                    //用户
                    info.mUserID = obj.getString("author_id");
                    info.mUserName = obj.getString("author_name");
                    String icon = obj.getString("author_avatar");
                    // An avatar URL that starts with https has that text replaced by http before
                    // it is stored; an empty avatar is skipped.
                    if (!icon.isEmpty()) {
                        if (icon.startsWith("https"))
                            icon = icon.replace("https", "http");
                        info.setUserImageUrl(mActivity, icon);
                    }
                    //内容
                    String type = obj.getString("post_type");
                    if ("video".equals(type))
                        info.mbVideo = true;
                    else
                        info.mbVideo = false;
                    info.mContent = obj.getString("post_content");
                    //评论点赞个数
                    String post_num = obj.getString("comment_num");
                    String like_num = obj.getString("like_num");
                    // A count that is not a number falls back to 0 instead of aborting the post.
                    try {
                        info.mPostNum = Integer.valueOf(post_num);
                    } catch (Exception e) {
                        info.mPostNum = 0;
                    }
                    try {
                        info.mLikeNum = Integer.valueOf(like_num);
                    } catch (Exception e) {
                        info.mLikeNum = 0;
                    }
                    info.mLookNum = obj.getString("post_views");
                    info.mCity = obj.getString("city");
                    info.mPubTime = obj.getString("post_time");
                    // Video posts read video_url and video_img, and all other posts read post_img
                    // and post_thum. A post with an empty media or thumbnail URL is skipped by
                    // continue, so the list can hold fewer entries than there are keys.
                    if (info.mbVideo) {
                        String url = obj.getString("video_url");
                        if (url.isEmpty())
                            continue;
                        if (url.startsWith("https"))
                            url = url.replace("https", "http");
                        info.setDataUrl(mActivity, url);
                        String thumurl = obj.getString("video_img");
                        if (thumurl.isEmpty())
                            continue;
                        if (thumurl.startsWith("https"))
                            thumurl = thumurl.replace("https", "http");
                        info.setThumbUrl(mActivity, thumurl);
                    } else {
                        String url = obj.getString("post_img");
                        if (url.isEmpty())
                            continue;
                        if (url.startsWith("https"))
                            url = url.replace("https", "http");
                        info.setDataUrl(mActivity, url);
                        String thumurl = obj.getString("post_thum");
                        if (thumurl.isEmpty())
                            continue;
                        if (thumurl.startsWith("https"))
                            thumurl = thumurl.replace("https", "http");
                        info.setThumbUrl(mActivity, thumurl);
                    }
                    // getInt throws if is_follow is missing, which ends parsing of all remaining
                    // posts.
                    info.mFollow = obj.getInt("is_follow");
                    // own posts are marked so they can't be followed
                    if (useID.equals(info.mUserID))
                        info.mFollow = -1;
                    info.mShareUrl = obj.getString("url");
                    info.is_like = obj.getString("is_like");
                    // Optional field: a missing or non-integer value gives 0 and the post is kept.
                    try {
                        info.mVideoDataType = obj.getInt("video_data_type");
                    } catch (Exception e) {
                        info.mVideoDataType = 0;
                    }
                    forumList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True from the start of getData until its UI callback runs. getData, onRefresh and
     * onRefreshLoadMore all return early while it is set.
     */
    public volatile boolean mbGetData = false;

    /**
     * Callers set m_CurPage before calling. The worker requests that page of followed users'
     * posts, 20 per page, and posts the result to mHandler. Both the worker and the callback read
     * m_CurPage rather than page to decide on caching, clearing and rollback.
     */
    public void getData(final int page) {
        if (mbGetData)
            return;
        mbGetData = true;

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", "" + page);
                params.put("number", "20");
                params.put("type", "follow");
                params.put("user_id", AppPreference.get().getUserId());
                String jsonStr = HttpUtils.submitText("http://sns.example/api/new/post.php", params);
                int code = 0;
                // An empty response, one of 4 characters or fewer, or one that cannot be parsed
                // leaves code at 0.
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4) {
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        code = object.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final List<ForumDataInfo> forumList = new ArrayList<>();
                // A successful page-1 response is saved to post_follow.json in the cache, and a
                // failed page 1 deletes that file. Only responses with code 1 are parsed on any
                // page.
                if (m_CurPage == 1) {
                    String filePath = MainUtils.getCachePath(mActivity) + "/post_follow.json";
                    if (code == 1) {
                        MainUtils.saveJsonText(filePath, jsonStr);
                        getDataFormJson(jsonStr, forumList);
                    } else {
                        File file = new File(filePath);
                        if(file.exists())
                            file.delete();
                    }
                } else {
                    if (code == 1)
                        getDataFormJson(jsonStr, forumList);
                }
                final int fcode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (forumList != null && forumList.size() > 0) {
                            if (m_CurPage == 1)
                                mForumListAdapter.clear();
                            // The adapter is cleared on page 1 and again on pages 6, 11, 16 and so
                            // on, so it holds at most five pages; after such a clear the list
                            // jumps to the top. For example, page 6 gives 6 % 5 = 1.
                            if (m_CurPage % 5 == 1)
                                mForumListAdapter.clear();
                            mForumListAdapter.addForums(forumList);
                            if (m_CurPage % 5 == 1)
                                setPosition(0);
                        } else {
                            // An empty result, including a failed request or a page where every
                            // post was skipped, shows the no-data toast and keeps the rows already
                            // shown.
                            Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                        }

                        // Only code 0 rolls the page back. Any other non-1 code keeps the advanced
                        // counter even though nothing was parsed.
                        if (fcode == 0) {
                            m_CurPage--;
                            if (m_CurPage < 1)
                                m_CurPage = 1;
                        }
                        // Load-more is switched on once more than two rows are present; nothing
                        // here switches it off again.
                        if (mForumListAdapter.getCount() > 2)
                            mMaterialRefreshLayout.setLoadMore(true);
                        if (mForumListAdapter.getCount() > 0) {
                            findViewById(R.id.atention_no_video).setVisibility(GONE);
                        } else {
                            findViewById(R.id.atention_no_video).setVisibility(VISIBLE);
                        }
                        // Both the refresh and load-more indicators are finished, whichever
                        // gesture started the load. The flags are cleared last, so a new load can
                        // start only after the views are updated.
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

    /**
     * Sends a follow request with the stored user name and token. The toast shows the server's msg
     * or the default failure text. The adapter receives the user id together with the server code,
     * which is 0 when there was no usable response.
     */
    public void setAttention(final String userid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                String jsonStr = HttpUtils.submitText("https://sns.example/api/new/follow.php", params);
                int code = 0;
                String msg = mActivity.getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        code = obj.optInt("code");
                        // If code parsed but msg is missing, the default failure text is shown
                        // while the parsed code is still passed to the adapter.
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String fmsg = msg;
                final int msgcode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        mForumListAdapter.updateFollow(userid, msgcode);
                        mForumListAdapter.updatePlayItemView(mListView);
                    }
                });
            }
        });
    }

    /**
     * Sends the like request and shows the server's message. Codes 1 and 2 keep the toggle that
     * onClick already applied; any other code, including 0 for a missing response, toggles it back
     * and redraws the playing row.
     */
    public void setLike(final String postid) {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());
                String jsonStr = HttpUtils.submitText("http://sns.example/api/new/like.php", params);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(jsonStr);
                        code = obj.optInt("code");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final String fmsg = msg;
                final int fcode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), fmsg, Toast.LENGTH_SHORT).show();
                        if (fcode != 1 && fcode != 2) {
                            mForumListAdapter.chengeLike(postid);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shared by onClick and destoryFrame; at most one share dialog is kept at a time.
     */
    private ShareDialog mShareDialog;
}
