/*
 * Sends requests to the shop server and reads the replies. getArray and postArray put RootWeb in
 * front of a path and swallow every failure, returning an empty buffer; fetch takes a full address
 * and throws instead; getImage accepts either a path or a full address. All of them go through
 * connect, which escapes the address, sets the timeouts, writes any POST body and rejects non-2xx
 * codes before anything is read. RootWeb is a mutable static, so changing it redirects every later
 * request.
 */
package com.belritro.dyh.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * 访问商城服务器
 */
public class HttpConn {
	/** 服务器地址；调用处在后面接 "/api/..." */
	public static String RootWeb = "https://app.mall.example/";
	public static int Num1, Num2, Num3;

	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Milliseconds, applied to connecting and to each read.
	 */
	private static final int TIMEOUT = 10000;

	public StringBuffer getArray(String path) {
		StringBuffer result = new StringBuffer();
		try {
			// Any exception leaves the buffer empty, so callers see "" rather than an error.
			result.append(fetch(RootWeb + path, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** body 按 UTF-8 原样发送，不再编码 */
	public StringBuffer postArray(String path, String body) {
		StringBuffer result = new StringBuffer();
		try {
			result.append(fetch(RootWeb + path, body));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Bitmap getImage(String url) {
		// A path such as "img/1.png" gets RootWeb in front of it; anything starting with "http",
		// https included, is used as it is.
		if (!url.startsWith("http")) {
			url = RootWeb + url;
		}
		HttpURLConnection conn = null;
		try {
			conn = connect(url, null);
			// decodeStream gives null for data it cannot decode, so callers get null for bad
			// images as well as for I/O errors.
			return BitmapFactory.decodeStream(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// conn stays null when connect threw, and connect has already disconnected on a bad
			// status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * GET (body 为 null) 或 POST 一个完整地址，返回 UTF-8 读出的内容。
	 * I/O 错误或非 2xx 应答时抛出 IOException。也供 xUtils 的替身 HttpUtils 使用。
	 */
	public static String fetch(String url, String body) throws IOException {
		HttpURLConnection conn = connect(url, body);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads to the end of the stream in 4 KB chunks, holding the whole body in memory.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			// Decoded only once all bytes are in, so a multi-byte character split across two
			// chunks comes out whole.
			return new String(out.toByteArray(), UTF8);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection connect(String url, String body) throws IOException {
		// Escaping runs after any encoding done by callers; because % is left alone, an
		// already-encoded %26 passes through unchanged.
		HttpURLConnection conn = (HttpURLConnection) new URL(escape(url)).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		// A null body means GET; even an empty string makes a POST.
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(UTF8));
			out.close();
		}
		// getResponseCode sends the request and waits for the reply, so a POST body must be
		// written and closed before it.
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " " + url);
		}
		return conn;
	}

	// 非 ASCII 字符、空格、# 和地址中不允许的字符转成 UTF-8 的 %XX（调用处不用 # 片段）；%、&、=、?、/、: 等保持不变
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(UTF8)) {
			// Masking gives bytes 0–255, so each byte of a multi-byte character is at or above
			// 0x80 and is escaped; "é" becomes %C3%A9.
			int c = b & 0xff;
			// Space and control characters fall under <= 0x20, DEL and non-ASCII bytes under >=
			// 0x7f; e.g. "a b" becomes "a%20b".
			if (c <= 0x20 || c >= 0x7f || "\"#<>\\^`{|}".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", c));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}
}
