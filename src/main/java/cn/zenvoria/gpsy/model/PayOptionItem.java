/*
 * Plain holder for one payment option: numeric id, name and state.
 */
package cn.zenvoria.gpsy.model;

public class PayOptionItem {
	public int id;
	public String name;
	public String state;
}
