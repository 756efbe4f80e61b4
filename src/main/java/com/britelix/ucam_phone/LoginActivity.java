/*
 * Signs the user in. Name and password go to the login endpoint on a pool thread, and a JSON reply
 * with code 1 stores user id, name, token and image in AppPreference. The outcome reaches
 * mHandler, which either opens the main tab screen and closes this one, or shows the server's
 * message. mbLogining is set before the request and cleared by the handler, so repeated taps start
 * one request. A LOGIN_ACTION_FINISH broadcast closes this screen from elsewhere.
 */
package com.britelix.ucam_phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.WiFiManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录：用户名和密码提交到论坛服务器，保存用户信息后进入主界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * A broadcast with this action makes the screen finish. The receiver is registered in onCreate
	 * and unregistered in onDestroy.
	 */
	public static final String LOGIN_ACTION_FINISH = "com.britelix.carcamera.LOGIN_ACTION_FINISH";
	private static final int HANDLE_LOGIN_OK = 1;
	private static final int HANDLE_LOGIN_FAILED = 2;

	private EditText mNameView, mPasswordView;
	private boolean mbLogining = false;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared on both outcomes so a failed login can be retried.
			mbLogining = false;
			if (msg.what == HANDLE_LOGIN_OK) {
				// 主界面按类名打开
				Intent intent = new Intent();
				intent.setClassName(LoginActivity.this, "com.britelix.ucam_phone.MainTabActivity");
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOGIN_ACTION_FINISH.equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(0xFFFFFFFF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
		mNameView = (EditText) findViewById(R.id.login_name);
		mPasswordView = (EditText) findViewById(R.id.login_password);
		// The last saved user name is prefilled; the password field starts empty.
		mNameView.setText(AppPreference.get().getUserName());
		findViewById(R.id.login_submit).setOnClickListener(this);
		findViewById(R.id.login_licence).setOnClickListener(this);

		// This must stay paired with unregisterReceiver in onDestroy, which throws if the receiver
		// was never registered.
		registerReceiver(mReceiver, new IntentFilter(LOGIN_ACTION_FINISH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_licence: {
			Intent intent = new Intent();
			intent.setClass(this, AppWebViewActivity.class);
			intent.putExtra("viewtype", 4);
			startActivity(intent);
		}
			break;
		case R.id.login_submit:
			// The name is trimmed, but the password is sent exactly as typed.
			final String name = mNameView.getText().toString().trim();
			final String password = mPasswordView.getText().toString();
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
				break;
			}
			if (!WiFiManager.isNetworkAvailable(this)) {
				Toast.makeText(this, R.string.user_not_connected_net, Toast.LENGTH_SHORT).show();
				break;
			}
			// A tap while a login is running is ignored. The flag is set on the UI thread before
			// the worker starts, so a second tap cannot slip in.
			if (mbLogining) {
				break;
			}
			mbLogining = true;
			HttpUtils.sThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					login(name, password);
				}
			});
			break;
		}
	}

	/**
	 * Runs on the pool thread and blocks on the request. Views are touched only through mHandler.
	 */
	private void login(String name, String password) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", name);
		map.put("password", password);
		String result = HttpUtils.submitText("https://sns.forum.example/api/new/login.php", map);
		String msg = getString(R.string.login_failed);
		int code = 0;
		// A reply of 4 characters or fewer counts as failure without parsing. msg keeps the
		// default login-failed text unless the reply carries "msg".
		if (!TextUtils.isEmpty(result) && result.length() > 4) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				code = jsonObj.optInt("code");
				msg = jsonObj.optString("msg", msg);
				if (code == 1) {
					// user_id, user_name and user_token are required: getString throws when one is
					// missing, and the catch turns the result into a failure. user_img may be
					// absent.
					AppPreference.get().setUserId(jsonObj.getString("user_id"));
					AppPreference.get().setUserName(jsonObj.getString("user_name"));
					AppPreference.get().setUserToken(jsonObj.getString("user_token"));
					AppPreference.get().setUserImg(jsonObj.optString("user_img"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				code = 0;
			}
		}
		// The message code picks the handler's branch, and obj carries the text for the failure
		// toast.
		Message message = mHandler.obtainMessage(code == 1 ? HANDLE_LOGIN_OK : HANDLE_LOGIN_FAILED, msg);
		mHandler.sendMessage(message);
	}
}
