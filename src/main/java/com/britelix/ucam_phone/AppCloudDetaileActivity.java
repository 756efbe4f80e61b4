/*
 * Shows one cloud post passed as a serializable ForumDataInfo. The user can view or play it,
 * switch it between public and private, download it into the media folder, or delete it. Each
 * network action runs off the UI thread and reports back through mHandler with one of the HANDLE_
 * codes, where arg1 is 1 on success. mStatus records the last change, and finish() returns it with
 * the post id as the activity result so the caller can update its list.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.AppPreference;
import com.britelix.utils.BitmapUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;
import com.britelix.utils.WiFiManager;
import com.britelix.video.VideoPlayerView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云空间文件详情(extra "info")：查看或播放、公开或设为私密、下载、删除。
 * 返回时带回postid和status(未改变时为空，删除后为"delete")。
 */
public class AppCloudDetaileActivity extends Activity implements View.OnClickListener {
	/**
	 * Message codes for mHandler. Worker threads post these so that views are only touched on the
	 * UI thread.
	 */
	private static final int HANDLE_THUMB = 1;
	private static final int HANDLE_STATUS = 2;
	private static final int HANDLE_DOWN = 3;
	private static final int HANDLE_DELETE = 4;

	private ForumDataInfo mInfo;
	/**
	 * Stays null while nothing changed. It becomes the new post status after a successful switch,
	 * or "delete" after a successful deletion.
	 */
	private String mStatus = null;
	private VideoPlayerView mPlayerView;
	private AlertDialog mPopDialog;
	/**
	 * Set only when a download starts, and checked only before starting one. The status, download
	 * and delete handler cases all clear it.
	 */
	private boolean mbBusy = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_THUMB:
				((ImageView) findViewById(R.id.cloud_detaile_thumb)).setImageBitmap((Bitmap) msg.obj);
				break;
			case HANDLE_STATUS:
				mbBusy = false;
				// arg1 is 1 only when the server code was "1". Only then is the local status
				// replaced by obj ("publish" or "private") and the button label refreshed. The
				// server's message is shown either way.
				if (msg.arg1 == 1) {
					mInfo.mPostStatus = (String) msg.obj;
					mStatus = mInfo.mPostStatus;
					updateStatusView();
				}
				Toast.makeText(AppCloudDetaileActivity.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT).show();
				break;
			case HANDLE_DOWN:
				mbBusy = false;
				//更新相册
				sendBroadcast(new Intent("com.britelix.carcamera.ucam_phone.UPDATE_PHOTO"));
				Toast.makeText(AppCloudDetaileActivity.this, msg.arg1 == 1 ? R.string.file_down_successful
						: R.string.file_down_failed, Toast.LENGTH_SHORT).show();
				break;
			case HANDLE_DELETE:
				mbBusy = false;
				Toast.makeText(AppCloudDetaileActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				// On success the screen closes at once, and the overridden finish() returns
				// "delete" as the status.
				if (msg.arg1 == 1) {
					mStatus = "delete";
					finish();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature is requested before setContentView. setFeatureInt after
		// setContentView then fills that title with app_title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_detaile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// The status bar is white. On Android M and above, the light-status-bar flag turns its
			// icons dark so they stay visible.
			window.setStatusBarColor(0xFFFFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.app_title)).setText(R.string.cloud_detaile_title);

		mInfo = (ForumDataInfo) getIntent().getSerializableExtra("info");
		// Without a post there is nothing to show. finish() still sets RESULT_OK, but with no
		// extras because mInfo is null.
		if (mInfo == null) {
			finish();
			return;
		}
		// Content equal to "空" is treated like empty content, so the text view keeps its layout
		// default.
		if (!TextUtils.isEmpty(mInfo.mContent) && !"空".equals(mInfo.mContent)) {
			((TextView) findViewById(R.id.cloud_detaile_content)).setText(mInfo.mContent);
		}
		((TextView) findViewById(R.id.cloud_detaile_time)).setText(mInfo.mPubTime + "  " + mInfo.mCity);
		findViewById(R.id.cloud_detaile_play).setVisibility(mInfo.isVideo() ? View.VISIBLE : View.GONE);
		updateStatusView();

		findViewById(R.id.cloud_detaile_media).setOnClickListener(this);
		findViewById(R.id.cloud_detaile_status).setOnClickListener(this);
		findViewById(R.id.cloud_detaile_down).setOnClickListener(this);
		findViewById(R.id.cloud_detaile_del).setOnClickListener(this);
		showThumb();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is paused and any open dialog is dismissed whenever the activity leaves the
		// foreground.
		if (mPlayerView != null) {
			mPlayerView.pause();
		}
		if (mPopDialog != null && mPopDialog.isShowing()) {
			mPopDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayerView != null) {
			// The player exists only if play() was called at least once.
			mPlayerView.close();
		}
	}

