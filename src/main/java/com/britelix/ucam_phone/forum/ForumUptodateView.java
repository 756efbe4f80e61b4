/*
 * Shows a paged, pull-to-refresh list of the newest forum posts and handles the taps on each row:
 * follow, like, comment, share, play or view media, and a download/delete/commend menu. The host
 * must call createFrame after inflation, since it wires the refresh layout, list and adapter and
 * loads page 1. Later loads and server actions each run on HttpUtils.sThreadPool or a plain
 * thread, parse a JSON reply for its "code" field, then post back through mHandler to update the
 * adapter and show toasts. m_CurPage and the mbGetData guard are shared by refresh, load-more and
 * getData, so at most one list request is in flight.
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUptodateView extends FrameLayout implements View.OnClickListener, MaterialRefreshListener{

    /**
     * Host activity passed to createFrame; it supplies context for the adapter, dialogs, intents
     * and broadcasts, and its window takes the fullscreen flag.
     */
    private Activity mActivity;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;
    private ForumDataListAdapter mForumListAdapter;
    /**
     * One-based page number last requested; load-more raises it before fetching and a failed fetch
     * lowers it again.
     */
    private int m_CurPage = 1;
    /**
     * Set by updateData so the next resumeFrame reloads page 1; getData clears it once its results
     * are applied.
     */
    private boolean mbUpdateData = false;
    private ShareDialog mShareDialog;
    /**
     * Item ids for the popup built in showPopupMenu, matched in its click listener.
     */
    private static final int MENU_DOWN = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_COMMEND = 3;

    private ProgressDialog mProgressDialog;
    /**
     * Bound to the looper of the thread that builds the view, so the worker threads post their UI
     * updates through it; destoryFrame drops any pending posts.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    public ForumUptodateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForumUptodateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after the layout is inflated, because every other method uses the views and adapter
     * set here. The overlay refresh layout reports pull-down and pull-up to onRefresh and
     * onRefreshLoadMore, and the first page is requested at the end.
     */
    public void createFrame(Activity activity){
        mActivity = activity;
        mMaterialRefreshLayout = (MaterialRefreshLayout)findViewById(R.id.uptodate_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = (ListView) findViewById(R.id.uptodate_listview);
        mForumListAdapter = new ForumDataListAdapter(mActivity);
        mForumListAdapter.setOnClickListener(this);
        mListView.setAdapter(mForumListAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked only when scrolling stops: if the playing or paused row has left the
                // screen, playback stops. Example: playing row 3, visible rows 5 to 12, so 3 < 5
                // and play stops.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int first = view.getFirstVisiblePosition();
                    int last = view.getLastVisiblePosition();
                    long position = mForumListAdapter.getPlayPosition();
                    if((position < first || position > last)
                            && (mForumListAdapter.isPlay() || mForumListAdapter.isPause())){
                        mForumListAdapter.stopPlay();
                    }

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        getData(m_CurPage);
    }

    /**
     * Drops the queued handler work, such as a delayed setPosition, so nothing touches views after
     * teardown; it also closes the two dialogs this view may own.
     */
    public void destoryFrame(){
        mHandler.removeCallbacksAndMessages(null);
        hideProgressDialog();
        if(mShareDialog != null && mShareDialog.isShowing()){
            mShareDialog.dismiss();
            mShareDialog = null;
        }
    }

    /**
     * Stops playback and the adapter's thumbnail thread while the host is paused; nothing restarts
     * them here.
     */
    public void pauseFrame(){
        mForumListAdapter.stopPlay();
        mForumListAdapter.stopThumThread();
    }
    /**
     * Reloads from page 1 only when updateData has flagged the list as stale, so an ordinary
     * resume keeps the current rows and scroll.
     */
    public void resumeFrame(){
        if(mbUpdateData) {
            m_CurPage = 1;
            getData(m_CurPage);
        }
    }

    public void updateData(){
        mbUpdateData = true;
    }


    /**
     * Landscape sets the window fullscreen, hides the list and gives the adapter the
     * updatevideo_ll container for its video; portrait clears the flag and returns the video to
     * the list. Other orientation values change nothing.
     */
    public void updateOrientation(int screenOritentation){
        if(screenOritentation == Configuration.ORIENTATION_LANDSCAPE){
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.uptodate_refresh).setVisibility(View.GONE);
            findViewById(R.id.updatevideo_ll).setVisibility(View.VISIBLE);
            mForumListAdapter.setVideoLayout(findViewById(R.id.updatevideo_ll), false);
        }else if(screenOritentation == Configuration.ORIENTATION_PORTRAIT){
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.uptodate_refresh).setVisibility(View.VISIBLE);
            findViewById(R.id.updatevideo_ll).setVisibility(View.GONE);
            mForumListAdapter.setVideoLayout(mListView, false);
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // A refresh during an active request is ignored, and m_CurPage is left as is.
        if(mbGetData)
            return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        // The page is raised before the request; getData lowers it again when the reply carries
        // code 0, so a failed load-more can be retried on the same page.
        if(mbGetData)
            return;
        m_CurPage++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefresh() {
    }

    /**
     * Once more rows are loaded, scrolls one row past the last visible one so the new rows show.
     * Example: 20 rows with row 24 reported visible gives 25, which is above the count, so it
     * scrolls to row 19. Posting waits until the list has laid out the new rows.
     */
    @Override
    public void onFinishRefreshLoadMore() {
        final int position = mListView.getLastVisiblePosition()+1;
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if(position > mForumListAdapter.getCount()){
                    mListView.smoothScrollToPosition(mForumListAdapter.getCount()-1);
                }else {
                    mListView.smoothScrollToPosition(position);
                }
            }
        });
    }

    public void setPosition(final int position) {
        // Out-of-range positions are ignored. The 300 ms delay gives the adapter change time to
        // reach the list before selecting.
        if(position>=0 && position<mForumListAdapter.getCount()) {
            // Select the item after a short delay
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(position);
                }
            }, 300);
        }
    }


    /**
     * Guard against overlapping list requests; set here and cleared only in the posted UI block,
     * so refresh and load-more calls made meanwhile are dropped.
     */
    public boolean mbGetData = false;
    /**
     * Fetches one page of 20 newest posts on the shared thread pool, parses it into ForumDataInfo
     * rows and merges them into the adapter on the UI thread. Returns at once if a request is
     * already running.
     */
    public void getData(final int page){
        if(mbGetData == true)
            return;

        mbGetData = true;
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page","" + page);
                params.put("number", "20");
                params.put("type", "new");
                params.put("user_id", AppPreference.get().getUserId());
                String jsonstr = HttpUtils.submitText("http://forum.example/api/new/post.php", params);

                // Stays 0 when the reply is empty, four characters or shorter, not valid JSON, or
                // has no "code"; only code 1 counts as success below.
                int msgcode = 0;
                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length()>4) {
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        msgcode = json.optInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final List<ForumDataInfo> list = new ArrayList<>();
                // For page 1 a good reply is saved to post_new.json in the cache folder, and any
                // other reply falls back to the last saved copy, so the first page can still show
                // without a network. Later pages are parsed only on success. The branch reads the
                // field m_CurPage.
                if (m_CurPage == 1) {
                    String filepath = MainUtils.getCachePath(mActivity)+"/post_new.json";
                    if (msgcode == 1) {
                        MainUtils.saveJsonText(filepath, jsonstr);
                        getDataFormJson(jsonstr, list);
                    }else {
                        getDataFormJson(MainUtils.getJsonText(filepath), list);
                    }
                }else{
                    if (msgcode == 1)
                        getDataFormJson(jsonstr, list);
                }

                final int fcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null && list.size()>0) {
                            if (m_CurPage == 1)
                                mForumListAdapter.clear();

                            // Pages 1, 6, 11 and so on clear the adapter before adding and jump to
                            // the top, so the list holds at most five pages. Example: page 6 gives
                            // 6 % 5 = 1, so rows from pages 1 to 5 are dropped.
                            if(m_CurPage%5 == 1)
                                mForumListAdapter.clear();
                            mForumListAdapter.addForums(list);

                            if(m_CurPage%5 == 1) {
                                setPosition(0);
                            }
                        }else{
                            Toast.makeText(mActivity, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                        }

                        // Code 0 undoes the load-more increment, with a floor of 1; other
                        // non-success codes leave the page as is.
                        if (fcode == 0) {
                            m_CurPage--;
                            if(m_CurPage < 1)
                                m_CurPage = 1;
                        }

                        // Pull-up loading turns on once more than two rows exist. Both finish
                        // calls run because the same block ends either gesture.
                        if(mForumListAdapter.getCount() > 2){
                            mMaterialRefreshLayout.setLoadMore(true);
                        }
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();
                        findViewById(R.id.userview_logining).setVisibility(GONE);
                        mbUpdateData = false;
                        mbGetData = false;
                    }
                });
            }
        });
    }

    /**
     * Follows the given user with the stored name and token. A positive code broadcasts an
     * UPDATE_FORUMVIEW intent with type 3 and passes that code to the adapter's updateFollow.
     */
    public void setAttention(final String userid){
        HttpUtils.sThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);
                String jsonstr = HttpUtils.submitText("https://forum.example/api/new/follow.php", params);
                // Default toast text for a failed request. If "code" parses but "msg" is missing,
                // getString throws, so the code is kept and this text stays.
                String msg = mActivity.getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0;
                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length()>4){
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        msgcode = json.optInt("code");
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(msgcode > 0){
                    Intent updateIntent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
                    updateIntent.putExtra("type", 3);
                    mActivity.sendBroadcast(updateIntent);
                }

                final String fmsg = msg;
                final int fmsgcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity,fmsg,Toast.LENGTH_SHORT).show();
                        if(fmsgcode>0) {
                            mForumListAdapter.updateFollow(userid, fmsgcode);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the like request for a post. onClick has already called chengeLike for the post before
     * this runs, so the UI changes at once.
     */
    public void setLike(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());
                String jsonstr = HttpUtils.submitText("http://forum.example/api/new/like.php", params);
                int msgcode = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length()>4){
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        msgcode = json.optInt("code");
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                final int fmsgcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(),fmsg,Toast.LENGTH_SHORT).show();
                        // Any code other than 1 or 2, including 0 for a failed or empty reply,
                        // calls chengeLike again for the same post, undoing the call made in
                        // onClick.
                        if(fmsgcode != 1 && fmsgcode != 2){
                            mForumListAdapter.chengeLike(postid);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every branch first checks the network and shows a toast when it is down, then reads the view
     * tag as the adapter position and stops if the tag or row is missing. Breaking or returning at
     * those points has the same effect.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.user_icon:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object tag = v.getTag();
                if(tag == null)
                    return;

                int position = (int)tag;
                ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(forumDataInfo == null)
                    return;

                Intent i = new Intent();
                i.setClass(mActivity, ForumUserPostsActivity.class);
                i.putExtra("user_id", forumDataInfo.mUserID);
                i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(i);
            }
            break;
            case R.id.user_opt_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object tag = v.getTag();
                if(tag == null)
                    return;

                int tagid = (int) tag;
                final ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(tagid);
                if(forumDataInfo == null)
                    return;
                setAttention(forumDataInfo.mUserID);
            }
            break;
            case R.id.user_post_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = v.getTag();
                if(tag == null)
                    return;

                int position = (int)tag;
                ForumDataInfo fordumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(fordumDataInfo == null)
                    return;

                // Selects the tapped row so the list sits on that post when the user comes back
                // from the comments screen.
                mListView.setSelection(position);
                Intent i2 = new Intent();
                i2.setClass(mActivity, ForumCommentsActivity.class);
                i2.putExtra("post_id", fordumDataInfo.mID);
                i2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mActivity.startActivity(i2);
            }
            break;
            case R.id.user_extend_down:
            {
                if (!WiFiManager.isNetworkAvailable(mActivity)){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = v.getTag();
                if(tag == null)
                    return;

                int position = (int)tag;

                final ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(forumDataInfo == null)
                    return;

                showPopupMenu(v, forumDataInfo);
            }
            break;
            case R.id.user_like_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = v.getTag();
                if(tag == null)
                    return;

                int position = (int)tag;
                ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(forumDataInfo == null)
                    return;

                // The request runs in the background while the like state and the playing row view
                // are updated right away. setLike may reverse this change after the reply.
                setLike(forumDataInfo.mID);

                mForumListAdapter.chengeLike(forumDataInfo.mID);
                mForumListAdapter.updatePlayItemView(mListView);
            }
            break;
            case R.id.user_forum_ll:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = v.getTag();
                if(tag == null)
                    return;
                final int position = (int)tag;
                final ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(forumDataInfo == null)
                    return;

                // Video posts play inline in the list at this row. Other posts open the media URL
                // in ImageBrowseActivity. Either way the adapter's updateViewPost is called for
                // the post.
                if(forumDataInfo.isVideo()) {
                    mForumListAdapter.startPaly(mListView, position);
                }else{
                    Intent i = new Intent();
                    i.setClass(getContext(), ImageBrowseActivity.class);
                    i.putExtra("url", forumDataInfo.getDataUrl());
                    i.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    getContext().startActivity(i);
                }
                mForumListAdapter.updateViewPost(forumDataInfo.mID);
            }
            break;
            case R.id.user_share:
            {
                if (!WiFiManager.isNetworkAvailable(getContext())){
                    Toast.makeText(mActivity, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }
                Object tag = v.getTag();
                if(tag == null)
                    return;
                int position = (int)tag;
                ForumDataInfo forumDataInfo = (ForumDataInfo) mForumListAdapter.getItem(position);
                if(forumDataInfo == null)
                    return;

                // Playback is paused before the dialog shows. A dialog still showing is closed and
                // replaced, so only one share dialog exists.
                mForumListAdapter.pausePlay();

                if(mShareDialog != null && mShareDialog.isShowing()){
                    mShareDialog.dismiss();
                    mShareDialog = null;
                }

                mShareDialog = new ShareDialog(mActivity);
                mShareDialog.setCancelable(false);
                mShareDialog.initUrlDialog(forumDataInfo.mShareUrl,
                        forumDataInfo.getThumbUrl(),
                        !forumDataInfo.isVideo(),
                        forumDataInfo.mUserName,
                        forumDataInfo.mContent);

                mShareDialog.show();
            }
            break;
        }
    }

    /**
     * Download is always offered. Delete and commend are added only for a fixed set of three user
     * ids. The listener sends each item id to its action and returns true for all of them.
     */
    private void showPopupMenu(View iv, final ForumDataInfo forumData) {
        final PopupMenu popupMenu = new PopupMenu(mActivity, iv);
        Menu menu = popupMenu.getMenu();
        menu.add(Menu.NONE, MENU_DOWN, Menu.NONE, R.string.file_down);
        String userid = AppPreference.get().getUserId();
        if("80".equals(userid) || "300".equals(userid) || "1517".equals(userid) ){
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.file_delete);
            menu.add(Menu.NONE, MENU_COMMEND, Menu.NONE, R.string.forum_main_tuijian);
        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_DOWN:
                        downFile(forumData);
                        break;
                    case MENU_DELETE:
                        removePostData(forumData.mID);
                        break;
                    case MENU_COMMEND:
                        commendPostData(forumData.mID);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        //注册菜单收起事件
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });
    }

    /**
     * Downloads the post's media URL on a new thread into MainUtils.MEDIA_FOLDER, with a blocking
     * progress dialog shown through mHandler. An empty URL only shows the failure toast.
     */
    private void downFile(final ForumDataInfo forumData) {
        new Thread(){
            @Override
            public void run() {
                final String durl = forumData.getDataUrl();
                if(TextUtils.isEmpty(durl)){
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

                // The file name is the text after the last slash when that slash is past index 0.
                // Otherwise, or when isInMediaFolder rejects it, the name is "down" plus the URL's
                // hash code.
                String filename = "down"+ durl.hashCode();
                int pos = durl.lastIndexOf("/");
                if (pos > 0) {
                    filename = durl.substring(pos+1);
                }
                if (!isInMediaFolder(filename)) {
                    filename = "down"+ durl.hashCode();
                }
                String spath = MainUtils.MEDIA_FOLDER + File.separator + filename;
                File file = new File(spath);
                // An old file with the same name is deleted first so the download starts a new
                // file.
                if (file.exists()) {
                    file.delete();
                }
                final boolean bret = HttpUtils.downFile(mActivity, durl, spath);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The photo-update broadcast goes out on success and on failure, before
                        // the result toast.
                        Intent broadcast_intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
                        mActivity.sendBroadcast(broadcast_intent);
                        hideProgressDialog();
                        if(bret){
                            Toast.makeText(mActivity, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mActivity, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();


    }

    /**
     * True only when the name resolves to a direct child of the media folder. Example: "clip.mp4"
     * resolves to base/clip.mp4, whose parent is base, so true; "sub/clip.mp4" has parent
     * base/sub, so false. Empty names and I/O errors also give false.
     */
    private static boolean isInMediaFolder(String filename) {
        if (TextUtils.isEmpty(filename))
            return false;
        try {
            File base = new File(MainUtils.MEDIA_FOLDER).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            return base.equals(target.getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a post on the server with the stored name and token. The row leaves the adapter only
     * when the code is 1, and no toast is shown.
     */
    private void removePostData(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", postid);
                String jsonstr = HttpUtils.submitText("https://forum.example/api/new/delete-post.php", params);

                String msg = getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0;
                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length()>4) {
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        msgcode = json.optInt("code");
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final int fmsgcode = msgcode;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fmsgcode == 1) {
                            mForumListAdapter.deleteForum(postid);
                        }
                    }
                });


            }
        });
    }

    /**
     * Marks a post with type "commend". The server message, or the failure text, is shown as a
     * toast, and an UPDATE_FORUMVIEW broadcast with type 1 goes out whatever the result.
     */
    private void commendPostData(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("type", "commend");
                params.put("post_id", postid);
                String jsonstr = HttpUtils.submitText("https://forum.example/api/new/commend-post.php", params);

                String msg = getResources().getString(R.string.forum_opt_failed);
                int msgcode = 0;
                if (!TextUtils.isEmpty(jsonstr) && jsonstr.length()>4) {
                    try {
                        JSONObject json = new JSONObject(jsonstr);
                        msgcode = json.optInt("code");
                        msg = json.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, fmsg, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
                        intent.putExtra("type", 1);
                        getContext().sendBroadcast(intent);
                    }
                });


            }
        });
    }

    /**
     * The dialog is made once and reused for later downloads. It is non-cancelable, so it stays
     * until hideProgressDialog runs.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getText(R.string.prompt_loading));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Safe to call before any dialog exists, as destoryFrame does.
     */
    private void hideProgressDialog() {
        if (mProgressDialog == null)
            return;

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Expects a JSON object keyed "0", "1", and so on, and reads keys in order up to "19",
     * matching the 20 rows requested. It stops at the first missing key. Input that is null,
     * shorter than five characters, or a null list is ignored.
     */
    public void getDataFormJson(String jsonstr, List<ForumDataInfo> list) {
        if (jsonstr == null || jsonstr.length() < 5 || list == null)
            return;
        try {
            String userid = AppPreference.get().getUserId();
            JSONObject json = new JSONObject(jsonstr);
            for (int i = 0; i<20; i++) {
                if(!json.has(""+i))
                    break;
                JSONObject jsoni = json.getJSONObject(""+i);
                if (jsoni == null)
                    continue;

                ForumDataInfo info = new ForumDataInfo();
                info.mID = jsoni.getString("post_id");
                info.mUserID = jsoni.getString("author_id");
                info.mUserName = jsoni.getString("author_name");
                String url = jsoni.getString("author_avatar");
                // An empty avatar URL leaves the row without a user image.
                if(!url.isEmpty()) {
                    if(url.startsWith("https"))
                        url = url.replace("https","http");
                    info.setUserImageUrl(mActivity, url);
                }

                String posttype = jsoni.getString("post_type");
                if("video".equals(posttype)){
                    info.mbVideo = true;
                }else{
                    info.mbVideo = false;
                }
                info.mContent = jsoni.getString("post_content");
                String str = jsoni.getString("comment_num");
                String str2 = jsoni.getString("like_num");

                // Counts that are not whole numbers, such as an empty string, become 0 and do not
                // drop the row.
                try {
                    info.mPostNum = Integer.valueOf(str);
                }catch (Exception e){
                    info.mPostNum = 0;
                }
                try {
                    info.mLikeNum = Integer.valueOf(str2);
                }catch (Exception e){
                    info.mLikeNum = 0;
                }
                info.mLookNum = jsoni.getString("post_views");
                info.mCity = jsoni.getString("city");
                info.mPubTime = jsoni.getString("post_time");

                // A row whose media URL or thumbnail URL is empty is skipped with continue, so
                // fewer than 20 rows may be added. A required field that is missing throws
                // JSONException, which ends the whole loop and keeps only the rows added so far.
                if(info.mbVideo) {
                    String durl = jsoni.getString("video_url");
                    if(durl.isEmpty())
                        continue;
                    if(durl.startsWith("https"))
                        durl = durl.replace("https","http");
                    info.setDataUrl(mActivity, durl);

                    url = jsoni.getString("video_img");
                    if(url.isEmpty())
                        continue;
                    if(url.startsWith("https"))
                        url = url.replace("https","http");
                    info.setThumbUrl(mActivity, url);
                }else{
                    String durl = jsoni.getString("post_img");
                    if(durl.isEmpty())
                        continue;
                    if(durl.startsWith("https"))
                        durl = durl.replace("https","http");
                    info.setDataUrl(mActivity, durl);

                    url = jsoni.getString("post_thum");
                    if(url.isEmpty())
                        continue;
                    if(url.startsWith("https"))
                        url = url.replace("https","http");
                    info.setThumbUrl(mActivity, url);
                }

                info.mFollow = jsoni.getInt("is_follow");
                // The current user's own posts get -1 as their follow state, not the server value.
                if(userid.equals(info.mUserID))
                    info.mFollow = -1;
                info.mShareUrl = jsoni.getString("url");
                info.is_like = jsoni.getString("is_like");
                // Rows without a usable video_data_type get 0.
                try {
                    info.mVideoDataType = jsoni.getInt("video_data_type");
                }catch (Exception e){
                    info.mVideoDataType = 0;
                }
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
