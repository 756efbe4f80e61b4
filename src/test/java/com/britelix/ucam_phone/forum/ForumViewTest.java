/*
 * Tests the forum tab hosted in a bare FragmentActivity: its recommended, newest and following
 * feeds built from the server's data. The tests cover tab switching, load-more past the end,
 * refresh after a server change, and the ACTION_UPDATE_FORUMVIEW broadcast. The item and authors
 * helpers read only adapter entries with mViewType 0, which are the post rows. startForumTab and
 * item are also used by the other forum tests.
 */
package com.britelix.ucam_phone.forum;

import static com.britelix.ucam_phone.forum.ForumTestSupport.call;
import static com.britelix.ucam_phone.forum.ForumTestSupport.login;
import static com.britelix.ucam_phone.forum.ForumTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.britelix.ucam_phone.R;
import com.britelix.ucam_phone.TabForumFragment;
import com.britelix.view.MaterialRefresh.MaterialRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The forum tab: ForumView's three feeds on the stand-in server's data, refresh, load-more, the update broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ForumViewTest {

	/**
	 * Each test starts logged in, so every feed request carries the session.
	 */
	@Before
	public void setUp() throws Exception {
		login("test", "123456");
	}

	static FragmentActivity startForumTab() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow adds the fragment at once, so its views can be found as soon as this returns.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TabForumFragment()).commitNow();
		return activity;
	}

	/**
	 * Returns the first post row with the id, skipping entries whose mViewType is not 0, or null
	 * when none matches.
	 */
	static ForumDataInfo item(ListView list, String postId) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			ForumDataInfo info = (ForumDataInfo) a.getItem(i);
			if (info.mViewType == 0 && postId.equals(info.mID)) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Lists the authors of post rows in list order, keeping duplicates.
	 */
	static List<String> authors(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ForumDataInfo info = (ForumDataInfo) list.getAdapter().getItem(i);
			if (info.mViewType == 0) ids.add(info.mUserID);
		}
		return ids;
	}

	@Test
	public void threeFeedsRefreshAndLoadMore() {
		FragmentActivity activity = startForumTab();
		final ListView recommend = activity.findViewById(R.id.recommend_listview);
		waitUntil(() -> recommend.getAdapter().getCount() > 3);
		// The recommended feed's first entry has view type 1, so it is not a post row.
		assertEquals(1, ((ForumDataInfo) recommend.getAdapter().getItem(0)).mViewType);
		// The recommended feed must contain post 7 but not post 3.
		assertTrue(item(recommend, "7") != null && item(recommend, "3") == null);

		activity.findViewById(R.id.forum_tab_uptodate).performClick();
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.forum_uptodate).getVisibility());
		final ListView latest = activity.findViewById(R.id.uptodate_listview);
		waitUntil(() -> item(latest, "3") != null);
		// Post 4 must not appear in the newest feed.
		assertTrue(item(latest, "4") == null); // private
		ForumDataInfo own = item(latest, "6");
		// The user's own post 6 has follow state -1.
		assertEquals(-1, own.mFollow);

		activity.findViewById(R.id.forum_tab_attention).performClick();
		final ListView following = activity.findViewById(R.id.attention_listview);
		waitUntil(() -> following.getAdapter().getCount() > 0);
		// Every author in the following feed must be 2331 or 1002.
		for (String author : authors(following)) {
			assertTrue(author, author.equals("2331") || author.equals("1002"));
		}

		// load-more past the last page: nothing added, the page counter goes back
		ForumUptodateView page = activity.findViewById(R.id.forum_uptodate);
		MaterialRefreshLayout layout = activity.findViewById(R.id.uptodate_refresh);
		int count = latest.getAdapter().getCount();
		ShadowToast.reset();
		// Calling the load-more listener directly past the last page must raise forum_no_data and
		// leave the count unchanged.
		page.onRefreshLoadMore(layout);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.forum_no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(count, latest.getAdapter().getCount());

		// refresh shows what changed on the server meanwhile
		final int likes = item(latest, "2").mLikeNum;
		// A like by user 1002 changes the count that the refresh must show. The second call below
		// removes that like again.
		call("like.php", "post_id", "2", "user_id", "1002");
		page.onRefresh(layout);
		waitUntil(() -> item(latest, "2") != null && item(latest, "2").mLikeNum != likes);
		call("like.php", "post_id", "2", "user_id", "1002");
	}

	@Test
	public void followBroadcastReloadsTheFollowingFeedAndSearchOpens() {
		FragmentActivity activity = startForumTab();
		activity.findViewById(R.id.forum_tab_attention).performClick();
		final ListView following = activity.findViewById(R.id.attention_listview);
		waitUntil(() -> authors(following).contains("1002"));

		String token = com.britelix.utils.AppPreference.get().getUserToken();
		// Following 1002 is turned off by this call; the call in the finally block turns it back
		// on.
		call("follow.php", "username", "test", "usertoken", token, "follow_user_id", "1002");
		try {
			activity.sendBroadcast(new Intent(ForumView.ACTION_UPDATE_FORUMVIEW).putExtra("type", 3));
			// A type 3 broadcast reloads the following feed at once, so 1002's posts must leave
			// it.
			waitUntil(() -> !authors(following).contains("1002") && following.getAdapter().getCount() > 0);
		} finally {
			call("follow.php", "username", "test", "usertoken", token, "follow_user_id", "1002");
		}
		// type 1 only marks the recommended page; it reloads when shown
		activity.sendBroadcast(new Intent(ForumView.ACTION_UPDATE_FORUMVIEW).putExtra("type", 1));
		activity.findViewById(R.id.forum_tab_recommend).performClick();
		final ListView recommend = activity.findViewById(R.id.recommend_listview);
		waitUntil(() -> item(recommend, "7") != null);
		assertFalse(activity.findViewById(R.id.forum_tab_attention).isSelected());

		// the search entry of the tab row
		activity.findViewById(R.id.forum_search).performClick();
		// The tab row's search button must start ForumSearchActivity.
		assertEquals(ForumSearchActivity.class.getName(),
				org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
