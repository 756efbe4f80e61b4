package com.britelix.ucam_phone.forum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.BitmapUtils;

/**
 * 个人资料：显示自己的头像、名字、ID和各项数量(extra "user")
 */
public class ForumUserInfoActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_userinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xFFFFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		findViewById(R.id.app_back).setOnClickListener(this);
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_info);

		ForumUserInfo user = (ForumUserInfo) getIntent().getSerializableExtra("user");
		if (user == null) {
			finish();
			return;
		}
		Bitmap bitmap = BitmapUtils.createPictureThumbnail(user.getUserImagePath(), 128, 128);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.user_icon)).setImageBitmap(bitmap);
		}
		((TextView) findViewById(R.id.user_name)).setText(user.mUserName);
		((TextView) findViewById(R.id.user_id)).setText(getString(R.string.forum_user_id) + ": " + user.mUserID);
		((TextView) findViewById(R.id.user_postnum)).setText("" + user.mWorksNum);
		((TextView) findViewById(R.id.user_likenum)).setText("" + user.mLikeNum);
		((TextView) findViewById(R.id.user_followernum)).setText("" + user.mFollowerNum);
		((TextView) findViewById(R.id.user_followingnum)).setText("" + user.mFollowingNum);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.app_back) {
			onBackPressed();
		}
	}
}
