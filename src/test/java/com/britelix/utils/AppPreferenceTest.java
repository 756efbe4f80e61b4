/*
 * Checks AppPreference login fields, which live in the SharedPreferences file "ucam_preference"
 * and can be written before initUCamPreference. It also checks that a logged-out or never-set user
 * id reads as "", and that hwaccel, set as a boolean, reads back as 1 or 0.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application keeps the app's own application class from running, so nothing calls
 * initUCamPreference before the test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppPreferenceTest {

	/** 登录信息在 initUCamPreference 之前写入, 保存在 SharedPreferences, 之后读出的是同一份 */
	@Test
	public void loginBeforeInitIsKeptAfterInit() {
		Context context = RuntimeEnvironment.getApplication();
		AppPreference.get().setUserId("17");
		AppPreference.get().setUserName("test");
		AppPreference.get().setUserToken("tok");

		// Reading the file directly proves the value is stored before init runs.
		SharedPreferences sp = context.getSharedPreferences("ucam_preference", Context.MODE_PRIVATE);
		assertEquals("17", sp.getString("user_id", null));

		// Init must read the saved values back, not reset them.
		AppPreference.initUCamPreference(context);
		assertEquals("17", AppPreference.get().getUserId());
		assertEquals("test", AppPreference.get().getUserName());
		assertEquals("tok", AppPreference.get().getUserToken());
	}

	/** 未登录和退出登录 (AppActivity 写入 null) 后 getUserId 是 "" */
	@Test
	public void userIdIsEmptyWhenLoggedOut() {
		// Nothing has been set yet, so this is the never-logged-in case.
		assertEquals("", AppPreference.get().getUserId());
		AppPreference.get().setUserId("17");
		AppPreference.get().setUserId(null);
		assertEquals("", AppPreference.get().getUserId());
	}

	/** setHwaccel 接受 boolean, getHwaccel 给播放参数用的 1/0 */
	@Test
	public void hwaccelIsStoredAsBooleanAndReadAsInt() {
		// Unset hwaccel reads as 0.
		assertEquals(0, AppPreference.get().getHwaccel());
		AppPreference.get().setHwaccel(true);
		assertEquals(1, AppPreference.get().getHwaccel());
		AppPreference.get().setHwaccel(false);
		assertEquals(0, AppPreference.get().getHwaccel());
	}
}
