/*
 * Robolectric tests of the cloud space screens as user 1002, over real HTTP to servers started
 * once per class. upload posts a private item by multipart and returns its id; userinfo and
 * cloudIds read the profile and the list straight from the servers. openCloud builds the activity
 * from that profile and waits until its grid holds as many items as the server lists. The tests
 * cover the quota line, batch delete, the detail screen's publish, download and delete with its
 * result sent back to the grid, and buying space down to the payment QR code.
 */
package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.britelix.ucam_phone.forum.ForumDataInfo;
import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.britelix.utils.MainUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** The cloud space of the seed's user "driver", with items the test uploads through the upload path */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppCloudSpaceActivityTest {
	/**
	 * The same token goes into AppPreference and into every upload, so the app and the direct
	 * calls act as one user.
	 */
	private static final String TOKEN = "tk1002f09a";

	@BeforeClass
	public static void startServers() {
		// Once per class, so uploads from earlier tests stay on the server.
		Servers.start();
	}

	@Before
	public void setUp() {
		// Set before each test, ahead of any activity that reads the user.
		AppPreference.get().setUserId("1002");
		AppPreference.get().setUserName("driver");
		AppPreference.get().setUserToken(TOKEN);
	}

	/** upload.php (multipart), a private item of the user; returns its post id */
	private static String upload(String name) throws Exception {
		// The nanoTime suffix makes a boundary that the part bodies do not contain.
		String b = "----b" + System.nanoTime();
		StringBuilder s = new StringBuilder();
		String[][] fields = { { "username", "driver" }, { "usertoken", TOKEN }, { "content", "空" }, { "city", "" },
				{ "post_status", "private" } };
		// Each field is one part: dash-dash and boundary, the header, a blank line, the value,
		// then CRLF.
		for (String[] f : fields) {
			s.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n")
					.append(f[1]).append("\r\n");
		}
		// The file part carries the ten bytes 0123456789, and the closing boundary ends with two
		// dashes; the download check later expects exactly these ten bytes.
		s.append("--").append(b).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name)
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n0123456789\r\n--").append(b).append("--\r\n");
		HttpURLConnection c = (HttpURLConnection) new URL("http://sns.forum.example/api/new/upload.php").openConnection();
		// setDoOutput makes the request a POST with this body.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		// The body stream is closed before the response is read.
		try (OutputStream out = c.getOutputStream()) {
			out.write(s.toString().getBytes(StandardCharsets.UTF_8));
		}
		// getString throws JSONException when the reply has no post_id.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("post_id");
	}

	private static JSONObject userinfo() throws Exception {
		return new JSONObject(HttpUtils.submitText("http://forum.example/api/new/userinfo.php",
				Collections.singletonMap("author_id", "1002")));
	}

	private static List<String> cloudIds() throws Exception {
		// First page of up to 20 items of type cloudspace.
		Map<String, String> p = new HashMap<String, String>();
		p.put("author_id", "1002");
		p.put("user_id", "1002");
		p.put("page", "1");
		p.put("number", "20");
		p.put("type", "cloudspace");
		JSONObject r = new JSONObject(HttpUtils.submitText("http://sns.cloudspace.example/api/new/post-user.php", p));
		List<String> ids = new ArrayList<String>();
		// The reply keys its items "0", "1" and so on; the loop stops at the first missing key, so
		// keys 0 to 2 give three ids.
		for (int i = 0; r.has("" + i); i++) ids.add(r.getJSONObject("" + i).getString("post_id"));
		return ids;
	}

	private AppCloudSpaceActivity openCloud() throws Exception {
		// The activity expects the profile as a ForumUserInfo in its "userinfo" extra.
		JSONObject u = userinfo();
		ForumUserInfo info = new ForumUserInfo();
		info.mUserID = "1002";
		info.mUserName = u.getString("author_name");
		info.mUsedSize = u.getString("current_size");
		info.mVolumeSize = u.getString("volume");
		AppCloudSpaceActivity cloud = Robolectric.buildActivity(AppCloudSpaceActivity.class,
				new Intent().putExtra("userinfo", info)).setup().get();
		// The grid loads after setup returns, so the test waits until its count matches the
		// server's list.
		int count = cloudIds().size();
		waitFor(() -> ((GridView) cloud.findViewById(R.id.cloud_gridview)).getAdapter().getCount() == count);
		return cloud;
	}

	/**
	 * Linear scan by post id; -1 when absent, so callers can assert removal.
	 */
	private static int position(GridView grid, String id) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (id.equals(((ForumDataInfo) grid.getAdapter().getItem(i)).mID)) return i;
		}
		return -1;
	}

	/** 资料里的总空间为 JSON null 时，配额按默认的 50M 显示 */
	@Test
	public void aNullVolumeShowsTheDefaultQuota() {
		ForumUserInfo info = new ForumUserInfo();
		info.mUserID = "1002";
		info.mUserName = "driver";
		info.mUsedSize = "0";
		// The string "null", as a JSON null reads when taken as text.
		info.mVolumeSize = "null";
		AppCloudSpaceActivity cloud = Robolectric.buildActivity(AppCloudSpaceActivity.class,
				new Intent().putExtra("userinfo", info)).create().get();
		// 50 * 1024 * 1024 is 52428800 bytes, the expected default quota.
		assertEquals("已使用:" + TabUserFragment.formatDataSize(0) + "/" + TabUserFragment.formatDataSize(50 * 1024 * 1024),
				((TextView) cloud.findViewById(R.id.user_used)).getText().toString());
	}

	/** 配额条、只有私密项的网格，编辑模式下选中两项批量删除 */
	@Test
	public void quotaGridAndBatchDelete() throws Exception {
		// Both uploads happen before the screen opens, so both are in the grid.
		String a = upload("a.mp4"), b = upload("b.mp4");
		JSONObject u = userinfo();
		AppCloudSpaceActivity cloud = openCloud();
		double used = u.getDouble("current_size"), size = u.getDouble("volume");
		assertEquals("已使用:" + TabUserFragment.formatDataSize(used) + "/" + TabUserFragment.formatDataSize(size),
				((TextView) cloud.findViewById(R.id.user_used)).getText().toString());
		// Percent used, truncated: 26214400 used of 52428800 gives 50.
		assertEquals((int) (used * 100 / size), ((ProgressBar) cloud.findViewById(R.id.user_used_progress)).getProgress());

		GridView grid = (GridView) cloud.findViewById(R.id.cloud_gridview);
		// only the private items, as many as the profile counts; the driver's public post 8 is not among them
		assertEquals(u.getInt("post_private_number"), grid.getAdapter().getCount());
		assertEquals(-1, position(grid, "8"));
		// After the menu click the item clicks below select items instead of opening them.
		cloud.findViewById(R.id.app_menu).performClick();
		grid.performItemClick(null, position(grid, a), 0);
		grid.performItemClick(null, position(grid, b), 0);
		cloud.findViewById(R.id.opt_video_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_bt2).performClick();
		// The grid is checked first, then the server list, so both the screen and the server must
		// drop the items.
		waitFor(() -> position(grid, a) < 0 && position(grid, b) < 0);
		waitFor(() -> !cloudIds().contains(a) && !cloudIds().contains(b));
	}

	/** 详情：公开、下载到相册、删除，返回的postid/status让网格去掉这一项 */
	@Test
	public void detailPublishesDownloadsAndDeletes() throws Exception {
		String id = upload("c.mp4");
		AppCloudSpaceActivity cloud = openCloud();
		GridView grid = (GridView) cloud.findViewById(R.id.cloud_gridview);
		grid.performItemClick(null, position(grid, id), 0);
		// Opening an item starts the detail screen for a result, with request code 1.
		ShadowActivity.IntentForResult open = shadowOf(cloud).getNextStartedActivityForResult();
		assertEquals(1, open.requestCode);
		AppCloudDetaileActivity detail = Robolectric.buildActivity(AppCloudDetaileActivity.class, open.intent).setup().get();
		// A 160 px width tells the server's thumbnail apart from the placeholder.
		waitFor(() -> ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.cloud_detaile_thumb)).getDrawable())
				.getBitmap().getWidth() == 160); // the server's thumbnail, not the placeholder

		detail.findViewById(R.id.cloud_detaile_media).performClick(); // a video plays in place
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cloud_detaile_video).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.cloud_detaile_play).getVisibility());

		// Cleared so an older toast cannot end the wait below.
		ShadowToast.reset();
		detail.findViewById(R.id.cloud_detaile_status).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_bt2).performClick();
		waitFor(() -> "已公开".equals(ShadowToast.getTextOfLatestToast()));

		new File(MainUtils.MEDIA_FOLDER).mkdirs();
		detail.findViewById(R.id.cloud_detaile_down).performClick();
		waitFor(() -> detail.getString(R.string.file_down_successful).equals(ShadowToast.getTextOfLatestToast()));
		// The file named from the post id and upload name holds the ten bytes that upload sent.
		assertTrue(new File(MainUtils.MEDIA_FOLDER, "upload_" + id + "_c.mp4").length() == 10);

		detail.findViewById(R.id.cloud_detaile_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_bt2).performClick();
		// Deleting finishes the detail screen, and only then are the server list and the result
		// checked.
		waitFor(() -> detail.isFinishing());
		assertFalse(cloudIds().contains(id));
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals(id, result.getStringExtra("postid"));
		assertEquals("delete", result.getStringExtra("status"));
		// The two activities were built apart, so the detail's result is handed to the cloud
		// screen by hand; its grid then drops the item.
		shadowOf(cloud).receiveResult(open.intent, Activity.RESULT_OK, result);
		assertEquals(-1, position(grid, id));
	}

	/** 扩容：volume.php的套餐，默认选最后一个；没装微信走NATIVE，服务器答未支付的订单，支付页显示code_url的二维码 */
	@Test
	public void buyingSpaceOpensTheNativePayQrCode() throws Exception {
		AppCloudUpdateSpaceActivity buy = Robolectric.buildActivity(AppCloudUpdateSpaceActivity.class,
				new Intent().putExtra("userid", "1002")).setup().get();
		GridView goods = (GridView) buy.findViewById(R.id.cloud_buy_goods_grid);
		// The wait needs both plans loaded, both rows drawn, and the last one selected as the
		// default.
		waitFor(() -> goods.getAdapter().getCount() == 2 && goods.getChildCount() == 2
				&& goods.getChildAt(1).findViewById(R.id.cloud_item_frame).isSelected());
		assertEquals(View.VISIBLE, goods.getChildAt(1).findViewById(R.id.volume_recommend).getVisibility());
		assertEquals("5.0G", ((TextView) goods.getChildAt(1).findViewById(R.id.volume_size)).getText().toString());
		waitFor(() -> "无".equals(((TextView) buy.findViewById(R.id.cloud_cur_pay)).getText().toString()));

		ShadowToast.reset();
		buy.findViewById(R.id.cloud_buy_submit).performClick();
		// peek leaves the intent in place so the next line can take it.
		waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
		Intent pay = shadowOf(buy).getNextStartedActivity();
		String url = pay.getStringExtra("code_url");
		// code_url must carry the expected payment link prefix.
		assertTrue(url.startsWith("weixin://wxpay/bizpayurl?pr="));
		waitFor(() -> "请用微信扫码支付".equals(ShadowToast.getTextOfLatestToast()));

		AppCloudPayActivity qr = Robolectric.buildActivity(AppCloudPayActivity.class, pay).setup().get();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.cloud_pay_qrcode)).getDrawable()).getBitmap();
		// The bitmap's ARGB pixels feed the decoder; PURE_BARCODE tells it the image holds only
		// the code.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());

		// 未支付：套餐不变
		assertEquals("" + (50 * 1024 * 1024), userinfo().getString("volume"));
	}
}
