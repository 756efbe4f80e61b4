package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The stand-in camera connected as the preview connects it (setStreamingIp, GPCamConnectToDevice on
 * 8081, SetGPCamSetDownloadPath); the screens then talk to it from their own code. Its replies come
 * on the camera's thread, so the tests wait, running the main looper with the clock.
 * The file browsers' tests run in a Robolectric class loader of their own (their Config names
 * OWN_CAMERA), so their camera keeps its card: the settings tests format the card of theirs.
 * There they run on a plain Application: MainApplication loads the native UCam library, which one
 * class loader of a JVM holds already.
 */
public abstract class GPCamFileTestBase {
	static final String OWN_CAMERA = "generalplus.com.GPCamLib";

	protected CamWrapper mCam;
	protected Application mApp;

	@Before
	public void connectCamera() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		new File(MainUtils.MEDIA_FOLDER).mkdirs(); // MainApplication makes it at start
		mCam = CamWrapper.getComWrapperInstance();
		if (mCam.GPCamGetStatus() != 2) {
			String ip = InetAddress.getByName("sns.vendor.example").getHostAddress();
			mCam.setStreamingIp(ip);
			mCam.GPCamConnectToDevice(ip, 8081);
			waitFor(() -> mCam.GPCamGetStatus() == 2);
		}
		mCam.SetGPCamSetDownloadPath(MainUtils.getCacheVideoPath(mApp));
	}

	/** Starts a screen the way the preview's files button does; the camera answers at once. */
	protected <T extends Activity> ActivityController<T> startScreen(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup();
	}

	/** Runs the main looper, its clock keeping pace with the real one, until cond holds. */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long last = System.currentTimeMillis(), end = last + 40000;
		while (!cond.call()) {
			assertTrue("timed out", last < end);
			Thread.sleep(5);
			long now = System.currentTimeMillis();
			ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
			last = now;
		}
	}

	protected static int position(GPCamFileListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (((GPCamFileListItem) adapter.getItem(i)).mName.equals(name))
				return i;
		return -1;
	}

	/**
	 * The camera lists its files again (as when a screen opens) into the open screen, after the
	 * commands sent before; returns the new entry of the file name.
	 */
	protected GPCamFileListItem relisted(GPCamFileListAdapter adapter, String name) throws Exception {
		Object old = adapter.getItem(position(adapter, name));
		mCam.GPCamSendGetFullFileList();
		waitFor(() -> position(adapter, name) >= 0 && adapter.getItem(position(adapter, name)) != old);
		return (GPCamFileListItem) adapter.getItem(position(adapter, name));
	}

	/** A plain video no other test needs (the camera keeps its files from test to test). */
	protected static String spareVideo(GPCamFileListAdapter adapter) {
		return position(adapter, "MOVI0002.avi") >= 0 ? "MOVI0002.avi" : "MOVI0001.avi";
	}

	/** Long-press menu of a list row: 0 open, 1 download, 2 delete, 3 lock (videos). */
	protected static void contextMenu(ListView list, int position, int item) throws Exception {
		list.setSelection(position);
		ShadowLooper.idleMainLooper();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(row);
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	/** The OK button (dialog_bt2) of the screen's message_dialog. */
	protected static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.dialog_bt2).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	protected boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(mApp).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	/** The camera goes away: its link (here a socket the test holds) is dropped by the far end. */
	protected void loseCamera() throws Exception {
		String ip = InetAddress.getByName("sns.vendor.example").getHostAddress();
		try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getByName(ip))) {
			mCam.GPCamConnectToDevice(ip, far.getLocalPort());
			far.accept().close();
		}
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
