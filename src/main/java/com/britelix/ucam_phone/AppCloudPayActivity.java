/*
 * Shows a payment QR code. ZXing encodes the code_url extra into a 480-pixel square bitmap, which
 * goes into the image view. Without the extra the activity closes at once. If encoding fails, the
 * image view keeps its layout default.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 微信扫码支付：把支付链接code_url画成二维码
 */
public class AppCloudPayActivity extends Activity implements View.OnClickListener {
	private static final int QRCODE_SIZE = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_pay);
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
		((TextView) findViewById(R.id.app_title)).setText(R.string.cloud_pay_title);

		String codeUrl = getIntent().getStringExtra("code_url");
		if (TextUtils.isEmpty(codeUrl)) {
			finish();
			return;
		}
		Bitmap bitmap = createQRCode(codeUrl, QRCODE_SIZE);
		if (bitmap != null) {
			((ImageView) findViewById(R.id.cloud_pay_qrcode)).setImageBitmap(bitmap);
		}
	}

	/**
	 * Turns ZXing's BitMatrix into a bitmap pixel by pixel: set modules become black and all
	 * others white. Width and height are read back from the matrix rather than taken from size. It
	 * returns null when encoding throws WriterException, so callers must check the result.
	 */
	public static Bitmap createQRCode(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major index: pixel (x, y) sits at y*width+x, so x=3, y=2 in a 480-wide
					// matrix lands at 963.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The stride equals width because the rows are packed with no padding between them.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.app_back) {
			onBackPressed();
		}
	}
}
