/*
 * Searches forum posts and shows the results as a list that can be refreshed and paged. It also
 * shows a grid of suggested search terms. Those terms are cached in a JSON file and refreshed from
 * the server. Searches, likes, follows and downloads run on HttpUtils.sThreadPool or a new thread,
 * and each posts its UI updates back through mHandler. getData parses each result page into
 * ForumDataInfo rows for ForumDataListAdapter. It shares m_CurPage and the mbGetData busy flag
 * with the refresh callbacks. Row buttons carry their list position as a tag, and onClick uses it
 * to fetch the post. Landscape orientation swaps the search UI for a full-screen video area.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener both for its own buttons and for the row views built by
 * ForumDataListAdapter. It also receives the pull-to-refresh and load-more callbacks from
 * MaterialRefreshLayout.
 */
public class ForumSearchActivity extends Activity implements android.view.View.OnClickListener,
		MaterialRefreshListener {

	/**
	 * 1-based page number of the latest search request. Load-more raises it, a new search resets
	 * it to 1, and a response with code 0 rolls it back.
	 */
	private int m_CurPage = 1;
	/**
	 * Item id of the only entry in the row popup menu, which downloads the post's file.
	 */
	private final static int MENU_DOWN = Menu.FIRST;

	private GridView mGridView;
	private ListView mListView;
	private MaterialRefreshLayout mMaterialRefreshLayout;
	private ForumDataListAdapter mForumListAdapter;

	private EditText mEditText;
	private ArrayAdapter<String> mArrayAdapter;

	/**
	 * Created with the activity, so Runnables posted here from worker threads run on the main
	 * thread. That is where every adapter and view update below takes place.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Search term sent by getData. It is set on the main thread before each search and read later
	 * on a pool thread.
	 */
	private String mSearchName;
	/**
	 * True while a search request is in flight. getData and both refresh callbacks return at once
	 * while it is set, so only one page request runs at a time. Only the posted result handler
	 * clears it.
	 */
	private boolean mbGetData = false;
	private ShareDialog mShareDialog;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community_search);
		// Registers with the app's ActivityManager. onDestroy removes the activity again through
		// finishActivity.
		ActivityManager.get().addActivity(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// white status bar with dark icons
			Window window = this.getWindow();
			// The bar background can only be drawn in a custom color once
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and translucency is cleared. Dark icons
			// require API 23.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}

		findViewById(R.id.search_back).setOnClickListener(this);

		mEditText = (EditText) findViewById(R.id.search_edittext);
		mEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// The keyboard's search action goes through the same path as tapping the
					// search button.
					onClick(findViewById(R.id.search_button));
				}
				// Returning false leaves the IME action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
		findViewById(R.id.search_button).setOnClickListener(this);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables the search button only while the field holds text. onClick and the grid
				// handler both clear the field after starting a search, which disables the button
				// again.
				Button btn = (Button) findViewById(R.id.search_button);
				if (s.length() > 0) {
					btn.setTextColor(getResources().getColor(R.color.white));
					btn.setEnabled(true);
				} else {
					btn.setTextColor(getResources().getColor(R.color.text_normal2));
					btn.setEnabled(false);
				}
			}
		});
		mGridView = (GridView) findViewById(R.id.search_mark);
		mArrayAdapter = new ArrayAdapter<String>(ForumSearchActivity.this,
				android.R.layout.simple_list_item_1);
		mGridView.setAdapter(mArrayAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a suggested term searches for it directly, starting from page 1, without
				// using the edit field's text.
				String search = mArrayAdapter.getItem(position);
				if (!WiFiManager.isNetworkAvailable(ForumSearchActivity.this)) {
					Toast.makeText(ForumSearchActivity.this, R.string.user_not_connected_net,
							Toast.LENGTH_SHORT).show();
					return;
				}
				mSearchName = search;
				mEditText.setText("");
				m_CurPage = 1;
				getData(1);
			}
		});

		mMaterialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.search_refresh);
		mMaterialRefreshLayout.setMaterialRefreshListener(this);
		mMaterialRefreshLayout.setIsOverLay(true);
		mListView = (ListView) findViewById(R.id.search_listview);
		mForumListAdapter = new ForumDataListAdapter(this);
		mForumListAdapter.setOnClickListener(this);
		mListView.setAdapter(mForumListAdapter);
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Once scrolling stops, playback is stopped if the row that is playing is no
				// longer between the first and last visible positions. For example, if visible
				// rows are 4 to 9 and row 2 is playing, it is stopped.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					int firstItem = view.getFirstVisiblePosition();
					int lastItem = view.getLastVisiblePosition();
					long groupID = mForumListAdapter.getPlayPosition();
					if ((groupID < firstItem || groupID > lastItem)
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
		// If cached terms were found and shown, the server fetch only refreshes the cache file. If
		// there was no cache, the fetched terms are also displayed.
		getSearchMark(!updateSearchMark());
	}

	@Override
	public Resources getResources() {
		// Caps the font scale at 1 on API 25 and below, so large system font settings do not
		// enlarge this layout. The configuration is only rewritten when the scale is above 1.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
			if (config.fontScale > 1) {
				config.fontScale = 1;
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
		}
		return res;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// On newer APIs the font scale is forced to 1 through a configuration context. This
		// replaces the updateConfiguration path used in getResources.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			Configuration config = newBase.getResources().getConfiguration();
			config.fontScale = 1;
			newBase = newBase.createConfigurationContext(config);
			super.attachBaseContext(newBase);
		} else {
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the share dialog and the progress dialog and stops playback before
		// destruction, so no window stays attached to a finished activity.
		if (mShareDialog != null && mShareDialog.isShowing()) {
			mShareDialog.dismiss();
			mShareDialog = null;
		}
		mForumListAdapter.stopPlay();
		hideProgressDialog();
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses a playing video and calls stopThumThread on the adapter whenever the activity
		// leaves the foreground.
		if (mForumListAdapter.isPlay()) {
			mForumListAdapter.pauseHide();
		}

		mForumListAdapter.stopThumThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private android.view.View getTitleContainerView() {
		Class<?> cls = null;
		try {
			// Looks up the platform's internal title_container id by reflection. If the class is
			// missing, cls stays null, the getField call throws, the catch handles it, and the
			// method returns null.
			cls = Class.forName("com.android.internal.R$id");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		Object idValue = null;
		try {
			Field field = cls.getField("title_container");
			idValue = field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return idValue == null ? null : findViewById((Integer) idValue);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape goes full screen. It hides the search layout and gives the video_ll container
		// to the adapter as the video layout. Portrait reverses this and hands the list view back.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View title_layout = getTitleContainerView();
			if (title_layout != null) {
				title_layout.setVisibility(View.GONE);
			}
			findViewById(R.id.search_ll).setVisibility(View.GONE);
			findViewById(R.id.video_ll).setVisibility(View.VISIBLE);
			mForumListAdapter.setVideoLayout(findViewById(R.id.video_ll), false);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			View title_layout = getTitleContainerView();
			if (title_layout != null) {
				title_layout.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.search_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.video_ll).setVisibility(View.GONE);
			mForumListAdapter.setVideoLayout(mListView, false);
		}
	}

	@Override
	public void onBackPressed() {
		// In landscape, back first returns to portrait. Only a back press in portrait leaves the
		// activity.
		Configuration newConfig = getResources().getConfiguration();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onFinishRefresh() {

	}

	@Override
	public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
		// Pull-to-refresh reloads from page 1 unless a request is still running.
		if (mbGetData) {
			return;
		}
		m_CurPage = 1;
		getData(m_CurPage);
	}

	@Override
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
		if (mbGetData) {
			return;
		}
		// The page is incremented before the request is made. If the response code is 0, getData's
		// result handler undoes the increment.
		m_CurPage += 1;
		getData(m_CurPage);
	}

	@Override
	public void onFinishRefreshLoadMore() {
		// Remembers the row just below the last visible one. After the new page is laid out, it
		// scrolls there, clamped to the last item. For example, if row 19 was last visible and
		// only 18 items exist, it scrolls to 17.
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
		// Every branch except search_back and the default checks for a network connection first,
		// shows a toast and returns when none is available.
		switch (v.getId()) {
		case R.id.search_back:
			ForumSearchActivity.this.onBackPressed();
			break;
		case R.id.search_button:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			// Takes the typed term, clears the field and starts a fresh search at page 1. It then
			// hides the soft keyboard.
			mSearchName = mEditText.getEditableText().toString();
			mEditText.setText("");
			m_CurPage = 1;
			getData(1);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			break;
		case R.id.user_like_ll:
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			// Row views built by the adapter carry their list position as an Integer tag. A
			// missing tag or a position with no item makes the click do nothing.
			Object likeObj = v.getTag();
			if (likeObj == null) {
				return;
			}
			int like = (Integer) likeObj;
			final ForumDataInfo dataInfo4 = (ForumDataInfo) mForumListAdapter.getItem(like);
			if (dataInfo4 == null) {
				return;
			}
			// The like is toggled locally at once, before the request finishes. setLike toggles it
			// back if the server's code is neither 1 nor 2.
			setLike(dataInfo4.mID);
			mForumListAdapter.chengeLike(dataInfo4.mID);
			mForumListAdapter.updatePlayItemView(mListView);
			break;
		case R.id.user_icon: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object indexObj = v.getTag();
			if (indexObj == null) {
				return;
			}
			int index2 = (Integer) indexObj;
			final ForumDataInfo dataInfo2 = (ForumDataInfo) mForumListAdapter.getItem(index2);
			if (dataInfo2 == null) {
				return;
			}
			final Intent intent = new Intent();
			intent.setClass(this, ForumUserPostsActivity.class);
			intent.putExtra("user_id", dataInfo2.mUserID);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		}
		case R.id.user_post_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object commentsObj = v.getTag();
			if (commentsObj == null) {
				return;
			}
			int comments = (Integer) commentsObj;
			final ForumDataInfo dataInfo3 = (ForumDataInfo) mForumListAdapter.getItem(comments);
			if (dataInfo3 == null) {
				return;
			}
			// Selects the row before opening its comments screen.
			mListView.setSelection(comments);
			Intent intent2 = new Intent();
			intent2.setClass(this, ForumCommentsActivity.class);
			intent2.putExtra("post_id", dataInfo3.mID);

			intent2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent2);
			break;
		}
		case R.id.user_opt_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object attentionObj = v.getTag();
			if (attentionObj == null) {
				return;
			}
			int attention = (Integer) attentionObj;
			final ForumDataInfo dataInfo6 = (ForumDataInfo) mForumListAdapter.getItem(attention);

			if (dataInfo6 == null) {
				return;
			}
			setAttention(dataInfo6.mUserID);
			break;
		}
		case R.id.user_forum_ll: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object indexObj = v.getTag();
			if (indexObj == null) {
				return;
			}
			int index = (Integer) indexObj;
			final ForumDataInfo dataInfo = (ForumDataInfo) mForumListAdapter.getItem(index);
			if (dataInfo == null) {
				return;
			}
			// Video posts play inline through the adapter. Other posts open their file URL in
			// ImageBrowseActivity. In both cases the adapter's updateViewPost is then called with
			// the post id.
			if (dataInfo.isVideo()) {
				mForumListAdapter.startPaly(mListView, index);
			} else {
				final Intent intent6 = new Intent();
				intent6.setClass(this, ImageBrowseActivity.class);
				intent6.putExtra("url", dataInfo.getDataUrl());
				intent6.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent6);
			}
			mForumListAdapter.updateViewPost(dataInfo.mID);
			break;
		}
		case R.id.user_extend_down: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object indexObj = v.getTag();
			if (indexObj == null) {
				return;
			}
			int index = (Integer) indexObj;
			final ForumDataInfo dataInfo = (ForumDataInfo) mForumListAdapter.getItem(index);
			if (dataInfo == null) {
				return;
			}
			showPopupMenu(v, dataInfo);
			break;
		}
		case R.id.user_share: {
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				return;
			}
			Object indexObj = v.getTag();
			if (indexObj == null) {
				return;
			}
			int index = (Integer) indexObj;
			final ForumDataInfo dataInfo = (ForumDataInfo) mForumListAdapter.getItem(index);
			if (dataInfo == null) {
				return;
			}
			// Pauses playback and replaces any share dialog already showing. The fourth argument
			// is true for non-video posts.
			mForumListAdapter.pausePlay();
			if (mShareDialog != null && mShareDialog.isShowing()) {
				mShareDialog.dismiss();
				mShareDialog = null;
			}
			mShareDialog = new ShareDialog(this);
			mShareDialog.setCancelable(false);
			mShareDialog.initUrlDialog(dataInfo.mShareUrl, dataInfo.getThumbUrl(),
					!dataInfo.isVideo(), dataInfo.mUserName, dataInfo.mContent);
			mShareDialog.show();
			break;
		}
		default:
			break;
		}
	}

	private void showPopupMenu(View v, final ForumDataInfo info) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		// A popup menu with a single download entry. Picking it calls downFile for the row's post.
		popupMenu.getMenu().add(Menu.NONE, MENU_DOWN, Menu.NONE, R.string.file_down);
		popupMenu.show();
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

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
		popupMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
			}
		});
	}

	private void downFile(final ForumDataInfo info) {
		new Thread() {
			public void run() {
				String url;
				url = info.getDataUrl();
				if (TextUtils.isEmpty(url)) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ForumSearchActivity.this, R.string.file_down_failed,
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showProgressDialog();
						}
					});
				}
				// The name defaults to "down" plus the URL's hash. The last path segment is used
				// instead when it is a plain name. For example, ".../clips/a.mp4" gives "a.mp4",
				// while a URL ending in "/" leaves an empty segment and keeps the hash name.
				String fileName = "down" + url.hashCode();
				int index = url.lastIndexOf("/");
				if (index > 0) {
					String urlName = url.substring(index + 1);
					if (isPlainFileName(urlName)) {
						fileName = urlName;
					}
				}
				String dest = MainUtils.MEDIA_FOLDER + File.separator + fileName;
				File file = new File(dest);
				// Any existing file with the same name is deleted first, so the download writes
				// into a fresh file.
				if (file.exists()) {
					file.delete();
				}
				// HttpUtils.downFile blocks this worker thread until it finishes. Only its boolean
				// result is passed to the main thread.
				final boolean bret = HttpUtils.downFile(ForumSearchActivity.this, url, dest);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The update broadcast is sent and the progress dialog hidden whether or
						// not the download succeeded. Only the toast differs.
						Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO");
						ForumSearchActivity.this.sendBroadcast(intent);
						hideProgressDialog();
						if (bret) {
							Toast.makeText(ForumSearchActivity.this,
									R.string.file_down_successful, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ForumSearchActivity.this, R.string.file_down_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private static boolean isPlainFileName(String name) {
		// Accepts a name only if it is non-empty, is not "." or "..", and contains no slash,
		// backslash, platform separator or NUL character. This keeps the saved file inside
		// MEDIA_FOLDER.
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
	}

	private void showProgressDialog() {
		// The dialog is created once and reused on later downloads. It is not cancelable, so it
		// stays up until hideProgressDialog runs.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getText(R.string.prompt_loading));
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

	public void getMarkFromJson(String json, List<String> arraylist) {
		// Ignores null, empty or very short text and a null list. Otherwise it adds each non-empty
		// "name" from the objects stored under keys "0", "1" and so on, up to "19".
		if (TextUtils.isEmpty(json) || json.length() < 5) {
			return;
		}
		if (arraylist == null) {
			return;
		}
		if (TextUtils.isEmpty(json) || json.length() <= 4) {
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(json);
			int retcode = jsonObj.optInt("code");
			if (retcode == 1) {
				// Stops at the first missing key, so a response with keys "0" to "4" yields at
				// most five names. A JSONException ends parsing, but names added before it stay in
				// the list.
				for (int i = 0; i < 20; i++) {
					String key = "" + i;
					if (!jsonObj.has(key)) {
						break;
					}
					final JSONObject dirctorObj = jsonObj.getJSONObject(key);
					if (dirctorObj == null) {
						continue;
					}
					String name = dirctorObj.getString("name");
					if (!TextUtils.isEmpty(name)) {
						arraylist.add(name);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean updateSearchMark() {
		final List<String> list = new ArrayList<String>();
		// Reads the cached term file and returns whether it held any terms. The adapter update is
		// posted to mHandler, so this also works when called from the pool thread in
		// getSearchMark.
		String filePath = MainUtils.getCachePath(this) + "/search-mark.json";
		String json = MainUtils.getJsonText(filePath);
		getMarkFromJson(json, list);
		if (list.size() > 0) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mArrayAdapter.clear();
					for (int i = 0; i < list.size(); i++) {
						mArrayAdapter.add(list.get(i));
					}
					mArrayAdapter.notifyDataSetChanged();
					findViewById(R.id.search_mark_ll).setVisibility(View.VISIBLE);
				}
			});
			return true;
		}
		return false;
	}

	public void getSearchMark(final boolean bupdate) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String filePath = MainUtils.getCachePath(ForumSearchActivity.this)
						+ "/search-mark.json";
				Map<String, String> map = new HashMap<String, String>();
				String url = "http://sns.forum.example/api/new/search-data.php";
				// An empty parameter map is sent. The response is only trusted when it parses and
				// carries code 1.
				String json = HttpUtils.submitText(url, map);
				int retcode = 0;
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						retcode = jsonObj.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (retcode == 1) {
					// The raw response is cached only on code 1, so a failed fetch never
					// overwrites an earlier good cache.
					MainUtils.saveJsonText(filePath, json);
				}
				if (bupdate && retcode == 1) {
					updateSearchMark();
				}
			}
		});
	}

	public void getData(final int page) {
		// This check-and-set runs on the main thread, as do the refresh callbacks, so a second
		// call before the result handler runs is dropped.
		if (mbGetData) {
			return;
		}
		mbGetData = true;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				int retcode = 0;
				String json = null;
				String userID = AppPreference.get().getUserId();
				// With no search term, no request is made. json stays null, the list stays empty,
				// the no-results toast is shown, and code 0 keeps m_CurPage at 1.
				if (!TextUtils.isEmpty(mSearchName)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("page", "" + page);
					map.put("number", "20");
					map.put("name", mSearchName != null ? mSearchName : "");
					map.put("user_id", userID);
					String url = "http://sns.forum.example/api/new/search.php";
					json = HttpUtils.submitText(url, map);
				}
				List<ForumDataInfo> list = new ArrayList<ForumDataInfo>();
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						retcode = jsonObj.optInt("code");
						if (retcode == 1) {
							// Reads up to 20 results under keys "0" to "19", matching the
							// requested page size. It stops at the first missing key.
							for (int i = 0; i < 20; i++) {
								String key = "" + i;
								if (!jsonObj.has(key)) {
									break;
								}
								final JSONObject dirctorObj = jsonObj.getJSONObject(key);
								if (dirctorObj == null) {
									continue;
								}
								ForumDataInfo info = new ForumDataInfo();
								info.mID = dirctorObj.getString("post_id");
								info.mUserID = dirctorObj.getString("author_id");
								info.mUserName = dirctorObj.getString("author_name");
								String headUrl = dirctorObj.getString("author_avatar");
								// Avatar URLs that start with https have "https" replaced with
								// "http" before being stored.
								if (!headUrl.isEmpty()) {
									if (headUrl.startsWith("https")) {
										headUrl = headUrl.replace("https", "http");
									}
									info.setUserImageUrl(ForumSearchActivity.this, headUrl);
								}
								String posttype = dirctorObj.getString("post_type");
								if ("video".equals(posttype)) {
									info.mbVideo = true;
								} else {
									info.mbVideo = false;
								}
								info.mContent = dirctorObj.getString("post_content");
								String tmpnum = dirctorObj.getString("comment_num");
								String tmppost = dirctorObj.getString("like_num");
								try {
									info.mPostNum = Integer.valueOf(tmpnum);
								} catch (Exception e) {
									info.mPostNum = 0;
								}
								try {
									info.mLikeNum = Integer.valueOf(tmppost);
								} catch (Exception e) {
									info.mLikeNum = 0;
								}
								info.mLookNum = dirctorObj.getString("post_views");
								info.mCity = dirctorObj.getString("city");
								info.mPubTime = dirctorObj.getString("post_time");
								String tmpurl;
								// A post is skipped when its media URL or thumbnail URL is empty,
								// so a page can return fewer rows than the server sent.
								if (info.mbVideo) {
									tmpurl = dirctorObj.getString("video_url");
									if (tmpurl.isEmpty()) {
										continue;
									}
									if (tmpurl.startsWith("https")) {
										tmpurl = tmpurl.replace("https", "http");
									}
									info.setDataUrl(ForumSearchActivity.this, tmpurl);
									tmpurl = dirctorObj.getString("video_img");
									if (tmpurl.isEmpty()) {
										continue;
									}
									if (tmpurl.startsWith("https")) {
										tmpurl = tmpurl.replace("https", "http");
									}
									info.setThumbUrl(ForumSearchActivity.this, tmpurl);
								} else {
									tmpurl = dirctorObj.getString("post_img");
									if (tmpurl.isEmpty()) {
										continue;
									}
									if (tmpurl.startsWith("https")) {
										tmpurl = tmpurl.replace("https", "http");
									}
									info.setDataUrl(ForumSearchActivity.this, tmpurl);
									tmpurl = dirctorObj.getString("post_thum");
									if (tmpurl.isEmpty()) {
										continue;
									}
									if (tmpurl.startsWith("https")) {
										tmpurl = tmpurl.replace("https", "http");
									}
									info.setThumbUrl(ForumSearchActivity.this, tmpurl);
								}
								info.mFollow = dirctorObj.getInt("is_follow");
								// Posts by the current user get mFollow set to -1, whatever the
								// server returned for is_follow.
								if (userID.equals(info.mUserID)) {
									info.mFollow = -1;
								}
								info.mShareUrl = dirctorObj.getString("url");
								info.is_like = dirctorObj.getString("is_like");
								try {
									// Falls back to 0 when video_data_type is missing or not an
									// int, so that field never drops the post.
									info.mVideoDataType = dirctorObj.getInt("video_data_type");
								} catch (Exception e) {
									info.mVideoDataType = 0;
								}
								list.add(info);
							}
						}
					} catch (JSONException e) {
						// A missing required field throws here and ends parsing. Posts parsed
						// before it are still shown, and retcode keeps the value it already read.
						e.printStackTrace();
					}
				}
				final List<ForumDataInfo> finallist = list;
				final int fcode = retcode;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (finallist != null && finallist.size() > 0) {
							// Clears the list and scrolls to the top when m_CurPage % 5 == 1, as
							// on page 1. Other pages are appended to the current rows.
							if (m_CurPage % 5 == 1) {
								mForumListAdapter.clear();
								mListView.setSelection(0);
							}
							mForumListAdapter.addForums(finallist);
						} else {
							Toast.makeText(ForumSearchActivity.this, "无相关内容，换个关键词试试吧",
									Toast.LENGTH_SHORT).show();
						}
						// Code 0 covers a failed request, an unparseable response and a response
						// without code. It undoes the load-more increment, with a floor of 1. For
						// example, page 4 failing sets m_CurPage back to 3.
						if (fcode == 0) {
							m_CurPage -= 1;
							if (m_CurPage < 1) {
								m_CurPage = 1;
							}
						}
						// Load-more is turned on once the list has rows. This method never turns
						// it off.
						if (mForumListAdapter.getCount() > 0) {
							mMaterialRefreshLayout.setLoadMore(true);
						}
						mMaterialRefreshLayout.finishRefreshLoadMore();
						mMaterialRefreshLayout.finishRefresh();
						if (mForumListAdapter.getCount() > 0) {
							// The results list replaces the suggestion grid while it has rows. An
							// empty list brings the grid back.
							findViewById(R.id.search_mark_ll).setVisibility(View.GONE);
							mMaterialRefreshLayout.setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.search_mark_ll).setVisibility(View.VISIBLE);
							mMaterialRefreshLayout.setVisibility(View.GONE);
						}
						// Cleared last, after the adapter and layout are updated, so a new request
						// cannot start while this result is still being applied.
						mbGetData = false;
					}
				});
			}
		});
	}

	public void setAttention(final String userid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("username", AppPreference.get().getUserName());
				map.put("usertoken", AppPreference.get().getUserToken());
				map.put("follow_user_id", userid);
				String url = "https://sns.forum.example/api/new/follow.php";
				String json = HttpUtils.submitText(url, map);
				// The default failure text is shown unless the response parses and supplies a msg.
				String msg = getResources().getString(R.string.forum_opt_failed);
				int retcode = 0;
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						retcode = jsonObj.optInt("code");
						msg = jsonObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// A positive code broadcasts UPDATE_FORUMVIEW with type 3. The adapter then
				// updates that user's follow state with the returned code.
				if (retcode > 0) {
					Intent intent = new Intent("com.britelix.carcamera.ucam_phone.UPDATE_FORUMVIEW");
					intent.putExtra("type", 3);
					ForumSearchActivity.this.sendBroadcast(intent);
				}
				final int msgcode = retcode;
				final String fmsg = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumSearchActivity.this, fmsg, Toast.LENGTH_SHORT).show();
						if (msgcode > 0) {
							mForumListAdapter.updateFollow(userid, msgcode);
							mForumListAdapter.updatePlayItemView(mListView);
						}
					}
				});
			}
		});
	}

	public void setLike(final String postid) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("post_id", postid);
				map.put("user_id", AppPreference.get().getUserId());
				String url = "http://sns.forum.example/api/new/like.php";
				String json = HttpUtils.submitText(url, map);
				String msg = getResources().getString(R.string.forum_opt_failed);
				int retcode = 0;
				if (!TextUtils.isEmpty(json) && json.length() > 4) {
					try {
						JSONObject jsonObj = new JSONObject(json);
						retcode = jsonObj.optInt("code");
						msg = jsonObj.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final int msgcode = retcode;
				final String fmsg = msg;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ForumSearchActivity.this, fmsg, Toast.LENGTH_SHORT)
								.show();
						// Any code other than 1 or 2 counts as failure. The post is toggled again
						// to undo the optimistic change made in onClick.
						if (msgcode != 1 && msgcode != 2) {
							mForumListAdapter.chengeLike(postid);
							mForumListAdapter.updatePlayItemView(mListView);
						}
					}
				});
			}
		});
	}
}
