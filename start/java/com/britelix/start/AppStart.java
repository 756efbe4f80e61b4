package com.britelix.start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.britelix.ucam_phone.service.DeviceService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric, its host here. It starts the stand-in servers, creates
 * MainApplication from the manifest, does what Android would do for the app (creates the DeviceService that the
 * application starts and hands its binder to the activity that binds it; grants nothing), starts the launcher
 * activity of the manifest, follows the activities it opens, and prints what each screen shows.
 * With -Dstart.user=NAME -Dstart.password=PASS it types them into the login screen and presses login.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		stubs.Servers.start();
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		idle(1);

		// Android creates the service that MainApplication starts, and binds it for whoever asks
		Intent started = shadowApp.getNextStartedService();
		Service service = Robolectric.buildService(DeviceService.class, started).create().startCommand(0, 1).get();
		System.out.println("[start] DeviceService created: " + started);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class), service.onBind(started));

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		activity = show(activity);
		String user = System.getProperty("start.user"), pass = System.getProperty("start.password");
		if (user != null && !user.isEmpty() && pass != null && activity.getClass().getSimpleName().equals("LoginActivity")) {
			EditText[] fields = editTexts(activity.getWindow().getDecorView());
			fields[0].setText(user);
			fields[1].setText(pass);
			View login = find(activity.getWindow().getDecorView(), "登录");
			System.out.println("[start] logging in as " + user);
			login.performClick();
			idle(3);
			show(activity);
		}
	}

	/** prints the screen, then follows the activities it started until none is left */
	private Activity show(Activity activity) {
		while (true) {
			idle(2);
			print(activity);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) return activity;
			try {
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				System.out.println("[start] " + activity.getClass().getSimpleName() + " opens " + c.getSimpleName());
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, next).setup();
				activity = controller.get();
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void print(Activity activity) {
		System.out.println("[screen] " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
		if (!activity.isFinishing()) print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String text = null;
		if (v instanceof EditText) text = "[" + ((EditText) v).getText() + "|" + ((EditText) v).getHint() + "]";
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = ((TextView) v).getText().toString();
		else if (v instanceof ImageView && v.getContentDescription() != null) text = "(" + v.getContentDescription() + ")";
		if (text != null) System.out.println(indent + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
		}
	}

	private static EditText[] editTexts(View root) {
		java.util.List<EditText> list = new java.util.ArrayList<>();
		collect(root, list);
		return list.toArray(new EditText[0]);
	}

	private static void collect(View v, java.util.List<EditText> list) {
		if (v instanceof EditText) list.add((EditText) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), list);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
