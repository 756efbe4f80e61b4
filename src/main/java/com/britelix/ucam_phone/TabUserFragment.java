/*
 * Shows the signed-in user's profile tab: counts, avatar, a list of menu rows, shop links and up
 * to three recent cloud-space thumbnails, and it sends a scanned forum QR link back to the server.
 * Network work runs on HttpUtils.sThreadPool. getUser fetches the profile JSON, falling back to a
 * cached file, and getUserFormJson parses it into the volatile mUserInfo; mHandler then posts the
 * view updates back. getShop downloads shop entries and icons before showShop adds rows, and
 * updateImage needs mUserInfo set before it fills the photo views from memory, disk or network.
 * Three boolean flags make getUser, getShop and updateImage return early while their task is
 * marked running, and setItemInfo finds menu rows by their title resource id.
 */
package com.britelix.ucam_phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.ucam_phone.forum.ForumUserInfoActivity;
import com.britelix.ucam_phone.forum.ForumUsersActivity;
import com.britelix.ucam_phone.forum.ForumWorksActivity;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.view.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab fragment that is also the click listener for the fixed header views; onClick switches on the
 * clicked view's id.
 */
public class TabUserFragment extends Fragment implements OnClickListener {
	private TextView mNameView, mPostNumView;
	private TextView mFollowerNumView, mFollowingNumView, mLikeNumView;
	private TextView mCloudNumView;
	private RoundImageView mIconView;
	private LinearLayout msvLinearLayout;
	private ImageView mPhotoImageView1, mPhotoImageView2, mPhotoImageView3;

	/**
	 * Built with no looper argument, so it is bound to the thread that creates the fragment. Every
	 * post from the pool and download threads relies on that being the UI thread before it touches
	 * views. handleMessage does nothing; only post is used.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Set in onCreateView and used by addDefaultItem, so rows can only be added once the view
	 * exists.
	 */
	private LayoutInflater mInflater;
	/**
	 * Written by getUserFormJson on a pool thread and read by the posted UI runnables and the
	 * click handlers; volatile makes each newly assigned object visible across those threads. It
	 * is null until the first parse, and the click handlers that launch profile screens check for
	 * that.
	 */
	private volatile ForumUserInfo mUserInfo;
	/**
	 * These busy flags are set when the pooled task starts running, not when it is queued, so they
	 * only drop calls made while a task is already running.
	 */
	private boolean mbGetUserInfo = false;
	private boolean mbGetShopInfo = false;
	private boolean mbGetDataImage = false;

	/**
	 * Returns true without checking any state.
	 */
	public boolean isReadyForChange() {
		return true;
	}

