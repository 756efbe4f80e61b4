/*
 * Runs blocking HTTP calls on HttpURLConnection: a UTF-8 form POST that returns the body text, an
 * image download that is decoded to a Bitmap, and a file download. Each call gets fixed timeouts
 * from open(). Each call disconnects in finally, and each reports failure as null or false instead
 * of throwing.
 */
package com.britelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 请求: 表单提交, 图片和文件下载.
 */
public class HttpUtils {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/** 网络操作的线程池 */
	public static ExecutorService sThreadPool = Executors.newCachedThreadPool();

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 30 s between reads. A timeout raises an exception, which the callers
		// treat as failure.
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	/**
	 * 发送post请求 (UTF-8 表单), 返回响应内容, 失败时返回 null
	 */
	public static String submitText(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Builds key=value pairs joined by '&', URL-encoded. For example {a: "x y", b: null}
			// gives "a=x+y&b=".
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a known Content-Length, so the body is streamed without chunked encoding.
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			// Any status other than 200 returns null, without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at end of stream, which ends the loop.
				while ((n = in.read(buf)) > 0) {
					result.write(buf, 0, n);
				}
			}
			return result.toString("UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 下载图片, 失败或 url 为空时返回 null */
	public static Bitmap getBitmap(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				// decodeStream returns null when the data is not a decodable image, so null can
				// also mean bad content.
				return BitmapFactory.decodeStream(in);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 下载文件到 localPath (自动创建目录), 只有完整下载时返回 true */
	public static boolean downFile(Context context, String url, String localPath) {
		File file = new File(localPath);
		HttpURLConnection conn = null;
		boolean success = false;
		try {
			file.getParentFile().mkdirs();
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// -1 when the server does not send a length.
			long length = conn.getContentLengthLong();
			long total = 0;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
				}
			}
			// With a known length, the byte count must match exactly. With an unknown length, any
			// completed read counts as success.
			success = length < 0 || total == length;
			return success;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Runs on every exit, including the early non-200 return and exceptions, so a partial
			// file never remains.
			if (!success) {
				file.delete();
			}
		}
	}
}
