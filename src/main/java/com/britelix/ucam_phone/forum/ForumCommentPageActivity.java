/*
 * Shows one forum post with its comments, the users who liked it and a box for sending a new
 * comment. onCreate reads the post id from the launching intent and starts getPost, which fetches
 * the post on HttpUtils.sThreadPool, posts text updates to the UI through mHandler, caches the
 * thumbnail and avatar as files and then decodes them for display. onResume loads the like list
 * and the first comment page each time the page comes to the front, and pull-to-refresh and
 * load-more page through comments with m_CurPage. Sending or deleting a comment calls the server
 * and then reloads page one or removes the row. The mbGetPost and mbGetData flags stop a second
 * post or page request while one is running.
 */
package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;
import com.britelix.view.MaterialRefresh.MaterialRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own views and, through the comment adapter, on each row's delete
 * button; also receives pull-down refresh and pull-up load-more events from the refresh layout.
 */
public class ForumCommentPageActivity extends Activity implements View.OnClickListener,MaterialRefreshListener{

    /**
     * Comment page currently shown. It goes up on load-more, back to 1 on resume, refresh or a
     * successful send, and down again when a page request comes back with code 0.
     */
    private int m_CurPage = 1;
    private MaterialRefreshLayout mMaterialRefreshLayout;
    private ListView mListView;
    /**
     * Holds the post thumbnail; tapping it either plays the video in mPlayerView or opens the
     * image. It is hidden while the player is shown.
     */
    public ViewGroup       mThumbView;
    public ImageView       mThum;
    public ImageView       mPlayIcon;
    public VideoPlayerView mPlayerView;
    public TextView        mContent;
    public ImageView       mUserIcon;
    public TextView        mUserName;
    public TextView        mCity;
    public TextView        mLikeNum;
    public TextView        mPostNum;
    public TextView        mLookNum;
    public EditText        mEditText;
    public GridView mGridView;
    private ForumUserListAdapter mUserListAdapter;

    /**
     * Post id taken from the intent extra "post_id" and sent with every request this page makes.
     */
    public String 		   mPostID;
    /**
     * Stays null until getPost parses a response with code 1; the thumbnail click handler checks
     * it before use.
     */
    public ForumDataInfo   mForumDataInfo;

    private ForumCommentListAdapter mListAdapter;

    /**
     * Built on the main thread with the activity, so each runnable posted to it runs on the UI
     * thread; handleMessage is empty because only post is used.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {

        }
    };

    /**
     * Guards getPost so a second call made while the first worker runs does nothing.
     */
    private boolean mbGetPost = false;
    /**
     * Set before the page worker is submitted and cleared in its UI-thread callback, so refresh,
     * load-more and getData calls made while a page is in flight are dropped.
     */
    private boolean mbGetData = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this runs first; the custom
        // title layout is installed after the content view.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_forum_commentpageview);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        findViewById(R.id.app_back).setOnClickListener(this);
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        ((TextView)findViewById(R.id.app_title)).setText(R.string.forum_send);

        // Registers the activity with the app's activity list; onDestroy removes it again.
        ActivityManager.get().addActivity(this);

        // The header is sized 16:9 from the shorter screen side, so rotation does not change it.
        // For 1080x1920, width is 1080 and height is 1080*9/16 = 607 with integer division.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Math.min(dm.heightPixels,dm.widthPixels);
        int height = width * 9 / 16;