	/**
	 * Returns true without doing any work.
	 */
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The inflater from the host activity is kept for the menu rows that addDefaultItem builds
		// later.
		mInflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.user, container, false);

		// The name and icon both open the profile, the four count tiles open lists, and the cloud
		// row and the QR button have their own cases in onClick.
		view.findViewById(R.id.user_icon).setOnClickListener(this);
		view.findViewById(R.id.user_name).setOnClickListener(this);
		view.findViewById(R.id.user_clound).setOnClickListener(this);

		view.findViewById(R.id.user_postnum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_followernum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_followingnum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_likenum_ll).setOnClickListener(this);
		view.findViewById(R.id.user_clound_ll).setOnClickListener(this);
		view.findViewById(R.id.qrcode_search).setOnClickListener(this);

		msvLinearLayout = (LinearLayout) view.findViewById(R.id.user_sv_ll);
		mIconView = (RoundImageView) view.findViewById(R.id.user_icon);
		mNameView = (TextView) view.findViewById(R.id.user_name);
		mPostNumView = (TextView) view.findViewById(R.id.user_postnum);
		mFollowerNumView = (TextView) view.findViewById(R.id.user_followernum);
		mFollowingNumView = (TextView) view.findViewById(R.id.user_followingnum);
		mLikeNumView = (TextView) view.findViewById(R.id.user_likenum);
		mCloudNumView = (TextView) view.findViewById(R.id.user_cloundnum);
		mPhotoImageView1 = (ImageView) view.findViewById(R.id.user_phote_1);
		mPhotoImageView2 = (ImageView) view.findViewById(R.id.user_phote_2);
		mPhotoImageView3 = (ImageView) view.findViewById(R.id.user_phote_3);

		// addDefaultItem inserts each row at index 0, so these four rows end up reversed: photo,
		// message, help, about from top to bottom. Shop rows that showShop adds later land above
		// them.
		addDefaultItem(R.drawable.ic_me_about, R.string.app_about, "",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), AppActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}
				});

		// Needs a network connection; the web page variant follows the current device mode and is
		// passed as the viewtype extra, 1 or 2.
		addDefaultItem(R.drawable.ic_me_help, R.string.forum_user_jszc, "",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
							Toast.makeText(getActivity(),
									R.string.user_not_connected_net,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), AppWebViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

						int ucamVersion = AppPreference.get().getCurDeviceMode();
						if (ucamVersion == 1) {
							intent.putExtra("viewtype", 1);
						}
						else if (ucamVersion == 2) {
							intent.putExtra("viewtype", 2);
						}
						else {
							Toast.makeText(getActivity(),
									R.string.ucam_not_connect,
									Toast.LENGTH_SHORT).show();
						}
						startActivity(intent);
					}
				});
		// Its tag is R.string.forum_user_xxtx, which getUser uses through setItemInfo to show the
		// unread tip count on this row. It opens ForumUsersActivity with type 2 and does nothing
		// while no profile is loaded.
		addDefaultItem(R.drawable.ic_me_message, R.string.forum_user_xxtx, "",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mUserInfo == null) {
							return;
						}
						if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
							Toast.makeText(getActivity(),
									R.string.user_not_connected_net,
									Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent();
						intent.setClass(getActivity(), ForumUsersActivity.class);
						intent.putExtra("user", mUserInfo);
						intent.putExtra("user_id", mUserInfo.mUserID);
						intent.putExtra("type", 2);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}
				});

		// Opens the local photo screen with no network or profile check.
		addDefaultItem(R.drawable.ic_me_locphoto, R.string.main_tab_photo, "",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), TabPhotoActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
						startActivity(intent);
					}
				});

		// Both only queue background fetches. getShop runs only here, while getUser runs again on
		// each resume and whenever the tab is shown.
		getShop();
		getUser();

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 2002 is the request code onClick uses for CaptureActivity; the scanned text comes back
		// in the text extra, and an empty result is ignored.
		if (requestCode == 2002 && data != null) {
			String qrcodeSearchString = data.getStringExtra("text");
			if (TextUtils.isEmpty(qrcodeSearchString) == false) {
				analysisQrCode(qrcodeSearchString);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// getUser only queues its fetch, so updateImage sees whatever mUserInfo an earlier fetch
		// left and does nothing while it is null.
		getUser();
		updateImage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_icon:
		case R.id.user_name:
			// With no profile loaded yet, the tap does nothing.
			if (mUserInfo == null) {
				break;
			}
			Intent intent = new Intent();
			intent.setClass(getActivity(), ForumUserInfoActivity.class);
			intent.putExtra("user", mUserInfo);
			intent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent);
			break;
		// Each count tile needs a network connection and a count of at least one; with mWorksNum 0
		// the no-data toast appears instead of an empty list. The posts tile uses mWorksNum, the
		// public post count shown in mPostNumView.
		case R.id.user_postnum_ll:
			if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUserInfo == null || mUserInfo.mWorksNum < 1) {
				Toast.makeText(getActivity(), R.string.forum_nodata,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent2 = new Intent();
			intent2.setClass(getActivity(), ForumWorksActivity.class);
			intent2.putExtra("user", mUserInfo);
			intent2.putExtra("user_id", mUserInfo.mUserID);
			intent2.putExtra("type", 0);
			intent2.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent2);
			break;
		// Followers and following both open ForumUsersActivity and are told apart by type 0 and
		// type 1.
		case R.id.user_followernum_ll:
			if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUserInfo == null || mUserInfo.mFollowerNum < 1) {
				Toast.makeText(getActivity(), R.string.forum_nodata,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent3 = new Intent();
			intent3.setClass(getActivity(), ForumUsersActivity.class);
			intent3.putExtra("user", mUserInfo);
			intent3.putExtra("user_id", mUserInfo.mUserID);
			intent3.putExtra("type", 0);
			intent3.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent3);
			break;

		case R.id.user_followingnum_ll:
			if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUserInfo == null || mUserInfo.mFollowingNum < 1) {
				Toast.makeText(getActivity(), R.string.forum_nodata,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent4 = new Intent();
			intent4.setClass(getActivity(), ForumUsersActivity.class);
			intent4.putExtra("user", mUserInfo);
			intent4.putExtra("user_id", mUserInfo.mUserID);
			intent4.putExtra("type", 1);
			intent4.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent4);
			break;
		// Likes open ForumWorksActivity with type 1, where the posts tile uses type 0.
		case R.id.user_likenum_ll:
			if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUserInfo == null || mUserInfo.mLikeNum < 1) {
				Toast.makeText(getActivity(), R.string.forum_nodata,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent5 = new Intent();
			intent5.setClass(getActivity(), ForumWorksActivity.class);
			intent5.putExtra("user", mUserInfo);
			intent5.putExtra("user_id", mUserInfo.mUserID);
			intent5.putExtra("type", 1);
			intent5.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			startActivity(intent5);
			break;
		// The cloud row opens for a cloud count of zero or more, unlike the count tiles, which
		// need at least one.
		case R.id.user_clound:
		case R.id.user_clound_ll:
			if (WiFiManager.isNetworkAvailable(getActivity()) == false) {
				Toast.makeText(getActivity(), R.string.user_not_connected_net,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (mUserInfo != null && mUserInfo.mCloudNum >= 0) {
				Intent intent6 = new Intent();
				intent6.setClass(getActivity(), AppCloudSpaceActivity.class);
				intent6.putExtra("userinfo", mUserInfo);
				intent6.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				startActivity(intent6);
			}
			else {
				Toast.makeText(getActivity(), R.string.forum_nodata,
						Toast.LENGTH_SHORT).show();
			}
			break;

		// Started through the activity with this fragment as the target, so the result for request
		// 2002 reaches this fragment's onActivityResult.
		case R.id.qrcode_search:
			Intent qrcodeSearchIntent = new Intent();
			qrcodeSearchIntent.setClass(getContext(), CaptureActivity.class);
			qrcodeSearchIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			getActivity().startActivityFromFragment(TabUserFragment.this,
					qrcodeSearchIntent, 2002);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds one menu row from resources and puts it at the top of msvLinearLayout. A title of 0
	 * or less leaves the title blank, and a null listener hides the next arrow so the row shows no
	 * way forward.
	 */
	public void addDefaultItem(int resId, int title, String info,
			OnClickListener listener) {
		View v = mInflater.inflate(R.layout.user_item, null);
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		iv.setImageResource(resId);
		TextView tv = (TextView) v.findViewById(R.id.title);
		if (title > 0) {
			tv.setText(title);
		}
		else {
			tv.setText("");
		}
		tv = (TextView) v.findViewById(R.id.info);
		tv.setText(info);
		v.setOnClickListener(listener);
		if (listener == null) {
			v.findViewById(R.id.next).setVisibility(View.GONE);
		}
		// the title resource id is the key used by setItemInfo
		v.setTag(title);
		msvLinearLayout.addView(v, 0);
	}

	/**
	 * Finds the first row whose tag equals the title resource id and sets its info text. Rows
	 * without a tag, such as shop rows, are skipped. A bg above 0 shows white text on that
	 * drawable, as for the tip badge; a bg of 0 restores the normal text colour and clears the
	 * background.
	 */
	public void setItemInfo(int title, String info, int bg) {
		for (int i = 0; i < msvLinearLayout.getChildCount(); i++) {
			View v = msvLinearLayout.getChildAt(i);

			if (v == null || v.getTag() == null)
				continue;

			// The tag is the boxed Integer stored by addDefaultItem, so the cast unboxes it.
			int key = (int) v.getTag();
			if (title == key) {
				TextView tv = (TextView) v.findViewById(R.id.info);
				tv.setText(info);

				if (bg > 0) {
					tv.setTextColor(Color.WHITE);
					tv.setBackgroundResource(bg);
				}
				else {
					tv.setTextColor(v.getResources().getColor(R.color.text_normal2));
					tv.setBackground(null);
				}
				break;
			}
		}
	}

	/**
	 * Bitmap variant used for shop rows; it sets no tag, so setItemInfo never matches these rows.
	 */
	public void addDefaultItem(Bitmap bitmap, String title, String info,
			OnClickListener listener) {
		View v = mInflater.inflate(R.layout.user_item, null);
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		iv.setImageBitmap(bitmap);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(title);
		tv = (TextView) v.findViewById(R.id.info);
		tv.setText(info);
		v.setOnClickListener(listener);
		if (listener == null) {
			v.findViewById(R.id.next).setVisibility(View.GONE);
		}
		msvLinearLayout.addView(v, 0);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			getUser();
			updateImage();
		}
	}

	/**
	 * Parses a profile JSON into a new ForumUserInfo and publishes it to the field in one
	 * assignment, so readers never see a half-built object through mUserInfo. The local named
	 * mUserInfo shadows the field until then. Input shorter than 5 characters leaves the old value
	 * in place. A JSONException from author_name, author_avatar or current_size ends parsing
	 * early, but the partly filled object is still published.
	 */
	public void getUserFormJson(String json) {
		if (TextUtils.isEmpty(json) || json.length() < 5) {
			return;
		}
		final ForumUserInfo mUserInfo = new ForumUserInfo();
		try {
			// The user id comes from preferences, not from the response.
			mUserInfo.mUserID = AppPreference.get().getUserId();

			JSONObject jsonRoot = new JSONObject(json);

			String url;

			mUserInfo.mUserName = jsonRoot.getString("author_name");
			url = jsonRoot.getString("author_avatar");
			// Avatar URLs are switched from https to http before being stored; String.replace
			// swaps each occurrence of https in the string.
			if (!url.isEmpty()) {
				if (url.startsWith("https")) {
					url = url.replace("https", "http");
				}
				mUserInfo.setUserImageUrl(getActivity(), url);
			}

			// Each count is read as a string and parsed. A missing key or text such as abc falls
			// back to 0, while "12" gives 12.
			try {
				String readMode = jsonRoot.getString("post_number");
				mUserInfo.mPostNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mPostNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("follower_number");
				mUserInfo.mFollowerNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mFollowerNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("following_number");
				mUserInfo.mFollowingNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mFollowingNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("like_number");
				mUserInfo.mLikeNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mLikeNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("tips_number");
				mUserInfo.mTipNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mTipNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("volume");
				mUserInfo.mVolumeSize = readMode;
			} catch (Exception e) {
				mUserInfo.mVolumeSize = "";
			}
			// These size and volume fields are copied only when present; current_size later
			// becomes the used space in getUser.
			if (jsonRoot.has("count_size")) {
				try {
					String readMode = jsonRoot.getString("count_size");
					mUserInfo.mTotalSize = readMode;
				} catch (Exception e) {
					mUserInfo.mVolumeSize = "";
				}
			}
			if (jsonRoot.has("volume_id")) {
				try {
					String readMode = jsonRoot.getString("volume_id");
					mUserInfo.mVolumeID = readMode;
				} catch (Exception e) {
					mUserInfo.mVolumeSize = "";
				}
			}
			if (jsonRoot.has("volume_time")) {
				try {
					String readMode = jsonRoot.getString("volume_time");
					mUserInfo.mVolumeTime = readMode;
				} catch (Exception e) {
					mUserInfo.mVolumeSize = "";
				}
			}
			if (jsonRoot.has("current_size")) {
				String readMode = jsonRoot.getString("current_size");
				mUserInfo.mUsedSize = readMode;
			}

			// post_public_number feeds mWorksNum, shown on the posts tile, and post_private_number
			// feeds mCloudNum, shown as the cloud count.
			try {
				String readMode = jsonRoot.getString("post_public_number");
				mUserInfo.mWorksNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mWorksNum = 0;
			}

			try {
				String readMode = jsonRoot.getString("post_private_number");
				mUserInfo.mCloudNum = Integer.valueOf(readMode);
			} catch (Exception e) {
				mUserInfo.mCloudNum = 0;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mUserInfo = mUserInfo;
	}

	/**
	 * Fetches the profile for the stored user id on the pool and saves a good response to
	 * userinfo.json; otherwise it reparses the cached file. It then posts the view update. The
	 * flag is cleared right after the post, so the UI runnable may not have run yet.
	 */
	public void getUser() {
		if (mbGetUserInfo == true) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetUserInfo = true;
				final Map<String, String> map = new HashMap<String, String>();
				map.put("author_id", AppPreference.get().getUserId());
				String postString = HttpUtils.submitText(
						"http://forum.example/api/new/userinfo.php", map);
				// code stays 0 for an empty, short or unparsable response, which sends control to
				// the cache branch below.
				int code = 0;
				if (!TextUtils.isEmpty(postString)
						&& postString.length() > 4) {
					try {
						JSONObject jsonRoot = new JSONObject(postString);
						code = jsonRoot.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String jsonpath = MainUtils.getCachePath(getActivity())
						+ "/userinfo.json";

				// fall back to the cached copy when the request fails
				if (code == 1) {
					MainUtils.saveJsonText(jsonpath, postString);
					getUserFormJson(postString);
				}
				else {
					// If the cache file is missing or short, getUserFormJson returns early and
					// mUserInfo keeps its earlier value, which may be null.
					postString = MainUtils.getJsonText(jsonpath);
					getUserFormJson(postString);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Still null means neither the network nor the cache gave a profile.
						if (mUserInfo == null) {
							return;
						}

						// The name is also stored through AppPreference, not only shown.
						AppPreference.get().setUserNickName(mUserInfo.mUserName);
						mNameView.setText(mUserInfo.mUserName);
						mPostNumView.setText("" + mUserInfo.mWorksNum);
						mFollowerNumView.setText("" + mUserInfo.mFollowerNum);
						mFollowingNumView
								.setText("" + mUserInfo.mFollowingNum);
						mLikeNumView.setText("" + mUserInfo.mLikeNum);
						mCloudNumView.setText(" (" + mUserInfo.mCloudNum + ") ");

						// A positive tip count shows as a badge on the message row; otherwise that
						// row's info is cleared back to plain.
						if (mUserInfo.mTipNum > 0) {
							setItemInfo(R.string.forum_user_xxtx, ""
									+ mUserInfo.mTipNum, R.drawable.badge_bg);
						}
						else {
							setItemInfo(R.string.forum_user_xxtx, "", 0);
						}
						double dUsedSize = 0;

						// small values are taken as megabytes and converted to bytes
						if (!TextUtils.isEmpty(mUserInfo.mUsedSize)
								&& !"null".equals(mUserInfo.mUsedSize)) {
							// Example: "5" becomes 5 * 1024 * 1024 = 5242880 bytes, which
							// formatDataSize prints as 5.0M. A value of 20 or more is used as
							// bytes unchanged.
							dUsedSize = Double.valueOf(mUserInfo.mUsedSize);
							if (dUsedSize < 20) {
								dUsedSize = dUsedSize * 1024 * 1024;
							}
						}

						double dVolumeSize = 0;
						if (!TextUtils.isEmpty(mUserInfo.mTotalSize)
								&& !"null".equals(mUserInfo.mTotalSize)) {
							dVolumeSize = Double.valueOf(mUserInfo.mTotalSize);
						}

						// getResources throws once the fragment is no longer attached, so the
						// label is skipped in that case.
						if (isAdded()) {
							String strVolume = formatDataSize(dUsedSize);
							strVolume = getResources().getString(
									R.string.forum_used_cloudspace)
									+ ":" + strVolume;
							setItemInfo(R.string.forum_user_cloudspace,
									strVolume, 0);
						}

						// With no local avatar file, a new thread downloads the avatar, saves it
						// to getUserImagePath and posts the bitmap to mIconView. A later run finds
						// the file and decodes it as a 128 by 128 thumbnail.
						if (mUserInfo.isExistUserImage() == false) {
							new Thread() {
								public void run() {
									final Bitmap bmpIcon = HttpUtils
											.getBitmap(mUserInfo
													.getUserImageUrl());
									if (bmpIcon != null) {
										// bPng is true when the last path segment contains png in
										// any case, as in a/b/face.Png.
										boolean bPng = mUserInfo
												.getUserImageUrl()
												.substring(
														mUserInfo
																.getUserImageUrl()
																.lastIndexOf("/") + 1)
												.toUpperCase().contains("PNG");
										BitmapUtils.saveBitmap(
												mUserInfo.getUserImagePath(),
												bmpIcon, bPng);
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												mIconView
														.setImageBitmap(bmpIcon);
											}
										});
									}
								}
							}
									.start();
						}
						else {
							Bitmap bitmap = BitmapUtils
									.createPictureThumbnail(
											mUserInfo.getUserImagePath(), 128,
											128);
							if (bitmap != null) {
								mIconView.setImageBitmap(bitmap);
							}
						}
					}
				});
				mbGetUserInfo = false;
			}
		});
	}

	/**
	 * Formats a byte count with one decimal. Below 1048576 bytes it always prints megabytes, so
	 * 524288 gives 0.5M. Otherwise it divides by 1024 while the value is above 1024: 3221225472
	 * goes to 3145728, then 3072, then 3, giving 3.0G. Exactly 1048576 stops at 1024 after one
	 * step and prints 1024.0K.
	 */
	public static String formatDataSize(double sizeByte) {
		String[] unitList = { "B", "K", "M", "G", "T", "PB", "EB", "ZB", "YB" };
		if (sizeByte < 1024 * 1024) {
			sizeByte = sizeByte / 1024 / 1024;
			return String.format("%.1fM", sizeByte);
		}
		int digital = 0;
		while (sizeByte > 1024) {
			sizeByte /= 1024;
			digital++;
		}
		return String.format("%.1f%s", sizeByte, unitList[digital]);
	}

	/**
	 * One shop entry. Its icon is cached in the icon folder under the cache path, named by the
	 * URL's hashCode with a .jpgs suffix.
	 */
	class ShopInfo {
		String title;
		String description;
		String url;

		String iconurl;
		String iconpath;

		/**
		 * An empty url leaves iconurl and iconpath unset, so isExistIcon returns false.
		 */
		public void setIconUrl(Context context, String url) {
			if (!TextUtils.isEmpty(url)) {
				this.iconurl = url;
				iconpath = MainUtils.getCachePath(context) + "/icon/"
						+ url.hashCode() + ".jpgs";
			}
		}

		public boolean isExistIcon() {
			if (TextUtils.isEmpty(iconpath)) {
				return false;
			}
			return new File(iconpath).exists();
		}

		public String getIconUrl() {
			return iconurl;
		}

		public String getIconPath() {
			return iconpath;
		}
	}

	/**
	 * Appends entries from the array under key "0" to shopInfoList. Entries with an empty url or
	 * icon_url are skipped. A JSONException, such as one from a missing title, stops the loop but
	 * keeps the entries already added.
	 */
	public void getShopFormJson(String json, List<ShopInfo> shopInfoList) {
		if (TextUtils.isEmpty(json) || json.length() < 5 || shopInfoList == null) {
			return;
		}
		try {
			JSONObject jsonRoot = new JSONObject(json);
			JSONArray shopArray = jsonRoot.getJSONArray("0");
			if (shopArray == null) {
				return;
			}

			for (int i = 0; i < shopArray.length(); i++) {
				JSONObject shopJson = shopArray.getJSONObject(i);
				if (shopJson == null) {
					continue;
				}

				ShopInfo shopInfo = new ShopInfo();
				shopInfo.title = shopJson.getString("title");
				shopInfo.url = shopJson.getString("url");
				if (shopInfo.url.isEmpty()) {
					continue;
				}

				String url = shopJson.getString("icon_url");
				if (url.isEmpty()) {
					continue;
				}
				if (url.startsWith("https")) {
					url = url.replace("https", "http");
				}
				shopInfo.setIconUrl(getActivity(), url);
				shopInfoList.add(shopInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads shop.json from the cache and adds one row per entry. Walking the list backwards while
	 * addDefaultItem inserts at 0 keeps the JSON order: entries A, B, C are added as C, B, A and
	 * end up as A, B, C above the menu rows. An icon not yet on disk shows ic_user_shop instead,
	 * and a file that does not decode skips the entry.
	 */
	public void showShop() {
		String mJsonPath = MainUtils.getCachePath(getActivity()) + "/shop.json";

		List<ShopInfo> shopInfoList = new ArrayList<ShopInfo>();

		String postString = MainUtils.getJsonText(mJsonPath);
		getShopFormJson(postString, shopInfoList);
		for (int i = shopInfoList.size() - 1; i >= 0; i--) {
			final ShopInfo shopInfo = shopInfoList.get(i);
			if (shopInfo == null || TextUtils.isEmpty(shopInfo.url)) {
				continue;
			}

			Bitmap bitmap = null;
			File file = new File(shopInfo.getIconPath());
			if (!file.exists()) {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_user_shop);
			}
			else {
				bitmap = BitmapFactory.decodeFile(shopInfo.getIconPath());
			}

			if (bitmap == null) {
				continue;
			}

			addDefaultItem(bitmap, shopInfo.title, shopInfo.description,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// open the shop link in the first browser found
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// The placeholder http URI serves only to list activities that can
							// browse.
							Uri uri = Uri.parse("http://");
							intent.setDataAndType(uri, null);
							List<ResolveInfo> resolves = getActivity()
									.getPackageManager()
									.queryIntentActivities(intent,
											PackageManager.GET_INTENT_FILTERS);
							// The first matching activity is launched explicitly with the shop
							// URL; if there is none, a toast says no browser was found.
							if (resolves.size() > 0) {
								ResolveInfo resolveInfo = resolves.get(0);
								ActivityInfo activityInfo = resolveInfo.activityInfo;

								uri = Uri.parse(shopInfo.url);
								intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.setClassName(activityInfo.packageName,
										activityInfo.name);
								getActivity().startActivity(intent);
							}
							else {
								Toast.makeText(getActivity(),
										"未找到默认浏览器", Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
		}
	}

	/**
	 * Needs a stored camera version as the shop id; without one it clears the flag and does
	 * nothing. A good response is cached in shop.json and parsed. showShop is posted in the other
	 * cases too and shows whatever shop.json already holds.
	 */
	public void getShop() {
		if (mbGetShopInfo == true) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetShopInfo = true;

				String camVersion = AppPreference.get().getGpCamVersion();
				if (TextUtils.isEmpty(camVersion)) {
					mbGetShopInfo = false;
					return;
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("id", camVersion);
				String postString = HttpUtils.submitText(
						"http://forum.example/api/new/shop.php", map);

				int code = 0;

				if (!TextUtils.isEmpty(postString)
						&& postString.length() > 4) {
					try {
						JSONObject jsonRoot = new JSONObject(postString);
						code = jsonRoot.optInt("code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				String jsonpath;
				final List<ShopInfo> shopInfoList = new ArrayList<ShopInfo>();
				if (code == 1) {
					jsonpath = MainUtils.getCachePath(getActivity()) + "/shop.json";
					MainUtils.saveJsonText(jsonpath, postString);
					getShopFormJson(postString, shopInfoList);

					// download the shop icons that are not cached yet, before showShop reads them
					new Thread() {
						public void run() {
							// Because run is called directly rather than start, this loop runs on
							// the pool thread. Every download therefore finishes before the flag
							// is cleared and showShop is posted.
							for (int i = shopInfoList.size() - 1; i >= 0; i--) {
								final ShopInfo shopInfo = shopInfoList.get(i);
								if (shopInfo == null) {
									continue;
								}

								// Icons already on disk are not downloaded again.
								if (shopInfo.isExistIcon()) {
									continue;
								}

								final Bitmap bmpIcon = HttpUtils
										.getBitmap(shopInfo.getIconUrl());

								if (bmpIcon != null) {
									boolean bPng = shopInfo
											.getIconUrl()
											.substring(
													shopInfo.getIconUrl()
															.lastIndexOf("/") + 1)
											.toUpperCase().contains("PNG");
									BitmapUtils.saveBitmap(
											shopInfo.getIconPath(), bmpIcon,
											bPng);
								}
							}
						}
					}.run();
				}

				mbGetShopInfo = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showShop();
					}
				});
			}
		});
	}

	/**
	 * Loads the first page of 20 cloudspace posts for the user and shows up to three thumbnails.
	 * Parsing happens on the pool. The posted runnable looks up each thumbnail in
	 * ImageMemoryCache, then on disk, and for a missing file starts a download that calls
	 * updateImage again once the file is saved.
	 */
	public void updateImage() {
		if (mbGetDataImage == true || mUserInfo == null) {
			return;
		}
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetDataImage = true;
				Map<String, String> map = new HashMap<String, String>();
				// author_id comes from the loaded profile and user_id from preferences.
				map.put("author_id", mUserInfo.mUserID);
				map.put("user_id", AppPreference.get().getUserId());
				map.put("page", "1");
				map.put("number", "20");
				map.put("type", "cloudspace");

				String postString = HttpUtils.submitText(
						"http://forum.example/api/new/post-user.php", map);

				final List<ForumDataInfo> dataList = new ArrayList<ForumDataInfo>();
				String url;
				if (!TextUtils.isEmpty(postString)
						&& postString.length() > 4) {
					try {
						String userId = AppPreference.get().getUserId();
						String readMode;

						JSONObject jsonRoot = new JSONObject(postString);
						int code = jsonRoot.optInt("code");
						if (code == 1) {
							// posts are keyed "0", "1", ... in the response
							for (int i = 0; i < 20; i++) {
								// The loop stops at the first missing index, or after 20, matching
								// the number parameter.
								if (!jsonRoot.has("" + i)) {
									break;
								}
								JSONObject dataJsonRoot = jsonRoot.getJSONObject("" + i);
								if (dataJsonRoot == null) {
									continue;
								}

								ForumDataInfo dataInfo = new ForumDataInfo();
								dataInfo.mID = dataJsonRoot.getString("post_id");
								dataInfo.mUserID = dataJsonRoot
										.getString("author_id");
								dataInfo.mUserName = dataJsonRoot
										.getString("author_name");

								url = dataJsonRoot
										.getString("author_avatar");
								if (!url.isEmpty()) {
									if (url.startsWith("https")) {
										url = url.replace("https", "http");
									}
									dataInfo.setUserImageUrl(getActivity(),
											url);
								}

								// Only a post_type of video marks a video; any other value is
								// treated as a picture.
								readMode = dataJsonRoot.getString("post_type");
								if ("video".equals(readMode)) {
									dataInfo.mbVideo = true;
								}
								else {
									dataInfo.mbVideo = false;
								}

								dataInfo.mContent = dataJsonRoot
										.getString("post_content");

								readMode = dataJsonRoot
										.getString("comment_num");
								String readMode2 = dataJsonRoot
										.getString("like_num");

								try {
									dataInfo.mPostNum = Integer
											.valueOf(readMode);
								} catch (Exception e) {
									dataInfo.mPostNum = 0;
								}

								try {
									dataInfo.mLikeNum = Integer
											.valueOf(readMode2);
								} catch (Exception e) {
									dataInfo.mLikeNum = 0;
								}

								dataInfo.mLookNum = dataJsonRoot
										.getString("post_views");
								dataInfo.mCity = dataJsonRoot.getString("city");
								dataInfo.mPubTime = dataJsonRoot
										.getString("post_time");

								// A video needs video_url and a picture needs post_img; entries
								// without one are logged and left out of dataList. Thumbnails come
								// from video_img or post_thum.
								if (dataInfo.mbVideo == true) {

									url = dataJsonRoot
											.getString("video_url");
									if (url.isEmpty()) {
										Log.e("Hz", dataInfo.mID
												+ "  video url empty");
										continue;
									}
									if (url.startsWith("https")) {
										url = url.replace("https", "http");
									}
									dataInfo.setDataUrl(getActivity(), url);

									url = dataJsonRoot
											.getString("video_img");
									if (!url.isEmpty()) {
										if (url.startsWith("https")) {
											url = url.replace("https", "http");
										}
										dataInfo.setThumbUrl(getActivity(),
												url);
									}
								}
								else {

									url = dataJsonRoot.getString("post_img");
									if (url.isEmpty()) {
										Log.e("Hz", dataInfo.mID
												+ "  picture url empty");
										continue;
									}

									if (url.startsWith("https")) {
										url = url.replace("https", "http");
									}
									dataInfo.setDataUrl(getActivity(), url);

									url = dataJsonRoot
											.getString("post_thum");
									if (!url.isEmpty()) {
										if (url.startsWith("https")) {
											url = url.replace("https", "http");
										}
										dataInfo.setThumbUrl(getActivity(),
												url);
									}
								}

								// mFollow is -1 by default and 200 when the current user id
								// matches the profile's id.
								dataInfo.mFollow = -1;
								if (userId.equals(mUserInfo.mUserID)) {
									dataInfo.mFollow = 200;
								}

								dataInfo.mShareUrl = dataJsonRoot.getString("url");
								dataInfo.is_like = dataJsonRoot.getString("is_like");

								// post_status is optional. A missing field among those read above
								// throws instead and ends the loop, keeping the posts parsed so
								// far.
								if (dataJsonRoot.has("post_status")) {
									dataInfo.mPostStatus = dataJsonRoot.getString("post_status");
								}

								dataList.add(dataInfo);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on the UI thread, where the cache lookups and disk decoding also happen.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						final List<Bitmap> bitmapList = new ArrayList<Bitmap>();
						for (int i = 0; i < dataList.size(); i++) {
							// The size is checked before adding, so up to four bitmaps can be
							// gathered; only the first three are displayed.
							if (bitmapList.size() > 3) {
								break;
							}
							final ForumDataInfo dataInfo = dataList.get(i);
							Bitmap bitmap = ImageMemoryCache.get()
									.getBitmapFromMemory(dataInfo.getThumbPath());
							if (bitmap != null) {
								bitmapList.add(bitmap);
							}
							else {
								// For a missing thumbnail, a thread downloads it, writes it to
								// disk and to the memory cache, then calls updateImage again so
								// the next pass finds it in memory.
								if (dataInfo.isExistThumb() == false) {
									new Thread() {
										public void run() {
											final Bitmap bmpIcon = HttpUtils
													.getBitmap(dataInfo
															.getThumbUrl());
											if (bmpIcon != null) {
												boolean bPng = dataInfo
														.getThumbUrl()
														.substring(
																dataInfo.getThumbUrl()
																		.lastIndexOf("/") + 1)
														.toUpperCase()
														.contains("PNG");
												BitmapUtils
														.saveBitmap(
																dataInfo.getThumbPath(),
																bmpIcon, bPng);
												ImageMemoryCache
														.get()
														.addBitmapToMemory(
																dataInfo.getThumbPath(),
																bmpIcon);

												mHandler.post(new Runnable() {
													@Override
													public void run() {
														bitmapList.add(bmpIcon);
														updateImage();
													}
												});
											}
										}
									}
											.start();
								}
								else {
									// Decoded with a 960 by 540 target size and kept in the memory
									// cache for later passes.
									Bitmap bitmap2 = BitmapUtils
											.createPictureThumbnail(
													dataInfo.getThumbPath(),
													960, 540);
									if (bitmap2 != null) {
										ImageMemoryCache.get()
												.addBitmapToMemory(
														dataInfo.getThumbPath(),
														bitmap2);

										bitmapList.add(bitmap2);
									}
								}
							}
						}

						// Posted again, so the views update in a later message. All three views
						// are first reset to the default image and then filled in order, so a
						// single bitmap fills only the first view.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mPhotoImageView1
										.setImageResource(R.drawable.ic_me_image_default);
								mPhotoImageView2
										.setImageResource(R.drawable.ic_me_image_default);
								mPhotoImageView3
										.setImageResource(R.drawable.ic_me_image_default);
								if (bitmapList.size() == 1) {
									mPhotoImageView1.setImageBitmap(bitmapList
											.get(0));
								}
								else if (bitmapList.size() == 2) {
									mPhotoImageView1.setImageBitmap(bitmapList
											.get(0));
									mPhotoImageView2.setImageBitmap(bitmapList
											.get(1));
								}
								else if (bitmapList.size() > 2) {
									mPhotoImageView1.setImageBitmap(bitmapList
											.get(0));
									mPhotoImageView2.setImageBitmap(bitmapList
											.get(1));
									mPhotoImageView3.setImageBitmap(bitmapList
											.get(2));
								}
							}
						});

						// Cleared here on the UI thread after the thumbnail pass, so the
						// updateImage calls from finished downloads can start a new fetch.
						mbGetDataImage = false;
					}
				});
			}
		});
	}

	private static boolean isForumUrl(String content) {
		Uri uri = Uri.parse(content);
		String scheme = uri.getScheme();
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& "forum.example".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Only a scanned URL on the forum host with the qr-auth path is posted to, with the stored
	 * user name, token and type 3. The server's msg is then shown as a toast, or empty text if the
	 * reply lacks one. Any other scanned text shows the QR error toast.
	 */
	public void analysisQrCode(final String content) {
		if (content.contains("/api/ucam/qr-auth.php") && isForumUrl(content)) {
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					String strMsg = "";
					// 发送post请求
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("username",
							AppPreference.get().getUserName());
					paramsMap.put("usertoken",
							AppPreference.get().getUserToken());
					paramsMap.put("type", "3");
					// The scanned URL itself is the request target, so the host check above limits
					// where the token is sent.
					String ret = HttpUtils.submitText(content, paramsMap);
					if (!TextUtils.isEmpty(ret)
							&& ret.length() > 4) {
						try {
							JSONObject jsonRoot = new JSONObject(ret);
							jsonRoot.optInt("code");
							strMsg = jsonRoot.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					final String fmsg = strMsg;

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), fmsg,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

		}
		else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getActivity(), R.string.client_qrcodeerror,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