	@Override
	public void finish() {
		Intent data = new Intent();
		if (mInfo != null) {
			data.putExtra("postid", mInfo.mID);
			data.putExtra("status", mStatus);
		}
		// The result is always RESULT_OK, even when nothing changed. Callers tell the cases apart
		// by the status extra, which is null when nothing changed.
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * The button offers the opposite of the current state. A post with status "private" shows the
	 * switch-to-public label; any other status shows switch-to-private.
	 */
	private void updateStatusView() {
		((TextView) findViewById(R.id.cloud_detaile_status)).setText("private".equals(mInfo.mPostStatus)
				? R.string.file_switch_public : R.string.file_switch_private);
	}

	private void showThumb() {
		// The memory cache is checked first, keyed by the local thumbnail path. A hit is shown
		// synchronously and no thread is started.
		Bitmap bitmap = ImageMemoryCache.get().getBitmapFromMemory(mInfo.getThumbPath());
		if (bitmap != null) {
			((ImageView) findViewById(R.id.cloud_detaile_thumb)).setImageBitmap(bitmap);
			return;
		}
		new Thread() {
			public void run() {
				Bitmap bmp;
				// A thumbnail file already on disk is decoded at 960 by 540. Otherwise the image
				// is downloaded and saved to that path, so the next visit reads it from disk.
				if (mInfo.isExistThumb()) {
					bmp = BitmapUtils.createPictureThumbnail(mInfo.getThumbPath(), 960, 540);
				} else {
					bmp = HttpUtils.getBitmap(mInfo.getThumbUrl());
					if (bmp != null) {
						String url = mInfo.getThumbUrl();
						// The image is saved as PNG when the last URL segment contains "PNG" in
						// any case: ".../a.png" becomes "A.PNG", which gives true. Other names
						// give false.
						BitmapUtils.saveBitmap(mInfo.getThumbPath(), bmp,
								url.substring(url.lastIndexOf("/") + 1).toUpperCase().contains("PNG"));
					}
				}
				// bmp is null when neither the disk nor the network gave an image; the thumbnail
				// view is then left as it is.
				if (bmp != null) {
					ImageMemoryCache.get().addBitmapToMemory(mInfo.getThumbPath(), bmp);
					mHandler.obtainMessage(HANDLE_THUMB, bmp).sendToTarget();
				}
			}
		}.start();
	}

	private void play() {
		// The player view is built and added to the video container only on the first play. Later
		// calls reuse it and only open the source again.
		if (mPlayerView == null) {
			mPlayerView = new VideoPlayerView(this);
			mPlayerView.initVideoView(true);
			mPlayerView.initCtrlView(true, false, false, true);
			ViewGroup videoLayout = (ViewGroup) findViewById(R.id.cloud_detaile_video);
			videoLayout.addView(mPlayerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			videoLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.cloud_detaile_play).setVisibility(View.GONE);
		}
		// MOV files and posts with mVideoDataType 1 open through downplayopen with the cache video
		// path. All others open by URL with an option string carrying the hardware-acceleration
		// preference and open_datamode=1.
		if (mInfo.isVideoMov() || mInfo.mVideoDataType == 1) {
			mPlayerView.downplayopen(mInfo.getDataUrl(), MainUtils.getCacheVideoPath(this), true);
		} else {
			mPlayerView.open(mInfo.getDataUrl(), "video_hwaccel=" + AppPreference.get().getHwaccel() + ";open_datamode=1");
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.app_back) {
			onBackPressed();
			return;
		}
		// Every action except back needs a network, so this check comes before the switch.
		if (!WiFiManager.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
			return;
		}
		switch (v.getId()) {
		case R.id.cloud_detaile_media:
			if (mInfo.isVideo()) {
				play();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, ImageBrowseActivity.class);
				intent.putExtra("url", mInfo.getDataUrl());
				startActivity(intent);
			}
			break;
		case R.id.cloud_detaile_status:
			showStatusDialog();
			break;
		case R.id.cloud_detaile_down:
			// A tap while a download is running is dropped. The HANDLE_DOWN case clears the flag
			// again.
			if (!mbBusy) {
				mbBusy = true;
				downFile();
			}
			break;
		case R.id.cloud_detaile_del:
			showDeleteDialog();
			break;
		}
	}

