/*
 * Publishes through ShareDialog and PersonalSpaceDialog against the forum server reached by
 * ForumTestSupport.call, then checks the server's lists rather than the screen. upload writes a
 * small JPEG, loads it into the dialog, types the content, presses publish and waits for the
 * result toast. It then finds the post in the user's "works" or "cloudspace" list and cuts its
 * post_id out of the raw JSON text. A login must come first, because upload reads the user id from
 * AppPreference.
 */
package com.britelix.ucam_phone.forum;

import static com.britelix.ucam_phone.forum.ForumTestSupport.call;
import static com.britelix.ucam_phone.forum.ForumTestSupport.login;
import static com.britelix.ucam_phone.forum.ForumTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.britelix.ucam_phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** File mode of ShareDialog (publish) and PersonalSpaceDialog (private), and the admin's row menu on what was published. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

	/** Uploads a new picture through the dialog, as TabPhotoFrame opens it; returns the new post's id. */
	static String upload(Activity activity, ShareDialog dialog, String content) throws Exception {
		// nanoTime in the name keeps two uploads in one test from writing the same cache file.
		File file = new File(activity.getCacheDir(), "share_" + System.nanoTime() + ".jpg");
		Bitmap bmp = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		dialog.setCancelable(false);
		dialog.initImageDialog(file.getPath());
		dialog.show();
		((EditText) dialog.findViewById(R.id.share_content)).setText(content);
		// Clearing earlier toasts makes the wait below end only on the toast this publish raises.
		ShadowToast.reset();
		dialog.findViewById(R.id.share_publish).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text becomes the failure message, so a refused publish shows the server's
		// answer. The stale-token case counts on this AssertionError.
		assertFalse(ShadowToast.getTextOfLatestToast(), dialog.isShowing());
		String me = com.britelix.utils.AppPreference.get().getUserId();
		// PersonalSpaceDialog is passed where a ShareDialog is expected, so it is a subclass. The
		// check picks which list holds its posts.
		String type = dialog instanceof PersonalSpaceDialog ? "cloudspace" : "works";
		String works = call("post-user.php", "author_id", me, "user_id", me, "page", "1", "number", "20", "type", type);
		int at = works.indexOf(content);
		// The response is the failure message, so a missing post shows what the server did list.
		assertTrue(works, at > 0);
		String before = works.substring(0, at);
		// "\"post_id\":\"" is 11 characters. For ...\"post_id\":\"42\",\"content\":\"X\"..., the
		// cut starts at 42\",\"content... and the next line keeps 42. This relies on post_id
		// coming before the content inside each post.
		before = before.substring(before.lastIndexOf("\"post_id\":\"") + 11);
		return before.substring(0, before.indexOf('"'));
	}

	@Test
	public void publishGoesToTheFeedsPrivateOnlyToTheCloud() throws Exception {
		login("test", "123456");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The timestamp makes the content unique, so contains() cannot match a post from an
		// earlier run.
		String content = "分享" + System.nanoTime();
		upload(activity, new ShareDialog(activity), content);
		assertTrue(call("post.php", "page", "1", "number", "20", "type", "new", "user_id", "1001").contains(content));

		String secret = "私密" + System.nanoTime();
		upload(activity, new PersonalSpaceDialog(activity), secret);
		// A private upload must stay out of the public "new" feed.
		assertFalse(call("post.php", "page", "1", "number", "20", "type", "new", "user_id", "1001").contains(secret));

		// a stale token: the server refuses, the dialog stays open for another try
		com.britelix.utils.AppPreference.get().setUserToken("stale");
		ShareDialog dialog = new ShareDialog(activity);
		// Here the AssertionError from upload is the expected outcome. Falling out of the try
		// means the server accepted the post.
		try {
			upload(activity, dialog, "refused");
		} catch (AssertionError expected) {
			assertTrue(dialog.isShowing());
			// The publish button must be enabled again so the user can retry.
			assertTrue(dialog.findViewById(R.id.share_publish).isEnabled());
			return;
		}
		throw new AssertionError("upload with a stale token was accepted");
	}

	@Test
	public void adminRecommendsCancelsAndDeletes() throws Exception {
		login("admin", "admin888");
		FragmentActivity activity = ForumViewTest.startForumTab();
		String content = "管理" + System.nanoTime();
		String id = upload(activity, new ShareDialog(activity), content);

		final ListView latest = ForumPostRowTest.latestFeed(activity, "3");
		((ForumUptodateView) activity.findViewById(R.id.forum_uptodate)).onRefresh(null);
		waitUntil(() -> ForumViewTest.item(latest, id) != null);
		// This opens the row's menu; clickMenu then picks the recommend entry.
		ForumPostRowTest.row(latest, id).findViewById(R.id.user_extend_down).performClick();
		ForumPostRowTest.clickMenu(R.string.forum_main_tuijian);
		// Waits on the server's "commend" list, not on the UI.
		waitUntil(() -> call("post.php", "page", "1", "number", "20", "type", "commend", "user_id", "80").contains(content));

		activity.findViewById(R.id.forum_tab_recommend).performClick();
		final ListView recommend = activity.findViewById(R.id.recommend_listview);
		waitUntil(() -> ForumViewTest.item(recommend, id) != null);
		ForumPostRowTest.row(recommend, id).findViewById(R.id.user_extend_down).performClick();
		ForumPostRowTest.clickMenu(R.string.forum_main_quxiaotuijian);
		// Cancelling a recommendation removes the row from the recommend list itself.
		waitUntil(() -> ForumViewTest.item(recommend, id) == null);
		assertFalse(call("post.php", "page", "1", "number", "20", "type", "commend", "user_id", "80").contains(content));

		activity.findViewById(R.id.forum_tab_uptodate).performClick();
		// Same menu on the latest tab, this time to delete the post.
		ForumPostRowTest.row(latest, id).findViewById(R.id.user_extend_down).performClick();
		ForumPostRowTest.clickMenu(R.string.file_delete);
		waitUntil(() -> ForumViewTest.item(latest, id) == null);
		assertFalse(call("post.php", "page", "1", "number", "20", "type", "new", "user_id", "80").contains(content));
	}
}
