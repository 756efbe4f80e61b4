/*
 * Calls the app's own update, download and reachability code against the HTTP servers started once
 * for the class. AppUtils and HttpUtils fetch update metadata, files and JSON, and MainUtils
 * checks the MD5 of what was downloaded and whether pages answer. In each case the metadata a
 * server returns decides what the next call downloads and checks.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.britelix.utils.AppUtils;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The first commit's update and reachability code against the stand-in servers, in the app's host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServersAppTest {

	@BeforeClass
	public static void startServers() {
		// Servers must be running before any request in this class, so start is called once here
		// for all tests.
		Servers.start();
	}

	@Test
	public void phoneAppInfoGetsTheServedUpdateAndItsMd5Matches() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The info must be non-null with usedurl set and a version code above the one this build
		// reports, so an update is offered.
		AppUtils.UpdateInfo info = AppUtils.getPhoneAppInfo(context);
		assertNotNull(info);
		assertTrue(info.usedurl);
		assertTrue(info.vercode > MainUtils.getVersionCode(context));
		String path = MainUtils.getUpdatePath(context) + File.separator + info.filename;
		// The file name from the update info decides where the file lands in the update folder.
		// The next check compares its MD5 with the one the server sent.
		assertTrue(HttpUtils.downFile(context, info.downurl, path));
		assertTrue(MainUtils.checkMd5(path, info.md5));
		// the text file AppUtils falls back to names the same file
		AppUtils.UpdateInfo text = AppUtils.getAppInfoFromUrl(context, "http://up.update-server.example/update/ucamera/checknew/ucamphone.html");
		// Both sources must agree field by field, so a fallback to the text form offers the same
		// file.
		assertEquals(info.vercode, text.vercode);
		assertEquals(info.filename, text.filename);
		assertEquals(info.md5, text.md5);
		assertEquals(info.downurl, text.downurl);
	}

	@Test
	public void checkInternetSeesCheckonOnBothHosts() {
		assertTrue(MainUtils.checkInternet("http://sns.vendor.example/checkon.html"));
		assertTrue(MainUtils.checkInternet("http://support.vendor.example/checkon.html"));
		// A path the server lacks yields false even though the host answers.
		assertFalse(MainUtils.checkInternet("http://support.vendor.example/missing.html"));
	}

	@Test
	public void httpsNamesAnswerThroughHttpUtils() throws Exception {
		// AppCloudUpdateSpaceActivity's plans, over https with the build's certificate
		JSONObject plans = new JSONObject(HttpUtils.submitText("https://sns.example/api/2020/volume.php", new HashMap<String, String>()));
		// Only the JSON shape is checked: a "data" array with at least one plan.
		assertTrue(plans.getJSONArray("data").length() > 0);
	}

	@Test
	public void firmwareOfA4247FDeviceDownloadsWithItsMd5() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<String, String> map = new HashMap<String, String>();
		map.put("root_id", "4247F00A1");
		map.put("version", "SICA47E750_190629");
		// The firmware answer gives the new version name, its URL and its MD5, and the version
		// name becomes the file name in the cache's gpcamver folder.
		JSONObject fw = new JSONObject(HttpUtils.submitText("http://update.example/api/new/update.php", map));
		String path = MainUtils.getCachePath(context) + "/gpcamver/" + fw.getString("new_version");
		assertTrue(HttpUtils.downFile(context, fw.getString("url"), path));
		assertTrue(MainUtils.checkMd5(path, fw.getString("md5")));
		// The avatar URL from a user profile must load as a non-null bitmap through
		// HttpUtils.getBitmap.
		assertNotNull(HttpUtils.getBitmap(new JSONObject(HttpUtils.submitText("http://sns.forum.example/api/new/userinfo.php",
				java.util.Collections.singletonMap("author_id", "2331"))).getString("author_avatar")));
	}
}
