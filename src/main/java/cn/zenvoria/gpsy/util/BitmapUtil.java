/*
 * Encodes a bitmap as PNG bytes in memory, optionally recycling the bitmap once it has been
 * encoded.
 */
package cn.zenvoria.gpsy.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

	/** 转为png二进制数组,参数true可回收bitmap */
	public static byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		// Recycling comes after compress has written the pixels to the stream, so the caller must
		// not use the bitmap after passing true.
		if (recycle) {
			bitmap.recycle();
		}
		byte[] byteArray = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteArray;
	}

}
