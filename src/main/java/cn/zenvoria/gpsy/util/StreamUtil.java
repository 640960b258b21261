/*
 * Reads a whole input stream into bytes or a string, unwrapping gzip when the content encoding
 * names it. readString hands the byte loop to readBytes.
 */
package cn.zenvoria.gpsy.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamUtil {

	/** 读取输入流,支持gzip的解码 */
	public static String readString(InputStream in, String contentEncoding, String charsetName) {
		String result = "";
		GZIPInputStream gzip = null;
		// Any encoding containing gzip, such as "x-gzip", turns on decompression. If the gzip
		// header cannot be read, the raw stream is used instead.
		if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.indexOf("gzip") >= 0) {
			try {
				Log.d("StreamTool", "content_encoding=" + contentEncoding);
				gzip = new GZIPInputStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			if (gzip == null) {
				byte[] bytes = readBytes(in);
				result = new String(bytes, charsetName);
			} else {
				byte[] bytes = readBytes(gzip);
				result = new String(bytes, charsetName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 读取输入流,转为二进制数组 */
	public static byte[] readBytes(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		// Both streams are closed here, so the caller's stream cannot be read again afterwards.
		inStream.close();
		return data;
	}

}
