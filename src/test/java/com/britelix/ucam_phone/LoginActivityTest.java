/*
 * Drives LoginActivity through its form. submit fills the name and password, clicks submit, and
 * waits until the activity either finishes or shows a toast. When a toast text is expected, it
 * also checks that the page stayed open. waitFor alternates short real sleeps with advancing the
 * main looper, so that work done on other threads and posted back to the main thread is delivered.
 * TabUserFragmentTest uses the same waitFor.
 */
package com.britelix.ucam_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.britelix.utils.AppPreference;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@BeforeClass
	public static void startServers() {
		// Runs once for the class, before any activity is built.
		Servers.start();
	}

	/** runs the main looper (and its clock) until done, while the pool threads work */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Runs at most 500 rounds of 10 ms sleep plus 10 ms of looper clock, which is about 5 s
		// real time. If done is still false after that, the assertTrue below fails.
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		assertTrue(done.call());
	}

	private LoginActivity submit(String name, String password, String expectToast) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_name)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// Clearing first stops a toast left by an earlier submit, such as the wrong-password one,
		// from ending the next wait at once.
		ShadowToast.reset();
		login.findViewById(R.id.login_submit).performClick();
		// Either outcome ends the wait: a successful login closes the page, and a refusal shows a
		// message.
		waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		if (expectToast != null) {
			assertEquals(expectToast, ShadowToast.getTextOfLatestToast());
			// A refused login must leave the user on the login page.
			assertFalse(login.isFinishing());
		}
		return login;
	}

	/** 登录成功：保存id、用户名、token和头像，打开主界面并关闭自己 */
	@Test
	public void loginStoresTheAccountAndOpensTheMainTabs() throws Exception {
		// A null expectToast skips the toast checks, so the caller asserts the success itself.
		LoginActivity login = submit("test", "123456", null);
		assertTrue(login.isFinishing());
		assertEquals("1001", AppPreference.get().getUserId());
		assertEquals("test", AppPreference.get().getUserName());
		assertEquals("tk1001b2e8", AppPreference.get().getUserToken());
		// The stored avatar is an HTML img fragment whose src points at the forum host.
		assertTrue(AppPreference.get().getUserImg().startsWith("<img src=\"http://sns.forum.example/"));
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals("com.britelix.ucam_phone.MainTabActivity", next.getComponent().getClassName());
	}

	/** 密码错误和空输入都留在登录页，显示服务器或表单的提示 */
	@Test
	public void wrongPasswordOrEmptyFieldStaysWithTheMessage() throws Exception {
		submit("test", "bad", "用户名或密码错误");
		// The refused attempt must not leave a token behind.
		assertEquals("", AppPreference.get().getUserToken());
		// An empty password is stopped with the form's own prompt.
		submit("test", "", "请输入用户名和密码");
	}

	/** 主界面发出的登录完成广播关闭登录页；用户协议页从登录页打开 */
	@Test
	public void finishBroadcastClosesAndLicenceOpens() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_licence).performClick();
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(AppWebViewActivity.class.getName(), web.getComponent().getClassName());
		// Viewtype 4 is the agreement page, /ddyhxy.html in AppWebViewActivityTest's list.
		assertEquals(4, web.getIntExtra("viewtype", 0));
		login.sendBroadcast(new Intent("com.britelix.carcamera.LOGIN_ACTION_FINISH"));
		// The receiver runs on the main looper, so the broadcast only takes effect once the looper
		// is idled.
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
	}
}
