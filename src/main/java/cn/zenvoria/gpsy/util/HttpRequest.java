package cn.zenvoria.gpsy.util;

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
}
