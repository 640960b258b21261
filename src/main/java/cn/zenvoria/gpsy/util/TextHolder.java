/*
 * A mutable holder for one public string that starts out empty.
 */
package cn.zenvoria.gpsy.util;

public class TextHolder {
	public String text="";
}
