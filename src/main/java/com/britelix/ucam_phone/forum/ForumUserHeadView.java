/*
 * A FrameLayout header that shows a forum user's avatar, name and four counts, with a blurred copy
 * of the avatar as its background. setUserInfo first fills the views from a given record and any
 * cached avatar file, then calls getUser. getUser posts the user id to a user-info endpoint on a
 * pool thread and parses the JSON into a new ForumUserInfo. On a success code it posts back
 * through mHandler to refresh the views, downloading and caching the avatar on another thread when
 * it is not on disk yet. doBlur runs a RenderScript intrinsic blur, and the child views must be
 * bound in onFinishInflate before setUserInfo is called.
 */
package com.britelix.ucam_phone.forum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.view.RoundImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserHeadView extends FrameLayout implements View.OnClickListener {

	private RoundImageView mIconView;
	private TextView mNameView;
	private TextView mPostNumView;
	private TextView mFollowerNumView;
	private TextView mFollowingNumView;
	private TextView mLikeNumView;

	public ForumUserHeadView(Context context) {
		this(context, null);
	}

	public ForumUserHeadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForumUserHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These lookups run only after the layout XML is inflated, and setUserInfo and the network
		// callback both use these fields, so the layout must contain children with all six ids.
		mIconView = findViewById(R.id.user_icon);
		mNameView = findViewById(R.id.user_name);
		mPostNumView = findViewById(R.id.user_postnum);
		mFollowerNumView = findViewById(R.id.user_followernum);
		mFollowingNumView = findViewById(R.id.user_followingnum);
		mLikeNumView = findViewById(R.id.user_likenum);
	}

	/**
	 * mUserId is what gets sent as author_id, and mUserInfo is replaced by a fresh object on each
	 * fetch.
	 */
	private String mUserId;
	private ForumUserInfo mUserInfo;

	public void setUserInfo(String userId, ForumUserInfo userInfo) {
		mUserId = userId;
		mUserInfo = userInfo;
		if (mUserInfo != null) {
			mNameView.setText(mUserInfo.mUserName);
			// The posts label shows mWorksNum, the public-works count, not mPostNum.
			mPostNumView.setText(mUserInfo.mWorksNum+"");
			mFollowerNumView.setText(mUserInfo.mFollowerNum+"");
			mFollowingNumView.setText(mUserInfo.mFollowingNum+"");
			mLikeNumView.setText(mUserInfo.mLikeNum+"");
			// A null thumbnail skips both the icon and the background, leaving whatever was shown
			// before.
			Bitmap bmp = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
			if (bmp != null) {
				mIconView.setImageBitmap(bmp);
				// With canReuseInBitmap false the blur works on a copy, so the icon keeps the
				// sharp bitmap while the background gets radius 15.
				Bitmap blurbmp = ForumUserHeadView.doBlur(bmp, 15, false, getContext());
				setBackground(new BitmapDrawable(blurbmp));
			}
		}
		// The fetch runs even when userInfo is null, so the header can be filled from the server
		// alone.
		getUser();
	}
	/**
	 * Checked before a fetch is queued, set once the task starts on the pool thread, and cleared
	 * when it ends.
	 */
	private boolean mbGetUserInfo = false;

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that creates
	 * the view, and its posts run there. It is only used for post.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	public void getUser() {
		if (mbGetUserInfo) return;
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				mbGetUserInfo = true;
				// The new object starts with no image path, so the avatar path exists only if the
				// response carries a non-empty author_avatar.
				mUserInfo = new ForumUserInfo();
				mUserInfo.mUserID = mUserId;
				// get user info
				Map<String, String> params = new HashMap<>();
				params.put("author_id", mUserInfo.mUserID);
				String str_json = HttpUtils.submitText("http://sns.forum.example/api/new/userinfo.php", params);
				int code = 0;
				// Empty or very short bodies are not parsed, and code stays 0, so nothing is
				// updated.
				if (!TextUtils.isEmpty(str_json) && str_json.length() > 4) {
					try {
						JSONObject jobj_json = new JSONObject(str_json);
						// optInt gives 0 when "code" is missing or not numeric, which counts as
						// failure.
						code = jobj_json.optInt("code");
						// code is stored before the fields are read; a missing author_name or
						// author_avatar stops parsing and resets code, so the views are not updated.
						if (code == 1) {
							String sAuthor_name = jobj_json.getString("author_name");
							mUserInfo.mUserName = sAuthor_name;
							String sInfo = jobj_json.getString("author_avatar");
							if (!sInfo.isEmpty()) {
								mUserInfo.setUserImageUrl(getContext(), sInfo);
							}
							// Each count is parsed on its own and falls back to 0 when missing or
							// not an integer, without affecting the others; for example
							// "like_number":"12a" gives mLikeNum 0.
							try {
								sInfo = jobj_json.getString("post_number");
								mUserInfo.mPostNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mPostNum = 0;
							}
							try {
								sInfo = jobj_json.getString("follower_number");
								mUserInfo.mFollowerNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mFollowerNum = 0;
							}
							try {
								sInfo = jobj_json.getString("following_number");
								mUserInfo.mFollowingNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mFollowingNum = 0;
							}
							try {
								sInfo = jobj_json.getString("like_number");
								mUserInfo.mLikeNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mLikeNum = 0;
							}
							// Storage sizes are optional, so absent keys leave these fields null.
							if (jobj_json.has("count_size")) {
								sInfo = jobj_json.getString("count_size");
								mUserInfo.mTotalSize = sInfo;
							}
							if (jobj_json.has("current_size")) {
								sInfo = jobj_json.getString("current_size");
								mUserInfo.mUsedSize = sInfo;
							}
							try {
								sInfo = jobj_json.getString("post_public_number");
								mUserInfo.mWorksNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mWorksNum = 0;
							}
							try {
								sInfo = jobj_json.getString("post_private_number");
								mUserInfo.mCloudNum = Integer.valueOf(sInfo);
							} catch (Exception e) {
								mUserInfo.mCloudNum = 0;
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						code = 0;
					}
				}

				if (code == 1) {

					// TextViews may only be touched on the UI thread, hence the post through
					// mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mNameView.setText(mUserInfo.mUserName);
							mPostNumView.setText(mUserInfo.mWorksNum+"");
							mFollowerNumView.setText(mUserInfo.mFollowerNum+"");
							mFollowingNumView.setText(mUserInfo.mFollowingNum+"");
							mLikeNumView.setText(mUserInfo.mLikeNum+"");
							// This is false both when no avatar path was set and when the file has
							// not been downloaded yet.
							if (!mUserInfo.isExistUserImage()) {
								Thread thread = new Thread() {
									@Override
									public void run() {
										final Bitmap bmpIcon = HttpUtils.getBitmap(mUserInfo.getUserImageUrl());
										if (bmpIcon != null) {
											// The text after the last '/' picks the save format;
											// for example ".../face.png" gives "face.png", which
											// contains PNG, so the file is saved as PNG, and other
											// names save as non-PNG.
											String sExt = mUserInfo.getUserImageUrl()
													.substring(mUserInfo.getUserImageUrl()
															.lastIndexOf("/") + 1);
											boolean bPng = sExt.toUpperCase().contains("PNG");
											// The bitmap is saved to the cache path so that later
											// fetches take the else branch and skip the download.
											BitmapUtils.saveBitmap(mUserInfo.getUserImagePath(), bmpIcon, bPng);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													mIconView.setImageBitmap(bmpIcon);
													Bitmap blurbmp = ForumUserHeadView.doBlur(bmpIcon, 15, false, getContext());
													setBackground(new BitmapDrawable(blurbmp));

												}
											});
										}
									}
								};
								thread.start();
							} else {
								Bitmap bmp = BitmapUtils.createPictureThumbnail(mUserInfo.getUserImagePath(), 128, 128);
								if (bmp != null) {
									mIconView.setImageBitmap(bmp);
									Bitmap blurbmp = ForumUserHeadView.doBlur(bmp, 15, false, getContext());
									setBackground(new BitmapDrawable(blurbmp));
								}
							}
						}
					});
				}
				// This runs once the UI update is queued, not after it has run.
				mbGetUserInfo = false;
			}
		});
	}

	/**
	 * Returns the blurred bitmap. With canReuseInBitmap true the input's own pixels are
	 * overwritten unless it is RGB_565, in which case a converted copy is blurred instead.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap, Context ctx) {
		Bitmap bitmap;
		if (canReuseInBitmap) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
		}
		// The blur is created for U8_4, four bytes per pixel, so RGB_565 input is first copied to
		// ARGB_8888.
		if (bitmap.getConfig() == Bitmap.Config.RGB_565) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		RenderScript rs = null;
		try {
			rs = RenderScript.create(ctx);
			Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			// The intrinsic accepts radii above 0 and up to 25, and its failures surface as
			// RSRuntimeException, which is caught below.
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);
			// The result is written back into the working bitmap, which is why every copy above is
			// made mutable.
			output.copyTo(bitmap);
			input.destroy();
			output.destroy();
			script.destroy();
		} catch (RSRuntimeException e) {
			return null;
		} finally {
			if (rs != null) {
				// The RenderScript context is released on both the success and the exception path.
				rs.destroy();
			}
		}

		return bitmap;
	}

	@Override
	public void onClick(View view) {
	}
}
