/*
 * Tests what one post row of the forum feeds does, on the newest-posts list shown by the forum
 * tab. latestFeed switches to that list and waits for a post; row scrolls to that post and returns
 * its laid-out view; shows checks that an ImageView holds the bitmap cached for a path; clickMenu
 * fires a popup menu item by its title. The first test covers images, avatar, media and comment
 * clicks, video play and rotation. The second covers share, like, follow and download, checking
 * both the row and the server's lists or the broadcasts sent.
 */
package com.britelix.ucam_phone.forum;

import static com.britelix.ucam_phone.forum.ForumTestSupport.login;
import static com.britelix.ucam_phone.forum.ForumTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.photo.ImageBrowseActivity;
import com.britelix.utils.ImageMemoryCache;
import com.britelix.utils.MainUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** What a post row in a feed offers (ForumDataListAdapter rows, handled by the feed pages). */
@RunWith(RobolectricTestRunner.class)
public class ForumPostRowTest {

	/**
	 * Returns only once the given post has arrived in the newest list.
	 */
	static ListView latestFeed(FragmentActivity activity, String postId) {
		activity.findViewById(R.id.forum_tab_uptodate).performClick();
		final ListView latest = activity.findViewById(R.id.uptodate_listview);
		waitUntil(() -> ForumViewTest.item(latest, postId) != null);
		return latest;
	}

