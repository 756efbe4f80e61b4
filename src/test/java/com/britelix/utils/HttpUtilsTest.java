package com.britelix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** HttpUtils 对测试内的 HTTP 服务 (回环地址 127.0.0.11, 任意端口) */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpUtilsTest {

	/**
	 * Ten ASCII bytes, served whole by /file.bin and cut short by /cut.bin.
	 */
	private static final byte[] DATA = "0123456789".getBytes(StandardCharsets.US_ASCII);

	private final Context mContext = RuntimeEnvironment.getApplication();
	private HttpServer mServer;
	private String mBase;

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, long length, byte[] body) throws Exception {
		// Length 0 sends the body chunked with any size, a positive length fixes the size, and -1
		// means no body.
		ex.sendResponseHeaders(code, length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	@Before
	public void startServer() throws Exception {
		// Any 127.x.x.x address is loopback.
		InetAddress addr = InetAddress.getByName("127.0.0.11");
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress(addr, 0), 0);
		// 回显表单: 方法, 类型, 解码后的 name 字段
		mServer.createContext("/form", ex -> {
			try {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.US_ASCII);
				Map<String, String> form = new HashMap<>();
				for (String pair : body.split("&")) {
					// The limit of 2 splits only at the first "=", so an encoded value keeps any
					// "=" it holds. URLDecoder turns "+" and %XX back into characters.
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
				String text = "{\"method\":\"" + ex.getRequestMethod() + "\",\"type\":\""
						+ ex.getRequestHeaders().getFirst("Content-Type") + "\",\"name\":\"" + form.get("name") + "\"}";
				reply(ex, 200, 0, text.getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		mServer.createContext("/error", ex -> {
			try {
				// The body looks like valid JSON, so a null from submitText must come from the 500
				// status.
				reply(ex, 500, 0, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		mServer.createContext("/file.bin", ex -> {
			try {
				reply(ex, 200, DATA.length, DATA);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// 声明 100 字节, 只发 10 字节就断开
		mServer.createContext("/cut.bin", ex -> {
			// Declares 100 bytes, sends 10, then stops the server, so the client sees the stream
			// end early.
			ex.sendResponseHeaders(200, 100);
			ex.getResponseBody().write(DATA);
			ex.getResponseBody().flush();
			mServer.stop(0);
		});
		mServer.createContext("/img.png", ex -> {
			try {
				Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
				reply(ex, 200, 0, png.toByteArray());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		mServer.start();
		// The real port comes from the bound address, since 0 was requested.
		mBase = "http://" + addr.getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	@After
	public void stopServer() {
		mServer.stop(0);
	}

	/** 表单以 UTF-8 POST 发送, 返回响应内容 */
	@Test
	public void submitTextPostsUtf8Form() {
		Map<String, String> params = new HashMap<>();
		// Non-ASCII text, a space, "&" and "=" must all be encoded, or the form split on the
		// server would break the value.
		params.put("name", "测试 a&b=c");
		String result = HttpUtils.submitText(mBase + "/form", params);
		assertEquals("{\"method\":\"POST\",\"type\":\"application/x-www-form-urlencoded; charset=UTF-8\","
				+ "\"name\":\"测试 a&b=c\"}", result);
	}

	/** 失败时返回 null, 不抛出异常 */
	@Test
	public void submitTextFailureGivesNull() {
		// Three failures: a 500 status, a refused connection once the server is stopped, and a
		// malformed URL.
		assertNull(HttpUtils.submitText(mBase + "/error", new HashMap<String, String>()));
		mServer.stop(0);
		assertNull(HttpUtils.submitText(mBase + "/form", new HashMap<String, String>()));
		assertNull(HttpUtils.submitText("not a url", new HashMap<String, String>()));
	}

	/** 头像为空时 url 是 null 或 "" */
	@Test
	public void getBitmap() {
		assertNull(HttpUtils.getBitmap(null));
		// An empty avatar url is either null or "", and both must give null without a request.
		assertNull(HttpUtils.getBitmap(""));
		assertNull(HttpUtils.getBitmap(mBase + "/error"));
		assertNotNull(HttpUtils.getBitmap(mBase + "/img.png"));
	}

	/** 下载时创建目录, 完整下载才返回 true */
	@Test
	public void downFile() throws Exception {
		File dest = new File(MainUtils.getCachePath(mContext), "gpcamver/sub/fw.bin");
		// Neither gpcamver nor sub exists yet, so downFile must create the directories.
		assertTrue(HttpUtils.downFile(mContext, mBase + "/file.bin", dest.getPath()));
		assertArrayEquals(DATA, Files.readAllBytes(dest.toPath()));

		File cut = new File(MainUtils.MEDIA_FOLDER, "cut.bin");
		// /missing has no context, so the server answers 404.
		assertFalse(HttpUtils.downFile(mContext, mBase + "/missing", cut.getPath()));
		assertFalse(HttpUtils.downFile(mContext, mBase + "/cut.bin", cut.getPath()));
		// A short download must report false and leave no file at the path.
		assertFalse(cut.exists());
	}
}
