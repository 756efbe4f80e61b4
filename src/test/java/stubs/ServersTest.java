/*
 * Talks to the servers through plain HttpURLConnection and checks the JSON each endpoint answers:
 * field names and types, result codes, and how changes show up in later reads. List answers are
 * JSON objects keyed "0", "1", ..., which count and contains walk. post and upload build form and
 * multipart bodies, while get and read fetch raw bytes. Server state persists across tests, so
 * several tests read a value before changing it, or work on a post they upload, and compare
 * against that.
 */
package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The stand-in servers through HTTP, as the app's callers use them (keys and types of notes/http-api.md). */
public class ServersTest {

	/**
	 * Base of the forum API; most calls below append the PHP name to it.
	 */
	static final String FORUM = "http://sns.forum.example/api/new/";
	/**
	 * Seeded accounts the tests act as. A write is accepted only with the token that belongs to
	 * the user name, as the bad-token test shows.
	 */
	static final String TEST = "test", TEST_ID = "1001", TEST_TOKEN = "tk1001b2e8";
	static final String ADMIN = "admin", ADMIN_ID = "80", ADMIN_TOKEN = "tk80c41d9e";

	@BeforeClass
	public static void startServers() {
		Servers.start();
		Servers.start(); // idempotent
	}

	/**
	 * kv alternates names and values, and only the values are URL-encoded; an odd count throws at
	 * kv[i + 1]. The body is parsed as one JSON object, so a non-JSON answer fails the test here.
	 */
	static JSONObject post(String url, String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// "&" goes before every pair but the first, so ("page", "1", "type", "new") gives
			// page=1&type=new.
			sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The 10 s read timeout keeps a server that never answers from hanging the test.
		c.setReadTimeout(10000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(read(c), StandardCharsets.UTF_8));
	}

