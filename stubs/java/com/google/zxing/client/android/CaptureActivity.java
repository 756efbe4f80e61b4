package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Stand-in for the zxing Android client's CaptureActivity, which no served artifact holds.
 * The scanning is done by the served zxing-android-embedded scanner (com.journeyapps.barcodescanner);
 * this activity only hands the first scanned text back to the caller in the extra "text"
 * (TabUserFragment request 2002, UCamPreviewFrame request 2001).
 */
public class CaptureActivity extends Activity {
	private DecoratedBarcodeView mScannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_capture);
		mScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		mScannerView.decodeSingle(new BarcodeCallback() {
			@Override
			public void barcodeResult(BarcodeResult result) {
				Intent data = new Intent();
				data.putExtra("text", result.getText());
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mScannerView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mScannerView.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
