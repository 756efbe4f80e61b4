package com.britelix.ucam_phone.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.britelix.ucam_phone.R;
import com.britelix.utils.HttpUtils;

/**
 * 图片浏览: one picture full screen, from extra "url" (fetched) or "path" (a local file). A tap closes it.
 */
public class ImageBrowseActivity extends Activity implements View.OnClickListener {

	private static final int MSG_BITMAP = 1;

	private ImageView mImageView;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_BITMAP && !isFinishing()) {
				showBitmap((Bitmap) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_browse);
		mImageView = (ImageView) findViewById(R.id.image_browse_view);
		mImageView.setOnClickListener(this);

		String path = getIntent().getStringExtra("path");
		final String url = getIntent().getStringExtra("url");
		if (!TextUtils.isEmpty(path)) {
			showBitmap(BitmapFactory.decodeFile(path));
		} else {
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = HttpUtils.getBitmap(url);
					mHandler.obtainMessage(MSG_BITMAP, bitmap).sendToTarget();
				}
			});
		}
	}

	private void showBitmap(Bitmap bitmap) {
		findViewById(R.id.image_browse_loading).setVisibility(View.GONE);
		if (bitmap == null) {
			Toast.makeText(this, R.string.prompt_download_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		mImageView.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
