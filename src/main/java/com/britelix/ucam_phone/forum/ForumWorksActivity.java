/*
 * Shows one forum author's posts in a paged grid: either the author's own works or the posts they
 * liked. The grid can be refreshed, extended by pulling up, and switched into a multi-select edit
 * mode. getData fetches pages on the shared HTTP thread pool and parses them into ForumDataInfo
 * items, then hands them through mHandler to the main thread, which updates the adapter, the page
 * counter and the mbGetData busy flag together. Row taps, popup menus and the bottom action bar
 * start worker-thread requests (delete, unlike, like, follow, recommend, privacy change,
 * download), and each posts its outcome back to the main thread as a toast. Results from the
 * comments screen, started with request code 1, are applied in onActivityResult so posts that no
 * longer belong drop out without a reload.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumWorksActivity extends Activity implements View.OnClickListener, MaterialRefreshListener{

    /**
     * Item ids for the popup built in showPopupMenu; its click listener switches on these values,
     * so each one must stay distinct.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_DOWN = 2;
    private static final int MENU_RRIVATE = 3;
    private static final int MENU_PUBLIC = 4;
    private static final int MENU_COMMEND = 5;
    private static final int MENU_DELETE = 6;

    /**
     * Selects what is listed: 0 means the author's works and 1 means the posts they liked. It
     * chooses the title, the request type sent by getData, and whether deleting removes a post or
     * a like.
     */
    private int mUserType;
    /**
     * Id of the author whose posts are listed, read from the launching intent. It is compared with
     * the signed-in user id to decide whether privacy toggles apply and whether rows are marked as
     * the user's own.
     */
    private String mUserId;

    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ProgressDialog mProgressDialog;
    private ShareDialog mShareDialog;
    /**
     * List presentation with inline video playback; the branches that use it run only while it is
     * non-null.
     */
    private ListView mListView = null;
    private ForumDataListAdapter mForumListAdapter = null;

    /**
     * Grid presentation found in the layout; when present it takes precedence in onCreate, and
     * only it is acted on by the edit toggle, select-all and batch delete.
     */
    private GridView mGridView = null;
    private AppCloudDataGridAdapter mForumGridAdapter = null;

    /**
     * One-based page last requested. Refresh resets it to 1 and load-more increments it before the
     * request; getData's result handler steps it back when the server returns code 0.
     */
    private int m_CurPage = 1;
    /**
     * Custom confirmation dialog shared by deletePost and the batch delete confirmation. A showing
     * instance is dismissed before a new one is built, and again in onPause.
     */
    private AlertDialog mPopDialog = null;


    /**
     * Used only to post work to the main thread, since it is created on the thread that constructs
     * the activity; no messages are sent to it, so handleMessage stays empty.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
        }
    };

    /**
     * Busy flag set when a page request starts and cleared on the main thread once its result is
     * applied. While it is true, getData, pull-to-refresh and load-more return without starting
     * another request, so page fetches cannot overlap.
     */
    private boolean mbGetData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The custom title feature has to be requested before the content view is set; the title
        // layout itself is installed later with setFeatureInt, once the content exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.community_worksview);

        ActivityManager.get().addActivity(this);


        // From Lollipop on the status bar is drawn white; on Marshmallow and later the
        // light-status-bar flag turns the icons dark so they stay visible on white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xffffffff);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // only change view to dark, when status bar is too light
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);

        // Back arrow in the custom title; onClick routes it through onBackPressed, so in landscape
        // it first returns to portrait.
        findViewById(R.id.app_back).setOnClickListener(this);

        mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.user_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mGridView = (GridView) findViewById(R.id.user_gridview);

        // Without an author id there is nothing to query, so the activity closes itself before
        // building adapters or starting a request.
        Intent it = getIntent();
        if (it == null) {
            finish();
            return;
        }

        mUserId = it.getStringExtra("user_id");
        mUserType = it.getIntExtra("type", 0);
        if (TextUtils.isEmpty(mUserId)) {
            finish();
            return;
        }

        // Any other type value leaves the layout's default title text in place.
        if (mUserType == 0) {
            ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_zuoping);
        } else if (mUserType == 1) {
            ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_xihuan);
        }

        if (mGridView != null) {

            // The title's menu icon becomes the edit-mode toggle, handled under app_menu in
            // onClick.
            ImageView img = (ImageView) findViewById(R.id.app_menu);
            img.setImageResource(R.drawable.ic_photo_edit);
            img.setOnClickListener(this);

            mForumGridAdapter = new AppCloudDataGridAdapter(this);
            // The adapter forwards clicks on views inside each cell to this activity; onClick
            // reads the row position back from those views' tags.
            mForumGridAdapter.setOnClickListener(this);
            mGridView.setAdapter(mForumGridAdapter);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ForumDataInfo fdi = (ForumDataInfo) mForumGridAdapter.getItem(position);
                    if (fdi == null) {
                        return;
                    }

                    // In edit mode a tap only flips the item's checked flag, which getCheckList
                    // later collects for batch deletion; outside edit mode it opens the comments
                    // screen.
                    if (mForumGridAdapter.isEdit()) {
                        fdi.mbCheck = !fdi.mbCheck;
                        mForumGridAdapter.notifyDataSetChanged();

                    } else {
                        Intent it = new Intent();
                        it.setClass(ForumWorksActivity.this, ForumCommentsActivity.class);
                        it.putExtra("post_id", fdi.mID);
                        // Works open with type 1 and liked posts with type 2; onActivityResult
                        // expects type 1 with a status or type 2 with a like flag in the returned
                        // data.
                        it.putExtra("type",  mUserType == 0 ? 1 : 2);
                        it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        // Request code 1 is the only code onActivityResult handles.
                        startActivityForResult(it, 1);
                    }
                }
            });

            mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumDataInfo fdi = (ForumDataInfo) mForumGridAdapter.getItem(position);
                    if (fdi == null) {
                        return false;
                    }

                    // Flag 3 builds the open, download and delete menu in showPopupMenu; returning
                    // true consumes the long press so no click follows it.
                    showPopupMenu(view, fdi, 3);
                    return true;
                }
            });

            // Buttons of the edit-mode action bar: select all, and delete the checked items.
            findViewById(R.id.opt_video_select).setOnClickListener(this);
            findViewById(R.id.opt_video_del).setOnClickListener(this);


        } else if (mListView != null) {
            findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);

            mForumListAdapter = new ForumDataListAdapter(this);
            mForumListAdapter.setOnClickListener(this);
            mListView.setAdapter(mForumListAdapter);

            // When scrolling stops, playback is stopped if the playing row is outside the visible
            // range, for example a row at position 2 while the list shows rows 5 to 9.
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        int startIndex = view.getFirstVisiblePosition();
                        int endIndex = view.getLastVisiblePosition();
                        long play_pos = mForumListAdapter.getPlayPosition();
                        if (play_pos < startIndex || play_pos > endIndex) {
                            if (mForumListAdapter.isPlay()) {
                                mForumListAdapter.stopPlay();
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }

        // The first page is fetched as soon as the views exist; onRefresh and onRefreshLoadMore
        // drive later pages.
        m_CurPage = 1;
        getData(m_CurPage);
    }

    /**
     * Pins the text scale to 1 on API 25 and below by rewriting the configuration in place. A
     * system font scale of 1.3 therefore still renders layouts at their designed sizes;
     * attachBaseContext covers newer versions.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1  && configuration.fontScale > 1) {
            configuration.fontScale = 1;
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, metrics);
        }

        return resources;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
            return;
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onDestroy() {
        // The share and progress dialogs are dismissed before destruction so no dialog window
        // stays attached to a finished activity.
        if (mShareDialog != null) {
            if (mShareDialog.isShowing()) {
                mShareDialog.dismiss();
                mShareDialog = null;
            }
        }
        hideProgressDialog();
        super.onDestroy();

        // Pairs with the addActivity call in onCreate.
        ActivityManager.get().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops list playback and thumbnail work.
        if (mListView != null) {
            mForumListAdapter.stopPlay();
            mForumListAdapter.stopThumThread();

        }

        // Edit mode does not survive a pause: selection mode and the action bar are reset, so
        // returning shows the normal grid.
        if (mGridView != null) {
            mForumGridAdapter.setEdit(false);
            findViewById(R.id.opt_video).setVisibility(View.GONE);
        }

        if (mPopDialog != null) {
            if (mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result handling only touches the grid adapter, so nothing is done for the list
        // presentation.
        if (mGridView == null) {
            return ;
        }
        if (requestCode == 1) {
            if (data != null) {
                String postid = data.getStringExtra("postid");
                int type = data.getIntExtra("type", 0);
                String postStatus = data.getStringExtra("status");
                String like = data.getStringExtra("like");

                if (TextUtils.isEmpty(postid)) {
                    return ;
                }

                // A work that was made private in the comments screen is removed from this list.
                if (type == 1 && !TextUtils.isEmpty(postStatus)) {
                    if ("private".equals(postStatus)) {
                        mForumGridAdapter.deleteForum(postid);
                    }
                }

                // In the likes list, a like flag that is present but not "true" removes the post;
                // a missing flag leaves it in place.
                if (type == 2) {
                    if (!TextUtils.isEmpty(like)) {
                        if (!"true".equals(like)) {
                            mForumGridAdapter.deleteForum(postid);
                        }
                    }
                }

                // The empty placeholder follows the adapter count after any removal.
                if (mForumGridAdapter.getCount() > 0) {
                    findViewById(R.id.works_no_video).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Looks up the platform's internal id for the title container by reflection and returns that
     * view. It returns null when the field does not exist or cannot be read, so callers must check
     * for null.
     */
    private View getTitleContainerView() {

        Object tryGetFieldResult = null;
        try {
            Class r_id_class = Class.forName("com.android.internal.R$id");
            tryGetFieldResult = r_id_class.getField("title_container")
                    .get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tryGetFieldResult != null) {
            return findViewById((Integer) tryGetFieldResult);
        }
        else {
            return null;
        }
    }
    /**
     * Landscape switches to fullscreen, hides the title and the refresh layout, and shows the
     * video container; portrait reverses each step. When a list is present, the adapter's player
     * view is moved between the two parents.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            View container = getTitleContainerView();
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            findViewById(R.id.user_refresh).setVisibility(View.GONE);


            findViewById(R.id.uservideo_ll).setVisibility(View.VISIBLE);
            if (mListView != null) {
                mForumListAdapter.setVideoLayout(findViewById(R.id.uservideo_ll), false);
            }

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            View container = getTitleContainerView();
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.user_refresh).setVisibility(View.VISIBLE);

            findViewById(R.id.uservideo_ll).setVisibility(View.GONE);

            if (mListView != null) {
                mForumListAdapter.setVideoLayout(mListView, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Configuration mConfiguration = this.getResources().getConfiguration();   //获取设置的配置信息
        int ori = mConfiguration.orientation;      //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
        // Ignored while a fetch is running, so the page counter is not reset under an outstanding
        // request.
        if (mbGetData)
            return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    @Override
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
        if (mbGetData)
            return;
        // The page advances before the request. If the server answers with code 0 the result
        // handler decrements it again, so 3 goes back to 2 and the next pull asks for 3 again.
        m_CurPage ++;
        getData(m_CurPage);
    }

    @Override
    public void onFinishRefreshLoadMore() {

        if (mGridView != null) {
            // The target is one row past the last visible position, captured now and used when the
            // posted runnable runs after the appended rows reach the view.
            final int position = mGridView.getLastVisiblePosition() + 1;
            mGridView.post(new Runnable() {
                @Override
                public void run() {
                    // A target beyond the adapter count is clamped to the last index, so target 25
                    // with 22 items scrolls to 21.
                    if (position > mForumGridAdapter.getCount()) {
                        mGridView.smoothScrollToPosition(mForumGridAdapter.getCount() - 1);
                    } else {
                        mGridView.smoothScrollToPosition(position);
                    }
                }
            });
        } else if (mListView != null) {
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

    }

    @Override
    public void onClick(View view) {
        // Each row-level case reads the row position from the view's tag and returns quietly when
        // the tag is missing. It resolves the item from the list adapter if one is present,
        // otherwise from the grid adapter.
        switch (view.getId()) {
            case R.id.user_extend_down: {

                // Actions that reach the server first require a network connection and stop with a
                // toast otherwise.
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                ForumDataInfo fdi = (mListView != null) ?
                        (ForumDataInfo)mForumListAdapter.getItem(pos) :
                        (ForumDataInfo)mForumGridAdapter.getItem(pos);
                if (fdi == null) {
                    return;
                }

                // Flag 0 gives the download entry, plus a privacy toggle when the signed-in user
                // is viewing their own works.
                showPopupMenu(view, fdi, 0);

            } break;

            case R.id.app_back: {
                onBackPressed();

            } break;

            case R.id.opt_video_select: {
                if (mGridView != null) {

                    // Marks every item checked; nothing is deleted until the delete button is
                    // pressed.
                    mForumGridAdapter.selectAll();
                }

            } break;

            case R.id.opt_video_del: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                if (mGridView != null) {

                    // Checked post ids; when none are checked nothing happens and the screen stays
                    // in edit mode.
                    final ArrayList<String> list = mForumGridAdapter.getCheckList();
                    if (list.size() < 1) {
                        break;
                    }

                    // Edit mode and the action bar close before the confirmation appears, so
                    // cancelling leaves the normal grid.
                    mForumGridAdapter.setEdit(false);
                    findViewById(R.id.opt_video).setVisibility(View.GONE);

                    // Deleting one's own works asks for confirmation first; unliking in the likes
                    // list proceeds without one.
                    if (mUserType == 0) {
                        if (mPopDialog != null) {
                            if (mPopDialog.isShowing()) {
                                mPopDialog.dismiss();
                                mPopDialog = null;
                            }
                        }

                        LayoutInflater factory = LayoutInflater.from(this);
                        View textEntryView = factory.inflate(R.layout.message_dialog, null);
                        TextView tv_title = (TextView) textEntryView.findViewById(R.id.dialog_title);
                        TextView tv_content = (TextView) textEntryView.findViewById(R.id.dialog_msg);
                        TextView tv_cancel = (TextView) textEntryView.findViewById(R.id.dialog_bt1);
                        TextView tv_det = (TextView) textEntryView.findViewById(R.id.dialog_bt2);

                        tv_cancel.setText(R.string.prompt_cancel);
                        tv_det.setText(R.string.prompt_yes);
                        tv_title.setText(R.string.prompt_tishi);
                        tv_content.setText(R.string.forum_delpostworks);

                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mPopDialog.dismiss();
                            }
                        });

                        tv_det.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mPopDialog.dismiss();


                                showProgressDialog();

                                // The progress dialog stays up for half a second. Then
                                // removePostDataList queues the requests and returns at once, so
                                // the dialog is hidden before any server reply arrives.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        removePostDataList(list);
                                        hideProgressDialog();
                                    }
                                }, 500);

                            }
                        });

                        // The custom view is installed after show, then the window is sized to
                        // seven eighths of the screen width (945 pixels on a 1080-pixel display)
                        // with height wrapping the content.
                        mPopDialog = new AlertDialog.Builder(this).create();
                        mPopDialog.show();
                        mPopDialog.setContentView(textEntryView);
                        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        params.width = dm.widthPixels * 7 / 8; //定义宽度
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT; //定义高度
                        mPopDialog.getWindow().setAttributes(params);

                    } else if (mUserType == 1) {

                        showProgressDialog();

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                removeLikeDataList(list);
                                hideProgressDialog();
                            }
                        }, 500);
                    }
                }

            } break;

            case R.id.app_menu: {

                if (mGridView != null) {

                    // Toggles selection mode together with the bottom action bar.
                    if (mForumGridAdapter.isEdit()) {

                        mForumGridAdapter.setEdit(false);
                        findViewById(R.id.opt_video).setVisibility(View.GONE);

                    } else {
                        mForumGridAdapter.setEdit(true);
                        findViewById(R.id.opt_video).setVisibility(View.VISIBLE);
                    }

                }

            } break;

            case R.id.user_icon: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                ForumDataInfo fdi = null;

                if (mListView != null) {
                    fdi = (ForumDataInfo)mForumListAdapter.getItem(pos);
                } else {
                    fdi = (ForumDataInfo)mForumGridAdapter.getItem(pos);
                }

                if (fdi == null) {
                    return;
                }

                // Opens the posting user's own post list.
                Intent it = new Intent();
                it.setClass(this, ForumUserPostsActivity.class);
                it.putExtra("user_id", fdi.mUserID);
                it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(it);

            } break;

            case R.id.user_like_ll: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                ForumDataInfo fdi = null;

                if (mListView != null) {
                    fdi = (ForumDataInfo)mForumListAdapter.getItem(pos);
                } else {
                    fdi = (ForumDataInfo)mForumGridAdapter.getItem(pos);
                }
                if (fdi == null) {
                    return;
                }

                // The like request runs in the background while the adapter toggles the like state
                // at once; the adapter is not rolled back if the request fails.
                setLike(fdi.mID);

                if (mListView != null) {
                    mForumListAdapter.chengeLike(fdi.mID);
                    mForumListAdapter.updatePlayItemView(mListView);
                } else if (mGridView != null) {
                    mForumGridAdapter.chengeLike(fdi.mID);
                }

            } break;

            case R.id.user_post_ll: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                ForumDataInfo fdi = null;

                if (mListView != null) {
                    fdi = (ForumDataInfo)mForumListAdapter.getItem(pos);
                } else {
                    fdi = (ForumDataInfo)mForumGridAdapter.getItem(pos);
                }

                if (fdi == null) {
                    return;
                }

                // In the list, the tapped row is selected so it stays in view when the user
                // returns.
                if (mListView != null) {
                    mListView.setSelection(pos);
                }


                //启动用户评论列表界面
                Intent it = new Intent();
                // Started without a result request, so changes made there do not reach this list
                // through onActivityResult.
                it.setClass(this, ForumCommentsActivity.class);
                it.putExtra("post_id", fdi.mID);
                it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                startActivity(it);

            } break;

            case R.id.user_opt_ll: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                final ForumDataInfo fdi = (mListView != null) ?
                        (ForumDataInfo)mForumListAdapter.getItem(pos) :
                        (ForumDataInfo)mForumGridAdapter.getItem(pos);
                if (fdi == null) {
                    return;
                }

                // On one's own works this button deletes after a confirmation; in the likes list
                // it follows the post's author.
                if (mUserType == 0) {
                    new AlertDialog.Builder(this).setMessage(fdi.mbVideo ? R.string.forum_delpostvideo : R.string.forum_delpostpic)
                            .setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    removePostData(fdi.mID);
                                }
                            }).setNegativeButton(R.string.prompt_no, null).show();

                } else {

                    //关注
                    setAttention(fdi.mUserID);
                }

            } break;

            case R.id.user_forum_ll: {
                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }

                int pos = (int)object;
                ForumDataInfo fdi = (mListView != null) ?
                        (ForumDataInfo)mForumListAdapter.getItem(pos) :
                        (ForumDataInfo)mForumGridAdapter.getItem(pos);
                if (fdi == null) {
                    return;
                }


                // Videos play inline only in the list, so in the grid a video tap here does
                // nothing; pictures open full screen in the image browser.
                if (fdi.isVideo()) {
                    if (mListView != null) {
                        mForumListAdapter.startPaly(mListView, pos);
                    }

                } else {

                    Intent intent = new Intent();
                    intent.setClass(this, ImageBrowseActivity.class);
                    intent.putExtra("url", fdi.getDataUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                }

            } break;

            case R.id.user_share: {

                if (!WiFiManager.isNetworkAvailable(this)) {
                    Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                    break;
                }

                Object object = view.getTag();
                if (object == null) {
                    return;
                }
                int pos = (int)object;

                final ForumDataInfo fdi = (mListView != null) ?
                        (ForumDataInfo)mForumListAdapter.getItem(pos) :
                        (ForumDataInfo)mForumGridAdapter.getItem(pos);

                if (fdi == null) {
                    return;
                }

                // private posts cannot be shared
                if (!TextUtils.isEmpty(fdi.mPostStatus)) {
                    // Private posts are blocked with a toast before any share dialog is built; a
                    // post with no status can be shared.
                    if (fdi.mPostStatus.equals("private")) {
                        Toast.makeText(this, R.string.share_no_private, Toast.LENGTH_SHORT).show();
                        return ;
                    }
                }

                // Playback pauses while the share dialog is shown.
                if (mListView != null) {
                    mForumListAdapter.pausePlay();
                }

                if (mShareDialog != null) {
                    if (mShareDialog.isShowing()) {
                        mShareDialog.dismiss();
                        mShareDialog = null;
                    }
                }

                // A new non-cancelable share dialog is built for each share and replaces any
                // previous one. It receives the post's share link, thumbnail, a picture-or-video
                // flag, and the author name and text for the message.
                mShareDialog = new ShareDialog(this);
                mShareDialog.setCancelable(false);
                mShareDialog.initUrlDialog(fdi.mShareUrl, fdi.getThumbUrl(), !fdi.isVideo(), fdi.mUserName, fdi.mContent);
                mShareDialog.show();

            } break;
        }
    }

    /**
     * Builds the same custom confirmation as the batch delete, for a single post, with video or
     * picture wording. Confirming sends the delete through removePostData, which changes the list
     * only after the server reports success.
     */
    private void deletePost(final ForumDataInfo fdi) {
        if (mPopDialog != null) {
            if (mPopDialog.isShowing()) {
                mPopDialog.dismiss();
                mPopDialog = null;
            }
        }

        LayoutInflater factory = LayoutInflater.from(this);
        View textEntryView = factory.inflate(R.layout.message_dialog, null);
        TextView tv_title = (TextView) textEntryView.findViewById(R.id.dialog_title);
        TextView tv_content = (TextView) textEntryView.findViewById(R.id.dialog_msg);
        TextView tv_cancel = (TextView) textEntryView.findViewById(R.id.dialog_bt1);
        TextView tv_det = (TextView) textEntryView.findViewById(R.id.dialog_bt2);

        tv_cancel.setText(R.string.prompt_cancel);
        tv_det.setText(R.string.prompt_yes);
        tv_title.setText(R.string.prompt_tishi);
        if (fdi.mbVideo) {
            tv_content.setText(R.string.forum_delpostvideo);
        } else {
            tv_content.setText(R.string.forum_delpostpic);
        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopDialog.dismiss();
            }
        });

        tv_det.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removePostData(fdi.mID);
                mPopDialog.dismiss();
            }
        });

        mPopDialog = new AlertDialog.Builder(this).create();
        mPopDialog.show();
        mPopDialog.setContentView(textEntryView);
        WindowManager.LayoutParams params = mPopDialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels * 7 / 8; //定义宽度
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; //定义高度
        mPopDialog.getWindow().setAttributes(params);
    }

    /**
     * Flag 0 is the row overflow button, 1 offers only the privacy toggle, and 3 is the grid long
     * press; any other value adds no base entries. A recommend entry is appended for a fixed set
     * of signed-in user ids, and the listener dispatches each choice by its id.
     */
    private void showPopupMenu(View view, final ForumDataInfo fdi, int flag) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();

        if (flag == 0) {
            menu.add(0, MENU_DOWN, 0, R.string.file_down);
            String userId = AppPreference.get().getUserId();
            // Privacy can be changed only on the signed-in user's own works. A post with no status
            // counts as public, so the entry offered is "make private".
            if (mUserType == 0 && userId.equals(mUserId)) {
                if (!TextUtils.isEmpty(fdi.mPostStatus)) {
                    if (fdi.mPostStatus.equals("private")) {
                        menu.add(0, MENU_PUBLIC, 0, R.string.file_switch_public);
                    } else {
                        menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
                    }
                } else {
                    menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
                }
            }

        } else if (flag == 1) {
            if (!TextUtils.isEmpty(fdi.mPostStatus)) {
                if (fdi.mPostStatus.equals("private")) {
                    menu.add(0, MENU_PUBLIC, 0, R.string.file_switch_public);
                } else {
                    menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
                }
            } else {
                menu.add(0, MENU_RRIVATE, 0, R.string.file_switch_private);
            }

        } else if (flag == 3) {

            menu.add(0, MENU_OPEN, 0, R.string.file_open);
            menu.add(0, MENU_DOWN, 0, R.string.file_down);
            menu.add(1, MENU_DELETE, 0, R.string.file_delete);
        }

        String userId = AppPreference.get().getUserId();
        // The recommend entry is added whatever the flag, only for these signed-in user ids.
        if ("80".equals(userId) || "300".equals(userId) || "1517".equals(userId)) {
            menu.add(0, MENU_COMMEND, 0, R.string.forum_main_tuijian);
        }

        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_OPEN: {

                        Intent it = new Intent();
                        it.setClass(ForumWorksActivity.this, ForumCommentsActivity.class);
                        it.putExtra("post_id", fdi.mID);
                        it.putExtra("type",  mUserType == 0 ? 1 : 2);
                        it.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                        startActivityForResult(it, 1);

                    } break;

                    case MENU_DOWN: {
                        downFile(fdi);
                    } break;

                    case MENU_PUBLIC: {
                        setPrivateOrOpen(fdi.mID, true);
                    } break;
                    case MENU_RRIVATE: {
                        setPrivateOrOpen(fdi.mID, false);
                    } break;

                    case MENU_DELETE: {
                        // Own works are deleted after confirmation; a liked post is unliked
                        // straight away through the batch path with a one-item list.
                        if (mUserType == 0) {
                            deletePost(fdi);

                        } else if (mUserType == 1) {
                            ArrayList<String> list = new ArrayList<String>();
                            list.add(fdi.mID);
                            removeLikeDataList(list);
                        }
                    } break;

                    case MENU_COMMEND: {
                        commendPostData(fdi.mID);
                    } break;
                }
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
    }

    /**
     * Downloads the post's media into the shared media folder on a new thread. It shows the
     * progress dialog meanwhile and reports success or failure with a toast on the main thread.
     */
    private void downFile(final ForumDataInfo fdi) {
        new Thread() {
            @Override
            public void run() {

                final String url = fdi.getDataUrl();
                // A post without a media link fails immediately, before the progress dialog is
                // shown.
                if (TextUtils.isEmpty(url)) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForumWorksActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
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

                // The default file name comes from the link's hash. When the link has a slash
                // after its first character, the last segment is used instead, so a link ending in
                // /clips/a1.mp4 saves as a1.mp4.
                String name = "down" + url.hashCode();
                int pos = url.lastIndexOf("/");
                if (pos > 0) {
                    name = url.substring(pos+1);
                }

                String path =  MainUtils.MEDIA_FOLDER + File.separator + name;
                File file = new File(path);
                // If the chosen name would resolve outside the media folder, for example a last
                // segment of "..", the hash-based name is used instead.
                if (!isInFolder(new File(MainUtils.MEDIA_FOLDER), file)) {
                    name = "down" + url.hashCode();
                    path =  MainUtils.MEDIA_FOLDER + File.separator + name;
                    file = new File(path);
                }
                // Any earlier file with the same name is removed so the download starts fresh.
                if (file.exists()) {
                    file.delete();
                }

                // The download blocks this worker thread; the returned flag decides which toast is
                // shown.
                final boolean bret = HttpUtils.downFile(ForumWorksActivity.this, url, path);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The photo-update broadcast is sent after every attempt, successful or
                        // not.
                        Intent it = new Intent("com.britelix.carcamera.ucam_phone" + ".UPDATE_PHOTO");
                        sendBroadcast(it);

                        hideProgressDialog();
                        if (bret) {
                            Toast.makeText(ForumWorksActivity.this, R.string.file_down_successful, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ForumWorksActivity.this, R.string.file_down_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Compares canonical paths, so "." and ".." segments and links are resolved first, and
     * requires the folder path plus a separator as the prefix. Thus /media/a.jpg is inside /media
     * but /media2/a.jpg is not. Any I/O error counts as outside.
     */
    private static boolean isInFolder(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Created once, lazily, and then reused; it is non-cancelable, so the user cannot dismiss it
     * while work is running.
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
     * Does nothing if the dialog was never created or is already hidden, so callers such as
     * onDestroy can call it unconditionally.
     */
    private void hideProgressDialog() {
        if (mProgressDialog == null) {
            return ;
        }

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onFinishRefresh() {

    }

    /**
     * Fetches one page of up to 20 posts for the author on the shared thread pool and applies it
     * on the main thread; returns at once while another fetch is running.
     */
    public void getData(final int page) {

        if (mbGetData) {
            return ;
        }

        if (mGridView != null) {
            // Edit mode is closed through the handler so the view change happens on the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run(){
                    mForumGridAdapter.setEdit(false);
                    findViewById(R.id.opt_video).setVisibility(View.GONE);
                }
            });
        }

        // Set on the calling thread before the task is queued; only the result runnable clears it.
        mbGetData = true;

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {

                // The request sends the author, the signed-in user, the page and the page size,
                // plus "works" or "like" depending on mUserType; any other type sends no type
                // parameter.
                Map<String, String> params = new HashMap<String, String>();
                params.put("author_id", mUserId);
                params.put("user_id", AppPreference.get().getUserId());
                params.put("page", "" + page);
                params.put("number", "20");

                if (mUserType == 0) {
                    params.put("type", "works");
                } else if (mUserType == 1) {
                    params.put("type", "like");
                }

                final String res = HttpUtils.submitText("http://sns.camforum.example/api/new/post-user.php", params);
                // code stays 0 when the request fails, the body is too short, or it cannot be
                // parsed; the result handler treats 0 as failure.
                int code = 0;
                final List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        String local_id = AppPreference.get().getUserId();

                        JSONObject obj = new JSONObject(res);
                        code = obj.optInt("code");
                        if (code == 1) {
                            // Items arrive under the keys "0" to "19"; parsing stops at the first
                            // missing key, so a short last page yields fewer items.
                            for (int i = 0; i < 20; i++) {

                                if (!obj.has("" + i)) {
                                    break;
                                }

                                // A missing field in any item throws JSONException, which ends
                                // parsing for the whole page; items already added to the list are
                                // still shown.
                                JSONObject uinfo = obj.getJSONObject(""+i);
                                if (uinfo == null) {
                                    continue;
                                }
                                ForumDataInfo data = new ForumDataInfo();
                                data.mID = uinfo.getString("post_id");
                                data.mUserID = uinfo.getString("author_id");
                                data.mUserName = uinfo.getString("author_name");

                                // Links starting with "https" are rewritten to "http" before they
                                // are stored; every media link below gets the same treatment.
                                String url = uinfo.getString("author_avatar");
                                if (!url.isEmpty()) {
                                    if (url.startsWith("https")) {
                                        url = url.replace("https", "http");
                                    }
                                    data.setUserImageUrl(ForumWorksActivity.this, url);
                                }

                                String strType = uinfo.getString("post_type");
                                if ("video".equals(strType)) {
                                    data.mbVideo = true;
                                } else {
                                    data.mbVideo = false;
                                }

                                data.mContent = uinfo.getString("post_content");
                                String num1 = uinfo.getString("comment_num");
                                String num2 = uinfo.getString("like_num");
                                // Non-numeric counts fall back to 0 instead of dropping the item.
                                try {
                                    data.mPostNum = Integer.valueOf(num1);
                                } catch (Exception e) {
                                    data.mPostNum = 0;
                                }

                                try {
                                    data.mLikeNum = Integer.valueOf(num2);
                                } catch (Exception e) {
                                    data.mLikeNum = 0;
                                }
                                data.mLookNum = uinfo.getString("post_views");

                                data.mCity = uinfo.getString("city");
                                data.mPubTime = uinfo.getString("post_time");

                                // Items whose main media link is empty are logged and skipped;
                                // thumbnails are optional.
                                if (data.mbVideo) {
                                    url = uinfo.getString("video_url");
                                    if (url.isEmpty()) {
                                        Log.e("Hz", data.mID + "  video url empty");
                                        continue;
                                    }
                                    if (url.startsWith("https")) {
                                        url = url.replace("https", "http");
                                    }
                                    data.setDataUrl(ForumWorksActivity.this, url);

                                    url = uinfo.getString("video_img");
                                    if (!url.isEmpty()) {
                                        if (url.startsWith("https")) {
                                            url = url.replace("https", "http");
                                        }
                                        data.setThumbUrl(ForumWorksActivity.this, url);
                                    }
                                } else {
                                    url = uinfo.getString("post_img");
                                    if (url.isEmpty()) {
                                        Log.e("Hz", data.mID + "  picture url empty");
                                        continue;
                                    }
                                    if (url.startsWith("https")) {
                                        url = url.replace("https", "http");
                                    }
                                    data.setDataUrl(ForumWorksActivity.this, url);

                                    url = uinfo.getString("post_thum");
                                    if (!url.isEmpty()) {
                                        if (url.startsWith("https")) {
                                            url = url.replace("https", "http");
                                        }
                                        data.setThumbUrl(ForumWorksActivity.this, url);
                                    }
                                }

                                // Follow state: 100 marks the signed-in user's own works, a likes
                                // list takes the server's is_follow value, and everything else
                                // stays -1.
                                data.mFollow = -1;
                                if (local_id.equals(mUserId) && mUserType == 0) {
                                    data.mFollow = 100;
                                } else if (mUserType == 1) {
                                    data.mFollow = uinfo.getInt("is_follow");
                                }
                                data.mShareUrl = uinfo.getString("url");
                                data.is_like = uinfo.getString("is_like");

                                // The status is optional; when absent it stays unset, which the
                                // share check and the menu treat as public.
                                if (uinfo.has("post_status")) {
                                    data.mPostStatus = uinfo.getString("post_status");
                                }

                                list.add(data);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final int fcode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mListView != null) {

                            if (list != null && list.size() > 0) {

                                // Page 1 replaces the current items. Pages where page % 5 == 1 (6,
                                // 11, 16 and so on) also clear first, so the adapter holds at most
                                // five pages, 100 posts; loading page 6 shows only its own items.
                                if (m_CurPage == 1) {
                                    mForumListAdapter.clear();
                                }

                                if (m_CurPage % 5 == 1) {
                                    mForumListAdapter.clear();
                                    mListView.setSelection(0);
                                }

                                mForumListAdapter.addForums(list);
                            } else {
                                // An empty page shows a no-data toast; the page counter rolls back
                                // only when the code was 0.
                                Toast.makeText(ForumWorksActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }

                            // A code 0 result, including a network failure, steps the page counter
                            // back, but never below 1.
                            if (fcode == 0) {
                                m_CurPage--;
                                if (m_CurPage < 1) {
                                    m_CurPage = 1;
                                }
                            }

                            // Load-more is turned on once more than one item is shown and is never
                            // turned off here.
                            if (mForumListAdapter.getCount() > 1) {
                                mMaterialRefreshLayout.setLoadMore(true);
                            }

                            if (mForumListAdapter.getCount() > 0) {
                                findViewById(R.id.works_no_video).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                            }

                        } else if (mGridView != null) {
                            if (list != null && list.size() > 0) {

                                if (m_CurPage == 1) {
                                    mForumGridAdapter.clear();
                                }

                                if (m_CurPage % 5 == 1) {
                                    mForumGridAdapter.clear();
                                }

                                mForumGridAdapter.addForums(list);
                            } else {
                                Toast.makeText(ForumWorksActivity.this, R.string.forum_no_data, Toast.LENGTH_SHORT).show();
                            }

                            if (fcode == 0) {
                                m_CurPage--;
                                if (m_CurPage < 1) {
                                    m_CurPage = 1;
                                }
                            }

                            if (mForumGridAdapter.getCount() > 1) {
                                mMaterialRefreshLayout.setLoadMore(true);
                            }

                            if (mForumGridAdapter.getCount() > 0) {
                                findViewById(R.id.works_no_video).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
                            }
                        }


                        // Both refresh indicators close and the busy flag clears last, after the
                        // adapter is updated, so a new request cannot start before this page is
                        // applied.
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
     * Unlikes each listed post with requests staggered by 500 ms on the thread pool; a row is
     * removed only when the server answers code 2. The empty view is set from whether the
     * selection covered every item, before any reply arrives.
     */
    private void removeLikeDataList(final ArrayList<String> list) {

        boolean bclear = false;
        int i = 0;
        // A selection equal to the whole adapter, such as 20 checked out of 20, marks the list as
        // about to be empty.
        if (mForumGridAdapter.getCount() - list.size() == 0) {
            bclear = true;
        }

        for (i = 0; i < list.size(); i++) {
            final String postid = list.get(i);
            // The request at index n sleeps 500 ms times n inside its pool thread, so three posts
            // are sent at about 0, 500 and 1000 ms.
            final long delay = 500L * i;
            HttpUtils.sThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("post_id", postid);
                    params.put("user_id", AppPreference.get().getUserId());

                    // setLike uses the same request; here only the reply code decides whether the
                    // row is removed.
                    final String res = HttpUtils.submitText("http://sns.camforum.example/api/new/like.php", params);
                    int code = 0;

                    if (!TextUtils.isEmpty(res) && res.length() > 4) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            code = obj.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only code 2 removes the row; any other code keeps it, without a notice.
                    if (code == 2) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mForumGridAdapter.deleteForum(postid);
                            }
                        });
                    }
                }
            });

        }

        if (bclear) {
            findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.works_no_video).setVisibility(View.GONE);
        }

        if (bclear) {

            // When everything was removed, the first page reloads after 1000 ms plus 500 ms per
            // post. For four posts that is 3000 ms, after the last staggered request has started
            // at 1500 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(1);
                }
            }, 1000 + 500L * list.size());
        }
    }

    /**
     * Same staggered pattern as removeLikeDataList, but it deletes the signed-in user's posts
     * using their name and token, and a row is removed on code 1.
     */
    private void removePostDataList(final ArrayList<String> list) {

        boolean bclear = false;
        int i = 0;
        if (mForumGridAdapter.getCount() - list.size() == 0) {
            bclear = true;
        }

        for (i = 0; i < list.size(); i++) {
            final String postid = list.get(i);
            final long delay = 500L * i;
            HttpUtils.sThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", AppPreference.get().getUserName());
                    params.put("usertoken", AppPreference.get().getUserToken());
                    params.put("post_id", postid);

                    // Any reply other than code 1 leaves the row in place, without a toast.
                    final String res = HttpUtils.submitText("https://sns.camforum.example/api/new/delete-post.php", params);
                    int code = 0;

                    if (!TextUtils.isEmpty(res) && res.length() > 4) {
                        try {
                            JSONObject obj = new JSONObject(res);
                            code = obj.optInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (code == 1) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mForumGridAdapter.deleteForum(postid);
                            }
                        });

                    }
                }
            });

        }

        if (bclear) {
            findViewById(R.id.works_no_video).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.works_no_video).setVisibility(View.GONE);
        }

        if (bclear) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getData(1);
                }
            }, 1000 + 500L * list.size());
        }
    }

    /**
     * Deletes one post with the signed-in user's name and token. It shows the server's message, or
     * a generic failure text when there is no usable reply.
     */
    private void removePostData(final String postid) {

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", postid);

                final String res = HttpUtils.submitText("https://sns.camforum.example/api/new/delete-post.php", params);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        // code is read before msg, so a reply lacking "msg" still counts as
                        // success while the toast keeps the fallback text.
                        code = obj.optInt("code");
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

                        Toast.makeText(ForumWorksActivity.this, fmsg, Toast.LENGTH_SHORT).show();
                        // On success the row is removed locally, and a list left empty reloads
                        // page 1.
                        if (msgcode == 1) {
                            if (mListView != null) {
                                mForumListAdapter.deleteForum(postid);
                                if (mForumListAdapter.getCount() == 0) {
                                    getData(1);
                                }

                            } else if (mGridView != null) {
                                mForumGridAdapter.deleteForum(postid);
                                if (mForumGridAdapter.getCount() == 0) {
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
     * Recommends a post with the signed-in name and token. The resulting message is toasted and a
     * forum-view update broadcast of type 1 is sent whatever the outcome.
     */
    private void commendPostData(final String postid) {

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());

                params.put("type", "commend");
                params.put("post_id", postid);

                final String res = HttpUtils.submitText("https://sns.camforum.example/api/new/commend-post.php", params);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        code = obj.optInt("code");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(ForumWorksActivity.this, fmsg, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent("com.britelix.carcamera.ucam_phone" + ".UPDATE_FORUMVIEW");
                        intent.putExtra("type", 1);

                        sendBroadcast(intent);
                    }
                });
            }
        });

    }

    /**
     * Sends a like request for the post. The server's message is toasted only on code 1 and
     * failures are silent, because the caller has already changed the adapter.
     */
    public void setLike(final String postid) {

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postid);
                params.put("user_id", AppPreference.get().getUserId());

                final String res = HttpUtils.submitText("http://sns.camforum.example/api/new/like.php", params);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        code = obj.optInt("code");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final int fcode = code;
                final String fmsg = msg;
                if (fcode == 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ForumWorksActivity.this, fmsg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Follows a user with the signed-in name and token; the server message, or the fallback, is
     * always toasted.
     */
    public void setAttention(final String userid)
    {
        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("follow_user_id", userid);

                final String res = HttpUtils.submitText("https://sns.camforum.example/api/new/follow.php", params);
                int code = 0;
                String msg = getResources().getString(R.string.forum_opt_failed);

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        code = obj.optInt("code");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Any positive code sends a forum-view update broadcast of type 3 directly from
                // the worker thread, before the toast is posted.
                if (code > 0) {
                    Intent intent = new Intent("com.britelix.carcamera.ucam_phone" + ".UPDATE_FORUMVIEW");
                    intent.putExtra("type", 3);

                    sendBroadcast(intent);
                }

                final int fcode = code;
                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForumWorksActivity.this, fmsg, Toast.LENGTH_SHORT).show();
                        // Only the list adapter records the returned code as the follow state; the
                        // grid is left unchanged.
                        if (fcode > 0 && mListView != null) {
                            mForumListAdapter.updateFollow(userid, fcode);
                            mForumListAdapter.updatePlayItemView(mListView);
                        }
                    }
                });
            }
        });

    }

    /**
     * Sets a post's status to "publish" or "private" with the signed-in name and token. On code 1
     * only the list adapter is updated, so in the grid the new status appears after the next
     * reload.
     */
    public void setPrivateOrOpen(final String postid, final boolean bpublic) {

        HttpUtils.sThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", postid);
                params.put("post_status", bpublic ? "publish" : "private");

                final String res = HttpUtils.submitText("https://sns.camforum.example/api/new/update-post-status.php", params);
                int code = 0;
                String msg = "";

                if (!TextUtils.isEmpty(res) && res.length() > 4) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        code = obj.optInt("code");
                        msg = obj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                final int fcode = code;
                final String fmsg = msg;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is shown whatever the code; when no reply was parsed it has no
                        // text.
                        if (fcode == 1) {
                            if (mListView != null) {
                                mForumListAdapter.updatePrivteOpen(postid, bpublic);
                            }
                        }

                        Toast.makeText(ForumWorksActivity.this, fmsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
