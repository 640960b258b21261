/*
 * Plain holder for one remark: numeric id, name, type and state.
 */
package cn.zenvoria.gpsy.model;

public class RemarkItem {
	public int id;
	public String name;
	public String type;
	public String state;
}