	/**
	 * Finds the position by identity with the object item returns, scrolls there and lays out, so
	 * the view returned is that post's row. The post must be in the list, since the search loop
	 * stops only on a match.
	 */
	static View row(ListView list, String postId) {
		ForumDataInfo info = ForumViewTest.item(list, postId);
		int pos = 0;
		while (list.getAdapter().getItem(pos) != info) pos++;
		list.setSelection(pos);
		shadowOf(list).populateItems();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/**
	 * True only when the view holds a BitmapDrawable whose bitmap is the same object
	 * ImageMemoryCache holds for the path. This shows the image came through that cache, not
	 * merely that some image is shown.
	 */
	static boolean shows(View row, int id, String cachedPath) {
		Object d = ((ImageView) row.findViewById(id)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
				&& ((BitmapDrawable) d).getBitmap() == ImageMemoryCache.get().getBitmapFromMemory(cachedPath);
	}

	/**
	 * Reads the latest popup, so it must be called after the click that opened the menu. It
	 * matches the resource string against each title and calls the listener directly, and it
	 * throws AssertionError when no title matches.
	 */
	static void clickMenu(int title) {
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++) {
			MenuItem item = menu.getMenu().getItem(i);
			if (RuntimeEnvironment.getApplication().getString(title).equals(item.getTitle().toString())) {
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
				return;
			}
		}
		throw new AssertionError("no menu item");
	}

	@Test
	public void rowOpensSpacePictureCommentsAndPlaysVideo() throws Exception {
		login("test", "123456");
		FragmentActivity activity = ForumViewTest.startForumTab();
		final ListView latest = latestFeed(activity, "3");
		// the row's thumbnail and avatar come from the server through the adapter's loader thread
		final ForumDataInfo three = ForumViewTest.item(latest, "3");
		// The row is looked up again on each poll, so the check sees the child view as currently
		// laid out.
		waitUntil(() -> shows(row(latest, "3"), R.id.user_thum, three.getThumbPath())
				&& shows(row(latest, "3"), R.id.user_icon, three.getUserImagePath()));

		// The avatar opens the author's posts page with author 1002.
		row(latest, "3").findViewById(R.id.user_icon).performClick();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumUserPostsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("1002", it.getStringExtra("user_id"));

		// A tap on the media area of post 3 opens the image browser with the post's data URL.
		row(latest, "3").findViewById(R.id.user_forum_ll).performClick();
		it = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageBrowseActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(ForumViewTest.item(latest, "3").getDataUrl(), it.getStringExtra("url"));

		row(latest, "3").findViewById(R.id.user_post_ll).performClick();
		it = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumCommentsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("3", it.getStringExtra("post_id"));

		View video = row(latest, "8");
		// MediaInfo(5000, 0) registers a 5000 ms clip with no preparation delay for the video URL,
		// so the media player can accept that source when the row starts playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ForumViewTest.item(latest, "8").getDataUrl()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		video.findViewById(R.id.user_forum_ll).performClick();
		ForumDataListAdapter adapter = (ForumDataListAdapter) latest.getAdapter();
		// getPlayPosition is the adapter position of the playing item, here post 8.
		assertSame(ForumViewTest.item(latest, "8"), adapter.getItem(adapter.getPlayPosition()));
		shadowOf(latest).populateItems();
		View playing = row(latest, "8");
		assertEquals(View.VISIBLE, playing.findViewById(R.id.user_video_frame_ll).getVisibility());
		// The adapter's single player view is moved into the playing row's video container.
		assertSame(adapter.mPlayerView.getParent(), playing.findViewById(R.id.user_video_ll));

		// landscape: ForumView hides its tab row, the page moves the player full screen; portrait puts it back
		android.support.v4.app.Fragment tab = activity.getSupportFragmentManager().getFragments().get(0);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		tab.onConfigurationChanged(config);
		assertEquals(View.GONE, activity.findViewById(R.id.forum_tab_ll).getVisibility());
		assertSame(activity.findViewById(R.id.updatevideo_ll), adapter.mPlayerView.getParent());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		tab.onConfigurationChanged(config);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.forum_tab_ll).getVisibility());
		// Back in portrait, the player returns to post 8's row container, looked up again after
		// layout.
		assertSame(row(latest, "8").findViewById(R.id.user_video_ll), adapter.mPlayerView.getParent());
		adapter.stopPlay();
		// stopPlay clears the play position to -1.
		assertEquals(-1, adapter.getPlayPosition());
	}

	@Test
	public void rowSharesLikesFollowsAndDownloads() throws Exception {
		login("test", "123456");
		FragmentActivity activity = ForumViewTest.startForumTab();
		final ListView latest = latestFeed(activity, "3");

		row(latest, "3").findViewById(R.id.user_share).performClick();
		ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ShadowToast.reset();
		dialog.findViewById(R.id.share_wechat).performClick();
		// The share_wechat button only raises the forum_share_nowx toast here.
		assertEquals(activity.getString(R.string.forum_share_nowx), ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.share_more).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser; the send intent it wraps is stored under EXTRA_INTENT,
		// and its text must end with the post's share URL.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(ForumViewTest.item(latest, "3").mShareUrl));
		assertTrue(!dialog.isShowing());

		// like, then unlike: the row and the server agree
		final ForumDataInfo post = ForumViewTest.item(latest, "3");
		final int likes = post.mLikeNum;
		final boolean liked = "true".equals(post.is_like);
		row(latest, "3").findViewById(R.id.user_like_ll).performClick();
		// The row changes at once, before any server answer. For example, 5 likes not yet liked
		// become 6, and 5 already liked become 4.
		assertEquals(liked ? likes - 1 : likes + 1, post.mLikeNum);
		assertEquals(post.mLikeNum + "", ((TextView) row(latest, "3").findViewById(R.id.user_like_text)).getText());
		// The like list contains "1001" exactly when user 1001 has liked the post. Waiting for it
		// to differ from the start shows the request reached the server.
		waitUntil(() -> ForumTestSupport.call("like-list.php", "post_id", "3").contains("\"1001\"") != liked);
		row(latest, "3").findViewById(R.id.user_like_ll).performClick();
		assertEquals(likes, post.mLikeNum);
		waitUntil(() -> ForumTestSupport.call("like-list.php", "post_id", "3").contains("\"1001\"") == liked);

		// follow toggles the author: the row shows it, UPDATE_FORUMVIEW tells the following feed; then back again
		ForumDataInfo byAdmin = ForumViewTest.item(latest, "2");
		// Post 2's author is not followed at the start (0).
		assertEquals(0, byAdmin.mFollow);
		row(latest, "2").findViewById(R.id.user_opt_ll).performClick();
		waitUntil(() -> byAdmin.mFollow == 1);
		assertEquals(activity.getString(R.string.forum_follow_yes),
				((TextView) row(latest, "2").findViewById(R.id.user_opt)).getText().toString());
		Application app = RuntimeEnvironment.getApplication();
		// The shadow application records broadcasts, so the follow must have sent
		// ACTION_UPDATE_FORUMVIEW.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ForumView.ACTION_UPDATE_FORUMVIEW.equals(i.getAction())));
		row(latest, "2").findViewById(R.id.user_opt_ll).performClick();
		waitUntil(() -> byAdmin.mFollow == 0);

		// download to the album, with the UPDATE_PHOTO broadcast
		File file = new File(MainUtils.MEDIA_FOLDER, post.getDataUrl().substring(post.getDataUrl().lastIndexOf('/') + 1));
		file.delete();
		row(latest, "3").findViewById(R.id.user_extend_down).performClick();
		ShadowToast.reset();
		clickMenu(R.string.file_down);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.file_down_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(file.length() > 0);
		// The download must also announce the new file through the UPDATE_PHOTO broadcast.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.britelix.carcamera.ucam_phone.UPDATE_PHOTO".equals(i.getAction())));
	}
}
