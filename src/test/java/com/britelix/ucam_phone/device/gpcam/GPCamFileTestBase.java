package com.britelix.ucam_phone.device.gpcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.britelix.ucam_phone.MainTabActivityTest;
import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabPhotoActivity;
import com.britelix.utils.MainUtils;

import generalplus.com.GPCamLib.CamWrapper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The stand-in camera connected as the preview connects it (setStreamingIp, GPCamConnectToDevice on
 * 8081, SetGPCamSetDownloadPath); the screens then talk to it from their own code. Its replies come
 * on the camera's thread, so the tests wait, running the main looper with the clock.
 * The file browsers' tests run in a Robolectric class loader of their own (their Config names
 * OWN_CAMERA), so their camera keeps its card: the settings tests format the card of theirs.
 * There they run on a plain Application: MainApplication loads the native UCam library, which one
 * class loader of a JVM holds already.
 * The jobs both file browsers do alike (lock, delete, a lost camera, the album menu) are tested here, for each.
 */
public abstract class GPCamFileTestBase {
	static final String OWN_CAMERA = "generalplus.com.GPCamLib";

	protected CamWrapper mCam;
	protected Application mApp;
	/** The open screen's file list and its adapter, set by open(). */
	protected ListView mList;
	protected GPCamFileListAdapter mAdapter;

	/** Opens the screen under test and waits until it lists the camera's files. */
	protected abstract void open() throws Exception;

	/** The screen that open() opened. */
	protected abstract Activity screen();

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
		MainTabActivityTest.waitFor(cond, 40000);
	}

	protected GPCamFileListItem item(String name) {
		return (GPCamFileListItem) mAdapter.getItem(position(mAdapter, name));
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

	@Test
	public void unlocksAndLocks() throws Exception {
		open();
		contextMenu(mList, position(mAdapter, "LOCK0003.avi"), 3);
		assertFalse(item("LOCK0003.avi").isProtected());
		assertFalse(relisted(mAdapter, "LOCK0003.avi").isProtected());
		contextMenu(mList, position(mAdapter, "LOCK0003.avi"), 3);
		assertTrue(relisted(mAdapter, "LOCK0003.avi").isProtected());
	}

	@Test
	public void deletesUnlockedFilesOnly() throws Exception {
		open();
		contextMenu(mList, position(mAdapter, "LOCK0003.avi"), 2);
		assertEquals(screen().getString(R.string.gpcam_play_nodel), ShadowToast.getTextOfLatestToast());
		int count = mAdapter.getCount();
		String name = spareVideo(mAdapter);
		contextMenu(mList, position(mAdapter, name), 2);
		confirm();
		assertEquals(-1, position(mAdapter, name));
		relisted(mAdapter, "LOCK0003.avi");
		waitFor(() -> mAdapter.getCount() == count - 1);
		assertEquals(-1, position(mAdapter, name));
	}

	@Test
	public void lostConnectionClosesScreen() throws Exception {
		open();
		loseCamera();
		waitFor(screen()::isFinishing);
		assertNotEquals(2, mCam.GPCamGetStatus());
	}

	@Test
	public void menuOpensAlbum() throws Exception {
		open();
		screen().findViewById(R.id.app_menu).performClick();
		assertEquals(TabPhotoActivity.class.getName(), shadowOf(screen()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen().isFinishing());
	}
}
