/*
 * Shows a support web page in a WebView, chosen from the saved device mode once a background
 * connectivity check succeeds. onCreate sets up the custom title bar and the WebView, then starts
 * a worker thread. That thread never touches views itself: it hands the chosen URL to mHandler,
 * which loads it on the main thread, or it posts a toast and finish when the check fails.
 * getResources and attachBaseContext hold the font scale at 1 so the layout ignores the system
 * text size.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.AppPreference;
import com.britelix.utils.MainUtils;

public class AppTechnicalSupportActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;

	/**
	 * Message code the worker thread uses to ask mHandler to load the URL carried in msg.obj.
	 */
	private static final int HANDLE_LOAD_URL = 1;

	/**
	 * Built with no Looper argument, so it is bound to the thread creating the activity, the main
	 * thread, where WebView calls must run.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_LOAD_URL:
				String url = (String) msg.obj;
				mWebView.loadUrl(url);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// must be requested before setContentView
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_technicalsupport);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
		
		// onDestroy passes this same instance back to ActivityManager.finishActivity, so the two
		// calls are paired.
		ActivityManager.get().addActivity(this);
		
		findViewById(R.id.app_back).setOnClickListener(this);		
		findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);

		mWebView = (WebView) findViewById(R.id.suport_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSupportZoom(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Returning true after loadUrl keeps every followed link inside this WebView instead of
		// handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mWebView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView webview, String url) {
				super.onPageFinished(webview, url);
				// After each page finishes, this calls the page's autoplay function if it defines
				// one; the try/catch makes pages without it fail silently.
				webview.loadUrl("javascript:try{autoplay();}catch(e){}");
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
		});
		
		// check the connection off the UI thread, then load the page for the current device mode
		new Thread() {
			@Override
			public void run() {
				if (MainUtils.checkInternet("http://support.vendor.example/checkon.html")) {
					int id = AppPreference.get().getCurDeviceMode();
					// Only modes 1 and 2 pick a page; any other saved mode leaves the WebView
					// blank while the activity stays open.
					if(id == 1) {
						Message.obtain(mHandler, HANDLE_LOAD_URL, "http://support.vendor.example/help/dcamera/usb_technicalsupport.html").sendToTarget();
					}else if(id == 2) {
						Message.obtain(mHandler, HANDLE_LOAD_URL, "http://support.vendor.example/help/dcamera/wifi_technicalsupport.html").sendToTarget();
					}
				} else {
					// The toast and finish must run on the main thread, so they are posted to
					// mHandler rather than called from the worker.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AppTechnicalSupportActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			}
		}.start();
	}
	
	@Override
    public Resources getResources() {//字体设置不跟随系统变化
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // From API 26 attachBaseContext already fixes the scale, so here only older versions with
        // enlarged text, for example a fontScale of 1.3, are reset to 1.
        if (Build.VERSION.SDK_INT <= 25 && configuration.fontScale > 1) {
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // On newer versions the context is rebuilt with fontScale 1 before the activity attaches,
        // so every resource lookup sees the unscaled size.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        } else {
            super.attachBaseContext(newBase);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.get().finishActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.app_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

}
