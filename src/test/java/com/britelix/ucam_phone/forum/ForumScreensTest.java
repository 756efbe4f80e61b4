/*
 * Tests the forum's secondary screens: a user's space, the followers, following and notices lists,
 * my works and my likes, the official list, and search. Each screen is started after logging in,
 * and its adapter view is read through three helpers. find locates a post or user id, child lays
 * out and returns a row, and clickItem performs an item click on it. Server state changed by a
 * test is checked through call and, where a later test needs it, put back in a finally block.
 */
package com.britelix.ucam_phone.forum;

import static com.britelix.ucam_phone.forum.ForumTestSupport.call;
import static com.britelix.ucam_phone.forum.ForumTestSupport.login;
import static com.britelix.ucam_phone.forum.ForumTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.britelix.ucam_phone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's space, followers/following/notices, my works and likes, the official account, search. */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {

	/**
	 * Logs in before building, so the screen's first requests carry the session.
	 */
	static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
		login("test", "123456");
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Reads the post id for a ForumDataInfo and the user id otherwise; any other item type throws
	 * ClassCastException. Returns the adapter position of the first match, or -1.
	 */
	static int find(AdapterView<?> list, String id) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			String each = o instanceof ForumDataInfo ? ((ForumDataInfo) o).mID : ((ForumUserInfo) o).mUserID;
			if (id.equals(each)) return i;
		}
		return -1;
	}

	/**
	 * Lays out the children first, then turns the adapter position into a child index.
	 */
	static View child(AdapterView<?> list, int pos) {
		shadowOf(list).populateItems();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static void clickItem(AdapterView<?> list, int pos) {
		// The row view is passed, with pos as both position and item id.
		list.performItemClick(child(list, pos), pos, pos);
	}

	@Test
	public void userSpaceShowsHeadAndWorks() throws Exception {
		final ForumUserPostsActivity activity = start(ForumUserPostsActivity.class, new Intent().putExtra("user_id", "1002"));
		final GridView grid = activity.findViewById(R.id.user_gridview);
		waitUntil(() -> find(grid, "3") >= 0 && ((TextView) activity.findViewById(R.id.user_name)).length() > 0);
		// Post 6 must not appear in user 1002's grid.
		assertEquals(-1, find(grid, "6"));
		// The header must match the userinfo API's name and following count.
		org.json.JSONObject user = new org.json.JSONObject(call("userinfo.php", "author_id", "1002"));
		assertEquals(user.getString("author_name"), ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
		assertEquals(user.getString("following_number"), ((TextView) activity.findViewById(R.id.user_followingnum)).getText().toString());
		clickItem(grid, find(grid, "3"));
		// The detail is started for a result, so it is read with getNextStartedActivityForResult.
		Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("3", detail.getStringExtra("post_id"));
		// the detail liked it: the cell's count goes up
		int likes = ((ForumDataInfo) grid.getAdapter().getItem(find(grid, "3"))).mLikeNum;
		// receiveResult delivers the detail's result as if it had finished. With like true, the
		// cell's count goes up by one, for example 4 to 5.
		shadowOf(activity).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("postid", "3").putExtra("like", "true"));
		assertEquals(likes + 1, ((ForumDataInfo) grid.getAdapter().getItem(find(grid, "3"))).mLikeNum);
	}

	@Test
	public void followersFollowingAndNotices() throws Exception {
		// With type 0, the opt button on user 1002's row opens a page for user 1002.
		ForumUsersActivity followers = start(ForumUsersActivity.class, new Intent().putExtra("user_id", "1001").putExtra("type", 0));
		final ListView list0 = followers.findViewById(R.id.user_listview);
		waitUntil(() -> find(list0, "1002") >= 0);
		child(list0, find(list0, "1002")).findViewById(R.id.user_opt).performClick();
		assertEquals("1002", shadowOf(followers).getNextStartedActivity().getStringExtra("user_id"));

		ForumUsersActivity following = start(ForumUsersActivity.class, new Intent().putExtra("user_id", "1001").putExtra("type", 1));
		final ListView list1 = following.findViewById(R.id.user_listview);
		waitUntil(() -> find(list1, "1002") >= 0 && find(list1, "2331") >= 0);
		final ForumUserInfo driver = (ForumUserInfo) list1.getAdapter().getItem(find(list1, "1002"));
		child(list1, find(list1, "1002")).findViewById(R.id.user_opt).performClick();
		// The follow status becomes 0 once the unfollow is done.
		waitUntil(() -> driver.mFollowStatus == 0);
		assertEquals(following.getString(R.string.forum_follow_add),
				((TextView) child(list1, find(list1, "1002")).findViewById(R.id.user_opt)).getText().toString());
		// The server's following list for 1001 must no longer hold 1002.
		assertFalse(call("follow-list.php", "author_id", "1001", "type", "following", "page", "1", "number", "40").contains("\"1002\""));
		// 1002 follows 1001 too: following again makes it mutual
		child(list1, find(list1, "1002")).findViewById(R.id.user_opt).performClick();
		// The follow status must reach 2, shown as forum_follow_each.
		waitUntil(() -> driver.mFollowStatus == 2);
		assertEquals(following.getString(R.string.forum_follow_each),
				((TextView) child(list1, find(list1, "1002")).findViewById(R.id.user_opt)).getText().toString());

		ForumUsersActivity notices = start(ForumUsersActivity.class, new Intent().putExtra("user_id", "1001").putExtra("type", 2));
		final ListView list2 = notices.findViewById(R.id.user_listview);
		// The wait needs more than one row before scanning.
		waitUntil(() -> list2.getAdapter().getCount() > 1);
		for (int i = 0; i < list2.getAdapter().getCount(); i++) {
			ForumUserInfo n = (ForumUserInfo) list2.getAdapter().getItem(i);
			// Only a notice with a non-empty post id opens the detail. The test returns after the
			// first such notice, and the AssertionError below fires when none has one.
			if (!n.mPostid.isEmpty()) {
				child(list2, i).findViewById(R.id.user_opt).performClick();
				Intent it = shadowOf(notices).getNextStartedActivity();
				assertEquals(ForumCommentsActivity.class.getName(), it.getComponent().getClassName());
				assertEquals(n.mPostid, it.getStringExtra("post_id"));
				return;
			}
		}
		throw new AssertionError("no notice about a post");
	}

	@Test
	public void myWorksEditDeleteAndMyLikesUnlike() throws Exception {
		// A plain Activity hosts the ShareDialog that uploads a post with unique text and returns
		// its id.
		Activity host = start(Activity.class, new Intent());
		String id = ShareDialogTest.upload(host, new ShareDialog(host), "作品" + System.nanoTime());

		ForumWorksActivity works = Robolectric.buildActivity(ForumWorksActivity.class,
				new Intent().putExtra("user_id", "1001").putExtra("type", 0)).setup().get();
		final GridView grid = works.findViewById(R.id.user_gridview);
		waitUntil(() -> find(grid, id) >= 0 && find(grid, "6") >= 0);
		// app_menu turns on edit mode, which shows the opt_video bar.
		works.findViewById(R.id.app_menu).performClick();
		assertEquals(View.VISIBLE, works.findViewById(R.id.opt_video).getVisibility());
		clickItem(grid, find(grid, id));
		works.findViewById(R.id.opt_video_del).performClick();
		// dialog_bt2 confirms the delete in the alert.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_bt2).performClick();
		waitUntil(() -> find(grid, id) < 0);
		assertFalse(call("post-user.php", "author_id", "1001", "user_id", "1001", "page", "1", "number", "20",
				"type", "works").contains("\"post_id\":\"" + id + "\""));
		// Deleting the new post must leave post 6 in the grid.
		assertTrue(find(grid, "6") >= 0);

		ForumWorksActivity likes = Robolectric.buildActivity(ForumWorksActivity.class,
				new Intent().putExtra("user_id", "1001").putExtra("type", 1)).setup().get();
		final GridView liked = likes.findViewById(R.id.user_gridview);
		waitUntil(() -> find(liked, "3") >= 0 && find(liked, "8") >= 0);
		try {
			likes.findViewById(R.id.app_menu).performClick();
			clickItem(liked, find(liked, "3"));
			likes.findViewById(R.id.opt_video_del).performClick();
			waitUntil(() -> find(liked, "3") < 0);
			assertFalse(call("like-list.php", "post_id", "3").contains("\"1001\""));
		} finally {
			// Puts 1001's like on post 3 back if the test removed it, so later tests find post 3
			// liked.
			if (!call("like-list.php", "post_id", "3").contains("\"1001\"")) call("like.php", "post_id", "3", "user_id", "1001");
		}
		// back from a detail where 8 was unliked: it leaves the list
		clickItem(liked, find(liked, "8"));
		Intent detail = shadowOf(likes).getNextStartedActivityForResult().intent;
		// A detail opened from the likes list carries type 2.
		assertEquals(2, detail.getIntExtra("type", 0));
		shadowOf(likes).receiveResult(detail, Activity.RESULT_OK,
				new Intent().putExtra("postid", "8").putExtra("type", 2).putExtra("like", "false"));
		// A result with like false must drop post 8 from the list.
		assertEquals(-1, find(liked, "8"));
	}

	@Test
	public void officialAccountAndSearch() throws Exception {
		// With type 1, every post listed must be by user 2331.
		ForumOfficialActivity official = start(ForumOfficialActivity.class, new Intent().putExtra("type", 1));
		final ListView posts = official.findViewById(R.id.official_listview);
		waitUntil(() -> find(posts, "7") >= 0);
		for (int i = 0; i < posts.getAdapter().getCount(); i++) {
			assertEquals("2331", ((ForumDataInfo) posts.getAdapter().getItem(i)).mUserID);
		}

		final ForumSearchActivity search = start(ForumSearchActivity.class, new Intent());
		final GridView hot = search.findViewById(R.id.search_mark);
		final ListView found = search.findViewById(R.id.search_listview);
		waitUntil(() -> hot.getAdapter().getCount() > 0);
		String keyword = (String) hot.getAdapter().getItem(0);
		// Clicking the first hot keyword runs a search. The first result must contain the keyword
		// in its content, user name or city.
		clickItem(hot, 0);
		waitUntil(() -> found.getAdapter().getCount() > 0);
		ForumDataInfo first = (ForumDataInfo) found.getAdapter().getItem(0);
		assertTrue(keyword, (first.mContent + first.mUserName + first.mCity).contains(keyword));

		((EditText) search.findViewById(R.id.search_edittext)).setText("雨天");
		search.findViewById(R.id.search_button).performClick();
		// The typed keyword must yield exactly one result, post 3.
		waitUntil(() -> find(found, "3") >= 0 && found.getAdapter().getCount() == 1);
	}
}