        View usertop = this.findViewById(R.id.user_forum_ll);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) usertop.getLayoutParams();
        layoutParams.height = height;
        usertop.setLayoutParams(layoutParams);

        mThumbView = (ViewGroup)findViewById(R.id.user_thumb_ll);
        mThum     = (ImageView)findViewById(R.id.user_thum);
        mPlayIcon = (ImageView)findViewById(R.id.user_video_play);
        mThumbView.setOnClickListener(this);


        mContent   = (TextView)findViewById(R.id.user_context);
        mUserIcon  = (ImageView)findViewById(R.id.user_icon);
        mUserName  = (TextView)findViewById(R.id.user_name);
        mCity      = (TextView)findViewById(R.id.user_city);
        mLikeNum   = (TextView)findViewById(R.id.user_like_text);
        mPostNum   = (TextView)findViewById(R.id.user_post_text);
        mLookNum   = (TextView)findViewById(R.id.user_look_text);


        // The player sits in the header hidden; it is opened and made visible only when the
        // thumbnail is tapped.
        mPlayerView = (VideoPlayerView)findViewById(R.id.user_video);
        mPlayerView.initVideoView(true);
        mPlayerView.initCtrlView(false,false,false);
        mPlayerView.setOnVidePlayerListener(new VideoPlayerView.OnVidePlayerListener(){

            public void onStatus(int what, long extra) {
                switch (what){
                    // playback stopped: close the player and show the thumbnail again
                    case VideoPlayerView.STATUS_TAG_END:
                    case VideoPlayerView.STATUS_TAG_FAIL:{
                        mPlayerView.close();
                        mThumbView.setVisibility(View.VISIBLE);
                        mPlayerView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        });

        // The send button and the editor action both lead to onClick with the send button's id.
        mEditText = (EditText)this.findViewById(R.id.user_comment_edit);
        findViewById(R.id.user_comment_send).setOnClickListener(this);

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case KeyEvent.KEYCODE_BACK:{
                        onClick(findViewById(R.id.user_comment_send));
                    }
                    break;
                }
                return false;
            }
        });

        mEditText.addTextChangedListener(new TextWatcher(){

            // Switches the send button between its active look (pressed drawable, white text) when
            // the field has any text and its normal look when it is empty.
            @Override
            public void afterTextChanged(Editable s) {
                Button send = ((Button)findViewById(R.id.user_comment_send));
                if (s.length()>0){
                    send.setBackgroundResource(R.drawable.ic_bt_send_p);
                    send.setTextColor(getResources().getColor(R.color.white));
                }else{
                    send.setBackgroundResource(R.drawable.ic_bt_send_n);
                    send.setTextColor(getResources().getColor(R.color.text_normal));
                }

            }



            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }



            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        mMaterialRefreshLayout = (MaterialRefreshLayout)findViewById(R.id.user_comment_refresh);
        mMaterialRefreshLayout.setMaterialRefreshListener(this);
        mMaterialRefreshLayout.setIsOverLay(true);

        mListView = (ListView)findViewById(R.id.user_comment_listview);
        // The adapter gets this activity as its click listener, so row delete buttons reach
        // onClick under user_comment_del with the row position in their tag.
        mListAdapter = new ForumCommentListAdapter(this);
        mListAdapter.setOnClickListener(this);
        mListView.setAdapter(mListAdapter);

        // Grid of users who liked the post; getLikeUser fills it and resizes it into one row.
        mGridView = (GridView) findViewById(R.id.user_likegridview);
        this.mUserListAdapter = new ForumUserListAdapter(this);
        mGridView.setAdapter(this.mUserListAdapter);


        // Without an intent or a non-empty post_id there is nothing to load, so the activity
        // closes before any request is made.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        mPostID = intent.getStringExtra("post_id");
        if (TextUtils.isEmpty(mPostID)) {
            finish();
            return;
        }
        getPost();
    }

    @Override
    public Resources getResources() {
        // On API 25 and below the shared configuration is changed in place to fontScale 1.0; for
        // example a system scale of 1.3 is reset to 1.0 before the resources are returned.
        Resources res = super.getResources();
        Configuration config = res.getConfiguration();
        if (Build.VERSION.SDK_INT <= 25 && config.fontScale > 1.0f) {
            config.fontScale = 1.0f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // On newer APIs the base context is wrapped in one built from a configuration with
        // fontScale 1.0, so together with getResources text ignores the system font size on every
        // API level.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration newConfig = context.getResources().getConfiguration();
            newConfig.fontScale = 1.0f;
            super.attachBaseContext(context.createConfigurationContext(newConfig));
        } else {
            super.attachBaseContext(context);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the adapter's thumbnail thread before the activity leaves the activity list.
        mListAdapter.stopThumThread();
        ActivityManager.get().finishActivity(this);

    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the page comes to the front, so likes and the first comment page are
        // reloaded after returning from another screen.
        this.getLikeUser(mPostID);
        // The page is reset before the request so getData's callback treats the result as page one
        // and clears the old rows.
        m_CurPage = 1;
        this.getData(m_CurPage);
    }

    /**
     * Dispatches by view id: back button, header thumbnail, a comment row's delete button and the
     * send button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_back:{
                onBackPressed();
            }
            break;
            case R.id.user_thumb_ll:{
                if (mForumDataInfo == null){
                    break;
                }

                // Videos play inline with an option string carrying the hardware-decoding
                // preference; the thumbnail is hidden and the player listener set up in onCreate
                // swaps them back on end or failure.
                if (mForumDataInfo.isVideo()){
                    mPlayerView.open(mForumDataInfo.getDataUrl(),"video_hwaccel="+ AppPreference.get().getHwaccel()
                            +";video_rotate=0;player_mode=2");
                    mThumbView.setVisibility(View.GONE);
                    mPlayerView.setVisibility(View.VISIBLE);
                }else {
                    // Images open full screen in ImageBrowseActivity, which receives the data url
                    // as "url".
                    Intent intent = new Intent();
                    intent.setClass(this, ImageBrowseActivity.class);
                    intent.putExtra("url", mForumDataInfo.getDataUrl());
                    intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    startActivity(intent);
                }
            }
            break;
            case R.id.user_comment_del:{
               // A delete needs a network connection, an Integer position in the button's tag and
               // an adapter item at that position; if any is missing it ends without a message
               // (except the no-network toast).
               if (!WiFiManager.isNetworkAvailable(this)){
                    Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
                    return;
                }
                Object obj = v.getTag();
                if (obj == null){
                    return;
                }
                int pos = (Integer) obj;
                ForumCommentInfo item = (ForumCommentInfo) this.mListAdapter.getItem(pos);
                if (item == null){
                    return;
                }

                delComment(item.mID);
            }
            break;
            case R.id.user_comment_send:{
                // The field is cleared and the keyboard hidden before the request; empty text
                // sends nothing, and putComment puts the text back if sending fails and the field
                // is still empty.
                if (!WiFiManager.isNetworkAvailable(this)){
                    Toast.makeText(this,R.string.user_not_connected_net,Toast.LENGTH_SHORT).show();
                    return;
                }
                String post = ((EditText)findViewById(R.id.user_comment_edit)).getText().toString();
                ((EditText)findViewById(R.id.user_comment_edit)).setText("");

                InputMethodManager inputMethodManager =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(((EditText)findViewById(R.id.user_comment_edit)).getWindowToken(), 0);

                if (!TextUtils.isEmpty(post))
                    putComment(post);
            }
            break;
        }
    }

    /**
     * Ignored while a page request is in flight; otherwise reloads from page one, which clears the
     * list when rows arrive.
     */
    public void onRefresh(MaterialRefreshLayout materialRefreshLayout){
        if (mbGetData) return;
        m_CurPage = 1;
        getData(m_CurPage);
    }

    /**
     * The page is raised before the request; getData's callback lowers it again when the server
     * answers code 0. For example on page 3 load-more asks for page 4, and a code 0 reply returns
     * m_CurPage to 3.
     */
    public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout){
        if (mbGetData) return;
        m_CurPage ++;
        getData(m_CurPage);
    }

    /**
     * With more than 100 rows it scrolls to one row past the last visible one, clamped to the last
     * row; for 150 rows with row 99 last visible it scrolls to 100. With 100 rows or fewer it
     * jumps to the top. Both run through post so the list has laid out first.
     */
    public void onFinishRefreshLoadMore(){
        if (mListAdapter.getCount() > 100) {
            final int position = mListView.getLastVisiblePosition() + 1;
            mListView.post(new Runnable() {
                public void run() {
                    if (position > mListAdapter.getCount()){
                        mListView.smoothScrollToPosition(mListAdapter.getCount() - 1);
                    }else{
                        mListView.smoothScrollToPosition(position);
                    }

                }
            });
        }else{
            mListView.post(new Runnable() {
                public void run() {
                    mListView.setSelection(0);
                }
            });
        }
    }
    public void onFinishRefresh(){

    }

    /**
     * Fetches the post details on the thread pool, fills mForumDataInfo, and closes the activity
     * when the post cannot be loaded.
     */
    public void getPost(){
        if (this.mbGetPost)
            return;

        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                mbGetPost = true;
                int fcode = 0;
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", AppPreference.get().getUserId());
                params.put("post_id", mPostID);

                // Sends the stored user id with the post id; a reply of four characters or fewer
                // is treated as no data and leads to the failure branch.
                String str = HttpUtils.submitText("https://forum.example/api/new/postdata.php",params);
                if (!TextUtils.isEmpty(str) && str.length() > 4){
                    try {
                        JSONObject jsonRoot = new JSONObject(str);
                        fcode = jsonRoot.optInt("code");
                        // Only code 1 builds the info object. A missing key makes getString throw,
                        // and the catch resets fcode to 0 so the activity closes.
                        if (fcode == 1){
                            mForumDataInfo = new ForumDataInfo();
                            mForumDataInfo.mID = jsonRoot.getString("post_id");
                            mForumDataInfo.mUserID = jsonRoot.getString("author_id");
                            mForumDataInfo.mUserName = jsonRoot.getString("author_name");
                            String url = jsonRoot.getString("author_avatar");
                            if (!url.isEmpty()){
                                mForumDataInfo.setUserImageUrl(ForumCommentPageActivity.this,url);
                            }
                            // Any post_type other than "video" is handled as an image post.
                            if("video".equals(jsonRoot.getString("post_type"))){
                                mForumDataInfo.mbVideo = true;
                            }else {
                                mForumDataInfo.mbVideo = false;
                            }
                            mForumDataInfo.mContent = jsonRoot.getString("post_content");
                            String comment_num = jsonRoot.getString("comment_num");
                            String like_num = jsonRoot.getString("like_num");
                            // Counts arrive as strings; a value that does not parse as an integer,
                            // such as an empty string, becomes 0, while "12" becomes 12.
                            try {
                                mForumDataInfo.mPostNum = Integer.valueOf(comment_num);
                            }catch (Exception ex ){
                                mForumDataInfo.mPostNum = 0;
                            }

                            try {
                                mForumDataInfo.mLikeNum = Integer.valueOf(like_num);
                            }catch (Exception ex ){
                                mForumDataInfo.mLikeNum = 0;
                            }

                            // The view count is kept as the server's string and shown unparsed.
                            mForumDataInfo.mLookNum = jsonRoot.getString("post_views");
                            mForumDataInfo.mCity  = jsonRoot.getString("city");
                            mForumDataInfo.mPubTime  = jsonRoot.getString("post_time");

                            // Video posts take their data and thumbnail from video_url and
                            // video_img; image posts from post_img and post_thum. Empty urls are
                            // not set.
                            if (mForumDataInfo.mbVideo){
                                String urlData = jsonRoot.getString("video_url");
                                if (!urlData.isEmpty()){
                                    mForumDataInfo.setDataUrl(ForumCommentPageActivity.this,urlData);
                                }

                                mForumDataInfo.setThumbUrl(ForumCommentPageActivity.this,jsonRoot.getString("video_img"));
                                String urlImg = jsonRoot.getString("video_img");
                                if (!urlImg.isEmpty()){
                                    mForumDataInfo.setThumbUrl(ForumCommentPageActivity.this,urlImg);
                                }
                            }else {

                                String urlData = jsonRoot.getString("post_img");
                                if (!urlData.isEmpty()){
                                    mForumDataInfo.setDataUrl(ForumCommentPageActivity.this,urlData);
                                }

                                String urlImg = jsonRoot.getString("post_thum");
                                if (!urlImg.isEmpty()){
                                    mForumDataInfo.setThumbUrl(ForumCommentPageActivity.this,urlImg);
                                }

                            }
                            mForumDataInfo.mFollow = jsonRoot.getInt("is_follow");
                            mForumDataInfo.mShareUrl = jsonRoot.getString("url");
                            mForumDataInfo.is_like = jsonRoot.getString("is_like");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        fcode = 0;
                    }
                }

                // On success, text fields are posted to the UI first, then the missing image files
                // are downloaded on this worker thread, and only then is the decode runnable
                // posted, so the images are read after the files are written. Any other result
                // closes the activity.
                if (fcode == 1 && mForumDataInfo != null){
                    mHandler.post(new Runnable() {
                        public void run() {
                            mUserName.setText(mForumDataInfo.mUserName);
                            mCity.setText(mForumDataInfo.mCity);
                            mContent.setText(mForumDataInfo.mContent);
                            // The content line is hidden when the text is empty or equals one
                            // fixed marker string.
                            if (TextUtils.isEmpty(mForumDataInfo.mContent) || "\u7a7a".equals(mForumDataInfo.mContent)){
                                mContent.setVisibility(View.GONE);
                            }else{
                                mContent.setVisibility(View.VISIBLE);
                            }
                            // The play icon is hidden for image posts; nothing here shows it
                            // again.
                            if (!mForumDataInfo.isVideo()){
                                mPlayIcon.setVisibility(View.GONE);
                            }
                            mLikeNum.setText(mForumDataInfo.mLikeNum+"");
                            mPostNum.setText(mForumDataInfo.mPostNum+"");
                            mLookNum.setText(mForumDataInfo.mLookNum+"");
                            ImageView likeView = (ImageView)findViewById(R.id.user_like);
                            // The like state is a string and only the exact value "true" shows the
                            // filled icon.
                            if ("true".equals(mForumDataInfo.is_like)){
                                likeView.setImageResource(R.drawable.ic_forum_like_p);
                            }else {
                                likeView.setImageResource(R.drawable.ic_forum_like_n);
                            }
                        }
                    });

                    // A download happens only when no cached file exists. The saveBitmap flag is
                    // true when the last path segment, upper-cased, contains "PNG"; for
                    // ".../a.png" the segment becomes "A.PNG", so it is true.
                    if (!mForumDataInfo.isExistThumb()) {
                        Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getThumbUrl());
                        if (bitmap!=null) {
                            boolean icon = mForumDataInfo.getThumbUrl()
                                    .substring(1 + mForumDataInfo.getThumbUrl().lastIndexOf("/"))
                                    .toUpperCase()
                                    .contains("PNG");
                            BitmapUtils.saveBitmap(mForumDataInfo.getThumbPath(), bitmap, icon);
                        }
                    }

                    if (!mForumDataInfo.isExistUserImage()) {
                        Bitmap bitmap = HttpUtils.getBitmap(mForumDataInfo.getUserImageUrl());
                        if (bitmap!=null) {
                            boolean icon = mForumDataInfo.getUserImageUrl()
                                    .substring(1+mForumDataInfo.getUserImageUrl().lastIndexOf("/"))
                                    .toUpperCase()
                                    .contains("PNG");
                            BitmapUtils.saveBitmap(mForumDataInfo.getUserImagePath(), bitmap, icon);
                        }
                    }

                    // Decodes the cached files capped at 960x960 for the thumbnail and 128x128 for
                    // the avatar; a null result leaves the current image in place.
                    mHandler.post(new Runnable() {
                        public void run() {
                            Bitmap bitmap;
                            bitmap = BitmapUtils.createPictureThumbnail(mForumDataInfo.getThumbPath(),960,960);
                            if (bitmap != null)
                                mThum.setImageBitmap(bitmap);

                            bitmap = BitmapUtils.createPictureThumbnail(mForumDataInfo.getUserImagePath(),128,128);
                            if (bitmap != null)
                                mUserIcon.setImageBitmap(bitmap);
                        }
                    });

                }else{
                    finish();
                }
                // Cleared at the end of the worker on both paths, so a later getPost call can run.
                mbGetPost = false;
            }
        });
    }

    /**
     * Loads one comment page; the flag is set on the calling thread before the worker is queued,
     * so a second call cannot slip in before the first starts.
     */
    public void getData(final int page){
        if (this.mbGetData)
            return;
        this.mbGetData = true;

        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                // Up to 100 comments are asked for per page; the reply stores them under the keys
                // "0", "1", and so on.
                int i, fcode = 0, number = 100;
                Map params = new HashMap();
                params.put("post_id", ForumCommentPageActivity.this.mPostID);
                params.put("page", page+"");
                params.put("number", number+"");
                String str = HttpUtils.submitText("https://forum.example/api/new/comment-data.php", params);
                final List<ForumCommentInfo> list = new ArrayList();

                if (!TextUtils.isEmpty(str) && str.length() > 4) {
                    try {
                        JSONObject jsonRoot = new JSONObject(str);
                        fcode = jsonRoot.optInt("code");
                        if (fcode == 1) {
                            i = 0;
                            // Reading stops at the first missing index or after 100 items. If an
                            // item lacks a field, getString throws, the loop ends and the items
                            // already read are still shown.
                            while (i < number) {
                                if (!jsonRoot.has(i + "")) {
                                    break;
                                }
                                JSONObject item = jsonRoot.getJSONObject(i + "");
                                if (item != null) {
                                    ForumCommentInfo data = new ForumCommentInfo();
                                    data.mID = item.getString("comment_id");
                                    data.mUserID = item.getString("comment_user_id");
                                    data.mUserName = item.getString("comment_user_name");
                                    String url = item.getString("comment_user_avatar");
                                    if (!url.isEmpty()) {
                                        data.setUserImageUrl(ForumCommentPageActivity.this, url);
                                    }
                                    data.mContent = item.getString("comment_content");
                                    data.mPubTime = item.getString("comment_time");

                                    list.add(data);
                                }
                                i++;
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // fcode is copied into a final variable so the UI runnable can read it.
                final int fcode1 = fcode;
                mHandler.post(new Runnable() {
                    public void run() {
                        // An empty result leaves the list as it is. When m_CurPage modulo 5 is 1
                        // (pages 1, 6, 11 and so on) the old rows are cleared first, so with pages
                        // loaded in order the list holds at most five pages; page 6 gives 6 % 5 =
                        // 1 and replaces pages 1 to 5.
                        if (list != null && list.size() > 0) {
                            if(m_CurPage%5==1) {
                                mListAdapter.clear();
                                mListView.setSelection(0);
                            }
                            mListAdapter.addForums(list);
                        }
                        // Code 0 also covers an empty or unparseable reply, since fcode starts at
                        // 0; the page steps back and never goes below 0.
                        if (fcode1 == 0) {
                            m_CurPage--;
                            if (m_CurPage < 0)
                                m_CurPage = 0;
                        }

                        // Load-more is turned on once any row exists; this method never turns it
                        // off.
                        if (mListAdapter.getCount() > 0) {
                            mMaterialRefreshLayout.setLoadMore(true);
                        }

                        // Both finish calls run, so whichever gesture started the request stops
                        // its indicator.
                        mMaterialRefreshLayout.finishRefreshLoadMore();
                        mMaterialRefreshLayout.finishRefresh();

                        findViewById(R.id.userview_logining).setVisibility(View.GONE);

                        // The no-data view is shown only when the adapter holds no rows after this
                        // result.
                        if (mListAdapter.getCount() > 0) {
                            findViewById(R.id.user_comment_nodata).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.user_comment_nodata).setVisibility(View.VISIBLE);
                        }
                        // Cleared on the UI thread after the list is updated, which lets the next
                        // refresh or load-more through.
                        mbGetData = false;
                    }
                });
            }
        });
    }

    /**
     * Posts a new comment with the saved user name and token; there is no in-flight guard, so each
     * send starts its own request.
     */
    public void putComment(final String content){
        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", ForumCommentPageActivity.this.mPostID);
                params.put("content", content);

                String jsonStr = HttpUtils.submitText("https://forum.example/api/new/comment.php", params);
                int ret = 0;
                // Falls back to the generic failure text when the server gives no msg.
                String tip = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4) {
                    try {
                        JSONObject jsonRoot = new JSONObject(jsonStr);
                        // If the reply has a code but no msg, getString throws after ret is set,
                        // so the code is kept and the default failure text is shown.
                        ret = jsonRoot.optInt("code");
                        tip = jsonRoot.getString("msg");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // On success the list reloads from page one, so the new comment appears, and the
                // server's message is shown.
                if (ret == 1){
                    final String fmsg = tip;
                    mHandler.post(new Runnable() {
                        public void run() {
                            m_CurPage = 1;
                            getData(m_CurPage);
                            Toast.makeText(ForumCommentPageActivity.this.getBaseContext(),
                                    fmsg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    final String fmsg = tip;
                    mHandler.post(new Runnable() {
                        public void run() {
                            EditText edit = (EditText)findViewById(R.id.user_comment_edit);
                            // The sent text is restored only when the user has not typed anything
                            // new since sending.
                            if (edit.getText().length() == 0) edit.setText(content);
                            Toast.makeText(ForumCommentPageActivity.this.getBaseContext(),
                                    fmsg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes one comment by id; on code 1 the row is removed from the adapter by id without
     * reloading the page, and other results change nothing on screen.
     */
    public void delComment(final String commentid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", AppPreference.get().getUserName());
                params.put("usertoken", AppPreference.get().getUserToken());
                params.put("post_id", ForumCommentPageActivity.this.mPostID);
                params.put("comment_id",commentid);

                String jsonStr = HttpUtils.submitText("https://forum.example/api/new/delete-comment.php", params);
                int ret = 0;
                String tip = getResources().getString(R.string.forum_opt_failed);
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.length() > 4) {
                    try {
                        JSONObject jsonRoot = new JSONObject(jsonStr);
                        ret = jsonRoot.optInt("code");
                        tip = jsonRoot.getString("msg");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                if (ret == 1){
                    final String fmsg = tip;
                    mHandler.post(new Runnable() {
                        public void run() {
                            mListAdapter.delForum(commentid);
                            Toast.makeText(ForumCommentPageActivity.this.getBaseContext(),
                                    fmsg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the users who liked the post; items are read under the keys "0", "1", and so on until
     * a key is missing, with no upper limit.
     */
    public void getLikeUser(final String postid){
        HttpUtils.sThreadPool.execute(new Runnable() {
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("post_id", postid);
                String str = HttpUtils.submitText("https://forum.example/api/new/like-list.php", params);
                final List<ForumUserInfo> list = new ArrayList<ForumUserInfo>();
                if (!TextUtils.isEmpty(str) && str.length() > 4){
                    try {
                        JSONObject jsonRoot = new JSONObject(str);
                        int fcode = jsonRoot.optInt("code");
                        if (fcode ==1){
                            int i = 0;
                            while (true){
                                if (!jsonRoot.has(""+i))
                                    break;

                                JSONObject item = jsonRoot.getJSONObject(""+i);
                                if (item != null) {
                                    ForumUserInfo data  = new ForumUserInfo();
                                    data.mViewType = 1;
                                    data.mUserID = item.getString("user_id");
                                    data.mUserName = item.getString("name");
                                    String url = item.getString("avatar");
                                    if (!url.isEmpty()){
                                        data.setUserImageUrl(ForumCommentPageActivity.this,url);
                                    }

                                    list.add(data);
                                }

                                i++;
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // The grid is cleared on every result, failures included, so an old like list
                // never stays on screen.
                mHandler.post(new Runnable() {
                    public void run() {
                        mUserListAdapter.clear();
                        if (list.size()>0) {
                            mUserListAdapter.addForums(list);

                            int count = mUserListAdapter.getCount();
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            float desity = dm.density;
                            // The grid is sized to one 40dp column per user in a single row. At
                            // density 3.0, five users give a 600 px wide grid with 120 px columns.
                            int gridViewWidth = (int) (count * 40 * desity);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridViewWidth, LinearLayout.LayoutParams.FILL_PARENT);
                            mGridView.setLayoutParams(params);
                            mGridView.setColumnWidth((int) (40 * desity));
                            mGridView.setNumColumns(list.size());
                            mGridView.setStretchMode(GridView.NO_STRETCH);


                            // The like row is shown only when at least one user came back and is
                            // hidden otherwise.
                            findViewById(R.id.user_comment_like_ll).setVisibility(View.VISIBLE);
                        }else {
                            findViewById(R.id.user_comment_like_ll).setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }



}
