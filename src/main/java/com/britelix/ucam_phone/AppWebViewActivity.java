/*
 * Shows one of six remote web pages in a WebView, picked by the integer extra "viewtype" (1 to 6)
 * from the launching intent. onCreate sets up the custom title bar, a white status bar and the
 * WebView settings, and picks the title from the view type. It then starts a worker thread that
 * checks connectivity. When connected, the thread sends the page address to mHandler, which loads
 * it on the UI thread; when not, it shows a toast and finishes. getResources and attachBaseContext
 * keep text at font scale 1 whatever the system setting is.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.britelix.utils.ActivityManager;
import com.britelix.utils.MainUtils;

public class AppWebViewActivity extends Activity implements View.OnClickListener{

    /**
     * Message code whose obj holds the page address to load.
     */
    private static final int HANDLE_LOAD_URL = 1;

    private int mViewType = 0;
    private WebView mWebView;

    /**
     * Created when the activity is built on the main thread, so it binds to the main looper and
     * handleMessage touches mWebView there; the worker thread below only sends it messages and
     * never calls the WebView itself.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg)
        {
            if (msg.what == HANDLE_LOAD_URL) {
                String url = (String)msg.obj;
                mWebView.loadUrl(url);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  // 屏幕未开始构建前必须的申请
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_technicalsupport);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.app_title);
        // Registered before either early finish below, so the finishActivity call in onDestroy
        // balances it even when the intent checks close the screen.
        ActivityManager.get().addActivity(this);

        // 主题延伸到状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared
            // for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M the light-status-bar flag turns the status icons dark so they
                // stay visible on the white bar.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        findViewById(R.id.app_back).setOnClickListener(this);
        // INVISIBLE hides the shared title's menu button but keeps its space in the layout.
        findViewById(R.id.app_menu).setVisibility(View.INVISIBLE);
        mWebView = findViewById(R.id.suport_webview);

        // 设置Web
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);   // 宽度自适应
        webSettings.setAllowFileAccess(true);   // 允许访问文件
        webSettings.setSupportZoom(true);       // 支持放大缩小
        webSettings.setLoadWithOverviewMode(true);   // 缩小内容以适应屏幕
        // Every load skips the cache and fetches from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The link is loaded into this same WebView and true is returned, so navigation
                // stays inside the activity instead of going to an outside browser.
                mWebView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The try/catch inside the script means a page with no autoplay function raises no
                // script error.
                view.loadUrl("javascript:try{autoplay();}catch(e){}");  // 加载完成后尝试自动播放
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);

            }
        });

        Intent intent = getIntent();
        if (intent == null) {
            this.finish();
            return;
        }

        // A missing extra reads as 0, which closes the screen at once.
        mViewType = intent.getIntExtra("viewtype", 0);
        if (mViewType == 0) {
            this.finish();
            return;
        }

        // 标题
        switch(mViewType) {
            // Types 1 and 2 share one title string; a value outside 1 to 6 leaves the layout's own
            // title.
            case 1:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 2:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_user_jszc);
                break;
            case 3:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.cloud_user_xiyi);
                break;
            case 4:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.prompt_xukexieyi);
                break;
            case 5:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.prompt_yingshizhengce);
                break;
            case 6:
                ((TextView) findViewById(R.id.app_title)).setText(R.string.forum_head_wzcx);
                break;
        }


        // Connectivity is checked on a worker thread, off the UI thread; mViewType is set before
        // start(), so the thread sees its final value.
        new Thread() {
            public void run() {
                if (MainUtils.checkInternet("http://sns.vendor.example/checkon.html") == true) {
                    // Each type maps to one fixed address; Message.obtain takes a pooled message
                    // and sendToTarget hands it to mHandler for loading. A type outside 1 to 6
                    // sends nothing and the WebView stays empty.
                    switch(mViewType) {
                        case 1:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/help/dcamera/usb_technicalsupport.html").sendToTarget();
                            break;
                        case 2:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/help/dcamera/wifi_technicalsupport.html").sendToTarget();
                            break;
                        case 3:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/help/dcamera/cloud_agreement.html").sendToTarget();
                            break;
                        case 4:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/ddyhxy.html").sendToTarget();
                            break;
                        case 5:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/ddyszc.html").sendToTarget();
                            break;
                        case 6:
                            Message.obtain(mHandler, HANDLE_LOAD_URL, "http://sns.vendor.example/help/emergency_service.html").sendToTarget();
                            break;
                    }
                }
                else {
                    // Posted to the main looper because the toast and finish() belong on the UI
                    // thread.
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(AppWebViewActivity.this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
                            AppWebViewActivity.this.finish();
                        }
                    });
                }
            }
        }.start();
    }


    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Up to API 25 the scale is clamped by editing the configuration in place each time
        // resources are asked for: a system scale of 1.3 becomes 1, while 0.85 is left as it is.
        if (Build.VERSION.SDK_INT <= 25) {
            if (configuration.fontScale > 1) {
                configuration.fontScale = 1;
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
        return resources;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Above API 25 the base context is swapped for one built with fontScale 1, so every scale
        // is forced to 1, smaller ones such as 0.85 included.
        if (Build.VERSION.SDK_INT > 25) {
            Configuration configuration = newBase.getResources().getConfiguration();
            configuration.fontScale = 1;
            super.attachBaseContext(newBase.createConfigurationContext(configuration));
        }
        else {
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
        if (v.getId() == R.id.app_back) {
            // The title bar's back button acts like the system back key.
            onBackPressed();
        }
    }


}
