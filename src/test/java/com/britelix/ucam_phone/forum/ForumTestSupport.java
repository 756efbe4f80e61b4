package com.britelix.ucam_phone.forum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;

import org.json.JSONObject;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared by the forum tests: the stand-in servers, a logged-in seed account, waiting for the app's pool and Handler. */
class ForumTestSupport {
	static final String API = "http://sns.forum.example/api/new/";

	/** Starts the stand-in servers and logs in through login.php, as LoginActivity stores the answer. */
	static void login(String name, String password) throws Exception {
		stubs.Servers.start();
		JSONObject r = new JSONObject(call("login.php", "username", name, "password", password));
		AppPreference.get().setUserId(r.getString("user_id"));
		AppPreference.get().setUserName(r.getString("user_name"));
		AppPreference.get().setUserToken(r.getString("user_token"));
	}

	static String call(String api, String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put(kv[i], kv[i + 1]);
		}
		return HttpUtils.submitText(API + api, p);
	}

	/** Runs the main looper until the condition holds (the app's network work runs on HttpUtils.sThreadPool). */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
