package cn.zenvoria.gpsy.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class StreamUtil {

	/** 读取输入流,支持gzip的解码 */
	public static String readString(InputStream in, String content_encoding, String charsetName) {
		String result = "";
		GZIPInputStream gzip = null;
		if (content_encoding != null && !content_encoding.equals("") && content_encoding.indexOf("gzip") >= 0) {
			try {
				Log.d("StreamTool", "content_encoding=" + content_encoding);
				gzip = new GZIPInputStream(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			if (gzip == null) {
				byte[] arr = readBytes(in);
				result = new String(arr, charsetName);
			} else {
				byte[] arr = readBytes(gzip);
				result = new String(arr, charsetName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/** 读取输入流,转为二进制数组 */
	public static byte[] readBytes(InputStream inStream) throws IOException {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		byte[] data = outSteam.toByteArray();
		outSteam.close();
		inStream.close();
		return data;
	}

}