	static byte[] get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Status 200 is asserted first, with the URL as the failure message, so a missing file is
		// reported by name rather than as a read error.
		assertEquals(url, 200, c.getResponseCode());
		return read(c);
	}

	static byte[] read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Copies 8 KB chunks into memory until read stops returning data, which is -1 at end
			// of stream.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** upload.php as ShareDialog / PersonalSpaceDialog send it (multipart/form-data). */
	static JSONObject upload(String token, String status, String filename, byte[] data) throws Exception {
		// Each part starts with "--" plus this boundary, and the body ends with it followed by
		// "--". The Content-Type header names the same boundary so the server can split the parts.
		String b = "----stubsBoundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fixed form fields for the test account; only the token and post_status vary per call.
		String[] kv = { "username", TEST, "usertoken", token, "content", "上传测试", "city", "深圳", "post_status", status };
		for (int i = 0; i < kv.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The file part comes last, after the text fields, and its raw bytes are written without
		// encoding.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(data);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL(FORUM + "upload.php").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toByteArray());
		}
		return new JSONObject(new String(read(c), StandardCharsets.UTF_8));
	}

	/**
	 * Walks keys "0", "1", ... and stops at the first missing one, so keys 0 to 2 count as 3; a
	 * gap hides everything after it.
	 */
	static int count(JSONObject list) {
		int n = 0;
		while (list.has("" + n)) n++;
		return n;
	}

	/**
	 * Same walk as count, comparing each entry's post_id as a string.
	 */
	static boolean contains(JSONObject list, String postId) throws Exception {
		for (int i = 0; list.has("" + i); i++) {
			if (list.getJSONObject("" + i).getString("post_id").equals(postId)) return true;
		}
		return false;
	}

	/**
	 * Fails on the first field of the wrong JSON type. Text fields must be strings even when
	 * empty, counters must be integers, and is_like must be the text "true" or "false", not a
	 * boolean.
	 */
	static void assertPost(JSONObject o) throws Exception {
		for (String k : new String[] { "post_id", "author_id", "author_name", "author_avatar", "post_content", "city",
				"post_time", "video_url", "video_img", "post_img", "post_thum", "url", "post_status" }) {
			assertTrue(k, o.get(k) instanceof String);
		}
		assertTrue(o.get("comment_num") instanceof Integer && o.get("like_num") instanceof Integer);
		assertTrue(o.get("is_follow") instanceof Integer && o.get("post_views") instanceof Integer);
		assertTrue(o.getString("is_like").equals("true") || o.getString("is_like").equals("false"));
		// Video posts carry their media in video_url and others in post_img. Either must be an
		// http URL, and the thumbnail must be non-empty.
		String data = o.getString("post_type").equals("video") ? o.getString("video_url") : o.getString("post_img");
		assertTrue(data.startsWith("http://") && !o.getString("post_thum").isEmpty());
	}

	@Test
	public void feedsPageInTheObjectFormWithCodeZeroForAnEmptyPage() throws Exception {
		// One page of 100 gives the whole feed, which the paging below is checked against.
		JSONObject all = post(FORUM + "post.php", "page", "1", "number", "100", "type", "new", "user_id", TEST_ID);
		int total = count(all);
		assertTrue(total >= 6);
		JSONObject page2 = post(FORUM + "post.php", "page", "2", "number", "2", "type", "new", "user_id", TEST_ID);
		// Page 2 of size 2 starts at offset (2 - 1) * 2 = 2, so its first entry is the full list's
		// entry "2".
		assertEquals(1, page2.getInt("code"));
		assertEquals(2, count(page2));
		assertEquals(all.getJSONObject("2").getString("post_id"), page2.getJSONObject("0").getString("post_id"));
		assertPost(page2.getJSONObject("0"));
		// A page past the end, total + 1 with size 1, answers code 0 with no entries instead of an
		// error.
		JSONObject empty = post(FORUM + "post.php", "page", "" + (total + 1), "number", "1", "type", "new", "user_id", TEST_ID);
		assertEquals(0, empty.getInt("code"));
		assertFalse(empty.has("0"));
		assertFalse("the private seed post stays out of the feeds", contains(all, "4"));
		// follow feed: only the authors the viewer follows, with is_follow 1
		JSONObject follow = post("http://sns.example/api/new/post.php", "page", "1", "number", "20", "type", "follow", "user_id", "80");
		// Every entry in user 80's follow feed must be by author 2331 and marked followed; an
		// empty feed passes this loop.
		for (int i = 0; i < count(follow); i++) {
			assertEquals("2331", follow.getJSONObject("" + i).getString("author_id"));
			assertEquals(1, follow.getJSONObject("" + i).getInt("is_follow"));
		}
		// the owner sees the private post in cloud space, not the public one; another viewer sees neither
		JSONObject cloud = post(FORUM + "post-user.php", "author_id", TEST_ID, "user_id", TEST_ID, "page", "1", "number", "20", "type", "cloudspace");
		assertTrue(contains(cloud, "4"));
		assertFalse(contains(cloud, "6"));
		// Another viewer, 1002, asking for the same author's cloud space does not see post 4.
		assertFalse(contains(post(FORUM + "post-user.php", "author_id", TEST_ID, "user_id", "1002", "page", "1", "number", "20",
				"type", "cloudspace"), "4"));
		// the profile, over https as AppCloudUpdateSpaceActivity asks
		JSONObject user = post("https://sns.example/api/new/userinfo.php", "author_id", TEST_ID);
		assertEquals("测试用户", user.getString("author_name"));
		for (String k : new String[] { "post_number", "follower_number", "following_number", "like_number", "tips_number",
				"post_public_number", "post_private_number" }) {
			assertTrue(k, user.get(k) instanceof Integer);
		}
		// The volume comes as a string holding 52428800 bytes, which is 50 MiB, and count_size
		// carries the same text.
		assertEquals(52428800L, Long.parseLong(user.getString("volume")));
		assertEquals(user.getString("volume"), user.getString("count_size"));
		// hot keywords and search, tutorials, shops, plans: their list forms
		JSONObject words = post(FORUM + "search-data.php");
		// The search uses the first hot keyword's name, so it must find a match and answer code 1.
		JSONObject found = post(FORUM + "search.php", "page", "1", "number", "20", "name", words.getJSONObject("0").getString("name"), "user_id", "");
		assertEquals(1, found.getInt("code"));
		JSONObject tutorials = post("http://sns.vendor.example/api/new/device_operation_video.php");
		// The tutorial list reports its own length in "num", which must equal the counted entries.
		assertEquals(count(tutorials), tutorials.getInt("num"));
		assertTrue(tutorials.getJSONObject("0").getString("url").startsWith("http://"));
		// The shop answer is keyed "0" too, but its entry is an array, not an object.
		assertTrue(post("http://forum.example/api/new/shop.php", "id", "SICA47E750_190629").getJSONArray("0").length() > 0);
		// Plan volumes are strings, read here from the first element of the "data" array.
		assertTrue(post("https://sns.example/api/2020/volume.php").getJSONArray("data").getJSONObject(0).get("volume") instanceof String);
	}

	@Test
	public void likeFollowAndViewsToggleAndCount() throws Exception {
		// Read before liking, so the checks below are relative to the current count whatever
		// earlier runs left.
		JSONObject before = post(FORUM + "postdata.php", "user_id", ADMIN_ID, "post_id", "3");
		// The first like call adds the like and answers code 1.
		assertEquals(1, post(FORUM + "like.php", "post_id", "3", "user_id", ADMIN_ID).getInt("code"));
		JSONObject liked = post("https://forum.example/api/new/postdata.php", "user_id", ADMIN_ID, "post_id", "3");
		assertEquals(before.getInt("like_num") + 1, liked.getInt("like_num"));
		assertEquals("true", liked.getString("is_like"));
		// A second identical call removes the like and answers code 2, and like_num returns to the
		// value read first.
		assertEquals(2, post(FORUM + "like.php", "post_id", "3", "user_id", ADMIN_ID).getInt("code"));
		assertEquals(before.getInt("like_num"), post(FORUM + "postdata.php", "user_id", ADMIN_ID, "post_id", "3").getInt("like_num"));

		int followers = post(FORUM + "userinfo.php", "author_id", "1002").getInt("follower_number");
		// follow.php toggles as well: code 1 for a new follow, and code 3 when the repeated call
		// unfollows. follower_number rises and falls by one with it.
		assertEquals(1, post(FORUM + "follow.php", "username", ADMIN, "usertoken", ADMIN_TOKEN, "follow_user_id", "1002").getInt("code"));
		assertEquals(followers + 1, post(FORUM + "userinfo.php", "author_id", "1002").getInt("follower_number"));
		JSONObject list = post(FORUM + "follow-list.php", "author_id", "1002", "type", "follower", "page", "1", "number", "40");
		boolean seen = false;
		// Scans the whole follower list for the admin's id rather than assuming a position.
		for (int i = 0; i < count(list); i++) seen |= list.getJSONObject("" + i).getString("author_id").equals(ADMIN_ID);
		assertTrue(seen);
		assertEquals(3, post(FORUM + "follow.php", "username", ADMIN, "usertoken", ADMIN_TOKEN, "follow_user_id", "1002").getInt("code"));
		assertEquals(followers, post(FORUM + "userinfo.php", "author_id", "1002").getInt("follower_number"));

		int views = before.getInt("post_views");
		// Each views.php call adds one to post_views, as read back through postdata.
		assertEquals(1, post("http://forum-host.example/api/new/views.php", "post_id", "3").getInt("code"));
		assertEquals(views + 1, post(FORUM + "postdata.php", "user_id", ADMIN_ID, "post_id", "3").getInt("post_views"));
	}

	@Test
	public void commentsAreAddedListedAndDeletedByTheirWriterOnly() throws Exception {
		String url = "https://forum.example/api/new/";
		// Adds a comment to post 5 as the test user. The comment read back at "0" must be this
		// one, so comments are listed newest first.
		assertEquals(1, post(url + "comment.php", "username", TEST, "usertoken", TEST_TOKEN, "post_id", "5", "content", "好车").getInt("code"));
		JSONObject comments = post(url + "comment-data.php", "post_id", "5", "page", "1", "number", "100");
		JSONObject c = comments.getJSONObject("0");
		assertEquals("好车", c.getString("comment_content"));
		assertEquals(TEST_ID, c.getString("comment_user_id"));
		for (String k : new String[] { "comment_id", "comment_user_name", "comment_user_avatar", "comment_time" }) {
			assertTrue(k, c.get(k) instanceof String);
		}
		String id = c.getString("comment_id");
		// A different user with a valid token cannot delete the comment and gets code 0; the
		// writer's delete then answers 1.
		assertEquals(0, post(url + "delete-comment.php", "username", "driver", "usertoken", "tk1002f09a", "post_id", "5",
				"comment_id", id).getInt("code"));
		assertEquals(1, post(url + "delete-comment.php", "username", TEST, "usertoken", TEST_TOKEN, "post_id", "5",
				"comment_id", id).getInt("code"));
		// Counted against the list read after adding, so exactly one comment went away.
		assertEquals(count(comments) - 1, count(post(url + "comment-data.php", "post_id", "5", "page", "1", "number", "100")));
		// the post's author (the official account) got a comment notice; it reads it through notice.php
		JSONObject notices = post(FORUM + "notice.php", "username", "ucam_official", "usertoken", "tk2331a7f3", "page", "1", "number", "40");
		assertEquals("comment", notices.getJSONObject("0").getString("notice_type"));
		assertEquals("5", notices.getJSONObject("0").getString("post_id"));
	}

	@Test
	public void writesWithABadTokenAreRefused() throws Exception {
		// Each row holds the PHP name followed by that call's own name/value pairs. The user name
		// and a wrong token are put in front of them below.
		String[][] writes = {
				{ "follow.php", "follow_user_id", "1002" }, { "comment.php", "post_id", "6", "content", "x" },
				{ "delete-comment.php", "post_id", "6", "comment_id", "1" }, { "delete-post.php", "post_id", "6" },
				{ "update-post-status.php", "post_id", "6", "post_status", "private" },
				{ "commend-post.php", "post_id", "6", "type", "commend" }, { "notice.php", "page", "1", "number", "40" } };
		JSONObject before = post(FORUM + "postdata.php", "user_id", TEST_ID, "post_id", "6");
		for (String[] w : writes) {
			// Room for the four login fields plus the row's pairs. The follow row has 3 items, so
			// kv gets 6: username, test, usertoken, wrong, follow_user_id, 1002.
			String[] kv = new String[w.length + 3];
			kv[0] = "username";
			kv[1] = TEST;
			kv[2] = "usertoken";
			kv[3] = "wrong";
			// Copies everything after the PHP name into kv, starting at index 4.
			System.arraycopy(w, 1, kv, 4, w.length - 1);
			JSONObject r = post(FORUM + w[0], kv);
			// The PHP name is the failure message, so a write that slips through is named.
			assertEquals(w[0], 0, r.getInt("code"));
			assertFalse(r.getString("msg").isEmpty());
		}
		// Compared as whole JSON text, so none of the refused writes changed any field of post 6.
		assertEquals(before.toString(), post(FORUM + "postdata.php", "user_id", TEST_ID, "post_id", "6").toString());
		assertEquals(0, upload("wrong", "publish", "a.jpg", new byte[] { 1 }).getInt("code"));
		// An empty token is refused like a wrong one.
		assertEquals(0, post("https://sns.example/api/2020/wechatpay/pay.php", "username", TEST, "usertoken", "", "id", "1").getInt("code"));
	}

	@Test
	public void onlyAdminsRecommendAndDeleteOthersPosts() throws Exception {
		// A fresh post by the test user, so deleting it here leaves the existing posts alone.
		String id = upload(TEST_TOKEN, "publish", "road.jpg", ServerData.png(4, 4, 0x123456)).getString("post_id");
		// The author is not an admin, so recommending its own post is refused.
		assertEquals(0, post(FORUM + "commend-post.php", "username", TEST, "usertoken", TEST_TOKEN, "type", "commend", "post_id", id).getInt("code"));
		assertEquals(1, post(FORUM + "commend-post.php", "username", ADMIN, "usertoken", ADMIN_TOKEN, "type", "commend", "post_id", id).getInt("code"));
		// The recommended post appears in the commend feed until the cancel below.
		assertTrue(contains(post(FORUM + "post.php", "page", "1", "number", "20", "type", "commend", "user_id", ADMIN_ID), id));
		assertEquals(1, post(FORUM + "commend-post.php", "username", ADMIN, "usertoken", ADMIN_TOKEN, "type", "cancel", "post_id", id).getInt("code"));
		assertFalse(contains(post(FORUM + "post.php", "page", "1", "number", "20", "type", "commend", "user_id", ADMIN_ID), id));
		// another ordinary user may neither delete nor switch it; the admin deletes it and the author is told
		assertEquals(0, post(FORUM + "delete-post.php", "username", "driver", "usertoken", "tk1002f09a", "post_id", id).getInt("code"));
		assertEquals(0, post(FORUM + "update-post-status.php", "username", "driver", "usertoken", "tk1002f09a", "post_id", id,
				"post_status", "private").getInt("code"));
		assertEquals(1, post("http://forum.example/api/new/delete-post.php", "username", ADMIN, "usertoken", ADMIN_TOKEN, "post_id", id).getInt("code"));
		// Once the post is deleted, reading it answers code 0.
		assertEquals(0, post(FORUM + "postdata.php", "user_id", TEST_ID, "post_id", id).getInt("code"));
		JSONObject notices = post(FORUM + "notice.php", "username", TEST, "usertoken", TEST_TOKEN, "page", "1", "number", "40");
		// The author's newest notice is the deletion.
		assertEquals("delete_post", notices.getJSONObject("0").getString("notice_type"));
	}

	@Test
	public void billingAnswersUnpaidAndNoQuotaRises() throws Exception {
		// Read before paying; no payment completes here, so the quota must stay the same.
		String volume = post(FORUM + "userinfo.php", "author_id", TEST_ID).getString("volume");
		String pay = "https://sns.example/api/2020/wechatpay/pay.php";
		// With trade NATIVE the answer carries a code_url for scanning instead of the app fields.
		JSONObject nat = post(pay, "username", TEST, "usertoken", TEST_TOKEN, "volume", "1024", "price", "20", "id", "1", "trade", "NATIVE");
		assertEquals(1, nat.getInt("code"));
		assertTrue(nat.getString("code_url").startsWith("weixin://"));
		// Without a trade type the answer holds the app payment fields, each a string.
		JSONObject app = post(pay, "username", TEST, "usertoken", TEST_TOKEN, "volume", "1024", "price", "20", "id", "1");
		for (String k : new String[] { "prepayid", "noncestr", "timestamp", "sign" }) {
			assertTrue(k, app.get(k) instanceof String);
		}
		// The order just made is unpaid, so its details answer code 0.
		assertEquals(0, post("https://sns.example/api/2020/order-details.php", "prepayid", app.getString("prepayid")).getInt("code"));
		JSONObject user = post(FORUM + "userinfo.php", "author_id", TEST_ID);
		assertEquals(volume, user.getString("volume"));
		// No plan was bought, so volume_id stays empty.
		assertEquals("", user.getString("volume_id"));
		assertEquals(0, post("http://service.example/api/2020/voice_check.php", "username", TEST, "usertoken", TEST_TOKEN,
				"deviceid", "4247F0001").getInt("code"));
	}

	@Test
	public void loginAnswersTheAccountOrCodeZero() throws Exception {
		// This password logs the test user in, and the answer carries the id, name and token the
		// other tests use.
		JSONObject ok = post(FORUM + "login.php", "username", TEST, "password", "123456");
		assertEquals(1, ok.getInt("code"));
		assertEquals(TEST_ID, ok.getString("user_id"));
		assertEquals(TEST, ok.getString("user_name"));
		assertEquals(TEST_TOKEN, ok.getString("user_token"));
		String img = ok.getString("user_img");
		// Cuts the URL out of the src attribute, from just after src=" to the next quote.
		String src = img.substring(img.indexOf("src=\"") + 5, img.indexOf('"', img.indexOf("src=\"") + 5));
		// The image behind that URL must be more than 8 bytes, so an empty or tiny body fails.
		assertTrue(img.startsWith("<img src=\"http://sns.forum.example/") && get(src).length > 8);
		JSONObject bad = post(FORUM + "login.php", "username", TEST, "password", "654321");
		assertEquals(0, bad.getInt("code"));
		assertEquals("用户名或密码错误", bad.getString("msg"));
		// An unknown user name is refused just like a wrong password.
		assertEquals(0, post(FORUM + "login.php", "username", "nobody", "password", "123456").getInt("code"));
	}

	@Test
	public void uploadShowsInCloudSpaceThenInTheFeedsOncePublished() throws Exception {
		byte[] video = "a small video file".getBytes(StandardCharsets.UTF_8);
		// Uploaded as private, so at first it is only in the owner's cloud space.
		JSONObject r = upload(TEST_TOKEN, "private", "trip.mp4", video);
		assertEquals(1, r.getInt("code"));
		String id = r.getString("post_id");
		JSONObject cloud = post("http://sns.cloudspace.example/api/new/post-user.php", "author_id", TEST_ID, "user_id", TEST_ID,
				"page", "1", "number", "20", "type", "cloudspace");
		// The new upload is entry 0, so cloud space lists newest first.
		JSONObject item = cloud.getJSONObject("0");
		assertEquals(id, item.getString("post_id"));
		assertEquals("private", item.getString("post_status"));
		assertEquals("video", item.getString("post_type"));
		// The served video matches the upload byte for byte, and the .mp4 name made it a video
		// post.
		assertArrayEquals(video, get(item.getString("video_url")));
		String feed = FORUM + "post.php";
		assertFalse(contains(post(feed, "page", "1", "number", "20", "type", "new", "user_id", TEST_ID), id));
		// Publishing also replaces the content text, which the feed must then show.
		assertEquals(1, post("http://sns.cloudspace.example/api/new/update-post-status.php", "username", TEST, "usertoken", TEST_TOKEN,
				"post_id", id, "post_status", "publish", "post_content", "公开了").getInt("code"));
		JSONObject published = post(feed, "page", "1", "number", "20", "type", "new", "user_id", TEST_ID);
		assertTrue(contains(published, id));
		// The published post is now the newest in the feed, at entry 0.
		assertEquals("公开了", published.getJSONObject("0").getString("post_content"));
		// The author may delete its own post, and after that no feed lists it.
		assertEquals(1, post("http://sns.cloudspace.example/api/new/delete-post.php", "username", TEST, "usertoken", TEST_TOKEN,
				"post_id", id).getInt("code"));
		assertFalse(contains(post(feed, "page", "1", "number", "20", "type", "new", "user_id", TEST_ID), id));
	}

	@Test
	public void servedMediaMatchTheirMd5() throws Exception {
		// Asks as version 100, so any version offered must be newer.
		JSONObject app = post("http://sns.update-server.example/api/new/app-update.php", "productid", "100000", "vercode", "100");
		// productid comes back as a JSON number, not as the string sent.
		assertEquals(100000, app.get("productid"));
		assertTrue(app.getInt("vercode") > 100);
		assertTrue(app.get("forceupdate") instanceof Integer);
		// The MD5 is computed over the bytes actually served and must match the one the answer
		// names.
		assertEquals(app.getString("md5"), ServerData.md5(get(app.getString("url"))));
		assertTrue(app.getString("url").endsWith("/" + app.getString("fileName")));
		String text = new String(get("http://up.update-server.example/update/ucamera/checknew/ucamphone.html"), StandardCharsets.UTF_8);
		// The text form joins the fields with "#" in the order VERCODE, VER, MD5 and then the key
		// spelled FROCE, whose value is not checked.
		assertTrue(text, text.startsWith("VERCODE=" + app.getInt("vercode") + "#VER=" + app.getString("fileName") + "#MD5=" + app.getString("md5") + "#FROCE="));
		// A second download path serves the same file.
		assertEquals(app.getString("md5"), ServerData.md5(get("http://updates.example/update/ucamera/ucamphone/" + app.getString("fileName"))));

		JSONObject fw = post("http://update.example/api/new/update.php", "root_id", "4247F00A1", "version", "SICA47E750_190629");
		assertEquals("4247F00A1", fw.getString("id"));
		byte[] bin = get(fw.getString("url"));
		// The firmware must start with this four-letter ASCII tag and match its MD5.
		assertEquals("SPII", new String(bin, 0, 4, StandardCharsets.US_ASCII));
		assertEquals(fw.getString("md5"), ServerData.md5(bin));
		// The offered version differs from the one sent, so there is something to install.
		assertNotEquals(fw.getString("new_version"), "SICA47E750_190629");
		// An unknown device id answers code 0.
		assertEquals(0, post("http://update.example/api/new/update.php", "root_id", "9999", "version", "x").getInt("code"));
		assertEquals(1, post("http://service.example/api/new/support_function.php", "device_id", "4247F00A1").getInt("sp1080"));

		JSONObject p = post(FORUM + "postdata.php", "user_id", "", "post_id", "6");
		byte[] png = get(p.getString("post_thum"));
		// Bytes 1 to 3 of the PNG signature spell PNG, so the thumbnail must be a real PNG.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
	}

	@Test
	public void staticPathsAnswer200() throws Exception {
		for (String url : new String[] { "http://sns.vendor.example/checkon.html", "http://support.vendor.example/checkon.html",
				"http://sns.vendor.example/help/dcamera/usb_technicalsupport.html", "http://support.vendor.example/help/dcamera/wifi_technicalsupport.html",
				"http://sns.vendor.example/help/dcamera/cloud_agreement.html", "http://sns.vendor.example/ddyhxy.html",
				"http://sns.vendor.example/ddyszc.html", "http://sns.vendor.example/help/emergency_service.html" }) {
			// Each page must answer 200 with a non-empty body.
			assertTrue(url, get(url).length > 0);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://sns.vendor.example/nothing.html").openConnection();
		// An unknown page answers 404, which getResponseCode reports without throwing.
		assertEquals(404, c.getResponseCode());
	}
}
