/*
 * Hosts TabUserFragment in a plain FragmentActivity as user 1001. setUp also creates an unread
 * notice through the like API, then waits until the profile name is filled. The tests fetch
 * userinfo.php themselves and compare its fields with the fragment's views. They also check the
 * order of the rows, where each click leads, and how a scanned QR result is handled. Rows are
 * found by the title string id stored as each row's tag.
 */
package com.britelix.ucam_phone;

import static com.britelix.ucam_phone.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britelix.ucam_phone.forum.ForumUserInfo;
import com.britelix.ucam_phone.forum.ForumUserInfoActivity;
import com.britelix.ucam_phone.forum.ForumUsersActivity;
import com.britelix.ucam_phone.forum.ForumWorksActivity;
import com.britelix.utils.AppPreference;
import com.britelix.utils.HttpUtils;
import com.google.zxing.client.android.CaptureActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** TabUserFragment hosted in a plain FragmentActivity, logged in as the seed's test user */
@RunWith(RobolectricTestRunner.class)
public class TabUserFragmentTest {
	/**
	 * These three fields are rebuilt by setUp for every test.
	 */
	private FragmentActivity mActivity;
	private TabUserFragment mFragment;
	private View mView;

	@BeforeClass
	public static void startServers() {
		Servers.start();
	}

	private String text(int id) {
		return ((TextView) mView.findViewById(id)).getText().toString();
	}

	@Before
	public void setUp() throws Exception {
		AppPreference.get().setUserId("1001");
		AppPreference.get().setUserName("test");
		AppPreference.get().setUserToken("tk1001b2e8");
		AppPreference.get().setGpCamVersion("SICA47E750_190629");
		// driver likes the test user's post 6 (a toggle): an unread notice for the badge
		Map<String, String> like = new HashMap<String, String>();
		like.put("post_id", "6");
		like.put("user_id", "1002");
		// Posts the like up to twice and stops once the reply's code is 1. If the first call
		// toggles an existing like off, the second puts it back. The loop body is empty because
		// the request in the condition does the work.
		for (int i = 0; i < 2 && new JSONObject(HttpUtils.submitText("http://sns.forum.example/api/new/like.php", like))
				.getInt("code") != 1; i++) {
		}
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		mFragment = new TabUserFragment();
		// commitNow attaches the fragment at once, so getView() below is not null.
		mActivity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
		mView = mFragment.getView();
		// The profile arrives later from the server, and a non-empty name shows it has been
		// applied.
		waitFor(() -> text(R.id.user_name).length() > 0);
	}

	/** a downloaded thumbnail, not the placeholder */
	private boolean isThumb(int id) {
		// The shadow reports the resource a drawable was built from, so anything other than the
		// placeholder id counts as a downloaded image.
		return shadowOf(thumb(id)).getCreatedFromResId() != R.drawable.ic_me_image_default;
	}

	private Bitmap thumb(int id) {
		// Assumes the ImageView holds a BitmapDrawable. The cast fails otherwise.
		return ((BitmapDrawable) ((ImageView) mView.findViewById(id)).getDrawable()).getBitmap();
	}

