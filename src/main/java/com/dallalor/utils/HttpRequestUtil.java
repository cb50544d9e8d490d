/*
 * Sends HTTP requests over HttpURLConnection and returns the body decoded as UTF-8, or null when
 * the status is not 200. The three public methods all funnel into request, which uses GET when
 * given no form and POST with a URL-encoded body otherwise. getHttpResponseStr with mode 1 posts
 * its map as a form. Any other mode does a GET and, when the result is non-null, also writes the
 * body to a file in CACHE_PATH named by the MD5 of the URL.
 */
package com.dallalor.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络请求
 */
public class HttpRequestUtil {

	/**
	 * Used as both the connect and the read timeout, in milliseconds, so each phase may take up to
	 * 15 seconds.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * @param mode
	 *            1 = POST params 表单, 0 = GET (并缓存到 CACHE_PATH/MD5(url))
	 * @return 服务器返回内容, 失败时为 null
	 */
	public static String getHttpResponseStr(int mode, String url, Object extra,
			Map<String, String> params) throws Exception {
		if (mode == 1) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					form.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
			}
			return request(url, form);
		}
		// Any mode other than 1 takes this GET path, not just 0.
		String result = request(url, null);
		if (result != null) {
			// 缓存 GET 结果, 请求失败时读取
			try {
				// Any failure while caching is only printed, so a failed cache write still returns
				// the fetched result.
				FileUtil.checkAndCreatFolder(FileUtil.CACHE_PATH);
				FileOutputStream fos = new FileOutputStream(FileUtil.CACHE_PATH
						+ "/" + MD5.getMD5(url.getBytes()));
				try {
					fos.write(result.getBytes("UTF-8"));
				} finally {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static String sendGet(String url, Object extra) throws Exception {
		return request(url, null);
	}

	public static String sendPost(String url, List<NameValuePair> params)
			throws Exception {
		// A null list becomes an empty one because request treats null as GET, so sendPost always
		// POSTs, possibly with an empty body.
		return request(url, params != null ? params
				: new ArrayList<NameValuePair>());
	}

	/**
	 * form 为 null 时 GET, 否则 POST 表单 (UTF-8), null 值作为空串发送
	 */
	private static String request(String url, List<NameValuePair> form)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (form != null) {
				StringBuilder body = new StringBuilder();
				for (NameValuePair pair : form) {
					// The separator goes before every pair but the first. For example, pairs a=1
					// and b=null give the body "a=1&b=".
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(pair.getName(), "UTF-8"));
					body.append('=');
					if (pair.getValue() != null) {
						body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
				}
				byte[] data = body.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
			} else {
				conn.setRequestMethod("GET");
			}
			// Any status other than 200, even 201 or 204, logs the code and returns null without
			// reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LOG.e("http " + conn.getResponseCode() + " : " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			// Runs on every exit, including the early null return and thrown exceptions.
			conn.disconnect();
		}
	}
}
