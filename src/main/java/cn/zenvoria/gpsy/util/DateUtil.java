/*
 * Formats the current time and compares dates written as yyyy-MM-dd strings. Each call builds a
 * new SimpleDateFormat, so no formatter is shared between threads.
 */
package cn.zenvoria.gpsy.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

	/** 比较两个日期的先后,1-前者较晚,-1-前者较早,0-相同或解析失败 */
	public static int compareDates(String dateStr1, String dateStr2) {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
		int result = 0;
		try {
			// Text after the date part, such as a time, is ignored by parse. An unparsable string
			// throws, and the catch below leaves the result at 0, the same as for equal dates.
			Date dt1 = simpleDate.parse(dateStr1);
			Date dt2 = simpleDate.parse(dateStr2);
			if (dt1.getTime() > dt2.getTime()) {
				result = 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				result = -1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	/** 当前日期 */
	public static String currentDate() {
		/* 取得系统日期 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(new Date());
	}

	public static String currentDateTime() {
		/* 取得系统日期 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(new Date());
	}

	/** 取到当前时间，格式为参数format的值 */
	@SuppressLint("SimpleDateFormat")
	public static String formatNow(String format) {
		// A null format falls back to a compact pattern that runs from year to second with no
		// separators.
		if (format == null)
			format = "yyyyMMddHHmmss";
		return (new SimpleDateFormat(format)).format(new Date());
	}
}