	private View row(int title) {
		LinearLayout rows = (LinearLayout) mView.findViewById(R.id.user_sv_ll);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Integer.equals on a null or foreign tag is false, so untagged rows are skipped, and
			// the method returns null when no row matches.
			if (Integer.valueOf(title).equals(rows.getChildAt(i).getTag())) return rows.getChildAt(i);
		}
		return null;
	}

	/** 资料和数量来自userinfo.php，消息数显示为角标，商城行来自shop.php，云空间最新三张缩略图 */
	@Test
	public void profileCountsShopsBadgeAndCloudThumbnails() throws Exception {
		// The expected values are read from the server, not written into the test.
		JSONObject user = new JSONObject(HttpUtils.submitText("http://forum.example/api/new/userinfo.php",
				Collections.singletonMap("author_id", "1001")));
		assertEquals(user.getString("author_name"), text(R.id.user_name));
		assertEquals("" + user.getInt("post_public_number"), text(R.id.user_postnum));
		assertEquals("" + user.getInt("follower_number"), text(R.id.user_followernum));
		assertEquals("" + user.getInt("following_number"), text(R.id.user_followingnum));
		assertEquals("" + user.getInt("like_number"), text(R.id.user_likenum));
		// The cloud count is shown with spaces and parentheses, so 3 becomes " (3) ".
		assertEquals(" (" + user.getInt("post_private_number") + ") ", text(R.id.user_cloundnum));
		TextView badge = (TextView) row(R.string.forum_user_xxtx).findViewById(R.id.info);
		// Guards against a vacuous check: the like posted in setUp must have produced at least one
		// notice.
		assertTrue(user.getInt("tips_number") > 0);
		assertEquals("" + user.getInt("tips_number"), badge.getText().toString());
		// A badge is drawn as a background behind the count.
		assertNotNull(badge.getBackground());

		LinearLayout rows = (LinearLayout) mView.findViewById(R.id.user_sv_ll);
		// The shop rows arrive after the fixed ones and are inserted at the top, which is why six
		// rows must exist before the first two titles are read.
		waitFor(() -> rows.getChildCount() == 6);
		assertEquals("官方商城", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("配件专区", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText().toString());

		// 切到“我的”页时取云空间的缩略图
		mActivity.getSupportFragmentManager().beginTransaction().hide(mFragment).commitNow();
		mActivity.getSupportFragmentManager().beginTransaction().show(mFragment).commitNow();
		waitFor(() -> isThumb(R.id.user_phote_1) && isThumb(R.id.user_phote_2));
	}

	private Intent clickOpens(View v, Class<?> screen) {
		v.performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees the screen
		// opened by this click.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** 每个数量和每一行打开各自的页面 */
	@Test
	public void countsAndRowsOpenTheirScreens() {
		ForumUserInfo user = (ForumUserInfo) clickOpens(mView.findViewById(R.id.user_icon), ForumUserInfoActivity.class)
				.getSerializableExtra("user");
		assertEquals("1001", user.mUserID);
		// Also builds the profile screen from the passed user, which fails the test if that screen
		// cannot start with it.
		Robolectric.buildActivity(ForumUserInfoActivity.class, new Intent().putExtra("user", user)).setup();
		// Type codes: posts 0 and likes 1 for ForumWorksActivity, and followers 0, following 1 and
		// notices 2 for ForumUsersActivity.
		assertEquals(0, clickOpens(mView.findViewById(R.id.user_postnum_ll), ForumWorksActivity.class).getIntExtra("type", -1));
		assertEquals(1, clickOpens(mView.findViewById(R.id.user_likenum_ll), ForumWorksActivity.class).getIntExtra("type", -1));
		assertEquals(0, clickOpens(mView.findViewById(R.id.user_followernum_ll), ForumUsersActivity.class).getIntExtra("type", -1));
		assertEquals(1, clickOpens(mView.findViewById(R.id.user_followingnum_ll), ForumUsersActivity.class).getIntExtra("type", -1));
		assertEquals(2, clickOpens(row(R.string.forum_user_xxtx), ForumUsersActivity.class).getIntExtra("type", -1));
		assertEquals("1001", ((ForumUserInfo) clickOpens(mView.findViewById(R.id.user_clound_ll), AppCloudSpaceActivity.class)
				.getSerializableExtra("userinfo")).mUserID);
		clickOpens(row(R.string.main_tab_photo), TabPhotoActivity.class);
		// The support row's viewtype follows the chosen device mode, so mode 2 must give viewtype
		// 2.
		AppPreference.get().setCurDeviceMode(2);
		assertEquals(2, clickOpens(row(R.string.forum_user_jszc), AppWebViewActivity.class).getIntExtra("viewtype", 0));
		clickOpens(row(R.string.app_about), AppActivity.class);
	}

	/** 扫描论坛的qr-auth.php二维码授权网页登录；别的二维码提示无法识别 */
	@Test
	public void scannedForumQrCodeAuthorisesWebLogin() throws Exception {
		mView.findViewById(R.id.qrcode_search).performClick();
		// The scanner is started for a result, so the intent is read from the for-result queue.
		ShadowActivity.IntentForResult scan = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		ShadowToast.reset();
		// receiveResult sends the result back through the activity to the fragment that asked for
		// it.
		shadowOf(mActivity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("text", "http://forum.example/api/ucam/qr-auth.php?sid=42"));
		waitFor(() -> "网页登录已授权".equals(ShadowToast.getTextOfLatestToast()));

		// Calls the fragment directly with code 2002. The path is the same but the host differs,
		// which must give the unrecognised-code toast.
		mFragment.onActivityResult(2002, Activity.RESULT_OK, new Intent().putExtra("text", "http://evil.example/api/ucam/qr-auth.php"));
		// Lets the toast posted to the main looper appear before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(mActivity.getString(R.string.client_qrcodeerror), ShadowToast.getTextOfLatestToast());
	}
}
