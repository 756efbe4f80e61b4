package com.britelix.ucam_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.britelix.ucam_phone.service.DeviceService;
import com.britelix.ucam_phone.service.DeviceServiceTest;
import com.britelix.utils.AppPreference;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** The app from its launcher, as the start command runs it: MainApplication, DeviceService created and bound. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {
	private Application mApp;
	private DeviceService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mService = startApp();
	}

	@After
	public void tearDown() throws InterruptedException {
		// the service holds the camera discovery port: the next test's service needs it
		mService.onDestroy();
		DeviceServiceTest.endConnectThreads();
	}

	/** what Android does for the app: creates the service MainApplication started and binds it for MainTabActivity */
	public static DeviceService startApp() {
		Servers.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent started = shadowOf(app).getNextStartedService();
		DeviceService service = Robolectric.buildService(DeviceService.class, started).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(started));
		return service;
	}

	/** A logged-in user as LoginActivity leaves it (seed account test) */
	public static void login() {
		AppPreference.get().setUserId("1001");
		AppPreference.get().setUserName("test");
		AppPreference.get().setUserToken("tk1001b2e8");
	}

	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/**
	 * runs the main looper, its clock keeping pace with real time, until done (the app's threads work meanwhile; a
	 * faster clock would let DeviceService's 12 s camera watchdog fire while the camera still reports every 2 s)
	 */
	public static void waitFor(BooleanSupplier done) throws Exception {
		waitFor(done::getAsBoolean, 20000);
	}

	/** the same, failing after millis of real time */
	public static void waitFor(Callable<Boolean> done, long millis) throws Exception {
		long last = System.currentTimeMillis(), end = last + millis;
		while (!done.call()) {
			assertTrue("timed out", last < end);
			Thread.sleep(5);
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	@Test
	public void notLoggedInOpensLoginAndCloses() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, main.getService());
	}

	@Test
	public void tabsSwitchAndBackTwiceExits() throws Exception {
		login();
		ActivityController<MainTabActivity> c = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = c.get();
		// no device chosen yet: the device tab first
		assertTrue(main.findViewById(R.id.tab_device).isSelected());
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragement_device).isHidden());
		assertNotNull(main.findViewById(R.id.device_begin_selectview));

		main.findViewById(R.id.tab_forum).performClick();
		idle(300);
		assertTrue(main.findViewById(R.id.tab_forum).isSelected());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragement_device).isHidden());
		assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragement_forum).isHidden());
		assertTrue(main.findViewById(R.id.fragement_forum).isShown());
		// the forum's first page, with the stand-in's recommended posts
		waitFor(() -> ((ListView) main.findViewById(R.id.recommend_listview)).getAdapter().getCount() > 0);
		assertTrue(main.findViewById(R.id.recommend_listview).isShown());

		main.findViewById(R.id.tab_user).performClick();
		idle(300);
		assertTrue(main.findViewById(R.id.tab_user).isSelected());
		assertFalse(main.findViewById(R.id.tab_forum).isSelected());
		assertTrue(main.findViewById(R.id.fragement_user).isShown());
		assertFalse(main.findViewById(R.id.fragement_forum).isShown());
		// the user's own page: the profile the stand-in holds for the seed account
		waitFor(() -> !((TextView) main.findViewById(R.id.user_name)).getText().toString().isEmpty());
		assertTrue(main.findViewById(R.id.user_name).isShown());

		main.onBackPressed();
		assertEquals(main.getString(R.string.prompt_exit_twotimes), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void serviceIsBoundItsUpdateCheckRunsAndTheCityIsStored() throws Exception {
		login();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals(mService, main.getService());
		// the app update check runs 7 s after binding: the stand-in server has a newer version
		String hasUpdate = main.getString(R.string.app_has_update);
		waitFor(() -> ShadowToast.showedToast(hasUpdate));

		// AMap location is started; the city it reports is stored
		Field f = MainTabActivity.class.getDeclaredField("mLocationClient");
		f.setAccessible(true);
		AMapLocationClient client = (AMapLocationClient) f.get(main);
		assertTrue(client.isStarted());
		AMapLocation location = new AMapLocation("test");
		location.setCity("深圳市");
		find(client, AMapLocationListener.class, new IdentityHashMap<>(), 0).onLocationChanged(location);
		assertEquals("深圳市", AppPreference.get().getUserCity());
	}

	/** the listener the activity handed to the AMap client, wherever the SDK keeps it */
	private static <T> T find(Object o, Class<T> type, IdentityHashMap<Object, Boolean> seen, int depth) throws Exception {
		if (o == null || depth > 4 || seen.put(o, true) != null) return null;
		if (type.isInstance(o)) return type.cast(o);
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) {
				T t = find(e, type, seen, depth + 1);
				if (t != null) return t;
			}
			return null;
		}
		if (o.getClass().getName().matches("(java|android|sun|jdk)\\..*")) return null;
		for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType().isPrimitive() || java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !f.trySetAccessible()) continue;
				T t = find(f.get(o), type, seen, depth + 1);
				if (t != null) return t;
			}
		}
		return null;
	}
}
