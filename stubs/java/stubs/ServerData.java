/*
 * Stand-in for the app's servers (see Servers): the forum, user, cloud space, update, device and help endpoints
 * working on data kept in memory, seeded from stubs/seed.json. Sign-in (login.php) is a plain stand-in with the
 * seed's accounts; billing (wechatpay/pay.php, order-details.php) is a plain stand-in that answers unpaid and never
 * raises a quota. Media (avatars, pictures, thumbnails, videos, firmware, the app update) are placeholders made here.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ServerData {

	static final String MEDIA = "http://sns.forum.example/media/";
	static final String SHARE = "http://sns.forum.example/share/";
	static final String APP_DIR = "/update/ucamera/ucamphone/";
	static final String FIRMWARE_DIR = "/update/gpcam/";
	/** the user ids the app treats as admins (delete any post, recommend) */
	static final Set<String> ADMINS = new LinkedHashSet<String>(Arrays.asList("80", "300", "1517"));

	static class Upload {
		final String mName;
		final byte[] mData;

		Upload(String name, byte[] data) {
			mName = name;
			mData = data;
		}
	}

	static class User {
		String mID, mName, mPassword, mToken, mNick;
		Set<String> mFollowing = new LinkedHashSet<String>();
	}

	static class Comment {
		String mID, mUserID, mContent, mTime;
	}

	static class Post {
		String mID, mUserID, mContent, mCity, mTime, mStatus;
		boolean mbVideo, mbCommend;
		int mViews;
		String mFile; // an uploaded file's media name, or null for placeholder media
		Set<String> mLikes = new LinkedHashSet<String>();
		List<Comment> mComments = new ArrayList<Comment>();
	}

	static class Notice {
		String mTo, mFrom, mType, mContent, mPostID, mTime;
		boolean mbRead;
	}

	private final Map<String, User> mUsers = new LinkedHashMap<String, User>();
	private final List<Post> mPosts = new ArrayList<Post>(); // newest first
	private final List<Notice> mNotices = new ArrayList<Notice>(); // newest first
	private final List<JSONObject> mOrders = new ArrayList<JSONObject>();
	private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>();
	private final JSONObject mSeed;
	private final long mFreeVolume;
	private int mNextID = 1;
	private final byte[] mApk, mFirmware;
	private final String mApkMd5, mFirmwareMd5;

	ServerData(String seedJson) throws JSONException {
		mSeed = new JSONObject(seedJson);
		mFreeVolume = mSeed.getLong("free_volume");
		JSONArray users = mSeed.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			User user = new User();
			user.mID = u.getString("id");
			user.mName = u.getString("name");
			user.mPassword = u.getString("password");
			user.mToken = u.getString("token");
			user.mNick = u.getString("nick");
			mUsers.put(user.mID, user);
		}
		JSONArray follows = mSeed.getJSONArray("follows");
		for (int i = 0; i < follows.length(); i++) {
			mUsers.get(follows.getJSONArray(i).getString(0)).mFollowing.add(follows.getJSONArray(i).getString(1));
		}
		JSONArray posts = mSeed.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			Post post = new Post();
			post.mID = p.getString("id");
			post.mUserID = p.getString("author");
			post.mbVideo = p.getBoolean("video");
			post.mContent = p.getString("content");
			post.mCity = p.getString("city");
			post.mTime = p.getString("time");
			post.mViews = p.getInt("views");
			post.mStatus = p.getString("status");
			post.mbCommend = p.getBoolean("commend");
			JSONArray likes = p.getJSONArray("likes");
			for (int j = 0; j < likes.length(); j++) {
				post.mLikes.add(likes.getString(j));
			}
			JSONArray comments = p.getJSONArray("comments");
			for (int j = 0; j < comments.length(); j++) {
				JSONObject c = comments.getJSONObject(j);
				addComment(post, c.getString("user"), c.getString("content"), c.getString("time"));
			}
			mNextID = Math.max(mNextID, Integer.parseInt(post.mID) + 1);
			mPosts.add(post);
		}
		JSONArray notices = mSeed.getJSONArray("notices");
		for (int i = 0; i < notices.length(); i++) {
			JSONObject n = notices.getJSONObject(i);
			addNotice(n.getString("to"), n.getString("from"), n.getString("type"), n.getString("content"),
					n.getString("post"), n.getString("time"));
		}
		// the update file and the firmware image: placeholder bytes, their md5 reported as served
		mApk = filler(("stand-in update file " + mSeed.getJSONObject("app_update").getString("file") + "\n").getBytes(StandardCharsets.UTF_8), 32768);
		mFirmware = filler("SPII".getBytes(StandardCharsets.US_ASCII), 65536);
		mApkMd5 = md5(mApk);
		mFirmwareMd5 = md5(mFirmware);
	}

	// ---------------------------------------------------------------- static files and media

	/** The bytes served at a path that is not an endpoint, or null (404). */
	synchronized byte[] file(String path) throws JSONException {
		JSONObject pages = mSeed.getJSONObject("pages");
		JSONObject app = mSeed.getJSONObject("app_update");
		if (path.endsWith("/checkon.html")) {
			return "ok".getBytes(StandardCharsets.UTF_8);
		} else if (pages.has(path)) {
			return html(pages.getString(path), pages.getString(path));
		} else if (path.equals("/update/ucamera/checknew/ucamphone.html")) {
			return ("VERCODE=" + app.getInt("vercode") + "#VER=" + app.getString("file") + "#MD5=" + mApkMd5
					+ "#FROCE=" + app.getInt("force") + "#URL=" + appUrl() + "#INFO=" + app.getString("info") + "#")
					.getBytes(StandardCharsets.UTF_8);
		} else if (path.equals(APP_DIR + app.getString("file"))) {
			return mApk;
		} else if (path.equals(firmwarePath())) {
			return mFirmware;
		} else if (path.startsWith("/share/") && path.endsWith(".html")) {
			Post p = findPost(path.substring(7, path.length() - 5));
			return p == null || !"publish".equals(p.mStatus) ? null : html(mUsers.get(p.mUserID).mNick, p.mContent);
		} else if (path.startsWith("/media/")) {
			return media(path.substring(7));
		}
		return null;
	}

	private static byte[] html(String title, String text) {
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>"
				+ text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
	}

	/** Uploaded files as stored; any other .png is a solid placeholder, any .mp4 a placeholder video. */
	private byte[] media(String name) {
		byte[] data = mMedia.get(name);
		if (data == null && (name.endsWith(".png") || name.endsWith(".mp4"))) {
			int hash = name.hashCode();
			if (name.endsWith(".mp4")) {
				ByteBuffer b = ByteBuffer.allocate(4096);
				b.putInt(24).put("ftypmp42".getBytes(StandardCharsets.US_ASCII)).putInt(0).put("isommp42".getBytes(StandardCharsets.US_ASCII));
				b.putInt(4096 - 24).put("free".getBytes(StandardCharsets.US_ASCII)).put(name.getBytes(StandardCharsets.UTF_8));
				data = b.array();
			} else if (name.startsWith("avatar_")) {
				data = png(96, 96, 0x3060c0 + (hash & 0x3f3f3f));
			} else if (name.startsWith("post_")) {
				data = png(640, 360, 0x40a060 + (hash & 0x3f3f3f));
			} else {
				data = png(160, 90, 0xc08040 + (hash & 0x3f3f3f));
			}
			mMedia.put(name, data);
		}
		return data;
	}

	/** A solid RGB PNG. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			for (int y = 0; y < h; y++) {
				z.write(row);
			}
			z.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
			chunk(d, "IDAT", raw.toByteArray());
			chunk(d, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static byte[] filler(byte[] head, int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		System.arraycopy(head, 0, data, 0, head.length);
		return data;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String appUrl() throws JSONException {
		return "http://updates.example" + APP_DIR + mSeed.getJSONObject("app_update").getString("file");
	}

	private String firmwarePath() throws JSONException {
		return FIRMWARE_DIR + mSeed.getJSONObject("firmware").getString("new_version") + ".bin";
	}

	// ---------------------------------------------------------------- endpoints

	/** The JSON answer of an endpoint (routed on the path alone), or null when there is no such endpoint. */
	synchronized String api(String path, Map<String, String> p, Upload upload) throws JSONException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		User me = auth(p);
		JSONObject r = new JSONObject();
		switch (name) {
		case "login.php": {
			User u = byName(p.get("username"));
			if (u == null || !u.mPassword.equals(p.get("password"))) {
				return result(r, 0, "用户名或密码错误");
			}
			r.put("user_id", u.mID).put("user_name", u.mName).put("user_token", u.mToken)
					.put("user_img", "<img src=\"" + avatar(u) + "\">");
			return result(r, 1, "登录成功");
		}
		case "upload.php": {
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (upload == null || upload.mData.length == 0) return result(r, 0, "没有文件");
			if (usedSize(me) + upload.mData.length > mFreeVolume) return result(r, 0, "云空间已满");
			Post post = new Post();
			post.mID = "" + mNextID++;
			post.mUserID = me.mID;
			String lower = upload.mName.toLowerCase();
			post.mbVideo = lower.endsWith(".mp4") || lower.endsWith(".mov");
			post.mContent = value(p, "content", "空");
			post.mCity = value(p, "city", "");
			post.mTime = now();
			post.mStatus = "publish".equals(p.get("post_status")) ? "publish" : "private";
			post.mFile = "upload_" + post.mID + "_" + upload.mName.replaceAll("[^A-Za-z0-9._-]", "_");
			mMedia.put(post.mFile, upload.mData);
			mPosts.add(0, post);
			return result(r.put("post_id", post.mID), 1, "上传成功");
		}
		case "userinfo.php": {
			User u = mUsers.get(p.get("author_id"));
			if (u == null) return result(r, 0, "用户不存在");
			int publics = 0, privates = 0, likes = 0, tips = 0;
			for (Post post : mPosts) {
				if (post.mUserID.equals(u.mID)) {
					if ("publish".equals(post.mStatus)) publics++; else privates++;
				}
				if (post.mLikes.contains(u.mID) && "publish".equals(post.mStatus)) likes++;
			}
			for (Notice n : mNotices) {
				if (n.mTo.equals(u.mID) && !n.mbRead) tips++;
			}
			r.put("author_name", u.mNick).put("author_avatar", avatar(u)).put("post_number", publics + privates)
					.put("follower_number", followers(u.mID).size()).put("following_number", u.mFollowing.size())
					.put("like_number", likes).put("tips_number", tips).put("post_public_number", publics)
					.put("post_private_number", privates).put("volume", "" + mFreeVolume).put("count_size", "" + mFreeVolume)
					.put("current_size", usedSize(u)).put("volume_id", "").put("volume_time", "");
			return result(r, 1, "成功");
		}
		case "shop.php": {
			if (value(p, "id", "").isEmpty()) return result(r, 0, "没有商城");
			JSONArray shops = new JSONArray();
			JSONArray seed = mSeed.getJSONArray("shops");
			for (int i = 0; i < seed.length(); i++) {
				JSONObject s = seed.getJSONObject(i);
				shops.put(new JSONObject().put("title", s.getString("title")).put("url", s.getString("url"))
						.put("icon_url", MEDIA + s.getString("icon")));
			}
			return result(r.put("0", shops), 1, "成功");
		}
		case "notice.php": {
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Notice n : mNotices) {
				if (n.mTo.equals(me.mID)) {
					User from = mUsers.get(n.mFrom);
					items.add(new JSONObject().put("user_id", from.mID).put("name", from.mNick).put("avatar", avatar(from))
							.put("notice_time", n.mTime).put("notice_type", n.mType).put("notice_content", n.mContent)
							.put("post_id", n.mPostID));
					n.mbRead = true;
				}
			}
			return page(r, items, p);
		}
		case "post.php":
		case "post-hot.php":
		case "post-user.php":
		case "search.php": {
			String viewer = value(p, "user_id", "");
			String type = value(p, "type", "");
			String author = value(p, "author_id", "");
			String key = value(p, "name", "");
			User v = mUsers.get(viewer);
			List<Post> list = new ArrayList<Post>();
			for (Post post : mPosts) {
				boolean open = "publish".equals(post.mStatus);
				boolean take;
				if (name.equals("post.php")) {
					take = open && (type.equals("new") || (type.equals("commend") && post.mbCommend)
							|| (type.equals("follow") && v != null && v.mFollowing.contains(post.mUserID)));
				} else if (name.equals("post-user.php")) {
					take = type.equals("like") ? open && post.mLikes.contains(author)
							: post.mUserID.equals(author) && (type.equals("cloudspace") ? !open && author.equals(viewer) : open);
				} else if (name.equals("search.php")) {
					take = open && !key.isEmpty() && (post.mContent.contains(key) || post.mCity.contains(key)
							|| mUsers.get(post.mUserID).mNick.contains(key));
				} else {
					take = open;
				}
				if (take) list.add(post);
			}
			if (name.equals("post-hot.php")) {
				list.sort((a, b) -> (b.mViews + 10 * b.mLikes.size()) - (a.mViews + 10 * a.mLikes.size()));
			}
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Post post : list) items.add(postJson(post, viewer));
			return page(r, items, p);
		}
		case "postdata.php": {
			Post post = findPost(p.get("post_id"));
			if (post == null || (!"publish".equals(post.mStatus) && !post.mUserID.equals(p.get("user_id")))) {
				return result(r, 0, "作品不存在或已删除");
			}
			JSONObject o = postJson(post, value(p, "user_id", ""));
			for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
				String k = it.next();
				r.put(k, o.get(k));
			}
			return result(r, 1, "成功");
		}
		case "search-data.php": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			JSONArray words = mSeed.getJSONArray("hot_words");
			for (int i = 0; i < words.length(); i++) items.add(new JSONObject().put("name", words.getString(i)));
			return list(r, items);
		}
		case "views.php": {
			Post post = findPost(p.get("post_id"));
			if (post == null) return result(r, 0, "作品不存在或已删除");
			post.mViews++;
			return result(r, 1, "成功");
		}
		case "like-list.php": {
			Post post = findPost(p.get("post_id"));
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (post != null) {
				for (String id : post.mLikes) items.add(userJson(mUsers.get(id), "user_id", "name", "avatar"));
			}
			return list(r, items);
		}
		case "comment-data.php": {
			Post post = findPost(p.get("post_id"));
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (post != null) {
				for (int i = post.mComments.size() - 1; i >= 0; i--) {
					Comment c = post.mComments.get(i);
					items.add(userJson(mUsers.get(c.mUserID), "comment_user_id", "comment_user_name", "comment_user_avatar")
							.put("comment_id", c.mID).put("comment_content", c.mContent).put("comment_time", c.mTime));
				}
			}
			return page(r, items, p);
		}
		case "follow-list.php": {
			String author = value(p, "author_id", "");
			User u = mUsers.get(author);
			List<JSONObject> items = new ArrayList<JSONObject>();
			if (u != null) {
				for (String id : "follower".equals(p.get("type")) ? followers(author) : u.mFollowing) {
					items.add(userJson(mUsers.get(id), "author_id", "author_name", "author_avatar"));
				}
			}
			return page(r, items, p);
		}
		case "like.php": {
			Post post = findPost(p.get("post_id"));
			User u = mUsers.get(p.get("user_id"));
			if (post == null || u == null) return result(r, 0, "操作失败");
			if (post.mLikes.remove(u.mID)) return result(r, 2, "已取消点赞");
			post.mLikes.add(u.mID);
			addNotice(post.mUserID, u.mID, "like", "赞了你的作品", post.mID, now());
			return result(r, 1, "点赞成功");
		}
		case "follow.php": {
			User u = mUsers.get(p.get("follow_user_id"));
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (u == null || u == me) return result(r, 0, "操作失败");
			// the codes the app's updateFollow reads: 1 following, 2 following each other, 3 not following
			if (me.mFollowing.remove(u.mID)) return result(r, 3, "已取消关注");
			me.mFollowing.add(u.mID);
			return result(r, u.mFollowing.contains(me.mID) ? 2 : 1, "关注成功");
		}
		case "comment.php": {
			Post post = findPost(p.get("post_id"));
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (post == null) return result(r, 0, "作品不存在或已删除");
			if (value(p, "content", "").trim().isEmpty()) return result(r, 0, "评论内容不能为空");
			addComment(post, me.mID, p.get("content"), now());
			addNotice(post.mUserID, me.mID, "comment", p.get("content"), post.mID, now());
			return result(r, 1, "评论成功");
		}
		case "delete-comment.php": {
			Post post = findPost(p.get("post_id"));
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			Comment c = null;
			for (Comment each : post == null ? new ArrayList<Comment>() : post.mComments) {
				if (each.mID.equals(p.get("comment_id"))) c = each;
			}
			if (c == null) return result(r, 0, "评论不存在");
			if (!c.mUserID.equals(me.mID) && !post.mUserID.equals(me.mID) && !ADMINS.contains(me.mID)) {
				return result(r, 0, "没有权限");
			}
			post.mComments.remove(c);
			return result(r, 1, "删除成功");
		}
		case "delete-post.php": {
			Post post = findPost(p.get("post_id"));
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (post == null) return result(r, 0, "作品不存在或已删除");
			if (!post.mUserID.equals(me.mID)) {
				if (!ADMINS.contains(me.mID)) return result(r, 0, "没有权限");
				addNotice(post.mUserID, me.mID, "delete_post", "你的作品已被管理员删除", post.mID, now());
			}
			mPosts.remove(post);
			if (post.mFile != null) mMedia.remove(post.mFile);
			return result(r, 1, "删除成功");
		}
		case "update-post-status.php": {
			Post post = findPost(p.get("post_id"));
			String status = value(p, "post_status", "");
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (post == null || !post.mUserID.equals(me.mID)) return result(r, 0, "没有权限");
			if (!status.equals("publish") && !status.equals("private")) return result(r, 0, "参数错误");
			post.mStatus = status;
			if (!value(p, "post_content", "").isEmpty()) post.mContent = p.get("post_content");
			return result(r, 1, status.equals("publish") ? "已公开" : "已设为私密");
		}
		case "commend-post.php": {
			Post post = findPost(p.get("post_id"));
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			if (!ADMINS.contains(me.mID)) return result(r, 0, "没有权限");
			if (post == null) return result(r, 0, "作品不存在或已删除");
			post.mbCommend = "commend".equals(p.get("type"));
			return result(r, 1, post.mbCommend ? "推荐成功" : "已取消推荐");
		}
		case "qr-auth.php":
			return me == null ? result(r, 0, "登录已失效，请重新登录") : result(r, 1, "网页登录已授权");
		case "volume.php": {
			JSONArray data = new JSONArray();
			JSONArray seed = mSeed.getJSONArray("volumes");
			for (int i = 0; i < seed.length(); i++) data.put(seed.getJSONObject(i));
			return result(r.put("data", data), 1, "成功");
		}
		case "pay.php": {
			if (me == null) return result(r, 0, "登录已失效，请重新登录");
			JSONArray plans = mSeed.getJSONArray("volumes");
			JSONObject plan = null;
			for (int i = 0; i < plans.length(); i++) {
				if (plans.getJSONObject(i).getString("id").equals(p.get("id"))) plan = plans.getJSONObject(i);
			}
			if (plan == null) return result(r, 0, "套餐不存在");
			String prepay = "wx" + md5((me.mID + ":" + mOrders.size() + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
			mOrders.add(new JSONObject().put("prepayid", prepay).put("user_id", me.mID).put("id", plan.getString("id"))
					.put("volume", plan.getString("volume")).put("price", plan.getString("price_discount")).put("status", "unpaid"));
			if ("NATIVE".equals(p.get("trade"))) {
				return result(r.put("code_url", "weixin://wxpay/bizpayurl?pr=" + prepay), 1, "请用微信扫码支付");
			}
			String nonce = md5(prepay.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
			String time = "" + System.currentTimeMillis() / 1000;
			r.put("prepayid", prepay).put("noncestr", nonce).put("timestamp", time)
					.put("sign", md5((prepay + nonce + time).getBytes(StandardCharsets.UTF_8)).toUpperCase());
			return result(r, 1, "请在微信中完成支付");
		}
		case "order-details.php":
			for (JSONObject o : mOrders) {
				if (o.getString("prepayid").equals(p.get("prepayid"))) return result(r, 0, "订单未支付");
			}
			return result(r, 0, "订单不存在");
		case "order-list.php": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject o : mOrders) {
				if (o.getString("user_id").equals(p.get("user_id"))) items.add(o);
			}
			return page(r, items, p);
		}
		case "app-update.php": {
			JSONObject app = mSeed.getJSONObject("app_update");
			if (!"100000".equals(p.get("productid"))) return result(r, 0, "没有此产品");
			r.put("productid", 100000).put("url", appUrl()).put("fileName", app.getString("file")).put("md5", mApkMd5)
					.put("updateinfo", app.getString("info")).put("vercode", app.getInt("vercode"))
					.put("forceupdate", app.getInt("force"));
			return result(r, 1, "有新版本");
		}
		case "update.php": {
			JSONObject fw = mSeed.getJSONObject("firmware");
			String id = value(p, "root_id", "");
			if (!id.startsWith(fw.getString("prefix"))) return result(r, 0, "没有可用的固件");
			r.put("id", id).put("url", "http://update.example" + firmwarePath()).put("new_version", fw.getString("new_version"))
					.put("update", fw.getString("update")).put("md5", mFirmwareMd5);
			return result(r, 1, "有新固件");
		}
		case "support_function.php": {
			int sp1080 = 0, spuploadpic = 0;
			JSONArray devices = mSeed.getJSONArray("devices");
			for (int i = 0; i < devices.length(); i++) {
				JSONObject d = devices.getJSONObject(i);
				if (value(p, "device_id", "").startsWith(d.getString("prefix"))) {
					sp1080 = d.getInt("sp1080");
					spuploadpic = d.getInt("spuploadpic");
				}
			}
			return result(r.put("sp1080", sp1080).put("spuploadpic", spuploadpic), 1, "成功");
		}
		case "voice_check.php":
			// entitled only with a paid cloud plan; billing here never pays
			return result(r, 0, me == null ? "登录已失效，请重新登录" : "未开通云服务");
		case "device_operation_video.php": {
			JSONArray seed = mSeed.getJSONArray("tutorials");
			for (int i = 0; i < seed.length(); i++) {
				JSONObject t = seed.getJSONObject(i);
				r.put("" + i, new JSONObject().put("title", t.getString("title"))
						.put("thumb", MEDIA + "thumb_" + t.getString("name") + ".png").put("url", MEDIA + t.getString("name") + ".mp4"));
			}
			return result(r.put("num", seed.length()), seed.length() > 0 ? 1 : 0, "成功");
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String result(JSONObject r, int code, String msg) throws JSONException {
		return r.put("code", code).put("msg", msg).toString();
	}

	/** Items keyed "0".."n-1" in the answer itself; code 0 when there is none. */
	private static String list(JSONObject r, List<JSONObject> items) throws JSONException {
		for (int i = 0; i < items.size(); i++) {
			r.put("" + i, items.get(i));
		}
		return result(r, items.isEmpty() ? 0 : 1, items.isEmpty() ? "没有更多数据" : "成功");
	}

	/** One page (page from 1, number per page) of the items. */
	private static String page(JSONObject r, List<JSONObject> items, Map<String, String> p) throws JSONException {
		int page = Math.max(1, intValue(p.get("page"), 1));
		int number = Math.max(1, intValue(p.get("number"), 20));
		int from = Math.min(items.size(), (page - 1) * number);
		return list(r, items.subList(from, Math.min(items.size(), from + number)));
	}

	private static int intValue(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	private static String value(Map<String, String> p, String key, String def) {
		String v = p.get(key);
		return v == null ? def : v;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The user whose username and usertoken match, or null. */
	private User auth(Map<String, String> p) {
		User u = byName(p.get("username"));
		return u != null && u.mToken.equals(p.get("usertoken")) ? u : null;
	}

	private User byName(String name) {
		for (User u : mUsers.values()) {
			if (u.mName.equals(name)) return u;
		}
		return null;
	}

	private Post findPost(String id) {
		for (Post post : mPosts) {
			if (post.mID.equals(id)) return post;
		}
		return null;
	}

	private List<String> followers(String id) {
		List<String> list = new ArrayList<String>();
		for (User u : mUsers.values()) {
			if (u.mFollowing.contains(id)) list.add(u.mID);
		}
		return list;
	}

	private long usedSize(User u) {
		long size = 0;
		for (Post post : mPosts) {
			if (post.mUserID.equals(u.mID) && post.mFile != null) size += mMedia.get(post.mFile).length;
		}
		return size;
	}

	private static String avatar(User u) {
		return MEDIA + "avatar_" + u.mID + ".png";
	}

	private static JSONObject userJson(User u, String id, String name, String avatar) throws JSONException {
		return new JSONObject().put(id, u.mID).put(name, u.mNick).put(avatar, avatar(u));
	}

	private void addComment(Post post, String user, String content, String time) {
		Comment c = new Comment();
		c.mID = "" + (post.mComments.isEmpty() ? 1 : Integer.parseInt(post.mComments.get(post.mComments.size() - 1).mID) + 1);
		c.mUserID = user;
		c.mContent = content;
		c.mTime = time;
		post.mComments.add(c);
	}

	private void addNotice(String to, String from, String type, String content, String postId, String time) {
		if (to.equals(from)) return;
		Notice n = new Notice();
		n.mTo = to;
		n.mFrom = from;
		n.mType = type;
		n.mContent = content;
		n.mPostID = postId;
		n.mTime = time;
		mNotices.add(0, n);
	}

	private JSONObject postJson(Post post, String viewer) throws JSONException {
		User a = mUsers.get(post.mUserID);
		User v = mUsers.get(viewer);
		String data, thumb;
		if (post.mFile != null) {
			data = MEDIA + post.mFile;
			thumb = post.mbVideo ? MEDIA + "thumb_" + post.mID + ".png" : data;
		} else {
			data = MEDIA + "post_" + post.mID + (post.mbVideo ? ".mp4" : ".png");
			thumb = MEDIA + "thumb_" + post.mID + ".png";
		}
		return new JSONObject().put("post_id", post.mID).put("author_id", a.mID).put("author_name", a.mNick)
				.put("author_avatar", avatar(a)).put("post_type", post.mbVideo ? "video" : "picture")
				.put("post_content", post.mContent).put("comment_num", post.mComments.size())
				.put("like_num", post.mLikes.size()).put("post_views", post.mViews).put("city", post.mCity)
				.put("post_time", post.mTime).put("video_url", post.mbVideo ? data : "").put("video_img", post.mbVideo ? thumb : "")
				.put("post_img", post.mbVideo ? thumb : data).put("post_thum", thumb)
				.put("is_follow", v != null && v.mFollowing.contains(a.mID) ? 1 : 0).put("url", SHARE + post.mID + ".html")
				.put("is_like", post.mLikes.contains(viewer) ? "true" : "false")
				.put("video_data_type", post.mFile != null && post.mFile.toLowerCase().endsWith(".mov") ? 1 : 0)
				.put("post_status", post.mStatus);
	}
}
