/*
 * Numeric helpers driven by two app-wide settings on MainApplication: decimalPlaces and
 * roundingMode (0 none, 1 ceiling, 2 floor, any other Math.round). The rounding methods scale the
 * value so the decimals to keep become whole units, round, then scale back. roundValue first
 * passes the value through formatTwoDecimals. The class also holds unrelated helpers: a
 * numeric-string check, a ping, a menu-icon reflection hook, and BigDecimal add and subtract.
 */
package cn.zenvoria.gpsy.util;

import android.text.TextUtils;
import android.view.Menu;
import android.view.Window;

import cn.zenvoria.gpsy.MainApplication;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberUtil {

	/**   * 按设置的小数位数和取整方式处理数值  */
	public static double roundValue(double value) {
		// The value is first cut to two decimals with the same mode, e.g. mode 3 turns 2.456 into
		// 2.46. With decimalPlaces 0, the later Math.round then gives 2.0.
		value = Double.valueOf(formatTwoDecimals(value));
		if (MainApplication.getInstance().decimalPlaces == 1)
			value = value * 10;
		else if (MainApplication.getInstance().decimalPlaces == 2)
			value = value * 100;

		if (MainApplication.getInstance().roundingMode != 0) {
			if (MainApplication.getInstance().roundingMode == 1) {
				value = Math.ceil(value);
			} else if (MainApplication.getInstance().roundingMode == 2) {
				value = Math.floor(value);
			} else {
				value = Math.round(value);
			}
		}

		if (MainApplication.getInstance().decimalPlaces == 1)
			value = value / 10;
		else if (MainApplication.getInstance().decimalPlaces == 2)
			value = value / 100;
		return value;
	}

	/**
	 * 
	 * 格式化值
	 */
	public static String formatValue(double value) {
		DecimalFormat fmt;
		if (MainApplication.getInstance().decimalPlaces == 1)
			value = value * 10;
		else if (MainApplication.getInstance().decimalPlaces == 2)
			value = value * 100;
		if (MainApplication.getInstance().roundingMode != 0) {
			if (MainApplication.getInstance().roundingMode == 1) {
				value = Math.ceil(value);
			} else if (MainApplication.getInstance().roundingMode == 2) {
				value = Math.floor(value);
			} else {
				value = Math.round(value);
			}
		}
		// A decimalPlaces value outside 0 to 2 gives an empty string here. roundValue instead
		// leaves such a value unscaled and rounds it to a whole number.
		if (MainApplication.getInstance().decimalPlaces == 0) {
			fmt = new DecimalFormat("0");
		} else if (MainApplication.getInstance().decimalPlaces == 1) {
			fmt = new DecimalFormat("0.0");
			value = value / 10;
		} else if (MainApplication.getInstance().decimalPlaces == 2) {
			fmt = new DecimalFormat("0.00");
			value = value / 100;
		} else {
			return "";
		}
		// DecimalFormat applies its own half-even rounding, so with mode 0 the shown digits are
		// still rounded.
		return fmt.format(value);
	}

	public static String formatInteger(double value) {
		if (MainApplication.getInstance().roundingMode != 0) {
			if (MainApplication.getInstance().roundingMode == 1) {
				value = Math.ceil(value);
			} else if (MainApplication.getInstance().roundingMode == 2) {
				value = Math.floor(value);
			} else {
				value = Math.round(value);
			}
		}

		DecimalFormat fmt = new DecimalFormat("0");
		return fmt.format(value);
	}

	public static String formatTwoDecimals(double value) {
		// Example: with mode 2, 1.239 becomes 123.9, floors to 123 and is shown as "1.23".
		value = value * 100;
		if (MainApplication.getInstance().roundingMode != 0) {
			if (MainApplication.getInstance().roundingMode == 1) {
				value = Math.ceil(value);
			} else if (MainApplication.getInstance().roundingMode == 2) {
				value = Math.floor(value);
			} else {
				value = Math.round(value);
			}
		}
		value = value / 100;
		DecimalFormat fmt = new DecimalFormat("0.00");
		return fmt.format(value);
	}

	/** 判断一个字符串是否都为数字 */
	public static boolean isNumeric(String strNum) {
		if (TextUtils.isEmpty(strNum)) {
			return false;
		}
		// Only plain digits with an optional fractional part match, so "12" and "3.5" pass while
		// "-1", ".5" and "1." fail.
		return strNum.matches("\\d+(\\.\\d+)?");
	}

	/** ping,返回ping进程的退出码,0-成功,执行异常时返回1 */
	public static int pingHost(String host) {
		if (host != null) {
			Runtime runtime = Runtime.getRuntime();
			// -c 1 sends one probe and -w 3 caps the run at three seconds, so waitFor blocks about
			// that long at most.
			String cmd = "ping -c 1 -w 3 " + host;
			try {
				Process process = runtime.exec(cmd);
				return process.waitFor();
			} catch (Exception e) {
				return 1;
			}
		}
		return 1;
	}

	/** 显示菜单图标  */
	public static void forceMenuIconsVisible(int featureId, Menu menu) {
		// Only a featureId equal to FEATURE_ACTION_BAR modulo 0x64 passes. The icon flag is then
		// set through reflection, because setOptionalIconsVisible is not part of the Menu
		// interface.
		if (featureId % 0x64 == Window.FEATURE_ACTION_BAR && menu != null) {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
					method.setAccessible(true);
					method.invoke(menu, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 提供精确的加法运算 */
	public static double add(double v1, double v2) {
		// Going through Double.toString lets BigDecimal work on the shortest decimal form, so 0.1
		// plus 0.2 returns 0.3 rather than 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.add(b2).doubleValue();
	}

	/** 提供精确的减法运算 */
	public static double subtract(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}
}
