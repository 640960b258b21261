package cn.zenvoria.gpsy.util;

import cn.zenvoria.gpsy.MainApplication;

import java.net.HttpURLConnection;
import java.net.URL;

/** Settings of one HTTP request, applied by MainApplication.applyRequestConfig */
public class HttpRequest {
	public String url;
	public String charset = "utf-8";
	public String contentType = "";
	public String requestedWith = "";
	public String referer = "";
	public String cookie = "";

	public HttpRequest(String url) {
		this.url = url;
	}

	/** The cloud server's reply to the path under https://www.<domain>, or null when the request failed. */
	public static String requestCloud(String path, String method) {
		String url = "https://www." + MainApplication.getInstance().domain + path;
		try {
			HttpRequest httpRequest = new HttpRequest(url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			MainApplication.applyRequestConfig(conn, method, httpRequest);
			conn.connect();
			String text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
			conn.disconnect();
			return text;
		} catch (Exception e) {
			return null;
		}
	}
}