	private void showDialog(View view) {
		// The dialog is shown before setContentView replaces its content with the custom layout.
		mPopDialog = new AlertDialog.Builder(this).create();
		mPopDialog.show();
		mPopDialog.setContentView(view);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the input field in the status dialog bring up the
		// soft keyboard.
		mPopDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// dialog_bt1 only dismisses. Each caller wires dialog_bt2 to its own action after
		// showDialog returns, since mPopDialog is set here.
		view.findViewById(R.id.dialog_bt1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
			}
		});
	}

	/** 私密的公开到社区(可写一句话)，公开的设为私密 */
	private void showStatusDialog() {
		// True when the post is private now, so the dialog offers to publish it.
		final boolean bpublic = "private".equals(mInfo.mPostStatus);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_inputname, null);
		final EditText input = (EditText) view.findViewById(R.id.input_name);
		((TextView) view.findViewById(R.id.dialog_title)).setText(bpublic ? R.string.file_switch_public : R.string.file_switch_private);
		if (bpublic) {
			input.setHint(R.string.share_hint);
			if (!TextUtils.isEmpty(mInfo.mContent) && !"空".equals(mInfo.mContent)) {
				input.setText(mInfo.mContent);
			}
			((TextView) view.findViewById(R.id.dialog_msg)).setText(mInfo.mbVideo ? R.string.forum_fabuvideo : R.string.forum_fabupic);
		} else {
			input.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.dialog_msg)).setText(mInfo.mbVideo ? R.string.forum_canclefabupostvideo
					: R.string.forum_canclefabupostpic);
		}
		showDialog(view);
		view.findViewById(R.id.dialog_bt2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
				// Only publishing sends the typed text; switching to private sends empty content.
				setPrivateOrOpen(bpublic, bpublic ? input.getText().toString() : "");
			}
		});
	}

	private void showDeleteDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.message_dialog, null);
		((TextView) view.findViewById(R.id.dialog_msg)).setText(mInfo.mbVideo ? R.string.forum_delpostvideo : R.string.forum_delpostpic);
		showDialog(view);
		view.findViewById(R.id.dialog_bt2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.dismiss();
				deletePost();
			}
		});
	}

	/**
	 * Adds user name, token and post id to params, submits them, and returns {code, msg}. code
	 * stays "0" and msg the generic failure text unless the reply parses as JSON. A reply of 4
	 * characters or fewer is not parsed at all. For example, {"code":1,"msg":"ok"} gives
	 * {"1","ok"}. It blocks on network I/O, so it is called only from worker threads.
	 */
	private String[] post(String url, Map<String, String> params) {
		params.put("username", AppPreference.get().getUserName());
		params.put("usertoken", AppPreference.get().getUserToken());
		params.put("post_id", mInfo.mID);
		String result = HttpUtils.submitText(url, params);
		String code = "0";
		String msg = getString(R.string.forum_opt_failed);
		if (!TextUtils.isEmpty(result) && result.length() > 4) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// optInt yields 0 when "code" is missing, which callers read as failure. A missing
				// "msg" keeps the generic text.
				code = "" + jsonObj.optInt("code");
				msg = jsonObj.optString("msg", msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new String[] { code, msg };
	}

	private void setPrivateOrOpen(final boolean bpublic, final String content) {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("post_status", bpublic ? "publish" : "private");
				params.put("post_content", content);
				// obj carries the requested status so the handler can apply it, but only on
				// success.
				String[] ret = post("https://sns.cloudspace.example/api/new/update-post-status.php", params);
				Message msg = mHandler.obtainMessage(HANDLE_STATUS, "1".equals(ret[0]) ? 1 : 0, 0,
						bpublic ? "publish" : "private");
				msg.getData().putString("msg", ret[1]);
				msg.sendToTarget();
			}
		});
	}

	private void deletePost() {
		HttpUtils.sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Deleting needs only the common parameters that post() adds.
				String[] ret = post("https://sns.cloudspace.example/api/new/delete-post.php", new HashMap<String, String>());
				mHandler.obtainMessage(HANDLE_DELETE, "1".equals(ret[0]) ? 1 : 0, 0, ret[1]).sendToTarget();
			}
		});
	}

	private void downFile() {
		new Thread() {
			public void run() {
				String url = mInfo.getDataUrl();
				boolean bsuc = false;
				if (!TextUtils.isEmpty(url)) {
					// The file name is the last URL segment. A name that is empty, "." or ".."
					// becomes "down" plus the URL hash, so the path stays a file inside the media
					// folder; for example, ".../" gives "" and is replaced.
					String name = url.substring(url.lastIndexOf("/") + 1);
					if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
						name = "down" + url.hashCode();
					}
					File file = new File(MainUtils.MEDIA_FOLDER + File.separator + name);
					// A file of the same name is removed before downloading, so the download
					// starts from an empty target.
					if (file.exists()) {
						file.delete();
					}
					bsuc = HttpUtils.downFile(AppCloudDetaileActivity.this, url, file.getAbsolutePath());
				}
				// This is sent even when the URL is empty, so the busy flag is cleared after every
				// attempt.
				mHandler.obtainMessage(HANDLE_DOWN, bsuc ? 1 : 0, 0).sendToTarget();
			}
		}.start();
	}
}
