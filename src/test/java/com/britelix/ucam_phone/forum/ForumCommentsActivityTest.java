/*
 * Drives the post detail screen for post 6 under Robolectric against the forum HTTP API, logging
 * in as the seed account in each test. The helpers read a TextView's text, find a comment row by
 * its text, switch the post's status through its popup menu, and check whether the newest-posts
 * feed lists post 6. The first test covers likers, like and unlike, adding and deleting a comment,
 * the private/public switch, and the result intent. The second test checks that a comment refused
 * for a bad token stays in the edit box. The third opens the older comment page.
 */
package com.britelix.ucam_phone.forum;

import static com.britelix.ucam_phone.forum.ForumTestSupport.login;
import static com.britelix.ucam_phone.forum.ForumTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;
import com.britelix.utils.AppPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Post detail (ForumCommentsActivity) and its older twin ForumCommentPageActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForumCommentsActivityTest {

	/**
	 * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
	 * is absent.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the adapter position of the first comment whose mContent equals the text exactly, or
	 * -1 when none does. Every adapter item must be a ForumCommentInfo.
	 */
	static int commentRow(ListView list, String content) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (content.equals(((ForumCommentInfo) list.getAdapter().getItem(i)).mContent)) return i;
		}
		return -1;
	}

	/** The menu item, then the toast that follows the post's new status. */
	static void switchStatus(Activity activity, int item) {
		// Clearing old toasts makes the wait below end only on a toast raised after this switch.
		ShadowToast.reset();
		// The extend button opens the popup that clickMenu then reads as the latest popup menu.
		activity.findViewById(R.id.user_extend_down).performClick();
		ForumPostRowTest.clickMenu(item);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	static boolean feedWithout6() {
		// Only the first page of 20 newest posts, as seen by user 1001, is searched. The check is
		// a plain text search of the raw JSON for post_id 6, and it is true when that text is
		// absent.
		return ForumTestSupport.call("post.php", "page", "1", "number", "20", "type", "new", "user_id", "1001")
				.indexOf("\"post_id\":\"6\"") < 0;
	}

	@Test
	public void likeLikersCommentPrivateAndResult() throws Exception {
		login("test", "123456");
		final ForumCommentsActivity activity = Robolectric.buildActivity(ForumCommentsActivity.class,
				new Intent().putExtra("post_id", "6")).setup().get();
		// The user name is filled only once the detail has loaded from the server, so later checks
		// run on loaded data.
		waitUntil(() -> text(activity, R.id.user_name).length() > 0);
		assertEquals("周末出游", text(activity, R.id.user_context));
		final GridView likers = activity.findViewById(R.id.user_likegridview);
		waitUntil(() -> likers.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.user_comment_like_ll).getVisibility());
		ForumUserInfo liker = (ForumUserInfo) likers.getAdapter().getItem(0);
		// populateItems lays out the grid's children, so getChildAt(0) exists; the avatar click
		// must start a page carrying the first liker's id.
		shadowOf(likers).populateItems();
		likers.getChildAt(0).findViewById(R.id.like_user_icon).performClick();
		assertEquals(liker.mUserID, shadowOf(activity).getNextStartedActivity().getStringExtra("user_id"));

		// like and unlike: the count follows the server's answer
		final int likes = Integer.parseInt(text(activity, R.id.user_like_text));
		activity.findViewById(R.id.user_like_ll).performClick();
		waitUntil(() -> Integer.parseInt(text(activity, R.id.user_like_text)) != likes);
		activity.findViewById(R.id.user_like_ll).performClick();
		waitUntil(() -> Integer.parseInt(text(activity, R.id.user_like_text)) == likes);

		// add a comment, then delete it from its row
		final ListView comments = activity.findViewById(R.id.user_comment_listview);
		waitUntil(() -> comments.getAdapter().getCount() > 0);
		// nanoTime makes the text unique, so commentRow cannot match a comment left over from an
		// earlier run.
		final String mine = "评论" + System.nanoTime();
		((EditText) activity.findViewById(R.id.user_comment_edit)).setText(mine);
		activity.findViewById(R.id.user_comment_send).performClick();
		waitUntil(() -> commentRow(comments, mine) >= 0);
		int pos = commentRow(comments, mine);
		shadowOf(comments).populateItems();
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible position.
		View del = comments.getChildAt(pos - comments.getFirstVisiblePosition()).findViewById(R.id.user_comment_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		// The seeded comment's row must hide its delete button while the new comment shows one.
		assertEquals(View.GONE, comments.getChildAt(commentRow(comments, "风景不错")).findViewById(R.id.user_comment_del).getVisibility());
		del.performClick();
		waitUntil(() -> commentRow(comments, mine) < 0);
		// The server's first 100 comments must no longer contain the deleted text.
		assertTrue(!ForumTestSupport.call("comment-data.php", "post_id", "6", "page", "1", "number", "100").contains(mine));

		// own post: make it private, and the result says so; then public again
		try {
			switchStatus(activity, R.string.file_switch_private);
			assertTrue(feedWithout6());
			// the post opened again reads its status from the server
			final ForumCommentsActivity again = Robolectric.buildActivity(ForumCommentsActivity.class,
					new Intent().putExtra("post_id", "6")).setup().get();
			waitUntil(() -> text(again, R.id.user_name).length() > 0);
			again.finish();
			// A second detail opened on the same post must report the private status it read from
			// the server in its result.
			assertEquals("private", shadowOf(again).getResultIntent().getStringExtra("status"));
		} finally {
			switchStatus(activity, R.string.file_switch_public);
		}
		assertFalse(feedWithout6());
		activity.finish();
		// After the like was toggled twice and the status restored, the result carries postid 6,
		// status publish and like false.
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("6", result.getStringExtra("postid"));
		assertEquals("publish", result.getStringExtra("status"));
		assertEquals("false", result.getStringExtra("like"));
	}

	/** A comment the server refuses (a stale session) is put back into the box, and the refusal is told. */
	@Test
	public void aRefusedCommentIsKept() throws Exception {
		login("test", "123456");
		final ForumCommentsActivity activity = Robolectric.buildActivity(ForumCommentsActivity.class,
				new Intent().putExtra("post_id", "6")).setup().get();
		waitUntil(() -> text(activity, R.id.user_name).length() > 0);
		// Replacing the stored token after the page has loaded makes the next authenticated
		// request, the comment, be refused.
		AppPreference.get().setUserToken("expired");
		ShadowToast.reset();
		EditText edit = activity.findViewById(R.id.user_comment_edit);
		edit.setText("评论被拒");
		activity.findViewById(R.id.user_comment_send).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast must carry the expired-login message.
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		// The refused text must still be in the box.
		assertEquals("评论被拒", edit.getText().toString());
	}

	@Test
	public void olderCommentPageOpensWithAPostId() throws Exception {
		login("test", "123456");
		final ForumCommentPageActivity activity = Robolectric.buildActivity(ForumCommentPageActivity.class,
				new Intent().putExtra("post_id", "6")).setup().get();
		final ListView comments = activity.findViewById(R.id.user_comment_listview);
		waitUntil(() -> comments.getAdapter().getCount() > 0 && text(activity, R.id.user_name).length() > 0);
		// The older page must list the seeded comment.
		assertTrue(commentRow(comments, "风景不错") >= 0);
	}
}
